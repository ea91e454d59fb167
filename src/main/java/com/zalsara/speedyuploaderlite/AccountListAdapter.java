/*
 * Lists the pages held in one FacebookPageInfo, one row per page with its name, category and a
 * thumbnail shown through ImageLoader. The row count comes from accountTotal, while the row
 * contents come from three parallel lists indexed by position, so each of those lists must hold at
 * least accountTotal entries.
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

import com.zalsara.facebook.FacebookPageInfo;

public class AccountListAdapter extends BaseAdapter {
	private Activity activity;
	private FacebookPageInfo accountInfo;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	public AccountListAdapter(Activity a, FacebookPageInfo wrapper) {
		activity = a;
		accountInfo = wrapper;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader is built on the application context with the list thumbnail size and the
		// missing-photo drawable.
		imageLoader = new ImageLoader(activity.getApplicationContext(),
				Constants.THUMBNAIL_LIST, R.drawable.icon_missing_photo);
	}

	public int getCount() {
		return accountInfo.accountTotal;
	}

	public Object getItem(int position) {
		// Returns the position itself as a boxed Integer rather than page data; row contents are
		// read from the page lists by position instead.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			
			vi = inflater.inflate(R.layout.dialog_manage_fan_pages_items, null);
			holder = new ViewHolder();
			holder.page_name = (TextView) vi
					.findViewById(R.id.textview_page_name);
			holder.page_category = (TextView) vi
					.findViewById(R.id.textview_page_category);
			holder.image = (ImageView) vi
					.findViewById(R.id.imageview_page_thumbnail);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		holder.page_name.setText(accountInfo.accountNames.get(position));
		holder.page_category.setText(accountInfo.accountCategories.get(position));
		// The image view is tagged with this row's thumbnail value before the same value is handed
		// to the loader along with the activity.
		holder.image.setTag(accountInfo.accountThumbnails.get(position));
		imageLoader.DisplayImage(
				accountInfo.accountThumbnails.get(position),
				activity, holder.image);
		
		return vi;
	}

	public static class ViewHolder {
		public TextView page_name;
		public TextView page_category;
		public ImageView image;
	}

}
