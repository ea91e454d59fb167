/*
 * Fills a friend picker list from a FacebookFriendInfo, one row per friend with a name and a
 * thumbnail. Row views are reused through ViewHolder, and pictures are loaded through ImageLoader.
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

import com.zalsara.facebook.FacebookFriendInfo;

public class FriendListAdapter extends BaseAdapter
{
	private Activity activity;
	private FacebookFriendInfo friendsInfo;
	private LayoutInflater inflater = null;

	public ImageLoader imageLoader; 

	public FriendListAdapter(Activity a, FacebookFriendInfo wrapper)
	{
		activity = a;						// activity parent of this class
		friendsInfo = wrapper;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);									// inflater from application parent
		imageLoader = new ImageLoader(activity.getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.stub_male_female);													// load image notifier
	}

	@Override
	public int getCount() 
	{
		// friendsCount must not exceed the size of friends, because getView indexes that list by
		// position.
		return friendsInfo.friendsCount;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position, not the friend.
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

		// A row is inflated only when none is offered for reuse; otherwise the holder saved in the
		// tag skips the view lookups.
		if(convertView == null)
		{
			vi = inflater.inflate(R.layout.dialog_photo_add_tag_items, null);

			holder = new ViewHolder();

			holder.friendName = (TextView) vi.findViewById(R.id.textview_friend_name);
			holder.thumbnail = (ImageView) vi.findViewById(R.id.imageview_friend_thumbnail);

			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}

		holder.friendName.setText(friendsInfo.friends.get(position).getName());

		// DOWNLOAD AND DISPLAY THE FRIEND THUMBNAILS

		holder.thumbnail.setTag(friendsInfo.friends.get(position).getThumbnail());
		// The tag set just above records which thumbnail URL this row, which may be recycled, now
		// belongs to.
		imageLoader.DisplayImage(friendsInfo.friends.get(position).getThumbnail(), activity, holder.thumbnail);

		return vi;
	}

	public static class ViewHolder
	{
		public TextView friendName;
		public ImageView thumbnail;
	}
}
