/*
 * Binds and unbinds the comment row's views on a DuelCommentViewHolder, on top of the time-row
 * injector it extends.
 */
package com.pridarix.up.duel.detail;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelCommentViewHolder$$ViewInjector<T extends com.pridarix.up.duel.detail.DuelCommentViewHolder> extends com.pridarix.up.duel.detail.DuelHistoryTimeViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The parent injector runs first, so mTimeText is bound for the inherited time logic before
    // the comment views are.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.fO, "field 'mText'");
    target.mText = finder.castView(view, R.id.fO, "field 'mText'");
    view = finder.findRequiredView(source, R.id.hT, "field 'mDopamineView'");
    target.mDopamineView = finder.castView(view, R.id.hT, "field 'mDopamineView'");
    // mTopMargin is a plain View field, so it takes the found view without a cast.
    view = finder.findRequiredView(source, R.id.Sg, "field 'mTopMargin'");
    target.mTopMargin = view;
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.mText = null;
    target.mDopamineView = null;
    target.mTopMargin = null;
  }
}
