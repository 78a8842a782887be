package com.pridarix.up.oobe.thorpe;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * Injects the two text fields and the troubleshoot click handler.
 */
public class PairingFailedFragment$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final PairingFailedFragment target, Object source)
    {
        target.mHeader = (android.widget.TextView) finder.a(source, R.id.wA, "field 'mHeader'");
        target.mSubtext = (android.widget.TextView) finder.a(source, R.id.wM, "field 'mSubtext'");
        finder.a(source, R.id.df, "method 'onTroubleshootClicked'").setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onTroubleshootClicked();
            }

        });
    }

    public static void reset(PairingFailedFragment target)
    {
        // Clears the view fields so the fragment holds no views after reset; the click listener is
        // not removed.
        target.mHeader = null;
        target.mSubtext = null;
    }
}
