/*
 * Reads the user's id, name and verified flag from the result sets of a multi-query JSON array
 * whose name contains "account". It then derives upload limits from the verified flag. Parsing
 * errors are printed, and the fields keep whatever values were read, or their defaults of null,
 * null and false.
 */
package com.zalsara.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserInfo {

	private String user_id = null;
	private String fullname = null;
	private boolean verified = false;

	public FacebookUserInfo(String result) {
		try {
			JSONArray json = new JSONArray(result);
			for (int i = 0; i < json.length(); i++) {
				JSONObject data = json.getJSONObject(i);
				String name = data.getString("name");
				// The name is matched with contains, not equals, so any result set whose name
				// includes "account" is read.
				if (name.contains("account")) {
					JSONArray resultSet = new JSONArray(data.getString("fql_result_set"));
					for (int j = 0; j < resultSet.length(); j++) {
						// Each row overwrites the fields it has, so with several rows the last
						// non-null value of each field wins.
						JSONObject row = resultSet.getJSONObject(j);
						if (!row.isNull("uid")) {
							user_id = row.getString("uid");
						}
						if (!row.isNull("name")) {
							fullname = row.getString("name");
						}
						if (!row.isNull("verified")) {
							verified = row.getBoolean("verified");
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUserId() {
		return user_id;
	}

	public String getFullname() {
		return fullname;
	}

	public boolean getVerified() {
		return verified;
	}

	public int getVideoLength() {
		// Returns 1200 for a verified user and 120 otherwise.
		return verified ? 1200 : 120;
	}

	public int getVideoSize() {
		// Returns 1073741824 (1024^3) for a verified user and 104857600 (100 * 1024^2) otherwise;
		// both fit in an int.
		return verified ? 1024 * 1024 * 1024 : 100 * 1024 * 1024;
	}

}
