/*
 * Lets the user pick one friend from a list built from cached JSON and hands the choice back to
 * the calling activity. onCreate reads an optional access token from the launching intent, loads
 * "data.json" through Utils.loadJSON, parses it into a FacebookFriendInfo and binds either a
 * FriendListAdapter or a single-row ErrorListAdapter. Tapping a friend row finishes with RESULT_OK
 * and the friend's name and id as extras, while the cancel button finishes with RESULT_CANCELED.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookFriendInfo;

public class Friends extends Activity {
	
	private ListView listFriends;
	private FacebookFriendInfo friendsInfo;
	private FriendListAdapter friendAdapter;
	
	private String access_token = null;
	
	private TextView action_menu_text_left;
	private ImageButton btnAction5;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core.onActivityCreateSetTheme(this);
        // requestWindowFeature must run before setContentView, because Android throws once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_manage_albums_friends);
        
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
        action_menu_text_left.setText("Select friend to view album");
        
        btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
        btnAction5.setVisibility(View.VISIBLE);
        btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
        btnAction5.setOnClickListener(new View.OnClickListener() {
           
        	@Override
            public void onClick(View v) {
        		setResult(Activity.RESULT_CANCELED);
            	finish();
            }
        });
        
        // Get the Facebook access token from parent
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so the catch leaves
        // access_token null in that case.
        try {
            access_token = extras.getString("access_token");
        } catch (NullPointerException e){
        }
        
        // Bind ListView
        listFriends = (ListView) findViewById(R.id.listFriends);
        
        String data = Utils.loadJSON(this, "data.json");
        // With no cached data no adapter is set, so the list stays empty, although the click
        // listener below is still attached.
        if (data != null) {
            friendsInfo = new FacebookFriendInfo(data, "", "", access_token);
            // When the count is zero, one error row with the no-feeds message is shown instead of
            // friends.
            if (friendsInfo.friendsCount > 0) {
            	friendAdapter = new FriendListAdapter(this, friendsInfo);
            	listFriends.setFastScrollEnabled(true);
                listFriends.setAdapter(friendAdapter);
            }
            else {
                listFriends.setAdapter(new ErrorListAdapter(this, getResources().getString(R.string.error_message_no_feeds_found)));
            }
        }
        
        listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	// Return the selected friend to other activity
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The error row stands for no friend, so tapping it returns nothing.
				if (parent.getAdapter() instanceof ErrorListAdapter) {
					return;
				}
				Intent intent = new Intent();
				// The position indexes friendsInfo.friends directly, so the adapter's rows must
				// keep the same order as that list.
				intent.putExtra("friend_name", friendsInfo.friends.get(position).getName());
				intent.putExtra("friend_id", friendsInfo.friends.get(position).getId());
            	setResult(Activity.RESULT_OK, intent);
            	finish();
			}
		});
    }
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}
	
}
