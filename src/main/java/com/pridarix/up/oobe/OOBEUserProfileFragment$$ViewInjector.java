/*
 * Binds OOBEUserProfileFragment's view fields and click handlers to a layout through ButterKnife.
 * inject looks up fourteen views by resource id, casts each one to its field's type and stores it
 * on the target. It then attaches debounced click listeners to four section views, which call the
 * fragment's gender, height, weight and birthday handlers. reset nulls the same fourteen fields so
 * the fragment no longer holds those views, but the click listeners stay attached to the views.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class OOBEUserProfileFragment$$ViewInjector<T extends com.pridarix.up.oobe.OOBEUserProfileFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.mW, "field 'genderIcon'"), R.id.mW, "field 'genderIcon'");
    target.genderIcon = (ImageView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.mZ, "field 'genderValue'"), R.id.mZ, "field 'genderValue'");
    target.genderValue = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.mX, "field 'genderLabel'"), R.id.mX, "field 'genderLabel'");
    target.genderLabel = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.oy, "field 'heightIcon'"), R.id.oy, "field 'heightIcon'");
    target.heightIcon = (ImageView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.oB, "field 'heightValue'"), R.id.oB, "field 'heightValue'");
    target.heightValue = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.oz, "field 'heightLabel'"), R.id.oz, "field 'heightLabel'");
    target.heightLabel = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.adl, "field 'weightIcon'"), R.id.adl, "field 'weightIcon'");
    target.weightIcon = (ImageView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.adq, "field 'weightValue'"), R.id.adq, "field 'weightValue'");
    target.weightValue = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.adm, "field 'weightLabel'"), R.id.adm, "field 'weightLabel'");
    target.weightLabel = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.dp, "field 'birthdateIcon'"), R.id.dp, "field 'birthdateIcon'");
    target.birthdateIcon = (FrameLayout) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.do__2, "field 'birthdateIconDay'"), R.id.do__2, "field 'birthdateIconDay'");
    target.birthdateIconDay = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.dq, "field 'birthdateIconMonth'"), R.id.dq, "field 'birthdateIconMonth'");
    target.birthdateIconMonth = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.ds, "field 'birthdateValue'"), R.id.ds, "field 'birthdateValue'");
    target.birthdateValue = (TextView) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.dr, "field 'birthdateLabel'"), R.id.dr, "field 'birthdateLabel'");
    target.birthdateLabel = (TextView) view;
    ((View)finder.findRequiredView(source, R.id.mY, "method 'onGenderSectionClicked'"))
        .setOnClickListener(new DebouncingOnClickListener() {
          // The clickable ids (mY, oA, adp, dt) differ from the field ids above, so each handler
          // is bound to its own section view rather than to the icon or text inside it.
          // DebouncingOnClickListener drops repeated taps that come in quick succession, so a fast
          // double tap opens only one dialog.
          @Override public void doClick(View v) {
            target.onGenderSectionClicked();
          }
        });
    ((View)finder.findRequiredView(source, R.id.oA, "method 'onHeightSectionClicked'"))
        .setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View v) {
            target.onHeightSectionClicked();
          }
        });
    ((View)finder.findRequiredView(source, R.id.adp, "method 'onWeightClicked'"))
        .setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View v) {
            target.onWeightClicked();
          }
        });
    ((View)finder.findRequiredView(source, R.id.dt, "method 'onBirthdaySectionSelected'"))
        .setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View v) {
            target.onBirthdaySectionSelected();
          }
        });
  }

  /**
   * Clears every field that inject set, so the fragment does not keep the old view hierarchy
   * alive. The click listeners are not removed. After reset, the fragment must not touch these
   * fields until inject runs again.
   */
  @Override public void reset(T target) {
    target.genderIcon = null;
    target.genderValue = null;
    target.genderLabel = null;
    target.heightIcon = null;
    target.heightValue = null;
    target.heightLabel = null;
    target.weightIcon = null;
    target.weightValue = null;
    target.weightLabel = null;
    target.birthdateIcon = null;
    target.birthdateIconDay = null;
    target.birthdateIconMonth = null;
    target.birthdateValue = null;
    target.birthdateLabel = null;
  }
}
