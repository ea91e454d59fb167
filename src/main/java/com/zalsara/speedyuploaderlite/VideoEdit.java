/*
 * Lets the user edit one stored video's title, description, Facebook privacy and upload location,
 * then writes them back through Database. onCreate reads the video row, fills both spinners and
 * the text fields from it, and wires the OK and cancel buttons. Choosing the CUSTOM privacy option
 * opens CustomPrivacy, and onActivityResult merges its reply into mFacebookPrivacyObject. That
 * same object is serialized when OK is pressed, so custom lists picked earlier are saved with it.
 * The database opened in onCreate stays open until onDestroy.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPrivacy;
import com.zalsara.facebook.FacebookPrivacyObject;
import com.zalsara.facebook.FacebookUploadLocations;

import java.util.ArrayList;

public class VideoEdit extends Activity {
	/**
	 * Parallel arrays from resources: the spinner shows the keys, while the value at the same
	 * index is what gets stored and compared, such as "CUSTOM".
	 */
	private String[] mFacebookPrivacyKeys;
	private String[] mFacebookPrivacyValues;
	private FacebookPrivacy mFacebookPrivacy;
	private FacebookPrivacyObject mFacebookPrivacyObject;
	private FacebookUploadLocations locationObject;
	private long videoId;
	private Database database;
	private EditText editTitle;
	private EditText editDescription;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private Spinner spinnerPrivacy;
	private Spinner spinnerLocations;	
	private ArrayAdapter<String> privacyAdapter;
	private ArrayAdapter<String> locationAdapter;
	private String access_token = null;	
	private String user_id = null;
	
	private TextView action_menu_text_left;
	private TextView textview_custom_privacy;
	
	/**
	 * Set when the stored privacy is CUSTOM, so the selection event caused by restoring that value
	 * does not reopen CustomPrivacy; every selection event clears it again.
	 */
	private boolean load_from_json = false;
	
	/**
	 * Raw privacy text of this video's row, passed to CustomPrivacy so it can start from the
	 * current choices.
	 */
	private String privacy_json = null;
	private String json = null;
	
	private int last_selected = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Core.onActivityCreateSetTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_video_details_edit);
        
        editTitle = (EditText) findViewById(R.id.edit_video_title);
        editDescription = (EditText) findViewById(R.id.edit_video_description);
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		textview_custom_privacy = (TextView) findViewById(R.id.textview_custom_privacy);
        action_menu_text_left.setText("Edit video details");
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		spinnerPrivacy = (Spinner) findViewById(R.id.spinnerVideoPrivacy);
		spinnerLocations = (Spinner) findViewById(R.id.spinnerUploadLocations);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);
        btnAction4.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_cancel));
        btnAction5.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_ok));
		
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
		access_token = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);
		json = Utils.loadJSON(VideoEdit.this, "data.json");
		
		// The caller must put a long "video_id" extra in the intent; without any extras,
		// getExtras() returns null and this line fails.
		videoId = getIntent().getExtras().getLong("video_id");
		database = new Database(this);
		database.open();
		Cursor c = database.getVideoDetails(videoId);
		startManagingCursor(c);
		// Only the first row is read, and the cursor stays positioned there because title and
		// description are taken from it further down.
		c.moveToFirst();
		
		// Id of the upload location chosen earlier, matched against the location list below to
		// preselect it.
		String location_id = c.getString(c.getColumnIndex("video_owner_id"));

		privacy_json = c.getString(c.getColumnIndex("video_privacy"));
		mFacebookPrivacyKeys = getResources().getStringArray(R.array.privacy_keys); 
		mFacebookPrivacyValues = getResources().getStringArray(R.array.privacy_values);
        // This instance is replaced by the result of readPrivacy below.
        mFacebookPrivacyObject = new FacebookPrivacyObject();
        mFacebookPrivacy = new FacebookPrivacy();
        
        // check privacy info in json and load it
        mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy(privacy_json);
        
        privacyAdapter = new ArrayAdapter<String>(VideoEdit.this, android.R.layout.simple_spinner_item, mFacebookPrivacyKeys);
		privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPrivacy.setPrompt("Select one");
		spinnerPrivacy.setAdapter(privacyAdapter);
		
        // check if it is custom or regular option
        if(mFacebookPrivacyObject.getPrivacyValue() != null && !mFacebookPrivacyObject.getPrivacyValue().isEmpty()) {
        	if(mFacebookPrivacyObject.getPrivacyValue().equals("CUSTOM")) {
        		load_from_json = true;
        	}
        	// The stored value is looked up in the value array, and its index selects the matching
        	// key shown in the spinner.
        	spinnerPrivacy.setSelection(getArrayIndexByString(mFacebookPrivacyValues, mFacebookPrivacyObject.getPrivacyValue()));
        }
		
		spinnerPrivacy.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only a selection made by the user reaches this branch: switching to CUSTOM
				// launches CustomPrivacy with the token and the current privacy text, and its
				// reply arrives in onActivityResult.
				if(!load_from_json) {
					if((mFacebookPrivacyValues[position].equals("CUSTOM"))) {
						Intent newIntent = new Intent(VideoEdit.this, CustomPrivacy.class);
						Bundle b = new Bundle();
						b.putString("access_token", access_token);
						b.putString("json", privacy_json);
						newIntent.putExtras(b);
						VideoEdit.this.startActivityForResult(newIntent, Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY);
					}
				}
				load_from_json = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
        });
		
		// Built from the loaded data.json, the user id and the video upload type;
		// uploadLocationName, uploadLocationId and uploadLocationType are parallel lists indexed
		// by spinner position.
		locationObject = new FacebookUploadLocations(json, user_id, Constants.UPLOAD_VIDEO);
		locationAdapter = new ArrayAdapter<String>(VideoEdit.this, android.R.layout.simple_spinner_item, locationObject.uploadLocationName);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocations.setAdapter(locationAdapter);
		
		// An unknown stored id falls back to position 0, the first location.
		spinnerLocations.setSelection(getPositionOfLocationId(locationObject.uploadLocationId, location_id));
		editTitle.setText(c.getString(c.getColumnIndex("video_title")));
		editDescription.setText(c.getString(c.getColumnIndex("video_description")));
		
		btnAction5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The spinner's value overwrites the privacy value, while the custom value and
            	// lists set earlier stay in the object that savePrivacy serializes; location type
            	// and id are taken at the same index as the displayed name.
            	mFacebookPrivacyObject.setPrivacyValue(mFacebookPrivacyValues[spinnerPrivacy.getSelectedItemPosition()]);
            	String privacy = mFacebookPrivacy.savePrivacy(mFacebookPrivacyObject);
            	database.saveVideoDetails(videoId, editTitle.getText().toString(), editDescription.getText().toString(), privacy, locationObject.uploadLocationType.get(spinnerLocations.getSelectedItemPosition()), locationObject.uploadLocationId.get(spinnerLocations.getSelectedItemPosition()));
            	finish();
            }
        });
        
        btnAction4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
    }
    
    /**
     * Returns the index of the first id equal to owner_id, else 0. For example, ids ["10","20"]
     * with "20" gives 1, and a null or unknown owner_id gives 0.
     */
    private int getPositionOfLocationId(ArrayList<String> locationId, String owner_id) {
    	int selection = 0;
    	for(int x=0;x<locationId.size();x++) {
    		String id = locationId.get(x);
    		if(id.equals(owner_id)) {
    			selection = x;
    			break;
    		}
    	}
    	return selection;
    }
        
    /**
     * Linear search that returns the first index whose element equals needle, or -1 when no
     * element matches.
     */
    private int getArrayIndexByString(String[] array, String needle) {
    	for(int i=0;i<array.length;i++) {
    		if(array[i].equals(needle))
    			return i;
    	}
    	return -1;
	}
    
    /**
     * Only a RESULT_OK reply to the custom-privacy request is applied, so a cancelled
     * CustomPrivacy leaves the object unchanged. The custom value is always replaced, while the
     * allow and deny lists are replaced only when non-empty, so an empty reply keeps the earlier
     * list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			mFacebookPrivacyObject.setCustomValue(extras.getString("custom_privacy"));
			Log.d("TEST", "custom_privacy: " + extras.getString("custom_privacy"));
			if(extras.getStringArrayList("allow").size() > 0) { mFacebookPrivacyObject.setAllowList(extras.getStringArrayList("allow")); }
			if(extras.getStringArrayList("deny").size() > 0) { mFacebookPrivacyObject.setDenyList(extras.getStringArrayList("deny")); }
		}
	}
    
    /**
     * Closes the database opened in onCreate; the OK handler saves before calling finish, so the
     * save runs while the database is still open.
     */
    public void onDestroy() {
		super.onDestroy();
		database.close();
	}
    
}
