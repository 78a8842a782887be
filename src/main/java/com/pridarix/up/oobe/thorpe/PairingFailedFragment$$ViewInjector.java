/*
 * Binds PairingFailedFragment's header and subtext TextViews by id and sends clicks on the df view
 * to onTroubleshootClicked. reset nulls both fields, so the fragment keeps no view references
 * afterwards.
 */
package com.pridarix.up.oobe.thorpe;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class PairingFailedFragment$$ViewInjector<T extends PairingFailedFragment> implements ButterKnife.Injector<T>
{
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        target.mHeader = (android.widget.TextView) finder.findRequiredView(source, R.id.wA, "field 'mHeader'");
        target.mSubtext = (android.widget.TextView) finder.findRequiredView(source, R.id.wM, "field 'mSubtext'");
        ((View) finder.findRequiredView(source, R.id.df, "method 'onTroubleshootClicked'")).setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onTroubleshootClicked();
            }

        });
    }

    @Override public void reset(T target)
    {
        target.mHeader = null;
        target.mSubtext = null;
    }
}
