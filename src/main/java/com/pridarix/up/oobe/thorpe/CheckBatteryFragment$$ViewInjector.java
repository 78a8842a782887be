/*
 * Sends clicks on the kc view to CheckBatteryFragment.onGetSupportClick through a debouncing
 * listener. findRequiredView throws if the layout lacks that id, and reset clears nothing because
 * no fields are bound.
 */
package com.pridarix.up.oobe.thorpe;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class CheckBatteryFragment$$ViewInjector<T extends CheckBatteryFragment> implements ButterKnife.Injector<T>
{
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        ((View) finder.findRequiredView(source, R.id.kc, "method 'onGetSupportClick'")).setOnClickListener(new DebouncingOnClickListener()
        {
            @Override public void doClick(View view)
            {
                target.onGetSupportClick();
            }

        });
    }

    @Override public void reset(T target)
    {
    }
}
