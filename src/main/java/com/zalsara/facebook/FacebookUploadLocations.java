/*
 * Builds the list of upload destinations from a multi-query JSON result as three parallel lists of
 * display name, id and type. A non-null result always yields the default destination at index 0
 * with type 0. Rows from the "pages" result set follow it with type 1.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUploadLocations {

	public static final int UPLOAD_PHOTO =0;
	public static final int UPLOAD_VIDEO =1;
	
	public ArrayList<String> uploadLocationName = new ArrayList<String>();
	public ArrayList<String> uploadLocationId = new ArrayList<String>();
	public ArrayList<Integer> uploadLocationType = new ArrayList<Integer>();
	
	public int locationCounts = 0;

	public FacebookUploadLocations(String result, String defaultId, int uploadType) {
		if (result != null) {
			if (uploadType == UPLOAD_PHOTO) {
				uploadLocationName.add("My Photo Albums");
			} else {
				uploadLocationName.add("My Videos");
			}
			// defaultId is stored as given; nothing here checks it.
			uploadLocationId.add(defaultId);
			uploadLocationType.add(0);
			locationCounts++;
			try {
				JSONArray json = new JSONArray(result);
				for (int i = 0; i < json.length(); i++) {
					JSONObject data = json.getJSONObject(i);
					String name = data.getString("name");
					// Only the result set named "pages" is read; any other named sets in the array
					// are ignored.
					if (name.equals("pages")) {
						JSONArray resultSet = new JSONArray(data.getString("fql_result_set"));
						for (int j = 0; j < resultSet.length(); j++) {
							JSONObject row = resultSet.getJSONObject(j);
							if (!row.isNull("name")) {
								// Rows with a null or empty name add nothing. For example, two
								// rows named "A" and "" give locationCounts 2: the default plus
								// "My Page - A".
								if (!row.getString("name").equals("")) {
									uploadLocationName.add("My Page - " + row.getString("name"));
									uploadLocationId.add(row.getString("page_id"));
									uploadLocationType.add(1);
									locationCounts++;
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
