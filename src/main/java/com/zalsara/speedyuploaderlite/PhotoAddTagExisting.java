/*
 * Lets the user add tags to an existing photo. It reads the image URL, photo id, token and
 * existing tags from the launching intent, downloads the image into a cached file at
 * Constants.APP_SD_PATH + "_tag" and shows it. A touch on the preview stores the touch point as a
 * percentage of the view's size and starts PhotoAddTagFriends for a result; the friend or object
 * it returns is added to tagInfo and the tag line is redrawn. The OK button runs TagPhotos, which
 * looks up the photo's pid with an FQL query and then posts the tags, while cancel finishes with
 * RESULT_CANCELED. onDestroy deletes the cached file and drops pending load retries.
 */
package com.zalsara.speedyuploaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.facebook.FacebookPhotoTagInfo;
import com.zalsara.facebook.FacebookRequest;
import com.zalsara.facebook.FacebookResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PhotoAddTagExisting extends Activity {
	private ImageView imagePreview;
	private TextView txtTags, action_menu_text_left;
	private ProgressDialog mProgress;
	private String image_url, photo_id, photo_tags;
	private ImageButton btnAction4, btnAction5;
	private FacebookPhotoTagInfo tagInfo;
	/**
	 * Positions of the tags loaded at creation; the remove dialog refuses these positions, so only
	 * tags added in this session can be removed.
	 */
	private ArrayList<Integer> taggedIndex = new ArrayList<Integer>();

	/**
	 * Touch position as a percentage (0 to 100) of the preview's width and height, passed on to
	 * the picker.
	 */
	private int x_coord = 0;
	private int y_coord = 0;

	private String access_token = null;
	/**
	 * Extra delay in milliseconds added to each out-of-memory retry in loadImageMap; it grows by
	 * 2000 per failure and is reset after a successful decode.
	 */
	private int wait = 0;
	/**
	 * Runs the delayed retries on the UI thread; onDestroy clears its queue.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Core.onActivityCreateSetTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_photo_add_tag);

		txtTags = (TextView) findViewById(R.id.textview_display_tags);

		imagePreview = (ImageView) findViewById(R.id.imageview_add_tag);

		// Setup action bar
		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Photo Tagging");
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));

		// The activity requires these extras; without a bundle the getString calls throw
		// NullPointerException.
		Bundle b = getIntent().getExtras();
		image_url = b.getString("image_url");
		photo_id = b.getString("photo_id");
		access_token = b.getString("access_token");
		photo_tags = b.getString("photo_tags");

		tagInfo = new FacebookPhotoTagInfo();
		tagInfo.loadTags(photo_tags);

		updatePhotoTags();

		// Tags that already existed on the photo cannot be removed here
		if (tagInfo.tagCount > 0) {
			for (int i = 0; i < tagInfo.tagCount; i++) {
				taggedIndex.add(i);
			}
		}

		txtTags.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens only when there is at least one tag; the chosen position is
				// checked against taggedIndex before removeTag is called.
				if (tagInfo.tagCount > 0) {
					final ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(PhotoAddTagExisting.this,
							android.R.layout.simple_list_item_1, tagInfo.tagFriendName);
					AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAddTagExisting.this);
					builder.setTitle("Remove Tags");
					builder.setCancelable(true);
					builder.setSingleChoiceItems(friendAdapter, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (taggedIndex.contains(which)) {
								Toast.makeText(PhotoAddTagExisting.this, R.string.error_message_cannot_remove_tag,
										Toast.LENGTH_SHORT).show();
							} else {
								tagInfo.removeTag(which);
								updatePhotoTags();
							}
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		imagePreview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// getX is a float, so the division is not truncated, e.g. a touch at 150 on a
					// 300-pixel-wide preview gives 150 / 300 * 100 = 50.
					x_coord = (int) (event.getX() / imagePreview.getWidth() * 100);
					y_coord = (int) (event.getY() / imagePreview.getHeight() * 100);
					
					final Intent newIntent = new Intent(PhotoAddTagExisting.this, PhotoAddTagFriends.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token);
					b.putInt("x", x_coord);
					b.putInt("y", y_coord);
					newIntent.putExtras(b);
					// The chosen tag comes back through onActivityResult under
					// REQUEST_SELECT_FRIEND.
					startActivityForResult(newIntent, Constants.REQUEST_SELECT_FRIEND);
				}
				return false;
			}
		});

		btnAction4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnAction5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new TagPhotos().execute();
			}
		});

		// Starts the download; its progress dialog cannot be cancelled, so the screen is blocked
		// until the thumbnail is loaded or fails.
		new getThumbnailFromWeb().execute(image_url);

	}

	/**
	 * Runs both network requests off the UI thread; on success it finishes with RESULT_OK, on
	 * failure it stays open with a toast so the user can press OK again.
	 */
	private class TagPhotos extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(PhotoAddTagExisting.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage("Please wait while photo is being tagged ...");
			mProgress.setCancelable(true);
			mProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			FacebookRequest query = new FacebookRequest(access_token, "https://api.facebook.com/");
			List<NameValuePair> fql = new ArrayList<NameValuePair>();
			// photos.addTag takes the older pid, so the photo's object_id is first mapped to it
			// through an FQL query.
			fql.add(new BasicNameValuePair("query", "SELECT pid FROM photo WHERE object_id=" + photo_id));
			String pid_json = query.postData("method/fql.query&format=json&", fql);
			// With no tags the query still runs, but its answer is ignored and the result stays
			// true.
			Boolean success = true;
			if (tagInfo.tagCount > 0) {
				// No answer (no connection) fails the tagging.
				if (pid_json == null) return false;
				List<NameValuePair> args = new ArrayList<NameValuePair>();
				args.add(new BasicNameValuePair("pid", FacebookResponse.getPhotoIdFromObjectId(pid_json)));
				args.add(new BasicNameValuePair("tags", tagInfo.prepareTags()));
				args.add(new BasicNameValuePair("format", "json"));
				FacebookRequest request = new FacebookRequest(access_token, "https://api.facebook.com/");
				String response = request.postData("method/photos.addTag&", args);
				// Only a response body of "true", in any case, counts as success; trim drops the line
				// end FBPost appends.
				success = response != null && response.toLowerCase().trim().equals("true");
			}
			return success;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				Toast.makeText(PhotoAddTagExisting.this, R.string.notification_tag_successful, Toast.LENGTH_SHORT)
						.show();

				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(PhotoAddTagExisting.this, R.string.error_message_cant_tag_photo, Toast.LENGTH_SHORT)
						.show();
			}
			// The dialog is closed after the toast in both branches.
			mProgress.cancel();
		}
	}

	/**
	 * Downloads the image in the background, then decodes the cached file on the UI thread in
	 * onPostExecute.
	 */
	private class getThumbnailFromWeb extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(PhotoAddTagExisting.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage("Loading photo thumbnail ...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is image_url, passed by onCreate.
			return getPhotoThumbnail(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean res) {
			// Closed first: an out-of-memory retry in loadImageMap puts its own dialog in mProgress.
			mProgress.cancel();
			if (res) {
				loadImageMap(Constants.APP_SD_PATH + "_tag");
			} else {
				Toast.makeText(PhotoAddTagExisting.this, R.string.error_message_cant_load_image, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Decodes the cached file downsampled to about half the screen width and sizes the preview to
	 * match; an out-of-memory failure schedules another attempt.
	 */
	@SuppressWarnings("deprecation")
	private void loadImageMap(final String image_path) {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int IMAGE_MAX_SIZE = display.getWidth() / 2; // use screen size for
														// highest quality
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;

			// Find the correct scale value. It should be the power of 2.
			FileInputStream in = new FileInputStream(image_path);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			int scale = 1;
			// The scale is the smallest power of two that brings the larger side to at most
			// IMAGE_MAX_SIZE. Example: a 480-pixel-wide screen gives 240; for a 1000-pixel image,
			// log(240 / 1000) / log(0.5) = 2.06, ceil gives 3, and scale is 8, decoding to 125
			// pixels. A side exactly equal to the limit gives log(1) = 0 and scale 1.
			if (bounds.outHeight >= IMAGE_MAX_SIZE || bounds.outWidth >= IMAGE_MAX_SIZE) {
				scale = (int) Math.pow(
						2,
						(int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(bounds.outHeight, bounds.outWidth))
								/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inSampleSize = scale;
			// RGB_565 uses two bytes per pixel instead of four, halving the bitmap's memory.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bm = BitmapFactory.decodeFile(image_path, options);
			Log.i("Speedy Uploader Lite", "resized: " + bm.getWidth() + "x" + bm.getHeight());
			// Integer division, so a 480-wide screen gives 480 / 240 = 2 and the preview height is
			// twice the decoded bitmap's height; FIT_XY then stretches the bitmap to fill it.
			int factor = display.getWidth() / IMAGE_MAX_SIZE;
			imagePreview.setImageBitmap(bm); // display the bitmap on your imageview
			imagePreview.setMinimumHeight(bm.getHeight() * factor);
			imagePreview.setMaxHeight(bm.getHeight() * factor);
			imagePreview.setScaleType(ImageView.ScaleType.FIT_XY); // fit the entire bitmap inside the imageview

			// Resetting wait means a later failure starts again at a 2500 ms delay.
			if (wait > 0) {
				wait = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// Each retry waits wait + 2500 ms and wait grows afterwards, so the delays run 2500,
			// 4500, 6500 ms and so on. Retries repeat until a decode succeeds or onDestroy removes
			// the callbacks.
			System.gc(); // request garbage collection before retrying
			mProgress = new ProgressDialog(this);
			mProgress.setMessage("Loading photo ...");
			mProgress.show();

			handler.postDelayed(new Runnable() {
				public void run() {
					mProgress.dismiss();
					loadImageMap(image_path);
					System.gc();
				}
			}, wait + 2500); // retry after a delay that grows with each failure
			wait = wait + 2000;
			e.printStackTrace();
		}
	}

	/**
	 * Renders every tag name in bold blue, separated by commas; the loop counts tagFriendId but
	 * reads tagFriendName, so both lists must be the same length.
	 */
	private void updatePhotoTags() {
		txtTags.setText("");

		if (tagInfo.tagFriendId.size() > 0) {
			for (int i = 0; i < tagInfo.tagFriendId.size(); i++) {
				// Each name is wrapped in "##" markers so setSpanBetweenTokens styles exactly the
				// name and strips the markers.
				txtTags.append(setSpanBetweenTokens("##" + tagInfo.tagFriendName.get(i) + "##", "##", new StyleSpan(
						Typeface.BOLD), new ForegroundColorSpan(0xFF6085B8)));

				// Adds a comma after each name except the last, e.g. for three tags only after the
				// first and second.
				if (tagInfo.tagFriendId.size() - i > 1) {
					txtTags.append(", ");
				}
			}
		} else {
			txtTags.setText("This photo has not been tagged");
		}
	}

	/**
	 * Applies every given style to the text between the first two occurrences of token and removes
	 * both tokens. Example: "##Ann##" with "##" gives start 0 + 2 = 2 and end 5; the styles cover
	 * "Ann" and the result is "Ann". If token is missing, end is -1 and the text is returned
	 * unchanged.
	 */
	private static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		// Start and end refer to the points where the span will apply
		int tokenLen = token.length();
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start);

		if (start > -1 && end > -1) {
			// Copy the spannable string to a mutable spannable string
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			for (CharacterStyle c : cs) {
				ssb.setSpan(c, start, end, 0);
			}
			// Delete the tokens before and after the span
			ssb.delete(end, end + tokenLen);
			ssb.delete(start - tokenLen, start);

			text = ssb;
		}

		return text;
	}

	/**
	 * Returns true at once if the cached file already exists; otherwise it fetches the URL, treats
	 * any status other than 200 as failure, decodes the body and recompresses it as JPEG at
	 * quality 55 into the cache file. A null entity or any exception gives false.
	 */
	private boolean getPhotoThumbnail(String url) {
		String filename = "_tag";
		File f = new File(Constants.APP_SD_PATH + filename);
		if (!f.exists()) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					Log.w("Speedy Uploader Lite", "Error " + statusCode + " while retrieving bitmap from " + url);
					return false;
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();

						// The wrapper makes every skip request by the decoder either complete or
						// stop at end of stream.
						Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));

						FileOutputStream out = null;
						try {
							out = new FileOutputStream(Constants.APP_SD_PATH + filename);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 55, out);
							out.flush();
							out.close();

						} catch (Exception e) {
							e.printStackTrace();
							// The thumbnail was not cached, so the load fails.
							if (out != null) out.close();
							return false;
						}

					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						// Consuming the entity releases the connection even when writing failed.
						entity.consumeContent();
					}

					return true;
				}
			} catch (Exception e) {
				// Could provide a more explicit error message for IOException
				getRequest.abort();
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Wraps a stream so skip keeps going until n bytes are skipped or the stream ends. When the
	 * underlying skip returns 0, one byte is read to make progress and counted as skipped; fewer
	 * than n bytes are returned only at end of stream.
	 */
	private static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int ibyte = read();
					if (ibyte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * On RESULT_OK from the picker, the returned id, name and percentage coordinates (as strings)
	 * are added as a new tag; a cancelled pick leaves the tags unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// See which child activity is calling us back.
		switch (requestCode) {
			case Constants.REQUEST_SELECT_FRIEND:
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					tagInfo.addTags(extras.getString("id"), extras.getString("name"), String.valueOf(extras
							.getInt("x")), String.valueOf(extras.getInt("y")));
					updatePhotoTags();
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pending callbacks keeps a scheduled out-of-memory retry from running after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		// Deleting the cached image makes the next launch download the photo again instead of
		// reusing this file.
		File f = new File(Constants.APP_SD_PATH + "_tag");
		if (f.exists()) {
			f.delete();
		}

		imagePreview = null;
		mProgress = null;
	}
}
