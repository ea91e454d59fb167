/*
 * Shows the photos of one Facebook album in a grid and offers actions on each photo. onCreate
 * first tries a cached JSON file named after the album id and fetches from the Graph API only when
 * none exists; a fetch that finds at least one photo is written back to that file. The parsed
 * FacebookPhotoInfo is held in photoInfo, and grid taps and context menu actions index its
 * parallel lists by grid position, so they work only after a load has set it. An album with no
 * photos swaps the grid for a list showing an error message. The upload button and menu open
 * UploadPhotos, refresh refetches, and sharing shortens the photo URL before opening a send
 * chooser.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPhotoInfo;
import com.zalsara.facebook.FacebookRequest;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class ManageAlbumsPhotos extends Activity 
{
	/**
	 * A non-null friendName marks a friend's album: it changes the title and hides the tag option
	 * in the context menu.
	 */
	private String access_token = null;
	private String currentAlbumId = null;
	private String friendName = null;

	private PhotoListAdapter photoAdapter;
	private GridView gridPhotos;
	private ProgressDialog progressBar;
	private ImageButton btnAction4, btnAction5;
	/**
	 * Set either from the cached file in onCreate or by FBGetPhotos.onPostExecute, and replaced on
	 * every refetch.
	 */
	private FacebookPhotoInfo photoInfo;
	private TextView action_menu_text_left;
	private ListView listPhotos;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Core.onActivityCreateSetTheme(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Both layouts must contain every view id looked up below.
        if (Core.IS_FULL_VERSION(this)) {
        	
        	setContentView(R.layout.dialog_manage_albums_view);
        	
        } else {
        	
        	setContentView(R.layout.dialog_manage_albums_view_lite);
        	
        }
       
        Bundle b = getIntent().getExtras();
        access_token = b.getString("access_token");
		currentAlbumId = b.getString("album_object_id");
		friendName = b.getString("friend_name");
		
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		
		if (friendName != null)
		{
			action_menu_text_left.setText(friendName + "\'s " + "Album: " + b.getString("album_name"));
		}
		else
		{
			action_menu_text_left.setText("Viewing Album: " + b.getString("album_name"));
		}
		
        gridPhotos = (GridView) findViewById(R.id.gridview_album_photos);
        listPhotos = (ListView) findViewById( R.id.listview_album_photos );
        
        btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
        btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
        
        btnAction4.setVisibility(View.VISIBLE);
        btnAction5.setVisibility(View.VISIBLE);
        
        btnAction4.setOnClickListener(mActionUploadListener);
        btnAction5.setOnClickListener(mActionRefreshPhotosListener);
        
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_upload));
        btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));
        
        // Long-pressing a grid cell then calls onCreateContextMenu, and the cell's position
        // reaches onContextItemSelected through the menu info.
        registerForContextMenu(gridPhotos);
        
		gridPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position indexes the parallel lists in photoInfo, so all of them must share one
				// ordering.
				Intent newIntent = new Intent( ManageAlbumsPhotos.this, PhotoViewer.class );
				Bundle b = new Bundle();
				b.putStringArrayList( "photo_urls", photoInfo.photoUrls );
				b.putStringArrayList( "photo_thumbnail_urls", photoInfo.photoThumbnails );
				b.putStringArrayList( "photo_captions", photoInfo.photoCaptions );
				b.putStringArrayList( "photo_tags", photoInfo.photoTags );
				b.putInt( "photo_index", position );
				// The tapped photo's thumbnail URL is passed on its own as well as inside the full
				// list.
				b.putString( "thumbnail_url", photoInfo.photoThumbnails.get(position) );
				newIntent.putExtras(b);
				startActivity(newIntent);
				
			}
			
		});
		
			// retrieve from local device
			String json = Utils.loadJSON(this, currentAlbumId + ".json");
			
			// No cached file means a network fetch; a cached file is parsed without going online.
			if (json == null)
			{
				new FBGetPhotos().execute();
			}
			else
			{
				photoInfo = new FacebookPhotoInfo(access_token, json);
				
				if (photoInfo.photoCount > 0)
		        {
		        	photoAdapter = new PhotoListAdapter(ManageAlbumsPhotos.this, photoInfo);
		        	gridPhotos.setAdapter(photoAdapter);
		        }
		        else
		        {
		        	listPhotos.setAdapter(new ErrorListAdapter(ManageAlbumsPhotos.this, getResources().getString(R.string.error_message_no_photos_found)));
		        	// With a count of zero this shows the error list and hides the grid.
		        	switchAdapter(photoInfo.photoCount, listPhotos, gridPhotos);
		        }
			}
        
    }
	
	/**
	 * Exactly one of the two views is visible afterwards: the grid for a positive count, the list
	 * otherwise.
	 */
	private void switchAdapter(int itemCount, ListView lv, GridView gv)
	{
		if (itemCount > 0)
		{
			lv.setVisibility( View.GONE );
			gv.setVisibility( View.VISIBLE );
		}
		else
		{
			lv.setVisibility( View.VISIBLE );
			gv.setVisibility( View.GONE );
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_photos, menu);
        // Returning true makes the inflated menu show.
        return true;
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	Intent newIntent;
    	
        switch (item.getItemId()) {
            case R.id.MENU_PHOTO_UPLOAD:
            	
            	// remember this album as the last album used
				newIntent = new Intent( ManageAlbumsPhotos.this, UploadPhotos.class );
				// commit() writes synchronously, so the value is stored
				// before the upload screen starts.
				SharedPreferences settings = this.getSharedPreferences( "Speedy Uploader Lite", MODE_PRIVATE );
				SharedPreferences.Editor editor = settings.edit();
				editor.putString( "last_album_object_id", currentAlbumId );
				editor.commit();
				startActivity(newIntent);
            	
                break;
            case R.id.MENU_PHOTO_REFRESH:
            	new FBGetPhotos().execute();
                break;
        }
        
        // Returns true for every item, handled or not.
        return true;
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		// info.position is the grid position of the long-pressed photo and indexes each list in
		// photoInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Intent newIntent;
		
		switch (item.getItemId()) {
		
			case Constants.MENU_PHOTO_VIEW:
		    	
		    	newIntent = new Intent( ManageAlbumsPhotos.this, PhotoViewer.class );
				Bundle b = new Bundle();
				b.putString( "image_url", photoInfo.photoUrls.get(info.position) );
				newIntent.putExtras(b);
				startActivity(newIntent);
				handled = true;
		    	break;
		    	
		    case Constants.MENU_PHOTO_ADD_TAG:
		    	
		    	newIntent = new Intent( ManageAlbumsPhotos.this, PhotoAddTagExisting.class );
				b = new Bundle();
				b.putString("access_token", access_token);
				b.putString( "image_url", photoInfo.photoUrls.get(info.position) );
				b.putString( "photo_id", photoInfo.photoIDs.get(info.position) );
				// The tag screen gets the photo's current tags so it can work from them.
				b.putString( "photo_tags", photoInfo.photoTags.get(info.position) );
				newIntent.putExtras(b);
				// Its result comes back in onActivityResult, where RESULT_OK triggers a refetch.
				startActivityForResult(newIntent, Constants.REQUEST_PHOTO_ADD_TAG);
				
				handled = true;
		    	break;
		    	
		    case Constants.MENU_PHOTO_DETAILS:
		    	
		    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    	// The popup layout is inflated fresh each time the details item is picked.
		    	View layout = inflater.inflate(R.layout.popup_photo_details, (ViewGroup) findViewById(R.id.popup_photo_layout));
		    
	    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		
		    	//build the layout and show the dialog
		    	TextView txtCaption = (TextView) layout.findViewById( R.id.popupPhotoTitle );
		    	TextView txtCreated = (TextView) layout.findViewById( R.id.photo_created );
		    	
		    	ImageView thumbnail = (ImageView) layout.findViewById( R.id.popupPhotoImage );
		    	
		    	ImageLoader imageLoader = new ImageLoader(this, Constants.THUMBNAIL_LIST, R.drawable.stub_missing_photo);
		    	
				thumbnail.setTag( photoInfo.photoThumbnails.get(info.position) );
				imageLoader.DisplayImage( photoInfo.photoThumbnails.get(info.position), this, thumbnail );
				txtCaption.setText( photoInfo.photoCaptions.get(info.position) );
				// The raw created value is formatted by Utils.getCreatedTime before display.
				txtCreated.setText( Utils.getCreatedTime(photoInfo.photoCreated.get(info.position)) );
		    	
		    	builder
		    		.setTitle("Photo Details")
		    		.setView(layout)
		    		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) { }
		    		})
		    	.show();
		    	handled = true;
		    	break;
		    case Constants.MENU_PHOTO_SHARE:
		    	
		    	// The full-size photo URL, not the thumbnail, is shortened and shared.
		    	new FBShortenUrl().execute(photoInfo.photoUrls.get(info.position));
		    	handled = true;
		    	break;
		    default:
		    	// Unknown ids are left to the default handling.
		    	handled = super.onContextItemSelected(item);
		}
		
		return handled;
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	
		super.onCreateContextMenu(menu, v, menuInfo);
        
        menu.setHeaderTitle("Photo");
        
        // Tagging is offered only for the user's own albums.
        if (friendName == null) {
        	
        	menu.add(0, Constants.MENU_PHOTO_ADD_TAG, 0, "Tag This Photo");
        }
        
        menu.add(0, Constants.MENU_PHOTO_DETAILS, 0, "Photo Details");
        menu.add(0, Constants.MENU_PHOTO_SHARE, 0, "Share This Photo");
        
        
	}
	
    private View.OnClickListener mActionUploadListener = new View.OnClickListener() {
         
    	public void onClick( View v ) {
    		// Unlike the upload menu item, this does not store the album as the last one used.
    		Intent newIntent = new Intent( ManageAlbumsPhotos.this, UploadPhotos.class );
    		startActivity(newIntent);
        }
         
    };
    
   private View.OnClickListener mActionRefreshPhotosListener = new View.OnClickListener() {
         
    	public void onClick( View v ) {
    		
    		new FBGetPhotos().execute();
            
        }
         
    };

	
	private class FBGetPhotos extends AsyncTask<String, Integer, String> 
	{

        @Override
        protected void onPreExecute() {
        	progressBar = new ProgressDialog( ManageAlbumsPhotos.this );
        	progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressBar.setMessage("Loading Photos...");
        	// This dialog can be cancelled, unlike the create and share dialogs.
        	progressBar.setCancelable( true );
        	progressBar.show();
        }
		
		@Override
		protected String doInBackground( String... params ) 
		{
			FacebookRequest request = new FacebookRequest( access_token, "https://graph.facebook.com/" );
			// Asks for up to 200 photos in one request.
			return request.getData(currentAlbumId + "/photos?limit=200&");
		}
		
		protected void onPostExecute(String result) 
		{
			// photoCount of the parsed reply decides between grid and error list.
			photoInfo = new FacebookPhotoInfo( access_token, result );
			
			if (photoInfo.photoCount > 0)
			{
				photoAdapter = new PhotoListAdapter( ManageAlbumsPhotos.this, photoInfo );
				gridPhotos.setAdapter(photoAdapter);
				// The cache is written only when photos were found, so an empty reply is never
				// cached and the next open fetches again.
				switchAdapter(photoInfo.photoCount, listPhotos, gridPhotos);
				
				// Save this to disk
				Utils.saveJSON(ManageAlbumsPhotos.this, currentAlbumId + ".json", result);
			}
			else
			{
				listPhotos.setAdapter(new ErrorListAdapter(ManageAlbumsPhotos.this, getResources().getString(R.string.error_message_no_photos_found)));
				switchAdapter(photoInfo.photoCount, listPhotos, gridPhotos);
			}
			
			// The dialog closes after the views are updated.
			progressBar.cancel();
		}
 
	}
	
	private class FBShortenUrl extends AsyncTask<String, Integer, String>
	{
		
		@Override
        protected void onPreExecute() {
        	progressBar = new ProgressDialog( ManageAlbumsPhotos.this );
        	progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressBar.setMessage("Shortening URL for photo...");
        	progressBar.setCancelable( false );
        	progressBar.show();
        }

		@Override
		protected String doInBackground(String... params) {
		
			String result = null;
			InputStream is = null;
			
			try {
				// The photo URL is URL-encoded as UTF-8 and txt format is asked for, so the reply
				// body is used directly as the short link.
				URL bitly = new URL("http://api.bit.ly/v3/shorten?login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&longUrl=" + URLEncoder.encode(params[0], "UTF-8") + "&format=txt");
		
	            URLConnection connection = bitly.openConnection();
	            
	            is = connection.getInputStream();
	    		BufferedInputStream bis = new BufferedInputStream(is);
	    		// 50 is only the starting capacity; the buffer grows as bytes are appended.
	    		ByteArrayBuffer baf = new ByteArrayBuffer(50);
	    		int current;
	    		
	    		// Reads one byte at a time until the stream returns -1 at its end.
	    		while (true) 
	    		{
	    			current = bis.read();
	    			if (current == -1)
	    				break;
	    			baf.append((byte) current);
	    		}
	    		
	    		// Bytes are decoded with the platform's default charset.
	    		result = new String(baf.toByteArray());
	    		
			} catch (Exception e) {
			} finally {
				// The connection's stream is closed whether or not the read got through.
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
			}
			
			// Any exception above leaves result null, which onPostExecute turns into an error
			// toast.
			return result;

		}
		
		protected void onPostExecute(String result) 
		{
			if (result != null)
			{
				Intent intent=new Intent(android.content.Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				
				intent.putExtra(Intent.EXTRA_SUBJECT, "Check out my Photo from Facebook!");
				// The shared text is the short link followed by a line naming the app.
				intent.putExtra(Intent.EXTRA_TEXT, result + "\n\nSpeedy Uploader for Android");
				ManageAlbumsPhotos.this.startActivity(Intent.createChooser(intent, "Share This Photo"));
			}
			else
			{
				// No short link came back, so the share cannot go ahead.
				Toast.makeText(ManageAlbumsPhotos.this, "Unable to share the photo. Please try again", Toast.LENGTH_SHORT).show();
			}
			// The dialog closes on both outcomes.
			progressBar.dismiss();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode)
		{
			// Request code 12 refetches whatever the result code is.
			case 12:
				
				new FBGetPhotos().execute();
				
				break;
			case Constants.REQUEST_PHOTO_ADD_TAG:
				
				if (resultCode == RESULT_OK)
				{
					new FBGetPhotos().execute();
				}
			break;
		}
	
	}
	
	@Override
	public void onDestroy() {
        
		try {
			// photoAdapter stays null when no photos were loaded; that exception and any other are
			// ignored so super.onDestroy still runs.
			if (photoAdapter.imageLoader != null)
			{
				photoAdapter.imageLoader.stopThread();
			}
        }
        catch (Exception e) {
        }
        
        super.onDestroy();
	}
	
		
}
