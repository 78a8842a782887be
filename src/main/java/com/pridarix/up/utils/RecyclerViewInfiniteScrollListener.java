/*
 * Scroll listener that asks a subclass for the next page when a LinearLayoutManager list nears its
 * end, using the item count to tell when a requested page has arrived. onScrolled alternates
 * between a loading state, which is cleared once the item count grows, and an idle state, which
 * fires onLoadMore and goes back to loading; resetPagination restarts that cycle.
 */
package com.pridarix.up.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class RecyclerViewInfiniteScrollListener extends RecyclerView.OnScrollListener {

    private static final String LOG_TAG = "RecyclerViewInfiniteScrollListener";

    private int visibleThreshold = 10; // The minimum amount of items to have below your current scroll position before loading more.
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    /**
     * @param layoutManager should be the LinearLayoutManager instance!
     */
    public RecyclerViewInfiniteScrollListener(int visibleThreshold, LinearLayoutManager layoutManager) {
        this.visibleThreshold = visibleThreshold;
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * Restores currentPage and loading to their initial values.
     */
    public void resetPagination() {
        previousTotalItemCount = 0;
        currentPage = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int totalItemCount = layoutManager.getItemCount();

        int visibleItemCount = view.getChildCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Starts with loading true and a previous count of 0, so the first scroll over loaded
        // items ends loading and counts as page 1; the first request then asks for page 2.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // Fires when at most visibleThreshold rows lie below the first visible one: with 50 items,
        // 10 visible and a threshold of 10, that happens once the first visible position reaches
        // 30.
        if (!loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    /**
     * Lets the caller reopen or block triggering; otherwise loading stays true until the item
     * count grows past the last recorded total.
     */
    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

}
