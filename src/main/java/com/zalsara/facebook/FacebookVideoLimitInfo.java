package com.zalsara.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each limit stays 0 when the input is null or unparsable, or when its key is missing or null.
 */
public class FacebookVideoLimitInfo {
	public int length = 0;
	public int size = 0;
	
	public FacebookVideoLimitInfo(String result) {
		if (result != null) {
			try {
				JSONObject json_obj = new JSONObject(result);
			    // check if the length key is empty
			    if(!json_obj.isNull("length"))
			    	length = json_obj.getInt("length");
			    // check if the size key is empty
			    if(!json_obj.isNull("size"))
			    	size = json_obj.getInt("size");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
