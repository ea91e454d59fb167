/*
 * Creates a Facebook album, on the user's own profile or on a page, from a small form of title,
 * description and privacy choice. The access token, page flag and page id arrive as intent extras.
 * Picking the spinner entry whose value is CUSTOM opens CustomPrivacy, and its returned custom
 * value and allow/deny lists are merged into the shared privacy object. The OK button checks the
 * title and the network, then runs FBCreateAlbum, which posts the form to the Graph API and
 * finishes with RESULT_OK only when an album id can be read from the reply.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPrivacy;
import com.zalsara.facebook.FacebookPrivacyObject;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ManageAlbumsCreate extends Activity {

	/**
	 * These come from the intent extras; page_id is read only when page_album is true and
	 * otherwise stays null.
	 */
	private String access_token = null;
	private String page_id = null;
	private boolean page_album = false;
	
	private EditText albumTitle, albumDescription;
	private Spinner spinnerPrivacy;
	
	private ProgressDialog progressBar;
	
	private ImageButton btnAction4, btnAction5;
	private TextView action_menu_text_left;
	
	/**
	 * Passed to readPrivacy at startup and to the custom privacy screen as its "json" extra.
	 */
	private String privacy_json = "";
	
	private FacebookPrivacy mFacebookPrivacy;
	/**
	 * Keys label the spinner rows and values are what is sent; both arrays are indexed by the same
	 * spinner position, so they must share length and order.
	 */
	private String[] mFacebookPrivacyKeys;
	private String[] mFacebookPrivacyValues;
	private ArrayAdapter<String> privacyAdapter;
	private FacebookPrivacyObject mFacebookPrivacyObject;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView so the theme is in place when the layout is inflated.
		Core.onActivityCreateSetTheme(this);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dialog_manage_albums_create);
        
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
        action_menu_text_left.setText("Create new album");
		
        btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
        btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
        
        btnAction4.setVisibility(View.VISIBLE);
        btnAction5.setVisibility(View.VISIBLE);
        
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
        btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
        
		Bundle b = getIntent().getExtras();
		access_token = b.getString("access_token");
		page_album = b.getBoolean("page_album");
		
		if (page_album)
		{
			page_id = b.getString("page_id");
		}
		
		albumTitle = (EditText) findViewById(R.id.txtCreateAlbumTitle);
		albumDescription = (EditText) findViewById(R.id.txtCreateAlbumDescription);
		spinnerPrivacy = (Spinner) findViewById(R.id.spinnerAlbumPrivacy);

		mFacebookPrivacyKeys = getResources().getStringArray(R.array.privacy_keys);
		mFacebookPrivacyValues = getResources().getStringArray(R.array.privacy_values);
		
		mFacebookPrivacyObject = new FacebookPrivacyObject();
		
		mFacebookPrivacy = new FacebookPrivacy();
		// The parsed object is the one later filled in by onActivityResult and by FBCreateAlbum
		// just before posting.
		mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy(privacy_json);
		
		privacyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mFacebookPrivacyKeys);
		privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerPrivacy.setPrompt("Select one");
		spinnerPrivacy.setAdapter(privacyAdapter);
		spinnerPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Only the entry whose value is CUSTOM opens the custom screen; other picks change
				// nothing until the album is posted.
				if (mFacebookPrivacyValues[position].equals("CUSTOM"))
				{
					// launch custom activity
					Intent newIntent = new Intent(ManageAlbumsCreate.this, CustomPrivacy.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token);
					b.putString("json", privacy_json);
					newIntent.putExtras(b);
					// Request code 21 is the one handled in onActivityResult.
					startActivityForResult(newIntent, 21);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		btnAction5.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				
				// Only the title is required; an empty description is still sent.
				if (albumTitle.getText().length() < 1) {
					
					Toast.makeText( ManageAlbumsCreate.this, "Please enter an album title", Toast.LENGTH_SHORT ).show(); 
					
				} else {
					
					if (Utils.isConnected(ManageAlbumsCreate.this)) {
						new FBCreateAlbum().execute();
					} else {
						
						Toast.makeText( ManageAlbumsCreate.this.getApplicationContext(), "Please check your 3G/Wifi connection!", Toast.LENGTH_SHORT ).show();
						
					}
				}
			}
			
		});
		
		btnAction4.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				
				// Cancel reports RESULT_CANCELED and sends nothing.
				ManageAlbumsCreate.this.setResult(Activity.RESULT_CANCELED);
				ManageAlbumsCreate.this.finish();
			}
			
		});
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode) {
    	
	    	case 21:
	    		if (resultCode == RESULT_OK)
	    		{
	    			Bundle extras = data.getExtras();
	    			// Only results for request 21 with RESULT_OK are merged.
	    			mFacebookPrivacyObject.setCustomValue(extras.getString("custom_privacy"));

	
		        	// A list replaces the stored one only when non-empty, so an empty result keeps
		        	// the old list; for example, a stored allow list of two ids survives a later
		        	// return of zero ids.
		        	if (extras.getStringArrayList("allow").size() > 0)
		        	{
		        		mFacebookPrivacyObject.setAllowList(extras.getStringArrayList("allow"));
		        	}
		        	
		        	if (extras.getStringArrayList("deny").size() > 0)
		        	{
		        		mFacebookPrivacyObject.setDenyList(extras.getStringArrayList("deny"));
		        	}

	    		}
	    		break;
    	}
    	
    }
	
	/**
	 * onPreExecute shows a blocking dialog on the UI thread, doInBackground does the network post,
	 * and onPostExecute closes the dialog and finishes the activity.
	 */
	private class FBCreateAlbum extends AsyncTask<String, Integer, String> 
	{

		@Override
        protected void onPreExecute() {
        	progressBar = new ProgressDialog( ManageAlbumsCreate.this );
        	progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressBar.setMessage("Creating Album ...");
        	progressBar.setCancelable( false );
        	progressBar.show();
        }
		
		@Override
		protected String doInBackground( String... params ) 
		{
			String data;
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			
			// The privacy value is taken from the spinner's position at post time; custom lists
			// merged earlier are kept alongside it.
			mFacebookPrivacyObject.setPrivacyValue(mFacebookPrivacyValues[spinnerPrivacy.getSelectedItemPosition()]);
			
			args.add(new BasicNameValuePair("name", albumTitle.getText().toString()));
			args.add(new BasicNameValuePair("description", albumDescription.getText().toString()));
			// savePrivacy turns the privacy object into the string sent as the "privacy" field.
			args.add(new BasicNameValuePair("privacy", mFacebookPrivacy.savePrivacy(mFacebookPrivacyObject)));
			
			// Page albums are posted under the page id, all others under the user's own albums.
			if (page_album)
			{
				FacebookRequest post = new FacebookRequest(access_token, "https://graph.facebook.com/");
		        data = post.postData(page_id + "/albums&", args);
			}
			else
			{
				// default
				FacebookRequest post = new FacebookRequest(access_token, "https://graph.facebook.com/");
				data = post.postData("me/albums&", args);
			}
			
			return data;
		}
 
		protected void onPostExecute(String result) 
		{
			progressBar.cancel();
			
			String album_id = FacebookResponse.getAlbumId(result);
			
			// Success is judged only by whether an album id can be parsed from the reply.
			if (album_id != null) {
				
				ManageAlbumsCreate.this.setResult(Activity.RESULT_OK);
				
			} else {
				
				ManageAlbumsCreate.this.setResult(Activity.RESULT_CANCELED);
				
			}
			
			// The activity finishes on both outcomes, so the caller learns the result only from
			// the result code.
			ManageAlbumsCreate.this.finish();
			
		}
		
	}
}
