/*
 * Parses a Graph API album list into parallel public lists, one entry per album, including the id
 * of each album's owner. All parsing runs in the constructor; a missing "data" key keeps nothing,
 * and any JSONException ends the parse with no message, keeping albums read before it. albumCount
 * matches the size of each list the loop fills.
 */
package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendAlbums {
	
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
	 * JSON comes first and the token second, as in FacebookAlbumRestInfo.
	 */
	public FacebookFriendAlbums(String json_data, String access_token) {
		super();
		
		try {
			if (json_data != null) {
				
				String query = json_data;
				
			    JSONObject json_object = new JSONObject(query);
				JSONArray json_array = new JSONArray(
						json_object.getString("data"));

				for (int i = 0; i < json_array.length(); i++) {

					JSONObject album_object = json_array.getJSONObject(i);
					if (!album_object.isNull("id")) {
						// name is required, and a missing one ends the parse. The fields that can throw
						// are read before any list grows, so the lists stay parallel.
						String name = album_object.getString("name");
						// A missing count stores zero.
						int count = album_object.isNull("count") ? 0 : album_object.getInt("count");
						// The owner id comes from the nested from object; without from it is an
						// empty string, and a from object with no id throws before any list grows.
						String owner_id = album_object.isNull("from") ? ""
								: new JSONObject(album_object.getString("from")).getString("id");
						
						this.albumCount++;
						this.albumIds.add(album_object.getString("id"));
						
						// Both id lists receive the same album id.
						this.albumObjectIds.add(album_object.getString("id"));
						
						// The picture URL is built as in FacebookAlbumInfo: Graph API base, album
						// id, then the small picture query with the token.
						this.albumThumbnails.add(FacebookConstants.FACEBOOK_GRAPH_API_URL
								+ album_object.getString("id")
								+ "/picture?type=small&access_token="
								+ access_token);
						
						this.albumNames.add(name);

						if (!album_object.isNull("created_time")) {
							this.albumCreated.add(album_object
									.getString("created_time"));
						} else {
							this.albumCreated.add("");
						}
						
						if (!album_object.isNull("updated_time")) {
							this.albumUpdated.add(album_object.getString("updated_time"));
							// The pretty form comes from Utils.getTimeStamp; an absent
							// updated_time leaves both update lists with empty strings.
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
						
						this.albumOwnerIds.add(owner_id);
					}
				}
			}
		} catch (JSONException e) {

		}
		
	}

}
