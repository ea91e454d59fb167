/*
 * Lists the Facebook pages the user manages and opens the album screen of the chosen one. onCreate
 * reads the user token from shared preferences and fills the list from a cached "pages.json", or
 * runs FBGetAccounts when nothing is cached. FBGetAccounts fetches "me/accounts" off the main
 * thread, rebuilds accountInfo and caches the response when it holds pages. A row click
 * URL-encodes that page's token and passes it, with the page's name and id, to ManagePageAlbums.
 * The handlers index accountInfo's parallel lists by row position.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookPageInfo;
import com.zalsara.facebook.FacebookRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ManagePages extends Activity
{	
	private String access_token = null;
	private AccountListAdapter accountAdapter;
	/**
	 * Parsed pages; replaced on each fetch and read by position in the row handlers.
	 */
	private FacebookPageInfo accountInfo;
	private ListView listAccounts;
	/**
	 * Spinner shown by each FBGetAccounts run and cancelled when it finishes.
	 */
	private ProgressDialog progressBar;
	
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private TextView action_menu_text_left;
	
	/**
	 * Creates an album with only the user token; no page id is passed and the result is ignored.
	 */
	private View.OnClickListener mActionCreateAlbumListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			Intent newIntent = new Intent(ManagePages.this, ManageAlbumsCreate.class);
			Bundle b = new Bundle();
			b.putString("access_token", access_token);
			newIntent.putExtras(b);
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
		} 
	};
	private View.OnClickListener mActionRefreshAccountListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			new FBGetAccounts().execute();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);	

		// Must precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Core.IS_FULL_VERSION(this)) {
			setContentView(R.layout.dialog_manage_fan_pages);
		} else {
			setContentView(R.layout.dialog_manage_fan_pages_lite);
		}
		
		SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", MODE_PRIVATE);
		access_token = settings.getString("access_token", null);
		
		//set the top action bar
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Manage Pages");
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction4.setOnClickListener(mActionCreateAlbumListener);
		btnAction5.setOnClickListener(mActionRefreshAccountListener);
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_new_album));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));
		//end action bar
		
		listAccounts = (ListView)findViewById(R.id.listview_fan_pages);
		listAccounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The no-pages row holds no page to open.
            	if(parent.getAdapter() instanceof ErrorListAdapter) {
            		return;
            	}
            	String token = null;
				try {
					// The Java platform always supports UTF-8, so the catch is not expected to
					// run; if it did, token would stay null.
					token = URLEncoder.encode(accountInfo.accountAccessTokens.get(position), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    			Intent newIntent = new Intent(ManagePages.this, ManagePageAlbums.class);
    			Bundle b = new Bundle();
    			// These keys match the ones ManagePageAlbums reads from its extras.
    			b.putString("page_access_token", token);
    			b.putString("page_name", accountInfo.accountNames.get(position));
    			b.putString("page_id", accountInfo.accountIDs.get(position));
    			newIntent.putExtras(b);
    			startActivity(newIntent);
            }
        });
		
		//manage fan page json
		registerForContextMenu(listAccounts);
		// Unlike the album screen, there is no refresh flag here, so any existing cache is used.
		String account_json = Utils.loadJSON(this, "pages.json");
		if(account_json == null){
				new FBGetAccounts().execute();
		} else {
			// The arguments go token first, then JSON, the reverse of FacebookPageSingleAlbum's
			// order.
			accountInfo = new FacebookPageInfo(access_token, account_json);
	        if(accountInfo.accountTotal > 0){
	        	accountAdapter = new AccountListAdapter(this, accountInfo);
	            listAccounts.setAdapter(accountAdapter);
	        } else {
	        	listAccounts.setAdapter(new ErrorListAdapter(this, getResources().getString(R.string.error_message_no_pages_found)));
	        }
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu_albums supplies the create and refresh items handled in onOptionsItemSelected.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_albums, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
    	// Returns true for every item, handled or not.
    	switch(item.getItemId()){
    	case R.id.MENU_ALBUM_CREATE:
    		Intent newIntent = new Intent(this, ManageAlbumsCreate.class);
			Bundle b = new Bundle();
			b.putString("access_token", access_token);
			newIntent.putExtras(b);
			startActivityForResult(newIntent, Constants.REQUEST_CREATE_ALBUM);
            break;
        case R.id.MENU_ALBUM_REFRESH:
        	new FBGetAccounts().execute();
        	break;
    	}
    	return true;
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  // info.position is the long-pressed row.
	  AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
	  // The no-pages row holds no page, so it gets no menu.
	  if(listAccounts.getAdapter() instanceof ErrorListAdapter) {
		  return;
	  }
	  
	  String accountName = accountInfo.accountNames.get(info.position);

	  menu.setHeaderTitle(accountName);
	  // This menu has a single item.
	  menu.add(0, Constants.MENU_PHOTO_UPLOAD, 0, "Upload Photo");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  	boolean handled = false;

	  	switch (item.getItemId()) {
	        case Constants.MENU_PHOTO_UPLOAD:
	        	// UploadPhotos is started with no extras, so it receives no page or token.
	        	Intent newIntent = new Intent(this, UploadPhotos.class);
				startActivity(newIntent);
				handled = true;
	        	break;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Fetches the user's pages from the Graph API and replaces the list.
	 */
	private class FBGetAccounts extends AsyncTask<Boolean, Integer, String> {
		
		protected void onPreExecute() {
			progressBar = new ProgressDialog(ManagePages.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Loading Pages...");
			progressBar.setCancelable(true);
			progressBar.show();
		}

		protected String doInBackground(Boolean... loadData) {
			FacebookRequest fbRequest = new FacebookRequest(access_token, "https://graph.facebook.com/");
			// The trailing "?" leaves room for the request to append its query parameters.
			return fbRequest.getData("me/accounts?");
		}

		protected void onPostExecute(String result) {
			accountInfo = new FacebookPageInfo(access_token, result);
			if(accountInfo.accountTotal > 0){
        		accountAdapter = new AccountListAdapter(ManagePages.this, accountInfo);
        		listAccounts.setAdapter(accountAdapter);
        		//Save JSON for faster loads
				Utils.saveJSON(ManagePages.this, "pages.json", result);
        	} else {
        		listAccounts.setAdapter(new ErrorListAdapter(ManagePages.this, getResources().getString(R.string.error_message_no_pages_found)));
        	}
			// The dialog closes even when no pages were found.
			progressBar.cancel();
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// accountAdapter is null when no pages were loaded; the catch absorbs that and any
			// stopThread failure.
			accountAdapter.imageLoader.stopThread();
		} catch(Exception e) {}
		accountAdapter = null;
		listAccounts.setAdapter(null);
		super.onDestroy();
	}
}
