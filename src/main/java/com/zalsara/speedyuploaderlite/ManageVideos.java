/*
 * Shows the user's videos in a grid and opens a details popup for each one, either on tap or from
 * a long-press context menu. On creation it builds videoInfo from two cached JSON files when both
 * load, and otherwise starts FBGetVideos. FBGetVideos also runs on refresh, from the options menu,
 * and on return from the upload screen. On success it replaces videoInfo and the grid adapter and
 * rewrites both cache files. The grid and an error list share one slot, and switchAdapter picks
 * which is visible from videoInfo.videoCount, so videoInfo must be set before it is called.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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

import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookVideoInfo;

public class ManageVideos extends Activity {
	
	/**
	 * Created afresh by every FBGetVideos run and cancelled in its onPostExecute, so overlapping
	 * runs each overwrite this one shared field.
	 */
	private ProgressDialog progressBar;
	
	/**
	 * Both come from the intent extras: the token goes to every FacebookRequest and
	 * FacebookVideoInfo, and user_id is concatenated into the owner filter of the video query.
	 */
	private String access_token = null;
	private String user_id = null;
	
	private TextView action_menu_text_left;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	
	/**
	 * Both views sit in the same layout; the list only ever holds an ErrorListAdapter message,
	 * while the grid holds the videos.
	 */
	private ListView listVideos;
	private GridView gridVideos;
	
	/**
	 * Its parallel lists are indexed by grid position in both the tap handler and the context
	 * menu, and videoCount drives switchAdapter.
	 */
	private FacebookVideoInfo videoInfo;
	/**
	 * Stays null until a load yields at least one video; onDestroy reaches through it to stop the
	 * image loader thread.
	 */
	private VideoListAdapter videoAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Core.onActivityCreateSetTheme(this);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_manage_videos);
    	
    	// The activity must be started with extras; if getExtras() returns null, the next line
    	// throws.
    	Bundle b = this.getIntent().getExtras();
    	access_token = b.getString("access_token");
    	user_id = b.getString("user_id");
    	
    	// ActionBar
    	action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
    	action_menu_text_left.setText("Manage Videos");
    	btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
    	btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
    	btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction4.setOnClickListener(mActionUploadListener);
		btnAction5.setOnClickListener(mActionRefreshVideosListener);
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_upload));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));
		
		listVideos = (ListView) findViewById(R.id.listview_videos);
		gridVideos = (GridView) findViewById(R.id.gridview_videos);
		// Only the grid gets a context menu; a long press leads to onCreateContextMenu, and the
		// chosen item comes back to onContextItemSelected with the pressed position.
		registerForContextMenu(gridVideos);
		
		gridVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Create layout inflater
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				
				// Inflate the popup_video_details.xml file from the LayoutInflater into a view
				View layout = inflater.inflate(R.layout.popup_video_details, (ViewGroup) findViewById(R.id.popup_video_layout));
				TextView txtCaption = (TextView) layout.findViewById(R.id.popupVideoTitle);
				TextView txtCreated = (TextView) layout.findViewById(R.id.video_created);
				ImageView thumbnail = (ImageView) layout.findViewById(R.id.popupVideoImage);
				
				// A new loader is built on every tap, with the missing-video drawable as its
				// placeholder.
				ImageLoader imageLoader=new ImageLoader(ManageVideos.this, 50, R.drawable.stub_missing_video);
				
				// The grid position indexes videoThumbnails, videoTitles and
				// videoCreated in parallel, so all three lists must match the adapter's item
				// count.
				thumbnail.setTag(videoInfo.videoThumbnails.get(position));
				imageLoader.DisplayImage(videoInfo.videoThumbnails.get(position), ManageVideos.this, thumbnail);
				txtCaption.setText(videoInfo.videoTitles.get(position));
				txtCreated.setText(Utils.getCreatedTime(videoInfo.videoCreated.get(position)));
				
				// The Close button's listener is empty because the dialog closes itself when a
				// button is pressed.
				new AlertDialog.Builder(ManageVideos.this)
					.setTitle("Video Details")
					.setView(layout)
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.show();
			}
		});
		
		// The cache is used only when both files load; if either comes back null, the network
		// fetch below runs instead.
		String user_videos_json = Utils.loadJSON(this, "user_videos.json");
		String tagged_videos_json = Utils.loadJSON(this, "tagged_videos.json");
		
		// The order must match FBGetVideos' result: user videos at index 0 and tagged videos at
		// index 1, the same order used when saving the cache.
		String[] json_data = {user_videos_json, tagged_videos_json};
		
		if (user_videos_json != null && tagged_videos_json != null) {
			videoInfo = new FacebookVideoInfo(access_token, json_data);
			
			try {
			    // This cache path does not call switchAdapter on success, so the grid keeps
			    // whatever visibility the layout gives it.
			    if (videoInfo.videoCount > 0) {
			    	videoAdapter = new VideoListAdapter(ManageVideos.this, videoInfo);
					gridVideos.setAdapter(videoAdapter);
			    }
			    else {
			    	listVideos.setAdapter(
				    			new ErrorListAdapter(ManageVideos.this,
				    					             getResources().getString(R.string.error_message_no_videos_found)));
			    	switchAdapter(listVideos, gridVideos);
			    }
			} catch (Exception e) {
				listVideos.setAdapter(
		    			new ErrorListAdapter(ManageVideos.this,
	    					                 getResources().getString(R.string.error_message_no_videos_found)));
				switchAdapter(listVideos, gridVideos);
				e.printStackTrace();
			}
		}
		else {
			new FBGetVideos().execute();
		}
	}
    
    /**
     * The upload screen is started for a result; onActivityResult refetches the list when the
     * request code is 12.
     */
    private View.OnClickListener mActionUploadListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent newIntent = new Intent(ManageVideos.this, UploadVideos.class);
			startActivityForResult(newIntent, Constants.REQUEST_LIST_VIDEOS);
    	}
    };
    
    private View.OnClickListener mActionRefreshVideosListener = new View.OnClickListener() {
		public void onClick(View v) {
			new FBGetVideos().execute();
    	}
    };
    
    /**
     * Visibility follows videoInfo.videoCount, not which adapter was last set. For example, a
     * count of 0 shows the list and hides the grid, and a count of 3 does the reverse.
     */
    private void switchAdapter(ListView lv, GridView gv) {
    	if (videoInfo.videoCount > 0) {
    		lv.setVisibility(View.GONE);
    		gv.setVisibility(View.VISIBLE);
    	}
    	else {
    		lv.setVisibility(View.VISIBLE);
    		gv.setVisibility(View.GONE);
    	}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_videos, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, including ids this switch does not handle.
	    switch (item.getItemId()) {
	    case R.id.MENU_VIDEO_UPLOAD:
	    	Intent newIntent = new Intent(ManageVideos.this, UploadVideos.class);
	 		startActivityForResult(newIntent, Constants.REQUEST_LIST_VIDEOS);
	 		break;
	 	case R.id.MENU_VIDEO_REFRESH:
	 		new FBGetVideos().execute();
	 		break;
	 	}
	    return true;
	}
	    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the grid index of the long-pressed item and indexes the same parallel
		// lists as a tap.
		AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	 	boolean result=true;
	 	switch (item.getItemId()) {
	 	case Constants.MENU_VIDEO_WATCH:
	 		break;
	 	case Constants.MENU_VIDEO_DETAILS:
	 		// Create layout inflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			// Inflate the popup_video_details.xml file from the LayoutInflater into a view
			View layout = inflater.inflate(R.layout.popup_video_details, (ViewGroup) findViewById(R.id.popup_video_layout));
			TextView txtCaption = (TextView) layout.findViewById(R.id.popupVideoTitle);
			TextView txtCreated = (TextView) layout.findViewById(R.id.video_created);
			ImageView thumbnail = (ImageView) layout.findViewById(R.id.popupVideoImage);
			
			ImageLoader imageLoader=new ImageLoader(ManageVideos.this, 50, R.drawable.stub_missing_video);
			
			thumbnail.setTag(videoInfo.videoThumbnails.get(info.position));
			imageLoader.DisplayImage(videoInfo.videoThumbnails.get(info.position), ManageVideos.this, thumbnail);
			txtCaption.setText(videoInfo.videoTitles.get(info.position));
			txtCreated.setText(Utils.getCreatedTime(videoInfo.videoCreated.get(info.position)));
			
			new AlertDialog.Builder(ManageVideos.this)
				.setTitle("Video Details")
				.setView(layout)
				.setNegativeButton("Close",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
	            })
	            .show();
	 		break;
	 	default:
	 		// Any other id goes to the superclass, and its result is returned.
	 		result=super.onContextItemSelected(item);
	 	}
	 	return result;
	}
	    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Video");
		// This is the only item added, so Video Details is the one entry shown.
		menu.add(0, Constants.MENU_VIDEO_DETAILS, 0, "Video Details");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		  
		// Request code 12 triggers a refetch whatever the resultCode is, including when the user
		// backs out.
		switch (requestCode)  { 
		case 12:
			new FBGetVideos().execute();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// videoAdapter is null when no videos were loaded; the resulting exception is caught and
		// printed so teardown still reaches super.onDestroy().
		try {
			videoAdapter.imageLoader.stopThread();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		gridVideos.setAdapter(null);
		super.onDestroy();
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The
     * result is a two-element array in the same order as the cache files.
     */
    private class FBGetVideos extends AsyncTask<String, Integer, String[]> {
        @Override
        protected void onPreExecute() {
            progressBar = new ProgressDialog(ManageVideos.this);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setMessage("Loading Videos...");
            progressBar.setCancelable(true);
            progressBar.show();
        }
        @Override
        protected String[] doInBackground(String... params) {
        	// The two requests run one after the other on the worker thread. Element 0 is a
        	// method/fql.query on the video table filtered by owner equal to user_id, and element
        	// 1 is the Graph me/videos response.
        	FacebookRequest request = new FacebookRequest(access_token, "https://api.facebook.com/");
        	return new String[] {request.getData("method/fql.query?query=" +
        		    		                    "SELECT%20vid%2C%20owner%2C%20title%2C%20description%2C%20thumbnail_link%2Csrc%2Csrc_hq%2C" +
        		    		                    "created_time%2Cupdated_time%20FROM%20video" +
        		    		                    "%20WHERE%20owner=" + user_id + "&format=json&"),
        							    new FacebookRequest(access_token, "https://graph.facebook.com/").getData("me/videos?") };
        }
        @Override
        protected void onPostExecute(String[] result) {
            // videoInfo is replaced even when the fetch produced nothing, so switchAdapter below
            // sees the new count.
            videoInfo = new FacebookVideoInfo(access_token, result);
            
            try {
			    if (videoInfo.videoCount > 0) {
			    	videoAdapter = new VideoListAdapter(ManageVideos.this, videoInfo);
					gridVideos.setAdapter(videoAdapter);
					switchAdapter(listVideos, gridVideos);
					// Saved Cache data
					Utils.saveJSON(ManageVideos.this, "user_videos.json", result[0]);
					Utils.saveJSON(ManageVideos.this, "tagged_videos.json", result[1]);
			    }
			    else {
			    	listVideos.setAdapter(
				    			new ErrorListAdapter(ManageVideos.this,
				    					             getResources().getString(R.string.error_message_no_videos_found)));
			    	switchAdapter(listVideos, gridVideos);
			    }
			} catch (Exception e) {
				listVideos.setAdapter(
		    			new ErrorListAdapter(ManageVideos.this,
	    					                 getResources().getString(R.string.error_message_no_videos_found)));
				switchAdapter(listVideos, gridVideos);
				e.printStackTrace();
			}
            // This runs after every branch, including the caught exception, so the spinner always
            // closes.
            progressBar.cancel();
        }
    } 
}
