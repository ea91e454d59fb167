/*
 * DisplayImage answers from the memory cache, or shows the stub and pushes a request onto a stack
 * shared with one daemon thread that starts on first use. The thread takes the newest request,
 * reads the file cache or downloads into it, decodes a reduced bitmap, stores it in memory and
 * posts it to the activity's UI thread. Callers must set the view's tag to the URL beforehand, or
 * the bitmap is never shown.
 */
package com.zalsara.speedyuploaderlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads images from URLs into ImageViews on a background thread. The stub image shows until the
 * bitmap arrives; downloads are kept in memory and in Utils.getCacheDir. A bitmap is set only while
 * the view's tag still holds its URL, since list rows are recycled.
 */
public class ImageLoader {
	/**
	 * Synchronized on itself because the UI thread reads it while the loader writes it; entries
	 * are never removed.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Newest request first; the loader thread waits on this stack for work.
	 */
	private final Stack<PhotoToLoad> queue = new Stack<PhotoToLoad>();
	private final File cacheDir;
	private final int requiredSize;
	private final int stubId;
	private final Thread loaderThread = new Thread(new PhotosLoader());

	public ImageLoader(Context ctx, int requiredSize, int stubDrawableId) {
		this.requiredSize = requiredSize;
		this.stubId = stubDrawableId;
		cacheDir = Utils.getCacheDir(ctx);
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		loaderThread.setDaemon(true);
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		synchronized (queue) {
			queue.push(new PhotoToLoad(url, activity, imageView));
			queue.notifyAll();
		}
		// Started only once; later calls find it past NEW and skip the start.
		if (loaderThread.getState() == Thread.State.NEW)
			loaderThread.start();
	}

	public void stopThread() {
		loaderThread.interrupt();
	}

	private Bitmap getBitmap(String url) {
		// The file cache is checked first, under a name made from the URL's hashCode without its
		// minus sign.
		File f = new File(cacheDir, String.valueOf(url.hashCode()).replace("-", ""));
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		try {
			InputStream is = new URL(url).openStream();
			FileOutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				os.write(buffer, 0, n);
			os.close();
			is.close();
			return decodeFile(f);
		} catch (Exception e) {
			// The partial file is deleted so that a later request downloads again instead of
			// decoding a broken file.
			f.delete();
			return null;
		}
	}

	// Decodes with the largest power-of-two sample size that keeps both sides above requiredSize.
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		int scale = 1;
		// Example: a 1000 by 600 image with requiredSize 70 stops at scale 8 and gives 125 by 75,
		// since one more halving would drop below 70.
		while (bounds.outWidth / scale / 2 >= requiredSize && bounds.outHeight / scale / 2 >= requiredSize)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	private static class PhotoToLoad {
		final String url;
		final Activity activity;
		final ImageView imageView;

		PhotoToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}

	private class PhotosLoader implements Runnable {
		public void run() {
			try {
				while (true) {
					PhotoToLoad p;
					synchronized (queue) {
						while (queue.isEmpty())
							queue.wait();
						p = queue.pop();
					}
					final PhotoToLoad photo = p;
					final Bitmap bmp = getBitmap(photo.url);
					// A failed load is dropped, and the view keeps the stub.
					if (bmp == null)
						continue;
					synchronized (cache) {
						cache.put(photo.url, bmp);
					}
					photo.activity.runOnUiThread(new Runnable() {
						public void run() {
							// Checked on the UI thread because the row may have been reused for
							// another URL during the load.
							if (photo.url.equals(photo.imageView.getTag()))
								photo.imageView.setImageBitmap(bmp);
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread ends the loader.
			}
		}
	}
}
