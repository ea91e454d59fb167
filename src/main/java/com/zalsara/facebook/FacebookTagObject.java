/*
 * Parses a tag list from a JSON object whose "data" member holds an array of tags, into parallel
 * public lists of name, x and y. Entries with no name are skipped, and a JSONException ends
 * parsing silently, keeping whatever was read before it.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTagObject {

	public ArrayList<String> mUsername = new ArrayList<String>();
	public ArrayList<Double> mX = new ArrayList<Double>();
	public ArrayList<Double> mY = new ArrayList<Double>();
	
	private int mTagCount = 0;

	public FacebookTagObject(String result) {
		try {
			if (result != null) {
				JSONObject json_object = new JSONObject(result);
				JSONArray json = new JSONArray(json_object.getString("data"));
				for (int i = 0; i < json.length(); i++) {
					JSONObject data = json.getJSONObject(i);
					if (!data.isNull("name")) {
						// The count is raised before x and y are read, so a tag with a name but no
						// x ends the loop with the count and name list one ahead of the coordinate
						// lists.
						mTagCount++;
						mUsername.add(data.getString("name"));
						mX.add(data.getDouble("x"));
						mY.add(data.getDouble("y"));
					}
				}
			}
		} catch (JSONException e) {

		}
	}
	
	public int getCount() {
		return mTagCount;
	}
	
}
