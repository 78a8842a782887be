/*
 * Injects views for LeaderboardArrayAdapter.ViewHolder. It looks up five required views by id and
 * assigns them to the holder's counter, name, score, image and layout fields. reset sets all five
 * back to null.
 */
package com.pridarix.up.teammates;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * Binds the annotated views of LeaderboardArrayAdapter.ViewHolder and clears them on reset.
 */
public class LeaderboardArrayAdapter$ViewHolder$$ViewInjector<T extends LeaderboardArrayAdapter.ViewHolder> implements ButterKnife.Injector<T> {

  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {

    // Each id matches the @InjectView id on the holder field. The "field ..." text is used by the
    // finder in its error message when the required view is missing or has the wrong type.
    target.counter = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.gi, "field 'counter'"), R.id.gi ,"field 'counter'" );

    target.name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.BI, "field 'name'"), R.id.BI ,"field 'name'" );

    target.score = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.IT, "field 'score'"), R.id.IT ,"field 'score'" );

    target.image = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.pP, "field 'image'"), R.id.pP ,"field 'image'" );

    target.layout = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.xb, "field 'layout'"), R.id.xb ,"field 'layout'" );

  }

  @Override public void reset(final T target) {

    target.counter = null;

    target.name = null;

    target.score = null;

    target.image = null;

    target.layout = null;

  }
}
