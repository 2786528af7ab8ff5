package au.jallemex.customer.entities;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet like the one in Google Maps: besides collapsed (peek height shown) and expanded
 * (full height) it stops at an anchor point, a given height above the bottom. It is set on the
 * sheet with app:layout_behavior and does the dragging, flinging and nested scrolling through the
 * Material BottomSheetBehavior, whose half-expanded state serves as the anchor point. Its states
 * are numbered as the booking screens read them: 1 dragging, 2 settling, 3 anchor point,
 * 4 expanded, 5 collapsed, 6 hidden.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_ANCHOR_POINT = 3;
    public static final int STATE_EXPANDED = 4;
    public static final int STATE_COLLAPSED = 5;
    public static final int STATE_HIDDEN = 6;

    /**
     * Told when the sheet moves, and when it reaches a new state, with the state it left.
     */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int oldState, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }

    private final BottomSheetBehavior<V> behavior;
    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private int anchorPoint;
    private int parentHeight;
    private int lastState;
    private boolean mHeightScroll;
    private V sheet;

    public BottomSheetBehaviorGoogleMapsLike(Context context, AttributeSet attrs) {
        behavior = new BottomSheetBehavior<>(context, attrs);
        // The half-expanded state, which is the anchor point here, exists only when the sheet is
        // not fitted to its contents.
        behavior.setFitToContents(false);
        behavior.setHideable(false);
        lastState = toState(behavior.getState());
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                int state = toState(newState);
                int oldState = lastState;
                lastState = state;
                for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                    callback.onStateChanged(bottomSheet, oldState, state);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                    callback.onSlide(bottomSheet, slideOffset);
                }
            }
        });
    }

    /**
     * The behavior of a view inside a CoordinatorLayout whose layout_behavior is this class.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof BottomSheetBehaviorGoogleMapsLike)) {
            throw new IllegalArgumentException("The view is not associated with BottomSheetBehaviorGoogleMapsLike");
        }
        return (BottomSheetBehaviorGoogleMapsLike<V>) behavior;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public int getState() {
        return toState(behavior.getState());
    }

    /**
     * Moves the sheet to STATE_ANCHOR_POINT, STATE_EXPANDED or STATE_COLLAPSED (STATE_HIDDEN is
     * ignored, the sheet cannot be hidden); before the first layout the state is kept until then.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_ANCHOR_POINT:
                behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                break;
            case STATE_EXPANDED:
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case STATE_COLLAPSED:
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
        // Before the first layout the state is only stored and no callback reports it.
        if (sheet == null) {
            lastState = getState();
        }
    }

    public void setPeekHeight(int peekHeight) {
        behavior.setPeekHeight(peekHeight);
    }

    /**
     * Sets how far above the bottom the sheet stops at the anchor point, in pixels. With
     * moveSheet the sheet is laid out again at once, so a sheet resting at the anchor point moves
     * to the new one; otherwise the new anchor point is used from the next layout on.
     */
    public void setAnchorPoint(int anchorPoint, boolean moveSheet) {
        this.anchorPoint = anchorPoint;
        applyAnchorPoint();
        if (moveSheet && sheet != null) {
            sheet.requestLayout();
        }
    }

    /**
     * True when the sheet is at least as high as its parent, so at full height it covers the whole
     * screen and its content scrolls.
     */
    public boolean ismHeightScroll() {
        return mHeightScroll;
    }

    private void applyAnchorPoint() {
        if (anchorPoint > 0 && parentHeight > 0) {
            float ratio = (float) anchorPoint / parentHeight;
            // The Material behavior takes the anchor point as a share of the parent's height,
            // strictly between 0 and 1.
            behavior.setHalfExpandedRatio(Math.max(0.01f, Math.min(0.99f, ratio)));
        }
    }

    private static int toState(int bottomSheetState) {
        switch (bottomSheetState) {
            case BottomSheetBehavior.STATE_DRAGGING:
                return STATE_DRAGGING;
            case BottomSheetBehavior.STATE_SETTLING:
                return STATE_SETTLING;
            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                return STATE_ANCHOR_POINT;
            case BottomSheetBehavior.STATE_EXPANDED:
                return STATE_EXPANDED;
            case BottomSheetBehavior.STATE_HIDDEN:
                return STATE_HIDDEN;
            default:
                return STATE_COLLAPSED;
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        sheet = child;
        parentHeight = parent.getHeight();
        applyAnchorPoint();
        boolean handled = behavior.onLayoutChild(parent, child, layoutDirection);
        mHeightScroll = child.getHeight() >= parentHeight;
        return handled;
    }

    @Override
    public void onAttachedToLayoutParams(@NonNull CoordinatorLayout.LayoutParams params) {
        behavior.onAttachedToLayoutParams(params);
    }

    @Override
    public void onDetachedFromLayoutParams() {
        behavior.onDetachedFromLayoutParams();
    }

    @Override
    public Parcelable onSaveInstanceState(@NonNull CoordinatorLayout parent, @NonNull V child) {
        return behavior.onSaveInstanceState(parent, child);
    }

    @Override
    public void onRestoreInstanceState(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull Parcelable state) {
        behavior.onRestoreInstanceState(parent, child, state);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return behavior.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return behavior.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return behavior.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        behavior.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        behavior.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int type) {
        behavior.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, float velocityX, float velocityY) {
        return behavior.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
