/*
 * Binds each view field of DuelAchievementActivity to its view in a source object and later clears
 * it. inject looks up all thirteen ids through the ButterKnife finder and casts each view to its
 * field's type. reset sets the same thirteen fields back to null. The finder decides how source is
 * searched, so this class only pairs ids with fields.
 */
package com.pridarix.up.duel.management;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelAchievementActivity$$ViewInjector<T extends DuelAchievementActivity>
		implements ButterKnife.Injector<T> {
	/**
	 * findRequiredView fails with the given field description when an id is absent, so the layout
	 * must contain every id listed here. A field is never left null after inject returns.
	 */
	@Override
	public void inject(final ButterKnife.Finder finder, final T target,
			Object source) {
		// The two trophy fields are plain View, so they are assigned without the castView type
		// check the other fields go through.
		target.mShieldTrophy = (View) finder.findRequiredView(source,
				R.id.Lh, "field 'mShieldTrophy'");
		target.mShieldTrophyDisabled = (View) finder.findRequiredView(source,
				R.id.Li, "field 'mShieldTrophyDisabled'");
		// castView checks that the found view really is a TextView and reports the field name if
		// it is not.
		target.mWinsDashes = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.aec, "field 'mWinsDashes'"),
				R.id.aec, "field 'mWinsDashes'");
		target.mWins = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.aeb, "field 'mWins'"), R.id.aeb,
				"field 'mWins'");
		target.mTotal = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.Si, "field 'mTotal'"), R.id.Si,
				"field 'mTotal'");
		target.mWinsSection = (LinearLayout) finder.castView(
				(View) finder.findRequiredView(source, R.id.aed, "field 'mWinsSection'"),
				R.id.aed, "field 'mWinsSection'");
		target.mAvgDashes = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.cf, "field 'mAvgDashes'"),
				R.id.cf, "field 'mAvgDashes'");
		target.mAvgSteps = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.cg, "field 'mAvgSteps'"),
				R.id.cg, "field 'mAvgSteps'");
		target.mTwentyFourBest = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.abD, "field 'mTwentyFourBest'"),
				R.id.abD, "field 'mTwentyFourBest'");
		target.mThreeDayBest = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.Rz, "field 'mThreeDayBest'"),
				R.id.Rz, "field 'mThreeDayBest'");
		target.mOneWeekBest = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.Ds, "field 'mOneWeekBest'"),
				R.id.Ds, "field 'mOneWeekBest'");
		target.mCurrentStreak = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.gJ, "field 'mCurrentStreak'"),
				R.id.gJ, "field 'mCurrentStreak'");
		target.mLongestStreak = (TextView) finder.castView(
				(View) finder.findRequiredView(source, R.id.yr, "field 'mLongestStreak'"),
				R.id.yr, "field 'mLongestStreak'");
	}

	/**
	 * Drops every reference inject set, so the target no longer holds its views. Any use of these
	 * fields after this sees null until inject runs again.
	 */
	@Override
	public void reset(T target) {
		target.mShieldTrophy = null;
		target.mShieldTrophyDisabled = null;
		target.mWinsDashes = null;
		target.mWins = null;
		target.mTotal = null;
		target.mWinsSection = null;
		target.mAvgDashes = null;
		target.mAvgSteps = null;
		target.mTwentyFourBest = null;
		target.mThreeDayBest = null;
		target.mOneWeekBest = null;
		target.mCurrentStreak = null;
		target.mLongestStreak = null;
	}
}
