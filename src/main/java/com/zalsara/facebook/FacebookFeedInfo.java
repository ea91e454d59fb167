/*
 * Parses a Graph API feed response into parallel public lists of posts, which callers read by
 * shared index. The constructor stores the token and JSON, then parseData fills the lists, so they
 * are complete once it returns. Each kept post reads all of its fields into locals first and only
 * then adds one entry to every list and bumps feedCount. A JSONException is printed and ends the
 * parse, keeping earlier posts.
 */
package com.zalsara.facebook;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedInfo {
	// fetched json information
	private String json = null;
	/**
	 * Only appended to author picture URLs.
	 */
	private String access_token = null;

	public ArrayList<String> fromThumbnail = new ArrayList<String>();
	public ArrayList<String> fromUser = new ArrayList<String>();
	
	public ArrayList<String> feedId = new ArrayList<String>();
	public ArrayList<String> feedOwner = new ArrayList<String>();
	public ArrayList<String> feedMessage = new ArrayList<String>();
	public ArrayList<String> feedPicture = new ArrayList<String>();
	public ArrayList<String> feedCreated = new ArrayList<String>();
	/**
	 * Holds relative text built from updated_time, not the raw timestamp.
	 */
	public ArrayList<String> feedUpdate = new ArrayList<String>();
	
	public ArrayList<Integer> feedComments = new ArrayList<Integer>();
	public ArrayList<Integer> feedLikes = new ArrayList<Integer>();
	
	
	/**
	 * Equals the size of every list above after parsing.
	 */
	public int feedCount = 0;

	public FacebookFeedInfo(String accessToken, String json_data) {
		json = json_data;
		access_token = accessToken;

		parseData();
	}

	private void parseData() {
		try {
			if (json != null) {
				
				JSONObject json_object = new JSONObject(json);
				
				JSONArray json_array = new JSONArray(
						json_object.getString("data"));

				for (int i = 0; i < json_array.length(); i++) {

					JSONObject feed_object = json_array.getJSONObject(i);
					
					// Posts without an id or without a message are skipped entirely, so a post
					// with no text never appears.
					if (!feed_object.isNull("id") && !feed_object.isNull("message")) {

						// Every field is read before any list grows, so a post that throws below
						// adds to no list and the lists stay parallel.
						
						String feed_time = getTimeStamp(feed_object.getString("created_time"));
						
						// Both created_time and updated_time are required; either one missing
						// throws and ends the parse.
						String update_time = getTimeStamp(feed_object.getString("updated_time"));
						
						// only photo posts keep their picture
						String feed_picture;
						// Both picture and type must be present; type "photo" keeps the URL, while
						// a type such as "link" stores an empty string.
						if (!feed_object.isNull("picture") && !feed_object.isNull("type")) {
							if (feed_object.getString("type").contains("photo")) {
								feed_picture = feed_object.getString("picture");
							} else {
								feed_picture = "";
							}
						} else {
							feed_picture = "";
						}
						
						int feed_likes;
						// Likes come from the count field of the nested likes object; an absent
						// likes object counts as zero.
						if (!feed_object.isNull("likes")) {
							JSONObject likes;
							likes = new JSONObject(feed_object.getString("likes"));
							feed_likes = likes.getInt("count");
						} else {
							feed_likes = 0;
						}
						
						JSONObject from_object = new JSONObject(feed_object.getString("from"));

						String from_thumbnail = FacebookConstants.FACEBOOK_GRAPH_API_URL
								+ from_object.getString("id")
								+ "/picture?type=small&access_token="
								+ access_token;
						
						// Stays empty when the post has no to field or its first recipient has no
						// name.
						String toUserName = "";
						
						// Only the first recipient is used; with author "A" and recipient "B",
						// fromUser gets "A > B" while feedOwner stays "A".
						if (!feed_object.isNull("to")) {
							JSONObject to_object = new JSONObject(feed_object.getString("to"));
							JSONArray to_array = new JSONArray(to_object.getString("data"));
							JSONObject to_data = to_array.getJSONObject(0);
							
							if (!to_data.isNull("name")) {
								toUserName = " > " + to_data.getString("name");
							}
						}

						String from_name = from_object.getString("name");
						
						int feed_comments;
						// Comment totals also come from a nested count field, defaulting to zero.
						if (!feed_object.isNull("comments")) {
							JSONObject comment_object;
							comment_object = new JSONObject(feed_object.getString("comments"));
							feed_comments = comment_object.getInt("count");
						} else {
							feed_comments = 0;
						}

						this.feedCount++;
						
						this.feedId.add(feed_object.getString("id"));
						
						this.feedMessage.add(feed_object.getString("message"));
						
						this.feedCreated.add(feed_time);
						this.feedUpdate.add(update_time);
						this.feedPicture.add(feed_picture);
						this.feedLikes.add(feed_likes);
						this.fromThumbnail.add(from_thumbnail);
						
						this.feedOwner.add(from_name);
						this.fromUser.add(from_name
								+ toUserName);
						
						this.feedComments.add(feed_comments);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// Turns a Graph API timestamp into relative text such as "5 minutes ago".
	private String getTimeStamp(String created_time) {
		// Same relative-time rule as in FacebookFeedCommentInfo: a post 30 seconds old reads "30
		// seconds ago", and one 25 hours old gives days 1 and reads "1 day ago".
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date t = ft.parse(created_time, new ParsePosition(0));
		long createdMilliseconds = t.getTime();
		Date currentDate = new Date();
		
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

		if (diff > 1)
			displayValue += "s";

		return displayValue + " ago";
	}
}
