/*
 * Binds the six view fields of the pottier WakeUpFragment by id, casting the four ImageViews and
 * assigning the two plain Views directly. Taps on R.id.WW go to onWhatNowClicked through a
 * debouncing listener, and reset nulls all six fields.
 */
package com.pridarix.up.oobe.pottier;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class WakeUpFragment$$ViewInjector<T extends WakeUpFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so the layout must contain all seven ids, including the clickable
    // R.id.WW, or inject throws.
    view = finder.findRequiredView(source, R.id.ct, "field 'mBandFingerSection'");
    target.mBandFingerSection = view;
    view = finder.findRequiredView(source, R.id.rW, "field 'mBandView'");
    target.mBandView = finder.castView(view, R.id.rW, "field 'mBandView'");
    view = finder.findRequiredView(source, R.id.sr, "field 'mFingerView'");
    target.mFingerView = finder.castView(view, R.id.sr, "field 'mFingerView'");
    view = finder.findRequiredView(source, R.id.wa, "field 'mStarImageView'");
    target.mStarImageView = finder.castView(view, R.id.wa, "field 'mStarImageView'");
    view = finder.findRequiredView(source, R.id.rX, "field 'mBandShadow'");
    target.mBandShadow = finder.castView(view, R.id.rX, "field 'mBandShadow'");
    view = finder.findRequiredView(source, R.id.Ci, "field 'mNoLightsSection'");
    target.mNoLightsSection = view;
    view = finder.findRequiredView(source, R.id.WW, "method 'onWhatNowClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onWhatNowClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mBandFingerSection = null;
    target.mBandView = null;
    target.mFingerView = null;
    target.mStarImageView = null;
    target.mBandShadow = null;
    // Clearing mNoLightsSection lets the fragment's delayed runnable skip its animation once the
    // view is gone.
    target.mNoLightsSection = null;
  }
}
