/*
 * Binds the pele WakeUpFragment's four view fields to views found by id in its layout and routes
 * taps on R.id.WW to onClickNoLights; reset clears the same four fields.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class WakeUpFragment$$ViewInjector<T extends WakeUpFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field in its message, when the id is absent, so each of
    // these ids must exist in the layout.
    view = finder.findRequiredView(source, R.id.rW, "field 'mBandView'");
    target.mBandView = finder.castView(view, R.id.rW, "field 'mBandView'");
    view = finder.findRequiredView(source, R.id.sr, "field 'mFingerView'");
    target.mFingerView = finder.castView(view, R.id.sr, "field 'mFingerView'");
    view = finder.findRequiredView(source, R.id.nh, "field 'mGlow'");
    target.mGlow = finder.castView(view, R.id.nh, "field 'mGlow'");
    view = finder.findRequiredView(source, R.id.Ci, "field 'mNoLightsSection'");
    target.mNoLightsSection = view;
    view = finder.findRequiredView(source, R.id.WW, "method 'onClickNoLights'");
    // The debouncing listener drops rapid repeat taps, so a quick double tap calls onClickNoLights
    // once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onClickNoLights();
        }
      });
  }

  /**
   * Nulling the fields lets hideNoLightsRunnable's null check skip a section whose view is gone.
   */
  @Override public void reset(T target) {
    target.mBandView = null;
    target.mFingerView = null;
    target.mGlow = null;
    target.mNoLightsSection = null;
  }
}
