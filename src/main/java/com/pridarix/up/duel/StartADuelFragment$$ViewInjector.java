/*
 * Binds StartADuelFragment's view fields and click handlers to views found in a root: inject looks
 * up each id, casts it to the field's type and wires four click targets through debouncing
 * listeners, while reset clears the view fields. findRequiredView throws when an id is absent and
 * castView throws when the view has another type, each naming the field or method in its message.
 */
package com.pridarix.up.duel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class StartADuelFragment$$ViewInjector<T extends com.pridarix.up.duel.StartADuelFragment> implements ButterKnife.Injector<T> {
  /**
   * source is the root handed to the finder; every lookup here is required, so one missing view
   * makes the whole inject fail.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mOpponentName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.EP, "field 'mOpponentName'"), R.id.EP, "field 'mOpponentName'");
    target.mPickFriendSubText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.EO, "field 'mPickFriendSubText'"), R.id.EO, "field 'mPickFriendSubText'");
    target.mOpponentImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.is, "field 'mOpponentImage'"), R.id.is, "field 'mOpponentImage'");
    target.mDuelDuration = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.ik, "field 'mDuelDuration'"), R.id.ik, "field 'mDuelDuration'");
    target.mDuelType = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.ir, "field 'mDuelType'"), R.id.ir, "field 'mDuelType'");
    target.mDuelName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.im, "field 'mDuelName'"), R.id.im, "field 'mDuelName'");
    target.mPrivacyText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Gd, "field 'mPrivacyText'"), R.id.Gd, "field 'mPrivacyText'");
    // One lookup serves both the field and the click handler, so the same view is cast and given a
    // listener.
    View view = (View) finder.findRequiredView(source, R.id.KE, "field 'mSendDuelButton' and method 'onClickSendDuel'");
    target.mSendDuelButton = (TextView) finder.castView(view, R.id.KE, "field 'mSendDuelButton'");
    // DebouncingOnClickListener drops further clicks that arrive before the current one has been
    // processed, which keeps a quick double tap from running onClickSendDuel twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickSendDuel();
      }
    });
    target.mPrivacySection = (ViewGroup) finder.castView((View) finder.findRequiredView(source, R.id.Gb, "field 'mPrivacySection'"), R.id.Gb, "field 'mPrivacySection'");
    target.mPrivacySubtext = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Gc, "field 'mPrivacySubtext'"), R.id.Gc, "field 'mPrivacySubtext'");
    ((View) finder.findRequiredView(source, R.id.EN, "method 'onClickPickFriend'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickPickFriend();
      }
    });
    ((View) finder.findRequiredView(source, R.id.fm, "method 'onClickChooseADuel'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickChooseADuel();
      }
    });
    ((View) finder.findRequiredView(source, R.id.fQ, "method 'onClickCompleteRules'")).setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onClickCompleteRules();
      }
    });
  }

  /**
   * Only the ten view fields are nulled; the click listeners stay set on the views.
   */
  @Override public void reset(T target) {
    target.mOpponentName = null;
    target.mPickFriendSubText = null;
    target.mOpponentImage = null;
    target.mDuelDuration = null;
    target.mDuelType = null;
    target.mDuelName = null;
    target.mPrivacyText = null;
    target.mSendDuelButton = null;
    target.mPrivacySection = null;
    target.mPrivacySubtext = null;
  }
}
