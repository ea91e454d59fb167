/*
 * Robolectric tests of the news feed and a post's comment screen. Newsfeed shows posts from the
 * server or from the cached feeds.json, reloads on the refresh button or the menu, and opens
 * NewsfeedComment for a post, where comments and likes are posted. The tests change and read
 * server state directly through FacebookRequest against GRAPH to check what the screens show or
 * sent. Waits compare adapters, since each load installs a new adapter on the list.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {
	private static final String GRAPH = "https://graph.facebook.com/";

	@Before
	public void setUp() {
		// Every test starts signed in; tests that need another state overwrite feeds.json or pass
		// their own token.
		Stubs.signIn();
	}

	/** Opens the news feed as Home does, and waits until a list (or error row) is shown. */
	private static Newsfeed open(String token) {
		Bundle b = new Bundle();
		b.putString("access_token", token);
		Newsfeed feed = Robolectric.buildActivity(Newsfeed.class,
				new Intent(RuntimeEnvironment.getApplication(), Newsfeed.class).putExtras(b)).setup().get();
		Stubs.idleUntil(() -> list(feed).getAdapter() != null);
		return feed;
	}

	private static ListView list(Newsfeed feed) {
		return (ListView) feed.findViewById(R.id.listview_newsfeeds);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The position of the post whose message contains message. */
	private static int position(ListView list, String message) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.news_feed_message).contains(message))
				return i;
		throw new AssertionError("no post " + message);
	}

	private static View row(ListView list, String message) {
		return list.getAdapter().getView(position(list, message), null, list);
	}

	private static void reload(Newsfeed feed, Runnable trigger) {
		ListAdapter before = list(feed).getAdapter();
		trigger.run();
		// Waits for a different adapter instance, so a reload that only changed the old adapter's
		// data would not satisfy this wait.
		Stubs.idleUntil(() -> list(feed).getAdapter() != before);
	}

	@Test
	public void j73ReadsTheFeedFromTheServerThenFromTheCache() {
		Newsfeed feed = open(Stubs.USER_TOKEN);
		assertTrue(list(feed).getAdapter() instanceof NewsfeedListAdapter);
		View row = row(list(feed), "Happy birthday Casey");
		// The message text starts with the sender and the recipient joined by " > ", then a
		// newline, then the post text.
		assertTrue(text(row, R.id.news_feed_message).startsWith("Alex Morgan > Casey Diaz\n"));
		assertTrue(text(row, R.id.news_feed_time).endsWith(" ago"));
		// A text-only post hides post_images, and a post with a photo shows it.
		assertEquals(View.GONE, row.findViewById(R.id.post_images).getVisibility());
		View photo = row(list(feed), "Fresh sourdough");
		assertEquals(View.VISIBLE, photo.findViewById(R.id.post_images).getVisibility());
		assertTrue(Utils.loadJSON(feed, "feeds.json").contains("Happy birthday Casey"));

		// A later opening shows feeds.json, not what the server holds now.
		new FacebookRequest(Stubs.USER_TOKEN, GRAPH).postData("6003/likes&", new ArrayList<NameValuePair>());
		View cached = row(list(open(Stubs.USER_TOKEN)), "Fresh sourdough");
		assertEquals(text(photo, R.id.feed_likes_text), text(cached, R.id.feed_likes_text));
	}

	@Test
	public void j74ReloadsFromTheMenuAndTheRefreshButton() {
		Newsfeed feed = open(Stubs.USER_TOKEN);
		// After one added comment and the refresh button the count must be one higher, and after a
		// second comment and the menu's Refresh, two higher; for example, 3 becomes 4, then 5.
		int comments = Integer.parseInt(text(row(list(feed), "Fresh sourdough"), R.id.feed_comments_text));
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
		args.add(new BasicNameValuePair("message", "Still warm?"));
		new FacebookRequest(Stubs.USER_TOKEN, GRAPH).postData("6003/comments&", args);

		// The refresh button and the menu's Refresh both fetch.
		reload(feed, () -> feed.findViewById(R.id.action_menu_button_5).performClick());
		assertEquals(String.valueOf(comments + 1), text(row(list(feed), "Fresh sourdough"), R.id.feed_comments_text));
		new FacebookRequest(Stubs.USER_TOKEN, GRAPH).postData("6003/comments&", args);
		reload(feed, () -> shadowOf(feed).clickMenuItem(R.id.MENU_REFRESH));
		assertEquals(String.valueOf(comments + 2), text(row(list(feed), "Fresh sourdough"), R.id.feed_comments_text));
	}

	@Test
	public void j75CommentsOnAndLikesAPost() {
		Newsfeed feed = open(Stubs.USER_TOKEN);
		int pos = position(list(feed), "Back from the mountains!");
		View clicked = row(list(feed), "Back from the mountains!");
		int likes = Integer.parseInt(text(clicked, R.id.feed_likes_text));
		// The built row is passed as the clicked view, as in a real tap; the started intent must
		// carry the post's id, author and comment count.
		list(feed).performItemClick(clicked, pos, pos);
		Intent started = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsfeedComment.class.getName(), started.getComponent().getClassName());
		assertEquals("6001", started.getStringExtra("feed_id"));
		assertEquals("Blair Chen", started.getStringExtra("feed_user"));
		assertEquals(1, started.getIntExtra("comment_count", -1));

		NewsfeedComment post = Robolectric.buildActivity(NewsfeedComment.class, started).setup().get();
		ListView comments = (ListView) post.findViewById(R.id.listComments);
		// The comments arrive after setup, so the test waits until an adapter is set.
		Stubs.idleUntil(() -> comments.getAdapter() != null);
		assertTrue(text(post.findViewById(R.id.section_3), R.id.comment_news_feed_message).contains("Back from the mountains!"));
		assertTrue(text(comments.getAdapter().getView(0, null, comments), R.id.text_comment_message).contains("Looks great"));

		((EditText) post.findViewById(R.id.edit_comment)).setText("What a view");
		ListAdapter before = comments.getAdapter();
		post.findViewById(R.id.button_add_comment).performClick();
		// Adding a comment installs a new adapter, and the new comment becomes the second row
		// after the one existing comment.
		Stubs.idleUntil(() -> comments.getAdapter() != before);
		assertEquals(2, comments.getAdapter().getCount());
		assertTrue(text(comments.getAdapter().getView(1, null, comments), R.id.text_comment_message).contains("What a view"));
		post.findViewById(R.id.button_like_comment).performClick();
		// The like is confirmed only by its toast, so the wait is on the toast text.
		Stubs.idleUntil(() -> "You like this post".equals(ShadowToast.getTextOfLatestToast()));

		FacebookRequest request = new FacebookRequest(Stubs.USER_TOKEN, GRAPH);
		// Both actions are checked on the server; after a reload, the feed must then show 2
		// comments and one more like.
		assertTrue(request.getData("6001/comments?").contains("What a view"));
		assertTrue(request.getData("6001/likes?").contains(Stubs.USER_ID));
		reload(feed, () -> shadowOf(feed).clickMenuItem(R.id.MENU_REFRESH));
		View row = row(list(feed), "Back from the mountains!");
		assertEquals("2", text(row, R.id.feed_comments_text));
		assertEquals(String.valueOf(likes + 1), text(row, R.id.feed_likes_text));
	}

	@Test
	public void j76HomeFinishes() {
		Newsfeed feed = open(Stubs.USER_TOKEN);
		assertFalse(feed.isFinishing());
		// MENU_HOME must do nothing but finish the screen.
		shadowOf(feed).clickMenuItem(R.id.MENU_HOME);
		assertTrue(feed.isFinishing());
	}

	@Test
	public void noFeedsShowsTheErrorRow() {
		// An empty cache falls through to the server, which answers an expired token with an error.
		Utils.saveJSON(RuntimeEnvironment.getApplication(), "feeds.json", "{\"data\":[]}");
		Newsfeed feed = open("AAAexpired");
		// The error adapter's first item is the no-feeds message string.
		assertTrue(list(feed).getAdapter() instanceof ErrorListAdapter);
		assertEquals(feed.getString(R.string.error_message_no_feeds_found), list(feed).getAdapter().getItem(0));
	}

	@Test
	public void aPostWithAnEmptyRecipientListAddsNoRow() {
		// %d is the post id and %<d reuses it for the message, so post 1 has message M1. %s
		// appends extra fields, here an empty to.data list for post 2.
		String post = "{\"id\":\"%d\",\"message\":\"M%<d\",\"created_time\":\"2012-08-28T08:00:00+0000\","
				+ "\"updated_time\":\"2012-08-28T08:00:00+0000\",\"from\":{\"id\":\"1002\",\"name\":\"Blair Chen\"}%s}";
		Utils.saveJSON(RuntimeEnvironment.getApplication(), "feeds.json", "{\"data\":[" + String.format(post, 1, "") + ","
				+ String.format(post, 2, ",\"to\":{\"data\":[]}") + "]}");
		ListView list = list(open(Stubs.USER_TOKEN));
		// Only post 1 produces a row; the post with the empty recipient list is left out.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.news_feed_message).endsWith("M1"));
	}

	@Test
	public void aPostWithNoCommentsShowsTheErrorRow() {
		// As the context menu sends it: no feed_user, feed_thumbnail or comment_count.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsfeedComment.class)
				.putExtra("feed_id", "6002").putExtra("feed_message", "Happy birthday Casey").putExtra("feed_time", "1 day ago");
		NewsfeedComment post = Robolectric.buildActivity(NewsfeedComment.class, intent).setup().get();
		ListView comments = (ListView) post.findViewById(R.id.listComments);
		Stubs.idleUntil(() -> comments.getAdapter() != null);
		// With no comments, the list holds the no-comments message as its first item.
		assertEquals(post.getString(R.string.error_message_no_comments_found), comments.getAdapter().getItem(0));
	}
}
