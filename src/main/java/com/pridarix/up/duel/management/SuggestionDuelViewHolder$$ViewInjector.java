/*
 * Binds the accept button of a suggestion row onto a SuggestionDuelViewHolder after the parent
 * injector binds the shared row views, and clears that reference on reset.
 */
package com.pridarix.up.duel.management;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class SuggestionDuelViewHolder$$ViewInjector<T extends SuggestionDuelViewHolder> extends DuelViewHolder$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);
    View view;
    view = (View) finder.findRequiredView(source, R.id.fW, "field 'mAcceptButton'");
    target.mAcceptButton = view;
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.mAcceptButton = null;
  }
}
