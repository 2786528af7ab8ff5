// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart v2 API, not served by any registry).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * Width in pixels of the widest label, set by the chart when it lays out its labels.
     */
    public int mLabelWidth;

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int spaceBetweenLabels = 4;
    private float xOffset = 5f;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    public float getXOffset() {
        return xOffset;
    }
}
