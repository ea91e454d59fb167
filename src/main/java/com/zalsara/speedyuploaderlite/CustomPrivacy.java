/*
 * Runs a screen for editing a custom post privacy setting and returns the edited values to the
 * caller. It parses the privacy JSON passed in the launching intent, shows the chosen privacy
 * level in a spinner, and shows the allowed and denied friends as styled name lists. Friend names
 * for autocomplete come from a cached JSON file. Each pick is stored as an id in the parsed
 * privacy object and as a name/id pair in a FacebookPrivacyAllowDeny holder that drives the
 * display. loadPrivacy fills the holders from the parsed ids, and updatePrivacyList redraws a list
 * after every add or remove. Confirming returns the privacy value plus the allow and deny id lists
 * with RESULT_OK; cancelling returns RESULT_CANCELED.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookFriendInfo;
import com.zalsara.facebook.FacebookPrivacy;
import com.zalsara.facebook.FacebookPrivacyAllowDeny;
import com.zalsara.facebook.FacebookPrivacyObject;

import java.util.ArrayList;

public class CustomPrivacy extends Activity {
        
	/**
	 * Friend names and ids from the cached list. Autocomplete picks and loadPrivacy both resolve
	 * through it.
	 */
	private FacebookFriendInfo friendsInfo;
	private ArrayAdapter<String> friendAdapter;
	
	private FacebookPrivacy mFacebookPrivacy;
	private FacebookPrivacyObject mFacebookPrivacyObject;
	/**
	 * Name/id holders that back the two visible lists. They are kept in step with the allow and
	 * deny id lists of mFacebookPrivacyObject.
	 */
	private FacebookPrivacyAllowDeny privacyAllow;
	private FacebookPrivacyAllowDeny privacyDeny;
	
	private TextView action_menu_text_left;
	private TextView textview_privacy_show;
    private TextView textview_privacy_hide;
    private TextView textview_privacy_description;
    
	/**
	 * Parallel arrays: a spinner position picks the label from keys and the value returned from
	 * values, so both resources must list entries in the same order.
	 */
	private String[] mFacebookPrivacyCustomKeys;
    private String[] mFacebookPrivacyCustomValues;
    
	private ArrayAdapter<String> privacyCustomAdapter;
	
	private ImageButton btnAction4;
	private ImageButton btnAction5;

    private Spinner spinnerCustomPrivacy;

	private AutoCompleteTextView autoCompleteShow;
    private AutoCompleteTextView autoCompleteHide;
	
	/**
	 * Read from shared preferences in onCreate and handed to FacebookFriendInfo; each stays null
	 * if it was never stored.
	 */
	private String access_token = null;
    private String user_name = null;
    private String user_id = null;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core.onActivityCreateSetTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_custom_privacy);
        
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
        textview_privacy_show = (TextView) findViewById(R.id.textview_privacy_show);
        textview_privacy_hide = (TextView) findViewById(R.id.textview_privacy_hide);
        textview_privacy_description = (TextView) findViewById(R.id.textview_privacy_description);
        action_menu_text_left.setText("Edit custom privacy");
        
        btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
        btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
        
        spinnerCustomPrivacy = (Spinner) findViewById(R.id.spinnerCustomPrivacy);
        autoCompleteShow = (AutoCompleteTextView)findViewById(R.id.autocomplete_show);
        autoCompleteHide = (AutoCompleteTextView)findViewById(R.id.autocomplete_hide);

        btnAction4.setVisibility(View.VISIBLE);
        btnAction5.setVisibility(View.VISIBLE);
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
        btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));

        // Credentials come from the same preferences file name used here; missing keys yield null
        // rather than failing.
        SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
        
        access_token = settings.getString("access_token", null);
        user_name = settings.getString("name", null);
        user_id = settings.getString("user_id", null);
        
        // The friend list is read from a local cached file, not fetched. A null result takes the
        // else branch below.
        String friends_json = Utils.loadJSON(this, "data.json");
        
        if(friends_json != null) {
            friendsInfo = new FacebookFriendInfo(friends_json, user_name, user_id, access_token);
        
            // Both autocomplete fields share one adapter over friendNames. Indexes into
            // friendNames therefore line up with friendIds in the click handlers.
            if(friendsInfo.friendsCount > 0) {
                friendAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, friendsInfo.friendNames);
                
                this.autoCompleteShow.setAdapter(friendAdapter);
                this.autoCompleteHide.setAdapter(friendAdapter);
            } else {
                this.autoCompleteShow.setHint("Error loading friend list!");
                this.autoCompleteHide.setHint("Error loading friend list!");
            }
        } else {
            // No cached friend list: an empty one, so the ids passed in still load, without names.
            friendsInfo = new FacebookFriendInfo(null, user_name, user_id, access_token);
        }

        Bundle extras = getIntent().getExtras();  
          
        mFacebookPrivacyCustomKeys = CustomPrivacy.this.getResources().getStringArray(R.array.privacy_custom_keys);
        mFacebookPrivacyCustomValues = CustomPrivacy.this.getResources().getStringArray(R.array.privacy_custom_values);
        
        mFacebookPrivacy = new FacebookPrivacy();
        mFacebookPrivacyObject = new FacebookPrivacyObject();
        // The privacy JSON must arrive in the launching intent under the "json" extra. The parsed
        // object replaces the one built on the line above.
        mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy(extras.getString("json"));
        privacyAllow = new FacebookPrivacyAllowDeny();
        privacyDeny = new FacebookPrivacyAllowDeny();
        
        // Must run after friendsInfo, both holders and the text views are set, since it reads all
        // of them.
        loadPrivacy();
        
		privacyCustomAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFacebookPrivacyCustomKeys);
        privacyCustomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustomPrivacy.setPrompt("Select one");
        spinnerCustomPrivacy.setAdapter(privacyCustomAdapter);

        // A stored custom value is looked up in the values array, and its index selects the
        // matching label in the keys adapter.
        if(mFacebookPrivacyObject.getCustomValue() != null && !mFacebookPrivacyObject.getCustomValue().isEmpty()) {
            spinnerCustomPrivacy.setSelection(getArrayIndexByString(mFacebookPrivacyCustomValues, mFacebookPrivacyObject.getCustomValue()));
        }
        
        spinnerCustomPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The description array is indexed by spinner position, so it must follow the same
                // order as the keys resource.
                textview_privacy_description.setText(FacebookPrivacy.mPrivacyCustomDescription[position]);
                
                // Allow
                if(position == 2) {
                    // Only position 2 reveals the allow field and list. The hide field and list
                    // stay visible for every choice.
                    autoCompleteShow.setVisibility(View.VISIBLE);
                    textview_privacy_show.setVisibility(View.VISIBLE);
                } else {
                    autoCompleteShow.setVisibility(View.GONE);
                    textview_privacy_show.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        autoCompleteShow.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                String selectedItem = parent.getItemAtPosition(position).toString();
                // The chosen name is mapped back to its first match in friendNames. Two friends
                // with the same name therefore both resolve to the first one's id.
                int pos = getArrayListIndexByString(friendsInfo.friendNames, selectedItem);
                if(pos > -1) {
                    // The id goes into the privacy object, which is what gets returned, and the
                    // name/id pair into the holder, which is what gets displayed.
                    mFacebookPrivacyObject.setAllow(friendsInfo.friendIds.get(pos));
                    privacyAllow.addFriend(selectedItem, friendsInfo.friendIds.get(pos));
                    updatePrivacyList(textview_privacy_show, privacyAllow, true);
                }
            	// Clearing the field lets the next name be typed without deleting the previous
            	// pick.
            	autoCompleteShow.setText("");
            } 
        }); 
        
        autoCompleteHide.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                String selectedItem = parent.getItemAtPosition(position).toString();
                int pos = getArrayListIndexByString(friendsInfo.friendNames, selectedItem);
                if(pos > -1) {
                    mFacebookPrivacyObject.setDeny(friendsInfo.friendIds.get(pos));
                    privacyDeny.addFriend(selectedItem, friendsInfo.friendIds.get(pos));
                    updatePrivacyList(textview_privacy_hide, privacyDeny, false);
                }
            	autoCompleteHide.setText("");
            } 
        }); 
        
        textview_privacy_show.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

                // Tapping the list opens a removal dialog only when it has entries. The dialog
                // rows are the holder's names, so the tapped index matches the holder's own order.
                if(privacyAllow.getCount() > 0) {
                    ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(CustomPrivacy.this, android.R.layout.simple_list_item_1, privacyAllow.friendNames);
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomPrivacy.this);
                    builder.setTitle("Remove Friend");
                    builder.setCancelable(true);
                    
                    builder.setSingleChoiceItems(friendAdapter, -1, new DialogInterface.OnClickListener() {                                                             
                        @Override
                        public void onClick(DialogInterface dialog,int which) {                                         
                            privacyAllow.removeFriend(which);
                            // After removing by index, the object's allow list is replaced with
                            // the holder's ids, so the two stay in sync.
                            mFacebookPrivacyObject.setAllowList(privacyAllow.friendIDs);
                            updatePrivacyList(textview_privacy_show, privacyAllow, true);
                            dialog.dismiss();
                        }                   
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
        	}
        });
        
        textview_privacy_hide.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		
        		if(privacyDeny.getCount() > 0) {
                    ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(CustomPrivacy.this, android.R.layout.simple_list_item_1, privacyDeny.friendNames);

                    AlertDialog.Builder builder = new AlertDialog.Builder(CustomPrivacy.this);
                    builder.setTitle("Remove Friend");
                    builder.setCancelable(true);
                    
                    builder.setSingleChoiceItems(friendAdapter, -1, new DialogInterface.OnClickListener() {                                                             
                        @Override
                        public void onClick(DialogInterface dialog,int which) {                                         
                            // Same removal flow as the allow list: drop by index, copy the
                            // holder's ids into the deny list, then redraw.
                            privacyDeny.removeFriend(which);
                            mFacebookPrivacyObject.setDenyList(privacyDeny.friendIDs);
                            updatePrivacyList(textview_privacy_hide, privacyDeny, false);
        					dialog.dismiss();
                        }                   
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
        		 
        	}
        });
        
        btnAction4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Cancelling returns no data; the caller sees only RESULT_CANCELED.
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        btnAction5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The selected position is mapped through the values array. The "SOME_FRIENDS"
            	// check compares against that value, not the shown label.
            	String selected_custom_privacy = mFacebookPrivacyCustomValues[spinnerCustomPrivacy.getSelectedItemPosition()];
            	// Check if the user added names if he selected custom
            	if(selected_custom_privacy.equals("SOME_FRIENDS") && mFacebookPrivacyObject.getArrayListAllowList().size() == 0) {
            		Toast.makeText(CustomPrivacy.this, "Please add at least one name to the allow list", Toast.LENGTH_LONG).show();
            	} else {
	            	Intent i = new Intent();
	            	// The result carries three extras: "custom_privacy" (the selected value
	            	// string), "allow" and "deny" (the id lists from the privacy object).
	            	i.putExtra("custom_privacy", mFacebookPrivacyCustomValues[spinnerCustomPrivacy.getSelectedItemPosition()]);
	            	i.putStringArrayListExtra("allow", mFacebookPrivacyObject.getArrayListAllowList());
	            	i.putStringArrayListExtra("deny", mFacebookPrivacyObject.getArrayListDenyList());
	            	setResult(RESULT_OK, i);
	            	finish();
            	}
            }
        });
	}
	
	/**
	 * Rebuilds the two display holders from the ids parsed out of the incoming JSON. Names come
	 * from friendsInfo.getFriendNameById, so ids missing from the cached list get whatever that
	 * lookup returns. Each list is redrawn only if it has entries.
	 */
	private void loadPrivacy() {
		if(mFacebookPrivacyObject.getArrayListAllowList().size() > 0) {
			for(int i = 0; i < mFacebookPrivacyObject.getArrayListAllowList().size(); i++) {
	    		privacyAllow.addFriend(friendsInfo.getFriendNameById(mFacebookPrivacyObject.getArrayListAllowList().get(i)), mFacebookPrivacyObject.getArrayListAllowList().get(i));
	    	}
			updatePrivacyList(textview_privacy_show, privacyAllow, true);
		}
		if(mFacebookPrivacyObject.getArrayListDenyList().size() > 0) {
			for(int i = 0; i < mFacebookPrivacyObject.getArrayListDenyList().size(); i++) {
	    		privacyDeny.addFriend(friendsInfo.getFriendNameById(mFacebookPrivacyObject.getArrayListDenyList().get(i)), mFacebookPrivacyObject.getArrayListDenyList().get(i));
	    	}
			updatePrivacyList(textview_privacy_hide, privacyDeny, false);
		}
	}
	
	/**
	 * Linear search that returns the first index whose string equals name, or -1 if none does.
	 */
	private int getArrayListIndexByString(ArrayList<String> friends, String name) {
        for(int i = 0; i < friends.size(); i++) {
            if(friends.get(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }
	
	/**
	 * Same first-match search over a plain array. It returns -1 when the needle is absent, so
	 * callers must not use the result unchecked as a position.
	 */
	private int getArrayIndexByString(String[] array, String needle) {
        for(int i = 0; i < array.length; i++) {
            if(array[i].equals(needle)) {
                return i;
            }
        }
        return -1;
    }
	
	/**
	 * Redraws a list text view as comma-separated bold names, using the allow color when allow is
	 * true and the deny color otherwise. An empty holder leaves the view blank.
	 */
	private void updatePrivacyList(TextView display, FacebookPrivacyAllowDeny privacyAllowDeny, boolean allow) {
    	
    	int color = 0xFFD40404;
    	
    	if(allow) 
        {
            color = 0xFF368052;
        }
    	
    	display.setText("");
        if(privacyAllowDeny.friendNames.size() > 0) {
	    	// Loops over friendIDs, while the guard above checks friendNames. The holder is
	    	// expected to keep both lists the same length.
	    	for(int i = 0; i < privacyAllowDeny.friendIDs.size(); i++) {
	        	// Each name is wrapped in "##" markers so setSpanBetweenTokens can style exactly
	        	// the name and then strip the markers.
	        	display.append(setSpanBetweenTokens("##" + privacyAllowDeny.friendNames.get(i) + "##", "##", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color)));
	        	// A separator is added after every entry except the last. For two names Ann and
	        	// Bob: at i=0, 2-0=2>1 appends ", "; at i=1, 2-1=1 does not, giving "Ann, Bob".
	        	if((privacyAllowDeny.friendIDs.size()-i) > 1) {
	            	display.append(", ");
	        	}
	        }
        } else {
        	display.setText("");
        }
    }
	
	/**
	 * Styles the text between the first two occurrences of token and removes both tokens. Example
	 * with "##Ann##": start = 0+2 = 2 and end = indexOf("##", 2) = 5. Spans are set on 2..5, then
	 * 5..7 and 0..2 are deleted, leaving "Ann" fully styled. A name that itself contains "##" ends
	 * the span early.
	 */
	private static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs)
    {
        // Start and end refer to the points where the span will apply
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        // The search for the closing token starts after the opening one, so the two markers are
        // never the same match.
        int end = text.toString().indexOf(token, start);
        
        if (start > -1 && end > -1)
        {
           SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            
           for (CharacterStyle c : cs)
                ssb.setSpan(c, start, end, 0);
           
           // Delete the tokens before and after the span
           ssb.delete(end, end + tokenLen);
           // The closing token is deleted first so that start and end still point at the right
           // characters. Deleting the opening token then shifts the styled span to the front.
           ssb.delete(start - tokenLen, start);
          
           text = ssb;
        }
        
        return text;
    }
	
}
