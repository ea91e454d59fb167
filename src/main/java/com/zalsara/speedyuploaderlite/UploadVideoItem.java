package com.zalsara.speedyuploaderlite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One queued video together with the access token to upload it with. It implements Parcelable so a
 * list of items can be passed to UploadService inside an Intent.
 */
public class UploadVideoItem implements Parcelable {
	
	/**
	 * Row id of the video in the local database. UploadVideos fills it from the _id column.
	 */
	private int video_id;
	private String video_path;
	private String video_title;
	private String video_description;
	private String video_tags;
	/**
	 * Length and size are kept as text. UploadVideos stores the duration in milliseconds and the
	 * file size in bytes, both converted with String.valueOf.
	 */
	private String video_length;
	private String video_size;
	private String video_privacy;
	private int video_upload_location;
	private String video_owner_id;
	/**
	 * Each item carries its own token, because videos owned by a page are given that page's token
	 * instead of the user's.
	 */
	private String access_token;
	
	public UploadVideoItem(int video_id, String video_path, String video_title, 
			               String video_description, String video_tags, 
			               String video_length, String video_size, String video_privacy, 
			               int video_upload_location, String video_owner_id, String access_token) {
		this.video_id=video_id;
		this.video_path=video_path;
		this.video_title=video_title;
		this.video_description=video_description;
		this.video_tags=video_tags;
		this.video_length=video_length;
		this.video_size=video_size;
		this.video_privacy=video_privacy;
		this.video_upload_location=video_upload_location;
		this.video_owner_id=video_owner_id;
		this.access_token=access_token;
	}
	
	/**
	 * Rebuilds an item on the receiving side. This only works while readFromParcel mirrors
	 * writeToParcel field by field.
	 */
	public UploadVideoItem(Parcel in) {
		readFromParcel(in);
	}
	
	public int getVideoId() {
		return video_id;
	}
	
	public String getFilename() {
		return video_path;
	}
	
	public String getVideoTitle() {
		return video_title;
	}
	
	public String getVideoDescription() {
		return video_description;
	}
	
	public String getVideoTags() {
		return video_tags;
	}
	
	public String getVideoLength() {
		return video_length;
	}
	
	public String getVideoSize() {
		return video_size;
	}
	
	public String getVideoPrivacy() {
		return video_privacy;
	}
	
	public int getUploadLocation() {
		return video_upload_location;
	}
	
	public String getVideoOwnerId() {
		return video_owner_id;
	}
	
	public String getAccessToken() {
		return access_token;
	}
	
	/**
	 * Zero means the parcel holds no file descriptors, only ints and strings.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * This write order is the parcel layout. readFromParcel must read the same types in the same
	 * order, or every later field is read into the wrong slot.
	 */
	public void writeToParcel (Parcel dest, int flags) {
		// dest is the parcel object you will need to write to
		dest.writeInt(video_id);
		dest.writeString(video_path);
		dest.writeString(video_title);
		dest.writeString(video_description);
		dest.writeString(video_tags);
		dest.writeString(video_length);
		dest.writeString(video_size);
		dest.writeString(video_privacy);
		dest.writeInt(video_upload_location);
		dest.writeString(video_owner_id);
		dest.writeString(access_token);
	}
	
	// interface requires that you have an object called CREATOR
	// our CREATOR needs to define two things:
	// 1) createFromParcel
	// 2) newArray
	// All ints, strings and other values are extracted in the same order you write them to the parcel.
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		// 1) createFromParcel reads from parcel and returns a single UploadVideoItem.
		@Override
		public UploadVideoItem createFromParcel(Parcel in) {
			return new UploadVideoItem(in);
		}
		
		// 2) newArray is used by Android when it needs to deserialize an array of objects
		@Override
		public UploadVideoItem[] newArray(int size) {
			return new UploadVideoItem[size];
		}
	};
	
	// called by the Parcel constructor
	private void readFromParcel(Parcel in) {
		// fill in the values from the parcel
		video_id = in.readInt();
		video_path = in.readString();
		video_title = in.readString();
		video_description = in.readString();
		video_tags = in.readString();
		video_length = in.readString();
		video_size = in.readString();
		video_privacy = in.readString();
		video_upload_location = in.readInt();
		video_owner_id = in.readString();
		access_token = in.readString();
	}
}
