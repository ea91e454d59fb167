/*
 * Checks the settings screen and the theme and license behaviour around it. Preferences are driven
 * through their listeners, and started intents, dialogs and toasts are read from Robolectric
 * shadows. The theme value saved in prefs is applied by the next Home screen. The lite build
 * refuses quality changes with an upgrade dialog. The clear-cache entry is enabled only while the
 * thumbnail cache holds files.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Calls the preference's click listener directly, requires it to report the click as handled,
	 * and returns the activity it started, or null if none.
	 */
	private static Intent click(Settings s, String key) {
		Preference p = s.findPreference(key);
		assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
		return shadowOf(s).getNextStartedActivity();
	}

	@Test
	public void themeChosenInSettingsAppliesToTheNextScreen() {
		Settings s = Robolectric.setupActivity(Settings.class);
		((ListPreference) s.findPreference("custom_theme")).setValue("3");
		Home home = Robolectric.setupActivity(Home.class);
		assertEquals(R.style.Theme_Blue, (int) shadowOf(home).callGetThemeResId());
		assertEquals("3", home.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).getString("custom_theme", null));
	}

	@Test
	public void defaultThemeIsGreen() {
		// With no theme saved, Home uses Theme_Green.
		assertEquals(R.style.Theme_Green, (int) shadowOf(Robolectric.setupActivity(Home.class)).callGetThemeResId());
	}

	@Test
	public void photoQualityChangeIsRefusedInLiteWithUpgradeDialog() {
		Settings s = Robolectric.setupActivity(Settings.class);
		ListPreference quality = (ListPreference) s.findPreference("photo_quality");
		// The change listener returns false, so the stored value stays at "1", and an upgrade
		// dialog opens instead.
		assertFalse(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "0"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so that the click's work runs before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pname:com.zalsara.speedyuploader", shadowOf(s).getNextStartedActivity().getDataString());
		assertEquals("1", quality.getValue());
	}

	@Test
	public void linksOpenTheirTargets() {
		Settings s = Robolectric.setupActivity(Settings.class);
		assertEquals("market://search?q=pname:com.zalsara.speedyuploader", click(s, "settings_buy_this_app").getDataString());
		Intent tips = click(s, "settings_helpful_tips");
		assertEquals(Help.class.getName(), tips.getComponent().getClassName());
		assertEquals(R.raw.help, tips.getIntExtra("res_id", 0));
		// The rate entry targets the store page for this app's own package name, unlike the buy
		// entry.
		assertEquals("market://search?q=pname:" + s.getPackageName(), click(s, "settings_rate_comment").getDataString());
		assertEquals("http://www.facebook.com/examplepage", click(s, "settings_become_a_fan").getDataString());
		// The support entry starts an intent whose EXTRA_INTENT carries the mail, of type
		// message/rfc822 with the app name as its subject.
		Intent mail = click(s, "settings_email_support").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(s.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void clearCacheEmptiesTheThumbnailCache() throws Exception {
		// With an empty cache the clear entry starts disabled.
		assertFalse(Robolectric.setupActivity(Settings.class).findPreference("settings_clear_cache").isEnabled());
		// s0 only supplies a context for Utils.getCacheDir; a new Settings is built after the file
		// exists, so its entry is checked with the file present.
		Settings s0 = Robolectric.setupActivity(Settings.class);
		File thumb = new File(Utils.getCacheDir(s0), "123");
		new FileOutputStream(thumb).close();
		Settings s = Robolectric.setupActivity(Settings.class);
		Preference clear = s.findPreference("settings_clear_cache");
		assertTrue(clear.isEnabled());
		click(s, "settings_clear_cache");
		// Clicking deletes the file and disables the entry again.
		assertFalse(thumb.exists());
		assertFalse(clear.isEnabled());
	}

	@Test
	public void helpShowsItsPageAndCloses() {
		Help help = Robolectric.buildActivity(Help.class, new Intent().putExtra("res_id", R.raw.help)).setup().get();
		// Help loads the raw resource named by res_id into text_html.
		assertTrue(((android.widget.TextView) help.findViewById(R.id.text_html)).getText().toString().contains("Quick Upload"));
		help.findViewById(R.id.button_close_help).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void expiredTrialIsRefusedWithItsToast() {
		// The checker returns false when called from Home and shows a toast that mentions expiry.
		assertFalse(License.LicenseChecker(Robolectric.setupActivity(Home.class)));
		assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("has expired"));
	}
}
