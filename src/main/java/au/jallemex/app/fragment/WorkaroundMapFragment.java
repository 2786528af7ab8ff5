/*
 * Map fragment whose view is wrapped in a transparent frame. The frame reports each touch-down and
 * touch-up to a listener, then passes the event on to the map unchanged. If creating or wrapping
 * the map view throws, the exception is recorded and the unwrapped view, or null, is returned.
 */
package au.jallemex.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import au.jallemex.app.app.MainApplication;

import com.google.android.gms.maps.MapFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WorkaroundMapFragment extends MapFragment {

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View layout = null;

        try {
            layout = super.onCreateView(inflater, parent, savedInstanceState);

            // The wrapper holds the map view, so it sees every touch first.
            TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

            // transparent (1st) layer for touch control
            frameLayout.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), android.R.color.transparent));

            // Without a map view there is nothing to wrap, so null is returned.
            if (layout != null) {
                frameLayout.addView(layout,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                layout = frameLayout;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return layout;
    }

    /**
     * Only one listener is held, and null stops the callbacks.
     */
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // A tap calls onTouch twice, once on down and once on up. Moves and other actions do
            // not call it.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // finger up
                    if (mListener != null) {
                        mListener.onTouch();
                    }
                    break;
                default:
                    break;
            }
            // The event is always passed on, so the map still receives every gesture.
            return super.dispatchTouchEvent(event);
        }
    }
}
