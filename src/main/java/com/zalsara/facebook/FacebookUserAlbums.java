package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each album found adds one element to every list filled in the constructor, so index i refers to
 * the same album in all of them; albumCount is that number.
 */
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

	public FacebookUserAlbums(String result, String access_token) {
		try {
			if (result != null) {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject data = json.getJSONObject(i);
					String name = data.getString("name");
					// The input is an array of named result sets; only "albums" is read, and rows
					// without "aid" are skipped.
					if (name.equals("albums")) {
						JSONArray data1 = new JSONArray(data.getString("fql_result_set"));
						for (int j = 0; j < data1.length(); j++) {
							JSONObject data2 = data1.getJSONObject(j);
							if (!data2.isNull("aid")) {
								// Always 0 here, the same type value FacebookUploadLocations uses
								// for the user's own location.
								albumUploadLocation.add(0);
								albumCount++;
								albumIds.add(data2.getString("aid"));
								albumNames.add(data2.getString("name"));
								// A missing optional field becomes "" (or 0 for size) instead of
								// being skipped, which keeps the lists aligned by index.
								if (!data2.isNull("created")) {
									albumCreated.add(data2.getString("created"));
								} else {
									albumCreated.add("");
								}
								if (!data2.isNull("location")) {
									albumLocations.add(data2.getString("location"));
								} else {
									albumLocations.add("");
								}
								if (!data2.isNull("description")) {
									albumDescriptions.add(data2.getString("description"));
								} else {
									albumDescriptions.add("");
								}
								if (!data2.isNull("modified_major")) {
									albumUpdated.add(data2.getString("modified_major"));
									albumUpdatedPretty.add(Utils.getTimeStamp(data2.getString("modified_major"), true));
								} else {
									albumUpdated.add("");
									albumUpdatedPretty.add("");
								}
								if (!data2.isNull("size")) {
									albumPhotoCount.add(data2.getInt("size"));
								} else {
									albumPhotoCount.add(0);
								}
								// Without an object_id the thumbnail falls back to the owner's
								// picture URL and the stored object id is "". Both URLs carry the
								// access token in their query string.
								if (!data2.isNull("object_id")) {
									albumThumbnails.add("https://graph.facebook.com/" + data2.getString("object_id") + "/picture?type=small&access_token=" + access_token);
									albumObjectIds.add(data2.getString("object_id"));
								} else {
									albumThumbnails.add("https://graph.facebook.com/" + data2.getString("owner") + "/picture?type=small&access_token=" + access_token);
									albumObjectIds.add("");
								}
								if (!data2.isNull("owner")) {
									albumOwnerIds.add(data2.getString("owner"));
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
