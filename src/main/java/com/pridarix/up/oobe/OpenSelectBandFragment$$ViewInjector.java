/*
 * Binds clicks for OpenSelectBandFragment: inject looks up two required views in the source and
 * sends their clicks to onThorpeSelected and onBandlessSelected on the target.
 */
package com.pridarix.up.oobe;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

/**
 * Connects the two click handlers; reset is empty because no fields are injected.
 */
public class OpenSelectBandFragment$$ViewInjector<T extends OpenSelectBandFragment> implements ButterKnife.Injector<T>
{
    /**
     * findRequiredView throws if either id is missing from the layout. The target is captured
     * final, so each listener always calls the fragment it was bound to.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        ((View) finder.findRequiredView(source, R.id.AD, "method 'onThorpeSelected'")).setOnClickListener(new DebouncingOnClickListener()
        {
            // DebouncingOnClickListener drops a second click that arrives before the first has
            // been handled, so a double tap does not open two wizard steps.
            @Override public void doClick(View view)
            {
                target.onThorpeSelected(view);
            }

        });
        ((View) finder.findRequiredView(source, R.id.AG, "method 'onBandlessSelected'")).setOnClickListener(new DebouncingOnClickListener()
        {
            @Override public void doClick(View view)
            {
                target.onBandlessSelected(view);
            }

        });
    }

    @Override public void reset(T target)
    {
    }
}
