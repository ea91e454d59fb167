/*
 * Robolectric tests of the Home screen: which buttons are enabled with and without a stored
 * sign-in, and which activity, extras or pick request each enabled button starts. Started intents
 * are read from Home's shadow queue one at a time, so each click is followed by exactly one
 * getNextStartedActivity. The sign-in state is whatever sits in the shared preferences under
 * Constants.PREFS_NAME when Home is built.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The README's start command: the launcher intent of the manifest opens Home, whose screen is printed. */
	@Test
	public void launcherStartsHome() {
		Stubs.start();
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent is resolved through the package manager, so this fails if the
		// manifest's launcher entry points to another activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Home home = (Home) Robolectric.buildActivity(Home.class, launch).setup().get();
		ViewGroup buttons = (ViewGroup) home.findViewById(R.id.home_icons);
		System.out.println(((TextView) home.findViewById(R.id.action_menu_text_left)).getText());
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button b = (Button) buttons.getChildAt(i);
			// Each button prints as its text in brackets, followed by " (sign in first)" when it
			// is disabled.
			System.out.println("  [" + b.getText() + "]" + (b.isEnabled() ? "" : " (sign in first)"));
		}
		assertEquals(Home.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void loggedOutOnlyLoginIsEnabledAndStartsLogin() {
		// No preferences are written in this test, so Home is built in the signed-out state.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertFalse(home.findViewById(R.id.button_quick_upload).isEnabled());
		assertFalse(home.findViewById(R.id.button_manage_albums).isEnabled());
		assertTrue(home.findViewById(R.id.button_login).isEnabled());
		home.findViewById(R.id.button_login).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(FacebookLogin.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void loggedInEnablesTheOtherButtons() throws Exception {
		// A throwaway Home is set up only to reach the preferences. Because commit writes
		// synchronously, the second Home built below reads the token and user id during its setup.
		// The upgrade key is "upgrading_" followed by the integer resource id of app_version_code,
		// not the string's value.
		Robolectric.setupActivity(Home.class).getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("access_token", "T").putString("user_id", "7").putBoolean("upgrading_" + R.string.app_version_code, false).commit();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(UploadVideos.class.getName(), clickAndGetStarted(home, R.id.button_upload_videos).getComponent().getClassName());
		assertEquals(UploadPhotos.class.getName(), clickAndGetStarted(home, R.id.button_upload_photos).getComponent().getClassName());
		Intent albums = clickAndGetStarted(home, R.id.button_manage_albums);
		assertEquals(ManageAlbums.class.getName(), albums.getComponent().getClassName());
		assertEquals("7", albums.getExtras().getString("user_id"));
		assertEquals("T", albums.getExtras().getString("access_token"));
		Intent videos = clickAndGetStarted(home, R.id.button_manage_videos);
		assertEquals(ManageVideos.class.getName(), videos.getComponent().getClassName());
		assertEquals("7", videos.getExtras().getString("user_id"));
		assertEquals(ManagePages.class.getName(), clickAndGetStarted(home, R.id.button_manage_fan_pages).getComponent().getClassName());
		Intent pick = clickAndGetStarted(home, R.id.button_quick_upload);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// An empty file in the cache dir is returned as the picked image, and the QuickUpload
		// intent must carry its path as the filename extra.
		File photo = new File(home.getCacheDir(), "picked.jpg");
		new FileOutputStream(photo).close();
		// receiveResult hands the pick result to Home's onActivityResult, which must then queue
		// QuickUpload.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent quick = shadowOf(home).getNextStartedActivity();
		assertEquals(QuickUpload.class.getName(), quick.getComponent().getClassName());
		assertEquals(photo.getPath(), quick.getStringExtra("filename"));
		Intent news = clickAndGetStarted(home, R.id.action_menu_button_5);
		assertEquals(Newsfeed.class.getName(), news.getComponent().getClassName());
		assertEquals("T", news.getExtras().getString("access_token"));
	}

	private static Intent clickAndGetStarted(Home home, int buttonId) {
		// Asserting enabled first makes a disabled button fail here. performClick on a disabled
		// view runs no listener, and the queue would then yield null or an earlier intent.
		assertTrue(home.findViewById(buttonId).isEnabled());
		home.findViewById(buttonId).performClick();
		return shadowOf(home).getNextStartedActivity();
	}
}
