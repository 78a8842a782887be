/*
 * Binds and clears the single text view, found by R.id.Rc, of a DuelHistoryDayBoundaryViewHolder.
 */
package com.pridarix.up.duel.detail;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelHistoryDayBoundaryViewHolder$$ViewInjector<T extends com.pridarix.up.duel.detail.DuelHistoryDayBoundaryViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.Rc, "field 'mText'");
    // The holder's own constructor also assigns mText through ButterKnife.findById.
    target.mText = finder.castView(view, R.id.Rc, "field 'mText'");
  }

  @Override public void reset(T target) {
    target.mText = null;
  }
}
