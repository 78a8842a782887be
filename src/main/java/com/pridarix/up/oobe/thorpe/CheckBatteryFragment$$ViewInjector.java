package com.pridarix.up.oobe.thorpe;

import butterknife.ButterKnife;

/**
 * Connects one click handler; reset is empty because no fields are injected.
 */
public class CheckBatteryFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final CheckBatteryFragment target, Object source)
    {
        finder.a(source, 2131428716, "method 'onGetSupportClick'").setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onGetSupportClick();
            }

        });
    }

    public static void reset(CheckBatteryFragment target)
    {
    }
}
