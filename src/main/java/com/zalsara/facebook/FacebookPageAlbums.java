package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each accepted album appends one value to every list this constructor fills, so index k in each
 * list describes the same album. albumCount counts those albums.
 */
public class FacebookPageAlbums {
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
	 * json_data is an array of named result sets. Only the set named "pages_albums" is read, and
	 * its "fql_result_set" text is parsed again as the album array. Null json_data leaves every
	 * list empty. A JSONException ends parsing silently and keeps what was already added. The
	 * fields that can throw are read before an album adds to any list, so the lists stay aligned.
	 */
	public FacebookPageAlbums(String json_data, String access_token, String page_id) {
		if (json_data != null) {
			try {
				JSONArray data = new JSONArray(json_data);
				for (int i = 0; i < data.length(); i++) {
				    JSONObject fql = data.getJSONObject(i);
				    if (fql.getString("name").equals("pages_albums")) {
				    	JSONArray albums = new JSONArray(fql.getString("fql_result_set"));
				    	for (int j = 0; j < albums.length(); j++) {
				    		JSONObject object = albums.getJSONObject(j);
				    		
				    		// Rows with a null "aid" add nothing to any list.
				    		if (!object.isNull("aid")) {
				    			// Without a page_id every album is kept. With one, only albums
				    			// whose "owner" equals it exactly are kept.
				    			if(page_id != null) {
				    				// only grab albums that pertain to this page
				    				
				    				if (object.getString("owner").equals(page_id)) {
						    			// "name" is required. A missing name throws and ends
						    			// parsing before this album adds to any list.
						    			String name = object.getString("name");
						    			int size = object.isNull("size") ? 0 : object.getInt("size");
						    			
				    					albumUploadLocation.add(1); // 1 = fb page album
				    					
						    			albumCount++;
						    			
						    			albumIds.add(object.getString("aid"));
						    			albumNames.add(name);
						    			
						    			if (!object.isNull("created"))
						    				albumCreated.add(object.getString("created"));
						    			else
						    				albumCreated.add("");
						    			
						    			if (!object.isNull("location"))
						    				albumLocations.add(object.getString("location"));
						    			else 
						    				albumLocations.add("");
						    			
						    			if (!object.isNull("description"))
						    				albumDescriptions.add(object.getString("description"));
						    			else 
						    				albumDescriptions.add("");
						    			
						    			// The raw and formatted timestamps are appended together,
						    			// both as "" when absent, so the two lists stay aligned.
						    			if (!object.isNull("modified_major")) {
						    				albumUpdated.add(object.getString("modified_major"));
						    				albumUpdatedPretty.add(Utils.getTimeStamp(object.getString("modified_major"), true));
						    			}
						    			else {
						    				albumUpdated.add("");
						    				albumUpdatedPretty.add("");
						    			}
						    			
						    			albumPhotoCount.add(size);
						    			
						    			// An object_id of "0" is handled like a missing one for
						    			// the thumbnail, which falls back to the owner's picture.
						    			// The stored object id differs: the owner's id for "0",
						    			// and "" when object_id is null. Both fallbacks read
						    			// "owner" directly; it was already read above.
						    			if (!object.isNull("object_id")) {
						    				if (object.getString("object_id").equals("0")) {
						    					albumThumbnails.add("https://graph.facebook.com/" + object.getString("owner") + "/picture?type=small&access_token=" + access_token);
						    					albumObjectIds.add(object.getString("owner"));
						    				}
						    				else {
						    					albumThumbnails.add("https://graph.facebook.com/" + object.getString("object_id") + "/picture?type=small&access_token=" + access_token);
						    					albumObjectIds.add(object.getString("object_id"));
						    				}
						    			}
						    			else {
						    				albumThumbnails.add("https://graph.facebook.com/" + object.getString("owner") + "/picture?type=small&access_token=" + access_token);
						    				albumObjectIds.add("");
						    			}
						    			
						    			if (!object.isNull("owner")) {
						    				albumOwnerIds.add(object.getString("owner"));
						    			}
						    			else {
						    				albumOwnerIds.add("");
						    			}
				    				}
				    				
				    			}
				    			else {
				    				
				    				// These are the same steps as the filtered branch above. Any
				    				// change to one branch must be made in the other, or the lists
				    				// drift apart. Here "owner" is read ahead only where a
				    				// thumbnail fallback needs it, as a missing one throws.
				    				String name = object.getString("name");
				    				int size = object.isNull("size") ? 0 : object.getInt("size");
				    				if (object.isNull("object_id") || object.getString("object_id").equals("0"))
				    					object.getString("owner");
				    				
				    				albumUploadLocation.add(1); // 1 = fb page album
			    					
					    			albumCount++;
					    			
					    			albumIds.add(object.getString("aid"));
					    			albumNames.add(name);
					    			
					    			if (!object.isNull("created"))
					    				albumCreated.add(object.getString("created"));
					    			else
					    				albumCreated.add("");
					    			
					    			if (!object.isNull("location"))
					    				albumLocations.add(object.getString("location"));
					    			else 
					    				albumLocations.add("");
					    			
					    			if (!object.isNull("description"))
					    				albumDescriptions.add(object.getString("description"));
					    			else 
					    				albumDescriptions.add("");
					    			
					    			if (!object.isNull("modified_major")) {
					    				albumUpdated.add(object.getString("modified_major"));
					    				albumUpdatedPretty.add(Utils.getTimeStamp(object.getString("modified_major"), true));
					    			}
					    			else {
					    				albumUpdated.add("");
					    				albumUpdatedPretty.add("");
					    			}
					    			
					    			albumPhotoCount.add(size);
					    			
					    			if (!object.isNull("object_id")) {
					    				if (object.getString("object_id").equals("0")) {
					    					albumThumbnails.add("https://graph.facebook.com/" + object.getString("owner") + "/picture?type=small&access_token=" + access_token);
					    					albumObjectIds.add(object.getString("owner"));
					    				}
					    				else {
					    					albumThumbnails.add("https://graph.facebook.com/" + object.getString("object_id") + "/picture?type=small&access_token=" + access_token);
					    					albumObjectIds.add(object.getString("object_id"));
					    				}
					    			}
					    			else {
					    				albumThumbnails.add("https://graph.facebook.com/" + object.getString("owner") + "/picture?type=small&access_token=" + access_token);
					    				albumObjectIds.add("");
					    			}
					    			
					    			if (!object.isNull("owner")) {
					    				albumOwnerIds.add(object.getString("owner"));
					    			}
					    			else {
					    				albumOwnerIds.add("");
					    			}
				    				
				    			}
				    		}
				    		
				    	}
				    }
				}
			} catch (JSONException e) {}
		}
	}
	
}
