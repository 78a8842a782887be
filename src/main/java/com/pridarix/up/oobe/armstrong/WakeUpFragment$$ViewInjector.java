/*
 * Binds WakeUpFragment's six view fields by id. The four image views are cast to ImageView, and
 * the two sections stay plain Views. It also attaches a debounced click to a view that has no
 * field, calling onWhatNowClicked. reset nulls those six fields.
 */
package com.pridarix.up.oobe.armstrong;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class WakeUpFragment$$ViewInjector<T extends WakeUpFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // The field is declared as a plain View, so no castView check is needed.
    target.mBandFingerSection = (View) finder.findRequiredView(source, R.id.ct, "field 'mBandFingerSection'");
    target.mBandView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.rW, "field 'mBandView'"), R.id.rW, "field 'mBandView'");
    target.mFingerView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.sr, "field 'mFingerView'"), R.id.sr, "field 'mFingerView'");
    target.mStarImageView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.wa, "field 'mStarImageView'"), R.id.wa, "field 'mStarImageView'");
    target.mBandShadow = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.rX, "field 'mBandShadow'"), R.id.rX, "field 'mBandShadow'");
    target.mNoLightsSection = (View) finder.findRequiredView(source, R.id.Ci, "field 'mNoLightsSection'");
    View view;
    // This view is looked up only to attach the listener; no field stores it, so reset has nothing
    // to clear for it.
    view = (View) finder.findRequiredView(source, R.id.WW, "method 'onWhatNowClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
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
    target.mNoLightsSection = null;
  }
}
