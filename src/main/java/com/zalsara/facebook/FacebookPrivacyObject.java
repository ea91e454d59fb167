/*
 * Holds one privacy setting: a value, a custom value and deduplicated lists of allowed and denied
 * friend ids. The single-id setters skip ids already present, and the list setters replace the
 * contents. The string getters join ids with commas for serialisation.
 */
package com.zalsara.facebook;

import java.util.ArrayList;
import java.util.List;

public class FacebookPrivacyObject {
	
	private ArrayList <String> mAllowIDs = new ArrayList <String> ();
    private ArrayList <String> mDenyIDs = new ArrayList <String> ();
    private String mPrivacyValue = null;
    private String mCustomValue = null;
   
    public void setPrivacyValue(String value) {
    	mPrivacyValue = value;
    }
    
    public void setCustomValue(String value) {
    	mCustomValue = value;
    }
    
	public void setAllow(String friend_id) {
		if (mAllowIDs.indexOf(friend_id) == -1) {
			mAllowIDs.add(friend_id);
		}
	}
	
	/**
	 * Replaces the contents by copying allowList, keeping any duplicates it holds.
	 */
	public void setAllowList(ArrayList <String> allowList) {
		mAllowIDs.clear();
		mAllowIDs.addAll(allowList);
	}

	public void setDeny(String friend_id) {
		if (mDenyIDs.indexOf(friend_id) == -1) {
			mDenyIDs.add(friend_id);
		}
	}
	
	public void setDenyList(ArrayList <String> denyList) {
		mDenyIDs.clear();
		mDenyIDs.addAll(denyList);
	}
	
    public String getPrivacyValue() {
    	return mPrivacyValue;
    }
    
    public String getCustomValue() {
    	return mCustomValue;
    }

	/**
	 * Returns null rather than "" when the list is empty; ["1","2"] gives "1,2".
	 */
	public String getFriendsAllowList() {
		String allows = null;
		
		if (mAllowIDs.size() > 0) {
			allows = join (mAllowIDs);
		}
		
		return allows;
	}

	public String getFriendsDenyList() {		
		String deny = null;
		
		if (mDenyIDs.size() > 0) {
			deny = join (mDenyIDs);
		}
		
		return deny;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public ArrayList <String> getArrayListAllowList() {		
	
		return mAllowIDs;
	}
	
	public ArrayList <String> getArrayListDenyList() {		
	
		return mDenyIDs;
	}
	
	private String join(List<String> list) {
	    StringBuilder sb = new StringBuilder();
	    for (String s : list) {
	        if (sb.length() > 0) sb.append(",");
	        sb.append(s);
	    }
	    return sb.toString();
	}
}
