/*
 * Lets the user pick a destination album for the selected photos and hands it back to the caller
 * as activity result extras. Upload locations are parsed from the cached data.json for the saved
 * user_id. Choosing a location rebuilds the album spinner from the same JSON, either from the
 * user's own albums or from the chosen page's albums. OK packs the chosen album's fields into a
 * Bundle with RESULT_OK, Cancel returns RESULT_CANCELED, and both finish the activity. A Database
 * is opened on create and closed in onDestroy.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPageAlbums;
import com.zalsara.facebook.FacebookUploadLocations;
import com.zalsara.facebook.FacebookUserAlbums;

import java.util.ArrayList;

public class SelectAlbum extends Activity
{
	private Database database;
	private Spinner spinnerLocations;
	private Spinner spinnerAlbums;
	private ImageButton btnAction4;
    private ImageButton btnAction5;
	private String json;
	private String access_token;
	private ArrayAdapter<String> locationAdapter;
	/**
	 * Parsed location and album lists. The OK handler reads whichever album object the location
	 * listener built last, so a location must have been selected before OK is pressed.
	 */
	private FacebookUploadLocations locationObject;
	private FacebookUserAlbums userAlbumObject;
	private FacebookPageAlbums pageAlbumObject;
	private ArrayAdapter<String> albumAdapter;
	private TextView action_menu_text_left;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_photo_change_album);
		spinnerLocations = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditLocation);
		spinnerAlbums = (Spinner) findViewById(R.id.spinnerPhotoDetailsEditAlbum);
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Change album location for selected photos");
		
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
    	btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
    	
    	//Action menu: cancel and ok buttons
    	btnAction4.setVisibility(View.VISIBLE);
    	btnAction5.setVisibility(View.VISIBLE);
    	btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
    	btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
		
		database = new Database(this);
		database.open();
		// Same preference file name that Settings binds its screen to; mode 0 is private. user_id
		// selects the upload locations and last_album_object_id preselects an album.
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", 0);
		String user_id = settings.getString("user_id", null);
		// Declared final so the anonymous selection listener below can capture it.
		final String last_album_object_id = settings.getString("last_album_object_id", null);
		json = Utils.loadJSON(this, "data.json");
		locationObject = new FacebookUploadLocations(json, user_id, Constants.UPLOAD_PHOTO);
		// The adapter is backed by the location name list, so spinner positions line up with the
		// uploadLocationType and uploadLocationId lists read in the listener.
		locationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationObject.uploadLocationName);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLocations.setAdapter(locationAdapter);
		spinnerLocations.setSelection(0);
		// This listener also fires for the initial selection once the spinner is laid out, which
		// is what first fills the album spinner. Each later change replaces both the album adapter
		// and the matching album object.
		spinnerLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (locationObject.uploadLocationType.get(position).equals(Constants.UPLOAD_LOCATION_PROFILE))
				{
					userAlbumObject = new FacebookUserAlbums(json, access_token);
					albumAdapter = new ArrayAdapter<String>(SelectAlbum.this, android.R.layout.simple_spinner_item, userAlbumObject.albumNames);
					albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAlbums.setAdapter(albumAdapter);
					// Only profile albums restore the last used album, and the first album is
					// selected when its id is not found. Page albums stay at the default position
					// 0.
					spinnerAlbums.setSelection(getPositionOfAlbumObjectId(userAlbumObject.albumObjectIds, last_album_object_id), true);
				}
				else
				{
					// Page albums are fetched for the id of the selected location.
					pageAlbumObject = new FacebookPageAlbums(json, access_token, locationObject.uploadLocationId.get(position));
					albumAdapter = new ArrayAdapter<String>(SelectAlbum.this, android.R.layout.simple_spinner_item, pageAlbumObject.albumNames);
					albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerAlbums.setAdapter(albumAdapter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		btnAction5.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With no album to pick in the chosen location, OK does nothing and the screen stays.
				if (spinnerAlbums.getSelectedItemPosition() == AdapterView.INVALID_POSITION) return;
				// Each album object keeps parallel lists that are read here at the same spinner
				// index, so every list must match albumNames in length and order.
				Bundle b = new Bundle();
				// Position 0 is taken as the profile location; any other position uses the page
				// albums built by the last listener run.
				if(spinnerLocations.getSelectedItemPosition()==0)
				{
					b.putString("album_name", userAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_id", userAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_object_id", userAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()));
					b.putInt("album_upload_location", userAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_owner_id", userAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));
				}
				else
				{
					b.putString("album_name", pageAlbumObject.albumNames.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_id", pageAlbumObject.albumIds.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_object_id", pageAlbumObject.albumObjectIds.get(spinnerAlbums.getSelectedItemPosition()));
					b.putInt("album_upload_location", pageAlbumObject.albumUploadLocation.get(spinnerAlbums.getSelectedItemPosition()));
					b.putString("album_owner_id", pageAlbumObject.albumOwnerIds.get(spinnerAlbums.getSelectedItemPosition()));
				}	
				// The result carries album_name, album_id, album_object_id, album_upload_location
				// as an int, and album_owner_id.
				Intent i = new Intent();
				i.putExtras(b);
				setResult(Activity.RESULT_OK,i);
				finish();
			}
		});
		
		btnAction4.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel returns no extras.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Linear search that returns the first index whose id equals object_id, or 0 when nothing
	 * matches. A null object_id never matches because equals(null) is false. Example: ids [a, b,
	 * c] with b gives 1, and with d gives 0.
	 */
	private int getPositionOfAlbumObjectId(ArrayList<String> albumObjectId, String object_id)
	{
		int position = 0;
		for (int i = 0;i<albumObjectId.size();i++)
		{
			String id = albumObjectId.get(i);
			if (id.equals(object_id))
			{
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the open() call in onCreate.
		database.close();
	}
}
