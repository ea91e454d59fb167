/*
 * Turns one or two video-list JSON responses into parallel string lists, one list per field, plus
 * a running count. The constructor first reads result[0] as a bare JSON array of objects keyed by
 * vid, thumbnail_link, src and similar. It then reads result[1] as an object whose data array uses
 * id, picture and name. Entries from both are appended to the same lists in that order. A
 * malformed response is dropped silently by its empty catch, which keeps whatever was appended
 * before the exception.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookVideoInfo {
	public ArrayList<String> videoIDs;
	public ArrayList<String> videoThumbnails;
	public ArrayList<String> videoTitles;
	public ArrayList<String> videoDescriptions;
	public ArrayList<String> videoSource;
	public ArrayList<String> videoSourceHQ;
	public ArrayList<String> videoCreated;
	public ArrayList<String> videoUpdated;
	/**
	 * Counts each object with a non-null id key from either response. It is bumped before the
	 * field reads, so an object missing a later key still counts.
	 */
	public int videoCount = 0;
	
	/**
	 * result must hold at least two elements; a null entry skips that response.
	 */
	public FacebookVideoInfo(String aid, String[] result) {
		videoIDs = new ArrayList<String>();
		videoThumbnails = new ArrayList<String>();
		videoTitles = new ArrayList<String>();
		videoDescriptions = new ArrayList<String>();
		videoSource = new ArrayList<String>();
		videoSourceHQ = new ArrayList<String>();
		videoCreated = new ArrayList<String>();
		videoUpdated = new ArrayList<String>();

	    if(result[0] != null) {
	    	// attempt to FQL parse the JSON response string
		    try {
		    	// Wraps the raw array text in an object so it is read back through the data key,
		    	// the same way the second response is.
		    	JSONObject json_response = new JSONObject("{ \"data\": " + result[0] + "}");
		    	JSONArray json_video_info = new JSONArray(json_response.getString("data"));
	            for(int i = 0; i < json_video_info.length(); i++) {
	            	JSONObject json_video_obj = json_video_info.getJSONObject(i);
	            	
	            	if(!json_video_obj.isNull("vid")) {
		            	videoCount++;
		            	
		            	videoIDs.add(json_video_obj.getString("vid"));
		            	videoThumbnails.add(json_video_obj.getString("thumbnail_link"));
		            	// Titles and descriptions are appended only when present, so those lists
		            	// can be shorter than videoIDs and their indexes need not match it.
		            	if(!json_video_obj.isNull("title") ) {
		            		videoTitles.add(json_video_obj.getString("title"));
		            	}
		            	if(!json_video_obj.isNull("description") ) {
		            		videoDescriptions.add(json_video_obj.getString("description"));
		            	}
		            	
		            	videoSource.add(json_video_obj.getString("src"));
		            	videoSourceHQ.add(json_video_obj.getString("src_hq"));
		            	
		            	videoCreated.add(json_video_obj.getString("created_time"));
		            	videoUpdated.add(json_video_obj.getString("updated_time"));
	            	}
	            }
		    } catch (JSONException e) {
		    }
	    }
	    
	    if(result[1] != null) {
	    	// attempt to Graph parse the JSON response string
    	    try {
		    	JSONObject json_response = new JSONObject(result[1]);
		    	JSONArray json_video_info = new JSONArray(json_response.getString("data"));
	            for(int i = 0; i < json_video_info.length(); i++) {
	            	JSONObject json_video_obj = json_video_info.getJSONObject(i);
	            	
	            	if(!json_video_obj.isNull("id")) {
		            	videoCount++;
		            	
		            	videoIDs.add(json_video_obj.getString("id"));
		            	videoThumbnails.add(json_video_obj.getString("picture"));
		            	if(!json_video_obj.isNull("name") ) {
		            		videoTitles.add(json_video_obj.getString("name"));
		            	}
		            	if(!json_video_obj.isNull("description") ) {
		            		videoDescriptions.add(json_video_obj.getString("description"));
		            	}
		            	
		            	// This response has no source URL fields, so both source lists take the
		            	// video id instead.
		            	videoSource.add(json_video_obj.getString("id"));
		            	videoSourceHQ.add(json_video_obj.getString("id"));
		            	
		            	videoCreated.add(json_video_obj.getString("created_time"));
		            	videoUpdated.add(json_video_obj.getString("updated_time"));
	            	}
	            }
		    } catch (JSONException e) {
		    }
	    }
	}

}
