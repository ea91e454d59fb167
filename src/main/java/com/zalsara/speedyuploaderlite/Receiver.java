/*
 * Accepts images shared from other apps and routes them to uploading. A single-item send turns the
 * stream Uri into a file path, sets the path to null if it lies inside the app's own data
 * directory, and hands it to QuickUpload. A multi-item send runs a background task that resolves
 * each Uri the same way and queues each accepted .jpg or .png in the database under the last-used
 * album, then opens UploadPhotos. The token, user id and album id read in onCreate, and the JSON
 * loaded before the task runs, reach the task through fields. The database opened in onCreate
 * stays open until onDestroy.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zalsara.facebook.FacebookUserAlbums;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes shared images: a single share goes to QuickUpload, while a multiple share is queued in the
 * database and then shown in UploadPhotos.
 */
public class Receiver extends Activity {
	
	private Database mQuery;
	private ProgressDialog mProgressBar;
	private String json = null;
	private String user_id = null;
	private String access_token = null;
	private String last_album_object_id = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mQuery = new Database(this);
        mQuery.open();
        
		// Mode 0 is Context.MODE_PRIVATE; Reminder reads and writes the same named preferences
		// file.
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
		access_token = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);
		last_album_object_id = settings.getString("last_album_object_id", "");
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
	    if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
	      Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
	      
	      Intent newIntent = new Intent(Receiver.this, QuickUpload.class);
		  Bundle b = new Bundle();
		  b.putInt("source", Constants.RESULT_FROM_GALLERY);
		  
		  String filename;
		  // Direct file path
	      if (new File(uri.getPath()).exists())
	    	  filename = uri.getPath();
	      // Content URI resolved through the media store
	      else
	    	  filename = getPath(uri);
	      
	      // The filename extra is replaced with null here, so QuickUpload never receives a path
	      // under the app's data directory.
	      if (isAppPrivatePath(filename))
	    	  filename = null;
	      b.putString("filename", filename);
	      
		  newIntent.putExtras(b);
		  startActivity(newIntent);
		  finish();
	    }
	    
	    if (Intent.ACTION_SEND_MULTIPLE.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
	      ArrayList<Parcelable> photos = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
	      // Every non-empty list is queued, a one-item list included.
	      if (photos.size() > 0) {
	    	  new onShareMultiple().execute(photos);
	      } 
	    }
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. With dataDir
	 * "/data/data/p", "/data/data/p/files/a.jpg" gives true, while "/data/data/p2/a.jpg" gives
	 * false because of the appended separator. A path that cannot be resolved counts as private,
	 * so it is rejected.
	 */
	private boolean isAppPrivatePath(String path) {
		if (path == null) return false;
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Linear search that returns the first matching index, or -1. Indexes line up with albumNames
	 * and albumIds in doInBackground.
	 */
	private int getPositionOfAlbumObjectId(ArrayList<String> albumObjectId, String object_id) {
		for (int i=0;i<albumObjectId.size();i++) {
			String id = albumObjectId.get(i);
			if (id.equals(object_id)) return i;
		}
		return -1;
	}
	
	private class onShareMultiple extends AsyncTask<ArrayList<Parcelable>, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, which reads json through the field. The
			// dialog cannot be cancelled, so the user waits until onPostExecute.
			json = Utils.loadJSON(Receiver.this, "data.json");
			mProgressBar = new ProgressDialog(Receiver.this);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressBar.setMessage("Loading Photo ...");
	    	mProgressBar.setCancelable(false);
	    	mProgressBar.show();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(ArrayList<Parcelable>... params) {
			FacebookUserAlbums userAlbumObject = new FacebookUserAlbums(json, access_token);
			int pos = getPositionOfAlbumObjectId(userAlbumObject.albumObjectIds, last_album_object_id);
			
			String _name;
			String _aid;
			String _object_id;
			
			// A saved album that is still in the list is used; otherwise photos go to a default
			// name with "me" as both ids.
			if (pos > -1) {
				_name = userAlbumObject.albumNames.get(pos);
				_aid = userAlbumObject.albumIds.get(pos);
				_object_id = last_album_object_id;
			} else {
				_name = "Speedy Uploader Photos";
				_aid = "me";
				_object_id = "me";
			}
			
			
			for (Parcelable p : params[0]) {
				Uri uri = (Uri) p;
				
				File f = new File(uri.getPath());
				
				String filename = null;
				
				if (f.exists()) {
					filename = uri.getPath();
				} else {
					if (getPath(uri) != null)
						filename = getPath(uri);
				}
				
				// The extension test is case-sensitive, so "/sdcard/a.png" is queued but
				// "/sdcard/A.PNG" is not. Entries that pass are queued as profile uploads for the
				// stored user.
				if (filename != null && (filename.endsWith(".jpg") || filename.endsWith(".png"))
						&& !isAppPrivatePath(filename)) {
					mQuery.addPhoto(
							filename, 
							_name, 
							_aid, 
							_object_id, 
							"", 
							"", 
							Constants.UPLOAD_LOCATION_PROFILE,
							user_id);
				}
				
				
			}
			
			// Always true; onPostExecute ignores the value.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressBar.cancel();
			
			Intent newIntent = new Intent(Receiver.this, UploadPhotos.class);
		    startActivity(newIntent);
			// Finishing after starting UploadPhotos keeps Receiver off the back stack.
			finish();
		}
		
	}
	
	/**
	 * Returns the DATA column of the first row, or null when the query yields no cursor, no row or
	 * no DATA column.
	 */
	public String getPath(Uri uri) {
		String filePath = null;
		try {
	         String[] proj = { MediaStore.Images.Media.DATA };
	         Cursor cursor = managedQuery(uri, proj, null, null, null);
	         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	         // On an empty cursor moveToFirst returns false and getString throws
	         // CursorIndexOutOfBoundsException, an IndexOutOfBoundsException, which the catch
	         // turns into null.
	         cursor.moveToFirst();
	         filePath = cursor.getString(column_index);
		} catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e) {
			filePath = null;
		}
        return filePath;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate; the multi-share task calls finish only after its
		// inserts are done.
		mQuery.close();
	}
	

}
