/*
 * Integer identifiers for the editor's effects: ROTATE through THRESHOLD are numbered 0 to 11, and
 * DEFAULT is set to -1, outside that range.
 */
package com.zalsara.photo.editor;

public class Effects {
	public static final int DEFAULT = -1;
	public static final int ROTATE = 0;
	public static final int TINT = 1;
	public static final int BRIGHTNESS = 2;
	public static final int CONTRAST = 3;
	public static final int HUE = 4;
	public static final int SATURATION = 5;
	public static final int TEMPERATURE = 6;
	public static final int SEPIA = 7;
	public static final int NEGATIVE = 8;
	public static final int GRAYSCALE = 9;
	public static final int EXPOSURE = 10;
	public static final int THRESHOLD = 11;
}
