/*
 * Builds a friend list from a JSON array of named query results, reading only results whose name
 * contains "friends", and adds the account owner at the end. Each friend goes into the friends
 * list, which is then sorted by name, and into the name and id lists, which keep input order and
 * back the two lookup methods. The owner joins friends and friendsCount but not the name and id
 * lists, so the lookups never find the owner.
 */
package com.zalsara.facebook;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendInfo {

	public ArrayList<String> friendNames = new ArrayList<String>();
	public ArrayList<String> friendIds = new ArrayList<String>();
	public ArrayList<FacebookFriendObject> friends = new ArrayList<FacebookFriendObject>();

	public int friendsCount = 0;

	public FacebookFriendInfo(String json, String owner_name, String owner_id, String access_token) {
		super();

		if (json != null) {
			try {
				JSONArray json_array = new JSONArray(json);
				
				for (int i = 0; i < json_array.length(); i++) {

					JSONObject query_object = json_array.getJSONObject(i);
					
					// The rows sit under fql_result_set of each matching result; a result without
					// a name throws and ends the loop.
					if (query_object.getString("name").contains("friends")) {

						JSONArray fql_array = new JSONArray(
								query_object.getString("fql_result_set"));
						
						for (int j = 0; j < fql_array.length(); j++) {
							JSONObject user_object = fql_array.getJSONObject(j);

							// Rows without a name are skipped; uid is required, and a row missing
							// it throws before anything is added.
							if (!user_object.isNull("name")) {
								
								friends.add(new FacebookFriendObject(
										user_object.getString("name"),
										user_object.getString("uid"),
										FacebookConstants.FACEBOOK_GRAPH_API_URL
										+ user_object.getString("uid")
										+ "/picture?type=small&access_token="
										+ access_token));
								
								this.friendNames.add(user_object.getString("name"));
								this.friendIds.add(user_object.getString("uid"));
								this.friendsCount++;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// add account owner to the list
			if (owner_name.length() > 0 && owner_id.length() > 0){
				friends.add(new FacebookFriendObject(owner_name, owner_id, 
						FacebookConstants.FACEBOOK_GRAPH_API_URL
						+ owner_id
						+ "/picture?type=small&access_token="
						+ access_token));
				this.friendsCount++;
			}
				
		}

		// Sorts only friends by name; friendNames and friendIds keep their order, so their indexes
		// no longer match friends.
		Collections.sort(friends);
	}
	
	/**
	 * Returns the id at the first exact, case-sensitive match of name, or null.
	 */
	public String getFriendIdByName(String name) {
		
		String friendId = null;
		
		int position = this.friendNames.indexOf(name);
		
		if (position > -1) {
			friendId = this.friendIds.get(position);
		}
		
		return friendId;
	}
	
	public String getFriendNameById(String id) {
		
		String friendName = null;
		
		int position = this.friendIds.indexOf(id);
		
		if (position > -1) {
			friendName = this.friendNames.get(position);
		}
		
		return friendName;
	}

}
