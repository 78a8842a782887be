/*
 * Wires the duel management screen's views into a DuelManagementFragment. inject looks up each
 * required view in source through the finder and stores five of them in the fragment's fields. It
 * also attaches debounced click listeners that call four of the fragment's handler methods, and
 * reset clears the stored fields again. The description string passed with each lookup names the
 * field or method that the view serves.
 */
package com.pridarix.up.duel.management;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class DuelManagementFragment$$ViewInjector<T extends com.pridarix.up.duel.management.DuelManagementFragment>
    implements ButterKnife.Injector<T> {

    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ii, "field 'mRecyclerView'");
        target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.ii, "field 'mRecyclerView'");
        view = finder.findRequiredView(source, R.id.PD, "field 'mSwipeRefreshLayout'");
        target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.PD, "field 'mSwipeRefreshLayout'");
        view = finder.findRequiredView(source, R.id.jz, "field 'mErrorScreen'");
        target.mErrorScreen = view;
        view = finder.findRequiredView(source, R.id.fv, "field 'mColdStart'");
        target.mColdStart = view;
        // This view is both stored as a field and given a click handler, because the fragment
        // keeps the cold-start create button to enable and disable it during a refresh.
        view = finder.findRequiredView(source, R.id.fw, "field 'mCreateADuelButton' and method 'onClickColdStartCreateDuel'");
        target.mCreateADuelButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickColdStartCreateDuel();
            }
        });
        // The remaining three views only get click handlers and are kept in no field, so reset has
        // nothing to clear for them.
        view = finder.findRequiredView(source, R.id.gn, "method 'onClickCreateDuel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCreateDuel();
            }
        });
        view = finder.findRequiredView(source, R.id.fQ, "method 'onClickCompleteRules'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCompleteRules();
            }
        });
        view = finder.findRequiredView(source, R.id.Hu, "method 'refreshOnClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.refreshOnClick();
            }
        });
    }

    /**
     * Nulls exactly the five fields that inject assigned and leaves the click listeners on the
     * views untouched.
     */
    @Override
    public void reset(T target) {
        target.mRecyclerView = null;
        target.mSwipeRefreshLayout = null;
        target.mErrorScreen = null;
        target.mColdStart = null;
        target.mCreateADuelButton = null;
    }
}
