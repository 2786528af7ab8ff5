// Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart v2 API, not served by any registry).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {

    private List<BarEntry> yVals;
    private String label;
    private int color = Color.rgb(140, 234, 255);
    private int highLightColor = Color.BLACK;
    private int highLightAlpha = 120;
    private List<Integer> valueTextColors = new ArrayList<>();
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<BarEntry>() : yVals;
        this.label = label;
        valueTextColors.add(Color.BLACK);
    }

    public void setYVals(List<BarEntry> yVals) {
        this.yVals = yVals == null ? new ArrayList<BarEntry>() : yVals;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColor(int color, int alpha) {
        this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setHighLightAlpha(int alpha) {
        highLightAlpha = alpha;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    @Override
    public int getEntryCount() {
        return yVals.size();
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return yVals.get(index);
    }

    @Override
    public BarEntry getEntryForXIndex(int xIndex) {
        // Only an entry with exactly this x index is returned, the first in list order;
        // MPAndroidChart's DataSet searches its entries for the closest x index instead.
        for (BarEntry e : yVals) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }

    @Override
    public void setValueTextColor(int color) {
        valueTextColors = new ArrayList<>();
        valueTextColors.add(color);
    }

    @Override
    public void setValueTextColors(List<Integer> colors) {
        valueTextColors = colors;
    }

    @Override
    public int getValueTextColor(int index) {
        // A null or empty color list gives black here, whereas MPAndroidChart's data set indexes
        // its list directly and fails on an empty one.
        if (valueTextColors == null || valueTextColors.isEmpty()) {
            return Color.BLACK;
        }
        return valueTextColors.get(index % valueTextColors.size());
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    @Override
    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
