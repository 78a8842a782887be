/*
 * Binds header DA and subtext DK of PairingFailedFragment to mHeader and mSubtext, and sends
 * clicks on ep to onTroubleshootClicked. reset nulls the two fields so the fragment does not keep
 * its old views.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class PairingFailedFragment$$ViewInjector<T extends PairingFailedFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each findRequiredView fails with the quoted description when its id is missing from the
        // layout.
        view = finder.findRequiredView(source, R.id.DA, "field 'mHeader'");
        target.mHeader = finder.castView(view, R.id.DA, "field 'mHeader'");
        view = finder.findRequiredView(source, R.id.DK, "field 'mSubtext'");
        target.mSubtext = finder.castView(view, R.id.DK, "field 'mSubtext'");
        view = finder.findRequiredView(source, R.id.ep, "method 'onTroubleshootClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onTroubleshootClicked();
            }
        });
    }

    @Override public void reset(T target) {
        target.mHeader = null;
        target.mSubtext = null;
    }
}
