package au.jallemex.customer.customeviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the booking and quote wizards; the page transformers in the transformer package
 * can be set on it.
 */
public class UltraViewPager extends ViewPager {

    public enum ScrollMode {
        HORIZONTAL
    }

    public UltraViewPager(Context context) {
        super(context);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * HORIZONTAL, the only mode, is how a ViewPager scrolls, so there is nothing to change.
     */
    public void setScrollMode(ScrollMode scrollMode) {
    }
}
