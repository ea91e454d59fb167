/*
 * Applies touch input to a ZoomState. zoom and pan change the state, clamp it with limitPan, then
 * notify its observers once. The class also observes an AspectQuotient and re-clamps whenever the
 * content or view shape changes. setAspectQuotient must be called before zoom or pan, because both
 * read it.
 */
package com.zalsara.photo.util;

import java.util.Observable;
import java.util.Observer;

/**
 * Zooms and pans a ZoomState within limits: zoom from 1 to 16, and pan so that the content
 * stays in view.
 */
public class DynamicZoomControl implements Observer {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 16f;

    private final ZoomState mState = new ZoomState();
    private AspectQuotient mAspectQuotient;

    public ZoomState getZoomState() {
        return mState;
    }

    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        // Stops observing the old quotient, so only the current one triggers updates.
        if (mAspectQuotient != null)
            mAspectQuotient.deleteObserver(this);
        mAspectQuotient = aspectQuotient;
        mAspectQuotient.addObserver(this);
    }

    /**
     * Multiplies the zoom by f, keeping the point (x, y), in 0..1 view coordinates, in place.
     */
    public void zoom(float f, float x, float y) {
        final float aq = mAspectQuotient.get();
        final float prevZoomX = mState.getZoomX(aq);
        final float prevZoomY = mState.getZoomY(aq);
        mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));
        final float newZoomX = mState.getZoomX(aq);
        final float newZoomY = mState.getZoomY(aq);
        // Shifts the pan so the anchor stays in place as the visible share shrinks from
        // 1/prevZoomX to 1/newZoomX. Example: zooming from 1 to 2 with quotient 1 at x 0.75 adds
        // 0.25 × 0.5 = 0.125 to panX.
        mState.setPanX(mState.getPanX() + (x - .5f) * (1f / prevZoomX - 1f / newZoomX));
        mState.setPanY(mState.getPanY() + (y - .5f) * (1f / prevZoomY - 1f / newZoomY));
        limitPan();
        mState.notifyObservers();
    }

    /**
     * Moves the view by dx, dy in 0..1 view coordinates.
     */
    public void pan(float dx, float dy) {
        final float aq = mAspectQuotient.get();
        mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aq));
        mState.setPanY(mState.getPanY() + dy / mState.getZoomY(aq));
        limitPan();
        mState.notifyObservers();
    }

    private void limitPan() {
        final float aq = mAspectQuotient.get();
        final float zoomX = mState.getZoomX(aq);
        final float zoomY = mState.getZoomY(aq);
        // Half the visible share, capped at 0.5, so content smaller than the view stays centred.
        // Example: zoomX 4 lets panX range from 0.125 to 0.875.
        final float minPanX = Math.min(.5f, .5f / zoomX);
        final float minPanY = Math.min(.5f, .5f / zoomY);
        mState.setPanX(Math.max(minPanX, Math.min(1f - minPanX, mState.getPanX())));
        mState.setPanY(Math.max(minPanY, Math.min(1f - minPanY, mState.getPanY())));
    }

    public void update(Observable observable, Object data) {
        limitPan();
        mState.notifyObservers();
    }
}
