/*
 * Feeds share intents to Receiver and checks where it routes them. One image goes to QuickUpload,
 * with the file path in the "filename" extra. Several images are written into the upload queue
 * database, and UploadPhotos opens. Paths that cannot be passed on reach QuickUpload as a null
 * filename, and QuickUpload then refuses to upload; these are files in the app's private storage
 * and content URIs with no row. Tests that queue or upload sign in first, and queued rows carry
 * the signed-in user's id.
 */
package com.zalsara.speedyuploaderlite;

import static com.zalsara.speedyuploaderlite.UploadServiceTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing images into the app (J16, J17). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a share intent of type image/jpeg whose EXTRA_STREAM is a file URI for path.
	 */
	private Intent share(String action, String path) {
		return new Intent(action).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
	}

	@Test
	public void oneImageGoesToQuickUpload() throws Exception {
		String file = jpeg("shared.jpg", 320, 240, Color.BLUE);
		Receiver r = Robolectric.buildActivity(Receiver.class, share(Intent.ACTION_SEND, file)).setup().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(QuickUpload.class.getName(), next.getComponent().getClassName());
		assertEquals(file, next.getStringExtra("filename"));
		// Receiver only forwards, so it finishes right after starting QuickUpload.
		assertTrue(r.isFinishing());
	}

	@Test
	public void aPrivatePathIsNotPassedOn() throws Exception {
		// A file inside the app's own files directory, copied from a generated JPEG so it is still
		// a readable image.
		File secret = new File(ctx.getFilesDir(), "data.jpg");
		Files.copy(new File(jpeg("private.jpg", 32, 32, Color.RED)).toPath(), secret.toPath());
		Receiver r = Robolectric.buildActivity(Receiver.class, share(Intent.ACTION_SEND, secret.getPath())).setup().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(QuickUpload.class.getName(), next.getComponent().getClassName());
		// The screen still opens, but the private path is not handed to it.
		assertNull(next.getStringExtra("filename"));
	}

	@Test
	public void aContentUriWithNoRowIsPassedOnAsNullAndNotUploaded() {
		Stubs.signIn();
		// Registers the test media provider under the "shared" authority; its cursor is empty, so
		// the lookup for images/7 finds no row.
		Robolectric.setupContentProvider(UploadPhotosTest.Media.class, "shared");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared/images/7"));
		Receiver r = Robolectric.buildActivity(Receiver.class, send).setup().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertNull(next.getStringExtra("filename"));
		QuickUpload q = Robolectric.buildActivity(QuickUpload.class, next).setup().get();
		// Lets work posted during setup finish before the upload button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		q.findViewById(R.id.action_menu_button_1).performClick();
		// With no filename, pressing upload starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void oneImageSharedAsMultipleIsQueued() throws Exception {
		Stubs.signIn();
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		uris.add(Uri.fromFile(new File(jpeg("only.jpg", 32, 32, Color.RED))));
		// A single URI sent with ACTION_SEND_MULTIPLE and no MIME type still takes the queue path
		// rather than QuickUpload.
		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Receiver r = Robolectric.buildActivity(Receiver.class, multiple).setup().get();
		// Queuing runs in the background and the receiver finishes only afterwards, so the
		// database is read after that point.
		Stubs.idleUntil(r::isFinishing);
		assertEquals(UploadPhotos.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		Database db = new Database(ctx).open();
		assertEquals(1, db.getAllPhotos().getCount());
		db.close();
	}

	@Test
	public void severalImagesAreQueuedInTheLastAlbumSkippingOtherFiles() throws Exception {
		Stubs.signIn();
		// Object id 3002 is the Family album, which the queued rows are expected to carry.
		ctx.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("last_album_object_id", "3002").commit();
		// A non-JPEG file in the same share, which must be skipped so that only the two JPEGs are
		// queued.
		File gif = new File(ctx.getExternalFilesDir(null), "anim.gif");
		Files.write(gif.toPath(), "GIF89a".getBytes());
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		for (String path : new String[] { jpeg("one.jpg", 32, 32, Color.RED), jpeg("two.jpg", 32, 32, Color.GREEN), gif.getPath() })
			uris.add(Uri.fromFile(new File(path)));
		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Receiver r = Robolectric.buildActivity(Receiver.class, multiple).setup().get();
		Stubs.idleUntil(r::isFinishing);
		assertEquals(UploadPhotos.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		Database db = new Database(ctx).open();
		Cursor c = db.getAllPhotos();
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			// Every queued path ends in .jpg, confirming the gif was left out.
			assertTrue(c.getString(c.getColumnIndex(Database.KEY_PHOTO_PATH)).endsWith(".jpg"));
			assertEquals("Family", c.getString(c.getColumnIndex(Database.KEY_PHOTO_ALBUM_NAME)));
			assertEquals(Stubs.USER_ID, c.getString(c.getColumnIndex(Database.KEY_PHOTO_OWNER_ID)));
		}
		c.close();
		db.close();
	}
}
