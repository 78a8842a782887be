/*
 * Calls loadMore when a RecyclerView is scrolled so its last item is on screen, then holds off
 * until the adapter's item count grows. onScrolled reads the child count, the total item count and
 * the first visible position; the position comes from a pluggable FirstVisibleItemBehavior, which
 * defaults to the linear one. A loading flag and the last recorded total persist between scroll
 * events, and finishLoading clears the flag directly.
 */
package com.pridarix.up.jbframework;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pridarix.framework.utils.JBLog;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final String TAG = EndlessScrollListener.class.getSimpleName();
    /**
     * Total recorded at the last shrink or growth; while loading, only a total above this ends
     * loading, e.g. 20 recorded and 40 now clears the flag and records 40.
     */
    private int previousTotalItemCount;
    private boolean loading = false;

    /**
     * Must match the RecyclerView's layout manager, because each behavior casts getLayoutManager()
     * to its own type.
     */
    private FirstVisibleItemBehavior firstVisibleItemBehavior = new LinearLayoutBehavior();

    public static class LinearLayoutBehavior implements FirstVisibleItemBehavior {
        @Override
        public int getFirstVisibleItemPosition(RecyclerView list) {
            return ((LinearLayoutManager)list.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    public static class GridLayoutBehavior implements FirstVisibleItemBehavior {
        @Override
        public int getFirstVisibleItemPosition(RecyclerView list) {
            return ((GridLayoutManager)list.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    public interface FirstVisibleItemBehavior {
        public int getFirstVisibleItemPosition(RecyclerView singleRows);
    }

    public EndlessScrollListener() {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        int firstVisibleItem = firstVisibleItemBehavior.getFirstVisibleItemPosition(recyclerView);

        // A smaller total means the data was reset; start counting again from the new total.
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        // See if we're done loading yet
        if (loading) {
            // Only a larger total ends loading; a same-size total keeps it set.
            if (totalItemCount > previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }

        // Fires when the first visible position plus the on-screen child count reaches the total,
        // e.g. first 12 plus 8 visible against 20 items gives 20 <= 20.
        if (!loading && (totalItemCount <= (visibleItemCount + firstVisibleItem))) {
            JBLog.debug(TAG, "Hit the bottom, load some more!");
            loading = true;
            loadMore();
        }
    }

    /**
     * Called right after loading is set, so later scroll events skip it until loading clears.
     */
    public abstract void loadMore();

    public void finishLoading() {
        loading = false;
    }

    public void setFirstVisibleItemBehavior(FirstVisibleItemBehavior firstVisibleItemBehavior) {
        this.firstVisibleItemBehavior = firstVisibleItemBehavior;
    }
}
