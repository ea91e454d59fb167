/*
 * Lists videos queued in the local database, lets the user add them from the system video picker,
 * edit or remove them, and hands the whole queue to the upload service. onCreate reads the saved
 * access token, user id and upload limits from shared preferences, fetching the limits in the
 * background when none are saved, then binds a database cursor to the list. Activity results feed
 * back into that cursor: a picked video is inserted and opened in the editor, and a return from
 * the editor requeries the list. A data-set observer on the cursor keeps the upload, remove and
 * select-all buttons in step with whether rows and selections exist.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPageInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookVideoLimitInfo;

import java.io.File;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UploadVideos extends Activity {
    
	private TextView action_menu_text_left;
	private ImageButton btnAction1;
	private ImageButton btnAction2;
	private ImageButton btnAction3;
	private ImageButton btnAction4;
	private ListView videoList;
	private Database videoQuery;
	private VideosCursorAdapter videoAdapter;
	private Cursor videoCursor;
	private Drawable mDrawableSelectAll;
	private Drawable mDrawableSelectNone;
	private long selectedVideoId;
	private TextView txtLimit;
	/**
	 * Cached upload limits; both stay 0 until read from preferences or filled in by FBGetLimit,
	 * and the adapter receives the values they hold when it is built in onCreate.
	 */
	private int video_size = 0;
	private int video_length = 0;
	private String accessToken = null;
	private String user_id = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Core.onActivityCreateSetTheme(this);	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if(Core.IS_FULL_VERSION(this))
        	setContentView(R.layout.dialog_upload_videos);
        else
        	setContentView(R.layout.dialog_upload_videos_lite);
        
        mDrawableSelectAll = getResources().getDrawable(R.drawable.btn_action_select_all);
        mDrawableSelectNone = getResources().getDrawable(R.drawable.btn_action_select_none);
        
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
        action_menu_text_left.setText("Upload Videos");
        btnAction1 = (ImageButton) findViewById(R.id.action_menu_button_1);
        btnAction2 = (ImageButton) findViewById(R.id.action_menu_button_2);
        btnAction3 = (ImageButton) findViewById(R.id.action_menu_button_3);
        btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
        
        btnAction1.setVisibility(View.VISIBLE);
        btnAction2.setVisibility(View.VISIBLE);
        btnAction3.setVisibility(View.VISIBLE);
        btnAction4.setVisibility(View.VISIBLE);
        // Remove starts disabled because nothing is selected yet; the selection listener and
        // mDataObserver enable it later.
        btnAction3.setEnabled(false);
       
        txtLimit = (TextView) findViewById(R.id.text_video_upload_limit);
        
        // The preferences name must match the one FBGetLimit writes to, or the cached limits would
        // never be found on the next launch.
        SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
        accessToken = settings.getString("access_token", null);
        user_id = settings.getString("user_id", null);
        video_size = settings.getInt("video_size", 0);
        video_length = settings.getInt("video_length", 0);

        // Both limits still at their default of 0 means nothing has been cached yet, so the limits
        // are fetched, but only when a connection exists; otherwise the label keeps its layout
        // text.
        if((video_size==0) && (video_length==0)) {
        	if(Utils.isConnected(this)) {
        		new FBGetLimit().execute();
        	}
        }
        else {
        	// 104857600 bytes is 100 × 1024 × 1024, so any cached size up to that shows the
        	// smaller limit message and anything larger shows the 1GB one.
        	if(video_size<=104857600)
        		txtLimit.setText("Your videos cannot exceed 100MB in size or 2 minutes in length.");
        	else if(video_size>104857600)
        		txtLimit.setText("Your videos cannot exceed 1GB in size or 20 minutes in length.");
        }
        
		videoQuery = new Database(this);
	    videoQuery.open();
	    
		videoList = (ListView) findViewById(R.id.listview_videos);
		registerForContextMenu(videoList);
		
		videoList.setOnItemClickListener(new OnItemClickListener() {
			@Override
        	public void onItemClick(AdapterView parent, View v, int position, long id) {
        		// The row id of the tapped item is what the edit screen receives as video_id, so
        		// it can load that database row.
        		selectedVideoId = parent.getItemIdAtPosition(position);

        		Intent newIntent = new Intent(UploadVideos.this, VideoEdit.class);
        		Bundle b = new Bundle();
        		b.putString("access_token", accessToken);
        		b.putLong("video_id", selectedVideoId);
        		newIntent.putExtras(b);
        		startActivityForResult(newIntent, Constants.REQUEST_EDIT_VIDEO);
        	}
		});
		
		btnAction2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked video comes back in onActivityResult under REQUEST_PICK_VIDEO.
                Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
        		videoPickerIntent.setType("video/*");
        		try {
        			startActivityForResult(videoPickerIntent, Constants.REQUEST_PICK_VIDEO);
        		} catch (ActivityNotFoundException ex) {
        			Toast.makeText(getApplicationContext(), "Could not load video picker. Please email support", Toast.LENGTH_SHORT).show();
        		}
            }
        });
		
		// upload all queued videos here
        btnAction1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(Utils.isConnected(UploadVideos.this)) {		// Verify a connection exists
            		
            		ArrayList<UploadVideoItem> videoItems = new ArrayList<UploadVideoItem>();
            		// Page data is read from the saved pages.json so that videos owned by a page
            		// can be given that page's access token instead of the user's.
            		FacebookPageInfo pageInfo = new FacebookPageInfo(accessToken, Utils.loadJSON(UploadVideos.this, "pages.json"));
            		
	                Cursor mCursor = videoQuery.getAllVideos();
	        		startManagingCursor(mCursor);
	        		
	        		// An empty queue leaves the database and the service untouched and only shows
	        		// a message.
	        		if(mCursor.getCount()>0) {	// Verify videos exist
	        			
	        			for (int i = 0; i < mCursor.getCount(); i++) {
					        mCursor.moveToPosition(i);
					        
					        // Videos owned by the signed-in user carry the user's token; any other
					        // owner id is looked up in the page id list and takes the token at the
					        // same index in the page token list, so those two lists must stay
					        // parallel.
					        if(user_id.equals(mCursor.getString(mCursor.getColumnIndex("video_owner_id")))) {
						        videoItems.add(new UploadVideoItem(
						        		mCursor.getInt(mCursor.getColumnIndex("_id")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_path")),
						        		mCursor.getString(mCursor.getColumnIndex("video_title")),
						        		mCursor.getString(mCursor.getColumnIndex("video_description")),
						        		mCursor.getString(mCursor.getColumnIndex("video_tags")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_length")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_size")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_privacy")), 
						        		mCursor.getInt(mCursor.getColumnIndex("video_upload_location")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_owner_id")),
						        		accessToken));
					        }
					        else {
					        	int pos = Utils.getOwnerPositionFromId(pageInfo.accountIDs, mCursor.getString(mCursor.getColumnIndex("video_owner_id")));
					        	videoItems.add(new UploadVideoItem(
						        		mCursor.getInt(mCursor.getColumnIndex("_id")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_path")),
						        		mCursor.getString(mCursor.getColumnIndex("video_title")),
						        		mCursor.getString(mCursor.getColumnIndex("video_description")),
						        		mCursor.getString(mCursor.getColumnIndex("video_tags")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_length")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_size")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_privacy")), 
						        		mCursor.getInt(mCursor.getColumnIndex("video_upload_location")), 
						        		mCursor.getString(mCursor.getColumnIndex("video_owner_id")),
						        		pageInfo.accountAccessTokens.get(pos)));
					        }
				        }
	        			
	        			// The items travel to the service as a parcelable list, relying on
	        			// UploadVideoItem's matching write and read order.
	        			Intent intent = new Intent(UploadVideos.this, UploadService.class);
			    		Bundle b = new Bundle();
			    		b.putInt("upload_type", Constants.UPLOAD_VIDEO);
			    		b.putParcelableArrayList("data", videoItems);
			    		intent.putExtras(b);
	        			
	        			// The queue is cleared as soon as its rows have been copied into
	        			// videoItems; the requery then empties the list, and mDataObserver
	        			// disables the buttons.
	        			videoQuery.removeAllVideos();
						videoAdapter.getCursor().requery();
	        			UploadServiceManager.sendUploadWork(UploadVideos.this, intent);
	        			Toast.makeText(UploadVideos.this, R.string.notification_service_started, Toast.LENGTH_SHORT).show();
	        		}
	        		else {
	        			Toast.makeText(UploadVideos.this, R.string.error_message_no_videos, Toast.LENGTH_SHORT).show();
	        		}
	        	}
            	else {
            		Toast.makeText(UploadVideos.this, R.string.error_message_no_internet, Toast.LENGTH_SHORT).show();
            	}
            }
		});
		
		btnAction3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UploadVideos.this);
				dialogBuilder.setTitle("Action");
				dialogBuilder.setMessage("Remove selected videos?");
				dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Selections hold the row ids of checked items, each removed from the
						// database one by one before the list is requeried once.
						ArrayList<Integer> selection = videoAdapter.getSelections();
						
						if(selection.size() > 0) {
							for(int i=0; i<selection.size(); i++) {
								videoQuery.removeVideo(selection.get(i).intValue());
							}
							
							// Selection is cleared before the requery so that mDataObserver, which
							// runs on the requery, does not re-enable Remove for ids that no
							// longer exist.
							videoAdapter.resetSelection();
							videoAdapter.getCursor().requery();
						}
						else {
							return;
						}
					}
				});
				dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
				AlertDialog actionDialog = dialogBuilder.create();
				actionDialog.show();
			}
		});
		
		btnAction4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { 
            	
            	// selectAll toggles the adapter's selection state, and the icon is swapped to
            	// match the state the adapter reports afterwards.
            	videoAdapter.selectAll();
        		videoList.invalidateViews();
        		
        		if(videoAdapter.getSelectedState())
        			btnAction4.setImageDrawable(mDrawableSelectAll);
        		else
        			btnAction4.setImageDrawable(mDrawableSelectNone);
            }
        });
		
		// This cursor drives the list and is separate from the one opened for uploading; the
		// observer registered on it fires on each requery made through the adapter.
		videoCursor = videoQuery.getAllVideos();
		startManagingCursor(videoCursor);
		videoCursor.registerDataSetObserver(mDataObserver);
		
		videoAdapter = new VideosCursorAdapter(this, this, R.layout.dialog_upload_videos_list_items, videoCursor,
				new String[] {"video_path", "video_title", "video_description", "video_length", "video_size"},				
				new int[] {R.id.imageview_video_thumbnail, R.id.textview_video_title, R.id.textview_video_description, R.id.text_video_length, R.id.text_video_size},
				video_length, video_size);
		
		// Sets the starting button state from the first query; later changes are handled by
		// mDataObserver.
		if(videoAdapter.getCursor().getCount()>0) {
			btnAction1.setEnabled(true);
			btnAction4.setEnabled(true);
		}
		else {
			btnAction1.setEnabled(false);
			btnAction4.setEnabled(false);
		}
		
		videoList.setAdapter(videoAdapter);
        
        // Remove is enabled only while the adapter reports at least one selected item.
        videoAdapter.setOnVideoSelected(new ISelectionListener() {

			@Override
			public void onSelectedListener(boolean selected)
			{
				if(selected) {
					btnAction3.setEnabled(true);
				}
				else {
					btnAction3.setEnabled(false);
				}
			}
        });
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("Action");
		menu.add(0, Constants.MENU_VIDEO_EDIT, 0, "Edit Video Details");
		menu.add(0, Constants.MENU_VIDEO_REMOVE, 0, "Remove Video");
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	
		// info.id is the database row id of the long-pressed list item, used for both actions
		// below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()) {
			case Constants.MENU_VIDEO_EDIT:			
				Intent newIntent = new Intent(this, VideoEdit.class);
        		Bundle b = new Bundle();
        		b.putString("access_token", accessToken); 
        		b.putLong("video_id", info.id);
        		newIntent.putExtras(b);
        		startActivityForResult(newIntent, Constants.REQUEST_EDIT_VIDEO);
				return true;
			
			case Constants.MENU_VIDEO_REMOVE:
				videoQuery.removeVideo(info.id);
				videoAdapter.getCursor().requery();
				return true;
			    
			default:
				return super.onContextItemSelected(item);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  		switch(requestCode) {
	  		case Constants.REQUEST_PICK_VIDEO:
	  			// A cancelled pick returns a result other than RESULT_OK and adds nothing.
	  			if(resultCode == RESULT_OK) {
	  				Uri videoUri = data.getData();	// get the video's file location
	  				
	  				MediaPlayer mp = new MediaPlayer();
	  				// A video the player cannot open or prepare keeps a length of 0.
	  				int duration = 0;
	  				try {
						mp.setDataSource(getPath(videoUri));
						mp.prepare();
						duration = mp.getDuration();				// #MSECS
					} 
	  				catch(IOException e) {
						e.printStackTrace();
					} 
	  				catch(IllegalStateException e) {
						e.printStackTrace();
					}

		  				Format formatter = new SimpleDateFormat("mm:ss");
		  				formatter.format(duration);
	  				
	  				// The player is released whether or not prepare succeeded, since it is only
	  				// used to read the duration.
	  				mp.release();
	
	  				// Length in bytes comes from the file at the resolved path; a missing file
	  				// gives 0.
	  				File f = new File(getPath(videoUri));
	  				
	  				// add item to database
	  				long rowId = videoQuery.addVideo(getPath(videoUri), getDisplayName(videoUri), "", "", String.valueOf(duration), String.valueOf(f.length()), "", Constants.UPLOAD_LOCATION_PROFILE, user_id);
		  					
		  				// The new row is opened in the editor at once so its details can be filled
		  				// in; when that returns, the REQUEST_EDIT_VIDEO case below requeries the
		  				// list to show it.
		  				Intent newIntent = new Intent(this, VideoEdit.class);
		  		        Bundle b = new Bundle();
		  		        b.putString("access_token", accessToken); 
		  		        b.putLong("video_id", rowId);
		  		        newIntent.putExtras(b);
		  		        startActivityForResult(newIntent, Constants.REQUEST_EDIT_VIDEO);
	  			} 
	  			break;
	
  			case Constants.REQUEST_EDIT_VIDEO:	// requery the list after editing
  				videoAdapter.getCursor().requery();
  				break;
  		}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		videoAdapter = null;
		// The observer is detached from the cursor before the database it reads from is closed.
		videoCursor.unregisterDataSetObserver(mDataObserver);
        videoQuery.close();
	}

    // method to get file location from a media URI
 	public String getPath(Uri uri) {

		// Resolves a content URI to a file path by reading the media DATA column of its first row;
		// managedQuery leaves the cursor's lifetime to the activity.
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
 	}
 	
 	public String getDisplayName(Uri uri) {
 				  
 		// Same lookup as getPath, but reads the display name, which becomes the new video's title.
 		String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
 		Cursor cursor = managedQuery(uri, projection, null, null, null);
 		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
 		cursor.moveToFirst();
 		return cursor.getString(column_index);
  	}
 	
 // Get the limit data from facebook
 	private class FBGetLimit extends AsyncTask<String, Integer, String> {
 	    protected void onPreExecute() {
 	    	
 	    }
 	    
 		protected String doInBackground(String... params) {
 			// Runs off the UI thread and returns the raw JSON text of the upload-limit request
 			// made with the user's token.
 			return new FacebookRequest(accessToken, "https://api.facebook.com/").getData("method/video.getUploadLimits?format=json&");
 	    }

 	    /**
 	     * Runs on the UI thread, so it can update the label directly; it sets the same label text
 	     * as onCreate from the fetched size.
 	     */
 	    protected void onPostExecute(String result) {

 	    	FacebookVideoLimitInfo data = new FacebookVideoLimitInfo(result);
 	    	
 	    	video_length = data.length;
 	    	video_size = data.size;

 	    	if(video_size<=104857600)
 	    		txtLimit.setText("Your videos cannot exceed 100MB in size or 2 minutes in length.");
 	    	else if(video_size>104857600)
 	    		txtLimit.setText("Your videos cannot exceed 1GB in size or 20 minutes in length.");
 	    	
 	    	// Saving both limits means later launches find non-zero values and skip the network
 	    	// request.
 	    	SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("video_size", video_size);
    		editor.putInt("video_length", video_length);
    		editor.commit();
 	    }
 	}
 	
 	/**
 	 * Called whenever the list cursor is requeried: with rows present it enables upload and
 	 * select-all and re-enables Remove only if something is still selected; with no rows it clears
 	 * the selection and disables all three buttons.
 	 */
 	private DataSetObserver mDataObserver = new DataSetObserver() {
 		public void onChanged() {
 			if(videoAdapter.getCursor().getCount() > 0) {
 				btnAction1.setEnabled(true);
 				btnAction4.setEnabled(true);
 				if(videoAdapter.getSelections().size()>0) {
 					btnAction3.setEnabled(true);
	 			}
 			}
 			else {
 				videoAdapter.resetSelection();
 				btnAction1.setEnabled(false);
 				btnAction3.setEnabled(false);
 				btnAction4.setEnabled(false);
 			}
 		}
 	};
}
