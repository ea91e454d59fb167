/*
 * Tests the album photo grid, the full-screen PhotoViewer and the tagging screens. openAlbum
 * builds ManageAlbumsPhotos with the extras an album list would pass, and waits until its private
 * photoInfo is filled. Later steps read that field to learn the photo ids, URLs, captions and
 * tags. Context-menu actions are fired at a chosen grid position with synthetic menu items, and
 * gestures are sent as raw MotionEvents. Two Robolectric shadows stand in for the wallpaper
 * manager and for out-of-memory decoding. Results checked on screen are also checked against the
 * server through FacebookRequest.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookFriendInfo;
import com.zalsara.facebook.FacebookPhotoInfo;
import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.photo.util.DynamicZoomControl;
import com.zalsara.photo.viewer.ImageZoomView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J45-J57: an album's photos, the full-screen viewer and tagging, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	@Before
	public void signIn() {
		Stubs.signIn();
	}

	/** Opens an own album the way ManageAlbums does and waits for its photos. */
	private static ManageAlbumsPhotos openAlbum(String albumId, String name) {
		// The extras are the user token, the user id, the album object id and the album name.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ManageAlbumsPhotos.class)
				.putExtra("access_token", Stubs.USER_TOKEN).putExtra("user_id", Stubs.USER_ID)
				.putExtra("album_object_id", albumId).putExtra("album_name", name);
		ManageAlbumsPhotos a = Robolectric.buildActivity(ManageAlbumsPhotos.class, i).setup().get();
		// The photos load asynchronously; photoInfo stays null until they arrive.
		Stubs.idleUntil(() -> photoInfo(a) != null);
		return a;
	}

	private static FacebookPhotoInfo photoInfo(ManageAlbumsPhotos a) {
		// Reads the activity's private field by reflection, because the test needs the loaded
		// photo data.
		return ReflectionHelpers.getField(a, "photoInfo");
	}

	private static void contextItem(Activity a, int id, int position) {
		// Both the position and the id are set to the grid position, and the target view is null,
		// so the handler must rely on the position alone.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static void touch(View v, int action, long down, long time, float x, float y) {
		// Builds an event with meta state 0 from the given down time and event time; the gap
		// between the two times decides whether a gesture counts as a tap, a swipe or a
		// long-press.
		v.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
	}

	@Test
	public void photoGridFromServerThenFromCache() {
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		assertEquals("Viewing Album: Summer Trip", ((TextView) a.findViewById(R.id.action_menu_text_left)).getText().toString());
		GridView grid = a.findViewById(R.id.gridview_album_photos);
		// The grid must hold exactly one cell per photo that the server reported.
		int n = photoInfo(a).photoCount;
		assertTrue(photoInfo(a).photoCaptions.contains("Sunset at the beach"));
		assertEquals(n, grid.getAdapter().getCount());
		assertTrue(Utils.loadJSON(a, Stubs.ALBUM_ID + ".json").contains("Sunset at the beach"));
		// Re-opened, the grid is filled during onCreate, from <album>.json.
		Intent i = new Intent(a.getIntent());
		ManageAlbumsPhotos again = Robolectric.buildActivity(ManageAlbumsPhotos.class, i).setup().get();
		assertEquals(n, ((GridView) again.findViewById(R.id.gridview_album_photos)).getAdapter().getCount());
	}

	@Test
	public void refreshReplacesAStaleCache() {
		// A stale cache with an empty "data" array opens with the grid hidden. The two refresh
		// paths (the action button and the options menu item) must both replace it.
		Utils.saveJSON(RuntimeEnvironment.getApplication(), Stubs.ALBUM_ID + ".json", "{\"data\": []}");
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		GridView grid = a.findViewById(R.id.gridview_album_photos);
		assertEquals(View.GONE, grid.getVisibility());
		a.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> photoInfo(a).photoCount > 1 && grid.getVisibility() == View.VISIBLE);
		// The grid and the message list are exclusive: once photos show, the list is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.listview_album_photos).getVisibility());
		Utils.deleteJSON(a, false, Stubs.ALBUM_ID + ".json");
		shadowOf(a).clickMenuItem(R.id.MENU_PHOTO_REFRESH);
		// The cache was deleted before the menu refresh, so its reappearance shows that this path
		// also writes "<album>.json".
		Stubs.idleUntil(() -> Utils.loadJSON(a, Stubs.ALBUM_ID + ".json") != null);
	}

	@Test
	public void albumWithoutPhotosShowsTheMessage() {
		ArrayList<org.apache.http.NameValuePair> args = new ArrayList<>();
		args.add(new BasicNameValuePair("name", "Empty one"));
		// Creates an empty album through the Graph API to get a real id with no photos.
		String created = new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/").postData("me/albums&", args);
		// Keeps only the digits after the last "id" key, quoted or not; for example {"id":"123"}
		// gives 123.
		String id = created.replaceAll("(?s).*\"id\"\\s*:\\s*\"?(\\d+).*", "$1");
		ManageAlbumsPhotos a = openAlbum(id, "Empty one");
		ListView list = a.findViewById(R.id.listview_album_photos);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.gridview_album_photos).getVisibility());
		// The message sits in row 0 of the list adapter when the album is empty.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(a.getString(R.string.error_message_no_photos_found),
				((TextView) row.findViewById(R.id.textview_error_message)).getText().toString());
	}

	/** J47: a tap on the first cell opens the viewer, which shows the first photo. */
	private static PhotoViewer openViewer() {
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		GridView grid = a.findViewById(R.id.gridview_album_photos);
		grid.performItemClick(null, 0, 0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), started.getComponent().getClassName());
		// Tapping cell 0 passes photo_index 0 along with the same URL and tag lists that the grid
		// holds.
		assertEquals(0, started.getIntExtra("photo_index", -1));
		assertEquals(photoInfo(a).photoUrls, started.getStringArrayListExtra("photo_urls"));
		assertEquals(photoInfo(a).photoTags, started.getStringArrayListExtra("photo_tags"));
		PhotoViewer v = Robolectric.buildActivity(PhotoViewer.class, started).setup().get();
		ImageZoomView zoom = v.findViewById(R.id.zoomview);
		// The image downloads asynchronously; the zoom view has no image until it arrives.
		Stubs.idleUntil(() -> zoom.getImage() != null);
		assertEquals(View.GONE, v.findViewById(R.id.image_downloading).getVisibility());
		// The counter is 1-based and has the form "index/total".
		assertEquals("1/" + photoInfo(a).photoCount, ((TextView) v.findViewById(R.id.photo_view_photo_count)).getText().toString());
		assertEquals(photoInfo(a).photoCaptions.get(0), ((TextView) v.findViewById(R.id.photo_view_image_caption)).getText().toString());
		return v;
	}

	@Test
	public void viewerPagesAndZooms() {
		PhotoViewer v = openViewer();
		ImageZoomView zoom = v.findViewById(R.id.zoomview);
		int w = zoom.getWidth(), h = zoom.getHeight();
		long t = SystemClock.uptimeMillis();
		// Swipe to the left: the next photo.
		touch(zoom, MotionEvent.ACTION_DOWN, t, t, w * .8f, h / 2f);
		touch(zoom, MotionEvent.ACTION_MOVE, t, t + 50, w * .5f, h / 2f);
		touch(zoom, MotionEvent.ACTION_UP, t, t + 100, w * .2f, h / 2f);
		ArrayList<String> captions = v.getIntent().getStringArrayListExtra("photo_captions");
		String second = "2/" + captions.size();
		assertEquals(second, ((TextView) v.findViewById(R.id.photo_view_photo_count)).getText().toString());
		assertEquals(captions.get(1), ((TextView) v.findViewById(R.id.photo_view_image_caption)).getText().toString());
		// Paging starts a new download, so the test waits for the second image before zooming.
		Stubs.idleUntil(() -> zoom.getImage() != null);
		// Long press, then drag up: zoomed in.
		DynamicZoomControl control = ReflectionHelpers.getField(v, "mZoomControl");
		t = SystemClock.uptimeMillis();
		// The drag is timed past the long-press timeout, with 100 ms to spare, so it counts as
		// zooming. Moving up from the middle to 30% of the height raises the zoom above 1.
		long late = t + ViewConfiguration.getLongPressTimeout() + 100;
		touch(zoom, MotionEvent.ACTION_DOWN, t, t, w / 2f, h / 2f);
		touch(zoom, MotionEvent.ACTION_MOVE, t, late, w / 2f, h * .3f);
		touch(zoom, MotionEvent.ACTION_UP, t, late + 50, w / 2f, h * .3f);
		assertTrue(control.getZoomState().getZoom() > 1f);
		// A drag now pans.
		float panX = control.getZoomState().getPanX();
		t = SystemClock.uptimeMillis();
		touch(zoom, MotionEvent.ACTION_DOWN, t, t, w / 2f, h / 2f);
		touch(zoom, MotionEvent.ACTION_MOVE, t, t + 50, w * .4f, h / 2f);
		touch(zoom, MotionEvent.ACTION_UP, t, t + 100, w * .4f, h / 2f);
		// Dragging left by a tenth of the width raises panX. The counter staying at 2 shows that a
		// drag while zoomed pans instead of paging.
		assertTrue(control.getZoomState().getPanX() > panX);
		assertEquals(second, ((TextView) v.findViewById(R.id.photo_view_photo_count)).getText().toString());
	}

	/** Robolectric's own WallpaperManager shadow needs a class that SDK 35 lacks; this one records the bitmap. */
	@Implements(WallpaperManager.class)
	public static class WallpaperShadow {
		/**
		 * The last bitmap passed to setBitmap, read back by setAsWallpaper.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected int setBitmap(Bitmap b, Rect crop, boolean allowBackup, int which) {
			wallpaper = b;
			return 1;
		}
	}

	@Test
	@Config(shadows = WallpaperShadow.class)
	public void setAsWallpaper() {
		PhotoViewer v = openViewer();
		ImageZoomView zoom = v.findViewById(R.id.zoomview);
		shadowOf(v).clickMenuItem(R.id.MENU_SET_WALLPAPER);
		// Setting the wallpaper shows a progress dialog; once it closes, the same bitmap instance
		// must have reached the manager.
		Stubs.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertSame(zoom.getImage(), WallpaperShadow.wallpaper);
	}

	@Test
	public void showAndHideTags() {
		PhotoViewer v = openViewer();
		ImageZoomView zoom = v.findViewById(R.id.zoomview);
		Menu menu = new RoboMenu(v);
		v.onCreateOptionsMenu(menu);
		v.onPrepareOptionsMenu(menu);
		// Item 1 is the tags toggle. Tags start out shown, so its title offers to hide them.
		// onPrepareOptionsMenu must run again after each click to refresh the title.
		assertEquals("Hide Tags", menu.getItem(1).getTitle().toString());
		shadowOf(v).clickMenuItem(R.id.MENU_SHOW_TAGS);
		v.onPrepareOptionsMenu(menu);
		assertEquals("Show Tags", menu.getItem(1).getTitle().toString());
		assertFalse((Boolean) ReflectionHelpers.getField(zoom, "mShowTags"));
		shadowOf(v).clickMenuItem(R.id.MENU_SHOW_TAGS);
		assertTrue((Boolean) ReflectionHelpers.getField(zoom, "mShowTags"));
	}

	@Test
	public void photoDetailsAndShortLink() throws Exception {
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		FacebookPhotoInfo info = photoInfo(a);
		// The photo's grid position is found from its id, so the test does not depend on the
		// server's order.
		int p = info.photoIDs.indexOf("4001");
		// Item 106 is photo details; item 104 below shares a short link.
		contextItem(a, 106, p);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Photo Details", shadowOf(d).getTitle().toString());
		assertEquals("Sunset at the beach", ((TextView) d.findViewById(R.id.popupPhotoTitle)).getText().toString());
		assertEquals(Utils.getCreatedTime(info.photoCreated.get(p)),
				((TextView) d.findViewById(R.id.photo_created)).getText().toString());

		contextItem(a, 104, p);
		// The short link is fetched asynchronously, so the test waits for the chooser to start.
		Stubs.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The short URL is the first line of the shared text. Redirects are turned off so the
		// Location header can be compared with the photo's URL.
		String shortUrl = send.getStringExtra(Intent.EXTRA_TEXT).split("\n")[0];
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(info.photoUrls.get(p), c.getHeaderField("Location"));
	}

	/** J49, J55, J57: a friend and a free-text object tagged on an uploaded photo. */
	@Test
	public void tagAFriendAndAnObject() {
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		// Item 112 opens the tagging screen for photo "4002".
		contextItem(a, 112, photoInfo(a).photoIDs.indexOf("4002"));
		Intent tagIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("4002", tagIntent.getStringExtra("photo_id"));
		PhotoAddTagExisting tag = Robolectric.buildActivity(PhotoAddTagExisting.class, tagIntent).setup().get();
		// The tagging screen shows a dialog while it loads the photo; tapping before it closes
		// would act on no image.
		Stubs.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		View image = tag.findViewById(R.id.imageview_add_tag);

		// Two rounds: null picks a friend from the list, and "Lamp" adds a free-text object.
		for (String object : new String[] { null, "Lamp" }) {
			long t = SystemClock.uptimeMillis();
			// A touch on the image opens the friend picker for that point.
			touch(image, MotionEvent.ACTION_DOWN, t, t, 0, 0);
			Intent pick = shadowOf(tag).getNextStartedActivity();
			PhotoAddTagFriends friends = Robolectric.buildActivity(PhotoAddTagFriends.class, pick).setup().get();
			if (object == null) {
				FacebookFriendInfo fi = ReflectionHelpers.getField(friends, "friendsInfo");
				int p = 0;
				// Finds the friend's row by id; the loop throws if the friend is not in the list.
				while (!fi.friends.get(p).getId().equals(Stubs.FRIEND_ID))
					p++;
				ListView list = friends.findViewById(R.id.listFriends);
				list.performItemClick(null, p, p);
			} else {
				((TextView) friends.findViewById(R.id.txtAddObject)).setText(object);
				friends.findViewById(R.id.btnAddObject).performClick();
			}
			assertTrue(friends.isFinishing());
			// Hands the picker's result intent back to the tagging screen under the picker's own
			// intent.
			shadowOf(tag).receiveResult(pick, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
		}
		// Tags are listed in the order they were added, separated by ", ".
		assertEquals("Blair Chen, Lamp", ((TextView) tag.findViewById(R.id.textview_display_tags)).getText().toString());

		// Button 5 posts the tags, then the screen finishes with a toast and RESULT_OK.
		tag.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> tag.isFinishing());
		assertEquals(tag.getString(R.string.notification_tag_successful), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(tag).getResultCode());
		String onServer = new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/").getData(Stubs.ALBUM_ID + "/photos?");
		// The server's photo list is parsed again so that this photo's tag string can be read by
		// id.
		FacebookPhotoInfo fresh = new FacebookPhotoInfo(Stubs.USER_TOKEN, onServer);
		String tags = fresh.photoTags.get(fresh.photoIDs.indexOf("4002"));
		assertTrue(tags, tags.contains("Blair Chen") && tags.contains("Lamp"));

		// Back on the grid, RESULT_OK reloads the photos with their new tags.
		shadowOf(a).receiveResult(tagIntent, Activity.RESULT_OK, null);
		// The new tags are checked in the grid's data, not on screen.
		Stubs.idleUntil(() -> photoInfo(a).photoTags.get(photoInfo(a).photoIDs.indexOf("4002")).contains("Lamp"));
	}

	@Test
	public void aFriendWithALongIdIsTaggedByUid() {
		FacebookPhotoTagInfo tags = new FacebookPhotoTagInfo();
		// The id is larger than the int range; prepareTags writes tag_uid as a bare number, while
		// x and y stay quoted strings.
		tags.addTags("100001234567890", "Dana Ellis", "10", "20");
		assertEquals("[{\"x\": \"10\",\"y\": \"20\",\"tag_uid\": 100001234567890}]", tags.prepareTags());
	}

	@Test
	public void tagsAlreadyOnThePhotoCannotBeRemoved() {
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		contextItem(a, 112, photoInfo(a).photoIDs.indexOf("4001"));
		PhotoAddTagExisting tag = Robolectric.buildActivity(PhotoAddTagExisting.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		Stubs.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		// Tapping the tag text opens a list of tags; choosing tag 0, which is already on the
		// photo, gives a toast and leaves it in place.
		tag.findViewById(R.id.textview_display_tags).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(tag.getString(R.string.error_message_cannot_remove_tag), ShadowToast.getTextOfLatestToast());
		assertTrue(((TextView) tag.findViewById(R.id.textview_display_tags)).getText().toString().contains("Blair Chen"));
	}

	/** The tagging screen for a photo of Summer Trip, as the grid's context menu opens it. */
	private static ActivityController<PhotoAddTagExisting> tagScreen(String photoId, String imageUrl) {
		// Makes sure the app folder exists and removes any file left at APP_SD_PATH + "_tag", so
		// no earlier test's file is present.
		new File(Constants.APP_SD_PATH).mkdirs();
		new File(Constants.APP_SD_PATH + "_tag").delete();
		ManageAlbumsPhotos a = openAlbum(Stubs.ALBUM_ID, "Summer Trip");
		contextItem(a, 112, photoInfo(a).photoIDs.indexOf(photoId));
		Intent i = shadowOf(a).getNextStartedActivity();
		// Overrides the thumbnail address only when one is given; null keeps the address from the
		// grid.
		if (imageUrl != null)
			i.putExtra("image_url", imageUrl);
		// Returns the controller, not the activity, so a test can drive the rest of the lifecycle.
		return Robolectric.buildActivity(PhotoAddTagExisting.class, i).setup();
	}

	/** A thumbnail address that answers with something that is no image: the user is told. */
	@Test
	public void thumbnailThatIsNoImageIsReported() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);	// as on a device: no image decodes to null
		// This address answers with album JSON, not an image, so decoding fails and the user gets
		// the error toast.
		tagScreen("4001", "https://graph.facebook.com/me/albums?access_token=" + Stubs.USER_TOKEN);
		Stubs.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_message_cant_load_image), ShadowToast.getTextOfLatestToast());
	}

	/** Decoding runs out of memory, as a large photo can on a small device. */
	@Implements(BitmapFactory.class)
	public static class NoMemory extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options o) {
			throw new OutOfMemoryError();
		}
	}

	/** Out of memory: the loading dialog goes (the retry's own can be cancelled), and the retry ends with the screen. */
	@Test
	@Config(shadows = NoMemory.class)
	public void outOfMemoryRetryOfTheThumbnail() {
		ActivityController<PhotoAddTagExisting> c = tagScreen("4001", null);
		// The latest dialog becomes cancelable once the retry starts; after that, no
		// non-cancelable dialog may still be showing.
		Stubs.idleUntil(() -> shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing() && !shadowOf(d).isCancelable());
		// The screen is destroyed, then the main looper is advanced three seconds so that any
		// pending retry runs after destroy; the test passes if nothing throws.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** J56 on a stored photo: Android requeries the cursors an activity manages when it comes back to it. */
	@Test
	public void storedPhotoTagScreenLeavesNoClosedCursorManaged() throws Exception {
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		// Stores a 320x240 blue JPEG in the default album and keeps its row id for the tagging
		// screen.
		long id = db.addPhoto(UploadServiceTest.jpeg("stored.jpg", 320, 240, Color.BLUE), Constants.DEFAULT_ALBUM_NAME, "me", "me", "", "", 0, Stubs.USER_ID);
		db.close();
		PhotoAddTag t = Robolectric.buildActivity(PhotoAddTag.class, new Intent().putExtra("photo_id", id).putExtra("tags", "")).setup().get();
		// requery only succeeds on a cursor that is still open, so any closed cursor the activity
		// still manages fails here.
		for (Cursor c : shadowOf(t).getManagedCursors())
			assertTrue(c.requery());
	}
}
