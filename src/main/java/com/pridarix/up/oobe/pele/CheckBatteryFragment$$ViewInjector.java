/*
 * Connects clicks on view ne to CheckBatteryFragment.onGetSupportClick. No field is bound, so
 * reset has nothing to clear.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class CheckBatteryFragment$$ViewInjector<T extends CheckBatteryFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ne, "method 'onGetSupportClick'");
        // Debouncing stops a quick double tap from opening the support page twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onGetSupportClick();
            }
        });
    }

    @Override public void reset(T target) {
    }
}
