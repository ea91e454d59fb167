/*
 * Turns a Graph API album list response into parallel public lists, one entry per album, which
 * callers read by shared index. The constructor stores the token and JSON and then runs parseData,
 * so every list is full once construction returns. Each kept album adds exactly one entry to every
 * list and bumps albumCount, so albumCount matches each list's size. A JSONException is printed
 * and ends parsing, leaving the albums read before it in place.
 */
package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumInfo {

	// fetched json information
	private String json = null;
	/**
	 * Only used to build thumbnail URLs, where it is appended as-is.
	 */
	private String access_token = null;

	public ArrayList<String> albumIDs = new ArrayList<String>();
	public ArrayList<String> albumTitles = new ArrayList<String>();
	public ArrayList<String> albumThumbnails = new ArrayList<String>();
	public ArrayList<String> albumDescriptions = new ArrayList<String>();
	public ArrayList<String> albumLocations = new ArrayList<String>();
	public ArrayList<String> albumCreated = new ArrayList<String>();
	public ArrayList<String> albumUpdated = new ArrayList<String>();
	/**
	 * Holds the result of Utils.getTimeStamp for the same updated_time, or an empty string when
	 * updated_time is absent.
	 */
	public ArrayList<String> albumUpdatedPretty = new ArrayList<String>();
	public ArrayList<Integer> albumPhotoCount = new ArrayList<Integer>();

	public int albumCount = 0;

	public FacebookAlbumInfo(String accessToken, String json_data) {
		json = json_data;
		access_token = accessToken;

		parseData();
	}

	private void parseData() {
		try {
			if (json != null) {

				JSONObject json_object = new JSONObject(json);
				JSONArray json_array = new JSONArray(
						json_object.getString("data"));

				// A missing "data" key throws before this loop, so no album is kept. Entries
				// without an id are skipped with no list touched.
				for (int i = 0; i < json_array.length(); i++) {

					JSONObject album_object = json_array.getJSONObject(i);
					if (!album_object.isNull("id")) {
						// name is required. If it is missing, the JSONException stops parsing of
						// all remaining albums, before this one adds to any list.
						String name = album_object.getString("name");
						int count = album_object.isNull("count") ? 0 : album_object.getInt("count");
						
						this.albumCount++;
						this.albumIDs.add(album_object.getString("id"));

						// Builds the picture URL from the album id: for id 123 it is the Graph API
						// base, then "123/picture?type=small&access_token=", then the token.
						this.albumThumbnails.add(FacebookConstants.FACEBOOK_GRAPH_API_URL
								+ album_object.getString("id")
								+ "/picture?type=small&access_token="
								+ access_token);

						this.albumTitles.add(name);

						// Optional fields fall back to an empty string so every list still grows
						// by one for this album.
						if (!album_object.isNull("created_time")) {
							this.albumCreated.add(album_object
									.getString("created_time"));
						} else {
							this.albumCreated.add("");
						}

						if (!album_object.isNull("updated_time")) {
							this.albumUpdated.add(album_object.getString("updated_time"));
							this.albumUpdatedPretty.add(Utils.getTimeStamp(album_object.getString("updated_time"), false));
						} else {
							this.albumUpdated.add("");
							this.albumUpdatedPretty.add("");
						}

						if (!album_object.isNull("description")) {
							this.albumDescriptions.add(album_object
									.getString("description"));
						} else {
							this.albumDescriptions.add("");
						}

						if (!album_object.isNull("location")) {
							this.albumLocations.add(album_object
									.getString("location"));
						} else {
							this.albumLocations.add("");
						}
						
						this.albumPhotoCount.add(count);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
