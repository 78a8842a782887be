/*
 * Quick meal logger: the user first picks a meal type. For food they then pick a portion, a
 * veggies choice and an optional photo; for water they set a glass count. One tap then saves the
 * meal and closes the screen. The view callbacks store each choice in fields and reveal the next
 * step with an animation. onLogMealClicked then builds a Food with a single FoodItem, fills in
 * time, place, sharing and date through fillMealDefaults, stores the meal, updates the score and
 * queues an upload request. Changing a type that is already chosen goes through a confirmation
 * dialog that clears all choices through resetMealState. The photo path comes back through
 * onActivityResult from ImagePickerActivity, which is started from the rows of the
 * ImageCaptureAdapter dialog.
 */
package com.pridarix.up.eat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.profile.ImagePickerActivity;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.HashMap;

 /**
  * onCreate registers this activity as the listener of all four meal views. The mealType field
  * decides which of the two logging paths runs, water or food.
  */
 public class LightWeightFoodLoggingActivity extends UpActivity implements
         MealPortionView.OnMealPortionClickedListener,
         MealTypeView.OnMealTypeClickedListener,
         MealVeggiesView.OnMealVeggiesClickedListener,
         MealWaterView.OnMealWaterAddListener {

     private static final String LOG_TAG = LightWeightFoodLoggingActivity.class.getSimpleName();
     /**
      * Each code is passed to ImagePickerActivity.start together with the camera flag.
      * onActivityResult handles both codes the same way.
      */
     private static final int REQUEST_CODE_CAMERA = 0;
     private static final int REQUEST_CODE_GALLERY = 1;

     /**
      * Static, so the path is shared by every instance of this activity. onCreate,
      * resetMealState or a new pick replaces it.
      */
     protected static String mealPicturePath = null;
     @InjectView(R.id.JV)
     ScrollView scrollView;
     @InjectView(R.id.RX)
     Toolbar toolbar;
     @InjectView(R.id.lW)
     TextView title;
     @InjectView(R.id.Ap)
     MealWaterView mealWaterView;
     @InjectView(R.id.zO)
     MealPortionView mealPortionView;
     @InjectView(R.id.zm)
     LinearLayout mealAddPhotoView;
     @InjectView(R.id.xW)
     TextView logMealButton;
     @InjectView(R.id.xY)
     TextView logMealInDetailButton;
     @InjectView(R.id.zV)
     MealTypeView mealTypeView;
     @InjectView(R.id.Ae)
     MealVeggiesView mealVeggiesView;
     @InjectView(R.id.zq)
     ImageView mealCameraOverlay;
     @InjectView(R.id.zA)
     ImageView mealImage;
     @InjectView(R.id.zp)
     ImageView mealCameraIcon;
     /**
      * The current selections; null means not chosen yet. A non-null mealType makes the next type
      * tap ask for confirmation.
      */
     private MealTypeView.MealType mealType;
     private MealPortionView.MealPortion mealPortion;
     private MealVeggiesView.MealVeggies mealVeggies;
     private Food meal = new Food();
     /**
      * Running total kept by onMealWaterChanged. For water the log button stays enabled only while
      * it is positive, and it becomes the FoodItem amount.
      */
     private int waterGlassCount;
     /**
      * Analytics flags. hasGlassChange is set by any GLASS_ADD or GLASS_REMOVE entry, and
      * hasOtherWater by any other water entry. Only resetMealState clears them.
      */
     private boolean hasOtherWater = false;
     private boolean hasGlassChange = false;
     private static final long ANIMATION_DURATION_MS = 500L;


     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // setContentView must run before ButterKnife.inject, because inject looks the bound ids
         // up in this layout. The listener calls below use the injected fields.
         setContentView(R.layout.dP);
         ButterKnife.inject(this);
         // Clears any path left by an earlier instance of the activity.
         mealPicturePath = null;

         WidgetUtil.applyMediumFont(title);

         WidgetUtil.applyTypeface(mealTypeView, FontUtil.TypefaceType.GothamMedium);
         WidgetUtil.applyTypeface(mealPortionView, FontUtil.TypefaceType.GothamMedium);
         WidgetUtil.applyTypeface(mealVeggiesView, FontUtil.TypefaceType.GothamMedium);
         WidgetUtil.applyTypeface(logMealButton, FontUtil.TypefaceType.GothamMedium);
         WidgetUtil.applyTypeface(logMealInDetailButton, FontUtil.TypefaceType.GothamMedium);

         mealTypeView.setOnMealTypeClickedListener(this);
         mealPortionView.setOnMealPortionClickedListener(this);
         mealVeggiesView.setOnMealVeggiesClickedListener(this);
         mealWaterView.setOnMealWaterAddListener(this);
     }

     @Override
     protected void onResume() {
         super.onResume();
         // Toolbar styling and a saved page-view event happen on every resume, not only on the
         // first start.
         applyToolbarStyle(toolbar, R.string.cJ, android.R.color.white, R.drawable.cX, true);

         SystemEvent systemEvent = SystemEvent.getPageViewEvent("dishdash");
         systemEvent.save();
     }

     @Override
     protected void onPause() {
         super.onPause();
     }

     @Override
     public void onMealTypeClicked(MealTypeView.MealType mealType) {
         // When a type is already chosen, the switch waits for the dialog, whose confirm button
         // clears the whole meal first. The first pick is applied straight away.
         if (this.mealType != null) {
             showMealTypeChangeDialog(this.mealType, mealType);
         } else {
             applyMealTypeLayout(mealType);
             mealTypeView.setMealTypeSelected(mealType);
             setMealType(mealType);
             updateLogButtonState(mealType);
         }
     }

     /**
      * Shows only the first step for the given type. Water hides the portion, veggies and photo
      * rows and reveals the water view. Any other type hides the water, veggies and photo rows and
      * reveals the portions. Portion highlights and veggies choices are cleared in the views, but
      * the mealPortion and mealVeggies fields are reset only by resetMealState.
      */
     private void applyMealTypeLayout(MealTypeView.MealType mealType) {
         View viewToReveal;
         if (mealType.equals(MealTypeView.MealType.WATER)) {
             mealPortionView.setVisibility(View.GONE);
             mealPortionView.unhighlightAllPortions();
             mealVeggiesView.setVisibility(View.GONE);
             mealVeggiesView.resetAll();
             mealAddPhotoView.setVisibility(View.GONE);
             viewToReveal = mealWaterView;
         } else {
             mealWaterView.setVisibility(View.GONE);
             mealPortionView.unhighlightAllPortions();
             mealVeggiesView.setVisibility(View.GONE);
             mealVeggiesView.resetAll();
             mealAddPhotoView.setVisibility(View.GONE);
             viewToReveal = mealPortionView;
         }
         revealView(viewToReveal);
     }

     private void showMealTypeChangeDialog(final MealTypeView.MealType previousMealType, final MealTypeView.MealType currentMealType) {
         final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
         builder.setTitle(R.string.UI);
         builder.setMessage(R.string.UH);

         builder.setPositiveButton(R.string.UG,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         // resetMealState sets mealType to null, so setMealType has to come after
                         // it. Reversing the order would leave the type null for the logging
                         // paths. The old type is unselected explicitly before the new one is
                         // selected.
                         resetMealState();
                         mealTypeView.setMealTypeUnselected(previousMealType);
                         mealTypeView.setMealTypeSelected(currentMealType);
                         applyMealTypeLayout(currentMealType);
                         setMealType(currentMealType);
                         updateLogButtonState(currentMealType);
                     }
                 });

         builder.setNegativeButton(R.string.ba,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         // do nothing
                     }
                 });

         builder.show();
     }

     private void setMealType(MealTypeView.MealType mealType) {
         this.mealType = mealType;
     }

     @Override
     public void onMealPortionClicked(MealPortionView.MealPortion portion) {
         // The veggies title is built from the chosen type, so a type must already be set. The
         // first portion pick reveals the veggies row, and later picks only update its title.
         mealVeggiesView.updateTitle(this.mealType);
         revealView(mealVeggiesView);

         // unhighlight previous selected portion
         if (this.mealPortion != null) {
             mealPortionView.unhighlightPortion(this.mealPortion);
         }

         // update portion and highlight the current one
         mealPortionView.highlightPortion(portion);
         this.mealPortion = portion;
     }

     @Override
     public void onMealVeggiesClicked(MealVeggiesView.MealVeggies veggies) {
         // Picking veggies reveals the photo row. Only one veggies choice stays selected: the
         // earlier one is unselected before the new one is marked.
         revealView(mealAddPhotoView);

         if (mealVeggies != null) {
             mealVeggiesView.setMealVeggiesUnselected(mealVeggies);
         }
         mealVeggiesView.setMealVeggiesSelected(veggies);
         this.mealVeggies = veggies;
     }

     @Override
     public void onMealWaterChanged(MealWaterView.MealWater water) {
         // A remove at zero glasses is ignored entirely, so it sets no flag and leaves the button
         // alone. Otherwise the entry's amount is added to the count. For example, from 2 glasses
         // an entry with amount 1 gives 3 and the button stays enabled, while a total of 0 or
         // below disables it.
         if (!(water.equals(MealWaterView.MealWater.GLASS_REMOVE) && waterGlassCount == 0)) {
             if (water.equals(MealWaterView.MealWater.GLASS_ADD) || water.equals(MealWaterView.MealWater.GLASS_REMOVE)) {
                 hasGlassChange = true;
             } else {
                 hasOtherWater = true;
             }
             waterGlassCount += water.amount;
             mealWaterView.setGlassCount(waterGlassCount);
             if (waterGlassCount > 0) {
                 setLogButtonEnabled(true);
             } else {
                 setLogButtonEnabled(false);
             }
         }
     }

     private void revealView(final View view) {
         // Only hidden views animate, so repeated taps on the same step don't replay the reveal.
         if (view != null && view.getVisibility() != View.VISIBLE) {
             Animation animation = AnimationUtils.loadSecondaryAnimation(this);
             animation.setDuration(ANIMATION_DURATION_MS);
             animation.setAnimationListener(new AnimationListenerAdapter() {
                 @Override
                 public void onAnimationStart(Animation animation) {
                     // The view is made visible when the animation starts so it is drawn while
                     // animating. The scroll follows so the newly shown step comes into sight.
                     view.setVisibility(View.VISIBLE);
                     scrollToBottom();
                 }
             });
             view.startAnimation(animation);
         }
     }

     private void updateLogButtonState(MealTypeView.MealType mealType) {
         // For water the button stays disabled until onMealWaterChanged sees a positive count.
         // Food types can be logged from the type alone, because logFoodMeal treats portion and
         // veggies as optional.
         if (mealType.equals(MealTypeView.MealType.WATER)) {
             setLogButtonEnabled(false);
         } else {
             setLogButtonEnabled(true);
         }
     }

     private void setLogButtonEnabled(boolean enabled) {
         if (enabled) {
             // The disabled state is shown by 40% opacity in addition to setEnabled.
             logMealButton.setAlpha(1.0f);
         } else {
             logMealButton.setAlpha(0.4f);
         }
         logMealButton.setEnabled(enabled);
     }

     @OnClick(R.id.xW)
     public void onLogMealClicked() {
         JBLog.debug(LOG_TAG, "Logging now");

         // The branch reads mealType, which onMealTypeClicked and the type-change dialog set
         // before they enable this button.
         if (mealType.equals(MealTypeView.MealType.WATER)) {
             logWaterMeal();
         } else {
             logFoodMeal();
         }
     }

     /**
      * One string resource serves as the name, title, note and only food category, and the glass
      * count becomes the item's amount. The items list is replaced rather than appended to, so the
      * meal holds just this item.
      */
     private void logWaterMeal() {
         String mealName = getResources().getString(R.string.HX);
         meal.name = mealName;
         meal.title = mealName;
         meal.note = mealName;

         meal.setItems(new UpArrayList());

         UpArrayList foodItems = meal.getItems();
         FoodItem foodItem = new FoodItem();
         String[] foodCategories = {mealName};
         foodItem.food_categories = foodCategories;
         foodItem.name = mealName;
         foodItem.amount = waterGlassCount;
         foodItem.sub_type = 1;
         foodItems.addItem(foodItem);

         fillMealDefaults();

         // createNewMeal runs after fillMealDefaults so the stored meal carries time, place and
         // date. The request is built afterwards from meal.id, and the activity finishes once the
         // analytics event is logged.
         meal.createNewMeal();

         Score.updateScoreForMeal(meal, false);
         new MealRequest.NewMeal(this, meal.id, null).enqueue();

         SystemEvent.logLightWeightFoodEvent(waterGlassCount, hasGlassChange, hasOtherWater);

         finish();
     }

     private void logFoodMeal() {
         // Builds the name from labels. Type T alone gives "T"; with portion P it gives "T - P";
         // with veggies V but no portion it gives "T - V"; with both it gives "T - P, V". isFirst
         // chooses whether the veggies part starts with " - " or ", ".
         StringBuilder foodNameBuilder = new StringBuilder();
         String mealTypeVal = mealType.getLabel();
         foodNameBuilder.append(mealTypeVal);

         boolean isFirst = true;

         String mealPortionVal = null;
         if (mealPortion != null) {
             foodNameBuilder.append(" - ");
             mealPortionVal = mealPortion.getLabel();
             foodNameBuilder.append(mealPortionVal);
             isFirst = false;
         }

         String mealVeggieVal = null;
         if (mealVeggies != null) {
             String separator = isFirst ? " - " : ", ";
             foodNameBuilder.append(separator);
             mealVeggieVal = mealVeggies.getLabel();
             foodNameBuilder.append(mealVeggieVal);
         }

         String foodName = foodNameBuilder.toString();
         JBLog.debug(LOG_TAG, "Food name: " + foodName);

         meal.name = foodName;
         meal.title = foodName;
         meal.note = foodName;

         //add image to meal before  sending
         HashMap<String, Integer> imagePaths = new HashMap<String, Integer>();
         // A path containing "mod/user" is cut to start at "/nudge". For example,
         // "a/mod/user/b/nudge/c.jpg" becomes "/nudge/c.jpg", and a path without "/nudge" is kept
         // as it is. The trimmed value is written back to the static field. The path is mapped to
         // 0 in imagePaths, which goes to the request, and hasImage feeds the analytics event.
         boolean hasImage = false;
         if (mealPicturePath != null) {
             if (mealPicturePath.contains("mod/user")) {
                 int pathStart = mealPicturePath.indexOf("/nudge");
                 if (pathStart != -1) {
                     mealPicturePath = mealPicturePath.substring(pathStart);
                 }
             }

             JBLog.debug(LOG_TAG, "meal picture after = " + mealPicturePath);
             meal.image = mealPicturePath;
             imagePaths.put(mealPicturePath, 0);

             hasImage = true;
         }

         meal.setItems(new UpArrayList());

         UpArrayList foodItems = meal.getItems();
         FoodItem foodItem = new FoodItem();
         foodItem.name = foodName;
         // The item shares the meal's image path, which is null when no photo was picked.
         foodItem.image = mealPicturePath;
         foodItems.addItem(foodItem);

         fillMealDefaults();

         meal.createNewMeal();

         Score.updateScoreForMeal(meal, false);
         new MealRequest.NewMeal(this, meal.id, null, imagePaths).enqueue();

         SystemEvent.logLightWeightFoodEvent(mealTypeVal, mealPortionVal, mealVeggieVal, hasImage);

         finish();
     }

     private void fillMealDefaults() {
         // Creation time is stored in whole seconds, so 1,234,567 ms becomes 1,234. The date below
         // is derived from this value, which is why it is set first. The place is left unset when
         // there is no last location. The time zone id comes from the device default.
         meal.time_created = System.currentTimeMillis() / 1000L;
         Location location = LocationUtils.getLastLocation();
         if (location != null) {
             meal.place_lat = location.getLatitude();
             meal.place_lon = location.getLongitude();
         }
         meal.shared = User.getCurrent().share_eat;
         Calendar calendar = Calendar.getInstance();
         meal.details.tz = calendar.getTimeZone().getID();

         meal.setLocalXid();

         meal.date = UserEventsSync.getDateForTime(meal.time_created);
         meal.type = "meal";
     }

     /**
      * On confirm, the current choices are logged for analytics only when a type was picked. Then
      * the detailed eat screen opens and this one finishes. The intent carries no extras, so none
      * of the quick choices are passed on.
      */
     @OnClick(R.id.xY)
     public void onLogMealInDetailClicked() {
         AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
         builder.setTitle(R.string.UK);
         builder.setMessage(R.string.UJ);

         builder.setPositiveButton(R.string.UG,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         if (mealType != null) {
                             if (mealType.equals(MealTypeView.MealType.WATER)) {
                                 SystemEvent.advancedFoodLoggingEvent(waterGlassCount, hasGlassChange, hasOtherWater);
                             } else {
                                 SystemEvent.advancedFoodLoggingEvent(mealType == null ? null : mealType.getLabel(),
                                         mealPortion == null ? null : mealPortion.getLabel(),
                                         mealVeggies == null ? null : mealVeggies.getLabel(),
                                         mealPicturePath != null);
                             }
                         }
                         Intent intent = new Intent(LightWeightFoodLoggingActivity.this, EatFragmentActivity.class);
                         startActivity(intent);

                         finish();
                     }
                 });

         builder.setNegativeButton(R.string.ba,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         // do nothing
                     }
                 });

         builder.show();

     }

     @OnClick({R.id.zp, R.id.zq})
     public void onUploadPictureClicked() {
         // The dialog is created before the adapter because the adapter needs it to dismiss it
         // once a row has started the picker. Its list shows one row per adapter entry.
         final View layout = WidgetUtil.inflateWithFont(this, R.layout.dZ, null);

         AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
         builder.setView(layout);
         builder.setTitle(R.string.GT);
         AlertDialog alert = builder.create();

         RecyclerView imageCaptureList = (RecyclerView) layout.findViewById(R.id.zu);
         ImageCaptureAdapter imageCaptureAdapter = new ImageCaptureAdapter(alert);
         imageCaptureList.setAdapter(imageCaptureAdapter);
         LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
         imageCaptureList.setLayoutManager(linearLayoutManager);

         alert.show();
     }

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         String imagePath = null;

         JBLog.debug(LOG_TAG, "onActivityResult: requestCode = " + requestCode);

         // A cancelled pick or an unhandled request code leaves the current photo unchanged. A
         // successful pick that returns a path shows the image, hides the camera icon and shows
         // the overlay, which still opens the picker for a replacement.
         if (resultCode == RESULT_OK) {
             switch (requestCode) {
                 case REQUEST_CODE_CAMERA:
                 case REQUEST_CODE_GALLERY: {
                     // The picker returns the chosen file path in the "picker_filename" extra.
                     imagePath = data.getStringExtra("picker_filename");
                     JBLog.debug(LOG_TAG, "file path = " + imagePath);
                     if (imagePath != null) {
                         mealPicturePath = imagePath;
                         mealImage.setVisibility(View.VISIBLE);
                         mealImage.setImageDrawable(Drawable.createFromPath(imagePath));
                         mealCameraIcon.setVisibility(View.GONE);
                         mealCameraOverlay.setVisibility(View.VISIBLE);
                     }

                     break;
                 }
             }
         }

     }

     /**
      * Clears every choice and the photo, and returns the photo row to its empty look. The caller
      * then reselects the type and calls applyMealTypeLayout, which clears the portion and veggies
      * views.
      */
     private void resetMealState() {
         meal = new Food();
         mealPicturePath = null;
         waterGlassCount = 0;
         mealWaterView.setGlassCount(waterGlassCount);
         mealType = null;
         mealPortion = null;
         mealVeggies = null;
         hasOtherWater = false;
         hasGlassChange = false;

         mealImage.setVisibility(View.GONE);
         mealCameraIcon.setVisibility(View.VISIBLE);
         mealCameraOverlay.setVisibility(View.GONE);
     }

     private void scrollToBottom() {
         // Posted so the scroll runs after the pending layout pass, when the newly visible view
         // has its height.
         scrollView.post(new Runnable() {
             @Override
             public void run() {
                 scrollView.fullScroll(ScrollView.FOCUS_DOWN);
             }
         });
     }

     /**
      * Leaving needs confirmation. On confirm, an exit event is logged when a type was chosen: for
      * water with its glass data, for food with its labels and photo flag. The normal back
      * handling then closes the screen.
      */
     @Override
     public void onBackPressed() {
         AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
         builder.setTitle(R.string.Ck);
         builder.setPositiveButton(R.string.aZ,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         if (mealType != null) {
                             if (mealType.equals(MealTypeView.MealType.WATER)) {
                                 SystemEvent.lightWeightFoodExitEvent(waterGlassCount, hasGlassChange, hasOtherWater);
                             } else {
                                 SystemEvent.lightWeightFoodExitEvent(mealType == null ? null : mealType.getLabel(),
                                         mealPortion == null ? null : mealPortion.getLabel(),
                                         mealVeggies == null ? null : mealVeggies.getLabel(),
                                         mealPicturePath != null);
                             }
                         }
                         LightWeightFoodLoggingActivity.super.onBackPressed();
                     }
                 });

         builder.setNegativeButton(R.string.ba,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         // do nothing

                     }
                 });
         builder.show();
     }

     /**
      * Two fixed rows, camera and gallery, told apart by their drawable id. The drawable decides
      * both the row's label and the request code the picker is started with.
      */
     private class ImageCaptureAdapter extends RecyclerView.Adapter {
         int[] imageResIds;
         private Dialog dialog;
         private View.OnClickListener itemClickListener;

         public class ImageCaptureHolder extends RecyclerView.ViewHolder {
             private TextView labelText;
             private ImageView iconImage;

             public ImageCaptureHolder(View view) {
                 super(view);
                 labelText = (TextView) view.findViewById(R.id.ID);
                 iconImage = (ImageView) view.findViewById(R.id.IC);
             }
         }

         public ImageCaptureAdapter(Dialog dialog) {
             this.dialog = dialog;
             imageResIds = new int[]{R.drawable.lZ, R.drawable.ma};
         }

         @Override
         public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
             return createImageCaptureHolder(parent, viewType);
         }

         @Override
         public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
             bindImageCaptureHolder((ImageCaptureHolder) holder, position);
         }

         @Override
         public long getItemId(int position) {
             return 0;
         }

         public void setItemClickListener(View.OnClickListener clickListener) {
             itemClickListener = clickListener;
         }

         public ImageCaptureHolder createImageCaptureHolder(ViewGroup parent, int viewType) {
             View view = LayoutInflater.from(LightWeightFoodLoggingActivity.this).inflate(R.layout.dz, parent, false);
             // bindImageCaptureHolder replaces this listener on the same view with the picker
             // action.
             view.setOnClickListener(itemClickListener);
             return new ImageCaptureHolder(view);
         }

         public void bindImageCaptureHolder(ImageCaptureHolder holder, int position) {
             // Positions beyond the array are left unbound.
             if (imageResIds.length > position) {
                 final int imageResId = imageResIds[position];
                 holder.iconImage.setImageResource(imageResId);
                 if (imageResId == R.drawable.lZ) {
                     holder.labelText.setText(R.string.IO);
                 } else {
                     holder.labelText.setText(R.string.IJ);
                 }

                 holder.itemView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         String title = getResources().getString(R.string.Cd);
                         if (imageResId == R.drawable.lZ) {
                             // The camera row passes true with REQUEST_CODE_CAMERA and the gallery
                             // row passes false with REQUEST_CODE_GALLERY. Either result comes
                             // back to onActivityResult.
                             ImagePickerActivity.start(LightWeightFoodLoggingActivity.this, true, title, REQUEST_CODE_CAMERA);
                         } else {
                             ImagePickerActivity.start(LightWeightFoodLoggingActivity.this, false, title, REQUEST_CODE_GALLERY);
                         }
                         // The dialog is closed once the picker has been started.
                         if (dialog != null) {
                             dialog.dismiss();
                         }
                     }
                 });
             }
         }

         @Override
         public int getItemCount() {
             return imageResIds.length;
         }
     }
 }
