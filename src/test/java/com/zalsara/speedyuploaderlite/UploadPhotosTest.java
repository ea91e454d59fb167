/*
 * Walks the upload queue screen and the screens it opens: the gallery, album selection, photo edit
 * and album creation. Helpers play the system's part. follow builds the activity that a screen
 * last started for a result, and answer passes a finished activity's result back to the screen
 * that started it. The Media provider stands in for the device media store the gallery reads.
 * photos counts an album's photos on the replacement server to see what an upload added. Rows
 * enter the queue database either through the screens or directly through Database.addPhoto.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotosTest {
	/**
	 * Object id of the seeded Family album.
	 */
	static final String FAMILY = "3002";

	Context ctx;

	@Before
	public void signIn() {
		Stubs.signIn();
		ctx = RuntimeEnvironment.getApplication();
		// Every test starts signed in, with photo_picker set to "1".
		ctx.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("photo_picker", "1").commit();
	}

	/** The device's media store: rows inserted through the content resolver, DATA column only. */
	public static class Media extends ContentProvider {
		/**
		 * One shared cursor holds every inserted row.
		 */
		final MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});

		public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and order and returns the same cursor each time, so every
		 * query sees all rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
		public Uri insert(Uri u, ContentValues v) {
			// Only the DATA column is stored, and the request URI is returned as the new row's
			// URI.
			rows.addRow(new Object[] {v.getAsString(MediaStore.Images.Media.DATA)});
			return u;
		}
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Puts n made-up JPEG files into the media store that Gallery queries. */
	void mediaStore(int n) throws Exception {
		// Registers the provider under the media store authority so the gallery's queries reach
		// it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			// A width of 40 + i makes each file differ, e.g. 40 to 44 pixels for n = 5.
			Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getPath());
			ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	/** Starts the activity that `from` started last, as the system would. */
	<T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// peek reads the last start-for-result without removing it from the shadow's list.
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The activity is built from the very intent that was started, which answer later passes
		// back as the request intent.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		// Idles so that work posted during setup finishes before the test touches the screen.
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the finished activity's result back to `to`. */
	void answer(Activity to, Activity finished) {
		assertTrue(finished.isFinishing());
		// The request intent is the finished activity's own intent; this matches because follow
		// built it from the started intent.
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	void check(ListView list, int row) {
		// Builds a fresh row view through the adapter and clicks its checkbox; each call toggles
		// that row's selection.
		list.getAdapter().getView(row, null, list).findViewById(R.id.check_selection).performClick();
	}

	static void pick(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(item))
				s.setSelection(i);
		assertEquals(item, s.getSelectedItem());
	}

	int photos(String album) throws Exception {
		// Reads up to 100 photos of the album straight from the replacement server as the user, so
		// a count above 100 would be capped.
		String r = new FacebookRequest(Stubs.USER_TOKEN, Constants.GRAPH_API_URL).getData(album + "/photos?limit=100");
		return new JSONObject(r).getJSONArray("data").length();
	}

	@Test
	public void reviewEditAndUploadTheQueue() throws Exception {
		mediaStore(5);
		UploadPhotos up = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		ListView list = up.findViewById(R.id.listview_upload_photos);
		// With an empty queue, upload is disabled.
		assertFalse(up.findViewById(R.id.action_menu_button_1).isEnabled());

		// J77: add all five from the Gallery; they go to the default album on the profile
		up.findViewById(R.id.action_menu_button_2).performClick();
		Gallery gallery = follow(up, Gallery.class).get();
		GridView grid = gallery.findViewById(R.id.gridview_gallery);
		for (int i = 0; i < 5; i++)
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		assertEquals("Select Photos (5/5)", ((TextView) gallery.findViewById(R.id.action_menu_text_left)).getText().toString());
		gallery.findViewById(R.id.action_menu_button_5).performClick();
		answer(up, gallery);
		assertEquals(5, list.getCount());
		assertTrue(up.findViewById(R.id.action_menu_button_1).isEnabled());
		Cursor row = (Cursor) list.getItemAtPosition(4);
		// New rows go to the default album.
		assertEquals(Constants.DEFAULT_ALBUM_NAME, row.getString(row.getColumnIndex("photo_album_name")));

		// J78: rows 0 and 1 to the page album Fresh Bread through SelectAlbum
		check(list, 0);
		check(list, 1);
		// Button 3 is enabled only once rows are selected.
		assertTrue(up.findViewById(R.id.action_menu_button_3).isEnabled());
		up.findViewById(R.id.action_menu_button_3).performClick();
		SelectAlbum select = follow(up, SelectAlbum.class).get();
		((Spinner) select.findViewById(R.id.spinnerPhotoDetailsEditLocation)).setSelection(1);
		idle();
		select.findViewById(R.id.action_menu_button_5).performClick();
		answer(up, select);
		row = (Cursor) list.getItemAtPosition(1);
		assertEquals("Fresh Bread", row.getString(row.getColumnIndex("photo_album_name")));

		// remove selected: unselect 0 and 1, select 3
		check(list, 0);
		check(list, 1);
		check(list, 3);
		up.findViewById(R.id.action_menu_button_4).performClick();
		// Removal asks for confirmation, and the positive button deletes row 3, leaving 4 of the 5
		// rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, list.getCount());

		// J79-J81: edit row 2 (album Family, caption, a tag, and the image editor behind Reminder)
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		PhotoEdit edit = follow(up, PhotoEdit.class).get();
		// Button 2 opens the reminder first; answering it with RESULT_OK makes PhotoEdit start
		// RotatePhoto, which is only checked here and not run.
		edit.findViewById(R.id.action_menu_button_2).performClick();
		Intent reminder = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Reminder.class.getName(), reminder.getComponent().getClassName());
		shadowOf(edit).receiveResult(reminder, Activity.RESULT_OK, null);
		assertEquals(RotatePhoto.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Button 3 starts tagging; the test answers with a tag string instead of running
		// PhotoAddTag.
		edit.findViewById(R.id.action_menu_button_3).performClick();
		Intent addTag = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(PhotoAddTag.class.getName(), addTag.getComponent().getClassName());
		FacebookPhotoTagInfo tag = new FacebookPhotoTagInfo();
		tag.addTags(Stubs.FRIEND_ID, "Blair Chen", "30", "40");
		shadowOf(edit).receiveResult(addTag, Activity.RESULT_OK, new Intent().putExtra("tags", tag.makeTags()));
		assertTrue(((TextView) edit.findViewById(R.id.textPhotoTags)).getText().toString().contains("Blair Chen"));
		pick(edit.findViewById(R.id.spinnerPhotoDetailsEditAlbum), "Family");
		((EditText) edit.findViewById(R.id.textview_photo_caption)).setText("Picnic");
		edit.findViewById(R.id.action_menu_button_5).performClick();
		answer(up, edit);
		row = (Cursor) list.getItemAtPosition(2);
		assertEquals("Family", row.getString(row.getColumnIndex("photo_album_name")));

		// upload all through the started UploadService
		int bread = photos(Stubs.PAGE_ALBUM_ID), family = photos(FAMILY);
		up.findViewById(R.id.action_menu_button_1).performClick();
		// Starting the upload empties the queue list at once.
		assertEquals(0, list.getCount());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started service intent is run by hand, since Robolectric does not run started
		// services on its own.
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		Stubs.idleUntil(() -> {
			try {
				return photos(Stubs.PAGE_ALBUM_ID) == bread + 2 && photos(FAMILY) == family + 1;
			} catch (Exception e) {
				// A failed read while the server is busy counts as not done yet.
				return false;
			}
		});
		String fam = new FacebookRequest(Stubs.USER_TOKEN, Constants.GRAPH_API_URL).getData(FAMILY + "/photos?limit=100");
		assertTrue(fam.contains("Picnic"));
		Stubs.idleUntil(() -> new FacebookRequest(Stubs.USER_TOKEN, Constants.GRAPH_API_URL)
				.getData(FAMILY + "/photos?limit=100").contains("Blair Chen"));
		// the photo without an album ("me") lands in the server's album for app uploads
		Stubs.idleUntil(() -> new FacebookRequest(Stubs.USER_TOKEN, Constants.GRAPH_API_URL)
				.getData("me/albums?").contains("Mobile Uploads"));
	}

	@Test
	public void createAnAlbumWhileEditingAndPickIt() throws Exception {
		Database db = new Database(ctx).open();
		db.addPhoto("/sdcard/a.jpg", Constants.DEFAULT_ALBUM_NAME, "me", "me", "", "", 0, Stubs.USER_ID);
		db.close();
		Utils.saveJSON(ctx, Stubs.ALBUM_ID + ".json", "[]");	// a cached album, stale once albums change
		UploadPhotos up = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		ListView list = up.findViewById(R.id.listview_upload_photos);
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		PhotoEdit edit = follow(up, PhotoEdit.class).get();
		shadowOf(edit).clickMenuItem(R.id.MENU_ALBUM_CREATE);
		ManageAlbumsCreate create = follow(edit, ManageAlbumsCreate.class).get();
		((EditText) create.findViewById(R.id.txtCreateAlbumTitle)).setText("Garden");
		create.findViewById(R.id.action_menu_button_5).performClick();
		// Creation returns only after the server answers, so the test waits for the create screen
		// to finish.
		Stubs.idleUntil(create::isFinishing);
		answer(edit, create);
		Spinner albums = edit.findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		// The album list reloads in the background, and the wait holds until Garden is listed.
		Stubs.idleUntil(() -> ((ArrayAdapter<String>) albums.getAdapter()).getPosition("Garden") >= 0);
		// The cached album file is gone once the album list has changed.
		assertNull(Utils.loadJSON(ctx, Stubs.ALBUM_ID + ".json"));
		pick(albums, "Garden");
		edit.findViewById(R.id.action_menu_button_5).performClick();
		answer(up, edit);
		Cursor row = (Cursor) list.getItemAtPosition(0);
		assertEquals("Garden", row.getString(row.getColumnIndex("photo_album_name")));
		// The row's album object id must be one the server lists among the user's albums, quoted
		// as in its JSON.
		assertTrue(new FacebookRequest(Stubs.USER_TOKEN, Constants.GRAPH_API_URL).getData("me/albums?")
				.contains("\"" + row.getString(row.getColumnIndex("photo_album_object_id")) + "\""));
	}

	/**
	 * Queues one photo with the given album, object id, location and owner; the third argument is
	 * built as owner_objectId.
	 */
	long queued(String album, String objectId, int location, String owner) {
		Database db = new Database(ctx).open();
		long id = db.addPhoto("/sdcard/a.jpg", album, owner + "_" + objectId, objectId, "", "", location, owner);
		db.close();
		return id;
	}

	@Test
	public void editAPhotoWhosePageIsNoLongerListed() throws Exception {
		// Location 1 with owner 2999, a page the signed-in account does not list.
		long id = queued("Old Page Album", "3999", 1, "2999");
		PhotoEdit edit = Robolectric.buildActivity(PhotoEdit.class, new Intent().putExtra("photo_id", id)).setup().get();
		idle();
		// OK still closes the screen, and the row's owner is rewritten to the signed-in user.
		edit.findViewById(R.id.action_menu_button_5).performClick();
		assertTrue(edit.isFinishing());
		Database db = new Database(ctx).open();
		Cursor row = db.getPhotoDetails(id);
		assertTrue(row.moveToFirst());
		assertEquals(Stubs.USER_ID, row.getString(row.getColumnIndex("photo_owner_id")));
		row.close();
		db.close();
	}

	@Test
	public void okDoesNothingWhereTheChosenPageHasNoAlbum() throws Exception {
		// Renaming the pages_albums key in data.json leaves the pages with no albums.
		Utils.saveJSON(ctx, "data.json", Utils.loadJSON(ctx, "data.json").replace("pages_albums", "none"));
		Intent edit = new Intent().putExtra("photo_id", queued("Family", FAMILY, 0, Stubs.USER_ID));
		// The three screens that offer a location choice, each paired by index with its OK button
		// in ok.
		Activity[] screens = { Robolectric.buildActivity(SelectAlbum.class).setup().get(),
				Robolectric.buildActivity(PhotoEdit.class, edit).setup().get(),
				Robolectric.buildActivity(QuickUpload.class, new Intent().putExtra("filename", "/sdcard/a.jpg")).setup().get() };
		int[] ok = { R.id.action_menu_button_5, R.id.action_menu_button_5, R.id.action_menu_button_1 };
		for (int i = 0; i < screens.length; i++) {
			idle();
			((Spinner) screens[i].findViewById(R.id.spinnerPhotoDetailsEditLocation)).setSelection(1);
			idle();
			screens[i].findViewById(ok[i]).performClick();
			assertFalse(screens[i].isFinishing());
		}
	}

	@Test
	public void uploadWithAnEmptyQueueOrOffline() throws Exception {
		UploadPhotos up = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		up.findViewById(R.id.action_menu_button_1).performClick();
		assertEquals(up.getString(R.string.error_message_no_photos), ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		up.findViewById(R.id.action_menu_button_1).performClick();
		// Offline, the no-internet message shows even though the queue is still empty, and no
		// service starts.
		assertEquals(up.getString(R.string.error_message_no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void galleryLeavesNoClosedCursorForItsRestartToRequery() throws Exception {
		mediaStore(1);
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		// Every cursor the gallery manages must stay open, since a restart requeries them.
		for (Cursor c : shadowOf(gallery).getManagedCursors())
			assertFalse(c.isClosed());
	}

	@Test
	public void galleryWithNoImagesAndOkWithNothingSelected() throws Exception {
		mediaStore(0);
		Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
		// With no images the gallery reports a loading error, and OK with nothing selected
		// finishes with RESULT_CANCELED.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was an error loading your photo gallery."));
		gallery.findViewById(R.id.action_menu_button_5).performClick();
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
	}
}
