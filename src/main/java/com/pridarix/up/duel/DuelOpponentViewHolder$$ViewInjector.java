/*
 * Sets and clears the four view fields of a DuelOpponentViewHolder: inject finds each required
 * view in source by id and casts the image and two name views to their widget types, naming the
 * field in any error, while mProfile stays a plain View. reset sets all four fields back to null.
 */
package com.pridarix.up.duel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelOpponentViewHolder$$ViewInjector<T extends DuelOpponentViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {

        target.mProfileImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.Gg, "field 'mProfileImage'"), R.id.Gg, "field 'mProfileImage'");

        target.mFirstName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.ll, "field 'mFirstName'"), R.id.ll, "field 'mFirstName'");

        target.mLastName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.wD, "field 'mLastName'"), R.id.wD, "field 'mLastName'");

        target.mProfile = (View) finder.findRequiredView(source, R.id.Ge, "field 'mProfile'");
    }

    @Override
    public void reset(T target) {
        target.mProfileImage = null;
        target.mFirstName = null;
        target.mLastName = null;
        target.mProfile = null;
    }
}
