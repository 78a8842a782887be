/*
 * Binds the nine portion views of a MealPortionView by id for ButterKnife and clears them again.
 * inject looks up each view in the source, requires it to exist, casts it to the field's type and
 * stores it on the target. reset sets the same fields back to null.
 */
package com.pridarix.up.eat;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * findRequiredView fails when an id is absent and names the quoted field in its message, so all
 * nine ids must be in the inflated layout. castView's cast to each declared field type is not
 * checked when compiling, so a view of another class only fails at runtime.
 */
public class MealPortionView$$ViewInjector<T extends MealPortionView> implements ButterKnife.Injector<T> { @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) { View view; view = finder.findRequiredView(source, R.id.zL, "field 'mealPortionSmall'");
    target.mealPortionSmall = finder.castView(view, R.id.zL, "field 'mealPortionSmall'"); view = finder.findRequiredView(source, R.id.zJ, "field 'mealPortionMedium'");
    target.mealPortionMedium = finder.castView(view, R.id.zJ, "field 'mealPortionMedium'"); view = finder.findRequiredView(source, R.id.zH, "field 'mealPortionLarge'");
    target.mealPortionLarge = finder.castView(view, R.id.zH, "field 'mealPortionLarge'"); view = finder.findRequiredView(source, R.id.zM, "field 'mealPortionSmallIcon'");
    target.mealPortionSmallIcon = finder.castView(view, R.id.zM, "field 'mealPortionSmallIcon'"); view = finder.findRequiredView(source, R.id.zK, "field 'mealPortionMediumIcon'");
    target.mealPortionMediumIcon = finder.castView(view, R.id.zK, "field 'mealPortionMediumIcon'"); view = finder.findRequiredView(source, R.id.zI, "field 'mealPortionLargeIcon'");
    target.mealPortionLargeIcon = finder.castView(view, R.id.zI, "field 'mealPortionLargeIcon'"); view = finder.findRequiredView(source, R.id.YI, "field 'mealPortionSmallLabel'");
    target.mealPortionSmallLabel = finder.castView(view, R.id.YI, "field 'mealPortionSmallLabel'"); view = finder.findRequiredView(source, R.id.YH, "field 'mealPortionMediumLabel'");
    target.mealPortionMediumLabel = finder.castView(view, R.id.YH, "field 'mealPortionMediumLabel'"); view = finder.findRequiredView(source, R.id.YG, "field 'mealPortionLargeLabel'");
    target.mealPortionLargeLabel = finder.castView(view, R.id.YG, "field 'mealPortionLargeLabel'");
  }

  /**
   * Must list the same fields as inject so that no view reference is kept after a reset.
   */
  @Override public void reset(T target) {
    target.mealPortionSmall = null;
    target.mealPortionMedium = null;
    target.mealPortionLarge = null;
    target.mealPortionSmallIcon = null;
    target.mealPortionMediumIcon = null;
    target.mealPortionLargeIcon = null;
    target.mealPortionSmallLabel = null;
    target.mealPortionMediumLabel = null;
    target.mealPortionLargeLabel = null;
  }
}
