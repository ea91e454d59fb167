/*
 * Turns one-finger touches on a view into pan or zoom calls on a DynamicZoomControl. Each gesture
 * starts undecided at ACTION_DOWN. The first move past the touch slop fixes the mode until the
 * next down: ZOOM if the long-press timeout had already passed since the down event, PAN
 * otherwise. Moves are turned into fractions of the view's size before being passed on, and
 * setZoomControl must be called before the first move arrives.
 */
package com.zalsara.photo.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalsara.photo.util.DynamicZoomControl;

/**
 * Pans a zoomed view by dragging; a drag that starts after a long press zooms instead, in when
 * moving up and out when moving down, around the pressed point.
 */
public class LongPressZoomListener implements View.OnTouchListener {
    /**
     * UNDECIDED lasts until the finger leaves the slop circle; the mode chosen then holds for the
     * rest of the gesture.
     */
    private enum Mode { UNDECIDED, PAN, ZOOM }

    private final int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final int mTouchSlop;
    protected DynamicZoomControl mZoomControl;
    private Mode mMode = Mode.UNDECIDED;
    /**
     * Where the gesture began; a zoom keeps this point fixed, and subclasses read it to measure
     * the whole swipe.
     */
    protected float mDownX, mDownY;
    /**
     * Position of the last applied move, so that each move adds only its own delta.
     */
    private float mX, mY;

    public LongPressZoomListener(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setZoomControl(DynamicZoomControl control) {
        mZoomControl = control;
    }

    /**
     * True when the current or last touch dragged the view without zooming.
     */
    protected boolean isPanning() {
        return mMode == Mode.PAN;
    }

    public boolean onTouch(View v, MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mX = x;
                mDownY = mY = y;
                mMode = Mode.UNDECIDED;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == Mode.UNDECIDED) {
                    // Moves inside the slop neither decide the mode nor move the view. Example:
                    // with a slop of 16, a finger 10 px right and 10 px down is about 14.1 away,
                    // so it is still undecided.
                    if (Math.hypot(x - mDownX, y - mDownY) < mTouchSlop)
                        break;
                    // Time is measured from the down event, not from the moment the slop was
                    // passed, so holding still and then dragging zooms.
                    mMode = event.getEventTime() - event.getDownTime() >= mLongPressTimeout ? Mode.ZOOM : Mode.PAN;
                }
                // Example: a 120 px drag on a 480 px wide view gives 0.25.
                final float dx = (x - mX) / v.getWidth();
                final float dy = (y - mY) / v.getHeight();
                // The zoom factor is 20 to the power of the upward fraction, so dragging up a full
                // view height multiplies the zoom by 20, half a height by about 4.47, and dragging
                // down divides by the same amounts; the anchor is the down point, not the finger.
                // Pan is negated so the content follows the finger.
                if (mMode == Mode.ZOOM)
                    mZoomControl.zoom((float) Math.pow(20, -dy), mDownX / v.getWidth(), mDownY / v.getHeight());
                else
                    mZoomControl.pan(-dx, -dy);
                // Only reached on decided moves, so the first decided move measures from the down
                // point and includes the slop distance.
                mX = x;
                mY = y;
                break;
        }
        // The event is always consumed, so the view keeps getting this gesture's move and up
        // events.
        return true;
    }
}
