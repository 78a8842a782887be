/*
 * Routes taps on the R.id.ne view to CheckBatteryFragment.onGetSupportClick through a debouncing
 * listener; the fragment has no injected fields, so reset has nothing to clear.
 */
package com.pridarix.up.oobe.pottier;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class CheckBatteryFragment$$ViewInjector<T extends CheckBatteryFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is a required lookup, so inject throws if R.id.ne is missing from the layout.
    view = finder.findRequiredView(source, R.id.ne, "method 'onGetSupportClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onGetSupportClick();
        }
      });
  }

  @Override public void reset(T target) {
  }
}
