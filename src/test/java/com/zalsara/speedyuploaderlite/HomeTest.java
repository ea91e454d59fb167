package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void loggedOutOnlyLoginIsEnabledAndStartsLogin() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertFalse(home.findViewById(R.id.button_quick_upload).isEnabled());
		assertFalse(home.findViewById(R.id.button_manage_albums).isEnabled());
		assertTrue(home.findViewById(R.id.button_login).isEnabled());
		home.findViewById(R.id.button_login).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(FacebookLogin.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void loggedInEnablesTheOtherButtons() {
		Robolectric.setupActivity(Home.class).getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("access_token", "T").putBoolean("upgrading_" + R.string.app_version_code, false).commit();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertTrue(home.findViewById(R.id.button_upload_videos).isEnabled());
		home.findViewById(R.id.button_upload_videos).performClick();
		assertEquals(UploadVideos.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
