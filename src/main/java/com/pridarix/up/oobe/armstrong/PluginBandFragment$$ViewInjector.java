/*
 * Binds PluginBandFragment's view fields by id through ButterKnife's Finder, casting each to the
 * widget type its field declares. It also gives the "what now" text a debounced click that calls
 * the fragment's onWhatNowClicked. reset nulls the same ten fields, so the fragment keeps no view
 * references after its views are torn down. inject must run before the fragment reads any of these
 * fields.
 */
package com.pridarix.up.oobe.armstrong;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class PluginBandFragment$$ViewInjector<T extends PluginBandFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView looks the id up in source and fails if it is absent; the quoted text names
    // the field in that error. castView then checks that the view matches the field's type.
    target.ivBandCapped = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.vq, "field 'ivBandCapped'"), R.id.vq, "field 'ivBandCapped'");
    target.ivBandCap = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.vp, "field 'ivBandCap'"), R.id.vp, "field 'ivBandCap'");
    target.ivBandPlugged = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.vt, "field 'ivBandPlugged'"), R.id.vt, "field 'ivBandPlugged'");
    target.ivPhone = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.vR, "field 'ivPhone'"), R.id.vR, "field 'ivPhone'");
    target.tvMakeUpHeadline = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.aaN, "field 'tvMakeUpHeadline'"), R.id.aaN, "field 'tvMakeUpHeadline'");
    target.unlockBandLyout = (RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.yv, "field 'unlockBandLyout'"), R.id.yv, "field 'unlockBandLyout'");
    target.progressLyout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.GD, "field 'progressLyout'"), R.id.GD, "field 'progressLyout'");
    target.unlockSuccessLyout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.abM, "field 'unlockSuccessLyout'"), R.id.abM, "field 'unlockSuccessLyout'");
    View view;
    // A single lookup feeds both the field and the click listener, so the description names both.
    view = (View) finder.findRequiredView(source, R.id.Zo, "field 'tvBndNotPluggedWhtNow' and method 'onWhatNowClicked'");
    target.tvBndNotPluggedWhtNow = (TextView) finder.castView(view, R.id.Zo, "field 'tvBndNotPluggedWhtNow'");
    // The debouncing listener drops taps that arrive in quick succession, so a fast double tap
    // calls onWhatNowClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onWhatNowClicked();
      }
    });
    target.tvBndNotPlugged = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Yq, "field 'tvBndNotPlugged'"), R.id.Yq, "field 'tvBndNotPlugged'");
  }

  /**
   * Clears every field that inject set, including tvBndNotPluggedWhtNow; the click listener stays
   * attached to its view.
   */
  @Override public void reset(T target) {
    target.ivBandCapped = null;
    target.ivBandCap = null;
    target.ivBandPlugged = null;
    target.ivPhone = null;
    target.tvMakeUpHeadline = null;
    target.unlockBandLyout = null;
    target.progressLyout = null;
    target.unlockSuccessLyout = null;
    target.tvBndNotPluggedWhtNow = null;
    target.tvBndNotPlugged = null;
  }
}
