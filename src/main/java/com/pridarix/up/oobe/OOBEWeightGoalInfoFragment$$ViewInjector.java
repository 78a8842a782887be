/*
 * Binds the header and subtext views of the weight-goal info screen and sends clicks on the
 * set-goal view to onSetWeightGoalClicked. The debouncing listener drops rapid repeat clicks.
 * reset clears only the two fields and leaves the click listener on its view.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class OOBEWeightGoalInfoFragment$$ViewInjector<T extends OOBEWeightGoalInfoFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        target.mHeaderText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.DA, "field 'mHeaderText'"), R.id.DA, "field 'mHeaderText'");
        target.mSubtext = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.DK, "field 'mSubtext'"), R.id.DK, "field 'mSubtext'");
        ((View) finder.findRequiredView(source, R.id.DI, "method 'onSetWeightGoalClicked'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSetWeightGoalClicked();
            }
        });
    }

    @Override
    public void reset(T target) {
        target.mHeaderText = null;
        target.mSubtext = null;
    }
}
