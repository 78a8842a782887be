/*
 * Binds the header, the subtext and the three option images, and attaches debounced click
 * listeners to three separate clickable ids that call the lose, maintain and gain handlers. The
 * clickable views are found by ids other than the image ids, so a click can land outside the image
 * itself. reset nulls the five fields but does not remove the listeners.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class OOBEWeightGoalOptionFragment$$ViewInjector<T extends OOBEWeightGoalOptionFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        target.mHeaderText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.DA, "field 'mHeaderText'"), R.id.DA, "field 'mHeaderText'");
        target.mSubtext = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.DK, "field 'mSubtext'"), R.id.DK, "field 'mSubtext'");
        target.mLoseWeightImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.Dw, "field 'mLoseWeightImage'"), R.id.Dw, "field 'mLoseWeightImage'");
        target.mMaintainWeightImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.Dx, "field 'mMaintainWeightImage'"), R.id.Dx, "field 'mMaintainWeightImage'");
        target.mGainWeightImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.Dv, "field 'mGainWeightImage'"), R.id.Dv, "field 'mGainWeightImage'");
        ((View) finder.findRequiredView(source, R.id.ys, "method 'onLoseWeightClicked'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onLoseWeightClicked();
            }
        });
        ((View) finder.findRequiredView(source, R.id.yy, "method 'onMaintainWeightClicked'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onMaintainWeightClicked();
            }
        });
        ((View) finder.findRequiredView(source, R.id.mQ, "method 'onGainWeightClicked'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onGainWeightClicked();
            }
        });
    }

    @Override
    public void reset(T target) {
        target.mHeaderText = null;
        target.mSubtext = null;
        target.mLoseWeightImage = null;
        target.mMaintainWeightImage = null;
        target.mGainWeightImage = null;
    }
}
