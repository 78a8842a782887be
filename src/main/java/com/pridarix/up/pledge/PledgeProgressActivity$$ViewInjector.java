/*
 * Binds the pledge progress screen's eleven views into the activity's fields and clears them
 * again, following the ButterKnife injector contract. inject looks up each id in the source and
 * casts the view to the field's type, and reset sets every field back to null.
 */
package com.pridarix.up.pledge;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * Generic over any subclass of the activity, so the same injector also fills these fields on
 * subclasses.
 */
public class PledgeProgressActivity$$ViewInjector<T extends PledgeProgressActivity> implements ButterKnife.Injector<T> {
  /**
   * Every view is required. findRequiredView fails with an error naming the field when the id is
   * absent, and castView fails the same way when the view has another type. A layout that drops or
   * retypes one of these ids therefore breaks at inject time, not later.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.mealsLoggedScrollView = (android.widget.HorizontalScrollView) finder.castView((View) finder.findRequiredView(source, R.id.Ft, "field 'mealsLoggedScrollView'"), R.id.Ft, "field 'mealsLoggedScrollView'");
    target.confettiBg = (android.widget.ImageView) finder.castView((View) finder.findRequiredView(source, R.id.NP, "field 'confettiBg'"), R.id.NP, "field 'confettiBg'");
    target.pledgeDetailLayout = (android.widget.RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.u, "field 'pledgeDetailLayout'"), R.id.u, "field 'pledgeDetailLayout'");
    target.toolbar = (android.support.v7.widget.Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.RX, "field 'toolbar'"), R.id.RX, "field 'toolbar'");
    target.pledgeTitle = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.FD, "field 'pledgeTitle'"), R.id.FD, "field 'pledgeTitle'");
    target.pledgeSubTitle = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.FB, "field 'pledgeSubTitle'"), R.id.FB, "field 'pledgeSubTitle'");
    target.mMsgTitle = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.Bo, "field 'mMsgTitle'"), R.id.Bo, "field 'mMsgTitle'");
    target.mMsgBody = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.Bm, "field 'mMsgBody'"), R.id.Bm, "field 'mMsgBody'");
    target.scheduleContent = (android.widget.LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.Fz, "field 'scheduleContent'"), R.id.Fz, "field 'scheduleContent'");
    target.successImage = (android.widget.ImageView) finder.castView((View) finder.findRequiredView(source, R.id.Ff, "field 'successImage'"), R.id.Ff, "field 'successImage'");
    target.scheduleTitle = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.Fx, "field 'scheduleTitle'"), R.id.Fx, "field 'scheduleTitle'");
  }

  /**
   * Clears the same eleven fields that inject set, so the activity stops holding the views. A
   * field added to inject needs a matching line here.
   */
  @Override public void reset(T target) {
    target.mealsLoggedScrollView = null;
    target.confettiBg = null;
    target.pledgeDetailLayout = null;
    target.toolbar = null;
    target.pledgeTitle = null;
    target.pledgeSubTitle = null;
    target.mMsgTitle = null;
    target.mMsgBody = null;
    target.scheduleContent = null;
    target.successImage = null;
    target.scheduleTitle = null;
  }
}
