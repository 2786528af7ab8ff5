// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart v2 API, not served by any registry).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public enum AxisDependency {
        LEFT
    }

    private int labelCount = 6;
    private boolean forceLabels;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;

    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    /**
     * Room above the largest value, in percent of the range.
     */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /**
     * The axis range for values between min and max: the set minimum (or 0, or min if lower) up to
     * max plus the top space.
     */
    public float[] computeRange(float min, float max) {
        float start = customAxisMin ? axisMinValue : Math.min(0f, min);
        float end = Math.max(max, start);
        float range = end - start;
        end += range * spaceTop / 100f;
        if (end <= start) {
            end = start + 1f;
        }
        return new float[]{start, end};
    }
}
