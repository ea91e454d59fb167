/*
 * Finishes a login using the access token passed in its intent. A background task asks Facebook in
 * one multiquery for the account, friends, managed pages and albums, and it also fetches the
 * managed accounts list. On the UI thread the results are then stored and the activity returns.
 * Success needs a non-null response whose parsed user has a name and an id: RESULT_OK then carries
 * the token, name and user_id, and the same values go into shared preferences. Anything else ends
 * with RESULT_CANCELED.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookLoginSuccess extends Activity 
{
	private String access_token = null;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		Core.onActivityCreateSetTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_login_success);

		access_token = getIntent().getExtras().getString("access_token");

		// The network calls run in doInBackground, off the UI thread, and onPostExecute gets the
		// multiquery reply.
		new doLogin().execute();
	}

	private class doLogin extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute() 
		{

		}

		@Override
		protected String doInBackground(String... params)
		{
			FacebookRequest restRequest = new FacebookRequest(access_token, "https://api.facebook.com/");							// Fetch REST API
			FacebookRequest graphRequest = new FacebookRequest(access_token, "https://graph.facebook.com/");							// Fetch Graph API

			List<NameValuePair> args = new ArrayList<NameValuePair>();

			// Each named query comes back under its own key in one JSON reply, so a single request
			// fetches the account, friends, managed pages, their albums and the user's own albums.
			args.add(new BasicNameValuePair("queries", "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\"" 									// Basic info
					+ ",\"friends\":" 																			// Friend info
					+ "\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", "
					+ "\"pages\":" 
					+ "\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", "
					+ "\"pages_albums\":" 
					+ "\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", "
					+ "\"albums\":"
					+ "\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}"));

			final String data = restRequest.postData("method/fql.multiquery&format=json&", args);
			final String accounts = graphRequest.getData("me/accounts?");																		// Fetch account info from GRAPH API
			
			// pages.json is written only when the accounts call returned something; a null reply
			// writes no file.
			if (accounts != null)
			{
				Utils.saveJSON(FacebookLoginSuccess.this, "pages.json", accounts);																	// Save data into json file
			}

			return data;
		}

		@Override
		protected void onPostExecute(final String data)
		{	
			if (data != null)
			{
				FacebookUserInfo user = new FacebookUserInfo(data);

				// A reply that parses without a name or an id counts as a failed login, and
				// data.json is not written.
				if (access_token != null && user.getFullname() != null && user.getUserId() != null)
				{
					setResult(RESULT_OK, new Intent().putExtra("access_token", access_token).putExtra("name", user.getFullname()).putExtra("user_id", user.getUserId()));

					Utils.saveJSON(FacebookLoginSuccess.this, "data.json", data);						// Save data into json file

					SharedPreferences settings = getSharedPreferences("Speedy Uploader Lite", Context.MODE_PRIVATE);
					android.content.SharedPreferences.Editor editor = settings.edit();

					editor.putString("access_token", access_token);
					editor.putString("name", user.getFullname());
					editor.putString("user_id", user.getUserId());
					editor.putInt("video_length", user.getVideoLength());
					editor.putInt("video_size", user.getVideoSize());
					editor.putBoolean("upgrading_" + R.string.app_version_code, false);

					// commit writes the preferences synchronously before finish. setResult was
					// called earlier, before finish, so the caller receives the result.
					editor.commit();

					finish();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
}
