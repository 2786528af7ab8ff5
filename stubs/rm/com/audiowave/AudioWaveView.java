// Stand-in for rm.com.audiowave.AudioWaveView (audiowave-progressbar, not served by any registry):
// draws the data as a row of rounded chunks, the part before the progress in full colour, and lets
// the user drag the progress.
package rm.com.audiowave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AudioWaveView extends View {

    private int chunkHeight;
    private int chunkWidth;
    private int chunkSpacing;
    private int chunkRadius;
    private int minChunkHeight;
    private int waveColor;
    private float progress;
    private boolean animateExpansion;

    private byte[] rawData;
    private volatile float[] chunks = new float[0];
    private OnSamplingListener pendingSamplingListener;
    private OnProgressListener onProgressListener;
    private boolean tracking;
    private float expansion = 1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioWaveView, defStyleAttr, 0);
        try {
            chunkHeight = a.getDimensionPixelSize(R.styleable.AudioWaveView_chunkHeight, 0);
            chunkWidth = a.getDimensionPixelSize(R.styleable.AudioWaveView_chunkWidth, Math.round(2 * density));
            chunkSpacing = a.getDimensionPixelSize(R.styleable.AudioWaveView_chunkSpacing, Math.round(1 * density));
            chunkRadius = a.getDimensionPixelSize(R.styleable.AudioWaveView_chunkRadius, 0);
            minChunkHeight = a.getDimensionPixelSize(R.styleable.AudioWaveView_minChunkHeight, Math.round(2 * density));
            waveColor = a.getColor(R.styleable.AudioWaveView_waveColor, Color.BLACK);
            progress = clamp(a.getFloat(R.styleable.AudioWaveView_progress, 0f));
            animateExpansion = a.getBoolean(R.styleable.AudioWaveView_animateExpansion, true);
        } finally {
            a.recycle();
        }
        if (chunkWidth < 1) {
            chunkWidth = 1;
        }
    }

    public int getChunkWidth() {
        return chunkWidth;
    }

    public int getChunkSpacing() {
        return chunkSpacing;
    }

    public void setWaveColor(int color) {
        waveColor = color;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Progress in percent, 0 to 100.
     */
    public void setProgress(float progress) {
        this.progress = clamp(progress);
        postInvalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(this.progress, false);
        }
    }

    public void setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
    }

    public void setRawData(byte[] data) {
        setRawData(data, null);
    }

    /**
     * Samples the data down to one value per chunk that fits the view's width. Until the view has
     * a width, sampling waits for the first layout; the listener is told once it is done.
     */
    public void setRawData(byte[] data, OnSamplingListener listener) {
        rawData = data == null ? new byte[0] : data;
        pendingSamplingListener = listener;
        if (getWidth() > 0) {
            sample();
        }
    }

    /**
     * Takes data that is already one amplitude per chunk (for a live recording); safe to call from
     * any thread.
     */
    public void setScaledData(byte[] data) {
        rawData = null;
        float[] values = new float[data == null ? 0 : data.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Math.min(1f, Math.abs((int) data[i]) / 127f);
        }
        chunks = values;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (rawData != null && w > 0) {
            sample();
        }
    }

    /**
     * The library downsamples on a background thread and reports back on the main thread; here
     * sampling runs synchronously on the calling thread, inside setRawData or onSizeChanged.
     */
    private void sample() {
        byte[] data = rawData;
        int count = Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight() + chunkSpacing) / (chunkWidth + chunkSpacing));
        float[] values = new float[data.length == 0 ? 0 : Math.min(count, data.length)];
        float max = 0f;
        for (int i = 0; i < values.length; i++) {
            int from = (int) ((long) i * data.length / values.length);
            int to = (int) ((long) (i + 1) * data.length / values.length);
            long sum = 0;
            for (int j = from; j < to; j++) {
                sum += Math.abs((int) data[j]);
            }
            values[i] = to > from ? (float) sum / (to - from) : 0f;
            max = Math.max(max, values[i]);
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = max > 0 ? values[i] / max : 0f;
        }
        chunks = values;
        if (animateExpansion && values.length > 0 && Looper.myLooper() == Looper.getMainLooper()) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    expansion = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            expansion = 1f;
            postInvalidate();
        }
        final OnSamplingListener listener = pendingSamplingListener;
        pendingSamplingListener = null;
        if (listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onComplete();
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] values = chunks;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int available = getHeight() - top - getPaddingBottom();
        int maxHeight = chunkHeight > 0 ? Math.min(chunkHeight, available) : available;
        float progressX = left + (getWidth() - left - getPaddingRight()) * progress / 100f;
        int step = chunkWidth + chunkSpacing;
        int faded = Color.argb(Color.alpha(waveColor) * 80 / 255, Color.red(waveColor), Color.green(waveColor), Color.blue(waveColor));
        for (int i = 0; i < values.length; i++) {
            float x = left + i * step;
            if (x + chunkWidth > getWidth() - getPaddingRight()) {
                break;
            }
            float h = minChunkHeight + Math.max(0, maxHeight - minChunkHeight) * values[i] * expansion;
            float centerY = top + available / 2f;
            rect.set(x, centerY - h / 2f, x + chunkWidth, centerY + h / 2f);
            paint.setColor(x + chunkWidth / 2f <= progressX ? waveColor : faded);
            canvas.drawRoundRect(rect, chunkRadius, chunkRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float touched = width > 0 ? clamp((event.getX() - getPaddingLeft()) * 100f / width) : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onProgressListener != null) {
                    onProgressListener.onStartTracking(touched);
                }
                moveByUser(touched);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    moveByUser(touched);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    moveByUser(touched);
                    if (onProgressListener != null) {
                        onProgressListener.onStopTracking(progress);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveByUser(float value) {
        progress = value;
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, true);
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(100f, value));
    }
}
