/*
 * Parses a bare JSON array of albums into parallel public lists indexed by album, and lets callers
 * look up an album id by part of its title. All parsing happens in the constructor; a
 * JSONException is printed and stops the parse, keeping albums already read. Unlike
 * FacebookAlbumInfo, the constructor takes the JSON first and the token second, and it reads
 * "aid", "size", "created" and "updated" instead of the Graph API field names.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumRestInfo {

	private String json = null;
	
	public ArrayList<String> albumIDs = new ArrayList<String>();
	public ArrayList<String> albumTitles = new ArrayList<String>();
	public ArrayList<String> albumThumbnails = new ArrayList<String>();
	public ArrayList<String> albumDescriptions = new ArrayList<String>();
	public ArrayList<String> albumLocations = new ArrayList<String>();
	public ArrayList<String> albumCreated = new ArrayList<String>();
	public ArrayList<String> albumUpdated = new ArrayList<String>();
	public ArrayList<String> albumObjectId = new ArrayList<String>();
	public ArrayList<Integer> albumPhotoCount = new ArrayList<Integer>();
	
	public int albumCount = 0;

	public FacebookAlbumRestInfo(String json_data, String access_token) {
		//TODO: access_token is not used.

		json = json_data;
		try {
			if (json != null) {
				
				// wrap the bare array so it can be read as the "data" field
				String query = "{ \"data\": " + json + "}";
				
			    JSONObject json_object = new JSONObject(query);
				JSONArray json_array = new JSONArray(
						json_object.getString("data"));

				for (int i = 0; i < json_array.length(); i++) {

					JSONObject album_object = json_array.getJSONObject(i);
					// Entries without an aid are skipped; for the rest, each list filled below
					// grows by one, keeping albumCount equal to their sizes.
					if (!album_object.isNull("aid")) {
						// name is required. If it is missing, the JSONException ends the parse for
						// the rest of the array, before this album adds to any list.
						String name = album_object.getString("name");
						// A missing size counts as zero photos.
						int size = album_object.isNull("size") ? 0 : album_object.getInt("size");
						
						this.albumCount++;
						this.albumIDs.add(album_object.getString("aid"));
						this.albumTitles.add(name);

						if (!album_object.isNull("created")) {
							this.albumCreated.add(album_object
									.getString("created"));
						} else {
							this.albumCreated.add("");
						}
						
						if (!album_object.isNull("location")) {
							this.albumLocations.add(album_object
									.getString("location"));
						} else {
							this.albumLocations.add("");
						}

						if (!album_object.isNull("description")) {
							this.albumDescriptions.add(album_object
									.getString("description"));
						} else {
							this.albumDescriptions.add("");
						}
						
						if (!album_object.isNull("updated")) {
							this.albumUpdated.add(album_object
									.getString("updated"));
						} else {
							this.albumUpdated.add("");
						}

						this.albumPhotoCount.add(size);
						
						// A missing object_id becomes an empty string so this list stays aligned
						// with albumIDs.
						if (!album_object.isNull("object_id")) {
							this.albumObjectId.add(album_object
									.getString("object_id"));
						} else {
							this.albumObjectId.add("");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the id of the first album whose title contains search as a case-sensitive substring,
	 * or null when none matches or no album was parsed. For example, with titles "Profile
	 * Pictures" and "Summer Trip", the search "Trip" returns the second album's id, while "trip"
	 * returns null.
	 */
	public String getAlbumID(String search) {
		String result = null;

		if (albumCount > 0) {
			for (int i = 0; i < albumTitles.size(); i++) {
				if (albumTitles.get(i).contains(search)) {
					result = albumIDs.get(i);
					break;
				}
			}
		}

		return result;
	}
}
