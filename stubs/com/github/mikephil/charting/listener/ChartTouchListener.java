// Stand-in for com.github.mikephil.charting.listener.ChartTouchListener (MPAndroidChart v2 API, not served by any
// registry): only the gesture kinds that the chart reports to its OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, DRAG, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
