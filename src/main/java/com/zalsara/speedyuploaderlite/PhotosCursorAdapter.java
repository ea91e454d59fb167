/*
 * A list adapter over a cursor of photos, where each row shows its album name, caption, thumbnail
 * and a selection checkbox. Selection is stored in a map keyed by each row's _id, not its
 * position, so bindView can restore a recycled row's checkbox from it. selectAll switches between
 * all checked and all unchecked. Both selectAll and checkbox clicks report to an optional
 * ISelectionListener. Thumbnails are loaded once for each photo_path and kept in imageCache.
 */
package com.zalsara.speedyuploaderlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotosCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater inflater = null;

	private ISelectionListener selectedPhotoListener = null;

	/**
	 * Reassigned on each bindView, these hold only the last bound row's views.
	 */
	private TextView text_album_name;
	private TextView text_photo_caption;
	private ImageView image_thumbnail;
	private CheckBox check_selection;

	/**
	 * Entries are only added, so every thumbnail loaded stays in memory for the adapter's life.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	/**
	 * Maps row _id to its checked state; a missing id counts as unchecked.
	 */
	private HashMap<Integer, Boolean> checked = new HashMap<Integer, Boolean>();

	/* true =  all selected / false =  all unselected */
	private boolean mSelected = false;

	public PhotosCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Example: {4=false, 9=true} gives true; an empty map gives false.
	 */
	private boolean hasSelection() {
		boolean result = false;

		for (int key : checked.keySet()) {
			if (checked.get(key) == true) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Ids come out in HashMap order, not cursor order.
	 */
	public ArrayList<Integer> getSelections() {
		ArrayList<Integer> selected = new ArrayList<Integer>();

		for (int key : checked.keySet()) {
			if (checked.get(key)) {
				selected.add(key);
			} 
		}
		
		return selected;
	}
	
	public boolean getSelectedState() {
		return mSelected;
	}

	/**
	 * The listener is not notified here, and rows show the cleared state only once rebound.
	 */
	public void resetSelection() {
		checked.clear();
		mSelected = false;
	}
	
	/**
	 * Example: with 3 rows and mSelected false, all three ids map to true, mSelected becomes true
	 * and the listener gets true; the next call maps them to false. With an empty cursor the map
	 * is just cleared and the listener gets the unchanged mSelected. This moves the cursor's
	 * position.
	 */
	public void selectAll() {
		checked.clear();

		if (getCursor().getCount() > 0) {
			if (mSelected == false) {
				
				for (int i = 0; i < getCursor().getCount(); ++i) {
					getCursor().moveToPosition(i);
					checked.put(getCursor().getInt(getCursor().getColumnIndex("_id")), true);
				}
				
				mSelected = true;
			} else {
				for (int i = 0; i < getCursor().getCount(); ++i) {
					getCursor().moveToPosition(i);
					checked.put(getCursor().getInt(getCursor().getColumnIndex("_id")), false);
				}
				mSelected = false;
			}
		}

		if (selectedPhotoListener != null) {
			selectedPhotoListener.onSelectedListener(mSelected);
		}
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return inflater.inflate(R.layout.dialog_upload_photos_list_items,
				parent, false);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		text_album_name = (TextView) v.findViewById(R.id.textview_album_name);
		text_photo_caption = (TextView) v
				.findViewById(R.id.textview_photo_caption);
		image_thumbnail = (ImageView) v
				.findViewById(R.id.imageview_photo_thumbnail);
		check_selection = (CheckBox) v.findViewById(R.id.check_selection);

		// Final so the click listener below records against this row's id.
		final int rowId = c.getInt(c.getColumnIndex("_id"));

		String albumName = c.getString(c
				.getColumnIndex("photo_album_name"));
		String caption = c.getString(c
				.getColumnIndex("photo_caption"));

		String imagePath = c.getString(c
				.getColumnIndex("photo_path"));

		Log.d("TEST", "imagePath: " + imagePath);
		
		// Set explicitly in both cases so a recycled checkbox never keeps the previous row's
		// state.
		if (checked.containsKey(rowId)) {
			check_selection.setChecked(checked.get(rowId));
		} else {
			check_selection.setChecked(false);
		}

		// Replaced on every bind; onClick runs after the checkbox has toggled, so isChecked is the
		// new state.
		check_selection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v;
				checked.put(rowId, chk.isChecked());

				if (selectedPhotoListener != null) {
					selectedPhotoListener.onSelectedListener(hasSelection());
				}
			}
		});

		text_album_name.setText(albumName);

		// An empty caption shows a prompt instead.
		if (caption.length() < 1) {
			text_photo_caption.setText("click to add caption ...");
		} else {
			text_photo_caption.setText(caption);
		}

		// Whatever getThumbnailBitmap returns is stored, so each path is loaded at most once, on
		// the binding thread.
		if (imageCache.containsKey(imagePath)) {
			image_thumbnail.setImageBitmap(imageCache.get(imagePath));

		} else {
			Bitmap bm = Utils.getThumbnailBitmap(context, imagePath);

			imageCache.put(imagePath, bm);
			image_thumbnail.setImageBitmap(bm);
		}

	}

	public void setOnPhotoSelected(ISelectionListener listener) {
		this.selectedPhotoListener = listener;
	}
	
}
