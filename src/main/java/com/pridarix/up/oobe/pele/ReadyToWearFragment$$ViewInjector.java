/*
 * Extends the parent screen's injector. It binds everything the parent binds, then adds the pele
 * fragment's own header and subtext and the vF click that calls onWatchVideoClick. reset clears
 * the parent's fields first and then these two.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class ReadyToWearFragment$$ViewInjector<T extends ReadyToWearFragment> extends com.pridarix.up.oobe.ReadyToWearFragment$$ViewInjector<T>  {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // The parent bindings run first, so the subclass fields and listener are added on top of
        // them.
        super.inject(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.DA, "field 'mHeader'");
        target.mHeader = finder.castView(view, R.id.DA, "field 'mHeader'");
        view = finder.findRequiredView(source, R.id.DK, "field 'mSubtext'");
        target.mSubtext = finder.castView(view, R.id.DK, "field 'mSubtext'");
        view = finder.findRequiredView(source, R.id.vF, "method 'onWatchVideoClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onWatchVideoClick();
            }
        });
    }

    @Override public void reset(T target) {
        super.reset(target);

        target.mHeader = null;
        target.mSubtext = null;
    }
}
