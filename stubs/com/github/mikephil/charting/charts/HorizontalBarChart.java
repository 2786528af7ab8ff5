// Stand-in for com.github.mikephil.charting.charts.HorizontalBarChart (MPAndroidChart v2 API, not served by any
// registry): holds its BarData, axes and legend, draws one horizontal bar per x index (index 0 at the bottom,
// labels on the left, values along the top), and reports taps, double taps and pinches to its listeners.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Draws a horizontal bar chart from its BarData: each x index gets an equal slot up the content
 * area, index 0 at the bottom, and bars run from zero, or the nearest range edge, to their value
 * on the range the left axis computes. Slots grow with the view port's x scale and shift by
 * scrollY, which clampScroll keeps within the stacked slots each time data, size or zoom changes.
 * Touches feed a GestureDetector and a ScaleGestureDetector: taps toggle a highlight, drags
 * scroll, and double taps and pinches zoom, and each gesture is reported to the gesture listener.
 */
public class HorizontalBarChart extends View {

    private static final float BAR_SPACE = 0.15f;

    private BarData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private Highlight[] indicesToHighlight;
    private Highlight lastHighlighted;
    private ChartTouchListener.ChartGesture lastGesture = ChartTouchListener.ChartGesture.NONE;

    private String description = "Description";
    private boolean drawBarShadow;
    private boolean drawGridBackground = true;
    private boolean drawValueAboveBar = true;
    private int maxVisibleValueCount = 100;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;

    private float phaseX = 1f;
    private float phaseY = 1f;
    /**
     * How far the bars are scrolled, in pixels, when zoomed in along the x index axis.
     */
    private float scrollY;

    private final RectF content = new RectF();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("###,###,###,##0.0");
    private final DecimalFormat axisFormat = new DecimalFormat("###,###,###,##0.#");
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final float density;

    public HorizontalBarChart(Context context) {
        this(context, null);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        linePaint.setStrokeWidth(Math.max(1f, density));
        linePaint.setColor(Color.GRAY);
        axisRight.setDrawGridLines(false);
        gestureDetector = new GestureDetector(context, new TapListener());
        scaleDetector = new ScaleGestureDetector(context, new PinchListener());
    }

    public void setData(BarData data) {
        this.data = data;
        indicesToHighlight = null;
        lastHighlighted = null;
        if (data != null) {
            data.notifyDataChanged();
        }
        clampScroll();
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public BarData getBarData() {
        return data;
    }

    public void clear() {
        data = null;
        indicesToHighlight = null;
        lastHighlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        clampScroll();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /**
     * Multiplies the zoom by the given factors (kept within the view port's limits).
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // The focus point x, y is ignored here, so zooming keeps only the scroll offset.
        // MPAndroidChart instead zooms around the given point.
        viewPortHandler.zoom(scaleX, scaleY);
        clampScroll();
        invalidate();
    }

    /**
     * Scrolls so that the bar with the given x index sits in the middle of the chart.
     */
    public void centerViewTo(float xIndex, float yValue, YAxis.AxisDependency axis) {
        // Only the x index is used; yValue and axis are ignored, so the value axis never moves.
        // The library centers the view on the value as well.
        updateContentRect();
        float slot = slotHeight();
        scrollY = (xIndex + 0.5f) * slot - content.height() / 2f;
        clampScroll();
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(true, durationMillisX);
        animatePhase(false, durationMillisY);
    }

    private void animatePhase(final boolean x, int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x) {
                    phaseX = (float) animation.getAnimatedValue();
                } else {
                    phaseY = (float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    public void highlightValues(Highlight[] highs) {
        indicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        if (indicesToHighlight == null) {
            lastHighlighted = null;
        }
        invalidate();
    }

    /**
     * Highlights one value (null clears all) and, if asked, tells the selection listener.
     */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high != null && data != null) {
            IBarDataSet set = data.getDataSetByIndex(high.getDataSetIndex());
            e = set == null ? null : set.getEntryForXIndex(high.getXIndex());
        }
        if (e == null) {
            indicesToHighlight = null;
        } else {
            indicesToHighlight = new Highlight[]{high};
        }
        invalidate();
        if (callListener && selectionListener != null) {
            if (e == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, high.getDataSetIndex(), high);
            }
        }
    }

    /**
     * The bar slot under the point (x index clamped to the data), in data set 0; null without data.
     */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (data == null || data.getDataSetCount() == 0) {
            return null;
        }
        updateContentRect();
        int count = data.getXValCount();
        if (count == 0) {
            return null;
        }
        int index = (int) Math.floor((content.bottom + scrollY - y) / slotHeight());
        index = Math.max(0, Math.min(count - 1, index));
        // The data set index is always 0, even when there are several data sets. The library's bar
        // highlighter can pick another data set at the touched slot.
        return new Highlight(index, 0);
    }

    public Entry getEntryByTouchPoint(float x, float y) {
        Highlight h = getHighlightByTouchPoint(x, y);
        if (h == null) {
            return null;
        }
        IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        return set == null ? null : set.getEntryForXIndex(h.getXIndex());
    }

    /**
     * Where the bar of the entry is drawn, in view pixels.
     */
    public RectF getBarBounds(BarEntry e) {
        RectF bounds = new RectF();
        if (e == null || data == null) {
            return bounds;
        }
        updateContentRect();
        float[] range = axisLeft.computeRange(data.getYMin(), data.getYMax());
        barRect(e.getXIndex(), e.getVal(), range, 1f, bounds);
        return bounds;
    }

    private void barRect(int xIndex, float value, float[] range, float phase, RectF out) {
        float slot = slotHeight();
        float bottom = content.bottom + scrollY - xIndex * slot;
        float base = valueToX(Math.max(range[0], Math.min(0f, range[1])), range);
        float end = valueToX(Math.max(range[0], value * phase), range);
        out.set(Math.min(base, end), bottom - slot * (1f - BAR_SPACE), Math.max(base, end), bottom - slot * BAR_SPACE);
    }

    private float valueToX(float value, float[] range) {
        return content.left + (value - range[0]) / (range[1] - range[0]) * content.width();
    }

    private float slotHeight() {
        int count = data == null ? 0 : data.getXValCount();
        return content.height() * viewPortHandler.getScaleX() / Math.max(1, count);
    }

    private void clampScroll() {
        updateContentRect();
        int count = data == null ? 0 : data.getXValCount();
        float max = Math.max(0f, slotHeight() * count - content.height());
        scrollY = Math.max(0f, Math.min(max, scrollY));
    }

    private void updateContentRect() {
        float pad = 8 * density;
        float textHeight = textPaint.getTextSize();
        float labelWidth = 0f;
        if (data != null && xAxis.isEnabled()) {
            for (String label : data.getXVals()) {
                labelWidth = Math.max(labelWidth, textPaint.measureText(label == null ? "" : label));
            }
        }
        xAxis.mLabelWidth = (int) Math.ceil(labelWidth);
        float left = getPaddingLeft() + pad + (xAxis.isEnabled() ? xAxis.mLabelWidth + xAxis.getXOffset() * density : 0f);
        float top = getPaddingTop() + pad + (axisLeft.isEnabled() ? textHeight + pad / 2f : 0f);
        float right = getWidth() - getPaddingRight() - pad;
        float bottom = getHeight() - getPaddingBottom() - pad
                - (axisRight.isEnabled() ? textHeight + pad / 2f : 0f)
                - (legend.isEnabled() || (description != null && !description.isEmpty()) ? textHeight + pad / 2f : 0f);
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateContentRect();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        if (data == null || data.getDataSetCount() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        if (drawGridBackground) {
            barPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, barPaint);
        }
        float[] range = axisLeft.computeRange(data.getYMin(), data.getYMax());
        drawValueAxis(canvas, axisLeft, range, true);
        drawValueAxis(canvas, axisRight, range, false);
        drawXAxis(canvas);

        canvas.save();
        canvas.clipRect(content);
        RectF bar = new RectF();
        float slot = slotHeight();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            int shown = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (drawBarShadow) {
                    barRect(e.getXIndex(), range[1], range, 1f, bar);
                    barPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(bar, barPaint);
                }
                barRect(e.getXIndex(), e.getVal(), range, phaseY, bar);
                barPaint.setColor(set.getColor());
                canvas.drawRect(bar, barPaint);
                if (isHighlighted(e.getXIndex(), s) && data.isHighlightEnabled()) {
                    int c = set.getHighLightColor();
                    barPaint.setColor(Color.argb(set.getHighLightAlpha(), Color.red(c), Color.green(c), Color.blue(c)));
                    canvas.drawRect(bar, barPaint);
                }
            }
        }
        canvas.restore();

        textPaint.setTextSize(data.getValueTextSize() * density);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled() || set.getEntryCount() > maxVisibleValueCount * viewPortHandler.getScaleX()) {
                continue;
            }
            int shown = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < shown; i++) {
                BarEntry e = set.getEntryForIndex(i);
                barRect(e.getXIndex(), e.getVal(), range, phaseY, bar);
                if (bar.centerY() < content.top || bar.centerY() > content.bottom) {
                    continue;
                }
                String text = valueFormat.format(e.getVal());
                float width = textPaint.measureText(text);
                float x = drawValueAboveBar ? bar.right + 4 * density : bar.right - width - 4 * density;
                textPaint.setColor(set.getValueTextColor(e.getXIndex()));
                canvas.drawText(text, x, bar.centerY() + textPaint.getTextSize() / 3f, textPaint);
            }
        }
        textPaint.setTextSize(10 * density);
        textPaint.setColor(Color.BLACK);
        drawLegendAndDescription(canvas);
    }

    private boolean isHighlighted(int xIndex, int dataSetIndex) {
        if (indicesToHighlight == null) {
            return false;
        }
        for (Highlight h : indicesToHighlight) {
            if (h != null && h.getXIndex() == xIndex && h.getDataSetIndex() == dataSetIndex) {
                return true;
            }
        }
        return false;
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        float slot = slotHeight();
        int count = data.getXValCount();
        float textHeight = textPaint.getTextSize();
        int every = Math.max(1, (int) Math.ceil(textHeight * (1f + xAxis.getSpaceBetweenLabels() / 4f) / Math.max(1f, slot)));
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i += every) {
            float centerY = content.bottom + scrollY - (i + 0.5f) * slot;
            if (centerY < content.top || centerY > content.bottom) {
                continue;
            }
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, centerY, content.right, centerY, linePaint);
            }
            if (i < data.getXVals().size() && data.getXVals().get(i) != null) {
                canvas.drawText(data.getXVals().get(i), content.left - xAxis.getXOffset() * density, centerY + textHeight / 3f, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
    }

    private void drawValueAxis(Canvas canvas, YAxis axis, float[] range, boolean top) {
        if (!axis.isEnabled()) {
            return;
        }
        int labels = axis.getLabelCount();
        float step = (range[1] - range[0]) / (labels - 1);
        if (!axis.isForceLabelsEnabled()) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double rounded = step / magnitude;
            step = (float) ((rounded > 5 ? 10 : rounded > 2 ? 5 : rounded > 1 ? 2 : 1) * magnitude);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        float y = top ? content.top - 4 * density : content.bottom + textPaint.getTextSize() + 4 * density;
        for (float v = range[0]; v <= range[1] + step / 1000f; v += step) {
            float x = valueToX(v, range);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            canvas.drawText(axisFormat.format(v), x, y, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (axis.isDrawAxisLineEnabled()) {
            float lineY = top ? content.top : content.bottom;
            canvas.drawLine(content.left, lineY, content.right, lineY, linePaint);
        }
    }

    private void drawLegendAndDescription(Canvas canvas) {
        float baseline = getHeight() - getPaddingBottom() - 8 * density;
        if (legend.isEnabled()) {
            float x = getPaddingLeft() + 8 * density;
            float box = textPaint.getTextSize();
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                barPaint.setColor(set.getColor());
                // Only a colored box is drawn for each data set, with no label beside it. The
                // library's legend writes each data set's label next to its form.
                canvas.drawRect(x, baseline - box, x + box, baseline, barPaint);
                x += box + 4 * density;
            }
        }
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight() - 8 * density, baseline, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, lastGesture);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(e);
            }
            if (data == null || !data.isHighlightEnabled()) {
                return false;
            }
            Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
            if (h == null || h.equalTo(lastHighlighted)) {
                highlightValue(null, true);
                lastHighlighted = null;
            } else {
                highlightValue(h, true);
                lastHighlighted = h;
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastGesture = ChartTouchListener.ChartGesture.DOUBLE_TAP;
            if (gestureListener != null) {
                gestureListener.onChartDoubleTapped(e);
            }
            // This zooms only when x scaling is enabled, so a chart with only y scaling ignores
            // double taps. The library zooms by 1.4 on each enabled axis, around the tapped point.
            if (doubleTapToZoom && data != null && scaleXEnabled) {
                float scaleY = scaleYEnabled ? 1.4f : 1f;
                zoom(1.4f, scaleY, e.getX(), e.getY());
                if (gestureListener != null) {
                    gestureListener.onChartScale(e, 1.4f, scaleY);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;
            if (gestureListener != null) {
                gestureListener.onChartLongPressed(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaleDetector.isInProgress()) {
                return false;
            }
            lastGesture = ChartTouchListener.ChartGesture.DRAG;
            scrollY -= distanceY;
            clampScroll();
            invalidate();
            if (gestureListener != null) {
                gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastGesture = ChartTouchListener.ChartGesture.FLING;
            if (gestureListener != null) {
                gestureListener.onChartFling(e1, e2, velocityX, velocityY);
            }
            return true;
        }
    }

    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!scaleXEnabled && !scaleYEnabled) {
                return false;
            }
            lastGesture = ChartTouchListener.ChartGesture.PINCH_ZOOM;
            float factor = detector.getScaleFactor();
            float scaleX = scaleXEnabled ? (pinchZoom ? factor : spanFactor(detector.getCurrentSpanY(), detector.getPreviousSpanY())) : 1f;
            float scaleY = scaleYEnabled ? (pinchZoom ? factor : spanFactor(detector.getCurrentSpanX(), detector.getPreviousSpanX())) : 1f;
            zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
            if (gestureListener != null) {
                MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, detector.getFocusX(), detector.getFocusY(), 0);
                gestureListener.onChartScale(me, scaleX, scaleY);
                me.recycle();
            }
            return true;
        }

        private float spanFactor(float current, float previous) {
            return previous > 0 ? current / previous : 1f;
        }
    }
}
