package au.jallemex.app.interfaces;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Endless scrolling toward the end of a list: when the last row comes into view, onLoadMore is
 * called with the next page number (1 for the first call, as page one is loaded by the screen
 * itself). loading stays true until the list has grown, so one page is asked for at a time; a
 * screen whose request failed sets it back to false to be asked again.
 */
public abstract class IEndlessLastRecyclerView extends RecyclerView.OnScrollListener {

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean pageRequested = false;
    public boolean loading = true;

    private RecyclerView.LayoutManager mLayoutManager;

    public IEndlessLastRecyclerView(RecyclerView.LayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }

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

        if (!loading && totalItemCount > 0 && lastVisibleItemPosition >= totalItemCount - 1) {
            pageRequested = true;
            onLoadMore(currentPage + 1, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * Forgets the pages counted so far, for a list that is loaded again from its first page.
     */
    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
        pageRequested = false;
        loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
