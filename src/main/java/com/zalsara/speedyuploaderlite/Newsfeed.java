/*
 * Lists feed items and opens NewsfeedComment for one of them, either by tap or from a long-press
 * menu. Two AsyncTasks fill the shared feedInfo and feedAdapter fields. FBLoadFeed reads the cache
 * file on a worker thread and, when that yields no items, hands off to FBReloadFeed. FBReloadFeed
 * fetches from the network and, on success, rewrites the cache. The tap and context-menu handlers
 * read feedInfo's parallel lists by list position.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsara.facebook.FacebookFeedInfo;
import com.zalsara.facebook.FacebookRequest;

/**
 * Shows the news feed. On opening it reads the cached feeds.json first and fetches Graph me/home
 * only when the cache yields no items; refresh always fetches. The intent extras must include
 * "access_token".
 */
public class Newsfeed extends Activity {
	/**
	 * Passed to every FacebookFeedInfo and FacebookRequest that this screen builds.
	 */
	private String access_token;
	
	private TextView action_menu_text_left;
	private ImageButton btnAction5;
	
	private ListView listFeed;
	private NewsfeedListAdapter feedAdapter;
	/**
	 * Replaced by each task's onPostExecute; the tap and long-press handlers assume it is already
	 * set.
	 */
	private FacebookFeedInfo feedInfo;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Core.onActivityCreateSetTheme(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_home_newsfeeds);
		
		// The activity must be started with extras; if getExtras() returns null, this line throws.
		access_token = this.getIntent().getExtras().getString("access_token");
		
		// ActionBar
    	action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
    	action_menu_text_left.setText("News Feed");
    	btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
    	btnAction5.setVisibility(View.VISIBLE);
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_refresh));
        
        listFeed = (ListView) findViewById(R.id.listview_newsfeeds);
        // A tap passes six extras, including the comment count.
        listFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent newIntent = new Intent(Newsfeed.this, NewsfeedComment.class);
				Bundle b = new Bundle();
				// position indexes feedInfo's parallel lists. The feedComments entry is unboxed, so it
				// must not be null.
				b.putString("feed_id",          feedInfo.feedId.get(position));
				b.putString("feed_user",        feedInfo.fromUser.get(position));
				b.putString("feed_message",     feedInfo.feedMessage.get(position));
	    		b.putString("feed_time",        feedInfo.feedCreated.get(position));
	    		b.putString("feed_thumbnail",   feedInfo.fromThumbnail.get(position));
	    		b.putInt   ("comment_count",    feedInfo.feedComments.get(position).intValue());
	    		newIntent.putExtras(b);
	    		startActivity(newIntent);
			}
		});
        // A long press builds its menu header from feedInfo.feedOwner at the pressed position.
        registerForContextMenu(listFeed);
        
        btnAction5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The action-bar refresh, like the Refresh menu item, fetches from the network.
				new FBReloadFeed().execute();
			}
		});
        
        new FBLoadFeed().execute();
	}
	
	/**
	 * Each task owns its own progress dialog, so a load and a reload never share one.
	 */
	private class FBLoadFeed extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressBar;
        @Override
        protected void onPreExecute() {
        	progressBar = new ProgressDialog(Newsfeed.this);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setMessage("Loading Feeds...");
            progressBar.setCancelable(true);
            progressBar.show();
        }
        @Override
        protected String doInBackground(String... params) {
        	// Only the file read runs off the UI thread; parsing happens in onPostExecute.
        	return Utils.loadJSON(Newsfeed.this, "feeds.json");
        }
        @Override
        protected void onPostExecute(String result) {
        	feedInfo = new FacebookFeedInfo(access_token, result);
        	// An empty cache chains into a network fetch. This task's spinner is cancelled first,
        	// because the reload shows its own.
        	if (feedInfo.feedCount > 0) {
    			feedAdapter = new NewsfeedListAdapter(Newsfeed.this, feedInfo);
    	        listFeed.setAdapter(feedAdapter);
    		}
            else {
            	progressBar.cancel();
            	new FBReloadFeed().execute();
        	}
            // This closes this task's dialog; in the empty-cache branch it was already cancelled
            // above.
            progressBar.cancel();
		}
	}
	
	private class FBReloadFeed extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressBar;
        @Override
        protected void onPreExecute() {
        	progressBar = new ProgressDialog(Newsfeed.this);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setMessage("Loading Feeds...");
            progressBar.setCancelable(true);
            progressBar.show();
        }
        @Override
        protected String doInBackground(String... params) {
        	FacebookRequest request = new FacebookRequest(access_token, "https://graph.facebook.com/");
        	// The Graph me/home request runs on the worker thread.
        	return request.getData("me/home?");
        }
        @Override
        protected void onPostExecute(String result) {
        	Debug.print(result);
        	feedInfo = new FacebookFeedInfo(access_token, result);
        	// feeds.json is rewritten only when the response yields items, so an empty or failed
        	// fetch keeps the previous cache.
        	if (feedInfo.feedCount > 0) {
        		feedAdapter = new NewsfeedListAdapter(Newsfeed.this, feedInfo);
    	        listFeed.setAdapter(feedAdapter);
    	        // Saved Cache data
				Utils.saveJSON(Newsfeed.this, "feeds.json", result);
    		}
            else {
            	// The error message replaces the list, so any previously shown feed disappears.
            	listFeed.setAdapter(new ErrorListAdapter(Newsfeed.this,
        			                                     getResources().getString(R.string.error_message_no_feeds_found)));
        	}
            progressBar.cancel();
		}
	}
	
	// ActionBar Menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_feeds, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Home closes this activity, which returns to the screen that started it.
	    case R.id.MENU_HOME:
	    	finish();
	    	break;
	    case R.id.MENU_REFRESH:
	    	new FBReloadFeed().execute();    
	    	break;
	    }
	    // Returns true for every item, including ids this switch does not handle.
	    return true;
	}
	    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
    	// info.position is the list index of the long-pressed row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	String title = feedInfo.feedOwner.get(info.position);
		menu.setHeaderTitle(title);
		// This single item is the only entry in the menu.
		menu.add(0, Constants.MENU_FEED_COMMENT_OR_LIKE, 0, "Comment or Like");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	 	boolean result = true;
	 	switch (item.getItemId()) {
	 	case Constants.MENU_FEED_COMMENT_OR_LIKE: // Comment Feeds
	 		// Unlike a tap, this path passes only four extras, leaving out feed_user and
	 		// comment_count.
	 		Intent newIntent = new Intent(Newsfeed.this, NewsfeedComment.class);
    		Bundle b = new Bundle();
    		b.putString("feed_id",          feedInfo.feedId.get(info.position));
    		b.putString("feed_message",     feedInfo.feedMessage.get(info.position));
    		b.putString("feed_time",        feedInfo.feedCreated.get(info.position));
    		b.putString("feed_thumbnail",   feedInfo.fromThumbnail.get(info.position));
    		newIntent.putExtras(b);
    		startActivity(newIntent);
	 		break;
	 	default:
	 		// Any other id goes to the superclass, and its result is returned.
	 		result = super.onContextItemSelected(item);
	 	}	
	 	return result;
	}
}
