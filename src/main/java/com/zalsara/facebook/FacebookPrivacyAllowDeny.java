/*
 * Keeps parallel lists of friend names and ids. addFriend refuses an id that is already present,
 * removeFriend drops the same index from both lists, and getCount reports the size of the name
 * list.
 */
package com.zalsara.facebook;

import java.util.ArrayList;

public class FacebookPrivacyAllowDeny {
	public ArrayList<String> friendNames = new ArrayList<String>();
	public ArrayList<String> friendIDs = new ArrayList<String>();
	
	public void removeFriend(int position) {
		friendNames.remove(position);
		friendIDs.remove(position);
	}
	
	public boolean addFriend(String name, String id) {
		boolean added = false;
		
		if(!friendIDs.contains(id)) {
			friendNames.add(name);
			friendIDs.add(id);
			added = true;
		}		
		
		return added;
	}
	
	public int getCount() {
		return friendNames.size();
	}

}
