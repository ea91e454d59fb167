/*
 * Writes debug messages to logcat under one fixed application tag.
 */
package com.zalsara.speedyuploaderlite;

import android.util.Log;

public class Debug 
{
	public static void print(String text) 
	{
		Log.d("Speedy Uploader Lite", "" + text);
	}
}
