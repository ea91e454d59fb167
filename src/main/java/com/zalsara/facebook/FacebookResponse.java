/*
 * Static helpers that each parse a JSON response string and pull out one field. None of them
 * throws: if parsing fails or the key is absent or null, each returns a fixed default (null, 0,
 * "Unknown error" or an empty map) after printing any JSONException.
 */
package com.zalsara.facebook;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookResponse {

	// get new photo_id from photos.upload image.  Pass true is from rest method upload
	public static String getUploadPhotoId(String result, boolean isRestResult) {
		String photo_id = null;
		try {
			JSONObject json = new JSONObject(result);
			if (isRestResult) {
				// Rest-style results carry the id under "pid" and Graph-style results under "id";
				// the flag picks which key is read.
				if (!json.isNull("pid")) {
					photo_id = json.getString("pid");
				}
			} else {
				if (!json.isNull("id")) {
					photo_id = json.getString("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photo_id;
	}

	// get the photo_id from the first entry of an object id lookup result
	public static String getPhotoIdFromObjectId(String result) {
		String photo_id = null;
		try {
			JSONArray json = new JSONArray(result);
			// An empty array makes this throw, so the method returns null.
			JSONObject data = json.getJSONObject(0);
			if (!data.isNull("pid")) {
				photo_id = data.getString("pid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photo_id;
	}

	// get the album id of a new or existing album created
	public static String getAlbumId(String result) {
		String album_id = null;
		try {
			JSONObject json = new JSONObject(result);
			if (!json.isNull("id")) {
				album_id = json.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return album_id;
	}
	
	// get the video id of the new video uploaded
	public static String getUploadVideoId(String result) {
		String vid = null;
		try {
			JSONObject json = new JSONObject(result);
			if (!json.isNull("id")) {
				vid = json.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vid;
	}

	/**
	 * Returns 0 both for a result with no error_code and for text that is not a JSON object, so 0
	 * cannot tell the two apart.
	 */
	public static int getStatusCode(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (!json.isNull("error_code")) {
				return json.getInt("error_code");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getErrorMessage(String result) {
		try {
			JSONObject json = new JSONObject(result);
			if (!json.isNull("error_msg")) {
				return json.getString("error_msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Unknown error";
	}
	
	public static Map<Integer, String> getErrorList(String result) {
		Map<Integer, String> error = new HashMap<Integer, String>();
		try {
			JSONObject json = new JSONObject(result);
			if (!json.isNull("error_code")) {
				// If error_code is present but error_msg is missing, getString throws before put
				// runs, and the map comes back empty.
				error.put(json.getInt("error_code"), json.getString("error_msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}
}
