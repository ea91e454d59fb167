/*
 * Shows one photo in a custom view, lets the user preview color effects on it, bakes them into the
 * image and saves it as a JPEG. setImage loads a downsampled bitmap and setZoomState attaches a
 * ZoomState; onDraw then maps pan and zoom to a source rectangle and draws through mPaint. Each
 * preview method only swaps the ColorMatrixColorFilter on mPaint, so previews replace one another.
 * applyEffect redraws the bitmap through that paint to make the current preview permanent, while
 * rotation edits the bitmap directly. saveBitmap writes a file only after one of these has set
 * mModified.
 */
package com.zalsara.photo.editor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.zalsara.photo.util.AspectQuotient;
import com.zalsara.photo.util.ZoomState;
import com.zalsara.speedyuploaderlite.Constants;
import com.zalsara.speedyuploaderlite.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class PhotoEditor extends View implements Observer {
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ZoomState mState;
    private Bitmap mBitmap;
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final AspectQuotient mAspectQuotient = new AspectQuotient();
    private Canvas mCanvas;
    private Context mContext;
    private ColorMatrixColorFilter mFilter;
    private Matrix mMatrix;
    private int mCurrentEffect;
    private FilterValues mFilterValues;
    private String mPath = null;
    /**
     * Set by applyEffect and previewRotate; saveBitmap writes nothing while it is false.
     */
    private boolean mModified = false;
    /**
     * Read once from preferences. 1 saves each edit as a new file registered with the media store;
     * any other value reuses or creates a _MODIFIED file.
     */
    private int mSaveModified;
    
    // Rotate
    private int mRotateDegree = 0;
    
    // Luminance weights
    private float lumR = 0.213f;
	private float lumG = 0.715f;
	private float lumB = 0.072f;
	
	
    public PhotoEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("Speedy Uploader Lite", 0);
        // Integer.valueOf throws NumberFormatException if the stored string is not a number.
        mSaveModified = Integer.valueOf(prefs.getString("save_modified_photos", "0"));
    }
    
    /**
     * The view size and a decoded bitmap are both read here. The aspect quotient is refreshed and
     * its observers notified so they see the new image's shape.
     */
    public void setImage(String path, FilterValues values) {
    	mPath = path;
    	mBitmap = loadBitmap(path);
    	mFilterValues = values;
    	mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
                							 mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
        invalidate();
    }
    
    /**
     * Moves this view's observer registration from the previous ZoomState to the new one, so pan
     * and zoom changes reach update and trigger a redraw.
     */
    public void setZoomState(ZoomState state) {
        if (mState != null)
            mState.deleteObserver(this);
        mState = state;
        mState.addObserver(this);
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null && mState != null) {
            float aq = mAspectQuotient.get();
            int vWidth = getWidth();
            int vHeight = getHeight();
            int bWidth = mBitmap.getWidth();
            int bHeight = mBitmap.getHeight();
            float panX = mState.getPanX();
            float panY = mState.getPanY();
            // zoomX converts bitmap pixels to view pixels as the state's zoom times view width
            // over bitmap width, so a state zoom of 2 with a 360-wide view and a 720-wide bitmap
            // gives 1. The source rectangle is centred on the pan point, read as a fraction of the
            // bitmap, and spans the view size divided by the zoom. With panX 0.5 and those
            // numbers, left is 360 - 180 = 180 and right is 540.
            float zoomX = mState.getZoomX(aq) * vWidth / bWidth;
            float zoomY = mState.getZoomY(aq) * vHeight / bHeight;

            // Setup source and destination rectangles
            mRectSrc.left = (int)(panX * bWidth - vWidth / (zoomX * 2));
            mRectSrc.top = (int)(panY * bHeight - vHeight / (zoomY * 2));
            mRectSrc.right = (int)(mRectSrc.left + vWidth / zoomX);
            mRectSrc.bottom = (int)(mRectSrc.top + vHeight / zoomY);
            mRectDst.left = 0;
            mRectDst.top = 0;
            mRectDst.right = vWidth;
            mRectDst.bottom = vHeight;

            // Adjust source rectangle so that it fits within the source image.
            if (mRectSrc.left < 0) {
                // Where the source runs past an edge it is clipped, and the destination shrinks by
                // the overhang times the zoom, so the visible part keeps its scale instead of
                // stretching. A left of -50 at zoomX 1 moves the destination left to 50.
                mRectDst.left += -mRectSrc.left * zoomX;
                mRectSrc.left = 0;
            }
            if (mRectSrc.right > bWidth) {
                mRectDst.right -= (mRectSrc.right - bWidth) * zoomX;
                mRectSrc.right = bWidth;
            }
            if (mRectSrc.top < 0) {
                mRectDst.top += -mRectSrc.top * zoomY;
                mRectSrc.top = 0;
            }
            if (mRectSrc.bottom > bHeight) {
                mRectDst.bottom -= (mRectSrc.bottom - bHeight) * zoomY;
                mRectSrc.bottom = bHeight;
            }
            
            canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
        }
    }
    
    public int getCurrentEffect() {
    	return mCurrentEffect;
    }
    
    public void setCurrentEffect(int effect) {
    	mCurrentEffect = effect;
    }
    
    /**
     * Decodes the file at a power-of-two sample size so the longer side ends up at or below 720
     * pixels. The result is stored in mBitmap as well as returned. Returns null if the file cannot
     * be read or decoding runs out of memory.
     */
    private Bitmap loadBitmap(String image_path) {
    	final int REQUIRED_SIZE = 720;
    	int scale = 1;

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
    	    bounds.inJustDecodeBounds = true;
    	    
    	    // This first pass only reads the image dimensions into bounds, without allocating
    	    // pixels.
    	    FileInputStream in = new FileInputStream(image_path);
    	    BitmapFactory.decodeStream(in, null, bounds);
    	    in.close();

    	    // Find the correct scale value.  It should be the power of 2.
    	    if (bounds.outHeight >= REQUIRED_SIZE || bounds.outWidth >= REQUIRED_SIZE) {
    	        // scale is 2 raised to ceil(log2(longer side / 720)). A 3000-pixel side gives log2
    	        // 4.17 = 2.06, rounded up to 3, so scale is 8 and the result is 375 pixels; a side
    	        // of exactly 720 gives scale 1.
    	        scale = (int)Math.pow(2, (int) Math.ceil(Math.log(REQUIRED_SIZE / (double) Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
    	    }

    	    // decode the image with the computed sample size
    	    BitmapFactory.Options options = new BitmapFactory.Options();
    	    options.inTempStorage = new byte[16 * 1024];
    	    options.inSampleSize = scale;
    	    // RGB_565 stores two bytes per pixel and no alpha channel.
    	    options.inPreferredConfig = Bitmap.Config.RGB_565;
    	    options.inPurgeable = true;
    	    options.inInputShareable = true;
    	    mBitmap = BitmapFactory.decodeFile(image_path, options);
    	    return mBitmap;
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (OutOfMemoryError e) {
    		System.gc();
    		e.printStackTrace();
    	}

    	return null;
    }
    
    /**
     * Returns the written path, or null when nothing was modified or any step throws. Writing
     * recycles mBitmap, so the view holds no usable bitmap afterwards until setImage is called
     * again.
     */
    public String saveBitmap() {
    	String savedPhotoPath = null;
		try {
			if(mModified) {
				String filename = null;
				
				if(mSaveModified == 1) {
					filename = Constants.APP_SD_PATH + Utils.quickUploadFilename();
				} else {
					File originalImage = new File(mPath);
					File existsImage = new File(Constants.APP_SD_PATH + originalImage.getName());
					
					// When a file of the same name exists in the app folder and the name contains
					// MODIFIED, the photo is written back to mPath. Otherwise it gets a fresh temp
					// name ending in _MODIFIED.
					if(existsImage.exists() && originalImage.getName().contains("MODIFIED")) {
						filename = mPath;
					} else {
						filename = Constants.APP_SD_PATH + Utils.getTempFilename() + "_MODIFIED";
					}
				}
				FileOutputStream out = new FileOutputStream(new File(filename));
				
				try {
					// Quality 100 is the highest JPEG setting. Closing in finally releases the
					// stream even when compress or flush throws.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		            out.flush();
				} finally {
		            out.close();
				}
	            savedPhotoPath = filename;
	            mBitmap.recycle();
	            System.gc();
	            
	            if(mSaveModified == 1) {
		            // Registers the new file with the media store so it appears among the device's
		            // images; the bucket id is the path's hash code.
		            ContentValues values = new ContentValues();
		            values.put(MediaStore.Images.Media.TITLE, "Image");
		            values.put(MediaStore.Images.Media.BUCKET_ID, filename.hashCode());
		            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, filename);
		            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		            values.put(MediaStore.Images.Media.DESCRIPTION, "Image edited by Speedy Uploader");
		            values.put(MediaStore.MediaColumns.DATA, filename);
		            mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	            }
			}
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
		return savedPhotoPath;
    }
    
    /**
     * Restores the identity color matrix, which drops the current preview from the paint without
     * touching the bitmap.
     */
    public void resetEffect() {
    	float[] matrix = 
    		{
				1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0
			};
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }

    /**
     * Draws the bitmap through mPaint, with whatever preview filter it holds, into a new bitmap
     * and keeps a mutable copy. The paint is then reset so the same filter is not applied again on
     * top of the baked result.
     */
    public void applyEffect() {
    	mModified = true;
    	Bitmap bmpResult = Bitmap.createBitmap(mBitmap.getWidth(),
    										   mBitmap.getHeight(),
    										   Bitmap.Config.RGB_565);
    	
    	mCanvas = new Canvas(bmpResult);
    	mCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
    	mBitmap = bmpResult.copy(Bitmap.Config.RGB_565, true);
    	bmpResult.recycle();
    	mPaint.reset();
    	invalidate();
    }
    
    public void previewRotate(int direction) {
    	int degree;
    	// Direction 0 turns a quarter turn counter-clockwise and any other value turns clockwise.
    	// Unlike the other previews, this rewrites mBitmap at once, so the aspect quotient is
    	// recomputed for the swapped width and height.
    	if (direction == 0) {
    		degree = -90;
    	} else {
    		degree = 90;
    	}
    	
    	mMatrix = new Matrix();
    	mMatrix.postRotate(degree);
    	
    	mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, 
    								  mBitmap.getWidth(), 
    								  mBitmap.getHeight(), 
    								  mMatrix, true);
        
    	mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
        mModified = true;
        invalidate();
    }
    
    /**
     * Each matrix row computes one output channel as weights times R, G, B and A, plus the last
     * column as an offset. Here only green gets value added, so 30 lifts green from 100 to 130,
     * clamped at 255.
     */
    public void previewTint(int value) {
    	float[] matrix = 
    		{
				1, 0, 0, 0, 0,
				0, 1, 0, 0, value,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0
			};

    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }
    
    /**
     * Adds value to red, green and blue alike.
     */
    public void previewBrightness(int value) {
    	float[] matrix = 
			{
				1, 0, 0, 0, value,
				0, 1, 0, 0, value,
				0, 0, 1, 0, value,
				0, 0, 0, 1, 0
			};
    	
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }
    
    /**
     * scale is 1 + value/100, and the offset 128 × (1 - scale) keeps mid-gray fixed. Value 50
     * gives scale 1.5 and offset -64, so 128 stays 128 while 200 becomes 236.
     */
    public void previewContrast(int value, boolean reset) {
    	float multiplier = ((float)(value) / 100);
    	float scale = (multiplier) + 1f;
		float offset = 128 * (1f - scale);
		
    	float[] matrix = 
			{
				scale, 0, 0, 0, offset,
				0, scale, 0, 0, offset,
				0, 0, scale, 0, offset,
				0, 0, 0, 1, 0
			};
		    	
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);

    	
    	invalidate();
    }
    
    /**
     * Rotates colors by value degrees around the gray axis using the luminance weights. At 0 the
     * cosine is 1 and the sine 0, which reduces the matrix to the identity.
     */
    public void previewHue(int value) {
		double angle = (value * Math.PI) / 180;
		
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;

		float rwgt = lumR;
		float gwgt = lumG;
		float bwgt = lumB;

		float a = (float) Math.cos(angle);
		float b = (float) Math.sin(angle);
		
		float[] mat = new float[]
			{
				rwgt + a * (1 - rwgt) + b * (-rwgt),
				gwgt + a * (-gwgt) + b * (-gwgt),
				bwgt + a * (-bwgt) + b * (1 - bwgt), 
				0, 0, 

				rwgt + a * (-rwgt) + b * 0.143f,
				gwgt + a * (1 - gwgt) + b * 0.140f,
				bwgt + a * (-bwgt) + b * (-0.283f),
				0, 0,

				rwgt + a * (-rwgt) + b * (-(1 - rwgt)),
				gwgt + a * (-gwgt) + b * (gwgt), 
				bwgt + a * (1 - bwgt) + b * (bwgt),
				0, 0,
				
				0, 0, 0, 1, 0,
				
				0, 0, 0, 0, 1,
			};
		
		mFilter = new ColorMatrixColorFilter(mat);
    	mPaint.setColorFilter(mFilter);
		invalidate();
	}

    public void previewSaturation(int value) {
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		
		// nValue blends each channel between the luminance (0) and its own value (1). Value 0
		// keeps the image, -100 makes every row the luminance weights and so turns the image gray,
		// and positive values push colors past the original.
		float nValue = ((float)(value) / 100f) + 1f;
		float rwgt = lumR;
		float gwgt = lumG;
		float bwgt = lumB;

		float[] mat = new float[]
			{
				(1f - nValue) * rwgt + nValue, (1f - nValue) * gwgt,
				(1f - nValue) * bwgt, 0, 0,

				(1f - nValue) * rwgt, (1f - nValue) * gwgt + nValue,
				(1f - nValue) * bwgt, 0, 0,

				(1f - nValue) * rwgt, (1f - nValue) * gwgt,
				(1f - nValue) * bwgt + nValue, 0, 0,

				0, 0, 0, 1, 0
			};

		mFilter = new ColorMatrixColorFilter(mat);
		// A fresh Paint replaces mPaint, so flags set on the previous paint, such as bitmap
		// filtering from the field initializer, are not carried over.
		mPaint = new Paint();
		mPaint.setColorFilter(mFilter);

		invalidate();
	}
    
    /**
     * A positive value adds to red and takes the same amount from blue, warming the image; a
     * negative value does the reverse.
     */
    public void previewTemperature(int value) {
		float[] matrix = 
			{
				1, 0, 0, 0, value, 
				0, 1, 0, 0, 0, 
				0, 0, 1, 0, -value,
				0, 0, 0, 1, 0 
			};

		mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
		invalidate();
	}
    
    public void previewExposure(int value) {
    	// Multiplies red, green and blue by 1 + value/100, so 50 scales by 1.5 and -100 yields
    	// black.
    	float scale = ((float)(value) / 100f) + 1f;
    	float[] matrix = 
    		{
    			scale, 0, 0, 0, 0,
    			0, scale, 0, 0, 0,
    			0, 0, scale, 0, 0,
    			0, 0, 0, 1, 0
			};
    	
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }
    
    public void previewSepia() {
    	// Fixed weights mix all three input channels into each output, with a small blue offset of
    	// 10.
    	float[] matrix = 
			{
	    		0.370f, 0.590f, 0.140f, 0, 0, //R
				0.240f, 0.470f, 0.090f, 0, 0, //G
				0.150f, 0.290f, 0.055f, 0, 10, //B
				0, 	    0, 		0, 		1, 0  //A
			};
    	
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }
    
    public void previewGrayscale() {
    	float[] matrix = 
    		{
	    		0.3f, 0.6f, 0.1f, 0, 0, //R
	    		0.3f, 0.6f, 0.1f, 0, 0, //G
	    		0.3f, 0.6f, 0.1f, 0, 0, //B
	    		0, 	  0, 	0, 	1, 0  //A
	    	};
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    	
    }
    
    public void previewNegative() {
    	// Each color becomes 255 minus itself; alpha is unchanged.
    	float[] matrix = 
    		{
	    		-1, 0, 0, 0, 255,
	    		0, -1, 0, 0, 255,
	    		0, 0, -1, 0, 255,
	    		0, 0, 0, 1, 0
	    	};
    	mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
    	invalidate();
    }

    
    public void previewThreshold() {
		// Each channel becomes 256 × (luminance - 80), so a luminance of 81 gives 256, clamped to
		// white, and 79 gives -256, clamped to black. Only luminances just above 80 land in
		// between.
		float[] matrix = 
			{		
				lumR * 256, lumG * 256, lumB * 256, 0, -256 * 80,
				lumR * 256, lumG * 256, lumB * 256, 0, -256 * 80,
				lumR * 256, lumG * 256, lumB * 256, 0, -256 * 80,
				0, 0, 0, 1, 0
			};
		
		mFilter = new ColorMatrixColorFilter(matrix);
    	mPaint.setColorFilter(mFilter);
		invalidate();
	}

	// Calculate the value that will be displayed
    // in the text view below the seek bar.
    public int calculateValue(int progress) {
    	// Both branches give progress minus getMax(). With min -100 and max 100 the seek bar runs
    	// from 0 to 200, so progress 150 shows 50 and progress 30 shows -70.
    	int value;
    	
    	if(progress > mFilterValues.getMax()) {
    		value = progress - mFilterValues.getMax();
    	} else {
    		value = -(mFilterValues.getMax() - progress);
    	}
    	
    	return value;
    }

    /**
     * Recomputes the aspect quotient for the laid-out size. mBitmap must already be set, since its
     * width and height are read here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mAspectQuotient.updateAspectQuotient(
                right - left, bottom - top, mBitmap.getWidth(), mBitmap.getHeight());
        mAspectQuotient.notifyObservers();
    }

    /**
     * Called when the observed ZoomState changes; the redraw picks up the new pan and zoom.
     */
    @Override
    public void update(Observable observable, Object data) {
        invalidate();
    }

}
