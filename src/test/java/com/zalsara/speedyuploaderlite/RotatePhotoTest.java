/*
 * Exercises the RotatePhoto editor as quick upload opens it. open() writes a 320 by 240 JPEG and
 * starts the editor with quick_upload set and the image path. Tests then click its action buttons
 * and its effect dialog. Saving returns RESULT_OK with the path of a _MODIFIED copy under
 * APP_SD_PATH, while leaving with nothing kept returns RESULT_CANCELED. Other tests reach private
 * fields through reflection to check touch zooming, drawing coordinates and opening from a queued
 * database row.
 */
package com.zalsara.speedyuploaderlite;

import static com.zalsara.speedyuploaderlite.UploadServiceTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalsara.photo.util.DynamicZoomControl;
import com.zalsara.photo.util.ZoomState;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The photo editor screen (J83-J90) as QuickUpload opens it. */
@RunWith(RobolectricTestRunner.class)
public class RotatePhotoTest {
	/**
	 * Editor under test; open() replaces it, so a test can call open() again to get a fresh
	 * screen.
	 */
	private RotatePhoto rp;
	private String path;

	@Before
	public void open() {
		// The edited copy is written under APP_SD_PATH, so the folder is made before the editor
		// starts.
		new File(Constants.APP_SD_PATH).mkdirs();
		try {
			path = jpeg("edit.jpg", 320, 240, Color.rgb(200, 40, 40));
		} catch (IOException e) {
			// open() is also called from a test that declares no exceptions, so the checked
			// IOException is rethrown as an AssertionError.
			throw new AssertionError(e);
		}
		rp = Robolectric.buildActivity(RotatePhoto.class, new Intent().putExtra("quick_upload", true)
				.putExtra("image_path", path)).setup().get();
	}

	private void click(int id) {
		rp.findViewById(id).performClick();
	}

	/**
	 * Button 1 opens the effects list, and the dialog is fetched as the latest one shown.
	 */
	private AlertDialog effects() {
		click(R.id.action_menu_button_1);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rotatesAndSavesTheEditedPhoto() {
		// Button 3 rotates so that width and height swap; button 5 saves and finishes.
		click(R.id.action_menu_button_3);
		click(R.id.action_menu_button_5);
		assertEquals(Activity.RESULT_OK, shadowOf(rp).getResultCode());
		String saved = shadowOf(rp).getResultIntent().getStringExtra("image_path");
		assertTrue(saved.startsWith(Constants.APP_SD_PATH) && saved.endsWith("_MODIFIED"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded, so the saved size is read without loading pixels: 320 by
		// 240 rotated gives 240 by 320.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved, o);
		assertEquals(240, o.outWidth);
		assertEquals(320, o.outHeight);
	}

	@Test
	public void oneStepEffectsPreviewThenKeepOrDiscard() {
		assertEquals("Edit Photo", ((TextView) rp.findViewById(R.id.action_menu_text_left)).getText().toString());
		// Choosing a one-step effect starts a preview: button 1 hides and the adjustment panel
		// stays gone.
		shadowOf(effects()).clickOnItem(1); // Sepia
		assertEquals(View.INVISIBLE, rp.findViewById(R.id.action_menu_button_1).getVisibility());
		assertEquals(View.GONE, rp.findViewById(R.id.effect_panel).getVisibility());
		// Button 4 discards the preview and brings button 1 back; with nothing kept, button 5 then
		// leaves with RESULT_CANCELED.
		click(R.id.action_menu_button_4);
		assertEquals(View.VISIBLE, rp.findViewById(R.id.action_menu_button_1).getVisibility());
		click(R.id.action_menu_button_5);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rp).getResultCode());

		// A fresh editor for the keep path: during a preview button 5 keeps the effect, and
		// outside one it saves.
		open();
		shadowOf(effects()).clickOnItem(2); // Invert
		click(R.id.action_menu_button_5);
		shadowOf(effects()).clickOnItem(0); // Black & White
		click(R.id.action_menu_button_5);
		// Button 2 shows once an effect has been kept.
		assertEquals(View.VISIBLE, rp.findViewById(R.id.action_menu_button_2).getVisibility());
		click(R.id.action_menu_button_5);
		assertEquals(Activity.RESULT_OK, shadowOf(rp).getResultCode());
		assertTrue(new File(shadowOf(rp).getResultIntent().getStringExtra("image_path")).length() > 0);
	}

	@Test
	public void adjustableEffectsAreGreyedAndRefusedInLite() {
		AlertDialog d = effects();
		ListAdapter menu = d.getListView().getAdapter();
		// Ten effects are listed; adjustable ones such as Hue at index 3 are drawn in grey
		// rgb(222,222,222), and one-step ones such as Sepia in black.
		assertEquals(10, menu.getCount());
		TextView sepia = (TextView) menu.getView(1, null, null).findViewById(R.id.menuText);
		TextView hue = (TextView) menu.getView(3, null, null).findViewById(R.id.menuText);
		assertEquals("Sepia", sepia.getText().toString());
		assertEquals(Color.BLACK, sepia.getCurrentTextColor());
		assertEquals("Hue", hue.getText().toString());
		assertEquals(Color.rgb(222, 222, 222), hue.getCurrentTextColor());
		// Picking a greyed entry shows the full-version toast and does not open the adjustment
		// panel.
		shadowOf(d).clickOnItem(3);
		assertEquals("This is only available in the full version!", ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, rp.findViewById(R.id.effect_panel).getVisibility());
		assertEquals(View.VISIBLE, rp.findViewById(R.id.action_menu_button_1).getVisibility());
	}

	@Test
	public void longPressAndDragUpZoomsTheEditor() {
		View editor = rp.findViewById(R.id.zoomview);
		// The view gets a real size so that touch coordinates land on it.
		editor.layout(0, 0, 320, 240);
		// The zoom state is read from the private mZoomControl field, since the activity exposes
		// no getter.
		ZoomState zoom = ((DynamicZoomControl) ReflectionHelpers.getField(rp, "mZoomControl")).getZoomState();
		// A press held for 1000 ms and dragged up from y 200 to y 80 zooms in past a factor of 2.
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 200, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 160, 80, 0));
		assertTrue(zoom.getZoom() > 2);
		// A new press with a short 50 ms move to the left pans instead, and panX grows as the
		// finger moves left.
		editor.dispatchTouchEvent(MotionEvent.obtain(2000, 2000, MotionEvent.ACTION_DOWN, 160, 120, 0));
		float panX = zoom.getPanX();
		editor.dispatchTouchEvent(MotionEvent.obtain(2000, 2050, MotionEvent.ACTION_MOVE, 100, 120, 0));
		assertTrue(zoom.getPanX() > panX);
	}

	@Test
	public void editorBelowAnotherViewDrawsIntoItsOwnArea() {
		View editor = rp.findViewById(R.id.zoomview);
		// The editor is placed 100 pixels down, as if below another view.
		editor.layout(0, 100, 320, 340);
		final Rect[] dst = new Rect[1];
		// The canvas stub records the destination rectangle of the bitmap draw and draws nothing.
		editor.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect d, Paint p) {
				dst[0] = new Rect(d);
			}
		});
		// The destination stays in the view's own coordinates from 0,0 and is not shifted by the
		// 100-pixel top.
		assertEquals(new Rect(0, 0, 320, 240), dst[0]);
	}

	@Test
	public void queuedPhotoEditorSurvivesLeavingAndComingBack() {
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		// Queues the photo so the editor can be opened by row id instead of by path.
		long id = db.addPhoto(path, "Family", "a", "3001", "", "", 0, Stubs.USER_ID);
		db.close();
		RotatePhoto edit = Robolectric.buildActivity(RotatePhoto.class, new Intent().putExtra("photo_id", id)).setup().get();
		// The editor reads the path from the queued row into its private image_path field.
		assertEquals(path, ReflectionHelpers.getField(edit, "image_path"));
		// Coming back requeries every cursor that the activity still manages; a closed one throws.
		for (Cursor managed : shadowOf(edit).getManagedCursors())
			assertFalse(managed.isClosed());
	}
}
