/*
 * Converts privacy settings between JSON text and FacebookPrivacyObject. readPrivacy fills a new
 * object from the "value", "friends", "allow" and "deny" fields. It returns that object even when
 * the text is null, empty or fails to parse. savePrivacy goes the other way and returns "" for the
 * DEFAULT value.
 */
package com.zalsara.facebook;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPrivacy {
	
	/*mPrivacyCustomDescription lists default descriptions for custom 
	  privacy settings*/
	
	public static final String[] mPrivacyCustomDescription = 

		new String[] {"Only friends of friends can see this.", 
                      "Only friends can see this.", 
                      "Only the people above can see this.",
                      "Only I can see this."};
	
	public FacebookPrivacyObject readPrivacy(String json_data) {
		Log.d("TEST", "readPrivacy: " + json_data);
		
		FacebookPrivacyObject privacy = new FacebookPrivacyObject();
	
		if (json_data != null && !json_data.equals("")) {
			try {
			    JSONObject jobj = new JSONObject(json_data);
		
			    if (!jobj.isNull("value")) {
			    	privacy.setPrivacyValue(jobj.getString("value"));
		        
			    	// Lists are read only for CUSTOM with a non-null "friends". Allow ids are read
			    	// only for SOME_FRIENDS, while deny ids are read for any friends value. The
			    	// comma-split ids pass through setAllow and setDeny, so "1,2,2" yields [1, 2].
			    	if ( (jobj.getString("value").equals("CUSTOM")) && (!jobj.isNull("friends")) ) {
			    		if (jobj.getString("friends").equals("SOME_FRIENDS")) {
			    			privacy.setCustomValue(jobj.getString("friends"));
			    			
			    			if (!jobj.isNull("allow")) {
				    			String[] allow_id = jobj.getString("allow").split(",");
				    			for (String id: allow_id) {
				    				privacy.setAllow(id);
				    			}
			    			}
			    		}

		    			if (!jobj.isNull("deny")) {
			    			String[] deny_id = jobj.getString("deny").split(",");
			    			for (String id: deny_id) {
			    				privacy.setDeny(id);
			    			}
		    			}
			        }
			    }
		        
			    
			    return privacy;
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return privacy;


	}
	
	public String savePrivacy(FacebookPrivacyObject privacyObject) {
		String settings = "";

		if (!privacyObject.getPrivacyValue().equals("DEFAULT")) {
		
			JSONObject privacy = new JSONObject();
			
			try {
				privacy.put("value", privacyObject.getPrivacyValue());
				if (privacyObject.getPrivacyValue().equals("CUSTOM")) {
					
					// org.json drops a key that is put with a null value. A null custom value, or
					// an empty allow or deny list, therefore leaves that key out of the output.
					privacy.put("friends", privacyObject.getCustomValue());
					privacy.put("allow", privacyObject.getFriendsAllowList());
					privacy.put("deny", privacyObject.getFriendsDenyList());
	
				}
				
				settings = privacy.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return settings;
	}
}
