/*
 * Backs a grid of image paths. getView builds each cell from a thumbnail and the selection at that
 * position, setChecked toggles that selection, and getSelectedPath reads it back. Thumbnails are
 * kept per path for the adapter's life, so scrolling back shows the stored one instead of making
 * it again.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid cells for Gallery: a thumbnail of each image path with a check mark. The selection is kept
 * per position; Gallery toggles it with setChecked and flips the visible check itself.
 */
public class GalleryAdapter extends BaseAdapter {

	private Activity activity;
	private String[] filePaths;
	/**
	 * One flag per path with matching indexes, sized once when the adapter is built.
	 */
	private boolean[] selected;
	private LayoutInflater inflater;
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	public GalleryAdapter(Activity a, String[] filePaths) {
		this.activity = a;
		this.filePaths = filePaths;
		this.selected = new boolean[filePaths.length];
		this.inflater = LayoutInflater.from(a);
	}

	/**
	 * Paths of the checked cells, in grid order.
	 */
	public ArrayList<String> getSelectedPath() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < filePaths.length; i++) {
			if (selected[i])
				result.add(filePaths[i]);
		}
		return result;
	}

	public void setChecked(int position) {
		// Each call flips the flag, so the caller must call it exactly once per tap.
		selected[position] = !selected[position];
	}

	@Override
	public int getCount() {
		return filePaths.length;
	}

	@Override
	public Object getItem(int position) {
		return filePaths[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null)
			cell = inflater.inflate(R.layout.dialog_photo_gallery_grid, parent, false);

		ImageView thumbnail = (ImageView) cell.findViewById(R.id.imageview_gallery_thumbnail);
		CheckedTextView check = (CheckedTextView) cell.findViewById(R.id.checkbox_photo_selection);

		String path = filePaths[position];
		// On a miss the thumbnail is made on the calling thread, which for getView is the UI
		// thread.
		Bitmap bm = imageCache.get(path);
		if (bm == null) {
			bm = Utils.getThumbnailBitmap(activity, path);
			imageCache.put(path, bm);
		}
		thumbnail.setImageBitmap(bm);
		// Recycled cells take the state of their new position.
		check.setChecked(selected[position]);

		return cell;
	}
}
