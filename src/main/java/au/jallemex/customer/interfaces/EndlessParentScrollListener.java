package au.jallemex.customer.interfaces;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless scrolling for a list that sits inside a NestedScrollView and so never scrolls by itself:
 * when the scroll view reaches its bottom, onLoadMore is called with the next page number and
 * the number of rows the list holds. loading stays true until the list has grown, so one page is
 * asked for at a time; a screen whose request failed sets it back to false to be asked again.
 */
public abstract class EndlessParentScrollListener implements NestedScrollView.OnScrollChangeListener {

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean pageRequested = false;
    public boolean loading = true;

    private RecyclerView.LayoutManager mLayoutManager;

    public EndlessParentScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int totalItemCount = mLayoutManager.getItemCount();

        // The list was replaced by a shorter one: start counting again from it.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            pageRequested = false;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            if (pageRequested) {
                currentPage++;
                pageRequested = false;
            }
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        View child = v.getChildAt(v.getChildCount() - 1);
        if (child == null) {
            return;
        }
        boolean atBottom = scrollY >= child.getMeasuredHeight() - v.getMeasuredHeight();
        if (!loading && totalItemCount > 0 && atBottom && scrollY > oldScrollY) {
            pageRequested = true;
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
