// Stand-in for com.github.mikephil.charting.utils.ViewPortHandler (MPAndroidChart v2 API, not served by any
// registry): holds the chart's zoom.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    private float scaleX = 1f;
    private float scaleY = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float maxScaleY = Float.MAX_VALUE;

    public void setMaximumScaleX(float max) {
        maxScaleX = Math.max(1f, max);
        scaleX = Math.min(scaleX, maxScaleX);
    }

    public void setMaximumScaleY(float max) {
        maxScaleY = Math.max(1f, max);
        scaleY = Math.min(scaleY, maxScaleY);
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Multiplies the current zoom, kept between 1 and the maxima.
     */
    public void zoom(float byX, float byY) {
        scaleX = Math.max(1f, Math.min(maxScaleX, scaleX * byX));
        scaleY = Math.max(1f, Math.min(maxScaleY, scaleY * byY));
    }

    public boolean isFullyZoomedOutX() {
        return scaleX <= 1f;
    }

    public boolean isFullyZoomedOutY() {
        return scaleY <= 1f;
    }

    public boolean isFullyZoomedOut() {
        return isFullyZoomedOutX() && isFullyZoomedOutY();
    }
}
