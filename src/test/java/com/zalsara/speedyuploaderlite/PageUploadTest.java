/*
 * Drives QuickUpload end to end: it writes a small JPEG to the cache directory and opens
 * QuickUpload with its path. It then picks the page location and its "Fresh Bread" album, sets a
 * caption and submits. The UploadService that the activity asked for is run by hand. The test then
 * polls the page album's photos with the page token until the caption shows up there.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalsara.facebook.FacebookRequest;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23: a photo sent from QuickUpload to a page album is on the server in that album. */
@RunWith(RobolectricTestRunner.class)
public class PageUploadTest {

	/**
	 * Scans the spinner for an item equal to "Fresh Bread" and returns its position, or -1 while
	 * the album list has not loaded yet.
	 */
	private static int freshBread(Spinner albums) {
		for (int i = 0; i < albums.getCount(); i++)
			if ("Fresh Bread".equals(albums.getItemAtPosition(i)))
				return i;
		return -1;
	}

	@Test
	public void j23QuickUploadIntoAPageAlbum() throws Exception {
		Stubs.signIn();
		Context ctx = RuntimeEnvironment.getApplication();
		File jpeg = new File(ctx.getCacheDir(), "loaf.jpg");
		// A blank 64x48 RGB image gives QuickUpload a real JPEG file behind the "filename" extra.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

		QuickUpload q = Robolectric.buildActivity(QuickUpload.class, new Intent().putExtra("filename", jpeg.getPath())).setup().get();
		Spinner locations = q.findViewById(R.id.spinnerPhotoDetailsEditLocation);
		Spinner albums = q.findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		assertEquals("My Page - Corner Bakery", locations.getItemAtPosition(1));
		locations.setSelection(1);
		// Choosing the page reloads the album spinner later, so the test waits until the album
		// appears; the index is looked up again on the next line for the same reason.
		Stubs.idleUntil(() -> freshBread(albums) >= 0);
		albums.setSelection(freshBread(albums));
		((EditText) q.findViewById(R.id.textview_photo_caption)).setText("J23 loaf");
		q.findViewById(R.id.action_menu_button_1).performClick();
		assertTrue(q.isFinishing());

		// Robolectric only records started services, so the test pops the intent and delivers the
		// command itself, with flags 0 and start id 1.
		Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(UploadService.class, work).create().startCommand(0, 1);
		FacebookRequest graph = new FacebookRequest(Stubs.PAGE_TOKEN, "https://graph.facebook.com/");
		// String.valueOf turns a null response into "null", so polling does not throw while the
		// upload is still in flight.
		Stubs.idleUntil(() -> String.valueOf(graph.getData(Stubs.PAGE_ALBUM_ID + "/photos?")).contains("J23 loaf"));
	}
}
