/*
 * Stacks its children at the same top, with the secondary layout pinned to the right edge and the
 * main layout over it. A ViewDragHelper slides the main layout between the padded left edge
 * (closed) and that edge minus the secondary layout's width (open). Touches pass through the
 * intercept and touch handlers into the helper; its callback limits the drag and picks the final
 * state on release, and computeScroll runs the settle animation. mState is the one record of open
 * or closed: onLayout places the main view from it. moveTo and onViewReleased change it and tell
 * the listener only on a real change.
 */
package au.jallemex.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A row that holds two children: the first is the secondary layout (the actions), the second is
 * the main layout drawn over it. Dragging the main layout to the left reveals the secondary layout
 * at the right edge; a drag past half its width, or a fling, opens it fully, otherwise it closes.
 */
public class SwipeRevealLayout extends ViewGroup {

    /**
     * The values ViewBinderHelper stores per item id and the listener receives.
     */
    static final int STATE_CLOSE = 0;
    static final int STATE_OPEN = 1;

    /**
     * Called after each real change of mState, whether from open, close or a finished drag.
     */
    interface DragStateChangeListener {
        void onDragStateChanged(int state);
    }

    private View mMainView;
    private View mSecondaryView;

    /**
     * Built in the constructor body, after the field initializers have already created
     * mDragHelperCallback.
     */
    private final ViewDragHelper mDragHelper;

    private boolean mLockDrag = false;
    private int mState = STATE_CLOSE;
    private DragStateChangeListener mDragStateChangeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A sensitivity of 1.0 keeps the helper's normal touch slop.
        mDragHelper = ViewDragHelper.create(this, 1.0f, mDragHelperCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With two or more children, the first two are the secondary and main views. A single
        // child becomes the main view with nothing to reveal, so getRevealWidth is 0 and dragging
        // has no range.
        if (getChildCount() >= 2) {
            mSecondaryView = getChildAt(0);
            mMainView = getChildAt(1);
        } else if (getChildCount() == 1) {
            mMainView = getChildAt(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are first measured as given, so the secondary layout's natural width is
            // known before both are re-measured to exact sizes below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        // The row's size is the largest child plus padding, limited by the parent's spec.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));

        // The main layout always fills the row, so it covers the secondary layout when closed.
        if (mMainView != null) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            mMainView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (mSecondaryView != null) {
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            // The secondary layout keeps its measured width, which is also the reveal distance,
            // and is stretched to the row's inner height.
            mSecondaryView.measure(MeasureSpec.makeMeasureSpec(mSecondaryView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        if (mSecondaryView != null) {
            // Right-aligned inside the padding. This view never moves; the main view slides off
            // it.
            mSecondaryView.layout(right - mSecondaryView.getMeasuredWidth(), top, right,
                    top + mSecondaryView.getMeasuredHeight());
        }
        if (mMainView != null) {
            // Layout re-applies the saved state, so a requestLayout after a non-animated moveTo
            // snaps the main view into place. With no padding and a 120 px secondary view, open
            // puts the main view's left edge at -120.
            int left = mState == STATE_OPEN ? getPaddingLeft() - getRevealWidth() : getPaddingLeft();
            mMainView.layout(left, top, left + mMainView.getMeasuredWidth(), top + mMainView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Locked or empty rows fall back to default ViewGroup handling, so children still get
        // their touches but nothing drags.
        if (mLockDrag || mMainView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLockDrag || mMainView == null) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, which the helper needs to
        // follow the drag.
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs each frame while a settle from smoothSlideViewTo or settleCapturedViewAt is in
        // progress, and posts another frame until the helper reports it is done.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * While locked the row can't be dragged; open and close still work.
     */
    public void setLockDrag(boolean lock) {
        mLockDrag = lock;
    }

    public void open(boolean animation) {
        moveTo(STATE_OPEN, animation);
    }

    public void close(boolean animation) {
        moveTo(STATE_CLOSE, animation);
    }

    void setDragStateChangeListener(DragStateChangeListener listener) {
        mDragStateChangeListener = listener;
    }

    private void moveTo(int state, boolean animation) {
        // changed is taken before mState is overwritten, so the listener fires only on a real
        // switch.
        boolean changed = mState != state;
        mState = state;
        if (mMainView != null) {
            int left = state == STATE_OPEN ? getPaddingLeft() - getRevealWidth() : getPaddingLeft();
            // Animation needs real positions from a finished layout. Otherwise any running settle
            // is stopped and onLayout places the view from mState.
            if (animation && isLaidOut()) {
                // Keeps the current top, so only the horizontal position moves.
                mDragHelper.smoothSlideViewTo(mMainView, left, mMainView.getTop());
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                mDragHelper.abort();
                requestLayout();
            }
        }
        if (changed && mDragStateChangeListener != null) {
            mDragStateChangeListener.onDragStateChanged(state);
        }
    }

    private int getRevealWidth() {
        return mSecondaryView != null ? mSecondaryView.getMeasuredWidth() : 0;
    }

    private final ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the main view can be grabbed, and never while the drag is locked.
            return !mLockDrag && child == mMainView;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper start a horizontal drag. With no secondary view
            // this is 0.
            return getRevealWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - getRevealWidth();
            int max = getPaddingLeft();
            // Clamps between the open and closed positions: with left padding 0 and a reveal of
            // 120, a drag to -200 stops at -120 and one to 30 stops at 0.
            return Math.max(min, Math.min(left, max));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The vertical position stays at the current top.
            return child.getTop();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // How far the main view has moved left of its closed position.
            int revealed = getPaddingLeft() - releasedChild.getLeft();
            boolean open;
            // A fling faster than the helper's minimum velocity decides by direction: left opens
            // and right closes. Slower releases are decided by distance.
            if (xvel < -mDragHelper.getMinVelocity()) {
                open = true;
            } else if (xvel > mDragHelper.getMinVelocity()) {
                open = false;
            } else {
                // Opens only past half: with a reveal of 120, more than 60 px showing opens, and
                // exactly 60 closes.
                open = revealed > getRevealWidth() / 2;
            }
            int state = open ? STATE_OPEN : STATE_CLOSE;
            boolean changed = mState != state;
            mState = state;
            int left = open ? getPaddingLeft() - getRevealWidth() : getPaddingLeft();
            // Settles from wherever the drag ended; computeScroll drives the remaining frames.
            mDragHelper.settleCapturedViewAt(left, releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
            if (changed && mDragStateChangeListener != null) {
                mDragStateChangeListener.onDragStateChanged(state);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING) {
                // Once a drag has started, the parent is asked not to intercept the rest of the
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    };
}
