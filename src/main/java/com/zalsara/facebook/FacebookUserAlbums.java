/*
 * Turns the "albums" result set of a multi-query JSON array into parallel public lists, one index
 * per album row that has an "aid". Optional fields that are missing are stored as "" or 0, so
 * every list gets exactly one value per accepted row while parsing succeeds. The thumbnail URL
 * embeds the given access token. A JSONException stops parsing and keeps the albums read before
 * it.
 */
package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserAlbums {
	
	public ArrayList<String> albumIds = new ArrayList<String>();
	public ArrayList<String> albumDisplayNames = new ArrayList<String>();
	public ArrayList<String> albumNames = new ArrayList<String>();
	public ArrayList<String> albumThumbnails = new ArrayList<String>();
	public ArrayList<String> albumDescriptions = new ArrayList<String>();
	public ArrayList<String> albumLocations = new ArrayList<String>();
	public ArrayList<String> albumCreated = new ArrayList<String>();
	public ArrayList<String> albumUpdated = new ArrayList<String>();
	public ArrayList<String> albumUpdatedPretty = new ArrayList<String>();
	public ArrayList<String> albumObjectIds = new ArrayList<String>();
	public ArrayList<String> albumOwnerIds = new ArrayList<String>();
	public ArrayList<Integer> albumPhotoCount = new ArrayList<Integer>();
	public ArrayList<Integer> albumUploadLocation = new ArrayList<Integer>();
	
	public int albumCount = 0;

	/**
	 * Each outer element must have a "name", and each accepted row must have a "name", or
	 * getString throws and parsing stops.
	 */
	public FacebookUserAlbums(String result, String access_token) {
		try {
			if (result != null) {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject data = json.getJSONObject(i);
					String name = data.getString("name");
					if (name.equals("albums")) {
						JSONArray resultSet = new JSONArray(data.getString("fql_result_set"));
						for (int j = 0; j < resultSet.length(); j++) {
							JSONObject row = resultSet.getJSONObject(j);
							if (!row.isNull("aid")) {
								// Every album added here gets upload location 0.
								albumUploadLocation.add(0);
								// albumCount goes up once per row with an aid, so it equals the
								// number of values added to each list.
								albumCount++;
								albumIds.add(row.getString("aid"));
								albumNames.add(row.getString("name"));
								if (!row.isNull("created")) {
									albumCreated.add(row.getString("created"));
								} else {
									albumCreated.add("");
								}
								if (!row.isNull("location")) {
									albumLocations.add(row.getString("location"));
								} else {
									albumLocations.add("");
								}
								if (!row.isNull("description")) {
									albumDescriptions.add(row.getString("description"));
								} else {
									albumDescriptions.add("");
								}
								if (!row.isNull("modified_major")) {
									albumUpdated.add(row.getString("modified_major"));
									// albumUpdated keeps the raw modified_major value, and
									// albumUpdatedPretty keeps the same value passed through
									// Utils.getTimeStamp with true.
									albumUpdatedPretty.add(Utils.getTimeStamp(row.getString("modified_major"), true));
								} else {
									albumUpdated.add("");
									albumUpdatedPretty.add("");
								}
								// A missing size is stored as 0, so a photo count of 0 may mean
								// either an empty album or no size field.
								if (!row.isNull("size")) {
									albumPhotoCount.add(row.getInt("size"));
								} else {
									albumPhotoCount.add(0);
								}
								// With an object_id the thumbnail points at the album object.
								// Without one it falls back to the owner's picture, and
								// albumObjectIds gets "" at that index.
								if (!row.isNull("object_id")) {
									albumThumbnails.add("https://graph.facebook.com/" + row.getString("object_id") + "/picture?type=small&access_token=" + access_token);
									albumObjectIds.add(row.getString("object_id"));
								} else {
									albumThumbnails.add("https://graph.facebook.com/" + row.getString("owner") + "/picture?type=small&access_token=" + access_token);
									albumObjectIds.add("");
								}
								if (!row.isNull("owner")) {
									albumOwnerIds.add(row.getString("owner"));
								} else {
									albumOwnerIds.add("");
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
