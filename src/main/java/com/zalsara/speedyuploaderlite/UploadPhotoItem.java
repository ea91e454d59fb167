/*
 * Holds the data for one photo upload and lets it be passed through a Parcel. The fields cover the
 * local path, album details, caption, tags, upload location, owner id and access token. Values are
 * set once, either by the full constructor or from a Parcel, and are only read afterwards.
 * writeToParcel and readFromParcel must handle the same fields in the same order and with the same
 * types. CREATOR rebuilds an item through the Parcel constructor.
 */
package com.zalsara.speedyuploaderlite;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadPhotoItem  implements Parcelable {

	private int photo_id;	
	private String photo_path;
	private String photo_album_name;
	private String photo_album_id;
	private String photo_album_object_id;
	private String photo_caption;
	private String photo_tags;
	private int upload_location;
	private String photo_owner_id;
	private String access_token;
	
	public UploadPhotoItem(int photo_id, String photo_path, String photo_album_name, String photo_album_id, 
				String photo_album_object_id, String photo_caption, String photo_tags, int upload_location,
				String photo_owner_id, String access_token){
		
		this.photo_id = photo_id;
		this.photo_path = photo_path;
		this.photo_album_name = photo_album_name;
		this.photo_album_id = photo_album_id;
		this.photo_album_object_id = photo_album_object_id;
		this.photo_caption = photo_caption;
		this.photo_tags = photo_tags;
		this.upload_location = upload_location;
		this.photo_owner_id = photo_owner_id;
		this.access_token = access_token;
	}
	
	public UploadPhotoItem(Parcel in){
				
		readFromParcel(in);	
	}
	
	public int getPhotoId(){
		return photo_id;
	}
	
	/**
	 * Despite the name, this returns the stored photo path as given.
	 */
	public String getFilename(){
		return photo_path;
	}
	
	public String getAlbumName(){
		return photo_album_name;
	}
	
	public String getAlbumId(){
		return photo_album_id;
	}
	
	public String getAlbumObjectId(){
		return photo_album_object_id;
	}
	
	public String getPhotoCaption(){
		return photo_caption;
	}
	
	public String getPhotoTags(){
		return photo_tags;
	}
	
	public int getUploadLocation(){
		return upload_location;
	}
	
	public String getPhotoOwnerId(){
		return photo_owner_id;
	}
	
	public String getAccessToken(){
		return access_token;
	}
 

    /** P A R C E L A B L E **/ 
    @Override
    public int describeContents() {
        // 0 means the parcelled contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: an int, six strings, an int, then two strings.
        // readFromParcel must match it exactly, or the fields shift into the wrong slots.
        dest.writeInt(photo_id);
        dest.writeString(photo_path);
        dest.writeString(photo_album_name);
        dest.writeString(photo_album_id);
        dest.writeString(photo_album_object_id);
        dest.writeString(photo_caption);
        dest.writeString(photo_tags);
        dest.writeInt(upload_location);
        dest.writeString(photo_owner_id);
        dest.writeString(access_token);
    }
    
    /**
     * Android looks up this public static field by the name CREATOR when rebuilding items from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public UploadPhotoItem createFromParcel(Parcel in) {
            return new UploadPhotoItem(in);
        }
 
        // Used when an array of items is unparcelled; the slots start out null.
        public UploadPhotoItem[] newArray(int size) {
            return new UploadPhotoItem[size];
        }
    };
    
    /**
     * Called only from the Parcel constructor, and it mirrors writeToParcel. A null string written
     * there reads back as null here.
     */
    private void readFromParcel(Parcel in) {    	
    	photo_id = in.readInt();
    	photo_path = in.readString();
    	photo_album_name = in.readString();
    	photo_album_id = in.readString();
    	photo_album_object_id = in.readString();
    	photo_caption = in.readString();
    	photo_tags = in.readString();
    	upload_location = in.readInt();
    	photo_owner_id = in.readString();
    	access_token = in.readString();
       
    }
}
