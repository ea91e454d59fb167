/*
 * Fills a list of a friend's albums from the parallel lists in a FacebookFriendAlbums, one row per
 * album. Row views are reused through ViewHolder, and each thumbnail is loaded through
 * ImageLoader. The row count comes from albumThumbnails, so albumNames and albumUpdatedPretty must
 * hold at least as many entries, while a shorter albumPhotoCount only blanks the count text.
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

import com.zalsara.facebook.FacebookFriendAlbums;

public class FriendAlbumAdapter extends BaseAdapter
{
	private Activity activity;
	private FacebookFriendAlbums friendAlbumInfo;
	private LayoutInflater inflater = null;

	public ImageLoader imageLoader; 

	public FriendAlbumAdapter(Activity a, FacebookFriendAlbums wrapper)
	{
		activity = a;						// activity parent of this class
		friendAlbumInfo = wrapper;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);									// inflater from application parent
		imageLoader = new ImageLoader(activity.getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.icon_missing_photo);			// load image notifier
	}

	@Override
	public int getCount() 
	{
		return friendAlbumInfo.albumThumbnails.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than album data.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder;

		// A new row is inflated only when the list offers no view to recycle. A recycled row
		// reuses the holder stored in its tag and skips the findViewById lookups.
		if(convertView == null)
		{
			vi = inflater.inflate(R.layout.dialog_manage_albums_items, null);

			holder = new ViewHolder();

			holder.albumName = (TextView) vi.findViewById(R.id.textview_album_name);
			holder.photoCounts = (TextView) vi.findViewById(R.id.textview_album_count);
			holder.last_updated = (TextView) vi.findViewById(R.id.textview_album_last_updated);
			holder.image = (ImageView) vi.findViewById(R.id.imageview_album_thumbnail);

			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}

		holder.albumName.setText(friendAlbumInfo.albumNames.get(position));
		holder.last_updated.setText("Last updated " + friendAlbumInfo.albumUpdatedPretty.get(position));

		try
		{
			String photoLabel = null;

			// Only counts above one take the plural: 3 gives "3 Photos", while 1 and 0 give "1
			// Photo" and "0 Photo".
			if (friendAlbumInfo.albumPhotoCount.get(position) > 1)
			{
				photoLabel = "Photos";
			}
			else
			{
				photoLabel = "Photo";
			}

			holder.photoCounts.setText(String.valueOf(friendAlbumInfo.albumPhotoCount.get(position)) + " " + photoLabel);
		}	
		catch (IndexOutOfBoundsException ioobe)
		{
			// No photo count for this album: clear what a recycled row still shows
			holder.photoCounts.setText("");
		}

		// DOWNLOAD AND DISPLAY THE ALBUM THUMBNAILS

		holder.image.setTag(friendAlbumInfo.albumThumbnails.get(position));
		// The tag set just above records the thumbnail URL the view should now show, which matters
		// when the view is recycled from another row.
		imageLoader.DisplayImage(friendAlbumInfo.albumThumbnails.get(position), activity, holder.image);

		return vi;
	}

	public static class ViewHolder
	{
		public TextView albumName;
		public TextView photoCounts;
		public TextView last_updated;
		public ImageView image;
	}
}
