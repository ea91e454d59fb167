/*
 * Turns a JSON object whose "data" array lists pages into five parallel public lists, one entry
 * per page with a non-null "name", and counts those entries in accountTotal. Each entry holds the
 * page's name, id, category and URL-encoded access token, plus a small-picture URL for the id
 * signed with the caller's access_token. A JSONException prints its stack trace and stops parsing,
 * keeping entries already added. Null json_data leaves every list empty.
 */
package com.zalsara.facebook;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPageInfo {
	public ArrayList<String> accountNames = new ArrayList<String>();
	public ArrayList<String> accountIDs = new ArrayList<String>();
	public ArrayList<String> accountCategories = new ArrayList<String>();
	public ArrayList<String> accountAccessTokens = new ArrayList<String>();
	public ArrayList<String> accountThumbnails = new ArrayList<String>();
	public int accountTotal = 0;
	
	public FacebookPageInfo(String access_token, String json_data) {
		if (json_data != null) {
			try {
			    JSONObject jobj = new JSONObject(json_data);
		
			    JSONArray data = new JSONArray(jobj.getString("data"));
			    for (int i = 0; i < data.length(); i++) {
			        JSONObject pageInfo = data.getJSONObject(i);
	
			        if (!pageInfo.isNull("name")) {
				        
				        accountNames.add(pageInfo.getString("name"));
				        accountIDs.add(pageInfo.getString("id"));
				        accountCategories.add(pageInfo.getString("category"));
				        String tempToken = "";
				        try {
				            // URL encoding lets the page token sit in a query string; a token "a
				            // b" is stored as "a+b".
				            tempToken = URLEncoder.encode(pageInfo.getString("access_token"), "UTF-8");
				        } catch (UnsupportedEncodingException e) {
				        	tempToken = "";
				        }      
				        accountAccessTokens.add(tempToken);
				        accountThumbnails.add("https://graph.facebook.com/" + pageInfo.getString("id") + "/picture?type=small&access_token=" + access_token);
				        
				        accountTotal++;
	
			        }
	
			    }		
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
}
