/*
 * Tests the pages list and a page's album list from the user's side. Each test signs in first.
 * Activities are built with Robolectric, and the test waits for asynchronous loads by polling
 * until a list has an adapter, or a different adapter than before. Started intents are popped from
 * the activity shadow, which checks their extras and can feed them into the next screen.
 * Context-menu actions are called directly with synthetic menu items instead of long-presses.
 * Cache files named "pages.json" and "<page id>.json" are deleted or seeded to force loads from
 * the server, loads from the cache, or empty states.
 */
package com.zalsara.speedyuploaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookRequest;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ManagePages and ManagePageAlbums (J58-J68) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Application context, set again before each test.
	 */
	private Context ctx;

	@Before
	public void signIn() {
		Stubs.signIn();
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the adapter currently set on the list; null means no load has finished yet.
	 */
	private static ListAdapter shown(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter();
	}

	/**
	 * Fails unless the list is showing the error adapter, then reads the message from its single
	 * row 0.
	 */
	private static String errorText(Activity a, int listId) {
		ListView list = a.findViewById(listId);
		assertTrue(list.getAdapter() instanceof ErrorListAdapter);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_error_message)).getText().toString();
	}

	/**
	 * Reads the text of one view in the first row by inflating that row through the adapter, not
	 * through the on-screen children.
	 */
	private static String row(Activity a, int listId, int textId) {
		ListView list = a.findViewById(listId);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(textId)).getText().toString();
	}

	private ManagePages pages() {
		return Robolectric.buildActivity(ManagePages.class).setup().get();
	}

	/** ManagePageAlbums with the extras ManagePages passes, its first load finished. */
	private ManagePageAlbums pageAlbums() {
		// Taps the first page, then builds ManagePageAlbums from the intent ManagePages started,
		// so it gets the same page_id, page_name and token extras that j60 checks.
		ManagePages p = pages();
		((ListView) p.findViewById(R.id.listview_fan_pages)).performItemClick(null, 0, 0);
		ManagePageAlbums a = Robolectric.buildActivity(ManagePageAlbums.class, shadowOf(p).getNextStartedActivity()).setup().get();
		Stubs.idleUntil(() -> shown(a, R.id.listview_albums) != null);
		return a;
	}

	private static MenuItemAt menuItem(int id) {
		return new MenuItemAt(id);
	}

	/**
	 * Menu item whose context info always points at position 0 with id 0, so onContextItemSelected
	 * acts on the first row without a real long-press.
	 */
	static class MenuItemAt extends RoboMenuItem {
		MenuItemAt(int id) {
			super(id);
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		}
	}

	@Test
	public void j58ListsMyPagesFromTheServerThenFromTheCache() {
		// With the cache deleted, the first instance must load from the server; the second
		// instance is checked with no wait, which shows it was filled from "pages.json" during
		// setup.
		Utils.deleteJSON(ctx, false, "pages.json");
		ManagePages p = pages();
		Stubs.idleUntil(() -> shown(p, R.id.listview_fan_pages) instanceof AccountListAdapter);
		assertEquals("Corner Bakery", row(p, R.id.listview_fan_pages, R.id.textview_page_name));
		assertEquals("Local business", row(p, R.id.listview_fan_pages, R.id.textview_page_category));
		// The cache keeps the page access token, which the album screens later need.
		assertTrue(Utils.loadJSON(ctx, "pages.json").contains(Stubs.PAGE_TOKEN));
		ManagePages again = pages();
		assertTrue(shown(again, R.id.listview_fan_pages) instanceof AccountListAdapter);
		assertEquals("Corner Bakery", row(again, R.id.listview_fan_pages, R.id.textview_page_name));
	}

	@Test
	public void j59RefreshReloadsThePages() {
		ManagePages p = pages();
		// A refresh installs a new adapter instance, so comparing references shows when the reload
		// has finished.
		ListAdapter cached = shown(p, R.id.listview_fan_pages);
		assertNotNull(cached);
		p.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> shown(p, R.id.listview_fan_pages) != cached);
		assertEquals("Corner Bakery", row(p, R.id.listview_fan_pages, R.id.textview_page_name));
	}

	@Test
	public void j60TappingAPageOpensItsAlbums() {
		ManagePages p = pages();
		((ListView) p.findViewById(R.id.listview_fan_pages)).performItemClick(null, 0, 0);
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(ManagePageAlbums.class.getName(), i.getComponent().getClassName());
		assertEquals(Stubs.PAGE_ID, i.getStringExtra("page_id"));
		assertEquals("Corner Bakery", i.getStringExtra("page_name"));
		assertEquals(Stubs.PAGE_TOKEN, i.getStringExtra("page_access_token"));
	}

	@Test
	public void j61CreateFromPagesStartsAPersonalAlbumCreate() {
		ManagePages p = pages();
		p.findViewById(R.id.action_menu_button_4).performClick();
		ShadowActivity.IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(ManageAlbumsCreate.class.getName(), r.intent.getComponent().getClassName());
		// Request code 11, the user token and no "page_album" extra together mean a personal album
		// is being created, not a page album.
		assertEquals(11, r.requestCode);
		assertEquals(Stubs.USER_TOKEN, r.intent.getStringExtra("access_token"));
		assertFalse(r.intent.hasExtra("page_album"));
	}

	@Test
	public void j62UploadPhotoFromAPageOpensUploadPhotos() {
		ManagePages p = pages();
		// Item 103 is the upload action; it must report the selection as handled.
		assertTrue(p.onContextItemSelected(menuItem(103)));
		assertEquals("com.zalsara.speedyuploaderlite.UploadPhotos", shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j63ListsThePageAlbumsFromFql() {
		// Page albums are cached in a file named after the page id; deleting it forces a load from
		// the server.
		Utils.deleteJSON(ctx, false, Stubs.PAGE_ID + ".json");
		ManagePageAlbums a = pageAlbums();
		assertTrue(shown(a, R.id.listview_albums) instanceof PageAlbumAdapter);
		assertEquals("Fresh Bread", row(a, R.id.listview_albums, R.id.textview_album_name));
		assertEquals("Corner Bakery Albums", ((TextView) a.findViewById(R.id.action_menu_text_left)).getText().toString());
		assertTrue(Utils.loadJSON(ctx, Stubs.PAGE_ID + ".json").contains(Stubs.PAGE_ALBUM_ID));
	}

	@Test
	public void j64RefreshReloadsThePageAlbums() {
		ManagePageAlbums a = pageAlbums();
		ListAdapter before = shown(a, R.id.listview_albums);
		a.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(() -> shown(a, R.id.listview_albums) != before);
		assertTrue(shown(a, R.id.listview_albums) instanceof PageAlbumAdapter);
	}

	@Test
	public void j65CreatesAPageAlbumWithThePageToken() {
		// The flow is: start the create screen for a result, run ManageAlbumsCreate with that very
		// intent, and wait for it to finish with RESULT_OK. Then hand the result back, wait for a
		// new adapter, find the title in the list, and confirm it on the server with the page
		// token.
		ManagePageAlbums a = pageAlbums();
		a.findViewById(R.id.action_menu_button_4).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(r.intent.getBooleanExtra("page_album", false));
		assertEquals(Stubs.PAGE_ID, r.intent.getStringExtra("page_id"));
		ManageAlbumsCreate create = Robolectric.buildActivity(ManageAlbumsCreate.class, r.intent).setup().get();
		((EditText) create.findViewById(R.id.txtCreateAlbumTitle)).setText("Cakes J65");
		create.findViewById(R.id.action_menu_button_5).performClick();
		Stubs.idleUntil(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		ListAdapter before = shown(a, R.id.listview_albums);
		// receiveResult matches the intent to the recorded request, so the original request code
		// reaches onActivityResult.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		Stubs.idleUntil(() -> shown(a, R.id.listview_albums) != before);
		ListAdapter after = shown(a, R.id.listview_albums);
		boolean listed = false;
		// The new album's position is not known, so every row is checked; |= keeps the flag true
		// once the title is found.
		for (int i = 0; i < after.getCount(); i++)
			listed |= "Cakes J65".equals(((TextView) after.getView(i, null, null).findViewById(R.id.textview_album_name)).getText().toString());
		assertTrue(listed);
		String onServer = new FacebookRequest(Stubs.PAGE_TOKEN, "https://graph.facebook.com/").getData(Stubs.PAGE_ID + "/albums?");
		assertTrue(onServer.contains("Cakes J65"));
	}

	@Test
	public void j66TappingAPageAlbumOpensItsPhotos() {
		ManagePageAlbums a = pageAlbums();
		((ListView) a.findViewById(R.id.listview_albums)).performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.zalsara.speedyuploaderlite.ManageAlbumsPhotos", i.getComponent().getClassName());
		assertEquals(Stubs.PAGE_ALBUM_ID, i.getStringExtra("album_object_id"));
		assertEquals("Fresh Bread", i.getStringExtra("album_name"));
		// The photo screen gets both the user token and the page token.
		assertEquals(Stubs.USER_TOKEN, i.getStringExtra("access_token"));
		assertEquals(Stubs.PAGE_TOKEN, i.getStringExtra("page_access_token"));
	}

	@Test
	public void j67UploadPhotoFromAPageAlbumOpensUploadPhotos() {
		ManagePageAlbums a = pageAlbums();
		assertTrue(a.onContextItemSelected(menuItem(103)));
		assertEquals("com.zalsara.speedyuploaderlite.UploadPhotos", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j68PageAlbumDetailsPopup() {
		ManagePageAlbums a = pageAlbums();
		// Item 101 opens the album details dialog for row 0.
		assertTrue(a.onContextItemSelected(menuItem(101)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("Fresh Bread", ((TextView) d.findViewById(R.id.popupAlbumTitle)).getText().toString());
		assertEquals("Today's loaves", ((TextView) d.findViewById(R.id.album_description)).getText().toString());
	}

	/** Tapping or long-pressing the message row of an empty list opens nothing. */
	private static void errorRowDoesNothing(Activity a, int listId) {
		ListView l = a.findViewById(listId);
		l.performItemClick(null, 0, 0);
		// The long-press is expected to report "not handled", and the check below confirms no
		// activity was started by either gesture.
		assertFalse(ManageAlbumsTest.longPress(l, 0));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noPagesNoPageAlbumsAndOfflineRefresh() {
		// An empty "data" array in the cached pages makes ManagePages show its no-pages message
		// without going to the network.
		Utils.saveJSON(ctx, "pages.json", "{\"data\":[]}");
		ManagePages noPages = pages();
		assertEquals(ctx.getString(R.string.error_message_no_pages_found), errorText(noPages, R.id.listview_fan_pages));
		errorRowDoesNothing(noPages, R.id.listview_fan_pages);

		// Page albums are cached as a bare JSON array, so "[]" is the empty case.
		Utils.saveJSON(ctx, Stubs.PAGE_ID + ".json", "[]");
		Intent i = new Intent(ctx, ManagePageAlbums.class).putExtra("page_id", Stubs.PAGE_ID);
		ManagePageAlbums none = Robolectric.buildActivity(ManagePageAlbums.class, i).setup().get();
		assertEquals(ctx.getString(R.string.error_message_no_albums_found), errorText(none, R.id.listview_albums));
		errorRowDoesNothing(none, R.id.listview_albums);

		// The refresh flag makes the screen reload on start even though a cache exists. With no
		// active network, it shows the no-internet toast and sets no adapter at all.
		ctx.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("refresh_album", true).commit();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ManagePageAlbums offline = Robolectric.buildActivity(ManagePageAlbums.class, i).setup().get();
		assertEquals(ctx.getString(R.string.error_message_no_internet), ShadowToast.getTextOfLatestToast());
		assertNull(shown(offline, R.id.listview_albums));
	}
}
