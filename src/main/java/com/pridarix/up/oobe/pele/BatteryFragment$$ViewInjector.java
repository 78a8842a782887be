/*
 * Binds the BatteryFragment view with id aci to mShowMeLink and routes its clicks to
 * onWatchVideoClick; reset clears the field again.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class BatteryFragment$$ViewInjector<T extends BatteryFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted description if the layout lacks this id. The
        // debouncing listener stops a rapid double tap from firing the handler twice.
        view = finder.findRequiredView(source, R.id.aci, "field 'mShowMeLink' and method 'onWatchVideoClick'");
        target.mShowMeLink = finder.castView(view, R.id.aci, "field 'mShowMeLink'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onWatchVideoClick();
            }
        });
    }

    @Override public void reset(T target) {
        target.mShowMeLink = null;
    }
}
