/*
 * Draws a Bitmap under a ZoomState. onDraw maps the pan and the per-axis zoom to a source
 * rectangle of the bitmap and a destination rectangle of the view, then draws tag names through
 * the same mapping. The view owns the AspectQuotient and refreshes it whenever the bitmap or the
 * layout size changes, so the zoom control can re-clamp. It observes the ZoomState and redraws on
 * each change.
 */
package com.zalsara.photo.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalsara.facebook.FacebookTagObject;
import com.zalsara.photo.util.AspectQuotient;
import com.zalsara.photo.util.ZoomState;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the viewer's photo zoomed and panned by a ZoomState, as PhotoEditor does, and the names of
 * the photo's tags at their places when tags are shown. Until a photo has loaded it draws nothing.
 */
public class ImageZoomView extends View implements Observer {
	/**
	 * Bitmap filtering smooths the image when it is scaled.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private ZoomState mState;
	private Bitmap mBitmap;
	/**
	 * Built from null so that onDraw always has an object to count.
	 */
	private FacebookTagObject mTags = new FacebookTagObject(null);
	private boolean mShowTags = true;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTagPaint.setColor(Color.WHITE);
		// 16 scaled by density, so tag text keeps the same physical size on every screen.
		mTagPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
		mTagPaint.setShadowLayer(3, 1, 1, Color.BLACK);
	}

	/**
	 * bitmap may be null while the next photo loads.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		// The view may have no size before its first layout; onLayout repeats the update then.
		updateAspectQuotient(getWidth(), getHeight());
		invalidate();
	}

	public Bitmap getImage() {
		return mBitmap;
	}

	/**
	 * tags is the photo's Graph "tags" JSON; "" or null means no tags.
	 */
	public void setTags(String tags) {
		mTags = new FacebookTagObject(tags);
		invalidate();
	}

	public void showTags(boolean show) {
		mShowTags = show;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Detaches from the old state so its changes stop redrawing this view.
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
		if (mBitmap == null || mState == null)
			return;
		float aq = mAspectQuotient.get();
		int vWidth = getWidth();
		int vHeight = getHeight();
		int bWidth = mBitmap.getWidth();
		int bHeight = mBitmap.getHeight();
		// Screen pixels per bitmap pixel.
		float zoomX = mState.getZoomX(aq) * vWidth / bWidth;
		float zoomY = mState.getZoomY(aq) * vHeight / bHeight;
		// The bitmap point that lands on the view's top left corner.
		float left = mState.getPanX() * bWidth - vWidth / (zoomX * 2);
		float top = mState.getPanY() * bHeight - vHeight / (zoomY * 2);

		// The source spans the view's size in bitmap pixels, centred on the pan point. Example:
		// bitmap 960 wide, view 480, zoomX 2 (scale 1), panX 0.5 gives left 480 − 240 = 240 and
		// right 720.
		mRectSrc.set((int) left, (int) top, (int) (left + vWidth / zoomX), (int) (top + vHeight / zoomY));
		mRectDst.set(0, 0, vWidth, vHeight);
		// Keep the source rectangle within the bitmap.
		if (mRectSrc.left < 0) {
			// The destination edge moves in by the cut amount in screen pixels, so the uncovered
			// band stays empty instead of the image being stretched.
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

		if (mShowTags) {
			// Tag positions are percentages of the photo's width and height.
			for (int i = 0; i < mTags.getCount(); i++) {
				// Uses the same left and scale as the bitmap, so names move with the image.
				// Example: a tag at 50% on a 960 px bitmap, left 240 and scale 1, gives x 240.
				float x = (float) (mTags.mX.get(i) / 100 * bWidth - left) * zoomX;
				float y = (float) (mTags.mY.get(i) / 100 * bHeight - top) * zoomY;
				// The name is centred on the tag point, and y is its baseline.
				canvas.drawText(mTags.mUsername.get(i), x - mTagPaint.measureText(mTags.mUsername.get(i)) / 2, y,
						mTagPaint);
			}
		}
	}

	private void updateAspectQuotient(int width, int height) {
		// Skipped with no bitmap or no view size, which would otherwise give a zero, infinite or
		// NaN quotient.
		if (mBitmap != null && width > 0 && height > 0) {
			mAspectQuotient.updateAspectQuotient(width, height, mBitmap.getWidth(), mBitmap.getHeight());
			// Observers hear of it only when the quotient actually changed, since that is the only
			// time the flag is set.
			mAspectQuotient.notifyObservers();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient(right - left, bottom - top);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Runs for every ZoomState notification; invalidate only schedules onDraw.
		invalidate();
	}
}
