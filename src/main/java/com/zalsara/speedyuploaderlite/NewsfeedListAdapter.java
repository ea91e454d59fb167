/*
 * Builds the rows of a news-feed list from a FacebookFeedInfo whose per-post lists are read in
 * parallel by row position. getView inflates a row once, keeps its child views in a ViewHolder
 * stored as the row's tag, and refills them on every call, so every field of a recycled row must
 * be reset. Two ImageLoaders fill the author thumbnail and, for photo posts only, the post
 * picture; each image view is tagged with the URL it should show before loading starts.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookFeedInfo;

public class NewsfeedListAdapter extends BaseAdapter {
	private Activity activity;
	private FacebookFeedInfo feedInfo;
	private LayoutInflater inflater = null;

	public ImageLoader imageLoader;
	private ImageLoader pictureLoader;

	public NewsfeedListAdapter(Activity a, FacebookFeedInfo wrapper) {
		activity = a;
		feedInfo = wrapper;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Author thumbnails load at the list thumbnail size with a male/female stub, while post
		// pictures use pictureLoader at 130 with a missing-photo stub.
		imageLoader = new ImageLoader(activity.getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.stub_male_female);
		pictureLoader = new ImageLoader(activity.getApplicationContext(), 130, R.drawable.stub_missing_photo);
	}

	@Override
	public int getCount() {
		// The row count is feedCount, not a list size, so every per-post list in feedInfo must
		// hold at least feedCount entries or getView throws.
		return feedInfo.feedCount;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, so callers get no feed data from the adapter.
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

		// Only a fresh row pays for inflation and findViewById; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.dialog_home_newsfeeds_items, null);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi.findViewById(R.id.imageview_newsfeed_thumbnail);
			holder.message = (TextView) vi.findViewById(R.id.news_feed_message);
			holder.postImages = vi.findViewById(R.id.post_images);
			holder.postImage = (ImageView) vi.findViewById(R.id.post_image_1);
			holder.time = (TextView) vi.findViewById(R.id.news_feed_time);
			holder.comments = (TextView) vi.findViewById(R.id.feed_comments_text);
			holder.likes = (TextView) vi.findViewById(R.id.feed_likes_text);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// "Author > Recipient" in bold, then the message
		holder.message.setText(PhotoEdit.setSpanBetweenTokens("##" + feedInfo.fromUser.get(position) + "##\n"
				+ feedInfo.feedMessage.get(position), "##", new StyleSpan(Typeface.BOLD)));
		holder.time.setText(feedInfo.feedCreated.get(position));
		holder.comments.setText(String.valueOf(feedInfo.feedComments.get(position)));
		holder.likes.setText(String.valueOf(feedInfo.feedLikes.get(position)));

		holder.thumbnail.setTag(feedInfo.fromThumbnail.get(position));
		imageLoader.DisplayImage(feedInfo.fromThumbnail.get(position), activity, holder.thumbnail);

		// feedPicture is "" when the post is not a photo
		String picture = feedInfo.feedPicture.get(position);
		// Photo posts show the picture block; other posts set it to GONE, which also hides a
		// picture left on a recycled row.
		if (picture.length() > 0) {
			holder.postImages.setVisibility(View.VISIBLE);
			holder.postImage.setTag(picture);
			pictureLoader.DisplayImage(picture, activity, holder.postImage);
		} else {
			holder.postImages.setVisibility(View.GONE);
		}

		return vi;
	}

	public static class ViewHolder {
		public ImageView thumbnail;
		public TextView message;
		public View postImages;
		public ImageView postImage;
		public TextView time;
		public TextView comments;
		public TextView likes;
	}
}
