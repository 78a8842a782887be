package com.pridarix.up.utils;

import android.widget.AbsListView;

/**
 * Listener for infinite scrolling of a view
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 10;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    /**
     * The threshold is how many items may remain past the visible ones before the next page is
     * requested. The listener starts in the loading state, so it waits for the first data instead
     * of asking for it.
     */
    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no implementation
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // If the total item count dropped, assume the list was invalidated;
        // if it dropped to zero, go back to the initial loading state
        if (totalItemCount < previousTotalItemCount) {
            // Only the count is lowered; the page number is kept unless reset is called.
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        //
        if (! loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // For example, with 50 items, 8 visible and the first visible at 32: 50 - 8 = 42 and
            // 32 + 10 = 42, so the next page loads. The initial data counts as page 1, so the
            // first request is for page 2.
            onLoadMore(currentPage + 1, totalItemCount);
            // This blocks repeat requests for the same page until totalItemCount grows.
            loading = true;
        }
    }

    /**
     * Will reset the listener as if it were just launched.
     */
    public void reset() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    /**
     * page is one more than the number of loads seen so far, so it starts at 2.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
