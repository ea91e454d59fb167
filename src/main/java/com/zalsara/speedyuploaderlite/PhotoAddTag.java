/*
 * Lets the user tag friends on a photo: it shows a downscaled preview, turns each touch into
 * percentage coordinates, sends them to PhotoAddTagFriends for a friend pick, and adds the
 * returned friend to a FacebookPhotoTagInfo. Tags arrive as the "tags" string extra and leave as
 * tagInfo.makeTags() in the result intent when OK is pressed, while cancel returns RESULT_CANCELED
 * with no data. The image path comes from the extras for a quick upload, otherwise from the
 * database row for photo_id. Each change to the tag list is followed by updatePhotoTags so the
 * text view matches tagInfo.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPhotoTagInfo;

import java.io.FileInputStream;
import java.io.IOException;

public class PhotoAddTag extends Activity {
	private String image_path;
	private long photo_id;
	
	private TextView action_menu_text_left;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	
	private TextView txtTags;
	private ImageView imagePreview;
	private Database db;
	private FacebookPhotoTagInfo tagInfo;
	private String access_token = null;
	/**
	 * Touch position as a truncated percentage (0 to 100) of the preview's width and height, not
	 * in pixels.
	 */
	private int x_coord = 0;
	private int y_coord = 0;
	
	private ProgressDialog progress;
	/**
	 * Extra milliseconds added to the next out-of-memory retry delay; it grows by 2000 per failure
	 * and returns to 0 after a successful decode.
	 */
	private int wait = 0;
	/**
	 * Holds the delayed retry runnables so onDestroy can drop any still pending.
	 */
	private Handler handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Core.onActivityCreateSetTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_photo_add_tag);
	    
	    // The database stays open for the activity's lifetime and is closed in onDestroy.
	    db = new Database(this);
        db.open();
	    
        txtTags = (TextView) findViewById(R.id.textview_display_tags);
        imagePreview = (ImageView) findViewById(R.id.imageview_add_tag);
        action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Photo Tagging");
		btnAction4 = (ImageButton)findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton)findViewById(R.id.action_menu_button_5);
		btnAction4.setVisibility(View.VISIBLE);
	    btnAction5.setVisibility(View.VISIBLE);
	    btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
	    
	    Bundle b = getIntent().getExtras();
		boolean quick_upload = b.getBoolean("quick_upload", false);
		photo_id = b.getLong("photo_id");
		access_token = b.getString("access_token");
		
		if (quick_upload) {
			image_path = b.getString("image_path");
		} else {
			Cursor c = db.getPhotoDetails(photo_id);
			startManagingCursor(c);
			// Column 0 of the row returned for photo_id supplies the image file path.
			image_path = c.getString(0);
			stopManagingCursor(c);
			c.close();
		}
		
		tagInfo = new FacebookPhotoTagInfo();
		String tags = b.getString("tags");
		// Tags must be loaded before updatePhotoTags, which reads tagInfo to build the text.
		tagInfo.loadTags(tags);
		updatePhotoTags();
		
		txtTags.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	if (tagInfo.tagCount > 0) {
            		ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(PhotoAddTag.this, android.R.layout.simple_list_item_1, tagInfo.tagFriendName);
    				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAddTag.this);
    				builder.setTitle("Remove Tags");
    				builder.setCancelable(true);
    				builder.setSingleChoiceItems(friendAdapter, -1, 
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							// The chosen row index matches the position in tagFriendName, so
    							// it is passed to removeTag unchanged.
    							tagInfo.removeTag(which);
    							updatePhotoTags();
    							dialog.dismiss();
    						}
    					});
    				AlertDialog alert = builder.create();
    				alert.show();
            	}
            }
        });
		
		imagePreview.setOnTouchListener(new OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        // On touch down, store the position as a percentage of the preview size
		        // and let the user pick a friend to tag there.
		        int action = event.getAction();
		        if ( action == MotionEvent.ACTION_DOWN ) {
		        	// getX is a float, so the division is not integer division; a touch at x=150
		        	// on a 300-pixel-wide preview gives 150/300*100 = 50.
		        	x_coord = (int) (event.getX() / imagePreview.getWidth() * 100);
		        	y_coord = (int) (event.getY() / imagePreview.getHeight() * 100);
		        	
					Intent newIntent = new Intent(PhotoAddTag.this, PhotoAddTagFriends.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token); 
					b.putInt("x", x_coord);
					b.putInt("y", y_coord);
					newIntent.putExtras(b);
					startActivityForResult(newIntent, Constants.REQUEST_SELECT_FRIEND);
		        }
		        // The event is left unconsumed; only ACTION_DOWN starts a friend pick.
		        return false;
		    }
		});
		
		btnAction4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
		    	finish();
			}
		});
		
		btnAction5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("tags", tagInfo.makeTags());
				setResult(RESULT_OK, i);
		    	finish();
			}
		});
		
		loadImageMap();
	}
	
	private void loadImageMap() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Target size for the decoded preview is half the display width, e.g. 360 on a
		// 720-pixel-wide display.
		int IMAGE_MAX_SIZE = display.getWidth() / 2;
		
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first pass reads only the image dimensions, without allocating pixels.
			bounds.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(image_path);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			int scale = 1;
			if (bounds.outHeight >= IMAGE_MAX_SIZE || bounds.outWidth >= IMAGE_MAX_SIZE) {
				// Picks the smallest power of two that brings the longest side down to
				// IMAGE_MAX_SIZE or less: a 1000-pixel side with a 360 target gives
				// log(0.36)/log(0.5) = 1.47, ceiling 2, so scale 4 and about 250 pixels.
				scale = (int) Math.pow(2, (int) Math
						.ceil(Math.log(IMAGE_MAX_SIZE
								/ (double) Math.max(bounds.outHeight, bounds.outWidth))
								/ Math.log(0.5)));
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inSampleSize = scale;
			// RGB_565 uses two bytes per pixel instead of four, lowering the chance of the
			// out-of-memory path below.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			
			Bitmap bm = BitmapFactory.decodeFile(image_path, options);
			// A file that is no image decodes to null, and is reported as a file that cannot be read.
			if (bm == null) throw new IOException("Cannot decode " + image_path);
			
			// Integer division of the width by half of itself, normally 2; the preview height is
			// the bitmap height times this, and FIT_XY stretches the bitmap to fill it.
			int factor = (display.getWidth() / IMAGE_MAX_SIZE);
			imagePreview.setImageBitmap(bm);
			imagePreview.setMinimumHeight(bm.getHeight() * factor);
			imagePreview.setMaxHeight(bm.getHeight() * factor);
			imagePreview.setScaleType(ScaleType.FIT_XY);
			if (wait > 0) wait = 0;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_message_cant_load_image, Toast.LENGTH_SHORT).show();
		} catch (OutOfMemoryError e) {
			// On out of memory a progress dialog is shown and the load is retried later; the delay
			// is read before wait grows, so retries come after 2500, 4500, 6500 ms and so on,
			// until one succeeds or the activity is destroyed.
			System.gc();
			progress = new ProgressDialog(PhotoAddTag.this);
			progress.setMessage("Loading photo ...");
			progress.show();

			// Retry after a delay that grows with each failed attempt
			handler.postDelayed(new Runnable() {
				public void run() {
					progress.dismiss();
					loadImageMap();
					System.gc();
			}
			}, 2500 + wait);
			wait += 2000;
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the tag line as comma-separated bold, coloured names, or a placeholder when there
	 * are no tags; tagFriendId and tagFriendName are read as parallel lists.
	 */
	private void updatePhotoTags() {
		txtTags.setText("");
		
		if (tagInfo.tagFriendId.size() > 0) {
    		for ( int i = 0; i < tagInfo.tagFriendId.size(); i++) {
    			txtTags.append(setSpanBetweenTokens("##" + tagInfo.tagFriendName.get(i) + "##", "##", new StyleSpan(android.graphics.Typeface.BOLD), new ForegroundColorSpan(0xFF6085B8)));
    			// A separator follows every name except the last: with three tags, only i = 0 and
    			// i = 1 get ", ".
    			if (tagInfo.tagFriendId.size() - i > 1) txtTags.append(", ");
    		}
    	}
		else {
			txtTags.setText("This photo has not been tagged");
		}
	}
	
	/**
     * Sets the spans on the given text, relative to the given token.
     * 
     * ##Text##
     * 
     * Token is "##"
     * This will apply the given CharacterStyle to the "Text"
     * Then it will remove the "##"s
     * 
     * @param text
     *            Text to apply spans to
     * @param token
     *            Token which surrounds text and defines scope of given
     *            CharacterStyles
     * @param cs
     *            CharacterStyles to apply on text within token
     * @return the styled text, or the original text if no closing token was found
     */
	private static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		// Start and end refer to the points where the span will apply
		int tokenLen = token.length();
		// For "##Ann##", start is 2 (just past the first token) and end is 5 (the second token).
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start);

		if (start > -1 && end > -1) {
			// Copy the spannable string to a mutable spannable string
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			for (CharacterStyle c : cs) {
				// The styles cover only the text between the tokens, "Ann" in the example.
				ssb.setSpan(c, start, end, 0);
			}

			// Delete the tokens before and after the span
			ssb.delete(end, end + tokenLen);
			// The closing token is deleted first so start and end still point at the right
			// characters; the span then shifts to cover 0 to 3 of "Ann".
			ssb.delete(start - tokenLen, start);

			text = ssb;
		}

		return text;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a completed friend pick adds a tag; the picker's integer coordinates are stored as
		// strings.
		if((requestCode == Constants.REQUEST_SELECT_FRIEND) && (resultCode == Activity.RESULT_OK)) {
			Bundle extras = data.getExtras();
			tagInfo.addTags(extras.getString("id"), extras.getString("name"), String.valueOf(extras.getInt("x")), String.valueOf(extras.getInt("y")));
			updatePhotoTags();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops pending image-load retries so loadImageMap does not run after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		imagePreview = null;
		
		db.close();
	}
}
