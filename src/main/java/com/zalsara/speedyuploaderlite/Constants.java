/*
 * Holds app-wide constants: names, API keys and endpoints, request codes, menu ids, upload and
 * display options, cache file names and a combined FQL query. Everything is static and the class
 * is final; apart from the four video upload limits at the end, every field is final.
 */
package com.zalsara.speedyuploaderlite;

import android.os.Environment;

import java.io.File;

public final class Constants {
	public final static String APP_NAME = "Speedy Uploader Lite";
	/**
	 * PREFS_NAME is the SharedPreferences file from which Core reads the custom_theme setting.
	 */
	public final static String PREFS_NAME = "Speedy Uploader Lite";

	public final static String APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	public final static String API_KEY_BIT_LY = "YOUR_BITLY_API_KEY";
	/**
	 * Built once when the class loads, from the external storage directory, the app name and a
	 * trailing separator, so a file name can be appended directly.
	 */
	public final static String APP_SD_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + APP_NAME + File.separator;

	/**
	 * Request codes run from 0 through 23 with no repeats inside this group.
	 */
	public final static int REQUEST_FACEBOOK_LOGIN_SUCCESS = 0;
	public final static int REQUEST_FACEBOOK_LOGIN = 1;
	public final static int REQUEST_PICK_PHOTO = 2;
	public final static int REQUEST_PICK_VIDEO = 3;
	public final static int REQUEST_TAKE_PHOTO = 4;
	public final static int REQUEST_TAKE_VIDEO = 5;
	public final static int REQUEST_ADD_PHOTOS = 6;
	public final static int REQUEST_PICK_CAMERA = 7;
	public final static int REQUEST_EDIT_PHOTO = 8;
	public final static int REQUEST_EDIT_VIDEO = 9;
	public final static int REQUEST_QUICK_UPLOAD = 10;
	public final static int REQUEST_CREATE_ALBUM = 11;
	public final static int REQUEST_LIST_VIDEOS = 12;
	public final static int REQUEST_PHOTO_ADD_TAGS = 13;
	public final static int REQUEST_SELECT_FRIEND = 14;
	public final static int REQUEST_PHOTO_SHARE = 15;
	public final static int REQUEST_PICK_PHOTO_MULTIPLE = 16;
	public final static int REQUEST_PICK_ALBUM = 17;
	public final static int REQUEST_SHOW_FRIEND_ALBUMS = 18;
	public final static int REQUEST_ROTATE_PHOTO = 19;
	public final static int REQUEST_PHOTO_ADD_TAG = 20;
	public final static int REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY = 21;
	public final static int REQUEST_CHANGE_SETTINGS = 22;
	public final static int REQUEST_REMINDER = 23;

	public final static int RESULT_FROM_CAMERA = 15;
	public final static int RESULT_FROM_GALLERY = 16;

	/**
	 * Menu ids run from 100 through 115, with MENU_PHOTO_SET_WALLPAPER at 99 just below that run;
	 * all seventeen are distinct.
	 */
	public final static int MENU_ALBUM_EDIT = 100;
	public final static int MENU_ALBUM_DETAILS = 101;
	public final static int MENU_ALBUM_DELETE = 102;
	public final static int MENU_PHOTO_UPLOAD = 103;
	public final static int MENU_PHOTO_SHARE = 104;
	public final static int MENU_PHOTO_VIEW = 105;
	public final static int MENU_PHOTO_DETAILS = 106;
	public final static int MENU_PHOTO_PROFILE = 107;
	public final static int MENU_VIDEO_WATCH = 108;
	public final static int MENU_VIDEO_DETAILS = 109;
	public final static int MENU_FEED_COMMENT_OR_LIKE = 110;
	public final static int MENU_PHOTO_REMOVE = 111;
	public final static int MENU_PHOTO_ADD_TAG = 112;
	public final static int MENU_PHOTO_EDIT = 113;
	public final static int MENU_VIDEO_EDIT = 114;
	public final static int MENU_VIDEO_REMOVE = 115;
	public final static int MENU_PHOTO_SET_WALLPAPER = 99;

	public final static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public final static String API_KEY = "YOUR_FACEBOOK_API_KEY";

	/**
	 * The Graph and REST base addresses end with a slash so paths can be appended; the video
	 * address is a complete endpoint over plain HTTP.
	 */
	public final static String GRAPH_API_URL = "https://graph.facebook.com/";
	public final static String REST_API_URL = "https://api.facebook.com/";
	public final static String VIDEO_API_URL = "http://api-video.facebook.com/restserver.php";

	/**
	 * Written in SimpleDateFormat pattern letters: the short form puts the month first, and the
	 * long form uses kk for hours 1 to 24 and Z for a numeric zone offset.
	 */
	public final static String FACEBOOK_SHORT_DATE_FORMAT = "MM/dd/yyyy";
	public final static String FACEBOOK_LONG_DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ssZ";

	/**
	 * Upload type, upload destination, album type and photo quality each number their options from
	 * 0 in declaration order.
	 */
	public final static int UPLOAD_PHOTO = 0;
	public final static int UPLOAD_VIDEO = 1;

	public final static int UPLOAD_LOCATION_PROFILE = 0;
	public final static int UPLOAD_LOCATION_FAN_PAGE = 1;
	public final static int UPLOAD_LOCATION_FRIEND_WALL = 2;

	public static final int ALBUM_TYPE_USER = 0;
	public static final int ALBUM_TYPE_PAGES = 1;

	/**
	 * THUMBNAIL_LIST is the size that AccountListAdapter passes to ImageLoader; the small and grid
	 * sizes sit on either side of it.
	 */
	public static final int THUMBNAIL_LIST_SMALL = 40;
	public static final int THUMBNAIL_LIST = 50;
	public static final int THUMBNAIL_GRID = 70;

	public final static int PHOTO_QUALITY_BEST = 0;
	public final static int PHOTO_QUALITY_HIGH = 1;
	public final static int PHOTO_QUALITY_NORMAL = 2;
	public final static int PHOTO_QUALITY_LOW = 3;
	
	public final static int IMAGE_PICKER_DEFAULT = 0;
	public final static int IMAGE_PICKER_CUSTOM = 1;

	/**
	 * Names of JSON files, one per cached data set, with no directory part.
	 */
	public final static String JSON_FILE_ACCOUNTS = "accounts.json";
	public final static String JSON_FILE_PAGES = "pages.json";
	public final static String JSON_FILE_DATA = "data.json";
	public final static String JSON_FILE_TAGGED_VIDEOS = "tagged_videos.json";
	public final static String JSON_FILE_USER_VIDEOS = "user_videos.json";
	public final static String JSON_FILE_FEEDS = "feeds.json";

	public final static String DEFAULT_ALBUM_NAME = "Speedy Uploader Photos";

	public final static String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs6cSQZFDgtP4jxpwysZJhVly67uQSUxJLFAyt2Q1JQ7fzlRo+k1L/GW4XEfjcbSLkhjiDVeMmgLtQNepe7eZTGn8ggLkafPMrXKrjYx+dtag2wHygWduiNU6WO2K1LjlzvEhFK25wV57+R/TiHK/NAgNl7/XTb59Y/CNxfZyKHBLrhnZJQCixw0c36wMCbEzmnqEqfUPzsqajg3yW2LOLjdw/9icyo2Zb5nr84rB8XMR7iKOG8IHLeBWemfEmGZTuF03HNyxTD+TawALYOmOOrR9YLVH+LPkhFjpzl+UFPFCrPUeEFTPLBpsrn4Eyml+AG19O38YODN5wQxPCLXfvwIDAQAB";
	/**
	 * A JSON object of five named FQL SELECT queries (account, friends, pages, pages_albums,
	 * albums), each scoped to the signed-in user through me(), either directly or through the
	 * friend and page_admin tables; the escaped quotes keep each query a JSON string value.
	 */
	public final static String FQL_QUERY_DATA = "{"
			+ "\"account\":\"SELECT uid,name,verified FROM user "
			+ "WHERE uid=me()\","
			+ "\"friends\":\"SELECT name,uid FROM user WHERE uid IN "
			+ "(SELECT uid2 FROM friend WHERE uid1=me())\", "
			+ "\"pages\":\"SELECT page_id,name,type,fan_count FROM page "
			+ "WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", "
			+ "\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album "
			+ "WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", "
			+ "\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album "
			+ "WHERE owner=me()\"}";
	
	//Versions
    public static final int VERSION_LITE = 0;
    public static final int VERSION_NORMAL = 1;
    public static final int VERSION_PINK= 2;
    
    /**
     * These start at 0 and, being assignable, hold whatever value was last stored into them at
     * runtime.
     */
    public static int VERIFIED_VIDEO_UPLOAD_SIZE = 0;
    public static int VERIFIED_VIDEO_UPLOAD_LENGTH = 0;
    public static int NON_VERIFIED_VIDEO_UPLOAD_SIZE = 0;
    public static int NON_VERIFIED_VIDEO_UPLOAD_LENGTH = 0;
}
