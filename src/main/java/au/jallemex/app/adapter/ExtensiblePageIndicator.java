/*
 * Draws one dot per page of a ViewPager, plus an active dot that follows the pager's scroll.
 * initViewPager registers this view as the pager's page listener and takes the current page.
 * onPageScrolled then stores the page and the fraction of the drag, and onDraw turns them into a
 * rounded bar between two dot centres. onMeasure and getCenterX share one layout: dots of twice
 * the radius separated by the padding, centred inside the view's padding. Before initViewPager, or
 * with no adapter, the count is zero and nothing is drawn.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page dots for a ViewPager. The dot of the current page is drawn in the active paint; while the
 * pager is dragged it stretches towards the next page's dot and then shrinks into it.
 */
public class ExtensiblePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mActiveRect = new RectF();

    private ViewPager mViewPager;
    private int mCircleRadius;
    private int mCirclePadding;
    private int mPosition;
    private float mPositionOffset;

    public ExtensiblePageIndicator(Context context) {
        this(context, null);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtensiblePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults are 4 and 8 density-independent pixels, rounded; with density 2 that is a
        // radius of 8 and a padding of 16 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        mCircleRadius = Math.round(4 * density);
        mCirclePadding = Math.round(8 * density);
        mActivePaint.setColor(Color.DKGRAY);
        mInactivePaint.setColor(Color.LTGRAY);
    }

    /**
     * White dots for pages shown over photos: the current page opaque, the others half
     * transparent.
     */
    public void initViewWhiteCircle() {
        setActiveColor(Color.WHITE);
        setInactiveColor(Color.argb(128, 255, 255, 255));
    }

    public void initViewPager(ViewPager viewPager) {
        // The listener is taken off a previous pager so that only the newest one drives the dots.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mPosition = viewPager.getCurrentItem();
        mPositionOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the live paint, so changes made to it show on the next draw.
     */
    public Paint getActivePaint() {
        return mActivePaint;
    }

    public Paint getInactivePaint() {
        return mInactivePaint;
    }

    public void setActiveColor(int color) {
        mActivePaint.setColor(color);
        invalidate();
    }

    public void setInactiveColor(int color) {
        mInactivePaint.setColor(color);
        invalidate();
    }

    /**
     * Space between two dots, in pixels.
     */
    public void setCirclePadding(int padding) {
        mCirclePadding = padding;
        requestLayout();
        invalidate();
    }

    /**
     * Dot radius, in pixels.
     */
    public void setCircleRadius(int radius) {
        mCircleRadius = radius;
        requestLayout();
        invalidate();
    }

    private int getCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example: three pages with radius 8, padding 16 and no view padding give 3*16 + 2*16 = 80
        // pixels wide and 16 high.
        int width = getPaddingLeft() + getPaddingRight() + count * 2 * mCircleRadius + Math.max(0, count - 1) * mCirclePadding;
        int height = getPaddingTop() + getPaddingBottom() + 2 * mCircleRadius;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float getCenterX(int index, int count) {
        float total = count * 2 * mCircleRadius + Math.max(0, count - 1) * mCirclePadding;
        // Any width beyond the dots' total is split evenly on both sides; with a width of 80 the
        // centres fall at 8, 40 and 72.
        float start = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        return start + mCircleRadius + index * (2 * mCircleRadius + mCirclePadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(getCenterX(i, count), cy, mCircleRadius, mInactivePaint);
        }

        // Clamped so a stored page beyond a shrunken adapter still draws on the last dot; on the
        // last dot the target equals the start and the bar stays a circle.
        int position = Math.min(mPosition, count - 1);
        float from = getCenterX(position, count);
        float to = position + 1 < count ? getCenterX(position + 1, count) : from;
        float left;
        float right;
        // First half of the drag stretches the dot to the next one, the second half pulls its
        // back end after it.
        if (mPositionOffset < 0.5f) {
            left = from;
            right = from + (to - from) * mPositionOffset * 2f;
        } else {
            left = from + (to - from) * (mPositionOffset - 0.5f) * 2f;
            right = to;
        }
        mActiveRect.set(left - mCircleRadius, cy - mCircleRadius, right + mCircleRadius, cy + mCircleRadius);
        canvas.drawRoundRect(mActiveRect, mCircleRadius, mCircleRadius, mActivePaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // During a drag the offset is non-zero and onPageScrolled already tracks the position, so
        // the position is moved here only when the pager has settled.
        if (mPositionOffset == 0) {
            mPosition = position;
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
