/*
 * Holds the tags of one photo as four parallel lists: friend id, name, x and y. Every method that
 * changes the lists keeps tagCount equal to their size. loadTags replaces the lists from a JSON
 * "data" array, while addTags and removeTag edit them. makeTags and prepareTags render them as
 * JSON text in two layouts.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotoTagInfo {
	public ArrayList<String> tagFriendId = new ArrayList<String>();
	public ArrayList<String> tagFriendName = new ArrayList<String>();
	public ArrayList<String> tagX = new ArrayList<String>();
	public ArrayList<String> tagY = new ArrayList<String>();
	public int tagCount = 0;

	public void loadTags(String json_data) {
		if (json_data.length() <= 0) {
		}
		
		// Clearing first makes loadTags replace the tags rather than append to them. A
		// JSONException then leaves only the tags parsed before it.
		tagFriendId.clear();
		tagFriendName.clear();
		tagX.clear();
		tagY.clear();
		
		tagCount = 0;
		
		try {
		    JSONObject jobj = new JSONObject(json_data);
	
		    JSONArray data = new JSONArray(jobj.getString("data"));
		    for (int i = 0; i < data.length(); i++) {
		        JSONObject tagInfo = data.getJSONObject(i);

		        // Items without a name are skipped; "id", "x" and "y" are required for the rest.
		        if (!tagInfo.isNull("name")) {
			        
			        tagFriendId.add(tagInfo.getString("id"));
			        tagFriendName.add(tagInfo.getString("name"));
			        tagX.add(tagInfo.getString("x"));
			        tagY.add(tagInfo.getString("y"));
			        
			        tagCount++;

		        }

		    }			
			
		} catch (JSONException e) {}

	}
	
	/**
	 * The same index leaves all four lists. A position outside them throws
	 * IndexOutOfBoundsException at the first removal.
	 */
	public void removeTag(int position) {
		tagFriendId.remove(position);
		tagFriendName.remove(position);
		tagX.remove(position);
		tagY.remove(position);

		tagCount--;
	}
	
	public boolean addTags(String id, String name, String x, String y) {
		boolean added = false;
		
		// Ids are unique: adding a known id again changes nothing and returns false.
		if(!tagFriendId.contains(id)) {
			tagFriendId.add(id);
			tagFriendName.add(name);
			tagX.add(x);
			tagY.add(y);
			tagCount ++;
			added = true;
		}		
		
		return added;
	}
	
	public String makeTags() {
		// compose tags data for submission to facebook
		String tags = "";
		
		if (tagFriendId.size() > 0) {
			tags = "{\"data\": [";
			for (int i = 0; i < tagFriendId.size(); i++) {
				tags += "{";
				tags += "\"id\": " + "\"" + tagFriendId.get(i) + "\",";
				tags += "\"name\": " + JSONObject.quote(tagFriendName.get(i)) + ",";
				tags += "\"x\": " + "\"" + tagX.get(i) + "\",";
				tags += "\"y\": " + "\"" + tagY.get(i) + "\"";
				tags += "}";
				// A comma follows each element except the last. With two tags, i=0 gives 2-0=2 and
				// adds a comma, while i=1 gives 1 and adds none. With no tags the method returns
				// "".
				if (tagFriendId.size() - i > 1) {
					tags += ",";
				}
			}
			tags += "]}";
		}
		
		return tags;
	}
	
	/**
	 * Returns false for text that is not a whole number that fits in a long, as user ids do.
	 */
	private boolean isInteger(String input)
	{
	   try
	   {
	      Long.parseLong( input );
	      return true;
	   }
	   catch( Exception e)
	   {
	      return false;
	   }
	}

	public String prepareTags() {
		// compose tags data for preparing for submission to facebook
		String tags = "";
		
		if (tagFriendId.size() > 0) {
			tags = "[";
			for (int i = 0; i < tagFriendId.size(); i++) {
				tags += "{";
				tags += "\"x\": " + "\"" + tagX.get(i) + "\",";
				tags += "\"y\": " + "\"" + tagY.get(i) + "\",";
				// A numeric id such as "12345" is written unquoted as tag_uid. Any other id, such
				// as "abc", sends the quoted name as tag_text instead.
				if (isInteger(tagFriendId.get(i))) {
					tags += "\"tag_uid\": " + tagFriendId.get(i);
				}
				else {
					tags += "\"tag_text\": " + JSONObject.quote(tagFriendName.get(i));
				}
				tags += "}";
				if (tagFriendId.size() - i > 1) {
					tags += ",";
				}
			}
			tags += "]";
		}
		
		return tags;
	}
}
