/*
 * Sets up the tests: start() boots the replacement server, and the constants are the seeded tokens
 * and ids that tests query with and assert on. USER_TOKEN and USER_ID belong to the account
 * signIn() uses; the others name a friend, a page with its token, and albums. signIn must run
 * before any screen that reads account data. idleUntil is the wait every test uses for background
 * work.
 */
package com.zalsara.speedyuploaderlite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalsara.stubs.ReplacementServer;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the replacement server in stubs/ with its seeded account (stubs/seed.json), and
 * signing in through the app's own FacebookLoginSuccess.
 */
public class Stubs {
	public static final String USER_TOKEN = "AAAseedUserAlex1001";
	public static final String USER_ID = "1001";
	public static final String VERIFIED_TOKEN = "AAAseedUserBlair1002";
	public static final String FRIEND_ID = "1002";
	public static final String PAGE_ID = "2001";
	public static final String PAGE_TOKEN = "PPPseedPageBakery2001";
	public static final String ALBUM_ID = "3001";
	public static final String PAGE_ALBUM_ID = "3003";

	public static void start() {
		ReplacementServer.start();
	}

	/**
	 * Signs in as the seeded user, as FacebookLogin does after the sign-in page: data.json,
	 * pages.json and the prefs are written from the server's answers.
	 */
	public static void signIn() {
		start();
		// The token goes in as the access_token extra, in the form the sign-in page hands it over.
		ActivityController<FacebookLoginSuccess> c = Robolectric.buildActivity(FacebookLoginSuccess.class,
				new Intent().putExtra("access_token", USER_TOKEN));
		c.setup();
		// The screen finishes only after its background requests answer and the files are written,
		// so signing in waits for that.
		idleUntil(() -> c.get().isFinishing());
	}

	/**
	 * Runs the main looper until the condition holds, letting background work (HTTP, AsyncTask)
	 * finish; fails after 30 seconds.
	 */
	public static void idleUntil(java.util.function.BooleanSupplier condition) {
		// The deadline uses nanoTime, which clock changes do not shift.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		// A condition that already holds returns at once without idling.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads progress between idles of the main
				// looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
