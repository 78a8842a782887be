/*
 * Binds the ten child views of a MealVeggiesView (three clickable rows, their icons and labels,
 * plus a title) to the target's fields and clears them again. Each id is looked up in source as a
 * required view and cast to the field's type; reset sets every field back to null.
 */
package com.pridarix.up.eat;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class MealVeggiesView$$ViewInjector<T extends MealVeggiesView> implements ButterKnife.Injector<T> {

  /**
   * A missing id or a view of the wrong type fails here with a message naming the field given in
   * the string.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.zZ, "field 'mealVeggiesNone'");
    target.mealVeggiesNone = finder.castView(view, R.id.zZ, "field 'mealVeggiesNone'");
    view = finder.findRequiredView(source, R.id.Ab, "field 'mealVeggiesSome'");
    target.mealVeggiesSome = finder.castView(view, R.id.Ab, "field 'mealVeggiesSome'");
    view = finder.findRequiredView(source, R.id.zX, "field 'mealVeggiesMost'");
    target.mealVeggiesMost = finder.castView(view, R.id.zX, "field 'mealVeggiesMost'");
    view = finder.findRequiredView(source, R.id.Aa, "field 'mealVeggiesNoneIcon'");
    target.mealVeggiesNoneIcon = finder.castView(view, R.id.Aa, "field 'mealVeggiesNoneIcon'");
    view = finder.findRequiredView(source, R.id.Ac, "field 'mealVeggiesSomeIcon'");
    target.mealVeggiesSomeIcon = finder.castView(view, R.id.Ac, "field 'mealVeggiesSomeIcon'");
    view = finder.findRequiredView(source, R.id.zY, "field 'mealVeggiesMostIcon'");
    target.mealVeggiesMostIcon = finder.castView(view, R.id.zY, "field 'mealVeggiesMostIcon'");
    // The title is bound like the others but is not one of the clickable rows; MealVeggiesView
    // only changes its text.
    view = finder.findRequiredView(source, R.id.Ad, "field 'mealVeggiesTitle'");
    target.mealVeggiesTitle = finder.castView(view, R.id.Ad, "field 'mealVeggiesTitle'");
    view = finder.findRequiredView(source, R.id.YP, "field 'mealVeggiesNoneLabel'");
    target.mealVeggiesNoneLabel = finder.castView(view, R.id.YP, "field 'mealVeggiesNoneLabel'");
    view = finder.findRequiredView(source, R.id.YQ, "field 'mealVeggiesSomeLabel'");
    target.mealVeggiesSomeLabel = finder.castView(view, R.id.YQ, "field 'mealVeggiesSomeLabel'");
    view = finder.findRequiredView(source, R.id.YO, "field 'mealVeggiesMostLabel'");
    target.mealVeggiesMostLabel = finder.castView(view, R.id.YO, "field 'mealVeggiesMostLabel'");
  }

  /**
   * After this, MealVeggiesView methods that touch these fields would throw until inject runs
   * again.
   */
  @Override public void reset(T target) {
    target.mealVeggiesNone = null;
    target.mealVeggiesSome = null;
    target.mealVeggiesMost = null;
    target.mealVeggiesNoneIcon = null;
    target.mealVeggiesSomeIcon = null;
    target.mealVeggiesMostIcon = null;
    target.mealVeggiesTitle = null;
    target.mealVeggiesNoneLabel = null;
    target.mealVeggiesSomeLabel = null;
    target.mealVeggiesMostLabel = null;
  }
}
