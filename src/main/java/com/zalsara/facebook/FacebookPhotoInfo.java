/*
 * Parses a JSON object whose "data" array lists photos into seven parallel public lists, adding
 * one entry per item with a non-null "id" and counting those items in photoCount. A JSONException
 * ends parsing without a message and keeps what was already added. Null json_data leaves the lists
 * empty.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotoInfo {
	public ArrayList<String> photoIDs = new ArrayList<String>();
	public ArrayList<String> photoThumbnails = new ArrayList<String>();
	public ArrayList<String> photoUrls = new ArrayList<String>();
	public ArrayList<String> photoCaptions = new ArrayList<String>();
	public ArrayList<String> photoCreated = new ArrayList<String>();
	public ArrayList<String> photoTags = new ArrayList<String>();
	public ArrayList<String> photoUpdated = new ArrayList<String>();
	public int photoCount = 0;
	
	public FacebookPhotoInfo(String access_token, String json_data) {
		if (json_data != null) {
			try {
			    JSONObject jobj = new JSONObject(json_data);
		
			    JSONArray data = new JSONArray(jobj.getString("data"));
			    for (int i = 0; i < data.length(); i++) {
			        JSONObject photoInfo = data.getJSONObject(i);
	
			        if (!photoInfo.isNull("id")) {
				        
				        photoCount++;
				        photoIDs.add(photoInfo.getString("id"));
				        // "picture", "source", "created_time" and "updated_time" must be present;
				        // a missing one throws and ends parsing.
				        photoThumbnails.add(photoInfo.getString("picture"));
				        photoUrls.add(photoInfo.getString("source"));
				        photoCreated.add(photoInfo.getString("created_time"));
				        photoUpdated.add(photoInfo.getString("updated_time"));
						    	
				        
				        // Caption and tags are optional and default to "", so these two lists
				        // still gain an entry for each photo.
				        if (!photoInfo.isNull("name"))
				        	photoCaptions.add(photoInfo.getString("name"));
				                       
				        else 
				        	photoCaptions.add("");

				        if (!photoInfo.isNull("tags"))
				        	photoTags.add(photoInfo.getString("tags"));
				                       
				        else 
				        	photoTags.add("");
				        
	
			        }
	
			    }		
				
			} catch (JSONException e) {}
		}
	}
}
