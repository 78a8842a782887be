package com.pridarix.up.oobe;

import butterknife.ButterKnife;

/**
 * Connects the two click handlers using raw ids; reset is empty because no fields are injected.
 */
public class OpenSelectBandFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final OpenSelectBandFragment target, Object source)
    {
        finder.a(source, 2131428696, "method 'onThorpeSelected'").setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onThorpeSelected(view);
            }

        });
        finder.a(source, 2131428600, "method 'onBandlessSelected'").setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onBandlessSelected(view);
            }

        });
    }

    public static void reset(OpenSelectBandFragment target)
    {
    }
}
