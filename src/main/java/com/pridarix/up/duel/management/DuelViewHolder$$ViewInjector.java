/*
 * Binds the five view fields of a DuelViewHolder from a source through the ButterKnife finder,
 * casting each to its declared type. reset clears the same five fields to null.
 */
package com.pridarix.up.duel.management;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelViewHolder$$ViewInjector<T extends DuelViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails on a missing id, so any row layout used with this holder must
        // contain all five ids. castView names the field when a view has the wrong type.
        target.mBigImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.dm, "field 'mBigImage'"), R.id.dm, "field 'mBigImage'");
        target.mTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Rc, "field 'mTextView'"), R.id.Rc, "field 'mTextView'");
        target.mSubText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.Po, "field 'mSubText'"), R.id.Po, "field 'mSubText'");
        target.mLockText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.xU, "field 'mLockText'"), R.id.xU, "field 'mLockText'");
        target.mTime = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.RB, "field 'mTime'"), R.id.RB, "field 'mTime'");
    }

    @Override
    public void reset(T target) {
        target.mBigImage = null;
        target.mTextView = null;
        target.mSubText = null;
        target.mLockText = null;
        target.mTime = null;
    }
}
