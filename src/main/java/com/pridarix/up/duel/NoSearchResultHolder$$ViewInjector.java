/*
 * Looks up the required description view for a search-result holder, casts it into mDescription,
 * and sets that field back to null when reset is called.
 */
package com.pridarix.up.duel;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class NoSearchResultHolder$$ViewInjector<T extends NoSearchResultHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
        target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    }

    @Override public void reset(T target) {
        target.mDescription = null;
    }
}
