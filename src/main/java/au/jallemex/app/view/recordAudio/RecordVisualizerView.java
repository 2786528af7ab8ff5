/*
 * Keeps a list of amplitude readings and redraws on each new one. addAmplitude drops the oldest
 * readings so the rest fit across the current width. onDraw walks the list from newest to oldest,
 * drawing each reading as a vertical line centred on the middle and stepping left by one bar plus
 * one gap.
 */
package au.jallemex.app.view.recordAudio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recording level as vertical bars, the newest at the right. Each amplitude is a
 * MediaRecorder.getMaxAmplitude() value (0..32767); the bars that no longer fit scroll off to the
 * left.
 */
public class RecordVisualizerView extends View {

    private static final float MAX_AMPLITUDE = 32767f;

    private final List<Float> tempAmplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();
    /**
     * Bar width and gap are both 2 dp, converted to pixels by screen density: at density 3 each
     * step is 12 px.
     */
    private float lineWidth;
    private float lineSpacing;

    public RecordVisualizerView(Context context) {
        this(context, null);
    }

    public RecordVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = 2 * density;
        lineSpacing = 2 * density;
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);
    }

    /**
     * Returns the live list, so changes the caller makes show on the next draw.
     */
    public List<Float> getTempAmplitudes() {
        return tempAmplitudes;
    }

    /**
     * Adds one level reading and redraws.
     */
    public void addAmplitude(float amplitude) {
        tempAmplitudes.add(amplitude);
        // A 600 px view with 12 px steps holds 50 bars. Before layout the width is 0, so maxLines
        // is 0 and nothing is trimmed.
        int maxLines = (int) (getWidth() / (lineWidth + lineSpacing));
        while (maxLines > 0 && tempAmplitudes.size() > maxLines) {
            tempAmplitudes.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        // Starts half a bar in from the right edge so the newest stroke is not clipped.
        float x = getWidth() - lineWidth / 2f;
        for (int i = tempAmplitudes.size() - 1; i >= 0 && x >= 0; i--) {
            // Readings above the maximum are capped: 16383 on a 200 px tall view gives a bar of
            // about 100 px.
            float scaled = Math.min(tempAmplitudes.get(i), MAX_AMPLITUDE) / MAX_AMPLITUDE * getHeight();
            // A silent reading still draws a mark at least one bar width tall.
            float half = Math.max(scaled, lineWidth) / 2f;
            canvas.drawLine(x, middle - half, x, middle + half, linePaint);
            x -= lineWidth + lineSpacing;
        }
    }
}
