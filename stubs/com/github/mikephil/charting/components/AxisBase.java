// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart v2 API, not served by any
// registry).
package com.github.mikephil.charting.components;

public abstract class AxisBase {

    protected boolean enabled = true;
    protected boolean drawAxisLine = true;
    protected boolean drawGridLines = true;
    protected float axisMinValue;
    protected boolean customAxisMin;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
        customAxisMin = true;
    }
}
