/*
 * Picks the target of a new tag for PhotoAddTagExisting. It lists friends parsed from the cached
 * "data.json", or accepts a typed object name, and in either case returns RESULT_OK with name, id
 * and the unchanged x and y from its own extras, then finishes. When the JSON has no friends, an
 * error row is shown instead; when no JSON is cached, the list gets no adapter at all.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookFriendInfo;

public class PhotoAddTagFriends extends Activity {
	private ListView listFriends;
	private TextView action_menu_text_left;
	private ImageButton btnAction5;
	private FriendListAdapter friendAdapter;
	private FacebookFriendInfo friendsInfo;
	private Button btnAddObject;
	private EditText editTextObject;

	private String access_token = null,  user_name = null,  user_id = null;
	/**
	 * Tag coordinates received from the caller; they are only echoed back in the result.
	 */
	private int x = 0;
	private int y = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Core.onActivityCreateSetTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_add_tags);

		btnAddObject = (Button) findViewById(R.id.btnAddObject);
		editTextObject = (EditText) findViewById(R.id.txtAddObject);

		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Tag a friend or object");
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_info));

		Bundle b = getIntent().getExtras();
		// The stored name and user id are handed to FacebookFriendInfo
		// along with the token.
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
		user_name = settings.getString("name", null);
		user_id = settings.getString("user_id", null);

		access_token = b.getString("access_token");
		x = b.getInt("x");
		y = b.getInt("y");

		listFriends = (ListView) findViewById(R.id.listFriends);
		String friends_json = Utils.loadJSON(this, "data.json");
		// When loadJSON returns null, no adapter is set and friendsInfo stays null.
		if (friends_json != null) {
			friendsInfo = new FacebookFriendInfo(friends_json, user_name, user_id, access_token);
			if (friendsInfo.friendsCount > 0) {

				friendAdapter = new FriendListAdapter(this, friendsInfo);
				listFriends.setFastScrollEnabled(true);
				listFriends.setAdapter(friendAdapter);
			} else {
				listFriends.setAdapter(new ErrorListAdapter(this, getResources().getString(
						R.string.error_message_no_feeds_found)));
			}
		}
		
		listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The clicked position is used directly as an index into friendsInfo.friends.
				Intent intent = new Intent();
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				intent.putExtra("name", friendsInfo.friends.get(position).getName());
				intent.putExtra("id", friendsInfo.friends.get(position).getId());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// beforeTextChanged sees the length before the edit and afterTextChanged the length after,
		// so the final button state is set by afterTextChanged.
		editTextObject.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				checkEditText();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				checkEditText();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// A typed object name is used as both the tag name and its id
		btnAddObject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				intent.putExtra("name", editTextObject.getText().toString());
				intent.putExtra("id", editTextObject.getText().toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * The button is enabled only while at least one character is typed; before the first edit its
	 * state comes from the layout.
	 */
	private void checkEditText() {
		if (editTextObject.length() > 0) {
			btnAddObject.setEnabled(true);
		} else {
			btnAddObject.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
