/*
 * Finds the required view R.id.ih in the source and casts it to RecyclerView for
 * DuelHistoryActivity's mRecyclerView; reset nulls the field so the activity no longer holds that
 * view.
 */
package com.pridarix.up.duel;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelHistoryActivity$$ViewInjector<T extends DuelHistoryActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.ih, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.ih, "field 'mRecyclerView'");
  }

  @Override public void reset(T target) {
    target.mRecyclerView = null;
  }
}
