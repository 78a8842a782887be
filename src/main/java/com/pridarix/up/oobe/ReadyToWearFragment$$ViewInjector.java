/*
 * Fills the four view fields of ReadyToWearFragment from its inflated layout, and clears them
 * again in reset.
 */
package com.pridarix.up.oobe;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * Binds the hero image, subtext, help link and play icon of ReadyToWearFragment.
 */
public class ReadyToWearFragment$$ViewInjector<T extends ReadyToWearFragment> implements ButterKnife.Injector<T> {
    /**
     * findRequiredView throws when an id is absent from the layout, so a missing view fails at
     * binding rather than later as a null field.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.mHeroImage = finder.castView(finder.findRequiredView(source, R.id.rW, "field 'mHeroImage'"), R.id.rW, "field 'mHeroImage'");
        target.mSubtext = finder.castView(finder.findRequiredView(source, R.id.DK, "field 'mSubtext'"), R.id.DK, "field 'mSubtext'");
        target.mShowMeLink = finder.castView(finder.findRequiredView(source, R.id.aci, "field 'mShowMeLink'"), R.id.aci, "field 'mShowMeLink'");
        target.mVideoPlay = finder.castView(finder.findRequiredView(source, R.id.vF, "field 'mVideoPlay'"), R.id.vF, "field 'mVideoPlay'");
    }

    /**
     * Nulling the fields stops the fragment from holding views after its layout is gone.
     */
    @Override public void reset(T target) {
        target.mHeroImage = null;
        target.mSubtext = null;
        target.mShowMeLink = null;
        target.mVideoPlay = null;
    }
}
