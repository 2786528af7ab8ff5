package au.jallemex.app.entities;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager for lists nested in the rows of another list (the replies of a message),
 * whose data can change while a layout is running: the inconsistency that RecyclerView then
 * reports is logged instead of crashing the screen, and the next layout shows the new data.
 */
public class CustomWrapLinearLayoutManager extends LinearLayoutManager {

    public CustomWrapLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("CustomWrapLayoutManager", "Inconsistency detected", e);
        }
    }
}
