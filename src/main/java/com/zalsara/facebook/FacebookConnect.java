/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.zalsara.facebook;

public class FacebookConnect {

}
