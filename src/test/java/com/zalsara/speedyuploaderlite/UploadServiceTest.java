/*
 * Drives UploadService end to end under Robolectric. A JPEG is written to the pictures folder,
 * QuickUpload is opened on it with the Family album chosen and its upload button clicked, and
 * runService then starts the service from the intent the app queued, as the system would. Each
 * test then polls the server through photoOnServer, the notification manager's shadow, or the
 * app's Database until the expected state appears. onConnect swaps the hostname verifier of the
 * HTTP library's shared SSL socket factory so a test can stall or fail connections to
 * api.facebook.com. unhook puts the stock verifier back after every test so the hook never carries
 * into the next one.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload service (J22, J26-J28), fed by QuickUpload as the app sends it; the host's part
 * (starting the service) is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	/**
	 * Server-side id of the album shown as Family: quickUpload picks the album by its display
	 * name, while reads from the server go by this id.
	 */
	static final String FAMILY_ALBUM = "3002";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A JPEG of the given size and colour in the device's picture folder. */
	static String jpeg(String name, int w, int h, int color) throws IOException {
		// The shared pictures directory may not exist yet in a fresh test environment, hence the
		// mkdirs before the stream is opened.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG at quality 95 is lossy, so the original-quality test compares against the
			// file's bytes, not the bitmap's pixels.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f.getPath();
	}

	/** QuickUpload of the file, as a share starts it, with the album picked by name. */
	static QuickUpload openQuickUpload(String file, String album) {
		// setup runs create, start and resume; the filename extra is what a share hands the
		// activity.
		QuickUpload q = Robolectric.buildActivity(QuickUpload.class, new Intent().putExtra("filename", file)).setup().get();
		// Idling the main looper lets posted work, such as filling the album spinner, finish
		// before the spinner is searched.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner albums = (Spinner) q.findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		// Every matching entry is selected, so with duplicate names the last one wins; the assert
		// below fails the test when nothing matches.
		for (int i = 0; i < albums.getCount(); i++)
			if (album.equals(albums.getItemAtPosition(i)))
				albums.setSelection(i);
		assertEquals(album, albums.getSelectedItem());
		return q;
	}

	/** QuickUpload into Family with the caption, then the upload button. */
	static void quickUpload(String file, String caption) {
		QuickUpload q = openQuickUpload(file, "Family");
		((EditText) q.findViewById(R.id.textview_photo_caption)).setText(caption);
		// The click is expected to queue a start of UploadService rather than run it; runService
		// consumes that queued intent.
		q.findViewById(R.id.action_menu_button_1).performClick();
	}

	/** Starts UploadService from the intent the app sent, as the host would. */
	static void runService() {
		// getNextStartedService takes the intent off the shadow's queue, so each quickUpload pairs
		// with exactly one runService call.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), i.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, calling onStartCommand directly
		// because no system is there to do it.
		Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1);
	}

	/** The photo with this caption in the album, read back from the server; null while absent. */
	static JSONObject photoOnServer(String album, String caption) {
		try {
			// Lists up to 500 photos of the album with the user's token and matches on the name
			// field, which carries the caption.
			JSONArray a = new JSONObject(new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/")
					.getData(album + "/photos?limit=500")).getJSONArray("data");
			for (int i = 0; i < a.length(); i++)
				if (caption.equals(a.getJSONObject(i).optString("name")))
					return a.getJSONObject(i);
			return null;
		} catch (Exception e) {
			// Network and JSON failures become an AssertionError so callers, including polling
			// lambdas, need not declare checked exceptions.
			throw new AssertionError(e);
		}
	}

	static byte[] bytes(JSONObject photo) throws Exception {
		// Downloads the stored image from its source URL so it can be compared byte for byte with
		// the local file.
		return new URL(photo.getString("source")).openStream().readAllBytes();
	}

	/** The library's hostname check of api.facebook.com, hooked to hold or break an upload's connection. */
	private interface Connect {
		/**
		 * attempt starts at 1 and counts calls through this hook; throwing aborts the connection
		 * before the real check runs.
		 */
		void check(int attempt) throws IOException;
	}

	/**
	 * Every overload forwards to the stock verifier, so certificate checks proceed as usual; only
	 * the socket overload for api.facebook.com calls the hook first.
	 */
	private static void onConnect(Connect c) {
		X509HostnameVerifier real = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		// A fresh counter per hook, so attempt numbers restart with each onConnect call.
		AtomicInteger attempts = new AtomicInteger();
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(new X509HostnameVerifier() {
			public void verify(String host, SSLSocket s) throws IOException {
				if (host.equals("api.facebook.com"))
					c.check(attempts.incrementAndGet());
				real.verify(host, s);
			}
			public void verify(String host, X509Certificate cert) throws SSLException { real.verify(host, cert); }
			public void verify(String host, String[] cns, String[] alts) throws SSLException { real.verify(host, cns, alts); }
			public boolean verify(String host, SSLSession s) { return real.verify(host, s); }
		});
	}

	private TextView text(Notification n, int id) {
		// contentView is a RemoteViews; applying it inflates a view tree so the text the service
		// set can be read back.
		return (TextView) n.contentView.apply(ctx, new FrameLayout(ctx)).findViewById(id);
	}

	@Before
	public void signIn() {
		Stubs.signIn();
	}

	@After
	public void unhook() {
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	@Test
	public void originalQualityUploadShowsProgressThenClears() throws Exception {
		// Stores "0" under photo_quality, the setting this test treats as original quality; the
		// byte comparison below depends on it.
		ctx.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("photo_quality", "0").commit();
		String file = jpeg("original.jpg", 320, 240, Color.GREEN);
		quickUpload(file, "Original quality");
		// The latch holds the upload inside the hostname check, so the ongoing notification can be
		// inspected mid-upload.
		CountDownLatch hold = new CountDownLatch(1);
		onConnect(attempt -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		runService();
		Stubs.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Uploading Photo", text(n, R.id.upload_description).getText().toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Releases the blocked connection so the upload can complete.
		hold.countDown();
		Stubs.idleUntil(() -> photoOnServer(FAMILY_ALBUM, "Original quality") != null);
		assertArrayEquals(Files.readAllBytes(new File(file).toPath()), bytes(photoOnServer(FAMILY_ALBUM, "Original quality")));
		// n is the Notification read mid-upload, so these asserts require the service to update
		// that same object to its final progress rather than post a new one.
		assertEquals("100%", text(n, R.id.progress_text).getText().toString());
		// Only the total is checked exactly: it must match Utils.humanReadableByteCount of the
		// file length in SI units, and the sent part must end in " kB".
		assertTrue(text(n, R.id.progress_size_text).getText().toString().endsWith(" kB/" + Utils.humanReadableByteCount(new File(file).length(), true)));
		// A successful upload removes its notification.
		Stubs.idleUntil(() -> shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void connectionFailureIsRetried() throws Exception {
		String file = jpeg("retry.jpg", 320, 240, Color.BLUE);
		quickUpload(file, "After a retry");
		AtomicInteger attempts = new AtomicInteger();
		onConnect(attempt -> {
			attempts.set(attempt);
			// Only the first handshake fails; a final count of 2 means the service reconnected
			// exactly once and then succeeded.
			if (attempt == 1)
				throw new SSLHandshakeException("connection dropped");
		});
		runService();
		Stubs.idleUntil(() -> photoOnServer(FAMILY_ALBUM, "After a retry") != null);
		assertEquals(2, attempts.get());
		Stubs.idleUntil(() -> shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void rejectedUploadIsKeptInTheQueue() throws Exception {
		// Replaces the signed-in token with one the server rejects, so the upload fails with an
		// OAuth error rather than a connection error.
		ctx.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("access_token", "AAAexpired").commit();
		String file = jpeg("rejected.jpg", 320, 240, Color.RED);
		quickUpload(file, "Rejected");
		runService();
		Database db = new Database(ctx).open();
		Stubs.idleUntil(() -> {
			Cursor c = db.getAllPhotos();
			// Only the first row is checked; the queue is expected to hold just this photo.
			boolean queued = c.moveToFirst() && file.equals(c.getString(c.getColumnIndex(Database.KEY_PHOTO_PATH)))
					&& "Rejected".equals(c.getString(c.getColumnIndex(Database.KEY_PHOTO_CAPTION)));
			c.close();
			return queued;
		});
		db.close();
		// The failure replaces the progress text: the title is the file name, the description is
		// the server's error, and auto-cancel lets a tap dismiss it.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("rejected.jpg", text(n, R.id.upload_title).getText().toString());
		assertEquals("Error: Invalid OAuth 2.0 Access Token", text(n, R.id.upload_description).getText().toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}
}
