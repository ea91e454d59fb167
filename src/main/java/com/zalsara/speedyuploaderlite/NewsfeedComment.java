/*
 * Activity that shows one post with its comments, plus buttons to comment on it or like it.
 * onCreate fills the post header from the extras, loads the poster's picture through an
 * ImageLoader and starts FBLoadComments. That task fetches the comments, parses them into
 * commentInfo and sets either CommentListAdapter or an ErrorListAdapter. FBPostFeed sends a
 * comment or a like; a successful comment clears the box and loads the list again. Every task uses
 * the stored access_token and feed_id.
 */
package com.zalsara.speedyuploaderlite;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookFeedCommentInfo;
import com.zalsara.facebook.FacebookRequest;

/**
 * Shows one post of the news feed with its comments, and adds a comment or a like to it. The
 * extras are "feed_id", "feed_message", "feed_time" and, from a list tap, "feed_user",
 * "feed_thumbnail" and "comment_count". The token comes from the prefs.
 */
public class NewsfeedComment extends Activity {
	private String access_token;
	private String feed_id;

	private ListView listComments;
	private EditText editComment;
	/**
	 * Replaced on each load; the comment adapter reads its parallel lists by position, so the
	 * adapter is set only after this is.
	 */
	private FacebookFeedCommentInfo commentInfo;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Core.onActivityCreateSetTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_home_newsfeeds_comment);

		access_token = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).getString("access_token", null);

		Bundle extras = getIntent().getExtras();
		feed_id = extras.getString("feed_id");
		// When feed_user is null the message is shown alone; otherwise the name is wrapped in ##
		// tokens and passed with a bold StyleSpan to PhotoEdit.setSpanBetweenTokens.
		String feed_user = extras.getString("feed_user");
		String feed_thumbnail = extras.getString("feed_thumbnail");

		// ActionBar
		((TextView) findViewById(R.id.action_menu_text_left)).setText("Comments");

		// The post
		String message = extras.getString("feed_message");
		((TextView) findViewById(R.id.comment_news_feed_message)).setText(feed_user == null ? message
				: PhotoEdit.setSpanBetweenTokens("##" + feed_user + "##\n" + message, "##", new StyleSpan(Typeface.BOLD)));
		((TextView) findViewById(R.id.comment_news_feed_time)).setText(extras.getString("feed_time"));
		if (feed_thumbnail != null) {
			ImageView thumbnail = (ImageView) findViewById(R.id.imageCommentNewsFeed);
			// The tag is set to the URL first, because DisplayImage sets the bitmap only while the
			// tag still matches.
			thumbnail.setTag(feed_thumbnail);
			new ImageLoader(getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.stub_male_female).DisplayImage(feed_thumbnail, this, thumbnail);
		}

		listComments = (ListView) findViewById(R.id.listComments);
		editComment = (EditText) findViewById(R.id.edit_comment);

		findViewById(R.id.button_add_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blank or whitespace-only text posts nothing; text that passes is sent untrimmed.
				if (editComment.getText().toString().trim().length() > 0)
					new FBPostFeed().execute(feed_id + "/comments&", editComment.getText().toString());
			}
		});
		findViewById(R.id.button_like_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A single argument tells FBPostFeed this is a like.
				new FBPostFeed().execute(feed_id + "/likes&");
			}
		});

		new FBLoadComments().execute();
	}

	private class FBLoadComments extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressBar;
		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(NewsfeedComment.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Loading Comments...");
			// Cancelable, so back dismisses the dialog while the load goes on and onPostExecute
			// still sets the list.
			progressBar.setCancelable(true);
			progressBar.show();
		}
		@Override
		protected String doInBackground(String... params) {
			FacebookRequest request = new FacebookRequest(access_token, "https://graph.facebook.com/");
			// Runs off the main thread; the raw response is parsed later on the UI thread.
			return request.getData(feed_id + "/comments?");
		}
		@Override
		protected void onPostExecute(String result) {
			commentInfo = new FacebookFeedCommentInfo(access_token, result);
			// A count of zero shows the message row instead of an empty list.
			if (commentInfo.commentCount > 0) {
				listComments.setAdapter(new CommentListAdapter());
			} else {
				listComments.setAdapter(new ErrorListAdapter(NewsfeedComment.this,
						getResources().getString(R.string.error_message_no_comments_found)));
			}
			progressBar.cancel();
		}
	}

	/**
	 * params[0] is the path (comments or likes), params[1] the comment's message if any. A comment
	 * reloads the list; a like only tells the user.
	 */
	private class FBPostFeed extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressBar;
		private boolean isComment;
		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(NewsfeedComment.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Posting...");
			// Not cancelable, so the user waits for the post before acting again.
			progressBar.setCancelable(false);
			progressBar.show();
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			// Set in the background and read in onPostExecute, which AsyncTask runs only after
			// doInBackground returns.
			isComment = params.length > 1;
			if (isComment)
				args.add(new BasicNameValuePair("message", params[1]));
			FacebookRequest post = new FacebookRequest(access_token, "https://graph.facebook.com/");
			return post.postData(params[0], args);
		}
		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			// Counts as failed when there is no response or its text contains an "error" key.
			if (result == null || result.contains("\"error\"")) {
				Toast.makeText(NewsfeedComment.this, "Unable to post. Please try again", Toast.LENGTH_SHORT).show();
			} else if (isComment) {
				editComment.setText("");
				// Loading again fetches the whole list, so the new comment shows among the rest.
				new FBLoadComments().execute();
			} else {
				Toast.makeText(NewsfeedComment.this, "You like this post", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class CommentListAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Shared by all rows, so pictures already fetched come from its memory cache when rows
		 * scroll back.
		 */
		private ImageLoader imageLoader = new ImageLoader(getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.stub_male_female);

		public int getCount() {
			return commentInfo.commentCount;
		}

		public Object getItem(int position) {
			// Returns the position itself; rows read their data straight from commentInfo.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated without a parent, so the layout_ attributes of the layout's root are
			// ignored.
			View vi = convertView != null ? convertView : inflater.inflate(R.layout.dialog_home_newsfeeds_comment_items, null);
			((TextView) vi.findViewById(R.id.text_comment_message)).setText(PhotoEdit.setSpanBetweenTokens("##"
					+ commentInfo.fromUser.get(position) + "## " + commentInfo.commentMessage.get(position), "##",
					new StyleSpan(Typeface.BOLD)));
			((TextView) vi.findViewById(R.id.text_comment_time)).setText(commentInfo.commentTime.get(position));
			ImageView thumbnail = (ImageView) vi.findViewById(R.id.imageview_comment_thumbnail);
			// The tag is set to this row's picture URL before the request, so a recycled row drops
			// pictures meant for its earlier position.
			thumbnail.setTag(commentInfo.fromThumbnail.get(position));
			imageLoader.DisplayImage(commentInfo.fromThumbnail.get(position), NewsfeedComment.this, thumbnail);
			return vi;
		}
	}
}
