/*
 * Binds PairingFailedFragment's header and subtext TextViews by id and routes taps on R.id.ep to
 * onTroubleshootClicked through a debouncing listener; reset clears both fields.
 */
package com.pridarix.up.oobe.pottier;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class PairingFailedFragment$$ViewInjector<T extends PairingFailedFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView checks the found view against the TextView field type and reports the field name if
    // it does not match.
    view = finder.findRequiredView(source, R.id.DA, "field 'mHeader'");
    target.mHeader = finder.castView(view, R.id.DA, "field 'mHeader'");
    view = finder.findRequiredView(source, R.id.DK, "field 'mSubtext'");
    target.mSubtext = finder.castView(view, R.id.DK, "field 'mSubtext'");
    view = finder.findRequiredView(source, R.id.ep, "method 'onTroubleshootClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.onTroubleshootClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mHeader = null;
    target.mSubtext = null;
  }
}
