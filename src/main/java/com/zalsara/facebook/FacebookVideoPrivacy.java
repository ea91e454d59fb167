/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalsara.facebook;

public class FacebookVideoPrivacy {
}
