/*
 * Binds the food-logging activity's views from an inflated hierarchy, wires its click handlers,
 * and later unbinds them. inject looks up each required id in source through the Finder, casts the
 * view to the target field's type and stores it on the activity. It also attaches debouncing click
 * listeners to four of the views, which forward to the activity's handler methods. reset clears
 * every field that inject set, so it undoes inject once the layout is gone.
 */
package com.pridarix.up.eat;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

/**
 * Generic over T so that one binder serves the activity and any subclass. The fields it writes are
 * package-visible on the activity, and that is why this class has to sit in the same package.
 */
public class LightWeightFoodLoggingActivity$$ViewInjector<T extends LightWeightFoodLoggingActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView reports the quoted description when the id is absent, so a layout that
    // lacks any of these views fails here rather than later with a null field.
    view = finder.findRequiredView(source, R.id.RX, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.RX, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.lW, "field 'title'");
    target.title = finder.castView(view, R.id.lW, "field 'title'");
    view = finder.findRequiredView(source, R.id.zV, "field 'mealTypeView'");
    target.mealTypeView = finder.castView(view, R.id.zV, "field 'mealTypeView'");
    view = finder.findRequiredView(source, R.id.zO, "field 'mealPortionView'");
    target.mealPortionView = finder.castView(view, R.id.zO, "field 'mealPortionView'");
    view = finder.findRequiredView(source, R.id.Ae, "field 'mealVeggiesView'");
    target.mealVeggiesView = finder.castView(view, R.id.Ae, "field 'mealVeggiesView'");
    view = finder.findRequiredView(source, R.id.zm, "field 'mealAddPhotoView'");
    target.mealAddPhotoView = finder.castView(view, R.id.zm, "field 'mealAddPhotoView'");
    view = finder.findRequiredView(source, R.id.Ap, "field 'mealWaterView'");
    target.mealWaterView = finder.castView(view, R.id.Ap, "field 'mealWaterView'");
    view = finder.findRequiredView(source, R.id.xW, "field 'logMealButton' and method 'save'");
    target.logMealButton = finder.castView(view, R.id.xW, "field 'logMealButton'");
    // The debouncing listener drops clicks that arrive before the main thread has finished the
    // previous one. A fast double tap therefore reaches onLogMealClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLogMealClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.xY, "field 'logMealInDetailButton' and method 'goToDetailFoodLogging'");
    target.logMealInDetailButton = finder.castView(view, R.id.xY, "field 'logMealInDetailButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLogMealInDetailClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.zp, "field 'mealCameraIcon' and method 'uploadPicture'");
    target.mealCameraIcon = finder.castView(view, R.id.zp, "field 'mealCameraIcon'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUploadPictureClicked();
      }
    });
    // The overlay and the camera icon both open the same picture dialog. After a pick the icon is
    // hidden and the overlay is shown, so tapping the photo again opens the dialog to replace it.
    view = finder.findRequiredView(source, R.id.zq, "field 'mealCameraOverlay' and method 'uploadPicture'");
    target.mealCameraOverlay = finder.castView(view, R.id.zq, "field 'mealCameraOverlay'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUploadPictureClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.zA, "field 'mealImage'");
    target.mealImage = finder.castView(view, R.id.zA, "field 'mealImage'");
    view = finder.findRequiredView(source, R.id.JV, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.JV, "field 'scrollView'");
  }

  /**
   * Nulls every field that inject assigned, so the activity no longer refers to the views. The
   * click listeners set on the views are not removed here.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.title = null;
    target.mealTypeView = null;
    target.mealPortionView = null;
    target.mealVeggiesView = null;
    target.mealAddPhotoView = null;
    target.mealWaterView = null;
    target.logMealButton = null;
    target.logMealInDetailButton = null;
    target.mealCameraIcon = null;
    target.mealCameraOverlay = null;
    target.mealImage = null;
    target.scrollView = null;
  }
}
