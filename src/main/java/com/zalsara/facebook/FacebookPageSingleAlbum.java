/*
 * Parses a JSON array of album objects into parallel public lists, one entry per object with a
 * non-null "aid", and marks each one as a page album. Optional text fields default to "" and size
 * defaults to 0. Each album gets a small-picture URL signed with the caller's access_token. A
 * JSONException ends parsing silently and keeps what was already added, and null json_data leaves
 * every list empty.
 */
package com.zalsara.facebook;

import com.zalsara.speedyuploaderlite.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPageSingleAlbum {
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
	
	public FacebookPageSingleAlbum(String json_data, String access_token) {
		if (json_data != null) {
			try {
				JSONArray albums = new JSONArray(json_data);
		    	for (int j = 0; j < albums.length(); j++) {
		    		JSONObject object = albums.getJSONObject(j);
		    		
		    		if (!object.isNull("aid")) {
		    			
	    				albumUploadLocation.add(1); // 1 = fb page album
    					
		    			albumCount++;
		    			
		    			albumIds.add(object.getString("aid"));
		    			// "name" is required; a missing one throws and ends parsing.
		    			albumNames.add(object.getString("name"));
		    			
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
		    			
		    			// The raw timestamp goes to albumUpdated, and the result of
		    			// Utils.getTimeStamp with true goes to albumUpdatedPretty. Both get ""
		    			// when it is missing, so the two lists stay in step.
		    			if (!object.isNull("modified_major")) {
		    				albumUpdated.add(object.getString("modified_major"));
		    				albumUpdatedPretty.add(Utils.getTimeStamp(object.getString("modified_major"), true));
		    			}
		    			else {
		    				albumUpdated.add("");
		    				albumUpdatedPretty.add("");
		    			}
		    			
		    			if (!object.isNull("size"))
		    				albumPhotoCount.add(object.getInt("size"));
		    			else 
		    				albumPhotoCount.add(0);
		    			
		    			// An object_id of "0" is handled like a missing one for the thumbnail,
		    			// which falls back to the owner's picture. The stored object id is then
		    			// the owner's id for "0" and "" for null. Both fallbacks read "owner", so
		    			// a missing owner throws there.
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
		    			
		    			// A null owner reaches this point only when object_id names a photo, and
		    			// it is stored as "".
		    			if (!object.isNull("owner")) {
		    				albumOwnerIds.add(object.getString("owner"));
		    			}
		    			else {
		    				albumOwnerIds.add("");
		    			}
		    			
		    		}
		    		
		    	}		
				
			} catch (JSONException e) {}
		}
	}
	
}
