/*
 * Parses a Graph API comment list into parallel public lists, one entry per comment, with each
 * time already turned into relative text. Everything runs in the constructor: a response without
 * "data" keeps no comments, and any JSONException is printed and ends the parse, keeping the
 * comments read before it. The token only goes into each commenter's picture URL.
 */
package com.zalsara.facebook;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedCommentInfo {
	
	public ArrayList<String> fromThumbnail = new ArrayList<String>();
	public ArrayList<String> fromUser = new ArrayList<String>();
	
	public ArrayList<String> fromUserId = new ArrayList<String>();
	
	public ArrayList<String> commentId = new ArrayList<String>();
	public ArrayList<String> commentMessage = new ArrayList<String>();
	public ArrayList<String> commentTime = new ArrayList<String>();
	
	public int commentCount = 0;
	
	public FacebookFeedCommentInfo(String access_token, String json) {
		super();
		
		try {
			if (json != null) {
				
				JSONObject json_object = new JSONObject(json);
				
				JSONArray json_array = new JSONArray(
						json_object.getString("data"));
				
				for (int i = 0; i < json_array.length(); i++) {
					
					JSONObject comment_object = json_array.getJSONObject(i);
					
					// Comments without an id are skipped; message, created_time and a from object
					// holding id and name are all required.
					if (!comment_object.isNull("id")) {
						
						// Every field is read before any list grows, so a comment that throws adds to
						// no list.
						String message = comment_object.getString("message");
						
						String comment_time = getTimeStamp(comment_object.getString("created_time"));
						
						// from is parsed into its own object to reach the author's id and name.
						JSONObject from_object = new JSONObject(comment_object.getString("from"));
						String from_id = from_object.getString("id");
						String from_name = from_object.getString("name");
						
						this.commentCount++;
						
						this.commentId.add(comment_object.getString("id"));
						
						this.commentMessage.add(message);
						
						this.commentTime.add(comment_time);

						this.fromThumbnail.add(FacebookConstants.FACEBOOK_GRAPH_API_URL
								+ from_id
								+ "/picture?type=small&access_token="
								+ access_token);
						
						this.fromUserId.add(from_id);
						this.fromUser.add(from_name);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Turns a Graph API timestamp into relative text such as "5 minutes ago".
	private String getTimeStamp(String created_time) {
		// A new formatter is built per call; Z expects a numeric offset such as +0000.
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date t = ft.parse(created_time, new ParsePosition(0));
		long createdMilliseconds = t.getTime();
		Date currentDate = new Date();
		
		// Whole units come from integer division and the largest nonzero unit wins: 5400000 ms
		// gives 5400 s, 90 min and 1 h, so the result is "1 hour ago"; two full days give "2 days
		// ago".
		long milliseconds = currentDate.getTime() - createdMilliseconds;
		long seconds = milliseconds / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		
		String displayValue = null;
		long diff = 0;
		
		if (days > 0) {
			displayValue = days + " day";
			diff = days;
		} else if (hours > 0) {
			displayValue = hours + " hour";
			diff = hours;
		} else if (minutes > 0) {
			displayValue = minutes + " minute";
			diff = minutes;
		} else {
			displayValue = seconds + " second";
			diff = seconds;
		}

		// Only counts above one take a plural, so a zero difference reads "0 second ago".
		if (diff > 1)
			displayValue += "s";

		return displayValue + " ago";
	}
}
