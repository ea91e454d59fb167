/*
 * Lists the signed-in user's Facebook photo albums, or a chosen friend's, and opens screens to
 * view an album's photos, upload to it, create an album or show its details. onCreate reads the
 * token and user id from the intent, then either parses the cached data.json or starts LoadAlbums
 * when the refresh_album preference is set or no cache exists. The own_album flag decides which
 * parsed object, userAlbumObject or friendAlbumObject, answers item clicks, the context menu and
 * the refresh button. A list position indexes that object's parallel lists, so the adapter must
 * keep their order. Friend selection comes back through onActivityResult, which reads a per-friend
 * cache or starts LoadFriendAlbums; both tasks share the progressBar field.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookFriendAlbums;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookUserAlbums;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ManageAlbums extends Activity {
	/**
	 * Created anew in each task's onPreExecute and cancelled in the matching onPostExecute, so it
	 * always points at the most recently started task's dialog.
	 */
	private ProgressDialog progressBar;
	
	/**
	 * Parsed album data; each list inside is read by list position, so index i in albumObjectIds,
	 * albumNames, albumThumbnails and the other lists must describe the same album.
	 */
	private FacebookUserAlbums userAlbumObject;
	private FacebookFriendAlbums friendAlbumObject;
	private UserAlbumAdapter userAlbumAdapter;
	private FriendAlbumAdapter friendAlbumAdapter;
	
	private ListView listAlbums;
	private String access_token = null;
	/**
	 * Both come from the launching intent and are passed on unchanged to every screen opened from
	 * here.
	 */
	private String user_id = null;
	
	/**
	 * Stay null while own albums are shown; set from the Friends screen result and cleared again
	 * when LoadAlbums finishes.
	 */
	private String friend_id = null;
	private String friend_name = null;
	
	//flag for refreshing album
	private boolean refresh_album = false;
	
	//flag for showing own album or friend's album
	private boolean own_album = true;
	
	// components for action menu
	private TextView action_menu_text_left;
	/**
	 * Buttons 3, 4 and 5 open the friend picker, create an album and refresh the current list, in
	 * that order.
	 */
	private ImageButton btnAction3;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	
	   @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	       	// The theme is applied before setContentView, since a theme set after the layout is
	       	// inflated would not reach the inflated views.
	       	Core.onActivityCreateSetTheme(this);
	       	
	       	// Requesting a window feature must come before setContentView, otherwise Android
	       	// throws.
	       	requestWindowFeature(Window.FEATURE_NO_TITLE);
	       	
	       	// set screen layout
	       	if(Core.IS_FULL_VERSION(this)){
			    setContentView(R.layout.dialog_manage_albums);
	       	}else{
			    setContentView(R.layout.dialog_manage_albums_lite);
	       	}
	       	
	       	// Set elsewhere to force a network reload on the next start; LoadAlbums resets it to
	       	// false after a successful load.
	       	SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
	       	refresh_album = settings.getBoolean("refresh_album", false);
		    
	       	// get access token and user id
		    Bundle b = getIntent().getExtras();
			// The intent must carry extras: if getExtras returns null, this line throws before any
			// view is set up.
			access_token = b.getString("access_token");
			user_id = b.getString("user_id");
			
			// initialize components for action menu
			action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
			action_menu_text_left.setText("My Photo Albums");
			
		    btnAction3 = (ImageButton) findViewById(R.id.action_menu_button_3);
		    btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		    btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		    
			btnAction3.setVisibility(View.VISIBLE);
			btnAction4.setVisibility(View.VISIBLE);
			btnAction5.setVisibility(View.VISIBLE);
			
			// attach action menu button listeners
			btnAction3.setOnClickListener(mActionFriendAlbumListener);
			btnAction4.setOnClickListener(mActionCreateAlbumListener);
			btnAction5.setOnClickListener(mActionRefreshAlbumListener);
			
			btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_friends));
			btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_new_album));
			btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));

			
			// get list ready for loading albums
	        listAlbums = (ListView) findViewById(R.id.listview_albums);
	        // The position passed here indexes the parallel lists of whichever album object
	        // own_album selects.
	        listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The no-albums row holds no album to open.
					if(parent.getAdapter() instanceof ErrorListAdapter){
						return;
					}
					
					// go to Album Photos activity
					Intent newIntent = new Intent(ManageAlbums.this, ManageAlbumsPhotos.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token);
					b.putString("user_id", user_id);
					
					// Both are null when own albums are shown, so the photos screen receives nulls
					// in that case.
					b.putString("friend_id", friend_id);
					b.putString("friend_name", friend_name);
					
					if(own_album){
						// Example: clicking the third row (position 2) sends albumObjectIds.get(2)
						// and albumNames.get(2) of the object currently shown.
						b.putString("album_object_id", userAlbumObject.albumObjectIds.get(position));
						b.putString("album_name", userAlbumObject.albumNames.get(position));
					}else{
						b.putString("album_object_id", friendAlbumObject.albumObjectIds.get(position));
						b.putString("album_name", friendAlbumObject.albumNames.get(position));
					}
					
					newIntent.putExtras(b);
					startActivity(newIntent);
				}
			});
	        
	        // show context menu
	        registerForContextMenu(listAlbums);
	        
	        // A forced refresh ignores the cache; with no connection only a toast is shown and the
	        // list stays empty until the refresh button is used.
	        if(refresh_album){
	        	if(Utils.isConnected(this)){
	        		new LoadAlbums().execute();
	        	}else{
	        		Toast.makeText(this, R.string.error_message_no_internet, Toast.LENGTH_SHORT).show();
	        	}
	        }else{
		        // load cached Albums from data.json
		        String albums_json = Utils.loadJSON(this, "data.json");
		        
		        // When loadJSON returns null, albums are fetched from Facebook; otherwise the
		        // cached text is parsed without any network call.
		        if(albums_json == null){
			        // load albums from Facebook and cache for later use
			        new LoadAlbums().execute();
		        }else{
			        // constructs FacebookUserAlbums object to hold albums information
			        userAlbumObject = new FacebookUserAlbums(albums_json, access_token);
			        // An empty album list shows a single message row through ErrorListAdapter,
			        // which the click and context menu handlers check for and skip.
			        if(userAlbumObject.albumCount > 0){
				        userAlbumAdapter = new UserAlbumAdapter(this, userAlbumObject);
				        listAlbums.setAdapter(userAlbumAdapter);
			        }else{
			        	listAlbums.setAdapter(new ErrorListAdapter(this, this.getResources().getString(R.string.error_message_no_albums_found)));
			        }
		        }
	        }
	}
	   
	// register a listener for create album button
	private View.OnClickListener mActionCreateAlbumListener = new View.OnClickListener() {	
		public void onClick(View v) {
			Intent newIntent = new Intent(ManageAlbums.this, ManageAlbumsCreate.class);
			Bundle b = new Bundle();
			b.putString("access_token", access_token);
			
			newIntent.putExtras(b);
			// The result arrives in onActivityResult under REQUEST_CREATE_ALBUM, where RESULT_OK
			// triggers a reload so the new album appears.
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
		}
	};
	
	// register a listener for refresh album button
	private View.OnClickListener mActionRefreshAlbumListener = new View.OnClickListener() {	
		public void onClick(View v) {
			// Refresh follows what is shown: own albums through the multiquery, or the current
			// friend's through the Graph call with friend_id.
			if(own_album){
				// refresh own albums
				new LoadAlbums().execute();
			}else{
				// refresh friend's albums
				new LoadFriendAlbums().execute(friend_id);
			}
		}
	};
	
	// register a listener for Friend Album button
	private View.OnClickListener mActionFriendAlbumListener = new View.OnClickListener() {	
		public void onClick(View v) {
			
			Intent newIntent = new Intent(ManageAlbums.this, Friends.class);
			Bundle b = new Bundle();
			
			b.putString("access_token", access_token);
			newIntent.putExtras(b);
			// The chosen friend's id and name come back in the result extras under
			// REQUEST_SHOW_FRIEND_ALBUMS.
			startActivityForResult(newIntent, Constants.REQUEST_SHOW_FRIEND_ALBUMS);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_albums, menu);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // True is returned for every item, including ids not handled here, so unknown items are
	    // consumed rather than passed to the superclass.
	    switch (item.getItemId()) {
		    case R.id.MENU_ALBUM_CREATE:
				Intent newIntent = new Intent(ManageAlbums.this, ManageAlbumsCreate.class);
				Bundle b = new Bundle();
				b.putString("access_token", access_token);
				
				newIntent.putExtras(b);
				startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
				break;
		    case R.id.MENU_ALBUM_REFRESH:
		    	// refresh own albums
		    	new LoadAlbums().execute();
	    	    break;
	    }
	    return true;
	}
	
	// show context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only list views registered in onCreate reach this method, so menuInfo carries the
        // pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The no-albums row holds no album, so it gets no menu.
        if(listAlbums.getAdapter() instanceof ErrorListAdapter){
        	return;
        }
        
        // The header comes from whichever album object own_album selects, at the pressed row's
        // position.
        String albumTitle = (own_album ? userAlbumObject.albumNames : friendAlbumObject.albumNames).get(info.position);
        
        menu.setHeaderTitle(albumTitle);
        menu.add(0, Constants.MENU_PHOTO_UPLOAD, 0, "Upload Photo");
        menu.add(0, Constants.MENU_ALBUM_DETAILS, 0, "Album Details"); 
    }  
    
    // context menu click listener
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The cast relies on the menu having been built by onCreateContextMenu for a list row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
    	boolean context_result = false;
    	
        switch (item.getItemId()) {
        case Constants.MENU_PHOTO_UPLOAD:
    		// upload photo to selected album
        	Intent newIntent = new Intent(ManageAlbums.this, UploadPhotos.class);
    		
    		// UploadPhotos is started with no extras, so the chosen album reaches it only through
    		// this preference. commit writes synchronously, so the value is stored before the next
    		// screen starts.
    		SharedPreferences.Editor editor = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE).edit();
    		editor.putString("last_album_object_id", (own_album ? userAlbumObject.albumObjectIds : friendAlbumObject.albumObjectIds).get(info.position));
    		editor.commit();
    		
    		startActivity(newIntent);
        	context_result = true;
            break;
	    	case Constants.MENU_ALBUM_DETAILS:
	    		 LayoutInflater inflater = (LayoutInflater)ManageAlbums.this.getSystemService(LAYOUT_INFLATER_SERVICE);
	             // The popup layout is inflated on its own and shown inside an AlertDialog; the
	             // root looked up here is only a parent hint for layout parameters.
	             View layout = inflater.inflate(R.layout.popup_album_details,
	                            (ViewGroup)findViewById(R.id.popup_album_layout));
	             
	             TextView txtTitle = (TextView) layout.findViewById(R.id.popupAlbumTitle);
	             TextView txtCreated = (TextView) layout.findViewById(R.id.album_created);
	             TextView txtDescription = (TextView) layout.findViewById(R.id.album_description);
	             TextView txtLocation = (TextView) layout.findViewById(R.id.album_location);
	             
	             ImageView thumbnail = (ImageView) layout.findViewById(R.id.popupAlbumImage);
	             ImageLoader imageLoader = new ImageLoader(this, Constants.THUMBNAIL_LIST, R.drawable.stub_missing_photo);
	             // The thumbnail URL is also set as the tag, so the loader can tell whether the
	             // view still expects this image when the download finishes.
	             thumbnail.setTag((own_album ? userAlbumObject.albumThumbnails : friendAlbumObject.albumThumbnails).get(info.position));
				 imageLoader.DisplayImage((own_album ? userAlbumObject.albumThumbnails : friendAlbumObject.albumThumbnails).get(info.position), this, thumbnail);
	             
				 txtTitle.setText((own_album ? userAlbumObject.albumNames : friendAlbumObject.albumNames).get(info.position));
				 txtDescription.setText((own_album ? userAlbumObject.albumDescriptions : friendAlbumObject.albumDescriptions).get(info.position));
				 txtLocation.setText((own_album ? userAlbumObject.albumLocations : friendAlbumObject.albumLocations).get(info.position));
				 // The raw creation value is formatted by Utils.getCreatedTime before display.
				 txtCreated.setText(Utils.getCreatedTime((own_album ? userAlbumObject.albumCreated : friendAlbumObject.albumCreated).get(info.position)));
				 
	             new AlertDialog.Builder(this)
	             	.setTitle("Album Details")
	                .setView(layout)
	                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	                    // The listener is empty because an AlertDialog button already dismisses
	                    // the dialog; nothing else happens on close.
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                })
	             .show();
	      
	             context_result = true;
	    	    break;
	    	    
	    	default:
	    			// Ids not added in onCreateContextMenu are passed to the superclass, whose
	    			// result is returned.
	    			context_result = super.onContextItemSelected(item);
	    		break;
        }
        
		return context_result;
    }
    
    
    // perform a blocking fql.multiquery call, and loads albums asynchronously
 	private class LoadAlbums extends AsyncTask<String, Integer, String> {
 		protected void onPreExecute() {		
 			progressBar = new ProgressDialog(ManageAlbums.this);
 			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 			progressBar.setMessage("Refreshing Albums...");
 			// Cancelling the dialog only hides it; the task keeps running and onPostExecute still
 			// replaces the list.
 			progressBar.setCancelable(true);
 			progressBar.show();
 		}
 		
        protected String doInBackground(String... params) {
			// Runs off the main thread. postData blocks until Facebook answers, and the raw JSON
			// text is handed to onPostExecute.
			FacebookRequest request = new FacebookRequest(access_token, "https://api.facebook.com/");
			List<NameValuePair> kv = new ArrayList<NameValuePair>();
			// Five named FQL queries go out in one request as a JSON object; FacebookUserAlbums
			// reads the album data from the combined response.
			kv.add(new BasicNameValuePair("queries", "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\"," +
															"\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", " +
															"\"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", " +
															"\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", " +
															"\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}"));
			return request.postData("method/fql.multiquery&format=json&", kv);
       }

       protected void onPostExecute(String result) {
    	   // My own albums are shown from here on, also when a friend's were shown before, so
    	   // clicks, the context menu and the title follow them.
    	   own_album = true;
    	   friend_id = null;
    	   friend_name = null;
    	   action_menu_text_left.setText("My Photo Albums");
    	   // constructs FacebookUserAlbums object to hold albums information
	       userAlbumObject = new FacebookUserAlbums(result, access_token);
	       
	       // Cached per-album files named <object_id>.json are deleted for every album in the new
	       // response, so they cannot outlive a refresh.
	       for(String object_id : userAlbumObject.albumObjectIds){
        	   Utils.deleteJSON(ManageAlbums.this, false, object_id + ".json");
           }
           
           // data.json is overwritten and refresh_album cleared only when at least one album came
           // back; an empty response leaves the old cache and the flag as they were.
           if(userAlbumObject.albumCount > 0){
		       userAlbumAdapter = new UserAlbumAdapter(ManageAlbums.this, userAlbumObject);
		       listAlbums.setAdapter(userAlbumAdapter);
		       
		       // cache Albums for later reload
	    	   Utils.saveJSON(ManageAlbums.this, "data.json", result);
	    	   
	    	   SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
	    	   SharedPreferences.Editor editor = settings.edit();
	    	   editor.putBoolean("refresh_album", false);
	    	   editor.commit();
	    	   
           }else{
        	   listAlbums.setAdapter(new ErrorListAdapter(ManageAlbums.this, ManageAlbums.this.getResources().
        			   								  getString(R.string.error_message_no_albums_found)));
           }
           // Dismisses the dialog that the shared field holds, created in onPreExecute.
           progressBar.cancel();
       }
 	}
 	
 	
 	 // perform a blocking GraphAPI call for a friend's albums, and loads them asynchronously
 	private class LoadFriendAlbums extends AsyncTask<String, Void, String> {
 		protected void onPreExecute() {		
 			progressBar = new ProgressDialog(ManageAlbums.this);
 			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 			progressBar.setMessage("Loading Friend's Albums...");
 			progressBar.setCancelable(true);
 			progressBar.show();
 		}
 		
        protected String doInBackground(String... params) {
			// Uses the Graph API host, unlike LoadAlbums, and reads the albums of the friend id
			// passed to execute.
			FacebookRequest request = new FacebookRequest(access_token, "https://graph.facebook.com/");
          return request.getData(params[0] + "/albums?");
       }

       protected void onPostExecute(String result) {
    	   // constructs FacebookFriendAlbums object to hold albums information
    	   action_menu_text_left.setText(friend_name + "'s Photo Albums");
    	   friendAlbumObject = new FacebookFriendAlbums(result, access_token);
    	   
    	   // As in LoadAlbums, cached per-album files for the friend's albums are deleted so their
    	   // photos are fetched again.
    	   for(String object_id : friendAlbumObject.albumObjectIds){
    		   Utils.deleteJSON(ManageAlbums.this, false, object_id + ".json");
           }
           if(friendAlbumObject.albumCount > 0){
    	       friendAlbumAdapter = new FriendAlbumAdapter(ManageAlbums.this, friendAlbumObject);
    	       listAlbums.setAdapter(friendAlbumAdapter);
    	       
    	       // cache Albums for later reload
        	   Utils.saveJSON(ManageAlbums.this, friend_id + ".json", result);
           }else{
        	   listAlbums.setAdapter(new ErrorListAdapter(ManageAlbums.this, ManageAlbums.this.getResources().
        			   								  getString(R.string.error_message_no_friend_albums_found)));
           }
           progressBar.cancel();
       }
 	}
 	
 	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	Bundle b;
    	
    	// Only the two request codes started here are handled; any other result is ignored.
    	switch(requestCode) {
	    	case Constants.REQUEST_SHOW_FRIEND_ALBUMS:
	    		if( resultCode == RESULT_OK ){
	    			// own_album is switched before loading, so item clicks and the refresh button
	    			// target the friend list until my own albums are loaded again.
	    			own_album = false;
	    			// A RESULT_OK reply must carry extras, since getExtras is used without a null
	    			// check.
	    			b = data.getExtras();
	    			friend_id = b.getString("friend_id");
	    			friend_name = b.getString("friend_name");

	    			// load cached friend albums
	    	        String albums_json = Utils.loadJSON(this, friend_id + ".json");
	    	        
	    	        // constructs FacebookFriendAlbums object to hold albums information
			        friendAlbumObject = new FacebookFriendAlbums(albums_json, access_token);
			        // A cached file with albums is shown at once. No cache, or one with zero
			        // albums, leads to a network load, so a friend with no albums is fetched again
			        // each time they are picked.
			        if(friendAlbumObject.albumCount > 0){
				        friendAlbumAdapter = new FriendAlbumAdapter(this, friendAlbumObject);
				        listAlbums.setAdapter(friendAlbumAdapter);
				        action_menu_text_left.setText(friend_name + "'s Photo Albums");
			        }else{
			        	// load friend's albums from Facebook
			        	new LoadFriendAlbums().execute(friend_id);
			        }
	    		}
	    		break;
	    	case Constants.REQUEST_CREATE_ALBUM:
	    		if( resultCode == RESULT_OK ){
	    			// refresh own albums
	    			new LoadAlbums().execute();
	    		}
	    		break;
    	}
    }
    
    @Override
    public void onDestroy() {
    	// stop the background thread
    	try{
    		// When only friend albums or the message row were shown, userAlbumAdapter may be null;
    		// the exception is then swallowed so teardown still reaches super.onDestroy.
    		userAlbumAdapter.imageLoader.stopThread();
    	}catch(Exception e){
    		
    	}
    	
        // free up unmanaged resources
        userAlbumAdapter = null;
        friendAlbumAdapter = null;
    	// Detaching the adapter lets the list drop its references to album views and images before
    	// the activity goes away.
    	listAlbums.setAdapter(null);
        super.onDestroy(); 
     }
 	
}
