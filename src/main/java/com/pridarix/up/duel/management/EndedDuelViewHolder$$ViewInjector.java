/*
 * Binds the ended-duel row's badge image and rematch button onto an EndedDuelViewHolder. The
 * parent injector first binds the shared row views. On reset both references are nulled so the
 * holder stops pointing into the layout.
 */
package com.pridarix.up.duel.management;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class EndedDuelViewHolder$$ViewInjector<T extends EndedDuelViewHolder> extends DuelViewHolder$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);
    View view;
    view = (View) finder.findRequiredView(source, R.id.cs, "field 'mBadgeImage'");
    target.mBadgeImage = finder.castView(view, R.id.cs, "field 'mBadgeImage'");
    view = (View) finder.findRequiredView(source, R.id.HC, "field 'mRematchButton'");
    target.mRematchButton = view;
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.mBadgeImage = null;
    target.mRematchButton = null;
  }
}
