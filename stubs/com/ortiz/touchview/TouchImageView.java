// Stand-in for com.ortiz.touchview.TouchImageView (TouchImageView, not served by any registry): an image view
// that fits its image and lets the user pinch to zoom, drag the zoomed image and double-tap to zoom in or out.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 3f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private float zoom = 1f;
    private float transX;
    private float transY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The zoom changes in one step, to 2 from the fitted size or back to 1 when
                // already zoomed, while the library animates a double-tap zoom over several
                // frames.
                zoomBy(zoom > 1f ? 1f / zoom : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }

            // There is no onFling here, so the image stops the moment the finger lifts, while the
            // library keeps a flung image moving and slowing down.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                transX -= distanceX;
                transY -= distanceY;
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    /**
     * Any size change, rotation included, drops the zoom back to 1, and no instance state is
     * saved, while the library saves its zoom in the view's instance state and restores it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        zoom = 1f;
        transX = 0f;
        transY = 0f;
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        transX = focusX - (focusX - transX) * factor;
        transY = focusY - (focusY - transY) * factor;
        zoom = target;
        applyMatrix();
    }

    /**
     * Fits the image in the view (centred), then applies the zoom and keeps the zoomed image
     * covering the view where it is larger than the view.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        RectF fitted = new RectF(src);
        baseMatrix.mapRect(fitted);
        float width = fitted.width() * zoom;
        float height = fitted.height() * zoom;
        float left = fitted.left * zoom + transX;
        float top = fitted.top * zoom + transY;
        if (width <= getWidth()) {
            left = (getWidth() - width) / 2f;
        } else {
            left = Math.min(0f, Math.max(getWidth() - width, left));
        }
        if (height <= getHeight()) {
            top = (getHeight() - height) / 2f;
        } else {
            top = Math.min(0f, Math.max(getHeight() - height, top));
        }
        transX = left - fitted.left * zoom;
        transY = top - fitted.top * zoom;
        drawMatrix.set(baseMatrix);
        drawMatrix.postScale(zoom, zoom);
        drawMatrix.postTranslate(transX, transY);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (zoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }
}
