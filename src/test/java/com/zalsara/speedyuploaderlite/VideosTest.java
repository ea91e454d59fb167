/*
 * Exercises the video screens against the stub server: ManageVideos listing, refreshing and detail
 * popups, then the UploadVideos queue from picking a file through VideoEdit and CustomPrivacy to
 * UploadService. pick plays the system picker by inserting a row into the fake media store,
 * writing a 5000-byte file for it and giving the shadow media player its duration, then returns
 * the VideoEdit intent the queue started. edit fills that editor, and uploadAll clicks upload,
 * starts the queued service and polls the server with an FQL query until the titled video appears.
 * Results that a real system would deliver between activities are handed back by hand through
 * receiveResult.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** My videos (ManageVideos) and the video upload queue (UploadVideos, VideoEdit, UploadService). */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by pick to the file name the fake store chose, which the queue shows as the default
	 * title.
	 */
	private String picked;

	@Before
	public void signIn() {
		Stubs.signIn();
	}

	// ---- ManageVideos ----

	private ManageVideos openManageVideos() {
		Intent i = new Intent(ctx, ManageVideos.class).putExtra("access_token", Stubs.USER_TOKEN).putExtra("user_id", Stubs.USER_ID);
		ManageVideos mv = Robolectric.buildActivity(ManageVideos.class, i).setup().get();
		GridView grid = mv.findViewById(R.id.gridview_videos);
		// The grid gets its adapter only once the video lists have loaded, so a null adapter means
		// loading is still in progress.
		Stubs.idleUntil(() -> grid.getAdapter() != null);
		return mv;
	}

	private static String fql(String token, String query) {
		// Sends the query URL-encoded to the REST endpoint with format=json; callers parse the
		// reply as a JSON array or search it as text.
		return new FacebookRequest(token, "https://api.facebook.com/")
				.getData("method/fql.query?query=" + Uri.encode(query) + "&format=json&");
	}

	@Test
	public void j69ListsMyOwnAndTaggedVideos() throws Exception {
		ManageVideos mv = openManageVideos();
		GridView grid = mv.findViewById(R.id.gridview_videos);
		// Counts the user's own videos straight from the server; the grid must show all of them
		// plus the one tagged video.
		int own = new org.json.JSONArray(fql(Stubs.USER_TOKEN, "SELECT vid FROM video WHERE owner=" + Stubs.USER_ID)).length();
		assertEquals(own + 1, grid.getAdapter().getCount());	// + "Ridge walk", tagged (me/videos)
		// Own videos come first, so position own is the first tagged video.
		View cell = grid.getAdapter().getView(own, null, grid);
		assertTrue(((String) cell.findViewById(R.id.gridview_video_thumbnail).getTag()).contains("5001"));
		// Loading the grid also writes both lists to cache files, which later opens read back.
		assertNotNull(Utils.loadJSON(mv, "user_videos.json"));
		assertTrue(Utils.loadJSON(mv, "tagged_videos.json").contains("Ridge walk"));
	}

	@Test
	public void j70RefreshReplacesTheNoVideosRow() {
		// cached lists with no videos: the "no videos" row shows instead of the grid
		Utils.saveJSON(ctx, "user_videos.json", "[]");
		// The two caches differ in shape: own videos are a bare array, tagged videos are wrapped
		// in a data object.
		Utils.saveJSON(ctx, "tagged_videos.json", "{\"data\":[]}");
		Intent i = new Intent(ctx, ManageVideos.class).putExtra("access_token", Stubs.USER_TOKEN).putExtra("user_id", Stubs.USER_ID);
		// No waiting here: with both caches empty the no-videos list is expected as soon as setup
		// returns.
		ManageVideos mv = Robolectric.buildActivity(ManageVideos.class, i).setup().get();
		ListView list = mv.findViewById(R.id.listview_videos);
		GridView grid = mv.findViewById(R.id.gridview_videos);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textview_error_message);
		assertEquals(mv.getString(R.string.error_message_no_videos_found), row.getText().toString());

		// The refresh button fetches from the server again, replacing the error row with the grid
		// and rewriting the tagged cache.
		mv.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> grid.getAdapter() != null);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(Utils.loadJSON(ctx, "tagged_videos.json").contains("Ridge walk"));
	}

	@Test
	public void j71UploadButtonOpensTheQueue() {
		ManageVideos mv = openManageVideos();
		GridView grid = mv.findViewById(R.id.gridview_videos);
		mv.findViewById(R.id.action_menu_button_4).performClick();
		// The queue is opened for a result so that coming back can trigger a reload.
		IntentForResult up = shadowOf(mv).getNextStartedActivityForResult();
		assertEquals(UploadVideos.class.getName(), up.intent.getComponent().getClassName());
		// The adapter instance before the result; seeing a different instance after it proves the
		// list was rebuilt, even though the result was a cancel.
		Object before = grid.getAdapter();
		shadowOf(mv).receiveResult(up.intent, Activity.RESULT_CANCELED, null);	// back from the queue: the list is fetched again
		Stubs.idleUntil(() -> grid.getAdapter() != before);
	}

	@Test
	public void j72VideoDetailsPopup() {
		ManageVideos mv = openManageVideos();
		GridView grid = mv.findViewById(R.id.gridview_videos);
		// The last position holds the tagged video, whose title the popup must show.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, last);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Ridge walk", ((TextView) d.findViewById(R.id.popupVideoTitle)).getText().toString());
		assertFalse(((TextView) d.findViewById(R.id.video_created)).getText().toString().isEmpty());
		d.dismiss();

		// long-press: the context menu's "Video Details" shows the same popup
		grid.showContextMenuForChild(grid.getChildAt(last - grid.getFirstVisiblePosition()));
		// Robolectric shows the context menu as a dialog; item 0 is the Video Details entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d2 != d && d2.isShowing());
		assertEquals("Ridge walk", ((TextView) d2.findViewById(R.id.popupVideoTitle)).getText().toString());
	}

	// ---- UploadVideos ----

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void settle() {
		// Runs main-looper tasks due within 200 ms, giving posted UI work such as spinner
		// selection callbacks time to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/**
	 * The user picks a video of 5 seconds and 5000 bytes in the system picker (its file name goes to
	 * picked); returns the intent of the VideoEdit that opens on it.
	 */
	private Intent pick(UploadVideos up, String name) throws Exception {
		return pick(up, name, true);
	}

	/** As pick, but for a video the media player cannot open unless opens. */
	private Intent pick(UploadVideos up, String name, boolean opens) throws Exception {
		// The add button must open a system picker for any video type, checked by the two asserts
		// below.
		up.findViewById(R.id.action_menu_button_2).performClick();
		IntentForResult picker = shadowOf(up).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals("video/*", picker.intent.getType());
		ContentValues v = new ContentValues();
		v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// Inserting into the fake store assigns a file path in DATA, which is read back so a real
		// file can be written at that path.
		Uri uri = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
		File f;
		try (Cursor c = ctx.getContentResolver().query(uri, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			f = new File(c.getString(0));
		}
		// The store's directory may not exist yet, so it is created before the file is written.
		f.getParentFile().mkdirs();
		// as on a device, the display name is the file's name (the fake store adds a suffix to the file)
		v.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
		ctx.getContentResolver().update(uri, v, null, null);
		picked = f.getName();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// 5000 zero bytes: the queue shows this as "5.0 kB", 5000 divided by 1000 in SI units.
			out.write(new byte[5000]);
		}
		// MediaInfo(5000, 0) gives a 5000 ms duration with no preparation delay, which the row
		// shows as "00:05"; the exception branch makes opening the file fail instead.
		if (opens)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		else
			ShadowMediaPlayer.addException(DataSource.toDataSource(f.getPath()), new IOException("unsupported"));
		// Hands the picker's answer back as the system would, with the store row's uri as the
		// data.
		shadowOf(up).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		IntentForResult edit = shadowOf(up).getNextStartedActivityForResult();
		assertEquals(VideoEdit.class.getName(), edit.intent.getComponent().getClassName());
		// The editor must be started for result with request code 9; tests later return its result
		// with this same intent.
		assertEquals(9, edit.requestCode);
		return edit.intent;
	}

	/** Edits the video in VideoEdit and saves it; privacy is a position in privacy_values. */
	private VideoEdit edit(Intent editIntent, String title, String description, int privacy, int location) {
		// VideoEdit opens the queued row named by the intent's video_id extra, the row id that j30
		// checks.
		VideoEdit ve = Robolectric.buildActivity(VideoEdit.class, editIntent).setup().get();
		// Lets work posted during setup finish first, so it cannot overwrite the fields typed
		// below.
		settle();
		((EditText) ve.findViewById(R.id.edit_video_title)).setText(title);
		((EditText) ve.findViewById(R.id.edit_video_description)).setText(description);
		((Spinner) ve.findViewById(R.id.spinnerUploadLocations)).setSelection(location);
		((Spinner) ve.findViewById(R.id.spinnerVideoPrivacy)).setSelection(privacy);
		// Spinner selections notify their listeners through posted work; choosing custom privacy
		// starts CustomPrivacy from there, which j31 expects.
		settle();
		return ve;
	}

	private ListView queue(UploadVideos up) {
		return up.findViewById(R.id.listview_videos);
	}

	/** Uploads the whole queue and runs the started UploadService; waits until the server has the video. */
	private String uploadAll(UploadVideos up, String owner, String title) {
		// Upload is expected to show the service-started toast and empty the visible list at once,
		// before the service is even run below.
		up.findViewById(R.id.action_menu_button_1).performClick();
		assertEquals(up.getString(R.string.notification_service_started), ShadowToast.getTextOfLatestToast());
		assertEquals(0, queue(up).getAdapter().getCount());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Starts the service from the queued intent with no flags and start id 1, as the host
		// would.
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		String query = "SELECT title, description, privacy FROM video WHERE owner=" + owner;
		// Polls the owner's videos until the title shows up, then queries once more to return the
		// full text for the callers' asserts.
		Stubs.idleUntil(() -> fql(Stubs.USER_TOKEN, query).contains(title));
		return fql(Stubs.USER_TOKEN, query);
	}

	@Test
	public void j29UploadLimitsFromTheServer() {
		// Removing the cached limits forces the activity to fetch them from the server.
		prefs().edit().remove("video_size").remove("video_length").commit();
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		TextView limit = up.findViewById(R.id.text_video_upload_limit);
		Stubs.idleUntil(() -> limit.getText().length() > 0);
		assertTrue(limit.getText().toString().contains("100MB"));
		// 104857600 is 100 × 1024 × 1024 bytes, shown as "100MB"; the length limit is 120, in
		// seconds.
		assertEquals(104857600, prefs().getInt("video_size", 0));
		assertEquals(120, prefs().getInt("video_length", 0));

		// A verified account's token must yield the larger limit: 1073741824 is 1024³ bytes, shown
		// as "1GB".
		prefs().edit().putString("access_token", Stubs.VERIFIED_TOKEN).remove("video_size").remove("video_length").commit();
		UploadVideos verified = Robolectric.buildActivity(UploadVideos.class).setup().get();
		TextView limit2 = verified.findViewById(R.id.text_video_upload_limit);
		Stubs.idleUntil(() -> limit2.getText().length() > 0);
		assertTrue(limit2.getText().toString().contains("1GB"));
		assertEquals(1073741824, prefs().getInt("video_size", 0));
	}

	@Test
	public void j30AddAVideoFromThePicker() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		// Upload stays disabled while the queue is empty.
		assertFalse(up.findViewById(R.id.action_menu_button_1).isEnabled());
		Intent edit = pick(up, "beach.mp4");
		// The row is added when the video is picked, so even cancelling the editor leaves it in
		// the queue.
		shadowOf(up).receiveResult(edit, Activity.RESULT_CANCELED, null);	// back from the editor
		ListView list = queue(up);
		assertEquals(1, list.getAdapter().getCount());
		// The list's row id must equal the video_id the editor was given, tying the editor to this
		// row.
		assertEquals(list.getAdapter().getItemId(0), edit.getLongExtra("video_id", -1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(picked, ((TextView) row.findViewById(R.id.textview_video_title)).getText().toString());
		assertEquals("00:05", ((TextView) row.findViewById(R.id.text_video_length)).getText().toString());
		assertEquals("5.0 kB", ((TextView) row.findViewById(R.id.text_video_size)).getText().toString());
		assertTrue(up.findViewById(R.id.action_menu_button_1).isEnabled());
	}

	@Test
	public void j30AVideoThePlayerCannotOpenIsQueuedWithoutALength() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		shadowOf(up).receiveResult(pick(up, "broken.mp4", false), Activity.RESULT_CANCELED, null);
		View row = queue(up).getAdapter().getView(0, null, queue(up));
		// A file the player cannot open is still queued; its length falls back to zero and shows
		// as "00:00".
		assertEquals("00:00", ((TextView) row.findViewById(R.id.text_video_length)).getText().toString());
	}

	@Test
	public void j29RowColoursFollowTheLimitsAndOddRowsShow() {
		// signed in: 120 s and 100 MiB; the files are not in the media index
		Database db = new Database(ctx);
		db.open();
		// Lengths are in ms and sizes in bytes: short is 5000 ms and 5000 bytes, long is 600000 ms
		// (600 s against 120 s) and 200000000 bytes (against 104857600), and odd carries a size
		// that is not a number.
		db.addVideo("/sdcard/Movies/short.mp4", "short", "", "", "5000", "5000", "", 0, Stubs.USER_ID);
		db.addVideo("/sdcard/Movies/long.mp4", "long", "", "", "600000", "200000000", "", 0, Stubs.USER_ID);
		db.addVideo("/sdcard/Movies/odd.mp4", "odd", "", "", "5000", "unknown", "", 0, Stubs.USER_ID);
		db.close();
		// The activity reads the queue from the database when it opens.
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		ListView list = queue(up);
		View row = list.getAdapter().getView(0, null, list);
		// Blue marks a value within its limit.
		assertEquals(Color.BLUE, ((TextView) row.findViewById(R.id.text_video_size)).getCurrentTextColor());
		row = list.getAdapter().getView(1, row, list);	// the same row view, now for a video over both limits
		assertNotEquals(Color.BLUE, ((TextView) row.findViewById(R.id.text_video_length)).getCurrentTextColor());
		assertNotEquals(Color.BLUE, ((TextView) row.findViewById(R.id.text_video_size)).getCurrentTextColor());
		// A size that is not a number is shown as stored rather than formatted.
		row = list.getAdapter().getView(2, row, list);
		assertEquals("unknown", ((TextView) row.findViewById(R.id.text_video_size)).getText().toString());
	}

	@Test
	public void j31j34j25EditWithCustomPrivacyAndUploadToMyPage() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		VideoEdit ve = edit(pick(up, "bread.mp4"), "Bread timelapse", "Rising overnight", 5, 1);	// CUSTOM, "My Page - ..."
		// Choosing custom privacy must open CustomPrivacy for a result.
		IntentForResult custom = shadowOf(ve).getNextStartedActivityForResult();
		assertEquals(CustomPrivacy.class.getName(), custom.intent.getComponent().getClassName());

		CustomPrivacy cp = Robolectric.buildActivity(CustomPrivacy.class, custom.intent).setup().get();
		((Spinner) cp.findViewById(R.id.spinnerCustomPrivacy)).setSelection(2);	// SOME_FRIENDS
		AutoCompleteTextView show = cp.findViewById(R.id.autocomplete_show);
		// The autocomplete's adapter is attached to a throwaway ListView only so the click
		// listener gets an AdapterView parent to read the position from.
		ListView names = new ListView(cp);
		names.setAdapter(show.getAdapter());
		// Position of the friend's name in the suggestions, which doubles as the id passed to the
		// listener.
		int blair = ((ArrayAdapter<String>) show.getAdapter()).getPosition("Blair Chen");
		show.getOnItemClickListener().onItemClick(names, null, blair, blair);
		// The save button must finish CustomPrivacy with a result, which is then passed back to
		// VideoEdit by hand.
		cp.findViewById(R.id.action_menu_button_5).performClick();
		assertTrue(cp.isFinishing());
		shadowOf(ve).receiveResult(custom.intent, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());

		// Saving finishes VideoEdit, and the queue's row must then show the edited title and
		// description.
		ve.findViewById(R.id.action_menu_button_5).performClick();
		assertTrue(ve.isFinishing());
		// The editor's own intent serves as the request intent the queue reacts to.
		shadowOf(up).receiveResult(ve.getIntent(), Activity.RESULT_CANCELED, null);
		View row = queue(up).getAdapter().getView(0, null, queue(up));
		assertEquals("Bread timelapse", ((TextView) row.findViewById(R.id.textview_video_title)).getText().toString());
		assertEquals("Rising overnight", ((TextView) row.findViewById(R.id.textview_video_description)).getText().toString());

		// Location position 1 sends the video to the page, so the page's videos are queried
		// instead of the user's.
		String onPage = uploadAll(up, Stubs.PAGE_ID, "Bread timelapse");
		assertTrue(onPage, onPage.contains("Rising overnight"));
		// Custom privacy must reach the server as SOME_FRIENDS together with the chosen friend's
		// id.
		assertTrue(onPage, onPage.contains("SOME_FRIENDS") && onPage.contains(Stubs.FRIEND_ID));
	}

	@Test
	public void j33j24UploadAllToMyProfile() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		VideoEdit ve = edit(pick(up, "harbour.mp4"), "Harbour at dawn", "Boats leaving", 3, 0);	// ALL_FRIENDS, profile
		ve.findViewById(R.id.action_menu_button_5).performClick();
		shadowOf(up).receiveResult(ve.getIntent(), Activity.RESULT_CANCELED, null);

		String mine = uploadAll(up, Stubs.USER_ID, "Harbour at dawn");
		assertTrue(mine, mine.contains("Boats leaving") && mine.contains("ALL_FRIENDS"));
	}

	@Test
	public void j32RemoveOneAndRemoveSelected() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		// Three picks add three rows; each editor is cancelled straight away.
		for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"})
			shadowOf(up).receiveResult(pick(up, name), Activity.RESULT_CANCELED, null);
		ListView list = queue(up);
		assertEquals(3, list.getAdapter().getCount());

		// Stands in for the info a long-press would attach: position 0 and that row's id.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, list.getAdapter().getItemId(0));
		// Overriding getMenuInfo lets the activity find which row the menu item targets, as it
		// would after a real long-press.
		up.onContextItemSelected(new RoboMenuItem(115) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertEquals(2, list.getAdapter().getCount());

		// Remove-selected stays disabled until something is selected.
		View remove = up.findViewById(R.id.action_menu_button_3);
		assertFalse(remove.isEnabled());
		up.findViewById(R.id.action_menu_button_4).performClick();	// select all
		assertTrue(remove.isEnabled());
		remove.performClick();
		// Removing asks for confirmation first; the positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the posted list refresh run before the count is checked.
		settle();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(remove.isEnabled());
		// An empty queue also disables upload again.
		assertFalse(up.findViewById(R.id.action_menu_button_1).isEnabled());
	}

	@Test
	public void queueErrors() throws Exception {
		UploadVideos up = Robolectric.buildActivity(UploadVideos.class).setup().get();
		View upload = up.findViewById(R.id.action_menu_button_1);
		assertFalse(upload.isEnabled());	// so only a click that gets through reaches the check
		upload.performClick();
		assertEquals(up.getString(R.string.error_message_no_videos), ShadowToast.getTextOfLatestToast());

		shadowOf(up).receiveResult(pick(up, "offline.mp4"), Activity.RESULT_CANCELED, null);
		// With no active network the upload is refused with a toast and the queue keeps its video.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		upload.performClick();
		assertEquals(up.getString(R.string.error_message_no_internet), ShadowToast.getTextOfLatestToast());
		assertEquals(1, queue(up).getAdapter().getCount());

		// With checking on, starting an activity nothing resolves throws
		// ActivityNotFoundException, which the add button must turn into the toast below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);	// no app handles the picker
		up.findViewById(R.id.action_menu_button_2).performClick();
		assertEquals("Could not load video picker. Please email support", ShadowToast.getTextOfLatestToast());
	}
}
