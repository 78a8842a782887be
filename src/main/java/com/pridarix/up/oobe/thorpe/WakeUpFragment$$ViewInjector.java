/*
 * Looks up WakeUpFragment's seven views by id in the source, casting the image and text views to
 * their widget types. Clicks on the JD view go to onWhatNowClicked through a plain
 * OnClickListener. reset nulls the same seven fields, so the fragment keeps no view references
 * once it is reset.
 */
package com.pridarix.up.oobe.thorpe;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class WakeUpFragment$$ViewInjector<T extends WakeUpFragment> implements ButterKnife.Injector<T>
{
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source)
    {
        // mBandFingerSection and mNoLightsSection are stored as plain Views with no cast, matching
        // their View type in the fragment. A view of the wrong widget type at any cast id throws
        // ClassCastException during inject.
        target.mBandFingerSection = finder.findRequiredView(source, R.id.bw, "field 'mBandFingerSection'");
        target.mBandView = (android.widget.ImageView) finder.findRequiredView(source, R.id.nU, "field 'mBandView'");
        target.mFingerView = (android.widget.ImageView) finder.findRequiredView(source, R.id.os, "field 'mFingerView'");
        target.mStarImageView = (android.widget.ImageView) finder.findRequiredView(source, R.id.rN, "field 'mStarImageView'");
        target.mBandShadow = (android.widget.ImageView) finder.findRequiredView(source, R.id.nV, "field 'mBandShadow'");
        target.mNoLightsSection = finder.findRequiredView(source, R.id.vX, "field 'mNoLightsSection'");
        target.mSubtext = (android.widget.TextView) finder.findRequiredView(source, R.id.wM, "field 'mSubtext'");
        ((View) finder.findRequiredView(source, R.id.JD, "method 'onWhatNowClicked'")).setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                target.onWhatNowClicked();
            }

        });
    }

    @Override public void reset(T target)
    {
        target.mBandFingerSection = null;
        target.mBandView = null;
        target.mFingerView = null;
        target.mStarImageView = null;
        target.mBandShadow = null;
        target.mNoLightsSection = null;
        target.mSubtext = null;
    }
}
