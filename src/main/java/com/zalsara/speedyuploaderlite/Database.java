/*
 * Wraps one SQLite database that holds a queue of photos and videos with their upload details, one
 * table each. A caller constructs Database, calls open() to get the writable connection, uses the
 * add, update, query and remove methods, and then calls close(). Every data method uses the db
 * field, and only open() sets it, so calling one of them first throws NullPointerException. Rows
 * are addressed by the autoincrement _id that addPhoto and addVideo return, and the KEY_ constants
 * are the column names callers use to read the returned cursors.
 */
package com.zalsara.speedyuploaderlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database 
{	
	// All keys for photo table
	public static final String KEY_PHOTO_ID = "_id";
	public static final String KEY_PHOTO_PATH = "photo_path";
	public static final String KEY_PHOTO_ALBUM_NAME = "photo_album_name";
	public static final String KEY_PHOTO_ALBUM_ID = "photo_album_id";
	public static final String KEY_PHOTO_ALBUM_OBJECT_ID = "photo_album_object_id";
	public static final String KEY_PHOTO_CAPTION = "photo_caption";
	public static final String KEY_PHOTO_TAGS = "photo_tags";
	public static final String KEY_PHOTO_UPLOAD_LOCATION = "photo_upload_location";
	public static final String KEY_PHOTO_OWNER_ID = "photo_owner_id";	

	// All keys for video table
	public static final String KEY_VIDEO_ID = "_id";
	public static final String KEY_VIDEO_PATH = "video_path";
	public static final String KEY_VIDEO_TITLE = "video_title";
	public static final String KEY_VIDEO_DESCRIPTION = "video_description";
	public static final String KEY_VIDEO_TAGS = "video_tags";
	public static final String KEY_VIDEO_LENGTH = "video_length";
	public static final String KEY_VIDEO_SIZE = "video_size";
	public static final String KEY_VIDEO_PRIVACY = "video_privacy";
	public static final String KEY_VIDEO_UPLOAD_LOCATION = "video_upload_location";
	public static final String KEY_VIDEO_OWNER_ID = "video_owner_id";	

	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "SpeedyUploader.db";
	private static final String PHOTO_TABLE = "photos";
	private static final String VIDEO_TABLE = "videos";
	/**
	 * Raising this number makes DatabaseHelper.onUpgrade drop and recreate both tables on the next
	 * open, so every queued row is lost.
	 */
	private static final int DATABASE_VERSION = 5;
	
	/**
	 * Every text column is not null, so inserting or updating with a null string breaks the
	 * constraint; only photo_upload_location may hold null.
	 */
	private static final String DATABASE_CREATE_PHOTO_TABLE = 
		"create table photos (_id integer primary key autoincrement, "
		+ "photo_path text not null, photo_album_name text not null, " 
		+ "photo_album_id text not null, photo_album_object_id text not null, " 
		+ "photo_caption text not null, photo_tags text not null, "
		+ "photo_upload_location integer, photo_owner_id text not null);";
	
	private static final String DATABASE_CREATE_VIDEO_TABLE = 
		"create table videos (_id integer primary key autoincrement, "
		+ "video_path text not null, video_title text not null, " 
		+ "video_description text not null, video_tags text not null, " 
		+ "video_length text not null, video_size text not null, "
		+ "video_privacy text not null, video_upload_location integer, video_owner_id text not null);";

	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public Database(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * The helper creates the file on first open and compares its stored version with
	 * DATABASE_VERSION on every later open.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// This runs only when the file does not exist yet, and it builds both tables empty.
			db.execSQL(DATABASE_CREATE_PHOTO_TABLE);
			db.execSQL(DATABASE_CREATE_VIDEO_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Nothing is migrated. Whatever the old version, both tables are dropped and rebuilt,
			// so a file at version 4 opened with version 5 comes back empty.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + PHOTO_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + VIDEO_TABLE);
			onCreate(db);
		}
	}    

	/**
	 * Returns this so the calls can be chained, as in new Database(ctx).open(). The file may be
	 * created or upgraded here, and the call throws if the file cannot be opened.
	 */
	public Database open() throws SQLException 
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		DBHelper.close();
	}
	
	/**
	 * A where clause of "1" is true for every row, so both tables are emptied while their
	 * definitions stay.
	 */
	public void delete()
	{
		db.delete(PHOTO_TABLE, "1", null);
		db.delete(VIDEO_TABLE, "1", null);
	}

	/**
	 * Inserts one photo row and returns its new _id, or -1 when the insert fails, such as when a
	 * null text argument meets a not null column.
	 */
	public long addPhoto(String path, String photo_album_name, String photo_album_id, String photo_album_object_id, String photo_caption, String photo_tags, int photo_upload_location, String owner_id) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_PHOTO_PATH, path);
		initialValues.put(KEY_PHOTO_ALBUM_NAME, photo_album_name);
		initialValues.put(KEY_PHOTO_ALBUM_ID, photo_album_id);
		initialValues.put(KEY_PHOTO_ALBUM_OBJECT_ID, photo_album_object_id);
		initialValues.put(KEY_PHOTO_CAPTION, photo_caption);
		initialValues.put(KEY_PHOTO_TAGS, photo_tags);
		initialValues.put(KEY_PHOTO_UPLOAD_LOCATION, photo_upload_location);
		initialValues.put(KEY_PHOTO_OWNER_ID, owner_id);
		return db.insert(PHOTO_TABLE, null, initialValues);
	}

	/**
	 * Works like addPhoto and returns the new _id or -1; length and size are stored as text.
	 */
	public long addVideo(String path, String video_title, String video_description, String video_tags, String video_length, String video_size, String video_privacy, int video_upload_location, String owner_id) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VIDEO_PATH, path);
		initialValues.put(KEY_VIDEO_TITLE, video_title);
		initialValues.put(KEY_VIDEO_DESCRIPTION, video_description);
		initialValues.put(KEY_VIDEO_TAGS, video_tags);
		initialValues.put(KEY_VIDEO_LENGTH, video_length);
		initialValues.put(KEY_VIDEO_SIZE, video_size);
		initialValues.put(KEY_VIDEO_PRIVACY, video_privacy);
		initialValues.put(KEY_VIDEO_UPLOAD_LOCATION, video_upload_location);
		initialValues.put(KEY_VIDEO_OWNER_ID, owner_id);
		return db.insert(VIDEO_TABLE, null, initialValues);
	}
	
	/**
	 * Deletes the row whose _id equals rowId; false means no row had that id.
	 */
	public boolean removePhoto(long rowId) 
	{  
		return db.delete(PHOTO_TABLE, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}  

	public boolean removeVideo(long rowId) 
	{  
		return db.delete(VIDEO_TABLE, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}  
	
	public void removeAllPhotos()
	{
		db.delete(PHOTO_TABLE, "1", null);
	}
	
	public void removeAllVideos()
	{
		db.delete(VIDEO_TABLE, "1", null);
	}

	// Return a Cursor over all photos	
	public Cursor getAllPhotos() throws SQLException 
	{
		// No selection or order is given, so every row is returned. The projection order fixes the
		// column indexes, with _id at 0 and photo_path at 1.
		return db.query(PHOTO_TABLE, new String[] { KEY_PHOTO_ID, KEY_PHOTO_PATH, KEY_PHOTO_ALBUM_NAME, KEY_PHOTO_ALBUM_ID, KEY_PHOTO_ALBUM_OBJECT_ID, KEY_PHOTO_CAPTION, KEY_PHOTO_TAGS, KEY_PHOTO_UPLOAD_LOCATION, KEY_PHOTO_OWNER_ID }, null, null, null, null, null);
	}
	
	// Return a Cursor over all videos	
	public Cursor getAllVideos() throws SQLException 
	{
		return db.query(VIDEO_TABLE, new String[] { KEY_VIDEO_ID, KEY_VIDEO_PATH, KEY_VIDEO_TITLE, KEY_VIDEO_DESCRIPTION, KEY_VIDEO_TAGS, KEY_VIDEO_LENGTH, KEY_VIDEO_SIZE, KEY_VIDEO_PRIVACY, KEY_VIDEO_UPLOAD_LOCATION, KEY_VIDEO_OWNER_ID }, null, null, null, null, null);
	}

	/**
	 * Returns the cursor already moved to its first row, so columns can be read at once. An
	 * unknown rowId gives an empty cursor, and reading a column from it throws. Index 0 is
	 * photo_path because _id is not selected.
	 */
	public Cursor getPhotoDetails(long rowId) 
	{
		Cursor mCursor = db.query(true, PHOTO_TABLE, new String[] { KEY_PHOTO_PATH, KEY_PHOTO_ALBUM_NAME, KEY_PHOTO_ALBUM_ID, KEY_PHOTO_ALBUM_OBJECT_ID, KEY_PHOTO_CAPTION, KEY_PHOTO_TAGS, KEY_PHOTO_UPLOAD_LOCATION, KEY_PHOTO_OWNER_ID }, KEY_PHOTO_ID + "=\"" + rowId + "\"", null, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Unlike the photo projection, this one leaves out the path, so index 0 is video_title and
	 * index 7 is video_owner_id.
	 */
	public Cursor getVideoDetails(long rowId) 
	{
		Cursor mCursor = db.query(true, VIDEO_TABLE, new String[] { KEY_VIDEO_TITLE, KEY_VIDEO_DESCRIPTION, KEY_VIDEO_TAGS, KEY_VIDEO_LENGTH, KEY_VIDEO_SIZE, KEY_VIDEO_PRIVACY, KEY_VIDEO_UPLOAD_LOCATION, KEY_VIDEO_OWNER_ID }, KEY_VIDEO_ID + "=\"" + rowId + "\"", null, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	/**
	 * Rewrites every photo column except the path, and returns true only when a row with rowId
	 * exists.
	 */
	public boolean savePhotoDetails(long rowId, String photo_album_name, String photo_album_id, String photo_album_object_id, String photo_caption, String photo_tags, int photo_upload_location, String owner_id) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_ALBUM_NAME, photo_album_name);
		args.put(KEY_PHOTO_ALBUM_ID, photo_album_id);
		args.put(KEY_PHOTO_ALBUM_OBJECT_ID, photo_album_object_id);
		args.put(KEY_PHOTO_CAPTION, photo_caption);
		args.put(KEY_PHOTO_TAGS, photo_tags);
		args.put(KEY_PHOTO_UPLOAD_LOCATION, photo_upload_location);
		args.put(KEY_PHOTO_OWNER_ID, owner_id);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}

	/**
	 * Rewrites the album name, both album ids, the upload location and the owner, and leaves the
	 * caption, tags and path as they are. It writes the same columns as updateAlbumInfo.
	 */
	public boolean changeAlbum(long rowId, String photo_album_name, String photo_album_id, String photo_album_object_id, int photo_upload_location, String owner_id) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_ALBUM_NAME, photo_album_name);
		args.put(KEY_PHOTO_ALBUM_ID, photo_album_id);
		args.put(KEY_PHOTO_ALBUM_OBJECT_ID, photo_album_object_id);
		args.put(KEY_PHOTO_UPLOAD_LOCATION, photo_upload_location);
		args.put(KEY_PHOTO_OWNER_ID, owner_id);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Only the title, description, privacy, upload location and owner change; the tags, length,
	 * size and path stay as stored.
	 */
	public boolean saveVideoDetails(long rowId, String video_title, String video_description, String video_privacy, int video_upload_location, String owner_id) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_VIDEO_TITLE, video_title);
		args.put(KEY_VIDEO_DESCRIPTION, video_description);
		args.put(KEY_VIDEO_PRIVACY, video_privacy);
		args.put(KEY_VIDEO_UPLOAD_LOCATION, video_upload_location);
		args.put(KEY_VIDEO_OWNER_ID, owner_id);
		return db.update(VIDEO_TABLE, args, KEY_VIDEO_ID + "=" + rowId, null) > 0;
	}
	
	public boolean updateAlbumInfo(long rowId, String photo_album_name, String photo_album_id, String photo_album_object_id, int photo_upload_location, String owner_id) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_ALBUM_NAME, photo_album_name);
		args.put(KEY_PHOTO_ALBUM_ID, photo_album_id);
		args.put(KEY_PHOTO_ALBUM_OBJECT_ID, photo_album_object_id);
		args.put(KEY_PHOTO_UPLOAD_LOCATION, photo_upload_location);
		args.put(KEY_PHOTO_OWNER_ID, owner_id);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Replaces the whole tags string and appends nothing, so the value passed must already hold
	 * every tag to keep.
	 */
	public boolean updatePhotoTags(long rowId, String photo_tags) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_TAGS, photo_tags);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Selects only the tags column, so the cursor is already on its first row with the value at
	 * index 0, or is empty for an unknown rowId.
	 */
	public Cursor getPhotoTags(long rowId) 
	{
		Cursor mCursor = db.query(true, PHOTO_TABLE, new String[] { KEY_PHOTO_TAGS }, KEY_PHOTO_ID + "=\"" + rowId + "\"", null, null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}
	
	public boolean updatePhotoPath(long rowId, String newPath) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_PHOTO_PATH, newPath);
		return db.update(PHOTO_TABLE, args, KEY_PHOTO_ID + "=" + rowId, null) > 0;
	}
}
