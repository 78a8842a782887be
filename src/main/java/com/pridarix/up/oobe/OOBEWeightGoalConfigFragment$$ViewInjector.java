/*
 * Binds the seven view fields of the weight-goal config fragment to views looked up by resource id
 * in the given source, and sets them back to null on reset. inject must run before the fragment
 * uses any of these fields. findRequiredView fails instead of returning null when an id is
 * missing, so a layout without one of these views stops binding at that line.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;
import com.pridarix.up.ui.WeightGoalSliderView;

public class OOBEWeightGoalConfigFragment$$ViewInjector<T extends OOBEWeightGoalConfigFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // Each binding first looks the view up and then casts it. The quoted text names the field,
        // so a failed lookup or cast reports which binding broke.
        target.mWeightGoalSlider = (WeightGoalSliderView) finder.castView((View) finder.findRequiredView(source, R.id.adj, "field 'mWeightGoalSlider'"), R.id.adj, "field 'mWeightGoalSlider'");
        target.mEditGoalWeightCopyText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.iP, "field 'mEditGoalWeightCopyText'"), R.id.iP, "field 'mEditGoalWeightCopyText'");
        target.mEditGoalWeightTypeText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.iR, "field 'mEditGoalWeightTypeText'"), R.id.iR, "field 'mEditGoalWeightTypeText'");
        target.mEditGoalNumberText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.adq, "field 'mEditGoalNumberText'"), R.id.adq, "field 'mEditGoalNumberText'");
        target.mWeightLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.adm, "field 'mWeightLabel'"), R.id.adm, "field 'mWeightLabel'");
        target.mHealthyRangeLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.np, "field 'mHealthyRangeLabel'"), R.id.np, "field 'mHealthyRangeLabel'");
        target.mCurrentWeightLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.gK, "field 'mCurrentWeightLabel'"), R.id.gK, "field 'mCurrentWeightLabel'");
    }

    @Override
    public void reset(T target) {
        // Once reset has run, none of these fields may be used until inject runs again, because
        // every reference is now null.
        target.mWeightGoalSlider = null;
        target.mEditGoalWeightCopyText = null;
        target.mEditGoalWeightTypeText = null;
        target.mEditGoalNumberText = null;
        target.mWeightLabel = null;
        target.mHealthyRangeLabel = null;
        target.mCurrentWeightLabel = null;
    }
}
