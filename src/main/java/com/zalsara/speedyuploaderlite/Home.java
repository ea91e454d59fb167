/*
 * Main screen activity. It sets the theme and the full or lite layout, creates the app folder, and
 * wires each button to a screen. The news, albums and videos screens receive the stored
 * access_token and user_id as extras. Every button but login stays disabled until updateButtons
 * finds a token and a finished upgrade flag, and that check runs again when login returns. Quick
 * upload goes through the system picker and getPath to QuickUpload, and coming back from Settings
 * recreates the activity.
 */
package com.zalsara.speedyuploaderlite;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The launcher: signs in, and once signed in starts every other screen.
 */
public class Home extends Activity {
	/**
	 * Enabled and disabled together by updateButtons, the news button included.
	 */
	private static final int[] LOGGED_IN_BUTTONS = { R.id.button_quick_upload, R.id.button_upload_photos,
			R.id.button_upload_videos, R.id.button_manage_albums, R.id.button_manage_videos,
			R.id.button_manage_fan_pages, R.id.action_menu_button_5 };

	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);
		// requestWindowFeature must come before setContentView, which otherwise throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Core.IS_FULL_VERSION(this)) {
			setContentView(R.layout.dialog_home);
		} else {
			setContentView(R.layout.dialog_home_lite);
		}
		// This activity only reads the token, user id and upgrade flag from these prefs.
		settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		// The folder where edited and tagged photos are written.
		new File(Constants.APP_SD_PATH).mkdirs();

		((TextView) findViewById(R.id.action_menu_text_left)).setText(R.string.app_name);
		ImageButton news = (ImageButton) findViewById(R.id.action_menu_button_5);
		news.setVisibility(View.VISIBLE);
		news.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_news));
		news.setContentDescription(getString(R.string.home_news_feed));
		news.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// tokenAndUser reads the prefs at click time, so a login made after onCreate is
				// seen.
				startActivity(new Intent(Home.this, Newsfeed.class).putExtras(tokenAndUser()));
			}
		});

		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Whatever the outcome, onActivityResult refreshes the buttons.
				startActivityForResult(new Intent(Home.this, FacebookLogin.class), Constants.REQUEST_FACEBOOK_LOGIN);
			}
		});
		findViewById(R.id.button_quick_upload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setType("image/*");
				startActivityForResult(pick, Constants.REQUEST_PICK_PHOTO);
			}
		});
		findViewById(R.id.button_upload_photos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Home.this, UploadPhotos.class));
			}
		});
		findViewById(R.id.button_manage_albums).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Home.this, ManageAlbums.class).putExtras(tokenAndUser()));
			}
		});
		findViewById(R.id.button_manage_fan_pages).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Home.this, ManagePages.class));
			}
		});
		findViewById(R.id.button_manage_videos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Home.this, ManageVideos.class).putExtras(tokenAndUser()));
			}
		});
		findViewById(R.id.button_upload_videos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Home.this, UploadVideos.class));
			}
		});
		updateButtons();
	}

	/**
	 * A value that isn't stored is passed as null under its key.
	 */
	private Bundle tokenAndUser() {
		Bundle b = new Bundle();
		b.putString("access_token", settings.getString("access_token", null));
		b.putString("user_id", settings.getString("user_id", null));
		return b;
	}

	/**
	 * Signed in means a token is stored and the sign-in of this version has finished; until then
	 * only login is enabled.
	 */
	private void updateButtons() {
		boolean loggedIn = settings.getString("access_token", null) != null
				&& !settings.getBoolean("upgrading_" + R.string.app_version_code, true);
		for (int id : LOGGED_IN_BUTTONS)
			findViewById(id).setEnabled(loggedIn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.MENU_MAIN_SETTINGS) {
			startActivityForResult(new Intent(this, Settings.class), Constants.REQUEST_CHANGE_SETTINGS);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.REQUEST_FACEBOOK_LOGIN:
			// Runs for any resultCode and re-reads whatever login left in the prefs.
			updateButtons();
			break;
		case Constants.REQUEST_PICK_PHOTO:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				String path = getPath(data);
				if (path != null)
					startActivity(new Intent(this, QuickUpload.class).putExtra("filename", path));
			}
			break;
		case Constants.REQUEST_CHANGE_SETTINGS:
			// A new theme applies only to screens created after it is chosen.
			recreate();
			break;
		}
	}

	/**
	 * The picked photo's file: a direct file path, or a content URI resolved through the media store.
	 */
	private String getPath(Intent data) {
		Uri uri = data.getData();
		// If the URI's path names an existing file, that path is used directly.
		if (uri.getPath() != null && new File(uri.getPath()).exists())
			return uri.getPath();
		// Otherwise asks the provider for the DATA column; no cursor or no row gives null, and
		// nothing starts.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
