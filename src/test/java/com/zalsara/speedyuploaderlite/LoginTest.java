package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void signInFetchesAndCachesTheAccount() {
		Stubs.signIn();
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences p = ctx.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(Stubs.USER_TOKEN, p.getString("access_token", null));
		assertEquals(Stubs.USER_ID, p.getString("user_id", null));
		assertTrue(Utils.loadJSON(ctx, "pages.json").contains(Stubs.PAGE_TOKEN));
		assertTrue(Utils.loadJSON(ctx, "data.json").contains("fql_result_set"));
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertTrue(home.findViewById(R.id.button_manage_albums).isEnabled());
	}
}
