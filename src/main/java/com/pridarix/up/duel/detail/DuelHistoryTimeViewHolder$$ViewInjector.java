/*
 * Binds the time label shared by the history holders; the comment and text holders' injectors
 * extend this one and call it first.
 */
package com.pridarix.up.duel.detail;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelHistoryTimeViewHolder$$ViewInjector<T extends com.pridarix.up.duel.detail.DuelHistoryTimeViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.RB, "field 'mTimeText'");
    target.mTimeText = finder.castView(view, R.id.RB, "field 'mTimeText'");
  }

  @Override public void reset(T target) {
    target.mTimeText = null;
  }
}
