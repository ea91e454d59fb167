/*
 * Robolectric tests of the sign-in flow. FacebookLogin loads a page in its WebView; the test
 * follows that URL's redirect by hand and reports the landing URL to the WebView client. It then
 * runs the FacebookLoginSuccess activity that login starts and returns its result. Success must
 * leave the token, settings and cached JSON in place and enable Home, while an unknown token must
 * toast and reload the login page.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** Plays the WebView: loads the page the login screen asked for and reports where it ended. */
	private static void finishLoginPage(FacebookLogin login, String landedUrl) {
		WebView web = (WebView) login.findViewById(R.id.webview_login);
		// No page is really loaded: the client's onPageFinished is called directly with the given
		// URL, as the WebView would do after the redirect.
		shadowOf(web).getWebViewClient().onPageFinished(web, landedUrl);
	}

	private static String signInPageRedirect(FacebookLogin login) throws Exception {
		WebView web = (WebView) login.findViewById(R.id.webview_login);
		// Opens the WebView's last requested URL over HTTP with redirects turned off, so the 302's
		// Location header, which carries the token, can be read. Every test that calls this runs
		// Stubs.start() first.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** Runs the account fetch that the login screen started, and hands its result back. */
	private static void runLoginSuccess(FacebookLogin login) {
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(FacebookLoginSuccess.class.getName(), started.getComponent().getClassName());
		// The started intent is replayed into a real FacebookLoginSuccess, which runs until it is
		// finishing. Its result code and intent are then delivered to login's onActivityResult.
		ActivityController<FacebookLoginSuccess> c = Robolectric.buildActivity(FacebookLoginSuccess.class, started).setup();
		Stubs.idleUntil(() -> c.get().isFinishing());
		shadowOf(login).receiveResult(started, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
	}

	@Test
	public void signInFromHomeCachesTheAccountAndEnablesHome() throws Exception {
		Stubs.start();
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		home.get().findViewById(R.id.button_login).performClick();
		Intent loginIntent = shadowOf(home.get()).getNextStartedActivity();
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class, loginIntent).setup().get();

		// The redirect's Location is the URL the login page is told it finished on.
		finishLoginPage(login, signInPageRedirect(login));
		runLoginSuccess(login);

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(Stubs.USER_ID, shadowOf(login).getResultIntent().getStringExtra("user_id"));
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences p = ctx.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(Stubs.USER_TOKEN, p.getString("access_token", null));
		// video_length must read 120 after the fetch; the default 0 would mean it was never
		// written.
		assertEquals(120, p.getInt("video_length", 0));
		assertTrue(Utils.loadJSON(ctx, "pages.json").contains(Stubs.PAGE_TOKEN));
		assertTrue(Utils.loadJSON(ctx, "data.json").contains("\"albums\""));

		// The login result is passed on to Home as its own activity result, which turns on the
		// signed-in buttons.
		shadowOf(home.get()).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertTrue(home.get().findViewById(R.id.button_manage_albums).isEnabled());
	}

	@Test
	public void theTokenComesBackOnAnHttpsPage() throws Exception {
		Stubs.start();
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class).setup().get();
		assertTrue(signInPageRedirect(login).startsWith("https://photo-app.example/login_success.html#access_token="));
	}

	@Test
	public void unknownTokenFailsAndShowsTheLoginPageAgain() {
		Stubs.start();
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webview_login);
		String loginPage = shadowOf(web).getLastLoadedUrl();
		// Loading about:blank first means the last-loaded check below can only pass if the failure
		// loads the login page again.
		web.loadUrl("about:blank");

		finishLoginPage(login, "https://photo-app.example/login_success.html#access_token=NoSuchToken&expires_in=0");
		runLoginSuccess(login);

		assertEquals("Login failed. Please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(loginPage, shadowOf(web).getLastLoadedUrl());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void loginHelpOpensHelpWithLoginText() {
		// No Stubs.start() here, because the test only clicks and reads the intent that the click
		// starts.
		FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class).setup().get();
		login.findViewById(R.id.action_menu_button_5).performClick();
		Intent help = shadowOf(login).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertEquals(R.raw.login_help, help.getIntExtra("res_id", 0));
	}
}
