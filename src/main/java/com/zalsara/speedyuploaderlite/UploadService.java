/*
 * Receives upload batches as intent extras and turns each photo or video item into an Uploader.
 * The Uploaders run on one background thread, so uploads proceed one at a time in arrival order.
 * The token, retry count and, for photos, quality come from the bundle, with the retry setting as
 * the fallback.
 */
package com.zalsara.speedyuploaderlite;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Runs one Uploader per queued photo or video. The executor lives as long as the service, since
 * failed uploads re-queue themselves on it.
 */
public class UploadService extends Service {
	private final ExecutorService queue = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without extras carries no work and is ignored.
		Bundle b = intent == null ? null : intent.getExtras();
		if (b == null)
			return START_NOT_STICKY;
		String token = b.getString("access_token");
		// Video senders pass no retry count: the retry_times setting applies, as for photos.
		int retries = b.getInt("retry_times", Integer.valueOf(getSharedPreferences(Constants.PREFS_NAME,
				Context.MODE_PRIVATE).getString("retry_times", "1")));
		if (b.getInt("upload_type") == Constants.UPLOAD_VIDEO) {
			ArrayList<UploadVideoItem> videos = b.getParcelableArrayList("data");
			for (UploadVideoItem video : videos)
				queue.execute(new Uploader(this, queue, token, video, Constants.UPLOAD_VIDEO, retries));
		} else {
			// Quality defaults to 1 when the sender sets none.
			int quality = b.getInt("photo_quality", 1);
			ArrayList<UploadPhotoItem> photos = b.getParcelableArrayList("data");
			for (UploadPhotoItem photo : photos)
				queue.execute(new Uploader(this, queue, token, photo, Constants.UPLOAD_PHOTO, retries, quality));
		}
		// Not sticky: if the process is killed, the system does not recreate the service to
		// redeliver this intent.
		return START_NOT_STICKY;
	}
}
