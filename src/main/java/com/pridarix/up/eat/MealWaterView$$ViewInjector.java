/*
 * Binds the seven child views of a MealWaterView (glass and two bottle rows, add and remove
 * buttons, the count text and the drop image) to the target's fields, and nulls them in reset.
 * Each id is looked up in source as a required view and cast to the field's type, failing with the
 * quoted field name if absent or mistyped.
 */
package com.pridarix.up.eat;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class MealWaterView$$ViewInjector<T extends MealWaterView> implements ButterKnife.Injector<T> {

  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.Ag, "field 'mealWaterGlass'");
    target.mealWaterGlass = finder.castView(view, R.id.Ag, "field 'mealWaterGlass'");
    view = finder.findRequiredView(source, R.id.An, "field 'mealWaterSBottle'");
    target.mealWaterSBottle = finder.castView(view, R.id.An, "field 'mealWaterSBottle'");
    view = finder.findRequiredView(source, R.id.Al, "field 'mealWaterLBottle'");
    target.mealWaterLBottle = finder.castView(view, R.id.Al, "field 'mealWaterLBottle'");
    view = finder.findRequiredView(source, R.id.Ah, "field 'mealWaterGlassAdd'");
    target.mealWaterGlassAdd = finder.castView(view, R.id.Ah, "field 'mealWaterGlassAdd'");
    view = finder.findRequiredView(source, R.id.Ak, "field 'mealWaterGlassRemove'");
    target.mealWaterGlassRemove = finder.castView(view, R.id.Ak, "field 'mealWaterGlassRemove'");
    view = finder.findRequiredView(source, R.id.Ai, "field 'mealWaterGlassCount'");
    target.mealWaterGlassCount = finder.castView(view, R.id.Ai, "field 'mealWaterGlassCount'");
    view = finder.findRequiredView(source, R.id.Af, "field 'mealWaterDrop'");
    target.mealWaterDrop = finder.castView(view, R.id.Af, "field 'mealWaterDrop'");
  }

  /**
   * Once cleared, setGlassCount and the click wiring in MealWaterView would throw until inject
   * runs again.
   */
  @Override public void reset(T target) {
    target.mealWaterGlass = null;
    target.mealWaterSBottle = null;
    target.mealWaterLBottle = null;
    target.mealWaterGlassAdd = null;
    target.mealWaterGlassRemove = null;
    target.mealWaterGlassCount = null;
    target.mealWaterDrop = null;
  }
}
