package au.jallemex.customer.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

/**
 * How many items of a grid layout fit side by side across the screen.
 */
public class ColumnQty {

    private final Context context;
    private final int layoutId;

    public ColumnQty(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * The screen width divided by the item's measured width; at least one column.
     */
    public int calculateNoOfColumns() {
        View item = LayoutInflater.from(context).inflate(layoutId, null);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int itemWidth = item.getMeasuredWidth();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (itemWidth <= 0)
            return 1;
        return Math.max(1, displayMetrics.widthPixels / itemWidth);
    }
}
