/*
 * Binds a DuelHistoryTextViewHolder's title and subtitle views on top of the time view bound by
 * the parent injector.
 */
package com.pridarix.up.duel.detail;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelHistoryTextViewHolder$$ViewInjector<T extends com.pridarix.up.duel.detail.DuelHistoryTextViewHolder> extends com.pridarix.up.duel.detail.DuelHistoryTimeViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // Running the parent first binds mTimeText; reset likewise clears the parent's field before
    // its own.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.Rc, "field 'mText'");
    target.mText = finder.castView(view, R.id.Rc, "field 'mText'");
    view = finder.findRequiredView(source, R.id.Po, "field 'mSubText'");
    target.mSubText = finder.castView(view, R.id.Po, "field 'mSubText'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.mText = null;
    target.mSubText = null;
  }
}
