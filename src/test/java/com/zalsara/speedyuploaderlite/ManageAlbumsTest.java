/*
 * Robolectric tests of the album screens. ManageAlbums lists the signed-in user's or a friend's
 * albums, Friends returns a picked friend, ManageAlbumsCreate posts a new album, and CustomPrivacy
 * returns allow and deny id lists to it. Each screen is built from the exact intent the previous
 * one queued, and results travel back by receiveResult, so the tests follow the same order of
 * calls as the app. Server state is checked with FacebookRequest reads, and every test begins with
 * Stubs.signIn().
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My albums, a friend's albums, album creation with privacy (ManageAlbums, Friends, ManageAlbumsCreate, CustomPrivacy). */
@RunWith(RobolectricTestRunner.class)
public class ManageAlbumsTest {

	/**
	 * Written with refresh_album to force or skip a fetch, and read for last_album_object_id after
	 * an upload is chosen.
	 */
	private SharedPreferences prefs;

	@Before
	public void signIn() {
		Stubs.signIn();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** As Home starts it: a Bundle with access_token and user_id. */
	private static ManageAlbums open() {
		Bundle b = new Bundle();
		b.putString("access_token", Stubs.USER_TOKEN);
		b.putString("user_id", Stubs.USER_ID);
		// Both extras travel in one Bundle, matching how Home opens ManageAlbums.
		return Robolectric.buildActivity(ManageAlbums.class, new Intent().putExtras(b)).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview_albums);
	}

	/** Position of the row showing this album name, or -1. */
	private static int row(ListView l, String name) {
		ListAdapter a = l.getAdapter();
		// A missing adapter or an ErrorListAdapter ends the loop at once, so error rows read as
		// not found. Other rows are built fresh with getView(i, null, l) and matched on their
		// album name.
		for (int i = 0; a != null && !(a instanceof ErrorListAdapter) && i < a.getCount(); i++)
			if (text(a.getView(i, null, l), R.id.textview_album_name).equals(name))
				return i;
		return -1;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Starts the activity the way the screen asked for it and returns it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as the spinner selection callbacks the
		// create tests wait for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row through the window; true if a context menu opened. */
	static boolean longPress(ListView l, int position) {
		// The list has no real window size, so it is measured and laid out at a fixed 480 by 800
		// first; only then do its child views exist.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 800);
		// getChildAt takes an index among the visible children, so position 3 with first visible
		// position 0 uses child 3. The result is false when no context menu is shown, as for an
		// error row.
		return l.showContextMenuForChild(l.getChildAt(position - l.getFirstVisiblePosition()));
	}

	/** Long-presses the row and picks the context item, through the window's context menu. */
	private static void contextItem(ListView l, int position, int itemId) {
		assertTrue(longPress(l, position));
		// The context menu shows up as the latest AlertDialog, whose list items are MenuItems
		// matched here by id.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
				items.performItemClick(null, i, i);
		// Idles so that work posted by the chosen item runs before the test checks its effect.
		idle();
	}

	private static JSONObject serverAlbum(String name) throws Exception {
		// Reads the album list straight from the server rather than from the screen, so tests can
		// check what the create screen really sent. Returns null when no album has that name.
		JSONArray a = new JSONObject(new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/").getData("me/albums?"))
				.getJSONArray("data");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("name").equals(name))
				return a.getJSONObject(i);
		return null;
	}

	/** Picks an entry of an AutoCompleteTextView's suggestions, as its drop-down list does. */
	private static void suggest(AutoCompleteTextView v, String name) {
		// A throwaway ListView holding the field's own adapter acts as the drop-down's parent. pos
		// stays -1 if the name is not among the suggestions, and the last match wins when a name
		// appears twice.
		ListView drop = new ListView(v.getContext());
		drop.setAdapter(v.getAdapter());
		int pos = -1;
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (v.getAdapter().getItem(i).equals(name))
				pos = i;
		v.getOnItemClickListener().onItemClick(drop, null, pos, pos);
	}

	@Test
	public void j37ListsMyAlbumsFromTheServerThenFromTheCache() throws Exception {
		// Counts the album's photos on the server with limit=200; for example, 5 photos must show
		// as "5 Photos" in the row.
		int onServer = new JSONObject(new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/")
				.getData(Stubs.ALBUM_ID + "/photos?limit=200&")).getJSONArray("data").length();
		// With refresh_album set, opening the screen fetches from the server and must clear the
		// flag again, as asserted below.
		prefs.edit().putBoolean("refresh_album", true).commit();
		ManageAlbums a = open();
		Stubs.idleUntil(() -> list(a).getAdapter() instanceof UserAlbumAdapter);
		int i = row(list(a), "Summer Trip");
		View v = list(a).getAdapter().getView(i, null, list(a));
		assertEquals(onServer + " Photos", text(v, R.id.textview_album_count));
		assertTrue(text(v, R.id.textview_album_last_updated).startsWith("Last updated "));
		assertFalse(prefs.getBoolean("refresh_album", true));

		// The flag is now false, so the second screen must already have its adapter without any
		// waiting, taken from the cache.
		ManageAlbums again = open();
		assertTrue(list(again).getAdapter() instanceof UserAlbumAdapter);
		assertTrue(row(list(again), "Family") >= 0);
	}

	@Test
	public void j38RefreshShowsAnAlbumNewOnTheServer() {
		ManageAlbums a = open();
		ArrayList<NameValuePair> kv = new ArrayList<NameValuePair>();
		kv.add(new BasicNameValuePair("name", "Made elsewhere"));
		// The album is added on the server only, so the cached list cannot show it until the
		// refresh button asks the server again.
		new FacebookRequest(Stubs.USER_TOKEN, "https://graph.facebook.com/").postData("me/albums&", kv);
		assertEquals(-1, row(list(a), "Made elsewhere"));
		a.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> row(list(a), "Made elsewhere") >= 0);
	}

	@Test
	public void j39j44BrowsesAFriendsAlbumsPickedInFriends() {
		ManageAlbums a = open();
		a.findViewById(R.id.action_menu_button_3).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertEquals(Stubs.USER_TOKEN, asked.getStringExtra("access_token"));
		Friends f = Robolectric.buildActivity(Friends.class, asked).setup().get();
		ListView friends = (ListView) f.findViewById(R.id.listFriends);
		// Two friends come from the signed-in data; tapping the first must finish Friends with
		// that friend's id as the result.
		assertEquals(2, friends.getAdapter().getCount());
		assertEquals("Blair Chen", text(friends.getAdapter().getView(0, null, friends), R.id.textview_friend_name));
		friends.performItemClick(null, 0, 0);
		assertTrue(f.isFinishing());
		Intent picked = shadowOf(f).getResultIntent();
		assertEquals(Stubs.FRIEND_ID, picked.getStringExtra("friend_id"));

		// The friend's id reaches ManageAlbums through onActivityResult, which replaces the list
		// with that friend's albums.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, picked);
		Stubs.idleUntil(() -> list(a).getAdapter() instanceof FriendAlbumAdapter);
		assertEquals("Blair Chen's Photo Albums", ((TextView) a.findViewById(R.id.action_menu_text_left)).getText().toString());
		assertEquals(0, row(list(a), "Hiking"));
		// the long-press menu acts on the friend's album shown, not on my own list
		contextItem(list(a), 0, 101);
		View details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Hiking", text(details, R.id.popupAlbumTitle));
		assertEquals("Alps", text(details, R.id.album_location));

		// reloading my own albums from the menu shows them, titled and opened as mine
		a.onOptionsItemSelected(new RoboMenuItem(R.id.MENU_ALBUM_REFRESH));
		Stubs.idleUntil(() -> list(a).getAdapter() instanceof UserAlbumAdapter);
		assertEquals("My Photo Albums", ((TextView) a.findViewById(R.id.action_menu_text_left)).getText().toString());
		int i = row(list(a), "Summer Trip");
		list(a).performItemClick(null, i, i);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Stubs.ALBUM_ID, started.getStringExtra("album_object_id"));
		// No friend_name extra: the row opened is the user's own album, not the friend's.
		assertNull(started.getStringExtra("friend_name"));
	}

	@Test
	public void j40j36CreatesAnAlbumWithAPrivacyAndListsIt() throws Exception {
		ManageAlbums a = open();
		a.findViewById(R.id.action_menu_button_4).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		ManageAlbumsCreate c = Robolectric.buildActivity(ManageAlbumsCreate.class, asked).setup().get();
		((EditText) c.findViewById(R.id.txtCreateAlbumTitle)).setText("Picnic");
		((EditText) c.findViewById(R.id.txtCreateAlbumDescription)).setText("In the park");
		((Spinner) c.findViewById(R.id.spinnerAlbumPrivacy)).setSelection(3);
		// Idles so the selection callback runs before saving.
		idle();
		c.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		// The create screen returns no data; the OK result alone must make ManageAlbums reload and
		// show the new album.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
		Stubs.idleUntil(() -> row(list(a), "Picnic") >= 0);
		JSONObject album = serverAlbum("Picnic");
		assertEquals("ALL_FRIENDS", album.getString("privacy"));
		assertEquals("In the park", album.getString("description"));
	}

	@Test
	public void j35CustomPrivacyWithAllowAndDenyLists() throws Exception {
		ManageAlbumsCreate c = Robolectric.buildActivity(ManageAlbumsCreate.class,
				new Intent().putExtra("access_token", Stubs.USER_TOKEN)).setup().get();
		((Spinner) c.findViewById(R.id.spinnerAlbumPrivacy)).setSelection(5);
		idle();
		Intent asked = shadowOf(c).getNextStartedActivity();
		assertEquals("", asked.getStringExtra("json"));
		CustomPrivacy p = Robolectric.buildActivity(CustomPrivacy.class, asked).setup().get();
		((Spinner) p.findViewById(R.id.spinnerCustomPrivacy)).setSelection(2);
		idle();
		p.findViewById(R.id.action_menu_button_5).performClick();
		assertEquals("Please add at least one name to the allow list", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		suggest((AutoCompleteTextView) p.findViewById(R.id.autocomplete_show), "Blair Chen");
		suggest((AutoCompleteTextView) p.findViewById(R.id.autocomplete_hide), "Casey Diaz");
		assertEquals("Blair Chen", ((TextView) p.findViewById(R.id.textview_privacy_show)).getText().toString());
		p.findViewById(R.id.action_menu_button_5).performClick();
		Intent chosen = shadowOf(p).getResultIntent();
		assertEquals("SOME_FRIENDS", chosen.getStringExtra("custom_privacy"));
		// Each list holds the id behind the picked suggestion; for example, the allow pick yields
		// a one-element list with "1002".
		assertEquals(Arrays.asList("1002"), chosen.getStringArrayListExtra("allow"));
		assertEquals(Arrays.asList("1003"), chosen.getStringArrayListExtra("deny"));

		// The chosen privacy goes back to the create screen, and saving then records CUSTOM on the
		// server.
		shadowOf(c).receiveResult(asked, Activity.RESULT_OK, chosen);
		((EditText) c.findViewById(R.id.txtCreateAlbumTitle)).setText("Just Blair");
		c.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(c::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("CUSTOM", serverAlbum("Just Blair").getString("privacy"));

		// without the cached friend list the ids passed in still load and are kept
		Utils.deleteJSON(RuntimeEnvironment.getApplication(), false, "data.json");
		// The json extra carries ids only. With data.json gone they cannot be matched to names,
		// yet saving must return them unchanged.
		CustomPrivacy again = Robolectric.buildActivity(CustomPrivacy.class, new Intent().putExtra("json",
				"{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"1002\",\"deny\":\"1003\"}")).setup().get();
		again.findViewById(R.id.action_menu_button_5).performClick();
		assertEquals(Arrays.asList("1002"), shadowOf(again).getResultIntent().getStringArrayListExtra("allow"));
		assertEquals(Arrays.asList("1003"), shadowOf(again).getResultIntent().getStringArrayListExtra("deny"));
	}

	@Test
	public void j41OpensAnAlbumsPhotos() {
		ManageAlbums a = open();
		int i = row(list(a), "Summer Trip");
		list(a).performItemClick(null, i, i);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ManageAlbumsPhotos.class.getName(), started.getComponent().getClassName());
		assertEquals(Stubs.ALBUM_ID, started.getStringExtra("album_object_id"));
		assertEquals("Summer Trip", started.getStringExtra("album_name"));
		assertEquals(Stubs.USER_TOKEN, started.getStringExtra("access_token"));
		assertNull(started.getStringExtra("friend_name"));
	}

	@Test
	public void j42GoesToUploadIntoAnAlbum() {
		ManageAlbums a = open();
		// Item 103 must start UploadPhotos and record this album as last_album_object_id.
		contextItem(list(a), row(list(a), "Summer Trip"), 103);
		assertEquals(UploadPhotos.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Stubs.ALBUM_ID, prefs.getString("last_album_object_id", null));
	}

	@Test
	public void j43ShowsAlbumDetails() {
		ManageAlbums a = open();
		// Item 101 must open an "Album Details" dialog filled with this album's fields.
		contextItem(list(a), row(list(a), "Summer Trip"), 101);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Album Details", shadowOf(d).getTitle().toString());
		View v = shadowOf(d).getView();
		assertEquals("Summer Trip", text(v, R.id.popupAlbumTitle));
		assertEquals("07/01/2012", text(v, R.id.album_created));
		assertEquals("Beach week", text(v, R.id.album_description));
		assertEquals("Lisbon", text(v, R.id.album_location));
	}

	@Test
	public void errorRowsAndToasts() {
		Context ctx = RuntimeEnvironment.getApplication();
		// a cached multiquery without albums
		Utils.saveJSON(ctx, "data.json", "[{\"name\":\"albums\",\"fql_result_set\":[]}]");
		ManageAlbums a = open();
		// The cached multiquery has an empty albums result set, so the only row is the no-albums
		// message string.
		assertEquals(ctx.getString(R.string.error_message_no_albums_found), list(a).getAdapter().getItem(0));
		// tapping or long-pressing that row does nothing
		list(a).performItemClick(null, 0, 0);
		// The error row must neither open anything on a tap nor offer a context menu.
		assertFalse(longPress(list(a), 0));
		assertNull(shadowOf(a).getNextStartedActivity());

		// no friends, then a friend without albums
		a.findViewById(R.id.action_menu_button_3).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		Friends f = Robolectric.buildActivity(Friends.class, asked).setup().get();
		((ListView) f.findViewById(R.id.listFriends)).performItemClick(null, 0, 0);
		// With no friends only an error row exists, and tapping it must not finish Friends.
		assertFalse(f.isFinishing());
		// The friend result is sent by hand for an id whose album list is empty, which must
		// produce the no-friend-albums row.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra("friend_id", "1003").putExtra("friend_name", "Casey Diaz"));
		Stubs.idleUntil(() -> ctx.getString(R.string.error_message_no_friend_albums_found).equals(list(a).getAdapter().getItem(0)));

		// an empty title, then offline
		ManageAlbumsCreate c = Robolectric.buildActivity(ManageAlbumsCreate.class,
				new Intent().putExtra("access_token", Stubs.USER_TOKEN)).setup().get();
		c.findViewById(R.id.action_menu_button_5).performClick();
		assertEquals("Please enter an album title", ShadowToast.getTextOfLatestToast());
		// A null active network makes the connectivity check fail, so saving toasts instead of
		// posting.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) c.findViewById(R.id.txtCreateAlbumTitle)).setText("Offline");
		c.findViewById(R.id.action_menu_button_5).performClick();
		assertEquals("Please check your 3G/Wifi connection!", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());

		// refresh_album set while offline
		prefs.edit().putBoolean("refresh_album", true).commit();
		ManageAlbums off = open();
		assertEquals(ctx.getString(R.string.error_message_no_internet), ShadowToast.getTextOfLatestToast());
		// Offline with refresh_album set, the screen must toast and set no adapter at all.
		assertNull(list(off).getAdapter());
	}
}
