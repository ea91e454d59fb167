/*
 * Builds album rows for a page's albums from a FacebookPageSingleAlbum whose name, date, count and
 * thumbnail lists are read in parallel by position. Each row is inflated once, its views are held
 * in a ViewHolder tag, and they are refilled on every getView call. The album thumbnail is loaded
 * by imageLoader into a view tagged with its URL.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPageSingleAlbum;

public class PageAlbumAdapter extends BaseAdapter {
	private Activity activity;
	public ImageLoader imageLoader; 
	private LayoutInflater inflater = null;
	private FacebookPageSingleAlbum pageAlbumInfo;
	
	public PageAlbumAdapter(Activity a, FacebookPageSingleAlbum pageAlbumWrapper) {
		this.activity = a;
		this.pageAlbumInfo = pageAlbumWrapper;
		// The inflater belongs to this adapter and its activity.
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One loader serves every row at the list thumbnail size, with the missing-photo icon as
		// its stub.
		imageLoader = new ImageLoader(this.activity.getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.icon_missing_photo);
	}

	@Override
	public int getCount() {
		// The row count comes from the thumbnail list, so the name and date lists must be at least
		// as long.
		return pageAlbumInfo.albumThumbnails.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not album data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
	
		// A null convertView means a fresh row; otherwise the holder saved in its tag is reused.
		if(convertView == null) {
			vi = inflater.inflate(R.layout.dialog_manage_albums_items, null);
			
			/* Setup view holder */
			holder = new ViewHolder();
			
			holder.albumName = (TextView) vi.findViewById(R.id.textview_album_name);
			holder.photoCounts = (TextView) vi.findViewById(R.id.textview_album_count);
			holder.last_updated = (TextView) vi.findViewById(R.id.textview_album_last_updated);
			holder.image = (ImageView) vi.findViewById(R.id.imageview_album_thumbnail);
			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		/* Set album name */
		holder.albumName.setText(pageAlbumInfo.albumNames.get(position));
		
		/* Set last updated date */
		holder.last_updated.setText("Last updated " + pageAlbumInfo.albumUpdatedPretty.get(position));

		/* Set photo counts */
		String photoLabel = "Photo"; 
		try {
			// Only counts above 1 take the plural label.
			if(pageAlbumInfo.albumPhotoCount.get(position) > 1) {
				photoLabel = "Photos";
			}

			// For example, a count of 3 gives "3 Photos" and a count of 1 gives "1 Photo".
			holder.photoCounts.setText(String.valueOf(pageAlbumInfo.albumPhotoCount.get(position)) + " " + photoLabel);
		} catch(IndexOutOfBoundsException e) {
			// No count for this album: clear what a recycled row still shows.
			holder.photoCounts.setText("");
		}
		
		/* Set thumbnail */
		holder.image.setTag(pageAlbumInfo.albumThumbnails.get(position));
		// The tag set just before records the URL this row wants, taken from the same position as
		// the text fields.
		imageLoader.DisplayImage(pageAlbumInfo.albumThumbnails.get(position), activity, holder.image);
		
		return vi;
	}
	
	/**
	 * Holds a row's looked-up views in the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView albumName;
		public TextView photoCounts;
		public TextView last_updated;
		public ImageView image;
	}
}
