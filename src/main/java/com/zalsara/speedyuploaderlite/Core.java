/*
 * Derives the app variant from the package name and applies the user's chosen color theme to an
 * activity. getVersion maps the package to a version constant, and onActivityCreateSetTheme uses
 * that version to choose the default for the stored theme before mapping the theme number to a
 * style.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Core {
	
	//Theme
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_PINK = 1;
    public static final int THEME_YELLOW = 2;
    public static final int THEME_BLUE = 3;
    public static final int THEME_RED = 4;
    public static final int THEME_GRAY = 5;
    public static final int THEME_PURPLE = 6;

	/**
	 * True only for the two full-version package names; every other package counts as not full.
	 */
	public static boolean IS_FULL_VERSION(Context context) {
        String pn = context.getPackageName();
        return pn.equals("com.zalsara.speedyuploader") || pn.equals("com.zalsara.speedyuploaderpink");
    }
	
	public static int getVersion(Context context) {
        String pn = context.getPackageName();
        if (pn.equals("com.zalsara.speedyuploader")) {
            return Constants.VERSION_NORMAL;
        }
        else if (pn.equals("com.zalsara.speedyuploaderpink")) {
            return Constants.VERSION_PINK;
        }
        else {
            return Constants.VERSION_LITE;
        }
    }
	
	/**
	 * Android applies a theme only to views inflated after setTheme, so this belongs early in
	 * onCreate, before the content view is set.
	 */
	public static void onActivityCreateSetTheme(Activity activity) {
        int theme = Core.THEME_DEFAULT;
        SharedPreferences settings = activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        String t = "";
        // Lite and normal default custom_theme to 0, and pink defaults it to 1; a stored value
        // that is not an integer makes Integer.valueOf throw NumberFormatException.
        switch (getVersion(activity)) {
            case Constants.VERSION_LITE:
                t = settings.getString("custom_theme", "0");
                theme = Integer.valueOf(t);
                break;
            case Constants.VERSION_NORMAL:
                t = settings.getString("custom_theme", "0");
                theme = Integer.valueOf(t);
                break;
            case Constants.VERSION_PINK:
                t = settings.getString("custom_theme", "1");
                theme = Integer.valueOf(t);
                break;
        }
        // For example, pink with no stored value reads 1 and gets Theme_Pink, and a stored 3 gives
        // Theme_Blue; 0 (THEME_DEFAULT) or any number outside 1 to 6 falls through to Theme_Green.
        switch (theme) {
            case THEME_PINK:
                activity.setTheme(R.style.Theme_Pink);
                break;
            case THEME_YELLOW:
                activity.setTheme(R.style.Theme_Yellow);
                break;
            case THEME_BLUE:
                activity.setTheme(R.style.Theme_Blue);
                break;
            case THEME_RED:
                activity.setTheme(R.style.Theme_Red);
                break;
            case THEME_GRAY:
                activity.setTheme(R.style.Theme_Gray);
                break;
            case THEME_PURPLE:
                activity.setTheme(R.style.Theme_Purple);
                break;
            default:
                activity.setTheme(R.style.Theme_Green);
        }
    }
}
