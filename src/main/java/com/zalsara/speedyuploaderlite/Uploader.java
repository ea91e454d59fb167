/*
 * Uploads one queued photo or video as a multipart HTTP POST and reports progress and outcome
 * through an upload notification. A caller builds an Uploader around a single item and submits it
 * to an executor. run then picks one of four upload methods from the media type and the item's
 * upload location. Each method builds the request, reads the response and, when an id comes back,
 * marks the notification finished. A response without an id saves the item to the local database
 * and marks it failed. A thrown exception instead submits a fresh Uploader to the same executor
 * while the device can connect and the retry limit is not reached.
 */
package com.zalsara.speedyuploaderlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds one item, either photo or video depending on the constructor used, and the other field
 * stays null. upload_type must therefore match the constructor, because run reads the field that
 * upload_type selects.
 */
public class Uploader implements Runnable {
	private Context context;
	/**
	 * Executor that receives retry instances, so retries run on the same queue as the first
	 * attempt.
	 */
	private ExecutorService queue;
	/**
	 * Only handed on to retry instances; the requests themselves use the item's own access token.
	 */
	private String userAccessToken;
	private UploadPhotoItem photo;
	private UploadVideoItem video;
	/**
	 * Chooses the photo or video branch in run; a value equal to neither constant makes run do
	 * nothing.
	 */
	private int upload_type;
	private int max_retries;
	/**
	 * Each retry instance gets its parent's value plus one. With max_retries 3, attempts with
	 * retries 0, 1 and 2 re-queue on failure and the one with 3 does not, so there is one first
	 * attempt and at most three retries.
	 */
	private int retries = 0;
	/**
	 * Read only by the photo methods; the video constructor leaves it at 1.
	 */
	private int photo_quality = 1;

	/**
	 * Photo constructor. retries starts at 0, and the retry path sets it after construction.
	 */
	public Uploader(Context context, ExecutorService queue, String userAccessToken, UploadPhotoItem photo, int upload_type, int max_retries, int photo_quality) {
		this.context = context;
		this.queue = queue;
		this.userAccessToken = userAccessToken;
		this.photo = photo;
		this.max_retries = max_retries;
		this.photo_quality = photo_quality;
		this.upload_type = upload_type;
	}
	
	/**
	 * Video constructor; photo_quality keeps its default because no video path reads it.
	 */
	public Uploader(Context context, ExecutorService queue, String userAccessToken, UploadVideoItem video, int upload_type, int max_retries) {
		this.context = context;
		this.queue = queue;
		this.userAccessToken = userAccessToken;
		this.video = video;
		this.max_retries = max_retries;
		this.upload_type = upload_type;
	}

	/**
	 * A location equal to the profile constant goes to the profile method, and any other location
	 * value goes to the matching uploadFan method.
	 */
	@Override
	public void run() {
		/* 0 = photo, 1 = video; upload location 0 = own profile */
		switch(upload_type) {
			case Constants.UPLOAD_PHOTO: 
				if(photo.getUploadLocation() == Constants.UPLOAD_LOCATION_PROFILE) {
					uploadPhoto(photo);	
				} else {
					uploadFanPhoto(photo);
				}
				break;
			case Constants.UPLOAD_VIDEO:
				if(video.getUploadLocation() == Constants.UPLOAD_LOCATION_PROFILE) {
					uploadVideo(video);
				} else {
					uploadFanVideo(video);
				}
				break;
		}
	}
	
	/**
	 * Sends the photo with its album id and caption. When an id comes back it tags the new photo
	 * if tags exist, bumps the stored upload count and may delete a modified local copy. The
	 * entity length comes from the file size at best quality, or from the resized byte array
	 * otherwise.
	 */
	private void uploadPhoto(UploadPhotoItem photoItem) {
		byte[] photoData = null;
		int len = 0;
		
		/* If Original Photo quality */
		if(photo_quality == Constants.PHOTO_QUALITY_BEST) {
			// Best quality streams the original file unchanged, so only its length is read here
			// and photoData stays null.
			File f = new File(photoItem.getFilename());
			len = (int) f.length();
		} else {
			try {
				// If resizing returns null or throws OutOfMemoryError, photoData stays null and
				// len stays 0. Building the ByteArrayInputStream on null further down then throws,
				// which lands in the catch block.
				photoData = ImageHelper.resizePhoto(photo_quality, photoItem.getFilename());
				if(photoData == null) len = 0;
				else len = photoData.length;
			} catch (OutOfMemoryError ex) {}
		}		
		
		DefaultHttpClient hc = new DefaultHttpClient();
		HttpPost postReq = new HttpPost("https://api.facebook.com/method/photos.upload?format=json&access_token=" + photoItem.getAccessToken());
		// Keeps this text if the request throws before a response is parsed, since this method's
		// catch block does not overwrite it.
		String error_msg = "Unknown Error";

		UploadNotification notification = new UploadNotification(context, photoItem.getPhotoId(), new File(photoItem.getFilename()).getName() , null, "Uploading Photo");
		// The entity is given the expected byte count and the notification created just above.
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(len, notification);
		
		try {
			mpEntity.addPart("aid", new StringBody(photoItem.getAlbumId(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("caption", new StringBody(photoItem.getPhotoCaption(), "text/plain", Charset.forName("UTF-8")));
			if(photo_quality == Constants.PHOTO_QUALITY_BEST) {
				mpEntity.addPart("source", new FileBody(new File(photoItem.getFilename())));
			} else {
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(photoData), "source");
				mpEntity.addPart("source", isb);
			}
			
			HttpParams params = hc.getParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			// Connect and socket timeouts are both 60000 ms, so a read stalled for 60 seconds
			// throws and takes the retry path.
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);

			postReq.setEntity(mpEntity);
			HttpResponse response = hc.execute(postReq);
			String httpResponse = Utils.readHttpResponse(response);
			// Parsed before the id, so the failure branch can show the message the response
			// carried.
			error_msg = FacebookResponse.getErrorMessage(httpResponse); 
						
			System.gc();
			String uploadedPhotoId = FacebookResponse.getUploadPhotoId(httpResponse, true);

			// A missing id means the request completed but the upload was refused, so the item is
			// stored rather than retried.
			if (uploadedPhotoId != null) {
				/* Add Tags If Necessary */
				FacebookPhotoTagInfo tagList = new FacebookPhotoTagInfo();
				tagList.loadTags(photoItem.getPhotoTags());
				// Tags go in a second request only after an id exists, because the pid field must
				// name the uploaded photo.
				if(tagList.tagCount > 0) {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					data.add(new BasicNameValuePair("pid", uploadedPhotoId));
					data.add(new BasicNameValuePair("tags", tagList.prepareTags()));
					data.add(new BasicNameValuePair("format", "json"));
					FacebookRequest fbRequest = new FacebookRequest(photoItem.getAccessToken(), "https://api.facebook.com/"); 
					fbRequest.postData("method/photos.addTag&", data);
				}
				
				SharedPreferences prefs = context.getSharedPreferences("Speedy Uploader Lite", 0);
				// Read, add one, write back; the same commit also sets refresh_album to true.
				int upload_count = prefs.getInt("upload_count", 0) + 1;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("refresh_album", true);
				editor.putInt("upload_count", upload_count);
				editor.commit();
				
				/* Only delete camera image, we don't want to delete 
				   original photos */
				File file = new File(photo.getFilename());
				File appFolderFile = new File(Environment.getExternalStorageDirectory()+ "/Speedy Uploader Lite/" + file.getName());
				// Deletes only when a same-named file exists in the app folder on external storage
				// and the name contains MODIFIED; any other file is left in place.
				if(appFolderFile.exists() && file.getName().contains("MODIFIED")) {
					try {
						file.delete();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				hc.getConnectionManager().shutdown();
				notification.finished();
			} else {	
				/* Upload failed, save to database */
				hc.getConnectionManager().shutdown();
				notification.failed(error_msg);

				// Stores the item's fields in the local database; no retry is queued on this path.
				Database db = new Database(context);
				db.open();
				db.addPhoto(photoItem.getFilename(), photoItem.getAlbumName(), photoItem.getAlbumId(), photoItem.getAlbumObjectId(), photoItem.getPhotoCaption(), photoItem.getPhotoTags(), photoItem.getUploadLocation(),
						photoItem.getPhotoOwnerId());
				db.close();
			}			
						
		} catch (Exception e) {
			e.printStackTrace();
			// Abort and shutdown release this connection before any retry opens its own client.
			postReq.abort();
			hc.getConnectionManager().shutdown();

			/* Check if not connected since it could be internet issue before
			   uploading photo to the notifications bar */
			if(CheckInternet.getInstance().canConnect(context) && retries < max_retries) {
				/* Try uploading again */
				notification.remove();
				// The retry goes through run again, so the item's unchanged location routes it
				// back here. The old notification is removed first so that only the new attempt is
				// shown.
				Uploader retry = new Uploader(context, queue, userAccessToken, photoItem, Constants.UPLOAD_PHOTO, max_retries, photo_quality);
				retry.retries = retries + 1;
				queue.execute(retry);
			} else {
				notification.failed(error_msg);
			}
		}
	}
	
	/**
	 * Same flow as uploadPhoto, with these differences: it posts to the album object's photos
	 * path, sends the caption as message, sends no tags and parses the id with the second argument
	 * false.
	 */
	private void uploadFanPhoto(UploadPhotoItem photoItem) {
		byte[] photoData = null;
		int len = 0;
		
		/* If Original Photo quality */
		if(photo_quality == Constants.PHOTO_QUALITY_BEST) {
			File f = new File(photoItem.getFilename());
			len = (int) f.length();
		} else {
			try {
				photoData = ImageHelper.resizePhoto(photo_quality, photoItem.getFilename());
				if(photoData == null) len = 0;
				else len = photoData.length;
			} catch (OutOfMemoryError ex) {}
		}		
		
		DefaultHttpClient hc = new DefaultHttpClient();
		// The path uses getAlbumObjectId, not the aid field that the profile method sends.
		HttpPost postReq = new HttpPost("https://graph.facebook.com/" + photoItem.getAlbumObjectId() + "/photos" + "?access_token=" + photoItem.getAccessToken());
		String error_msg = "Unknown Error";
		UploadNotification notification = new UploadNotification(context, photoItem.getPhotoId(), new File(photoItem.getFilename()).getName() , null, "Uploading Photo");
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(len, notification);
		
		try {
			mpEntity.addPart("message", new StringBody(photoItem.getPhotoCaption(), "text/plain", Charset.forName("UTF-8")));
			if(photo_quality == Constants.PHOTO_QUALITY_BEST) {
				mpEntity.addPart("source", new FileBody(new File(photoItem.getFilename())));
			} else {
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(photoData), "source");
				mpEntity.addPart("source", isb);
			}

			HttpParams params = hc.getParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			
			postReq.setEntity(mpEntity);
			HttpResponse response = hc.execute(postReq);
			String httpResponse = Utils.readHttpResponse(response);
			error_msg = FacebookResponse.getErrorMessage(httpResponse); 

			System.gc();
			
			String photoObjectId = FacebookResponse.getUploadPhotoId(httpResponse, false);

			if(photoObjectId != null) {
				SharedPreferences prefs = context.getSharedPreferences("Speedy Uploader Lite", 0);
				int upload_count = prefs.getInt("upload_count", 0) + 1;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("refresh_album", true);
				editor.putInt("upload_count", upload_count);
				editor.commit();
		
				/* Only delete camera image, we don't want to delete 
				   original photos */
				File file = new File(photo.getFilename());
				File appFolderFile = new File(Environment.getExternalStorageDirectory()+ "/Speedy Uploader Lite/" + file.getName());
				if(appFolderFile.exists() && file.getName().contains("MODIFIED")) {
					try {
						file.delete();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				hc.getConnectionManager().shutdown();
				notification.finished();
			} else {	
				/* Upload failed, save to database */
				hc.getConnectionManager().shutdown();
				notification.failed(error_msg);

				Database db = new Database(context);
				db.open();
				db.addPhoto(photoItem.getFilename(), photoItem.getAlbumName(), photoItem.getAlbumId(), photoItem.getAlbumObjectId(), photoItem.getPhotoCaption(), photoItem.getPhotoTags(), photoItem.getUploadLocation(),
						photoItem.getPhotoOwnerId());
				db.close();
			}			
						
		} catch (Exception e) {
			// Unlike uploadPhoto, any exception here replaces the message with the timeout text.
			error_msg = "Connection timed out!";
			e.printStackTrace();
			postReq.abort();
			hc.getConnectionManager().shutdown();
			/* Check if not connected since it could be internet issue before
			   uploading photo to the notifications bar */
			if(CheckInternet.getInstance().canConnect(context) && retries < max_retries) {
				/* Try uploading again */
				notification.remove();
				// Typed UPLOAD_PHOTO; run sends it back to this method because the item's location
				// is unchanged.
				Uploader retry = new Uploader(context, queue, userAccessToken, photoItem, Constants.UPLOAD_PHOTO, max_retries, photo_quality);
				retry.retries = retries + 1;
				queue.execute(retry);
			} else {
				notification.failed(error_msg);
			}
		}
	}

	/**
	 * Posts the video file with its title, description and privacy. The file is sent as is, so the
	 * entity length is the file size. Unlike the photo methods, it neither updates upload_count
	 * nor deletes files.
	 */
	private void uploadVideo(UploadVideoItem videoItem) {
		DefaultHttpClient hc = new DefaultHttpClient();
		HttpPost postReq = new HttpPost("https://graph-video.facebook.com/me/videos?&access_token=" + videoItem.getAccessToken());
		String error_msg = "Unknown Error";
		
		UploadNotification notification = new UploadNotification(context, videoItem.getVideoId(), new File(videoItem.getFilename()).getName() , null, "Uploading Video");
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(new File(videoItem.getFilename()).length(), notification);
		
		try {
			mpEntity.addPart("title", new StringBody(videoItem.getVideoTitle(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("description", new StringBody(videoItem.getVideoDescription(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("privacy", new StringBody(videoItem.getVideoPrivacy(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("source", new FileBody(new File(videoItem.getFilename())));

			HttpParams params = hc.getParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			
			postReq.setEntity(mpEntity);
			
			HttpResponse response = hc.execute(postReq);
			String httpResponse = Utils.readHttpResponse(response);
			
			// Logs the raw response body before parsing.
			Log.d("Speedy Uploader", "response: " + httpResponse);
			
			error_msg = FacebookResponse.getErrorMessage(httpResponse);
			
			String uploadedVideoId = FacebookResponse.getUploadVideoId(httpResponse); 
			if (uploadedVideoId != null) {
				// Here the notification finishes before the connection shuts down, the reverse of
				// the photo methods' order.
				notification.finished();
				hc.getConnectionManager().shutdown();
			} else {
				hc.getConnectionManager().shutdown();
				notification.failed(error_msg);

				// Stores the video's fields in the local database; no retry is queued on this
				// path.
				Database db = new Database(context);
				db.open();
				db.addVideo(videoItem.getFilename(), videoItem.getVideoTitle(), videoItem.getVideoDescription(), videoItem.getVideoTags(), videoItem.getVideoLength(),videoItem.getVideoSize(), videoItem.getVideoPrivacy() 
						,videoItem.getUploadLocation(), videoItem.getVideoOwnerId());
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = "Connection timed out!";
			postReq.abort();
			hc.getConnectionManager().shutdown();
			
			/* Check if not connected since it could be internet issue before
			   uploading photo to the notifications bar */
			if(CheckInternet.getInstance().canConnect(context) && retries < max_retries) {
				/* Try uploading again */
				notification.remove();
				Uploader retry = new Uploader(context, queue, userAccessToken, videoItem, Constants.UPLOAD_VIDEO, max_retries);
				retry.retries = retries + 1;
				queue.execute(retry);
			} else {
				notification.failed(error_msg);
			}
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Same as uploadVideo, but the target path is built from getVideoOwnerId instead of the
	 * current user.
	 */
	private void uploadFanVideo(UploadVideoItem videoItem) {
		DefaultHttpClient hc = new DefaultHttpClient();
		HttpPost postReq = new HttpPost("https://graph-video.facebook.com/" + videoItem.getVideoOwnerId() + "/videos" + "?&access_token=" + videoItem.getAccessToken());
		String error_msg = "Unknown Error";
		
		UploadNotification notification = new UploadNotification(context, videoItem.getVideoId(), new File(videoItem.getFilename()).getName() , null, "Uploading Video");
		MultipartUploadEntity mpEntity = new MultipartUploadEntity(new File(videoItem.getFilename()).length(), notification);
		
		try {
			mpEntity.addPart("title", new StringBody(videoItem.getVideoTitle(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("description", new StringBody(videoItem.getVideoDescription(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("privacy", new StringBody(videoItem.getVideoPrivacy(), "text/plain", Charset.forName("UTF-8")));
			mpEntity.addPart("source", new FileBody(new File(videoItem.getFilename())));

			HttpParams params = hc.getParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);

			postReq.setEntity(mpEntity);
			HttpResponse response = hc.execute(postReq);
			String httpResponse = Utils.readHttpResponse(response);
			
			Log.d("Speedy Uploader", "response: " + httpResponse);
			
			String uploadedVideoId = FacebookResponse.getUploadVideoId(httpResponse);
			error_msg = FacebookResponse.getErrorMessage(httpResponse);

			if (uploadedVideoId != null) {
				notification.finished();
				hc.getConnectionManager().shutdown();
			} else {
				hc.getConnectionManager().shutdown();
				notification.failed(error_msg);

				Database db = new Database(context);
				db.open();
				db.addVideo(videoItem.getFilename(), videoItem.getVideoTitle(), videoItem.getVideoDescription(), videoItem.getVideoTags(), videoItem.getVideoLength(),videoItem.getVideoSize(), videoItem.getVideoPrivacy() 
						,videoItem.getUploadLocation(), videoItem.getVideoOwnerId());
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = "Connection timed out!";
			postReq.abort();
			hc.getConnectionManager().shutdown();
			
			/* Check if not connected since it could be internet issue before
			   uploading photo to the notifications bar */
			if(CheckInternet.getInstance().canConnect(context) && retries < max_retries) {
				/* Try uploading again */
				notification.remove();
				// Typed UPLOAD_VIDEO, and the unchanged location routes it back to this method
				// through run.
				Uploader retry = new Uploader(context, queue, userAccessToken, videoItem, Constants.UPLOAD_VIDEO, max_retries);
				retry.retries = retries + 1;
				queue.execute(retry);
			} else {
				notification.failed(error_msg);
			}
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
		}
	}
}
