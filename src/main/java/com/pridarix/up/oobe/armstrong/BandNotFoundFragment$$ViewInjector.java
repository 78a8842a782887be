/*
 * Gives the required R.id.aaE view in a BandNotFoundFragment layout a debounced click listener
 * that calls openSupportPage. No fields are bound, so reset has nothing to clear.
 */
package com.pridarix.up.oobe.armstrong;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class BandNotFoundFragment$$ViewInjector<T extends BandNotFoundFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.aaE, "method 'onGetSupportClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.openSupportPage();
            }
        });
    }

    @Override public void reset(T target) {
    }
}
