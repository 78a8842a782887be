/*
 * Binds the fifteen child views of a MealTypeView (five clickable rows, five icons and five
 * labels) to the target's package-private fields, and clears them again. inject resolves each id
 * inside source through the finder, which fails if a required view is missing, then casts it to
 * the field's declared type. reset nulls the same fields, after which any MealTypeView method that
 * touches them would throw a NullPointerException.
 */
package com.pridarix.up.eat;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class MealTypeView$$ViewInjector<T extends MealTypeView> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Row, icon and label ids are grouped per kind here, while MealTypeView declares the fields in
    // another order; only the id-to-field pairing matters, not the order.
    view = finder.findRequiredView(source, R.id.zR, "field 'mealTypeBreakfast'");
    target.mealTypeBreakfast = finder.castView(view, R.id.zR, "field 'mealTypeBreakfast'");
    view = finder.findRequiredView(source, R.id.zT, "field 'mealTypeLunch'");
    target.mealTypeLunch = finder.castView(view, R.id.zT, "field 'mealTypeLunch'");
    view = finder.findRequiredView(source, R.id.zS, "field 'mealTypeDinner'");
    target.mealTypeDinner = finder.castView(view, R.id.zS, "field 'mealTypeDinner'");
    view = finder.findRequiredView(source, R.id.zU, "field 'mealTypeSnack'");
    target.mealTypeSnack = finder.castView(view, R.id.zU, "field 'mealTypeSnack'");
    view = finder.findRequiredView(source, R.id.zW, "field 'mealTypeWater'");
    target.mealTypeWater = finder.castView(view, R.id.zW, "field 'mealTypeWater'");
    view = finder.findRequiredView(source, R.id.pK, "field 'mealTypeBreakfastIcon'");
    target.mealTypeBreakfastIcon = finder.castView(view, R.id.pK, "field 'mealTypeBreakfastIcon'");
    view = finder.findRequiredView(source, R.id.pM, "field 'mealTypeLunchIcon'");
    target.mealTypeLunchIcon = finder.castView(view, R.id.pM, "field 'mealTypeLunchIcon'");
    view = finder.findRequiredView(source, R.id.pL, "field 'mealTypeDinnerIcon'");
    target.mealTypeDinnerIcon = finder.castView(view, R.id.pL, "field 'mealTypeDinnerIcon'");
    view = finder.findRequiredView(source, R.id.pN, "field 'mealTypeSnackIcon'");
    target.mealTypeSnackIcon = finder.castView(view, R.id.pN, "field 'mealTypeSnackIcon'");
    view = finder.findRequiredView(source, R.id.pO, "field 'mealTypeWaterIcon'");
    target.mealTypeWaterIcon = finder.castView(view, R.id.pO, "field 'mealTypeWaterIcon'");
    view = finder.findRequiredView(source, R.id.YJ, "field 'mealTypeBreakfastLabel'");
    target.mealTypeBreakfastLabel = finder.castView(view, R.id.YJ, "field 'mealTypeBreakfastLabel'");
    view = finder.findRequiredView(source, R.id.YL, "field 'mealTypeLunchLabel'");
    target.mealTypeLunchLabel = finder.castView(view, R.id.YL, "field 'mealTypeLunchLabel'");
    view = finder.findRequiredView(source, R.id.YK, "field 'mealTypeDinnerLabel'");
    target.mealTypeDinnerLabel = finder.castView(view, R.id.YK, "field 'mealTypeDinnerLabel'");
    view = finder.findRequiredView(source, R.id.YM, "field 'mealTypeSnackLabel'");
    target.mealTypeSnackLabel = finder.castView(view, R.id.YM, "field 'mealTypeSnackLabel'");
    view = finder.findRequiredView(source, R.id.YN, "field 'mealTypeWaterLabel'");
    target.mealTypeWaterLabel = finder.castView(view, R.id.YN, "field 'mealTypeWaterLabel'");
  }

  /**
   * Clears every field set by inject, so the view tree can be released; the target must be
   * injected again before its selection or click code runs.
   */
  @Override public void reset(T target) {
    target.mealTypeBreakfast = null;
    target.mealTypeLunch = null;
    target.mealTypeDinner = null;
    target.mealTypeSnack = null;
    target.mealTypeWater = null;
    target.mealTypeBreakfastIcon = null;
    target.mealTypeLunchIcon = null;
    target.mealTypeDinnerIcon = null;
    target.mealTypeSnackIcon = null;
    target.mealTypeWaterIcon = null;
    target.mealTypeBreakfastLabel = null;
    target.mealTypeLunchLabel = null;
    target.mealTypeDinnerLabel = null;
    target.mealTypeSnackLabel = null;
    target.mealTypeWaterLabel = null;
  }
}
