/*
 * Holds one friend's name, user id and picture URL, and orders friends by name so Collections.sort
 * can sort lists of FacebookFriendObject.
 */
package com.zalsara.facebook;

public class FacebookFriendObject implements Comparable {
	private String friendFullName;
	private String friendUserId;
	private String friendThumbnail;

	public FacebookFriendObject(String name, String id, String picture_url) {
		super();
		setName(name);
		setId(id);
		setThumbnail(picture_url);
	}

	public void setName(String name) {
		friendFullName = name;
	}

	public void setId(String id) {
		friendUserId = id;
	}

	public void setThumbnail(String thumbnail_url) {
		friendThumbnail = thumbnail_url;
	}

	public String getName() {
		return friendFullName;
	}

	public String getId() {
		return friendUserId;
	}

	public String getThumbnail() {
		return friendThumbnail;
	}

	@Override
	public int compareTo(Object another) {
		// friends are ordered by full name
		FacebookFriendObject friend_object = (FacebookFriendObject) another;
		// String comparison is case-sensitive by code point, so "Zoe" sorts before "adam"; another
		// must be a FacebookFriendObject or the cast throws ClassCastException.
		return this.friendFullName.compareTo(friend_object.getName());
	}
}
