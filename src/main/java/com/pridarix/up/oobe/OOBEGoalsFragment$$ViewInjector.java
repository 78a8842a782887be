/*
 * Binds the goals fragment's view fields to views in the inflated layout, and unbinds them. inject
 * looks up each resource id in source, casts the view to the field's type and assigns it. reset
 * sets the same nine fields back to null so the fragment holds no stale views.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;
import com.pridarix.up.ui.GoalSliderExpView;
import com.pridarix.up.ui.GoalSliderView;

public class OOBEGoalsFragment$$ViewInjector<T extends OOBEGoalsFragment> implements ButterKnife.Injector<T>
{

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source)
    {
        // findRequiredView fails with the quoted field description when the id is absent. castView
        // also checks that the found view has the expected widget type.
        target.mStepsGoalText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Oa, "field 'mStepsGoalText'"), R.id.Oa, "field 'mStepsGoalText'");
        // This field stays a plain View, so it needs no cast check.
        target.mStepsGoalDefault = (View) finder.findRequiredView(source, R.id.Ob, "field 'mStepsGoalDefault'");
        target.mSleepHourMinuteDisplayText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.oM, "field 'mSleepHourMinuteDisplayText'"), R.id.oM, "field 'mSleepHourMinuteDisplayText'");
        target.mSleepSlider = (GoalSliderView) finder.castView((View) finder.findRequiredView(source, R.id.LF, "field 'mSleepSlider'"), R.id.LF, "field 'mSleepSlider'");
        target.mMoveSlider = (GoalSliderView) finder.castView((View) finder.findRequiredView(source, R.id.Bw, "field 'mMoveSlider'"), R.id.Bw, "field 'mMoveSlider'");
        target.mSleepSliderExp = (GoalSliderExpView) finder.castView((View) finder.findRequiredView(source, R.id.LG, "field 'mSleepSliderExp'"), R.id.LG, "field 'mSleepSliderExp'");
        target.mMoveSliderExp = (GoalSliderExpView) finder.castView((View) finder.findRequiredView(source, R.id.Bx, "field 'mMoveSliderExp'"), R.id.Bx, "field 'mMoveSliderExp'");
        target.sleepGoalContent = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.LE, "field 'sleepGoalContent'"), R.id.LE, "field 'sleepGoalContent'");
        target.moveGoalContent = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Bv, "field 'moveGoalContent'"), R.id.Bv, "field 'moveGoalContent'");
    }

    @Override
    public void reset(T target)
    {
        // Must clear exactly the fields that inject assigns, so a field added there also needs a
        // line here.
        target.mStepsGoalText = null;
        target.mStepsGoalDefault = null;
        target.mSleepHourMinuteDisplayText = null;
        target.mSleepSlider = null;
        target.mMoveSlider = null;
        target.mSleepSliderExp = null;
        target.mMoveSliderExp = null;
        target.sleepGoalContent = null;
        target.moveGoalContent = null;
    }
}
