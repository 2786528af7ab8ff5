package au.jallemex.app.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.MapView;

/**
 * A MapView that reports every touch to a listener before the map handles it, so a screen can
 * stop its scrolling parent or pull-to-refresh from taking the drag away from the map.
 */
public class WorkAroundMapView extends MapView {

    private View.OnTouchListener mOnMovedListener;

    public WorkAroundMapView(Context context) {
        super(context);
    }

    public WorkAroundMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkAroundMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMovedListener(View.OnTouchListener listener) {
        mOnMovedListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mOnMovedListener != null && mOnMovedListener.onTouch(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
