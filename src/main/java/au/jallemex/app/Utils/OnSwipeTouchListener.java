/*
 * Turns touch events on a view into four swipe callbacks. onTouch hands each event to a
 * GestureDetector whose listener accepts the down event. On a fling, the listener picks horizontal
 * or vertical by the larger displacement, then calls onSwipeLeft, onSwipeRight, onSwipeTop or
 * onSwipeBottom. The callbacks are empty, so a subclass overrides the ones it needs.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector consumed the event. Every down event counts as consumed,
        // because onDown returns true.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum displacement in pixels and minimum fling speed in pixels per second. Both must
         * be exceeded for a swipe to fire, except on the null-start path.
         */
        private static final int SWIPE_THRESHOLD = 10;
        private static final int SWIPE_VELOCITY_THRESHOLD = 10;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true accepts the down event, so later events reach the gesture detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY, diffX;

                if (e1 != null) {
                    diffY = e2.getY() - e1.getY();
                    diffX = e2.getX() - e1.getX();
                } else {
                    // No start event: mark the fling as vertical and keep only its direction
                    if (velocityY >= 0) {
                        diffY = -1;
                        velocityY = 1;
                    } else {
                        diffY = -1;
                        velocityY = -1;
                    }
                    diffX = 0;
                }


                // Equal displacement on both axes counts as vertical. For example, dx 30 and dy
                // -30 go to the vertical branch, where an upward velocity calls onSwipeTop.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    // These checks read the markers set above when e1 was null. A real fling with
                    // exactly diffY -1 and velocityY of exactly plus or minus 1 would also match
                    // them.
                    if (diffY == -1 && velocityY == -1) {
                        onSwipeTop();
                    } else if (diffY == -1 && velocityY == 1) {
                        onSwipeBottom();
                    } else {
                        if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            // Bottom needs downward movement and downward speed together. Any
                            // other mix falls to onSwipeTop, for example diffY 40 with velocityY
                            // -200.
                            if (diffY > 0 && velocityY > 0) {
                                onSwipeBottom();
                            } else {
                                onSwipeTop();
                            }
                        }
                    }
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returning false reports the fling as not consumed, even after a callback has run.
            return false;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
