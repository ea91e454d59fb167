/*
 * Binds each row of a video cursor to a list item showing title, description, length, size, a
 * thumbnail and a checkbox. Checkbox state is kept in a map keyed by the row's _id, so it survives
 * view reuse. Checkbox clicks and selectAll tell the listener set through setOnVideoSelected
 * whether anything is selected. Length and size turn blue when they fall within the limits passed
 * to the constructor. A thumbnail comes from an in-memory map by path, then a JPEG file in the app
 * cache directory, then MediaStore, with a stub image when none is found.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class VideosCursorAdapter extends SimpleCursorAdapter {
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * These view fields are reassigned on every bindView, so they always point at the most
	 * recently bound row's views.
	 */
	private CheckBox check_selection;
	private ImageView video_thumbnail;
	private TextView text_video_title;
	private TextView text_video_description;
	private TextView text_video_length;
	private TextView text_video_size;
	private ISelectionListener selectedVideoListener = null;
	/**
	 * One thumbnail per video path, kept for the adapter's lifetime; stub images are stored too,
	 * so a path that failed is not looked up again.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	/**
	 * Maps row _id to checkbox state; entries can be false after unchecking or a select-all toggle
	 * off, so readers check the value, not just the key.
	 */
	private HashMap<Integer, Boolean> checked = new HashMap<Integer, Boolean>();
	private Activity mActivity;
	/**
	 * Changed only by selectAll and resetSelection; single checkbox clicks leave it as it is.
	 */
	private boolean mSelected = false;
	private int video_length;
	private int video_size;

	public VideosCursorAdapter(Activity activity, Context context, int layout, Cursor c, String[] from, int[] to, int videoLength, int videoSize) {
		super(context, layout, c, from, to);
		mActivity = activity;
		// The context field holds the activity, not the context argument; it is used for the cache
		// directory, resources and the content resolver.
		this.context = activity;
		video_length = videoLength;
		video_size = videoSize;

		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * True as soon as any stored state is true; an empty map gives false.
	 */
	private boolean hasSelection() {
		// check if any videos are selected
    	for(int key : checked.keySet()) {
    		if(checked.get(key)) {
    			return true;
    		}
    	}
    	return false;
	}
	
	/**
	 * The order follows HashMap iteration, not the order of rows in the list.
	 */
	public ArrayList<Integer> getSelections() {
		// return the ids of the selected videos
		ArrayList<Integer> selected = new ArrayList<Integer>();
		for(int key : checked.keySet()) {
    		if(checked.get(key)) {
    			selected.add(key);
    		}
    	}
		return selected;
	}
	
	public boolean getSelectedState() {
		return mSelected;
	}
	
	public void resetSelection() {
		checked.clear();
		mSelected = false;
	}
	
	/**
	 * Toggles between all rows checked and all unchecked, clearing the map first so states from
	 * single clicks are dropped. With an empty cursor the map stays empty, mSelected keeps its
	 * value, and the listener is still called. The loop leaves the cursor on its last row.
	 */
	public void selectAll() {
		checked.clear();
		if(getCursor().getCount() > 0) {
			if(!mSelected) {
				for(int i=0;i<getCursor().getCount();i++) {
	        		getCursor().moveToPosition(i);
	        		checked.put(getCursor().getInt(getCursor().getColumnIndex("_id")), true);
	        	}
				mSelected = true;
			} else {
				for(int i=0;i<getCursor().getCount();i++) {
	        		getCursor().moveToPosition(i);
	        		checked.put(getCursor().getInt(getCursor().getColumnIndex("_id")), false);
	        	}
				mSelected = false;
			}
		}
		// tell parent it's selected
		if(selectedVideoListener != null) {
    		selectedVideoListener.onSelectedListener(mSelected);
    	}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = inflater.inflate(R.layout.dialog_upload_videos_list_items, parent, false);
		// The layout's colour for length and size, which bindView restores before the limit checks.
		v.setTag(((TextView) v.findViewById(R.id.text_video_length)).getTextColors());
		return v;
	}

	@Override
	public void bindView(View v, Context context, final Cursor c) {
		text_video_title = (TextView) v.findViewById(R.id.textview_video_title);
		text_video_description = (TextView) v.findViewById(R.id.textview_video_description);
		text_video_length = (TextView) v.findViewById(R.id.text_video_length);
		text_video_size = (TextView) v.findViewById(R.id.text_video_size);
		video_thumbnail = (ImageView) v.findViewById(R.id.imageview_video_thumbnail);
		check_selection = (CheckBox) v.findViewById(R.id.checkbox_video_selection);
		
		// Final so that the click listener created for this bind records its state against this
		// row's id.
		final int rowId = c.getInt(c.getColumnIndex("_id"));
		String videoPath = c.getString(c.getColumnIndex("video_path"));
		String videoTitle = c.getString(c.getColumnIndex("video_title"));
		String videoDescription = c.getString(c.getColumnIndex("video_description"));
		String videoLength = c.getString(c.getColumnIndex("video_length"));
		String videoSize = c.getString(c.getColumnIndex("video_size"));
		
		text_video_title.setText(videoTitle);

		// Rows that were never clicked or toggled show as unchecked.
		if(checked.containsKey(rowId)) {
			check_selection.setChecked(checked.get(rowId));
		} else {
			check_selection.setChecked(false);
		}
		
		// The listener is replaced on each bind, because the recycled view may have shown a
		// different row before.
		check_selection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox chk = (CheckBox) v;
                checked.put(rowId, chk.isChecked());
            	// tell parent it's selected
                if(selectedVideoListener != null) {
            		selectedVideoListener.onSelectedListener(hasSelection());
            	}
            }
        });
		
		// The length is in milliseconds and is shown as whole minutes and seconds, so 95000 gives
		// "01:35" and 95 seconds for the limit check.
		String lengthText = String.format("%02d:%02d", Integer.valueOf(videoLength) / 60000, Integer.valueOf(videoLength) / 1000 % 60);
		int length_in_second = Integer.valueOf(videoLength) / 1000;
		// Views are reused, so both colours go back to the layout's before the checks.
		text_video_length.setTextColor((ColorStateList) v.getTag());
		text_video_size.setTextColor((ColorStateList) v.getTag());
		// Blue marks a video within the length or size limit; a size that does not parse is also
		// shown blue, as it is stored.
		if(length_in_second <= video_length) {
			// The check is inclusive and in whole seconds: with a limit of 95, a length of 95000
			// ms is blue and 96000 ms is not.
			text_video_length.setTextColor(Color.BLUE);
		}
		try {
			// The size is compared in the stored unit against the limit, inclusive, before being
			// formatted for display.
			if(Long.parseLong(videoSize) <= video_size) {
				text_video_size.setTextColor(Color.BLUE);
			}
			text_video_size.setText(Utils.humanReadableByteCount(Long.parseLong(videoSize), true));
		} catch(NumberFormatException e) {
			text_video_size.setTextColor(Color.BLUE);
			text_video_size.setText(videoSize);
		}
		text_video_length.setText(lengthText);

		// An empty description is replaced by a prompt text.
		if(videoDescription.length() < 1)
			text_video_description.setText("Click to add description ...");
		else
			text_video_description.setText(videoDescription);
		
		// The first bind for a path does the file and MediaStore work on the calling thread; later
		// binds reuse the stored bitmap.
		if(imageCache.containsKey(videoPath)) {
			video_thumbnail.setImageBitmap(imageCache.get(videoPath));
		} else {
			Bitmap bm = getVideoFrame(videoPath);
			imageCache.put(videoPath, bm);
			video_thumbnail.setImageBitmap(bm);
		}
	}

	/**
	 * The cache file name is the path's hashCode in decimal with the minus sign removed, so a hash
	 * of -45678 gives "45678". A missing file throws and an undecodable one gives null; both fall
	 * through to MediaStore.
	 */
	private Bitmap getVideoFrame(String filename) {
		Bitmap thumb;
        // try get bitmap from cache
        try {
            FileInputStream in = new FileInputStream(new File(Utils.getCacheDir(context)+ "/" + String.valueOf(filename.hashCode()).replace("-", "")));
            thumb = BitmapFactory.decodeStream(in);
            in.close();
            if(thumb != null) {
                return thumb;
            }
        } catch (IOException e) { }
        // if there's no bitmap in cache then process
		try {
			String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA };
			// Media rows are matched by file name alone (DISPLAY_NAME equal to the last path
			// segment) and the first row is used, so the directory plays no part.
			Cursor cursor = mActivity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DISPLAY_NAME+"=?", new String[] { new File(filename).getName() }, null);
			cursor.moveToFirst();
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
		    ContentResolver crThumb = context.getContentResolver();
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // A sample size of 1 decodes at full size; the MICRO_KIND thumbnail is then scaled to
		    // a square of THUMBNAIL_LIST pixels on each side, which stretches any frame that is
		    // not square.
		    options.inSampleSize = 1;
		    Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            Bitmap newbitmap = Bitmap.createScaledBitmap(curThumb, Constants.THUMBNAIL_LIST, Constants.THUMBNAIL_LIST, true);
            // The source thumbnail is recycled once the scaled copy exists; only newbitmap is used
            // after this.
            curThumb.recycle();
            FileOutputStream out = null;
            try {
                // save bitmap to cache
                out = new FileOutputStream(new File(Utils.getCacheDir(context) + "/" + String.valueOf(filename.hashCode()).replace("-","")));
                // Written as JPEG at quality 65 to the same file name the first try block reads on
                // later calls.
                newbitmap.compress(Bitmap.CompressFormat.JPEG, 65, out);
                out.flush();
                out.close();
                return newbitmap;
            } catch (Exception e) {
                // If writing the cache file fails, the file is closed and the stub image is
                // returned instead of the scaled frame.
                try { if(out != null) out.close(); } catch (IOException ce) { }
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.stub_missing_video);
            }
		} catch(NullPointerException | CursorIndexOutOfBoundsException e) {
			// No media row for the file name, or no thumbnail for it.
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.stub_missing_video);
		}
	}
	
	public void setOnVideoSelected(ISelectionListener listener) {
		selectedVideoListener = listener;
	}
	
}
