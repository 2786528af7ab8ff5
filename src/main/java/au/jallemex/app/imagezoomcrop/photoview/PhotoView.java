/*
 * A zoomable, draggable image view that keeps its drawable over a rectangle from an
 * IGetImageBounds listener and can cut the bitmap region under that rectangle. Pinch and double
 * tap go through zoomTo, and drags change the translation directly. Both then reach applyMatrix,
 * which clamps mScale/mTranslateX/mTranslateY against the bounds and builds the image matrix.
 * getCroppedImage inverts that same scale-then-translate mapping. Set the listener before the
 * drawable, so the fitting minimum scale is measured against the crop window rather than the whole
 * view.
 */
package au.jallemex.app.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user moves with a drag and zooms with a pinch or a double tap (minimum, medium,
 * maximum scale in turn). The image always covers the bounds its listener gives (the crop window),
 * so getCroppedImage always has image under the whole window.
 */
public class PhotoView extends AppCompatImageView {

    /**
     * When null, or when it returns an empty rect, getBounds falls back to the view size, then to
     * the display size.
     */
    private IGetImageBounds mImageBoundsListener;

    /**
     * Lower limit for clampScale; setMinimumScaleToFit replaces it whenever a drawable is set
     * without an explicit scale.
     */
    private float mMinScale = 1f;
    private float mMediumScale = 2f;
    private float mMaxScale = 3f;

    private float mScale = 1f;
    private float mTranslateX;
    private float mTranslateY;
    /**
     * Once setScale has run, later drawables keep mScale instead of jumping to the fitting
     * minimum.
     */
    private boolean mScaleSet = false;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without MATRIX scale type, the matrix passed in applyMatrix would not be used for
        // drawing.
        super.setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to deliver scroll and double-tap
                // events for the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // subtracting moves the image with the finger.
                mTranslateX -= distanceX;
                mTranslateY -= distanceY;
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target;
                // The 0.01 tolerance treats a scale just under a step as that step: at 1.999 with
                // medium 2 the tap goes to max. Taps cycle min, medium, max, then back to min.
                if (mScale < mMediumScale - 0.01f) {
                    target = mMediumScale;
                } else if (mScale < mMaxScale - 0.01f) {
                    target = mMaxScale;
                } else {
                    target = mMinScale;
                }
                zoomTo(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setImageBoundsListener(IGetImageBounds listener) {
        mImageBoundsListener = listener;
    }

    /**
     * Sets and returns the smallest scale at which the drawable still covers the image bounds.
     */
    public float setMinimumScaleToFit(Drawable drawable) {
        Rect bounds = getBounds();
        int width = drawable != null ? drawable.getIntrinsicWidth() : 0;
        int height = drawable != null ? drawable.getIntrinsicHeight() : 0;
        if (width <= 0 || height <= 0 || bounds.width() <= 0 || bounds.height() <= 0) {
            mMinScale = 1f;
        } else {
            // Example: bounds 300x300 and a 600x400 drawable give max(0.5, 0.75) = 0.75, so the
            // image becomes 450x300 and spans the bounds in both directions.
            mMinScale = Math.max(bounds.width() / (float) width, bounds.height() / (float) height);
        }
        return mMinScale;
    }

    public void setMaximumScale(float maximumScale) {
        mMaxScale = maximumScale;
    }

    public void setMediumScale(float mediumScale) {
        mMediumScale = mediumScale;
    }

    /**
     * Zooms to the scale with the image centred on the image bounds.
     */
    public void setScale(float scale) {
        mScale = clampScale(scale);
        mScaleSet = true;
        centerOnBounds();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The detectors are assigned only after the superclass constructor returns, so a drawable
        // set from inside that constructor is just passed to super.
        if (mScaleDetector == null) {
            return;
        }
        if (!mScaleSet) {
            mScale = clampScale(setMinimumScaleToFit(drawable));
        }
        centerOnBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerOnBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleDetector.onTouchEvent(event);
        // The gesture detector is called before the || so it sees every event, even one the scale
        // detector already handled.
        handled = mGestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    /**
     * The part of the image under the image bounds, at the image's own resolution; null without
     * a bitmap.
     */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Maps drawable units to bitmap pixels when they differ; a 1200 px bitmap with intrinsic
        // width 600 gives 2.
        float toBitmap = bitmap.getWidth() / (float) drawable.getIntrinsicWidth();
        Rect bounds = getBounds();

        // Inverts view = image * scale + translate. With bounds.left 100, translate -50, scale
        // 0.75 and ratio 2: (100 + 50) / 0.75 * 2 = 400.
        int left = Math.round((bounds.left - mTranslateX) / mScale * toBitmap);
        int top = Math.round((bounds.top - mTranslateY) / mScale * toBitmap);
        int right = Math.round((bounds.right - mTranslateX) / mScale * toBitmap);
        int bottom = Math.round((bounds.bottom - mTranslateY) / mScale * toBitmap);

        // Clamping keeps the rectangle inside the bitmap with at least one pixel each way, so
        // createBitmap gets a positive size.
        left = Math.max(0, Math.min(left, bitmap.getWidth() - 1));
        top = Math.max(0, Math.min(top, bitmap.getHeight() - 1));
        right = Math.max(left + 1, Math.min(right, bitmap.getWidth()));
        bottom = Math.max(top + 1, Math.min(bottom, bitmap.getHeight()));

        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * The crop window from the listener; without one, the view itself, or the screen before the
     * view is laid out.
     */
    private Rect getBounds() {
        if (mImageBoundsListener != null) {
            Rect bounds = mImageBoundsListener.getImageBounds();
            if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
                return bounds;
            }
        }
        if (getWidth() > 0 && getHeight() > 0) {
            return new Rect(0, 0, getWidth(), getHeight());
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    private float clampScale(float scale) {
        // The upper limit is max(min, max), so a max below the min cannot undercut it: min 1.5 and
        // max 1 give 1.5.
        return Math.max(mMinScale, Math.min(scale, Math.max(mMinScale, mMaxScale)));
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float newScale = clampScale(scale);
        float factor = newScale / mScale;
        // Keeps the image point under the focus fixed. With focus 200, translate 100 and scale 1
        // going to 2, the point at 100 in the image stays at 200, giving a new translate of 0.
        mTranslateX = focusX - (focusX - mTranslateX) * factor;
        mTranslateY = focusY - (focusY - mTranslateY) * factor;
        mScale = newScale;
        applyMatrix();
    }

    private void centerOnBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Rect bounds = getBounds();
        // Places the scaled image's centre on the bounds' centre; applyMatrix then clamps the
        // result.
        mTranslateX = bounds.exactCenterX() - drawable.getIntrinsicWidth() * mScale / 2f;
        mTranslateY = bounds.exactCenterY() - drawable.getIntrinsicHeight() * mScale / 2f;
        applyMatrix();
    }

    /**
     * Keeps the image over the whole image bounds, then shows it at the current scale and
     * position.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Rect bounds = getBounds();
        float width = drawable.getIntrinsicWidth() * mScale;
        float height = drawable.getIntrinsicHeight() * mScale;

        if (width >= bounds.width()) {
            // Limits the translation to [bounds.right - width, bounds.left], so no gap opens
            // inside the bounds. With bounds 100..400 and width 450, the translation stays within
            // -50..100.
            mTranslateX = Math.min(bounds.left, Math.max(mTranslateX, bounds.right - width));
        } else {
            // An image narrower than the bounds cannot cover them, so it is centred instead.
            mTranslateX = bounds.exactCenterX() - width / 2f;
        }
        if (height >= bounds.height()) {
            mTranslateY = Math.min(bounds.top, Math.max(mTranslateY, bounds.bottom - height));
        } else {
            mTranslateY = bounds.exactCenterY() - height / 2f;
        }

        // Scaling first and translating after in view pixels is the mapping that getCroppedImage
        // reverses.
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        setImageMatrix(mMatrix);
    }
}
