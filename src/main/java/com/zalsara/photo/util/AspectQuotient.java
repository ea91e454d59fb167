/*
 * Supplies the ratio ZoomState uses to split one zoom across the two axes, and as an Observable it
 * lets DynamicZoomControl re-clamp the pan.
 */
package com.zalsara.photo.util;

import java.util.Observable;

/**
 * The content's aspect ratio divided by the view's. Callers update it, then notify observers.
 */
public class AspectQuotient extends Observable {
    private float mAspectQuotient;

    public float get() {
        return mAspectQuotient;
    }

    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        // Example: a 4:3 photo (1.33) in a 3:4 view (0.75) gives about 1.78.
        final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        if (aspectQuotient != mAspectQuotient) {
            mAspectQuotient = aspectQuotient;
            setChanged();
        }
    }
}
