/*
 * An activity that loads one photo into a zoomable editor view and lets the user rotate it and
 * apply colour effects before returning it to the caller. The photo's path comes from the
 * launching intent in quick-upload mode, or from a database row otherwise. Picking an effect from
 * the dialog switches the action bar into editing mode, where the slider and the plus/minus
 * buttons preview the value and cancel or save ends the edit. Outside editing mode, ok saves the
 * edited bitmap, stores the new path in the database for non-quick uploads, and returns it as the
 * "image_path" result extra.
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
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsara.photo.editor.Effects;
import com.zalsara.photo.editor.FilterValues;
import com.zalsara.photo.editor.LongPressZoomListener;
import com.zalsara.photo.editor.PhotoEditor;
import com.zalsara.photo.util.DynamicZoomControl;
import com.zalsara.popupmenu.PopupMenu;
import com.zalsara.popupmenu.PopupMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Rotate and effect a picture before upload
 */
public class RotatePhoto extends Activity {

	/**
	 * Opened in onCreate and closed in onDestroy; it is used to read the photo path and to write
	 * the new path after saving.
	 */
	private Database database;

	/**
	 * Row id of the photo being edited; it is set to -1 in quick-upload mode, where no database
	 * row is read or written.
	 */
	private long photo_id;
	private String image_path;
	/**
	 * Written only by the Rotate task and returned by it as the "image_path" extra.
	 */
	private String new_image_path = null;

	/**
	 * Extra delay in milliseconds for the out-of-memory retry in Rotate; it grows by 2000 after
	 * each such error.
	 */
	private int wait = 0;

	private ImageButton btnAction1;
	private ImageButton btnAction2;
	private ImageButton btnAction3;
	private ImageButton btnAction4;
	private ImageButton btnAction5;
	private ImageButton btnActionPlus;
	private ImageButton btnActionMinus;
	private LinearLayout mEffectPanel;

	private PhotoEditor mPhotoEditor;
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;
	private SeekBar mSeekbar;
	private ProgressDialog mProgress;
	private TextView action_menu_text_left;

	/**
	 * Shared by both repeat runnables: true while the plus or minus button is held, and the
	 * runnables stop rescheduling once it turns false.
	 */
	private boolean mIsInLongpress = false;
	/**
	 * When true, the cancel and ok buttons act on the current effect instead of closing the
	 * activity.
	 */
	private boolean mEditingMode = false;
	private boolean mQuickUpload = false;

	/**
	 * The order of this array is the order the popup menu is built from, and a dialog row position
	 * is used to index it.
	 */
	private PopupMenuItem [] menuPopupActions;
	private ListAdapter menuPopupAdapter;
	
	/**
	 * Holds the range, neutral slider position and effect id of the effect being edited; it is
	 * also passed to the editor in setImage.
	 */
	private FilterValues mFilterValues = new FilterValues();

	/**
	 * Drives the press-and-hold repeat of the plus and minus buttons on the UI thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Sets up every view and listener; the image path must be resolved before the editor and zoom
	 * state are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Core.onActivityCreateSetTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_photo_rotate);

		// Open database
		database = new Database(this);
		database.open();

		// Get photo id
		Bundle b = getIntent().getExtras();

		// A missing "quick_upload" extra means false, so the photo is looked up by "photo_id" in
		// the database.
		mQuickUpload = b.getBoolean("quick_upload", false);
		photo_id = b.getLong("photo_id");
		
		if (mQuickUpload) {
			image_path = b.getString("image_path");
			photo_id = -1;
		} else {
			// Get image path
			Cursor c = database.getPhotoDetails(photo_id);
			startManagingCursor(c);
			// Only the first row is read; the path is taken from its "photo_path" column.
			c.moveToFirst();

			image_path = c.getString(c.getColumnIndex("photo_path"));
			stopManagingCursor(c);
			c.close();
		}

		// The zoom listener and the editor share one zoom state from this control, so touch
		// gestures move the state the editor draws from.
		mZoomControl = new DynamicZoomControl();
		mZoomListener = new LongPressZoomListener(getApplicationContext());
		mZoomListener.setZoomControl(mZoomControl);

		mPhotoEditor = (PhotoEditor) findViewById(R.id.zoomview);
		mPhotoEditor.setImage(image_path, mFilterValues);
		mPhotoEditor.setZoomState(mZoomControl.getZoomState());
		mPhotoEditor.setOnTouchListener(mZoomListener);
		// The aspect quotient is read from the editor after setImage, then the zoom is reset to
		// centred and unzoomed.
		mZoomControl.setAspectQuotient(mPhotoEditor.getAspectQuotient());
		resetZoomState();

		mSeekbar = (SeekBar) findViewById(R.id.seekbar);

		action_menu_text_left = (TextView) findViewById(R.id.action_menu_text_left);
		action_menu_text_left.setText("Edit Photo");

		btnAction1 = (ImageButton) findViewById(R.id.action_menu_button_1);
		btnAction2 = (ImageButton) findViewById(R.id.action_menu_button_2);
		btnAction3 = (ImageButton) findViewById(R.id.action_menu_button_3);
		btnAction4 = (ImageButton) findViewById(R.id.action_menu_button_4);
		btnAction5 = (ImageButton) findViewById(R.id.action_menu_button_5);

		mEffectPanel = (LinearLayout) findViewById(R.id.effect_panel);

		btnActionMinus = (ImageButton) findViewById(R.id.action_menu_button_minus);
		btnActionPlus = (ImageButton) findViewById(R.id.action_menu_button_plus);

		btnAction1.setVisibility(View.VISIBLE);
		btnAction2.setVisibility(View.VISIBLE);
		btnAction3.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction5.setVisibility(View.VISIBLE);

		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_effect));
		btnAction2.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_rotate_left));
		btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_rotate_right));
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
		btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
		
		// The first three menu entries are always enabled; the other seven are enabled only when
		// this check passes.
		boolean enableMenu = Core.IS_FULL_VERSION(RotatePhoto.this);
		
		// Effect ids: 1 tint, 2 brightness, 3 contrast, 4 hue, 5 saturation, 6 temperature,
		// 7 sepia, 8 invert, 9 black & white, 10 exposure, 11 threshold
		menuPopupActions = new PopupMenuItem[10];
		menuPopupActions[0] = new PopupMenuItem("Black & White", R.drawable.ic_effect_grayscale, 9, true);
		menuPopupActions[1] = new PopupMenuItem("Sepia", R.drawable.ic_effect_sepia, 7, true);
		menuPopupActions[2] = new PopupMenuItem("Invert", R.drawable.ic_effect_invert, 8, true);
		menuPopupActions[3] = new PopupMenuItem("Hue", R.drawable.ic_effect_hue, 4, enableMenu);
		menuPopupActions[4] = new PopupMenuItem("Saturation", R.drawable.ic_effect_saturation, 5, enableMenu);
		menuPopupActions[5] = new PopupMenuItem("Brightness", R.drawable.ic_effect_brightness, 2, enableMenu);
		menuPopupActions[6] = new PopupMenuItem("Contrast", R.drawable.ic_effect_contrast, 3, enableMenu);
		menuPopupActions[7] = new PopupMenuItem("Exposure", R.drawable.ic_effect_exposure, 10, enableMenu);
		menuPopupActions[8] = new PopupMenuItem("Tint", R.drawable.ic_effect_tint, 1, enableMenu);
		menuPopupActions[9] = new PopupMenuItem("Temperature", R.drawable.ic_effect_temperature, 6, enableMenu);

		menuPopupAdapter = new PopupMenu(this, menuPopupActions);

		// On press, the repeat runnable is first removed so a second press cannot queue a second
		// chain, then it starts 100 ms later and lowers the slider by one each tick until release.
		btnActionMinus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIsInLongpress = true;
					mHandler.removeCallbacks(mMinusRunnable);
					mHandler.postAtTime(mMinusRunnable, SystemClock.uptimeMillis() + 100);
					break;
				case MotionEvent.ACTION_UP:
					mIsInLongpress = false;
					mHandler.removeCallbacks(mMinusRunnable);
					break;
				}
				// This listener consumes the event, while the plus listener returns false and lets
				// the button handle it as well.
				return true;
			}
		});

		btnActionPlus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIsInLongpress = true;
					mHandler.removeCallbacks(mPlusRunnable);
					mHandler.postAtTime(mPlusRunnable, SystemClock.uptimeMillis() + 100);
					break;
				case MotionEvent.ACTION_UP:
					mIsInLongpress = false;
					mHandler.removeCallbacks(mPlusRunnable);
					break;
				}
				return false;
			}
		});

		btnAction1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RotatePhoto.this);
				builder.setTitle("Photo Effects");
				// No row is preselected (-1); the dialog closes as soon as a row is tapped.
				builder.setSingleChoiceItems(menuPopupAdapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// item is a row position used as an index into menuPopupActions, and the
						// switch is on that entry's effect id, not on the position.
						switch (menuPopupActions[item].getId()) {

						// Effects without a value preview at once and show no slider; initSeekbar
						// still sets them as the current effect and enters editing mode.
						case Effects.GRAYSCALE: // Black & White
							mFilterValues.init(0, 0, Effects.GRAYSCALE);
							initSeekbar(true);
							mPhotoEditor.previewGrayscale();
							break;

						case Effects.SEPIA: // Sepia
							mFilterValues.init(0, 0, Effects.SEPIA);
							initSeekbar(true);
							mPhotoEditor.previewSepia();
							break;

						case Effects.NEGATIVE: // Invert
							mFilterValues.init(0, 0, Effects.NEGATIVE);
							initSeekbar(true);
							mPhotoEditor.previewNegative();
							break;

						case Effects.THRESHOLD: // Threshold
							mFilterValues.init(0, 0, Effects.THRESHOLD);
							initSeekbar(true);
							mPhotoEditor.previewThreshold();
							break;

						case Effects.BRIGHTNESS: // Brightness
							// Adjustable effects only set up the slider here; the preview first
							// changes when the slider value changes.
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.BRIGHTNESS);
								initSeekbar(true);

							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.CONTRAST: // Contrast
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.CONTRAST);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.SATURATION: // Saturation
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.SATURATION);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.HUE: // Hue
							if (menuPopupActions[item].getEnabled()) {
								// Hue uses a wider range than the other adjustable effects, from
								// -180 to 180.
								mFilterValues.init(-180, 180, Effects.HUE);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.TEMPERATURE: // Temperature
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.TEMPERATURE);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.TINT: // Tint
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.TINT);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						case Effects.EXPOSURE: // Exposure
							if (menuPopupActions[item].getEnabled()) {
								mFilterValues.init(-100, 100, Effects.EXPOSURE);
								initSeekbar(true);
							} else {
								Toast.makeText(RotatePhoto.this.getBaseContext(),"This is only available in the full version!", Toast.LENGTH_SHORT).show();
							}
							break;

						}
					}
				});
				AlertDialog alert = builder.create();

				alert.show();
			}
		});

		// Rotate left
		btnAction2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoEditor.previewRotate(0);
			}
		});

		// Rotate right
		btnAction3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhotoEditor.previewRotate(1);
			}
		});

		mSeekbar.setThumbOffset(5);
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int value;
				// Both branches give progress minus getMax(); for example with getMax() of 100,
				// progress 30 gives -70 and progress 130 gives +30.
				if (progress > mFilterValues.getMax()) {
					value = progress - mFilterValues.getMax();
				} else {
					value = -(mFilterValues.getMax() - progress);
				}

				// The effect is taken from the editor, which initSeekbar sets, so slider changes
				// only preview the effect last chosen.
				switch (mPhotoEditor.getCurrentEffect()) {
				case Effects.BRIGHTNESS: // Brightness
					mPhotoEditor.previewBrightness(value);
					setTitleText("Brightness", value, "");
					break;

				case Effects.CONTRAST: // Contrast
					mPhotoEditor.previewContrast(value, false);
					setTitleText("Contrast", value, "");
					break;

				case Effects.SATURATION: // Saturation
					mPhotoEditor.previewSaturation(value);
					setTitleText("Saturation", value, "");
					break;

				case Effects.HUE: // Hue
					mPhotoEditor.previewHue(value);
					setTitleText("Hue", value, "\u02da");
					break;

				case Effects.TEMPERATURE: // Temperature
					mPhotoEditor.previewTemperature(value);
					setTitleText("Temperature", value, "");
					break;

				case Effects.TINT: // Tint
					mPhotoEditor.previewTint(value);
					setTitleText("Tint", value, "");
					break;

				case Effects.EXPOSURE: // Exposure
					mPhotoEditor.previewExposure(value);
					setTitleText("Exposure", value, "");
					break;
				}
			}
		});

		// Cancel button: in editing mode it discards the current effect, otherwise it closes with
		// RESULT_CANCELED.
		btnAction4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEditingMode) {

					switch (mPhotoEditor.getCurrentEffect()) {
					case Effects.GRAYSCALE: // Black & White
						mPhotoEditor.resetEffect();
						break;

					case Effects.SEPIA: // Sepia
						mPhotoEditor.resetEffect();
						break;

					case Effects.NEGATIVE: // Invert
						mPhotoEditor.resetEffect();
						break;

					case Effects.THRESHOLD: // Threshold
						mPhotoEditor.resetEffect();
						break;

					default:
						// Moving the slider back to neutral goes through onProgressChanged, which
						// previews the neutral value of an adjustable effect.
						mSeekbar.setProgress(mFilterValues.getNeutral());
						break;
					}

					setEditingMode(false);
					
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		// Ok button: in editing mode it commits the effect, otherwise it saves the image and
		// closes.
		btnAction5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mEditingMode) {
					mPhotoEditor.applyEffect();
					// After the effect is committed, the slider is set back to neutral without
					// turning editing mode on again.
					initSeekbar(false);
					setEditingMode(false);	
				} else {
				
					// A null return from saveBitmap is treated as a failed save and closes the
					// activity with RESULT_CANCELED.
					String new_image_path = mPhotoEditor.saveBitmap();
					
					if (new_image_path != null) {
						Intent i = new Intent();
						Bundle b = new Bundle();	
		
						b.putString("image_path", new_image_path);
		
						// Quick uploads have no database row, so only the result extra carries the
						// new path.
						if (!mQuickUpload) {
							// Update the database with the new image path
							database.updatePhotoPath(photo_id, new_image_path);
						}
		
						i.putExtras(b);
						setResult(RESULT_OK, i);
						finish();
					} else {
						setResult(RESULT_CANCELED);
						finish();					
					}
				}
			}
		});
	}

	/**
	 * Sizes the slider from the current filter values and puts it at the neutral position, which
	 * fires onProgressChanged when the position changes; editMode decides whether the editing
	 * buttons and panel are also shown.
	 */
	private void initSeekbar(boolean editMode) {
		mSeekbar.setMax(mFilterValues.getMaxSeekbarValue());
		mSeekbar.setProgress(mFilterValues.getNeutral());
		mPhotoEditor.setCurrentEffect(mFilterValues.getEffectId());
		
		if (editMode) {
			setEditingMode(true);
		}
	}

	/**
	 * Formats the signed value for the action bar title: -5 gives "-5", 12 gives "+12" and 0 gives
	 * "0", followed by the symbol.
	 */
	private void setTitleText(String effectName, int value, String symbol) {
		String valueText;
		
		if (value < 0) {
			valueText =  String.valueOf(value);
		} else if (value > 0) { 
			valueText = "+" + value;
		} else {
			valueText = value + "";
		}
		
		action_menu_text_left.setText(effectName + " " + valueText + symbol);
	}
	
	/**
	 * Swaps the action bar between its normal state (effect, rotate left, rotate right, cancel,
	 * ok) and editing state (effect cancel and save only), keeping mEditingMode in step with the
	 * buttons.
	 */
	private void setEditingMode(boolean edit) {
		if (edit) {
			mEditingMode = true;
			
			btnAction1.setVisibility(View.INVISIBLE);
			btnAction2.setVisibility(View.INVISIBLE);
			btnAction3.setVisibility(View.INVISIBLE);
			btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_effect_cancel));
			btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_effect_save));
			
			// Invert, sepia, black & white and threshold have no adjustable value
			if (mFilterValues.getEffectId() != Effects.NEGATIVE &&
				mFilterValues.getEffectId() != Effects.SEPIA &&
				mFilterValues.getEffectId() != Effects.GRAYSCALE &&
				mFilterValues.getEffectId() != Effects.THRESHOLD) {
				
					// Only effects with an adjustable value show the panel with the slider and the
					// plus and minus buttons.
					mEffectPanel.setVisibility(View.VISIBLE);
			} else {
				mEffectPanel.setVisibility(View.GONE);
			}
		} else {
			mEditingMode = false;
			
			btnAction1.setVisibility(View.VISIBLE);
			btnAction2.setVisibility(View.VISIBLE);
			btnAction3.setVisibility(View.VISIBLE);
			btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_cancel));
			btnAction5.setImageDrawable(getResources().getDrawable(R.drawable.btn_action_ok));
			
			mEffectPanel.setVisibility(View.GONE);
			// Leaving editing mode restores the default title that setTitleText replaces while
			// editing.
			action_menu_text_left.setText("Edit Photo");
		}
	}
	
	/**
	 * A pan of 0.5 on both axes centres the image and zoom 1 shows it unscaled; notifyObservers
	 * publishes the new values to the zoom state's observers.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * Reschedules itself every 100 ms while mIsInLongpress is true, lowering the slider by one per
	 * tick; the slider keeps progress within its own bounds.
	 */
	private Runnable mMinusRunnable = new Runnable() {
		public void run() {
			if (mIsInLongpress) {
				mSeekbar.setProgress(mSeekbar.getProgress() - 1);
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
			}
		}
	};

	/**
	 * Same repeat as mMinusRunnable, raising the slider by one per tick.
	 */
	private Runnable mPlusRunnable = new Runnable() {
		public void run() {
			if (mIsInLongpress) {
				mSeekbar.setProgress(mSeekbar.getProgress() + 1);
				mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
			}
		}
	};
	
	/**
	 * Background task that re-decodes the image at params[0] at reduced size, picks an output
	 * path, records it in the database and closes the activity with the result.
	 */
	private class Rotate extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Target size in pixels for the longer side when choosing the sample size.
		 */
		int max_size = 720;

		/**
		 * Shows a spinner that cannot be dismissed by the user; onPostExecute cancels it.
		 */
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(RotatePhoto.this);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage("Please wait ...");
			mProgress.setCancelable(false);
			mProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first pass reads only the image dimensions into opts and returns no pixels.
				opts.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(params[0])), null, opts);

				// Images no larger than max_size on both sides are decoded at full size.
				int scale = 1;

				if (opts.outHeight > max_size || opts.outWidth > max_size) {
					// Picks the smallest power of two that brings the longer side to max_size or
					// below: for 3000x2000, 720/3000 = 0.24, log base 0.5 of 0.24 is about 2.06,
					// rounded up to 3, so scale is 8.
					scale = (int) Math.pow(2, (int) Math.ceil(Math.log(max_size / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));

					// When both sides end up more than 150 pixels under max_size, the scale is
					// lowered by 2: 3000x2000 at scale 8 gives 375x250, both well under 720, so
					// scale becomes 6.
					if (max_size - (opts.outWidth / scale) > 150 && max_size - (opts.outHeight / scale) > 150) {
						scale = scale - 2;
					}
				}

				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				// Gives the decoder a 16 KB scratch buffer and the chosen sample size for the
				// second, real decode.
				decodeOptions.inTempStorage = new byte[16 * 1024];
				decodeOptions.inSampleSize = scale;

				bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(params[0])), null, decodeOptions);

				Matrix matrix = new Matrix();
				// The matrix is the identity, so this makes a filtered copy of the same size.
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				bitmap.recycle();
				resizedBitmap.recycle();

				File f = new File(params[0]);
				String modified_file = Utils.getTempFilename();

				String outputFile;

				// If a file with the same name already exists in the "Speedy Uploader Lite" folder
				// on external storage, the input path is reused; otherwise a new name is built
				// from a temp filename, the photo id and "_MODIFIED".
				if (new File(Environment.getExternalStorageDirectory() + File.separator + "Speedy Uploader Lite" + File.separator + f.getName()).exists()) {
					outputFile = params[0];
				} else {
					outputFile = Environment.getExternalStorageDirectory() + File.separator + "Speedy Uploader Lite" + File.separator + modified_file + "_" + photo_id + "_MODIFIED";
				}

				try {
					FileOutputStream out = new FileOutputStream(new File(outputFile));
					out.flush();
					out.close();
					System.gc();

					new_image_path = outputFile;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The database path is updated even when opening the output stream failed, since
				// that exception is caught above.
				database.updatePhotoPath(photo_id, outputFile);

				b = true;
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();

				System.gc();

				// Retry later with a growing delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mProgress.dismiss();
						new Rotate().execute(image_path);
						System.gc();
					}
				}, 2500 + wait);

				// Each out-of-memory error adds 2000 ms, so successive retry delays are 2500,
				// 4500, 6500 ms and so on.
				wait = wait + 2000;

				b = false;
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Both success and failure return RESULT_OK; the "rotated" extra tells the caller
			// which one it was.
			mProgress.cancel();

			Intent i = new Intent();
			Bundle b = new Bundle();

			b.putBoolean("rotated", result);
			b.putString("image_path", new_image_path);

			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Closes the database opened in onCreate and detaches the editor's click listener and the zoom
	 * state's observers.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		database.close();
		mPhotoEditor.setOnClickListener(null);
		mZoomControl.getZoomState().deleteObservers();
	}
}
