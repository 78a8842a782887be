package com.pridarix.up.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to detect total scrolling for various items layouts in a {@link RecyclerView}.
 */
public abstract class OnTotalScrolledListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;

    /**
     * Last seen height for each adapter position, filled in as items become first visible.
     */
    private List<Integer> itemHeights = new ArrayList<>();

    /**
     * Constructs an {@link RecyclerView.OnScrollListener}
     *
     * @param layoutManager the layout manager of the observed list
     */
    public OnTotalScrolledListener(final LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Should be overridden by a subclass to implement the logic for a total scrolled event.
     *
     * @param recyclerView   the scrolled view
     * @param dx             the horizontal scroll amount
     * @param dy             the vertical scroll amount
     * @param scrolledPixels the total scrolled distance
     */
    public abstract void onTotalScrolled(RecyclerView recyclerView, int dx, int dy, float scrolledPixels);

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

        final View firstVisibleView = recyclerView.getChildAt(0);

        if (firstVisibleView != null) {
            // A position past the end of the cache is appended after placeholders for the skipped
            // positions, so the index always lines up with the adapter position.
            if (itemHeights.size() < firstVisiblePosition + 1) {
                while (itemHeights.size() < firstVisiblePosition) {
                    itemHeights.add(null);
                }
                itemHeights.add(firstVisibleView.getHeight());
            } else {
                itemHeights.set(firstVisiblePosition, firstVisibleView.getHeight());
            }

            int totalScrolledPixels = 0;

            // Offset is the heights of all items above the first visible one, plus how far that
            // item is scrolled off the top. With heights 100 and 150 and the third item's top at
            // -30, the offset is 280.
            for (int i = 0; i < firstVisiblePosition; i++) {

                if (i >= itemHeights.size() || itemHeights.get(i) == null) {
                    // A height above is not known yet, so no total can be given and no callback is
                    // made.
                    return;
                }

                totalScrolledPixels += itemHeights.get(i);
            }

            totalScrolledPixels += -(firstVisibleView.getTop());

            onTotalScrolled(recyclerView, dx, dy, totalScrolledPixels);
        } else {
            // An empty list is reported as scrolled 0.
            onTotalScrolled(recyclerView, dx, dy, 0);
        }
    }
}
