/*
 * Holds the base URLs, date patterns and application identifiers shared by the Facebook classes;
 * the Graph API base ends in a slash so ids can be appended directly.
 */
package com.zalsara.facebook;

public final class FacebookConstants {
	// Facebook application details
	public static final String FACEBOOK_REST_API_URL = "https://api.facebook.com/";
	public static final String FACEBOOK_VIDEO_API_URL = "http://api-video.facebook.com/restserver.php";
	public static final String FACEBOOK_GRAPH_API_URL = "https://graph.facebook.com/";
	public static final String FACEBOOK_SHORT_DATE_FORMAT = "MM/dd/yyyy";
	/**
	 * kk counts hours 1 to 24, unlike the HH pattern the feed classes use for their own parsing.
	 */
	public static final String FACEBOOK_LONG_DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ssZ"; // 2012-08-30T07:38:31+0000
	
	public static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

}
