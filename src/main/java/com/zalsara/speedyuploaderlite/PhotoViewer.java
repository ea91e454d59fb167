/*
 * Shows one photo at a time from a list passed in by the launching intent and lets the user zoom,
 * browse, toggle tags and set the shown image as wallpaper. The start index and the parallel lists
 * of photo URLs, thumbnails, captions and tags go to a LongPressZoomListener, which handles touch
 * on the ImageZoomView. The view and the listener both work on the zoom state owned by one
 * DynamicZoomControl. onDestroy detaches the touch listener and the zoom state's observers.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsara.photo.util.DynamicZoomControl;
import com.zalsara.photo.viewer.ImageZoomView;
import com.zalsara.photo.viewer.LongPressZoomListener;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewer extends Activity {

	private ImageZoomView mImageZoomView;
	private ProgressBar mProgressBar;
	private TextView mTextViewCaption;
	private TextView mTextViewPhotoCount;
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Starts true, so the tags menu item first reads "Hide Tags"; each MENU_SHOW_TAGS selection
	 * flips it.
	 */
	private boolean showTags = true;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_photo_viewer);

		mImageZoomView = (ImageZoomView) findViewById(R.id.zoomview);
		mProgressBar = (ProgressBar) findViewById(R.id.image_downloading);
		mTextViewCaption = (TextView) findViewById(R.id.photo_view_image_caption);
		mTextViewPhotoCount = (TextView) findViewById(R.id.photo_view_photo_count);

		// The caller must supply all five extras; the lists are passed on as received.
		Bundle data = getIntent().getExtras();
		int index = data.getInt("photo_index");
		ArrayList<String> listPhotos = data.getStringArrayList("photo_urls");
		ArrayList<String> listThumbnails = data
				.getStringArrayList("photo_thumbnail_urls");
		ArrayList<String> listCaptions = data
				.getStringArrayList("photo_captions");
		ArrayList<String> listTags = data.getStringArrayList("photo_tags");

		mZoomControl = new DynamicZoomControl();
		mZoomListener = new LongPressZoomListener(this, mImageZoomView,
				mProgressBar, mTextViewCaption, mTextViewPhotoCount);
		// Every list and the zoom control are given to the listener before init() runs.
		mZoomListener.setCurrentIndex(index);
		mZoomListener.setPhotoUrls(listPhotos);
		mZoomListener.setPhotoThumbnails(listThumbnails);
		mZoomListener.setPhotoCaptions(listCaptions);
		mZoomListener.setPhotoTags(listTags);
		mZoomListener.setZoomControl(mZoomControl);

		mZoomListener.init();

		// The view observes the control's zoom state, and the control then takes the view's aspect
		// quotient.
		mImageZoomView.setZoomState(mZoomControl.getZoomState());
		mImageZoomView.setOnTouchListener(mZoomListener);
		mZoomControl.setAspectQuotient(mImageZoomView.getAspectQuotient());

		resetZoomState();
	}

	/**
	 * Pan 0.5 on both axes with zoom 1 resets to the starting view; notifyObservers lets the bound
	 * view pick up the new values.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_photo_view, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The item is found by position, so the tags item must stay second in menu_photo_view.
		if (showTags) {
			menu.getItem(1).setTitle("Hide Tags");
		} else {
			menu.getItem(1).setTitle("Show Tags");
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_SET_WALLPAPER:
			// A new task is built on each selection, since an AsyncTask instance can be executed
			// only once.
			new setWallpaper().execute();

			break;
		case R.id.MENU_SHOW_TAGS:
			showTags = !showTags;
			mImageZoomView.showTags(showTags);
			
			break;
		}

		// Returns true for every item, handled or not.
		return true;
	}

	/**
	 * Shows a non-cancelable spinner on the UI thread, sets the wallpaper off it, then closes the
	 * spinner whether that worked or not.
	 */
	private class setWallpaper extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(PhotoViewer.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Changing Wallpaper ...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				
				// Uses the bitmap the zoom view currently holds; an IOException is printed and the
				// task returns false.
				getApplicationContext().setWallpaper(
						mImageZoomView.getImage());

				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.cancel();
		}

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the listener and observers so the zoom state stops calling into this activity's
		// views.
		mImageZoomView.setOnTouchListener(null);
		mZoomControl.getZoomState().deleteObservers();
	}

	
}
