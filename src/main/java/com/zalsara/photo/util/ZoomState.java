/*
 * State shared between the zoom control, which writes it, and views that observe it to redraw. The
 * pan is the content point shown at the view's centre.
 */
package com.zalsara.photo.util;

import java.util.Observable;

/**
 * Pan (0..1 of the content, 0.5 = centre) and zoom (1 = the content fits the view). The setters
 * mark the state changed; callers notify observers once after setting.
 */
public class ZoomState extends Observable {
    private float mZoom;
    private float mPanX;
    private float mPanY;

    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public float getZoom() {
        return mZoom;
    }

    public float getZoomX(float aspectQuotient) {
        // Only one axis is reduced below mZoom. Example: with quotient 2 at zoom 1, zoomX is 1 and
        // zoomY is 0.5, so the content fills the width and half the height.
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        return Math.min(mZoom, mZoom / aspectQuotient);
    }

    public void setPanX(float panX) {
        // An equal value leaves the changed flag alone, so a call that changes nothing does not by
        // itself wake observers.
        if (panX != mPanX) {
            mPanX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != mPanY) {
            mPanY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            setChanged();
        }
    }
}
