/*
 * Makes the editor's touch listener also page through an album in ImageZoomView. The setters
 * supply parallel per-photo lists. init fills in the caption and count, sets the tags, blanks the
 * image and starts a LoadPhoto task, which decodes off the main thread and hands the bitmap to the
 * view. Touches are ignored until a bitmap is shown. Otherwise the base class pans or zooms, and
 * at ACTION_UP an unzoomed horizontal pan pages and resets the ZoomState. setZoomControl, the four
 * list setters and setCurrentIndex must all be called before init.
 */
package com.zalsara.photo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pages through an album's photos in the viewer: loads the current photo from its URL (the
 * thumbnail if that fails) and shows its caption, "i/n" count and tags. Dragging pans, a drag that
 * starts after a long press zooms (up is in, down is out), and a horizontal swipe while unzoomed
 * goes to the next or previous photo.
 */
public class LongPressZoomListener extends com.zalsara.photo.editor.LongPressZoomListener {
	private final ImageZoomView mView;
	private final ProgressBar mProgressBar;
	private final TextView mCaption, mCount;
	/**
	 * Example: on a 1080 by 1920 screen this is 3840.
	 */
	private final int mMaxSize;
	/**
	 * Parallel lists: entry i of each belongs to the same photo, so all must be at least as long
	 * as mUrls.
	 */
	private ArrayList<String> mUrls, mThumbnails, mCaptions, mTags;
	private int mIndex;
	/**
	 * The load in flight, kept so that the next init can cancel it.
	 */
	private LoadPhoto mLoader;

	public LongPressZoomListener(Context context, ImageZoomView view, ProgressBar progressBar, TextView caption,
			TextView count) {
		super(context);
		mView = view;
		mProgressBar = progressBar;
		mCaption = caption;
		mCount = count;
		// Photos are decoded no larger than about twice the longer screen side.
		mMaxSize = 2 * Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	public void setCurrentIndex(int index) {
		mIndex = index;
	}

	public void setPhotoUrls(ArrayList<String> urls) {
		mUrls = urls;
	}

	public void setPhotoThumbnails(ArrayList<String> thumbnails) {
		mThumbnails = thumbnails;
	}

	public void setPhotoCaptions(ArrayList<String> captions) {
		mCaptions = captions;
	}

	public void setPhotoTags(ArrayList<String> tags) {
		mTags = tags;
	}

	/**
	 * Shows the photo at the current index; called after the setters and again on every page.
	 */
	public void init() {
		if (mLoader != null)
			mLoader.cancel(true);
		mCaption.setText(mCaptions.get(mIndex));
		mCount.setText((mIndex + 1) + "/" + mUrls.size());
		mView.setTags(mTags.get(mIndex));
		// A null image blanks the view, and through onTouch's check it blocks gestures until the
		// new bitmap arrives.
		mView.setImage(null);
		mLoader = new LoadPhoto();
		// The task tries the full photo first and the thumbnail only if that fails.
		mLoader.execute(mUrls.get(mIndex), mThumbnails.get(mIndex));
	}

	private void page(int step) {
		// Steps past either end are ignored, so paging doesn't wrap.
		if (mIndex + step < 0 || mIndex + step >= mUrls.size())
			return;
		mIndex += step;
		// Resets to centred and unzoomed; the setters only mark changes, and the single notify
		// redraws once.
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
		init();
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Nothing to pan or zoom until the photo is there.
		if (mView.getImage() == null)
			return true;
		// The base class runs first, so at ACTION_UP isPanning and mDownX describe the gesture
		// that just ended.
		super.onTouch(v, event);
		// Example: on a 480 px wide view, a left drag of 150 px with 40 px of vertical movement
		// passes both tests (150 > 120, 150 > 40) and shows the next photo; a right drag shows the
		// previous one.
		final float x = event.getX();
		final float y = event.getY();
		// A mostly horizontal swipe over a quarter of the width pages while unzoomed.
		if (event.getAction() == MotionEvent.ACTION_UP && isPanning() && mZoomControl.getZoomState().getZoom() <= 1f
				&& Math.abs(x - mDownX) > v.getWidth() / 4 && Math.abs(x - mDownX) > Math.abs(y - mDownY))
			page(x < mDownX ? 1 : -1);
		return true;
	}

	private class LoadPhoto extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Returns the first URL that decodes; it is null only when every URL fails.
			for (String url : urls) {
				try {
					InputStream is = new URL(url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole response is buffered because it is decoded twice, once for bounds
					// and once for pixels.
					byte[] buffer = new byte[8192];
					int n;
					while ((n = is.read(buffer)) != -1)
						out.write(buffer, 0, n);
					is.close();
					byte[] data = out.toByteArray();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, only outWidth and outHeight are filled and no
					// pixels are allocated.
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					options.inJustDecodeBounds = false;
					options.inSampleSize = 1;
					// Doubles the sample size until the longer side fits. Example: a 4000 px side
					// with mMaxSize 3840 gives 2, so 2000 px are decoded.
					while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > mMaxSize)
						options.inSampleSize *= 2;
					// A null decode falls through to the next URL.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					if (bitmap != null)
						return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					// Catching the error lets the smaller thumbnail still be tried after a large
					// photo runs out of memory.
					System.gc();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			mProgressBar.setVisibility(View.GONE);
			// Null when every URL failed; the view then stays blank and touches stay ignored.
			mView.setImage(bitmap);
		}
	}
}
