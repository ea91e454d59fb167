/*
 * Drives the quick-upload screen end to end under Robolectric. Each test opens the screen through
 * UploadServiceTest.openQuickUpload with a generated JPEG and an album name, then clicks its
 * action buttons. The results of the screens it starts are fed back with receiveResult, since no
 * child activity runs on its own. Uploads run through UploadServiceTest.runService and are checked
 * on the replacement server that Stubs starts. The offline and reminder paths are checked through
 * toasts and started intents. Every test signs in first, so the account, its albums and its prefs
 * exist before the screen opens.
 */
package com.zalsara.speedyuploaderlite;

import static com.zalsara.speedyuploaderlite.UploadServiceTest.openQuickUpload;
import static com.zalsara.speedyuploaderlite.UploadServiceTest.jpeg;
import static com.zalsara.speedyuploaderlite.UploadServiceTest.photoOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPhotoTagInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** QuickUpload (J18-J21) with the screens it opens: PhotoAddTag (J56), Reminder (J5, J6), RotatePhoto. */
@RunWith(RobolectricTestRunner.class)
public class QuickUploadTest {
	/**
	 * Application context, used to read the prefs the screen writes and to reach system services.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() {
		Stubs.signIn();
	}

	@Test
	public void uploadsResizedPhotoWithCaptionAndFriendTagIntoChosenAlbum() throws Exception {
		// A 3000 by 1500 source image, larger than what is sent, so the resize can be checked on
		// what reaches the server.
		QuickUpload q = openQuickUpload(jpeg("quick.jpg", 3000, 1500, Color.YELLOW), "Summer Trip");
		((EditText) q.findViewById(R.id.textview_photo_caption)).setText("Harbour at dusk");
		// Button 4 starts the tagging screen; the test answers it directly with a tag string built
		// by FacebookPhotoTagInfo instead of running that screen.
		q.findViewById(R.id.action_menu_button_4).performClick();
		FacebookPhotoTagInfo tag = new FacebookPhotoTagInfo();
		tag.addTags(Stubs.FRIEND_ID, "Blair Chen", "25", "75");
		shadowOf(q).receiveResult(shadowOf(q).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("tags", tag.makeTags()));
		// Button 1 hands the upload to the background and closes the screen at once, so the photo
		// is looked for on the server only after the service has run.
		q.findViewById(R.id.action_menu_button_1).performClick();
		assertEquals("Uploading in the background.", ShadowToast.getTextOfLatestToast());
		assertTrue(q.isFinishing());
		UploadServiceTest.runService();
		// The photo and its tags can arrive in separate steps, so the wait holds until the stored
		// photo also has a tags field.
		Stubs.idleUntil(() -> {
			JSONObject p = photoOnServer("3001", "Harbour at dusk");
			return p != null && p.has("tags");
		});
		JSONObject photo = photoOnServer("3001", "Harbour at dusk");
		assertEquals(Stubs.FRIEND_ID, photo.getJSONObject("tags").getJSONArray("data").getJSONObject(0).getString("id"));
		byte[] sent = UploadServiceTest.bytes(photo);
		// A width of 2048 from a 3000-pixel source shows the photo was scaled down before sending.
		assertEquals(2048, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
		// The chosen album's object id is remembered in prefs once the upload is handed off.
		assertEquals("3001", ctx.getSharedPreferences(Constants.PREFS_NAME, 0).getString("last_album_object_id", null));
	}

	@Test
	public void tagsTheLocalPhotoBeforeUpload() throws Exception {
		QuickUpload q = openQuickUpload(jpeg("tag.jpg", 320, 240, Color.CYAN), "Family");
		TextView tags = (TextView) q.findViewById(R.id.textPhotoTags);
		// Before any tag the label shows the untagged message, so the final check proves the tag
		// result replaced it.
		assertEquals("This photo has not been tagged", tags.getText().toString());
		q.findViewById(R.id.action_menu_button_4).performClick();
		Intent toTag = shadowOf(q).getNextStartedActivity();
		PhotoAddTag t = Robolectric.buildActivity(PhotoAddTag.class, toTag).setup().get();
		// A touch at the image origin starts the friend picker, with the touch point passed as x
		// and y extras.
		t.findViewById(R.id.imageview_add_tag).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent pick = shadowOf(t).getNextStartedActivity();
		assertEquals(PhotoAddTagFriends.class.getName(), pick.getComponent().getClassName());
		// The picker's answer echoes those x and y extras back, so the tag keeps the touched
		// point; -1 would only appear if an extra were missing.
		shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", "1003").putExtra("name", "Casey Diaz")
				.putExtra("x", pick.getIntExtra("x", -1)).putExtra("y", pick.getIntExtra("y", -1)));
		// Button 5 finishes the tag screen with RESULT_OK, and its result intent is then passed to
		// QuickUpload as the system would.
		t.findViewById(R.id.action_menu_button_5).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		shadowOf(q).receiveResult(toTag, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		assertEquals("Casey Diaz", tags.getText().toString());
	}

	@Test
	public void editBeforeUploadShowsTheReminderFirst() throws Exception {
		String file = jpeg("edit.jpg", 320, 240, Color.MAGENTA);
		// The editor writes its copy under APP_SD_PATH, so that folder must exist before editing.
		new File(Constants.APP_SD_PATH).mkdirs();
		QuickUpload q = openQuickUpload(file, "Family");
		// Button 3 does not open the editor directly: the reminder screen comes first, carrying a
		// time extra of 3000.
		q.findViewById(R.id.action_menu_button_3).performClick();
		Intent nag = shadowOf(q).getNextStartedActivity();
		assertEquals(3000L, nag.getLongExtra("time", 0));
		Reminder r = Robolectric.buildActivity(Reminder.class, nag).setup().get();
		// The buy-later button starts disabled; the main looper is then advanced four seconds of
		// simulated time before it is clicked.
		assertFalse(r.findViewById(R.id.button_buy_later).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		r.findViewById(R.id.button_buy_later).performClick();
		// Only the reminder's result code is passed back, and on it QuickUpload starts the editor.
		shadowOf(q).receiveResult(nag, shadowOf(r).getResultCode(), null);
		Intent edit = shadowOf(q).getNextStartedActivity();
		RotatePhoto rp = Robolectric.buildActivity(RotatePhoto.class, edit).setup().get();
		// Button 3 rotates and button 5 saves, returning the path of the edited copy.
		rp.findViewById(R.id.action_menu_button_3).performClick();
		rp.findViewById(R.id.action_menu_button_5).performClick();
		shadowOf(q).receiveResult(edit, shadowOf(rp).getResultCode(), shadowOf(rp).getResultIntent());
		q.findViewById(R.id.action_menu_button_1).performClick();
		// The service intent carries the queued items in the "data" extra; the first must point at
		// the edited copy, whose name ends with _MODIFIED.
		ArrayList<UploadPhotoItem> sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getParcelableArrayListExtra("data");
		assertTrue(sent.get(0).getFilename().endsWith("_MODIFIED"));
	}

	@Test
	public void buyButtonOfTheReminderOpensTheMarket() {
		Reminder r = Robolectric.buildActivity(Reminder.class, new Intent().putExtra("time", 3000L)).setup().get();
		r.findViewById(R.id.button_buy_now).performClick();
		Intent market = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.zalsara.speedyuploader", market.getDataString());
		// The reminder stays open after sending the user to the store.
		assertFalse(r.isFinishing());
	}

	/**
	 * Returns the index of the first spinner entry equal to item, or -1 when it is absent, so a
	 * wait can poll until a new album appears.
	 */
	private static int position(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i)))
				return i;
		return -1;
	}

	@Test
	public void createsAnAlbumAndOffersIt() throws Exception {
		QuickUpload q = openQuickUpload(jpeg("album.jpg", 320, 240, Color.GRAY), "Family");
		Spinner locations = (Spinner) q.findViewById(R.id.spinnerPhotoDetailsEditLocation);
		// Position 1 picks an entry other than the user's own profile, so the later reset to 0 can
		// be observed.
		locations.setSelection(1);
		shadowOf(q).clickMenuItem(R.id.MENU_ALBUM_CREATE);
		Intent create = shadowOf(q).getNextStartedActivity();
		ManageAlbumsCreate c = Robolectric.buildActivity(ManageAlbumsCreate.class, create).setup().get();
		((EditText) c.findViewById(R.id.txtCreateAlbumTitle)).setText("Weekend Market");
		c.findViewById(R.id.action_menu_button_5).performClick();
		// Album creation talks to the server in the background, and the screen finishes only once
		// that call has returned.
		Stubs.idleUntil(c::isFinishing);
		shadowOf(q).receiveResult(create, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		Spinner albums = (Spinner) q.findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		// The album list reloads asynchronously after the create result, so the test waits for the
		// new title before selecting it.
		Stubs.idleUntil(() -> position(albums, "Weekend Market") >= 0);
		albums.setSelection(position(albums, "Weekend Market"));
		assertEquals("Weekend Market", albums.getSelectedItem());
		assertEquals(0, locations.getSelectedItemPosition());	// the created album is the user's own
		// Opening another quick upload with the new album's name checks that the album can be
		// chosen there as well.
		openQuickUpload(jpeg("album2.jpg", 320, 240, Color.GRAY), "Weekend Market");
	}

	@Test
	public void offlineUploadOnlyWarns() throws Exception {
		QuickUpload q = openQuickUpload(jpeg("offline.jpg", 320, 240, Color.BLACK), "Family");
		// Clearing the active network makes the screen see no connection.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		q.findViewById(R.id.action_menu_button_1).performClick();
		assertEquals("Please check your 3G/Wifi connection!", ShadowToast.getTextOfLatestToast());
		// No service was started and the screen stays open, so the user can try again.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(q.isFinishing());
	}
}
