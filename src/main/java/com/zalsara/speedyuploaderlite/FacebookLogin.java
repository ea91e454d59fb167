/*
 * Runs the Facebook OAuth login inside a WebView. showLoginScreen loads the authorize page, and
 * the WebViewClient checks each finished page for the redirect to the success address. From that
 * redirect it cuts out the access token and starts FacebookLoginSuccess for a result, which
 * returns the token with the user's name and id. onActivityResult passes those three extras back
 * to whoever started this activity, or reloads the login page after a failure.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class FacebookLogin extends Activity 
{
	private WebView browser;

	private String access_token = null;

	private TextView action_menu_text;
	private ProgressBar action_menu_progress;

	private ImageButton btnAction1;
	private ImageButton btnAction5;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The theme and the no-title feature are set before setContentView, because requesting a
		// window feature after the content is set throws.
		Core.onActivityCreateSetTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_login);

		browser = (WebView) findViewById(R.id.webview_login);

		action_menu_text = (TextView) findViewById(R.id.action_menu_text);
		action_menu_text.setVisibility(View.VISIBLE);

		btnAction1 = (ImageButton) findViewById(R.id.action_menu_button_1);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);

		btnAction1.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);

		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.ic_title_action_speedy));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_info));

		btnAction5.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(FacebookLogin.this, Help.class);
				Bundle b = new Bundle();

				b.putInt("res_id", R.raw.login_help);

				i.putExtras(b);
				startActivity(i);
			}
		});

		action_menu_progress = (ProgressBar) findViewById(R.id.action_menu_progress);

		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);
		// With caching off, each login page is fetched fresh rather than served from an earlier
		// session.
		browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		browser.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				action_menu_progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				action_menu_progress.setVisibility(View.GONE);

				// Only the redirect page is handled here; any other page just hides the progress
				// bar.
				if (url.startsWith("https://photo-app.example/login_success.html")) 
				{
					// Grab the access_token
					int start = url.indexOf("access_token=");
					// The search for end starts at start, so the token stops at the first
					// &expires_in after it.
					int end = url.indexOf("&expires_in", start);

					if (start > -1 && end > -1) 
					{
						// "access_token=" is 13 characters, so start + 13 is the token's first
						// character. For ...access_token=ABC&expires_in=0 this gives ABC.
						access_token = url.substring(start + 13, end);

						Intent newIntent = new Intent(FacebookLogin.this, FacebookLoginSuccess.class);
						Bundle b = new Bundle();

						b.putString("access_token", access_token);
						newIntent.putExtras(b);

						startActivityForResult(newIntent, Constants.REQUEST_FACEBOOK_LOGIN_SUCCESS);
					}
					else
					{
						// A redirect that lacks either marker starts the login again.
						showLoginScreen();
					}
				}
			}
		});

		showLoginScreen();
	}

	private void showLoginScreen()
	{
		browser.loadUrl("https://graph.facebook.com/oauth/authorize?client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=https://photo-app.example/login_success.html&type=user_agent&display=touch&scope=user_photos,user_videos,user_photo_video_tags,user_status,friends_photos,read_stream,publish_stream,offline_access,manage_pages");
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case Constants.REQUEST_FACEBOOK_LOGIN_SUCCESS:
			// Any other result, such as the user backing out of FacebookLoginSuccess, shows a
			// toast and reloads the login page, so this activity stays open until the login
			// succeeds or the activity is closed.
			if (resultCode == Activity.RESULT_OK) 
			{
				String token = data.getExtras().getString("access_token");
				String fullname = data.getExtras().getString("name");
				String userId = data.getExtras().getString("user_id");

				setResult(RESULT_OK, new Intent().putExtra("access_token", token).putExtra("name", fullname).putExtra("user_id", userId));
				finish();
			}
			else
			{
				Toast.makeText(this, "Login failed. Please try again", Toast.LENGTH_SHORT).show();
				showLoginScreen();
			}

			break;
		}
	}
}
