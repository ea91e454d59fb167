package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPageAlbums;
import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookUploadLocations;
import com.zalsara.facebook.FacebookUserAlbums;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Screen for editing the album, caption and tags of one photo already stored in the database,
 * identified by the "photo_id" extra.
 */
public class PhotoEdit extends Activity {

	// Activity controls	
	private TextView action_menu_text_left;
	private ImageButton btnAction2;
	private ImageButton btnAction3;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private TextView txtTags;
	private Spinner spinnerLocations;
	private Spinner spinnerAlbums;
	private EditText editCaption;
		
	// Photo object
	private long photoId;
	private String photoPath = null;
	
	// objects to hold the various albums
	private FacebookUserAlbums userAlbumObject;
	private FacebookPageAlbums pageAlbumObject;
	private FacebookUploadLocations locationObject;	
	private FacebookPhotoTagInfo tagInfo;
	
	// various variables used to hold the album ids
	private String album_owner_id;
	private String album_object_id;

	private String access_token;
	private String user_id;	
	private String json;

	private Database database;
	
	// used to hold ID of last album used
	private String last_album_object_id = null;
	
	// track whether activity is just launched
	private boolean justLoaded = true;
	
	// adapters used to populate the upload location and album spinners
    private ArrayAdapter<String> albumAdapter;	
    private ArrayAdapter<String> locationAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
    	Core.onActivityCreateSetTheme(this);
    	// remove title bar
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        // The window feature request above has to come before this call, because Android refuses
        // feature requests once content has been set.
        setContentView(R.layout.dialog_photo_details_edit);
        
        // get control references    	
 	    txtTags = (TextView)findViewById(R.id.textPhotoTags);
        spinnerLocations = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditLocation);		
		spinnerAlbums = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		editCaption = (EditText)findViewById(R.id.textview_photo_caption); 	

    	// custom action bar
		action_menu_text_left =(TextView)findViewById(R.id.action_menu_text_left);
    	action_menu_text_left.setText("Edit photo details");
    	
    	// get button references
    	btnAction2 = (ImageButton)findViewById(R.id.action_menu_button_2);
    	btnAction3 = (ImageButton)findViewById(R.id.action_menu_button_3);
    	btnAction4 = (ImageButton)findViewById(R.id.action_menu_button_4);
    	btnAction5 = (ImageButton)findViewById(R.id.action_menu_button_5);

    	// show buttons
    	btnAction2.setVisibility(ImageButton.VISIBLE);
    	btnAction3.setVisibility(ImageButton.VISIBLE);
    	btnAction4.setVisibility(ImageButton.VISIBLE);
    	btnAction5.setVisibility(ImageButton.VISIBLE);
    	
    	// assign graphics to buttons
    	btnAction2.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_edit));
    	btnAction3.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_add_tag));
    	btnAction4.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_cancel));
    	btnAction5.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_action_ok));    	
    	
    	// retrieve saved data from shared preferences
    	SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
		access_token = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);
		last_album_object_id = settings.getString("last_album_object_id",null);
    	
        Bundle extras = getIntent().getExtras();  
        // The launching intent must carry extras, since extras is used without a null check, and
        // "photo_id" reads as 0 when absent.
        photoId = extras.getLong("photo_id");

        extras.getBoolean("action_select_album", false);
                
    	// retrieve any saved data from file
	    json = Utils.loadJSON(PhotoEdit.this, "data.json");	    
	    
	    // get database details
		database = new Database(this);
		database.open();

		// fetch photo info from database
		Cursor cursor=database.getPhotoDetails(photoId);
    	startManagingCursor(cursor);
  		// The photo row must exist, because every read below takes the first row of this cursor.
  		cursor.moveToFirst();
			
  		// get owner id and object id of album
	    album_owner_id = cursor.getString(cursor.getColumnIndex("photo_owner_id"));
	    album_object_id = cursor.getString(cursor.getColumnIndex("photo_album_object_id"));
	    
	    // get photo tags
	    String tags = cursor.getString(cursor.getColumnIndex("photo_tags")); 
	    tagInfo = new FacebookPhotoTagInfo();
	    tagInfo.loadTags(tags);	    
	    updatePhotoTags();				
  		
  		// fill caption text box
  		editCaption.setText(cursor.getString(cursor.getColumnIndex("photo_caption")));		

  		// get photo path
  		photoPath = cursor.getString(cursor.getColumnIndex("photo_path"));
			
        // load upload location info
	    locationObject = new FacebookUploadLocations(json,user_id,Constants.UPLOAD_PHOTO);
	    
		// instantiate the location adapter and attach to spinner control
		locationAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, locationObject.uploadLocationName);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocations.setAdapter(locationAdapter);    		

		// select the location that owns the photo's album
		spinnerLocations.setSelection(getPositionOfLocationId(locationObject.uploadLocationId, album_owner_id));
		
	    // set action for when location is selected
	    spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        // Setting the adapter and the selection fires this listener once with no user action.
	        // justLoaded marks that first call, which restores the photo's stored album; later
	        // calls rebuild the album list for whatever location the user picked and leave the
	        // album at its default position.
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	        	// if activity is just loaded then check if selection is a user profile albums or pages albums                	
	        	if(justLoaded) {	        		
	        		// check if the selected location is a profile; it is when the album's owner is no
	        		// longer among the locations, as the spinner then rests on the profile
	        		if(locationObject.uploadLocationType.get(position).equals(Constants.UPLOAD_LOCATION_PROFILE)) {		        		
	        			// load profile json
		            	userAlbumObject  = new FacebookUserAlbums(json,access_token);
		                albumAdapter = new ArrayAdapter<String>(PhotoEdit.this,android.R.layout.simple_spinner_item, userAlbumObject.albumNames);
		                albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                spinnerAlbums.setAdapter(albumAdapter);
		                
		                // select the photo's album
		                if (album_object_id.equals("me") && last_album_object_id !=null) {
		                	// profile upload with no album chosen, so use the last album used
		                	spinnerAlbums.setSelection(getPositionOfAlbumObjectId(userAlbumObject.albumObjectIds, last_album_object_id),true);
		                } else{
		                	// Go to previous album as selected
		                	spinnerAlbums.setSelection(getPositionOfAlbumObjectId(userAlbumObject.albumObjectIds, album_object_id),true);
		                }
	        		} else {
		        		// not a profile so load pages json
		        		pageAlbumObject = new FacebookPageAlbums(json,access_token,album_owner_id);
		                albumAdapter = new ArrayAdapter<String>(PhotoEdit.this,android.R.layout.simple_spinner_item, pageAlbumObject.albumNames);
		                albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                spinnerAlbums.setAdapter(albumAdapter);
		                
		                // select the photo's album
		            	spinnerAlbums.setSelection(getPositionOfAlbumObjectId(pageAlbumObject.albumObjectIds, album_object_id),true);
	        		}        		
	        	// if activity is not just loaded then the user has changed the selection	
	        	} else {
					// check for location type 0 = profile, otherwise a page
					if(locationObject.uploadLocationType.get(position).equals(Constants.UPLOAD_LOCATION_PROFILE)) {	        				
		    		// load profile json
	                userAlbumObject  = new FacebookUserAlbums(json,access_token);
	                albumAdapter = new ArrayAdapter<String>(PhotoEdit.this,android.R.layout.simple_spinner_item, userAlbumObject.albumNames);
	                albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                spinnerAlbums.setAdapter(albumAdapter);	  
	            	} else {
	        			// not a profile so load pages json
	            		pageAlbumObject = new FacebookPageAlbums(json,access_token,locationObject.uploadLocationId.get(position));
	                    albumAdapter = new ArrayAdapter<String>(PhotoEdit.this,android.R.layout.simple_spinner_item, pageAlbumObject.albumNames);
	                	albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                    spinnerAlbums.setAdapter(albumAdapter);
					}
	        	}
				// set state to false so we know the user is actually changing the selection
				justLoaded = false;	                
	        }	                
	        public void onNothingSelected(AdapterView<?> parent) {}	                
	    });				
		
		// click button to edit photo
		btnAction2.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
		
				// The free version shows the reminder first. Request code 23 then opens
				// RotatePhoto anyway, whatever the reminder returns.
				if(!Core.IS_FULL_VERSION(PhotoEdit.this)){
					// message displayed when the free version of the app is installed				
					Intent newIntent = new Intent(PhotoEdit.this, Reminder.class);
					Bundle bundle = new Bundle();
					bundle.putLong("time", 3000);
					newIntent.putExtras(bundle);
					startActivityForResult(newIntent, 23);					
				} else {
				
					// get the address of the photo for editing
					Intent newIntent = new Intent(PhotoEdit.this, RotatePhoto.class);
					Bundle bundle = new Bundle();
					bundle.putString("image_path", photoPath);			
					bundle.putLong("photo_id", photoId);		
					
					newIntent.putExtras(bundle);
					startActivityForResult(newIntent, Constants.REQUEST_ROTATE_PHOTO);
				}
			}  
		});
	    
		// click button to save the photo details
		btnAction5.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				// with no album to pick in the chosen location, nothing is saved and the screen stays
				if (spinnerAlbums.getSelectedItemPosition() == AdapterView.INVALID_POSITION) return;
								
				// check whether a profile was selected
				if (locationObject.uploadLocationType.get(spinnerLocations.getSelectedItemPosition()) == Constants.UPLOAD_LOCATION_PROFILE){
					
					// get reference to shared preferences
	
					SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
					
					// create an edit object to modify the shared preferences values
					SharedPreferences.Editor editor = settings.edit();
					
					// put the object id of the album selected in the spinner in the shared preferences
					editor.putString("last_album_object_id", userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()));
					
					// save all new values modified in the editor object back into the shared preferences
					editor.commit();
					// Only profile saves report a result and remember the album. Page saves finish
					// with the default RESULT_CANCELED and leave last_album_object_id unchanged.
					setResult(Activity.RESULT_OK,new Intent().putExtra("last_album_object_id", 
							userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition())));
			
					// insert values in database
					database.savePhotoDetails(
								photoId,
								userAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),
								userAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),
								userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),
								editCaption.getText().toString(),
								tagInfo.makeTags(),
								userAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),
								userAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));				
				} else {
		
					// insert values in database
					database.savePhotoDetails(
							photoId,
							pageAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),
							pageAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),
							pageAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),
							editCaption.getText().toString(),
							tagInfo.makeTags(),
							pageAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),
							pageAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));					
				}
				
				// close activity
				finish();			
			}  
		});
		
		// click button to tag person 
		btnAction3.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {		
				// call activity
				Intent newIntent = new Intent(PhotoEdit.this, PhotoAddTag.class);
							
				// pass bundle containing tag information to the tagging activity
				Bundle bundle = new Bundle();
				bundle.putString("access_token", access_token);				
				bundle.putString("image_path", photoPath);
				bundle.putString("tags", tagInfo.makeTags());
				// pass photo id to PhotoAddTag				
				bundle.putLong("photo_id", photoId);
				newIntent.putExtras(bundle);				
				startActivityForResult(newIntent, Constants.REQUEST_PHOTO_ADD_TAGS);	
			}  
		});
		
		// click text to show dropdown box
		txtTags.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				// create alert dialog with listview of tags to remove 
				if(tagInfo.tagCount > 0){
					// Dialog rows follow the order of tagFriendName, so the clicked index is the
					// tag index passed to removeTag.
					ArrayAdapter<String> removeTagAdapter = new ArrayAdapter<String>(PhotoEdit.this, android.R.layout.simple_list_item_1, tagInfo.tagFriendName);		
					AlertDialog.Builder builder = new AlertDialog.Builder(PhotoEdit.this);
					builder.setTitle("Remove Tags");
					builder.setCancelable(true);
		
					// -1 starts the list with no row checked.
					builder.setSingleChoiceItems(removeTagAdapter, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							tagInfo.removeTag(item);
							updatePhotoTags();
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});		
		
		// close the activity
		btnAction4.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				finish();
			}  
		});
    }
    
	/**
	 * Rebuilds the tag line from scratch and shows a placeholder when there are no tags.
	 */
	private void updatePhotoTags(){
				// clear string
		txtTags.setText("");
	 				
	 	if(tagInfo.tagFriendId.size()>0){
			for (int i=0; i < tagInfo.tagFriendId.size(); i++){
				// show friend name in bold and coloured
				txtTags.append(setSpanBetweenTokens("##"+tagInfo.tagFriendName.get(i)+"##", "##", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(0xFF6085B8)));
				// add comma as appropriate
				if(tagInfo.tagFriendId.size()-i>1){
					txtTags.append(", ");
				} // end if
			} // end for
	 	} else {
			txtTags.setText("This photo has not been tagged");
		} // end if
	}	   
    
	/*
	 * Returns a new CharSequence with the specified character styles 
	 * applied in between the tokens.
	 *
	 * @example String token = "QQ";
	 * String text = "This is a QQ test of QQ the span QQ";
	 * setSpanBetweenTokens(text, token, new StyleSpan(Typeface.BOLD));
	 * The word between each set of QQ will now be bold.
	 *
	 * @param text
	 * @param token
	 * @param cs
	 * @return a new CharSequence with the spans applied
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, 
	String token, CharacterStyle...cs) {
		// Start and end refer to the points where the span will apply
		int tokenLen = token.length();
		// Only the first pair of tokens is handled. For "##Ann##" and "##", start = 0 + 2 = 2 and
		// end = 5.
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start); 	
			
		// When no closing token is found, the text is returned unchanged.
		if (start > -1 && end > -1) {
		// Copy the spannable string to a mutable spannable string
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		for (CharacterStyle c : cs)
			ssb.setSpan(c, start, end, 0);
			// The closing token is deleted first so that start and end still point at the right
			// characters. Removing the opening token afterwards shifts the span to 0..3 in the
			// example above.
			ssb.delete(end, end + tokenLen);
			ssb.delete(start - tokenLen, start);
				text = ssb;
			}
		return text;
	}	
	
	/**
	 * Returns the index of the first entry equal to item, or 0 when there is no match, the list is
	 * empty or item is null.
	 */
	private int getPositionOfLocationId(ArrayList<String> ids, String item) { 
		int position=0;
		
		for (int pos = 0; pos < ids.size(); pos++) {
		    String id = ids.get(pos);
		    if (id.equals(item)) {
		    	position = pos;
		        break;
		    }
		}
		
		return position;
	}
	
	/**
	 * Same lookup as getPositionOfLocationId: first match, otherwise 0.
	 */
	private int getPositionOfAlbumObjectId(ArrayList<String> ids, String item) { 
		int position=0;
		
		for (int pos = 0; pos < ids.size(); pos++) {
		    String id = ids.get(pos);
		    if (id.equals(item)) {
		    	position = pos;
		        break;
		    }
		}
		
		return position;
	}	
	
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photo_edit, menu);
        return true;
    }    

	/**
	 * Returns true for every item, including ids not handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle;

		switch (item.getItemId()) {

		case R.id.MENU_ALBUM_CREATE:
			Intent newIntent = new Intent(PhotoEdit.this, ManageAlbumsCreate.class);
			bundle = new Bundle();
			bundle.putString("access_token", access_token);
			newIntent.putExtras(bundle);
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
			break;			
			
		}
		return true;
	}    
	
	/**
	 * Request codes are 11 for album creation, 13 for tagging and 23 for the reminder.
	 * RotatePhoto's code 19 has no handling here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case Constants.REQUEST_CREATE_ALBUM:
				// if return code from album creation dialog, update album listings
				if (resultCode == RESULT_OK) {
		         	// update facebook info
				 	new FBGetAlbums().execute();					
				}
				break;	
			
			case Constants.REQUEST_PHOTO_ADD_TAGS:
				// return code from tag selection dialog
				if (resultCode == RESULT_OK) {
					
					// get the variables passed back from the activity
					Bundle extras = data.getExtras();
					// A RESULT_OK from PhotoAddTag must carry the "tags" extra, because data is
					// read without a null check.
					tagInfo.loadTags(extras.getString("tags"));						
					updatePhotoTags();
				}
				break;				
				
				// Runs whatever the result code is, so dismissing the reminder still opens the
				// photo editor.
				case 23:
			
					// after the reminder dialog, open photo rotate dialog to edit photo
					
						// go to the photo rotate activity
						Intent editIntent = new Intent(PhotoEdit.this, RotatePhoto.class);
						// pass default information
						Bundle bundle = new Bundle();
						bundle.putString("image_path", photoPath);			
						bundle.putLong("photo_id", photoId);				
						editIntent.putExtras(bundle);
						startActivityForResult(editIntent, Constants.REQUEST_ROTATE_PHOTO);
					break;						
			
		}
	}	
	
	
	/**
	 * Closes the database opened in onCreate. The cursor taken from it was handed to
	 * startManagingCursor.
	 */
	public void onDestroy() {
		// call onDestroy superclass
		super.onDestroy();	
		
		// close database
		database.close();	
	}	
	
    /**
     * Deletes the cached per-album files, fetches the account, pages and albums again with one FQL
     * multiquery, then rebuilds the location and album spinners.
     */
    private class FBGetAlbums extends AsyncTask<String, Integer, String> {   
        ProgressDialog progressBar;
    	@Override
        protected void onPreExecute() {
    		progressBar = new ProgressDialog(PhotoEdit.this);
    		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressBar.setMessage("Refreshing Albums...");
    		progressBar.setCancelable(true);
    		progressBar.show();
        }
    	
        @Override
        protected String doInBackground(String... params) {
        	
        	// clean up JSON files before creating new ones in later step
	        String json = PhotoEdit.this.json;				

	        // if json is not empty then assume there is existing data to read
	        if (json != null){				   
				// create temp album array for user albums
				FacebookUserAlbums tempUserAlbums  = new FacebookUserAlbums(json,access_token);
				// create temp album object for page albums
				FacebookPageAlbums tempPageAlbums  = new FacebookPageAlbums(json,access_token,null);				
				for (String item: tempUserAlbums.albumObjectIds) {
					// delete the cached file for this album
					Utils.deleteJSON(PhotoEdit.this, false, item + ".json"); 
				} // end for   				
				for (String item: tempPageAlbums.albumObjectIds) {
					// delete the cached file for this album
					Utils.deleteJSON(PhotoEdit.this, false, item + ".json"); 
				} // end for   
	        } // end if    
        	
            FacebookRequest facebookGetData = new FacebookRequest(access_token,"https://api.facebook.com/");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("queries", "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\","
            		+ "\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", "
            		+ "\"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", "
            		+ "\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", "
            		+ "\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}"));
            // The raw JSON string is returned to onPostExecute.
            return facebookGetData.postData("method/fql.multiquery&format=json&", parameters);
        }

        @Override
        protected void onPostExecute(String result) {
        	// A null result leaves the saved data and both spinners as they were. The progress
        	// dialog is closed either way.
        	if(result != null){
				// set justLoaded to true before assigning new adapter to spinner
				// so that the location listener restores the photo's album selection
				justLoaded = true;
        	    FacebookUserAlbums albums = new FacebookUserAlbums(result,access_token);
    	    	// The new data is written to data.json and kept in json only when it holds at
    	    	// least one user album. The location list below is still rebuilt from result in
    	    	// every non-null case.
    	    	if(albums.albumCount > 0){
            		Utils.saveJSON(PhotoEdit.this, "data.json", result); 
            		json = result;
            	}

    			// reload upload data location objects
    			locationObject=new FacebookUploadLocations(result,user_id,Constants.UPLOAD_PHOTO);

    			// refresh upload location spinner
    			locationAdapter = new ArrayAdapter<String>(PhotoEdit.this,android.R.layout.simple_spinner_item, locationObject.uploadLocationName);
    			locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			spinnerLocations.setAdapter(locationAdapter);
    			
	    		// select the location that owns the photo's album
	    		spinnerLocations.setSelection(getPositionOfLocationId(locationObject.uploadLocationId, album_owner_id));	    	    			
    	    } // end if
        	progressBar.cancel();
        }
    }  	    
    
}
