/*
 * Lets the user upload one shared photo to one of their own albums or to an album of a page they
 * manage. The file path comes from the launching intent, and the token and upload settings come
 * from shared preferences. Locations and albums are parsed from the cached data.json: choosing a
 * location rebuilds the album spinner from either the user's or the page's albums. The upload
 * button registers the photo in the database to get an id, builds an UploadPhotoItem and hands it
 * to the upload service. The rotate, tag and album-create screens report back through
 * onActivityResult, and after an album is created FBGetAlbums refreshes data.json in the
 * background.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPageAlbums;
import com.zalsara.facebook.FacebookPageInfo;
import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookUploadLocations;
import com.zalsara.facebook.FacebookUserAlbums;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickUpload extends Activity {
	private TextView action_menu_text_left;
	private Spinner spinnerAlbums, spinnerLocations;
	private EditText editCaption;
	private TextView txtTags;
	private ImageButton btnAction1, btnAction3, btnAction4, btnAction5;
	
	/**
	 * filename starts as the intent's "filename" extra and is replaced by the rotate screen's
	 * returned path. defaultAlbumName is used only to pick the album after a refresh.
	 */
	private String access_token, user_id, filename = null, defaultAlbumName = null;
	/**
	 * Cached data.json contents that the location and album parsers read. After a refresh it is
	 * replaced only when the response contains albums.
	 */
	private String json;
	/**
	 * Set by the location listener when a profile location is chosen. Read by the upload button
	 * and by the saving of the last used album.
	 */
	private FacebookUserAlbums userAlbumObject;
	/**
	 * Set by the location listener when a page location is chosen. The upload button reads it for
	 * any location position other than 0.
	 */
	private FacebookPageAlbums pageAlbumObject;
	private FacebookUploadLocations locationObject;
	private ArrayAdapter<String> albumAdapter, locationAdapter;
	/**
	 * Starts with no tags and is refilled from the tag screen's result. makeTags() gives the
	 * serialized form that goes to the database, the upload item and the tag screen.
	 */
	private FacebookPhotoTagInfo tagInfo;
	
	/**
	 * These defaults of 1 apply only when the preference is absent. A stored string that is not a
	 * decimal integer makes Integer.valueOf throw NumberFormatException in onCreate.
	 */
	private int photo_quality = 1, retry_times = 1;
	private String photoCaption = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above the layout choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both layouts must define every view id looked up below. Otherwise findViewById returns
		// null and the first setter call on that view throws.
		if(Core.IS_FULL_VERSION(QuickUpload.this)){
			setContentView(R.layout.dialog_quick_upload);
		}else{
			setContentView(R.layout.dialog_quick_upload_lite);
		}
		
		spinnerLocations = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditLocation);
		spinnerAlbums = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		editCaption = (EditText) findViewById(R.id.textview_photo_caption);
		txtTags = (TextView) findViewById(R.id.textPhotoTags);
		
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Quick Upload");
		btnAction1 = (ImageButton) findViewById(R.id.action_menu_button_1);
		btnAction3 = (ImageButton) findViewById(R.id.action_menu_button_3);
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction3.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_upload));
		btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_edit));
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_add_tag));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
		
		// getExtras() returns null when the intent carries no extras, so this screen must be
		// started with extras. A missing "filename" key leaves filename null, which the upload
		// button checks for.
		Bundle extras = getIntent().getExtras();
		filename = extras.getString("filename");
		
		// Mode 0 is MODE_PRIVATE. The same preferences file is written again when the last used
		// album is saved on upload.
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
		access_token = settings.getString("access_token", null);
		defaultAlbumName = settings.getString("default_album_name", null);
		user_id = settings.getString("user_id",null);
		String quality = settings.getString("photo_quality", null);
		String retries = settings.getString("retry_times", null);
		// Read once here and captured by the location listener, so later saves in this instance
		// don't change which album that listener restores.
		String last_album_object_id = settings.getString("last_album_object_id", null);
		if (quality != null) photo_quality = Integer.valueOf(quality);
		if (retries != null) retry_times = Integer.valueOf(retries);
		
		json = Utils.loadJSON(QuickUpload.this,"data.json");
		tagInfo = new FacebookPhotoTagInfo();
		// tagInfo is still empty at this point, so the tag line shows the untagged message.
		updatePhotoTags();
		
		// Location names, types and ids are parallel lists, so one spinner position indexes all
		// three.
		locationObject = new FacebookUploadLocations(json,user_id,Constants.UPLOAD_PHOTO);
		locationAdapter = new ArrayAdapter<String>(QuickUpload.this,android.R.layout.simple_spinner_item,locationObject.uploadLocationName);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Once the spinner is laid out, it reports its initial selection to the listener below.
		// That report is what first fills the album spinner and sets userAlbumObject or
		// pageAlbumObject.
		spinnerLocations.setAdapter(locationAdapter);

		spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if(locationObject.uploadLocationType.get(pos).equals(Constants.UPLOAD_LOCATION_PROFILE)){
					// Get User Albums
					userAlbumObject = new FacebookUserAlbums(json,access_token);

					// Cast Array of Albums to Spinner Drop Down List
					albumAdapter = new ArrayAdapter<String>(QuickUpload.this, android.R.layout.simple_spinner_item, userAlbumObject.albumNames);
					albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAlbums.setAdapter(albumAdapter);
					// A missing or null last id gives position 0. For example, ids [a, b, c] with
					// last id "b" selects position 1.
					spinnerAlbums.setSelection(getPositionOfAlbumObjectId(userAlbumObject.albumObjectIds,last_album_object_id),true);
				}else{
					// Get Page Albums
					pageAlbumObject = new FacebookPageAlbums(json,access_token,locationObject.uploadLocationId.get(pos));

					// Cast Array of Albums to Spinner Drop Down List
					albumAdapter = new ArrayAdapter<String>(QuickUpload.this, android.R.layout.simple_spinner_item, pageAlbumObject.albumNames);
					albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAlbums.setAdapter(albumAdapter);
				}
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		btnAction1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// With no file (a share that was private or could not be resolved), or no album to pick
				// in the chosen location, nothing is uploaded and the screen stays.
				if(filename == null || spinnerAlbums.getSelectedItemPosition() == AdapterView.INVALID_POSITION) return;
				if(Utils.isConnected(QuickUpload.this)){
					// An empty caption is sent as "" rather than the field's text.
					if (editCaption.getText().length( ) < 1) {photoCaption = "";}else{
						photoCaption = editCaption.getText().toString();
					}
					// Register the photo in the database for an id, then build its upload item
					Database database = null;
					long rowId;
					
					ArrayList<UploadPhotoItem> photoItems = new ArrayList<UploadPhotoItem>();
					// Parsed from pages.json; only the page branch uses it, to find the managing
					// account's own access token.
					FacebookPageInfo pageInfo = new FacebookPageInfo(access_token,Utils.loadJSON(QuickUpload.this,"pages.json"));
					database = new Database(QuickUpload.this);
					database.open();
					// Position 0 is handled as the profile location and reads userAlbumObject; any
					// other position reads pageAlbumObject. Both branches index every album list
					// by the same selected album position.
					if(spinnerLocations.getSelectedItemPosition() == 0){
						rowId = database.addPhoto(filename,userAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),photoCaption,tagInfo.makeTags(),userAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));
						// The database row exists only to produce an id. It is removed right away,
						// and the id becomes the item's id. The (int) cast truncates ids above
						// Integer.MAX_VALUE.
						database.removePhoto(rowId);
						database.close();
						photoItems.add(new UploadPhotoItem((int)rowId,filename,userAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),photoCaption,tagInfo.makeTags(),userAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),userAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()),access_token));
					}else{
						rowId = database.addPhoto(filename,pageAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),photoCaption,tagInfo.makeTags(),pageAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));
						database.removePhoto(rowId);
						database.close();
						// Matches the album's owner id against the managed page ids. The token at
						// the same index in accountAccessTokens then goes into the item instead of
						// the user's token.
						int pos = Utils.getOwnerPositionFromId(pageInfo.accountIDs,pageAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));
						photoItems.add(new UploadPhotoItem((int)rowId,filename,pageAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()),photoCaption,tagInfo.makeTags(),pageAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()),pageAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()),pageInfo.accountAccessTokens.get(pos)));
					}
					
					// Initiate a service for uploading the photo
					
					Intent intent = new Intent(QuickUpload.this,UploadService.class);
					// The service receives the upload type, quality, retry count, user token and
					// the item list under "data". Page items carry their own token inside the
					// item.
					Bundle b = new Bundle();
					b.putInt("upload_type", Constants.UPLOAD_PHOTO);
					b.putInt("photo_quality", photo_quality);
					b.putInt("retry_times", retry_times);
					b.putString("access_token", access_token);
					b.putParcelableArrayList("data", photoItems);
					intent.putExtras(b);
					UploadServiceManager.sendUploadWork(QuickUpload.this, intent);
					Toast.makeText(QuickUpload.this, R.string.notification_service_started, Toast.LENGTH_SHORT).show();
					// Only profile uploads remember their album, so the next Quick Upload
					// preselects it when the profile location is chosen.
					if(locationObject.uploadLocationType.get(spinnerLocations.getSelectedItemPosition()) == Constants.UPLOAD_LOCATION_PROFILE){
						SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("last_album_object_id", userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()));
						editor.commit();
					}
					// The activity closes once the work is handed off; the upload itself continues
					// in the service.
					finish();
				}else{
					Toast.makeText(QuickUpload.this, R.string.error_message_no_internet, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btnAction3.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The lite version first shows Reminder with a "time" of 3000 under request code
				// 23. Only a RESULT_OK from it goes on to the rotate screen, through
				// onActivityResult.
				if(!Core.IS_FULL_VERSION(QuickUpload.this)){
					Intent newIntent = null;
					newIntent = new Intent(QuickUpload.this,Reminder.class);
					Bundle b = new Bundle();
					b.putLong("time", 3000L);
					newIntent.putExtras(b);
					startActivityForResult(newIntent, 23);
				}else{
					Intent newIntent = new Intent(QuickUpload.this,RotatePhoto.class);
					Bundle b = new Bundle();
					b.putString("image_path", filename);
					b.putBoolean("quick_upload", true);
					newIntent.putExtras(b);
					startActivityForResult(newIntent, Constants.REQUEST_ROTATE_PHOTO);
				}
			}
		});
		
		btnAction5.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		// The current tags are passed along so the tag screen can edit them. Its returned tags
		// replace tagInfo entirely.
		btnAction4.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent newIntent = new Intent(QuickUpload.this,PhotoAddTag.class);
				Bundle b = new Bundle();
				b.putString("access_token", access_token);
				b.putString("image_path", filename);
				b.putString("tags", tagInfo.makeTags());
				b.putBoolean("quick_upload", true);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, Constants.REQUEST_PHOTO_ADD_TAGS);
			}
		});
	}
	
	/**
	 * Each name is wrapped in "##" markers so setSpanBetweenTokens can bold and colour it and
	 * strip the markers. With 3 tags, i = 0 and 1 get ", " appended (3 - i > 1) and i = 2 does
	 * not.
	 */
	private void updatePhotoTags(){
		txtTags.setText("");
		if(tagInfo.tagFriendId.size() > 0){
			for(int i = 0; i < tagInfo.tagFriendId.size(); i++){
				txtTags.append(setSpanBetweenTokens("##" + tagInfo.tagFriendName.get(i) + "##","##",new StyleSpan(Typeface.BOLD),new ForegroundColorSpan(Color.rgb(96, 133, 184))));
				if((tagInfo.tagFriendId.size() - i) > 1) txtTags.append(", ");
			}
		}else{
			txtTags.setText("This photo has not been tagged");
		}
	}
	
	/**
	 * Styles the text between the first two occurrences of token and removes both tokens. For
	 * "##Ann##": start = 0 + 2 = 2 and end = indexOf("##", 2) = 5. The spans cover "Ann", then
	 * 5..7 is deleted before 0..2 so that start and end still point at the right places. The
	 * builder shifts the spans, leaving "Ann" styled over 0..3. Without a closing token, end is -1
	 * and the text comes back unchanged.
	 */
	private static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
	    final int tokenLen = token.length();
	    int start = text.toString().indexOf(token) + tokenLen;
	    int end = text.toString().indexOf(token, start);
	    if (start > -1 && end > -1) {
	        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
	        for (CharacterStyle c : cs)
	            ssb.setSpan(c, start, end, 0);
	        ssb.delete(end, end+tokenLen);
	        ssb.delete(start-tokenLen, start);
	        text = ssb;
	    }
	    return text;
	}
	
	/**
	 * Returns the first index whose name equals albumName, or 0 when none does. A null albumName
	 * never matches, because equals(null) is false, so it also gives 0.
	 */
	private int getPositionOfAlbum(ArrayList<String> album,String albumName){
	    for(int i=0; i < album.size();i++){
	        String name = album.get(i);
	        if(name.equals(albumName)){
	            return i;
	        }
	    }
	    return 0;
	}
	
	/**
	 * Same first-match search as getPositionOfAlbum, but over object ids, with the same fallback
	 * to 0.
	 */
	private int getPositionOfAlbumObjectId(ArrayList<String> albumObjectId,String object_id){
	    for(int i=0; i < albumObjectId.size();i++){
	        String id = albumObjectId.get(i);
	        if(id.equals(object_id)){
	            return i;
	        }
	    }
	    return 0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_quick_upload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only album creation is handled, but true is returned for every item, which marks each
		// one as consumed.
		switch (item.getItemId()) {
		case R.id.MENU_ALBUM_CREATE:
			Intent newIntent = new Intent(QuickUpload.this,ManageAlbumsCreate.class);
			Bundle b = new Bundle();
			b.putString("access_token", access_token);
			newIntent.putExtras(b);
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.REQUEST_PHOTO_ADD_TAGS:
			if(resultCode == RESULT_OK){
				// On RESULT_OK the tag screen is expected to return data with a "tags" extra. A
				// null data intent here would throw.
				Bundle extras = data.getExtras();
				tagInfo.loadTags(extras.getString("tags"));
				updatePhotoTags();
			}
			break;
		case Constants.REQUEST_CREATE_ALBUM:
	        if (resultCode == RESULT_OK) {
				// Confirm if 3G/gprs/wifi connection is available!
				if(Utils.isConnected(QuickUpload.this)){
					// Reloads the albums so the newly created album appears in the spinner.
					new FBGetAlbums().execute();
				}else{
					Toast errorMsg = Toast.makeText(getApplicationContext(),"Please check your 3G/Wifi connection!", Toast.LENGTH_SHORT);
					errorMsg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					errorMsg.show();
				}
	        }
	        break;
		case Constants.REQUEST_ROTATE_PHOTO:
			if(resultCode == RESULT_OK){
				String modified = data.getExtras().getString("image_path");
				// A null path leaves the previous filename, so the upload still uses the unrotated
				// file.
				if(modified != null){
					filename = modified;
				}
			}
			break;
		// Code 23 is the reminder started by the lite version's edit button. On RESULT_OK it opens
		// the rotate screen with the same extras the full version sends directly.
		case 23:
			if(resultCode == RESULT_OK){
				Intent newIntent = new Intent(QuickUpload.this,RotatePhoto.class);
				Bundle b = new Bundle();
				b.putString("image_path", filename);
				b.putBoolean("quick_upload", true);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, Constants.REQUEST_ROTATE_PHOTO);
			}
			break;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * Posts an FQL multiquery with the user's token and returns the raw response string, or
	 * whatever postData gives on failure. The params argument is unused.
	 */
	private class FBGetAlbums extends AsyncTask<String, Integer, String> {
		ProgressDialog pd;
		@Override  
		protected void onPreExecute() { 
			pd = new ProgressDialog(QuickUpload.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Refreshing Albums...");
			// The dialog cannot be dismissed by the user. It stays up until onPostExecute cancels
			// it.
			pd.setCancelable(false);
			pd.show();
		} 
		
		@Override
		protected String doInBackground(String... params) {
			// All requests - First fetch User Info then friend names then page info then page albums then users albums
			FacebookRequest query = new FacebookRequest(access_token,"https://api.facebook.com/");
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			 String multiquery = "{" +
					"\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\"," +
					"\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", " +
					"\"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", " +
					"\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", " +
					"\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"" +
					"}";
			args.add(new BasicNameValuePair("queries", multiquery));
			return query.postData("method/fql.multiquery&format=json&", args);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A fresh result holding albums is saved to data.json, and the user's albums are rebuilt
			// from data.json, so the location goes back to the user's own. The selection follows the
			// default album name rather than the last used id; coming from a page location, the
			// location listener then selects the last used album instead.
			if(result!=null){
				spinnerLocations.setSelection(0);
				// The response is parsed here only to count albums, so an empty or failed refresh
				// cannot overwrite the cached data.json.
				if(new FacebookUserAlbums(result,access_token).albumCount > 0){
					Utils.saveJSON(QuickUpload.this, "data.json", result);
					json = result;
				}
				// Get User Albums
				userAlbumObject = new FacebookUserAlbums(Utils.loadJSON(QuickUpload.this,"data.json"),access_token);

				// Cast Array of Albums to Spinner Drop Down List
				albumAdapter = new ArrayAdapter<String>(QuickUpload.this, android.R.layout.simple_spinner_item, userAlbumObject.albumNames);
				albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerAlbums.setAdapter(albumAdapter);
				spinnerAlbums.setSelection(getPositionOfAlbum(userAlbumObject.albumNames,defaultAlbumName));
			}
			// The dialog is cancelled on every path, including a null result, so the screen never
			// stays blocked.
			pd.cancel();
        }
	}
}
