/*
 * Shows one Facebook page's albums in a list and lets the user open, inspect or create them.
 * onCreate reads the page id, name and page token from the launching intent, and the user token
 * and a refresh flag from shared preferences. It then fills the list from a cached
 * "<page_id>.json" file, or runs LoadPageAlbums when the flag is set or no cache exists.
 * LoadPageAlbums queries the server off the main thread, rebuilds pageAlbumObject, swaps the
 * adapter, caches the response and clears the flag. The click, context-menu and details handlers
 * index pageAlbumObject's parallel lists by row position, so the adapter's rows must follow those
 * lists' order.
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

import com.zalsara.facebook.FacebookPageSingleAlbum;
import com.zalsara.facebook.FacebookRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ManagePageAlbums extends Activity
{
	private PageAlbumAdapter pageAlbumAdapter;
	/**
	 * Parsed albums of the page, replaced on every load; the row handlers read its lists by
	 * position.
	 */
	private FacebookPageSingleAlbum pageAlbumObject;
	private ListView listAlbums;

	/**
	 * User token from shared preferences; page_access_token below comes from the launching intent
	 * instead.
	 */
	private String access_token = null;
	private String page_access_token = null;
	private String user_id = null;
	private String page_name = "";
	private String page_id = null;
	private ProgressDialog progressBar;
	/**
	 * When true, onCreate ignores the cache and reloads from the server; LoadPageAlbums writes it
	 * back as false only after a load that finds albums.
	 */
	private boolean refresh_album = false;

	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private TextView action_menu_text_left;

	/**
	 * Creates an album under this page, passing the page token and id; onActivityResult reloads
	 * the list when creation returns RESULT_OK.
	 */
	private View.OnClickListener mActionCreateAlbumListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			Intent newIntent = new Intent(ManagePageAlbums.this, ManageAlbumsCreate.class);
			Bundle b = new Bundle();
			b.putString("access_token", page_access_token);
			b.putString("page_id", page_id);
			b.putBoolean("page_album", true);
			newIntent.putExtras(b);
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
		} 
	};
	private View.OnClickListener mActionRefreshAlbumListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			new LoadPageAlbums().execute();
		}
	};
	   
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);

		// Must run before setContentView, which is why it comes before the layout choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Core.IS_FULL_VERSION(this)) {
			setContentView(R.layout.dialog_manage_albums);
		} else {
			setContentView(R.layout.dialog_manage_albums_lite);
		}
		
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
		refresh_album = settings.getBoolean("refresh_album", false);
		access_token = settings.getString("access_token", null);
		
		// The extras must hold page_id, since it names both the cache file and the query owner.
		Bundle b = getIntent().getExtras();
		user_id = b.getString("user_id");
		page_id = b.getString("page_id");
		page_name = b.getString("page_name");
		page_access_token = b.getString("page_access_token");
		
		//set the top action bar
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		// Falls back to a generic title when no page name was passed.
		if(page_name == null || page_name.length() == 0){
			action_menu_text_left.setText("Page Albums");
		} else {
			action_menu_text_left.setText(page_name + " Albums");
		}
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction4.setOnClickListener(mActionCreateAlbumListener);
		btnAction5.setOnClickListener(mActionRefreshAlbumListener);
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_new_album));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));
		//end action bar
		
		listAlbums = (ListView)findViewById(R.id.listview_albums);
		listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// The no-albums row holds no album to open.
    			if(parent.getAdapter() instanceof ErrorListAdapter) {
    				return;
    			}
    			Intent newIntent = new Intent(ManagePageAlbums.this, ManageAlbumsPhotos.class);
    			Bundle b = new Bundle();
    			// The user token goes as access_token and the page token is passed separately.
    			b.putString("access_token", access_token);
    			b.putString("user_id", user_id);
    			b.putString("album_object_id", pageAlbumObject.albumObjectIds.get(position));
    			b.putString("album_name", pageAlbumObject.albumNames.get(position));
    			b.putString("page_access_token", page_access_token);
    			newIntent.putExtras(b);
    			startActivity(newIntent);
            }
        });
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listAlbums);
		
		//load album list and json
		if(refresh_album){
			//refresh requested, reload from the server
			if(Utils.isConnected(ManagePageAlbums.this)) {
				new LoadPageAlbums().execute();
			} else {
				Toast.makeText(this, R.string.error_message_no_internet, Toast.LENGTH_SHORT).show();
			}
		} else {
			// For example, page_id "123" is cached as "123.json".
			String albums_json = Utils.loadJSON(ManagePageAlbums.this, page_id + ".json");
			if(albums_json == null){
				new LoadPageAlbums().execute();
			} else {
				pageAlbumObject = new FacebookPageSingleAlbum(albums_json, access_token);
				// With zero albums a single ErrorListAdapter row is shown, which the click and
				// context-menu handlers ignore.
				if(pageAlbumObject.albumCount > 0){
					pageAlbumAdapter = new PageAlbumAdapter(this, pageAlbumObject);
					listAlbums.setAdapter(pageAlbumAdapter);
				} else {
					listAlbums.setAdapter(new ErrorListAdapter(this, getResources().getString(R.string.error_message_no_albums_found)));
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
    	// Every item returns true; this create path passes only the user token, with no page id.
    	switch(item.getItemId()){
	    	case R.id.MENU_ALBUM_CREATE:
	    		Intent newIntent = new Intent(this, ManageAlbumsCreate.class);
				Bundle b = new Bundle();
				b.putString("access_token", access_token);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
	            break;
	    	case R.id.MENU_ALBUM_REFRESH:
	    		new LoadPageAlbums().execute();
	    		break;
    	}
    	return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // info.position is the long-pressed row and indexes pageAlbumObject's lists.
	  AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
	  // The no-albums row holds no album, so it gets no menu.
	  if(listAlbums.getAdapter() instanceof ErrorListAdapter) {
		  return;
	  }
	  
	  String albumTitle = pageAlbumObject.albumNames.get(info.position);

	  menu.setHeaderTitle(albumTitle);
	  menu.add(0, Constants.MENU_PHOTO_UPLOAD, 0, "Upload Photo");
	  menu.add(0, Constants.MENU_ALBUM_DETAILS, 0, "Album Details");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	  
		boolean handled = false;

		switch (item.getItemId()) {
	        case Constants.MENU_PHOTO_UPLOAD:
	        	Intent newIntent = new Intent(this, UploadPhotos.class);
				startActivity(newIntent);
				handled = true;
	        	break;
	        case Constants.MENU_ALBUM_DETAILS:
	            //inflate custom dialog for album details
	    		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    		// Builds the details view that the dialog below shows.
	    		View layout = inflater.inflate(R.layout.popup_album_details, (ViewGroup) findViewById(R.id.popup_album_layout));
	    		
	    		TextView txtTitle = (TextView) layout.findViewById(R.id.popupAlbumTitle);
	    		TextView txtCreated = (TextView) layout.findViewById(R.id.album_created);
	    		TextView txtDescription = (TextView) layout.findViewById(R.id.album_description);
	    		TextView txtLocation = (TextView) layout.findViewById(R.id.album_location);
	    		ImageView thumbnail = (ImageView) layout.findViewById(R.id.popupAlbumImage);
	    		
	    		// The stub image is shown until the thumbnail arrives.
	    		ImageLoader imageLoader=new ImageLoader(this, Constants.THUMBNAIL_LIST, R.drawable.stub_missing_photo); //Set stub image for slower connections
	    		// The tag holds the same thumbnail URL that DisplayImage receives for this view.
	    		thumbnail.setTag(pageAlbumObject.albumThumbnails.get(info.position));
	    		imageLoader.DisplayImage(pageAlbumObject.albumThumbnails.get(info.position), this, thumbnail);
	    		
	    		txtTitle.setText(pageAlbumObject.albumNames.get(info.position));
	    		txtDescription.setText(pageAlbumObject.albumDescriptions.get(info.position));
	    		txtLocation.setText(pageAlbumObject.albumLocations.get(info.position));
	    		txtCreated.setText(Utils.getCreatedTime(pageAlbumObject.albumCreated.get(info.position)));
	    		
	    		new AlertDialog.Builder(this).setTitle("Album Details")
	    			.setView(layout)
	    	        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	    	            // Empty on purpose; the Close button only dismisses the dialog.
	    	            public void onClick(DialogInterface dialog, int whichButton) {
	    	            	
	    	            }
	    	        }).show();
	            handled = true;
		        break;
		}

		// Items not handled here go to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful create triggers a reload; a cancelled create leaves the list as it is.
		switch(requestCode) {
		case Constants.REQUEST_CREATE_ALBUM:
			if(resultCode == RESULT_OK) {
				new LoadPageAlbums().execute();
			}
		}
	}
	
	/**
	 * Fetches the page's albums and replaces the list; onPreExecute and onPostExecute run on the
	 * main thread and doInBackground off it.
	 */
	private class LoadPageAlbums extends AsyncTask<String, Integer, String> {
		
		protected void onPreExecute() {
			// Each run creates a new dialog in the shared progressBar field, which onPostExecute
			// later cancels.
			progressBar = new ProgressDialog(ManagePageAlbums.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Refreshing Albums...");
			// Cancelling the dialog does not stop the task; the list still updates when it
			// finishes.
			progressBar.setCancelable(true);
			progressBar.show();
		}

		protected String doInBackground(String... albums) {
			
			// Uses the user token, not the page token, against the legacy REST endpoint.
			FacebookRequest query = new FacebookRequest(access_token, "https://api.facebook.com/");

			List<NameValuePair> args = new ArrayList<NameValuePair>();
			// Selects albums whose owner equals page_id, appended to the query text unquoted.
			args.add(new BasicNameValuePair("query", "SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=" + page_id));

			return query.postData("method/fql.query&format=json&", args);
		}

		protected void onPostExecute(String result) {
			pageAlbumObject = new FacebookPageSingleAlbum(result, access_token);
			// The cached JSON of each album, "<object id>.json", is deleted on every reload.
			for(String albumObjectId : pageAlbumObject.albumObjectIds){
				Utils.deleteJSON(ManagePageAlbums.this, false, albumObjectId + ".json");
			}
			if(pageAlbumObject.albumCount > 0){
				pageAlbumAdapter = new PageAlbumAdapter(ManagePageAlbums.this, pageAlbumObject);
				listAlbums.setAdapter(pageAlbumAdapter);
				//Save JSON for faster loads
				Utils.saveJSON(ManagePageAlbums.this, page_id + ".json", result);
				
				SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("refresh_album", false);
				// commit writes the flag synchronously before the dialog closes.
				editor.commit();
				
			} else {
				listAlbums.setAdapter(new ErrorListAdapter(ManagePageAlbums.this, getResources().getString(R.string.error_message_no_albums_found)));
			}
			progressBar.cancel();
		}
	}

	@Override
	public void onDestroy() {
		// pageAlbumAdapter is null when no albums were ever loaded; the catch absorbs that as well
		// as any stopThread failure.
		try {
			pageAlbumAdapter.imageLoader.stopThread();
		} catch(Exception e) {}
		pageAlbumAdapter = null;
		// Detaching the adapter lets the list drop its rows before the activity goes away.
		listAlbums.setAdapter(null);
		super.onDestroy();
	}
}
