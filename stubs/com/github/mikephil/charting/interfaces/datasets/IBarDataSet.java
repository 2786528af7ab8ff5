// Stand-in for com.github.mikephil.charting.interfaces.datasets.IBarDataSet (MPAndroidChart v2 API,
// not served by any registry).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    /**
     * The entry whose x index is the given one, or null.
     */
    BarEntry getEntryForXIndex(int xIndex);

    void setValueTextColor(int color);

    void setValueTextColors(List<Integer> colors);

    int getValueTextColor(int index);

    int getColor();

    int getHighLightColor();

    int getHighLightAlpha();

    boolean isDrawValuesEnabled();
}
