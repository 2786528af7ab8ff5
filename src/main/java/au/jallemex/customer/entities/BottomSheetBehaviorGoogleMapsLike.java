package au.jallemex.customer.entities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet for a CoordinatorLayout that rests at three heights: collapsed (only the peek
 * height shows), the anchor point (a middle height) and expanded (the whole sheet, up to the top of
 * the parent). States: 1 dragging, 2 settling, 3 anchor point, 4 expanded, 5 collapsed.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends CoordinatorLayout.Behavior<V> {

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int oldState, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    private static final int STATE_ANCHOR_POINT = 3;
    private static final int STATE_EXPANDED = 4;
    private static final int STATE_COLLAPSED = 5;

    private int mPeekHeight;
    private int mAnchorHeight;
    private int mState = STATE_ANCHOR_POINT;
    private boolean mHeightScroll;

    private int mParentHeight;
    private int mMinOffset;
    private int mMaxOffset;

    private ViewDragHelper mViewDragHelper;
    private View mChild;
    private boolean mIgnoreEvents;
    private boolean mNestedScrolled;
    private int mLastNestedScrollDy;

    private final List<BottomSheetCallback> mCallbacks = new ArrayList<>();

    public BottomSheetBehaviorGoogleMapsLike(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPeekHeight = Math.round(64 * density);
        mAnchorHeight = Math.round(350 * density);
    }

    /**
     * The behavior of a child of a CoordinatorLayout; one is set on it when the layout gave none.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof BottomSheetBehaviorGoogleMapsLike)) {
            lp.setBehavior(new BottomSheetBehaviorGoogleMapsLike<V>(view.getContext(), null));
        }
        return (BottomSheetBehaviorGoogleMapsLike<V>) lp.getBehavior();
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * True when the sheet is at least as tall as its parent, so when expanded it fills the parent
     * and its content scrolls.
     */
    public boolean ismHeightScroll() {
        return mHeightScroll;
    }

    public void setPeekHeight(int peekHeight) {
        mPeekHeight = Math.max(0, peekHeight);
        if (mChild != null) {
            updateOffsets(mChild);
            if (mState == STATE_COLLAPSED) {
                moveTo(mChild, STATE_COLLAPSED, false);
            }
        }
    }

    /**
     * Sets how much of the sheet shows at the anchor point, in pixels from the bottom of the
     * parent.
     */
    public void setAnchorPoint(int anchorHeight, boolean animate) {
        mAnchorHeight = Math.max(0, anchorHeight);
        if (mChild != null) {
            updateOffsets(mChild);
            if (mState == STATE_ANCHOR_POINT) {
                moveTo(mChild, STATE_ANCHOR_POINT, animate);
            }
        }
    }

    /**
     * Moves the sheet to 3 (anchor point), 4 (expanded) or 5 (collapsed).
     */
    public void setState(int state) {
        if (state != STATE_ANCHOR_POINT && state != STATE_EXPANDED && state != STATE_COLLAPSED) {
            throw new IllegalArgumentException("Illegal state argument: " + state);
        }
        if (mChild == null) {
            mState = state;
            return;
        }
        moveTo(mChild, state, true);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        if (ViewCompat.getFitsSystemWindows(parent) && !ViewCompat.getFitsSystemWindows(child)) {
            child.setFitsSystemWindows(true);
        }
        parent.onLayoutChild(child, layoutDirection);
        mChild = child;
        mParentHeight = parent.getHeight();
        updateOffsets(child);

        int offset;
        if (mState == STATE_DRAGGING || mState == STATE_SETTLING) {
            offset = Math.max(mMinOffset, Math.min(child.getTop(), mMaxOffset));
        } else {
            offset = getOffsetForState(mState);
        }
        ViewCompat.offsetTopAndBottom(child, offset - child.getTop());

        if (mViewDragHelper == null) {
            mViewDragHelper = ViewDragHelper.create(parent, mDragCallback);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || mViewDragHelper == null) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIgnoreEvents = !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean ignore = mIgnoreEvents;
            mIgnoreEvents = false;
            if (ignore) {
                return false;
            }
        }
        return !mIgnoreEvents && mViewDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || mViewDragHelper == null) {
            return false;
        }
        if (mIgnoreEvents) {
            return false;
        }
        mViewDragHelper.processTouchEvent(event);
        return parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())
                || mViewDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild,
                                       @NonNull View target, int axes, int type) {
        mLastNestedScrollDy = 0;
        mNestedScrolled = false;
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        int currentTop = child.getTop();
        int newTop = currentTop - dy;
        if (dy > 0) {
            // Scrolling up: the sheet rises before its content scrolls.
            if (newTop < mMinOffset) {
                consumed[1] = currentTop - mMinOffset;
            } else {
                consumed[1] = dy;
            }
        } else if (dy < 0 && !target.canScrollVertically(-1)) {
            // Scrolling down with the content at its top: the sheet goes down.
            if (newTop > mMaxOffset) {
                consumed[1] = currentTop - mMaxOffset;
            } else {
                consumed[1] = dy;
            }
        }
        if (consumed[1] != 0) {
            ViewCompat.offsetTopAndBottom(child, -consumed[1]);
            setStateInternal(STATE_DRAGGING);
            dispatchOnSlide(child);
            mNestedScrolled = true;
        }
        mLastNestedScrollDy = dy;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int type) {
        if (!mNestedScrolled) {
            return;
        }
        mNestedScrolled = false;
        int target1;
        if (mLastNestedScrollDy > 0) {
            target1 = nextStateUp(child.getTop());
        } else if (mLastNestedScrollDy < 0) {
            target1 = nextStateDown(child.getTop());
        } else {
            target1 = nearestState(child.getTop());
        }
        moveTo(child, target1, true);
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                    float velocityX, float velocityY) {
        return mState != STATE_EXPANDED && child.getTop() > mMinOffset;
    }

    private void updateOffsets(View child) {
        if (mParentHeight == 0) {
            return;
        }
        int childHeight = child.getHeight();
        mHeightScroll = childHeight >= mParentHeight;
        mMinOffset = Math.max(0, mParentHeight - childHeight);
        mMaxOffset = Math.max(mMinOffset, mParentHeight - mPeekHeight);
    }

    private int getAnchorOffset() {
        return Math.max(mMinOffset, Math.min(mParentHeight - mAnchorHeight, mMaxOffset));
    }

    private int getOffsetForState(int state) {
        switch (state) {
            case STATE_EXPANDED:
                return mMinOffset;
            case STATE_COLLAPSED:
                return mMaxOffset;
            default:
                return getAnchorOffset();
        }
    }

    private int nextStateUp(int top) {
        return top > getAnchorOffset() ? STATE_ANCHOR_POINT : STATE_EXPANDED;
    }

    private int nextStateDown(int top) {
        return top < getAnchorOffset() ? STATE_ANCHOR_POINT : STATE_COLLAPSED;
    }

    private int nearestState(int top) {
        int[] states = {STATE_EXPANDED, STATE_ANCHOR_POINT, STATE_COLLAPSED};
        int best = STATE_ANCHOR_POINT;
        int bestDistance = Integer.MAX_VALUE;
        for (int state : states) {
            int distance = Math.abs(top - getOffsetForState(state));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = state;
            }
        }
        return best;
    }

    private void moveTo(View child, int state, boolean animate) {
        int top = getOffsetForState(state);
        if (animate && mViewDragHelper != null && mViewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            setStateInternal(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, new SettleRunnable(child, state));
        } else {
            if (mViewDragHelper != null) {
                mViewDragHelper.abort();
            }
            ViewCompat.offsetTopAndBottom(child, top - child.getTop());
            dispatchOnSlide(child);
            setStateInternal(state);
        }
    }

    private void setStateInternal(int state) {
        if (mState == state) {
            return;
        }
        int oldState = mState;
        mState = state;
        if (mChild != null) {
            for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
                callback.onStateChanged(mChild, oldState, state);
            }
        }
    }

    /**
     * 0 when collapsed, 1 when expanded.
     */
    private void dispatchOnSlide(View child) {
        int range = mMaxOffset - mMinOffset;
        float slideOffset = range == 0 ? 1f : (float) (mMaxOffset - child.getTop()) / range;
        for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onSlide(child, slideOffset);
        }
    }

    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == mChild && mState != STATE_DRAGGING;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            dispatchOnSlide(changedView);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int state;
            if (yvel < 0) {
                state = nextStateUp(releasedChild.getTop());
            } else if (yvel > 0) {
                state = nextStateDown(releasedChild.getTop());
            } else {
                state = nearestState(releasedChild.getTop());
            }
            int top = getOffsetForState(state);
            if (mViewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
                setStateInternal(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, state));
            } else {
                setStateInternal(state);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return Math.max(mMinOffset, Math.min(top, mMaxOffset));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return mMaxOffset - mMinOffset;
        }
    };

    private class SettleRunnable implements Runnable {
        private final View mView;
        private final int mTargetState;

        SettleRunnable(View view, int targetState) {
            mView = view;
            mTargetState = targetState;
        }

        @Override
        public void run() {
            if (mViewDragHelper != null && mViewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(mView, this);
            } else {
                setStateInternal(mTargetState);
            }
        }
    }
}
