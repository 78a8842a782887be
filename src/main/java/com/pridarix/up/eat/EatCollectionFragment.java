/*
 * Lists the food scans gathered for one meal and lets the user set the meal's date, time, place
 * and picture, open a scan into two linked pagers for serving vessel and nutrition, and then save
 * or abandon the meal. The hosting activity must implement FoodItemListener; onAttach keeps it,
 * and most actions are passed to it as screen-state constants. Each scan row carries a Drawer tag
 * that ties together its views, its pair of ImagePagerAdapters and its current serving, and
 * selectedDrawer points at the row last built or tapped. The shared calendar holds the chosen
 * moment, and every date or time change redraws the labels and asks the listener to load food for
 * that instant in milliseconds.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.Place;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Arguments are read in onCreate, views and activity data in onCreateView, and references are
 * released in onDestroy. Views are found again through fragmentView rather than kept, so most
 * methods need onCreateView to have run first.
 */
public class EatCollectionFragment extends UpFragment {
    private static final String TAG = EatCollectionFragment.class.getName();

    /**
     * Static, so its value is shared by every instance and visible to other classes. It is
     * refreshed from the current user's share setting each time a view is created.
     */
    public static boolean shareEatEnabled;
    private ScrollView scrollView;
    /**
     * Kept from onCreateOptionsMenu so setSaveItemVisible can show or hide the save item while a
     * drawer is open. It is null before the menu is built and after onDestroy, and
     * setSaveItemVisible checks for that.
     */
    private Menu optionsMenu;
    /**
     * The host activity, cast in onAttach. It receives screen changes, image searches, food loads
     * and scan results, and onDestroy sets it to null.
     */
    private FoodItemListener foodItemListener;

    /**
     * Set only through setReviewListener. When it is null and the fragment came from the review,
     * saving reports the result through foodItemListener.updateFoodScan instead.
     */
    private FoodCollectionReviewActivityListener reviewListener;
    private boolean fromFoodReview;
    /**
     * Milliseconds. onCreate fills it from the arguments, but initializeEatData, which runs during
     * onCreateView, overwrites it with the activity's value before onCreateView reads it.
     */
    private Long timeCreated;

    /**
     * Shown in the location label only when the fragment came from the review and the listener's
     * Place has no usable name.
     */
    private String locationName;
    /**
     * Holds the name of the last scan appended, or the name passed back by a cancelled
     * item-details screen.
     */
    private String currentFoodName;

    /**
     * A local picture path, either from the "foodPic" argument or from setMealImage. While it is
     * set, onResume redraws the meal image from this file, and appendFoodListEntries does not put
     * a scan's image into the meal image.
     */
    private String foodPicPath;

    /**
     * This belongs to this instance of the fragment and holds the drawer last appended or tapped.
     */
    private Drawer selectedDrawer;

    /**
     * The root returned by onCreateView, kept so later callbacks can find views again.
     * setMealImage and deleteFoodItem return early when it is null. updateDateText, updateTimeText
     * and onResume use it without a check.
     */
    View fragmentView;

    /**
     * Called when a Fragment is attached to an activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        JBLog.debug(TAG, "onAttach");
        try {
            if (activity == null) {
                JBLog.debug(TAG, "activity in null");
            }
            // Casting here makes a host that is not a FoodItemListener fail as soon as it
            // attaches, with a message naming that host, rather than at the first callback.
            foodItemListener = (FoodItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FoodItemListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this call the fragment would never receive onCreateOptionsMenu, and optionsMenu
        // would stay null.
        setHasOptionsMenu(true);
        Bundle bunBack = getArguments();
        if (bunBack != null) {
            // Defaults to false, so the review-only branches below run only when the caller set
            // the flag explicitly.
            fromFoodReview = bunBack.getBoolean("FOOD_REVIEW_ACTIVITY", false);
            if (fromFoodReview) {
                String locName = bunBack.getString("location_name");
                JBLog.debug(TAG,"location name" + locName);
                if (locName != null && locName.length() > 0) {
                    locationName = locName;
                }

                // getLong returns a primitive that is boxed here, so createdSeconds is never null.
                // A missing key yields -1 seconds, which becomes -1000 ms. For example, 1500
                // seconds gives 1,500,000 ms.
                Long defaultValue = -1L;
                Long createdSeconds = bunBack.getLong("time_created", defaultValue);
                JBLog.debug(TAG,"time created" + createdSeconds);
                if (createdSeconds != null) {
                    timeCreated = createdSeconds * DateUtils.SECOND_IN_MILLIS;
                }
            }

            // Read whether or not the fragment came from the review.
            foodPicPath = bunBack.getString("foodPic");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");

        // User.getCurrent() is dereferenced directly, so a current user must exist whenever the
        // view is created.
        shareEatEnabled = User.getCurrent().share_eat();

        JBLog.debug(TAG, "mEatCollectionView is null");
        final Activity activity = getActivity();
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.bO, container, false);

        // The view hidden here is the same one that is later used as locationView. Without Google
        // services the location row is hidden but still gets its listeners and text.
        if( !(ArmstrongApplication.getInstance().hasGoogleServices() )) {
            View googleServicesView = rootView.findViewById(R.id.zl);
            googleServicesView.setVisibility(View.GONE);
        }

         scrollView = (ScrollView)rootView.findViewById(R.id.JS);

        // The meal picture comes from a static getter on EatFragmentActivity. It is loaded only
        // while the image view still has no tag or a tag starting with "meal_placeholder", so a
        // real picture already shown is not loaded again.
        String mealPicPath = EatFragmentActivity.getMealPicture();
        if( mealPicPath != null ) {
            JBLog.debug(TAG, "meal picture = "+mealPicPath);
            ImageView mealImageView = (ImageView)rootView.findViewById(R.id.ml);
            String viewTag = (String)mealImageView.getTag();
            if( viewTag == null || viewTag.startsWith("meal_placeholder") ) {
                loadImage(mealImageView, mealPicPath, true);
            }
        }

        // Builds the scan rows and overwrites timeCreated with the activity's value. It runs
        // before the calendar step below, which therefore uses the activity's time rather than the
        // argument's.
        initializeEatData(rootView, inflater, container);

        // Init UI.
        ImageView cameraView = (ImageView)rootView.findViewById(R.id.ev);
        cameraView.setOnClickListener(new CameraButtonClickListener());
        final LinearLayout anythingElseView = (LinearLayout)rootView.findViewById(R.id.lL);
        anythingElseView.setOnClickListener(new AnythingElseClickListener());
        final TextView tvHint_Add_Item = (TextView) anythingElseView.findViewById(R.id.Tq);
        WidgetUtil.applyDefaultTypeface(activity, tvHint_Add_Item);

        final LinearLayout locationView = (LinearLayout)rootView.findViewById(R.id.zl);
        View imageView = locationView.findViewById(R.id.Tm);
        imageView.setOnClickListener(new LocationClickListener());
        final TextView tvHint_FoursquareSuggest = (TextView) locationView.findViewById(R.id.WY);
        WidgetUtil.applyDefaultTypeface(activity, tvHint_FoursquareSuggest);
        final TextView tvLocation = (TextView)locationView.findViewById(R.id.Tl);
        WidgetUtil.applyDefaultTypeface(activity, tvLocation);
        // The listener's Place wins when it has a non-empty name. Otherwise the label falls back
        // to the review's location name. With neither, the layout's default text and color stay.
        if ( getActivity() instanceof FoodItemListener ) {
            Place place = ((FoodItemListener) getActivity()).getPlace();
            if( place != null && place.name != null && place.name.length() > 0 ) {
                tvLocation.setText(place.name);
                tvLocation.setTextColor(Color.BLACK);
            } else {
                // If came from food review item then set the location
                if( fromFoodReview && locationName != null ) {
                    tvLocation.setText(locationName);
                    tvLocation.setTextColor(Color.BLACK);
                }
            }
        }

        final TextView tvSetWhen = (TextView) rootView.findViewById(R.id.WX);
        WidgetUtil.applyDefaultTypeface(activity, tvSetWhen);
        final TextView tvDate = (TextView)rootView.findViewById(R.id.TS);
        tvDate.setOnClickListener(new DateClickListener());
        WidgetUtil.applyDefaultTypeface(activity, tvDate);
        final TextView tvTime = (TextView)rootView.findViewById(R.id.Wx);
        tvTime.setOnClickListener(new TimeClickListener());
        WidgetUtil.applyDefaultTypeface(activity, tvTime);

        // Only the review path moves the calendar. Otherwise the calendar keeps the time at which
        // this fragment was constructed. timeCreated is unboxed here, so it must hold a value. The
        // labels themselves are drawn later, in onResume.
        if( fromFoodReview) {
            if (timeCreated != 0) {
                calendar.setTimeInMillis(timeCreated);
            }
        }

        fragmentView = rootView;

        return rootView;
    }

    /**
     * Two cases. A picture that is not a food picture is drawn straight from the file, remembered
     * in foodPicPath and passed to showSearch. A food picture replaces only a placeholder meal
     * image, and also updates the icon of selectedDrawer's row. All early returns leave the views
     * untouched.
     */
    void setMealImage(String imgPath, boolean isFoodPicture) {
        JBLog.debug(TAG, "uploadAsMealImage() =" + imgPath);
        if (fragmentView == null) {
            return;
        }

        if (imgPath == null) {
            return;
        }

        ImageView mealImageView = (ImageView) fragmentView.findViewById(R.id.ml);

        if (mealImageView == null) {
            return;
        }

        if (!isFoodPicture) {
            // Set the file to mealImageView
            mealImageView.setImageDrawable(Drawable.createFromPath(imgPath));
            mealImageView.setTag(imgPath);
            foodPicPath = imgPath;
            foodItemListener.showSearch(imgPath);
        } else {

            // Set FoodPic Meal Image
            if (mealImageView.getTag().equals("meal_placeholder")) {
                loadImage(mealImageView, imgPath, true);
            }

            // Set Drawer Icon ImageView
            if( selectedDrawer != null ) {
                // selectedDrawer.contentView is the row's header. Its parent is the inflated row
                // that holds the icon view.
                View contentView = (View)selectedDrawer.contentView.getParent();
                ImageView drawerImageView = (ImageView) contentView.findViewById(R.id.rE);
                // Reloads when the icon still shows its placeholder or a different path, so
                // setting the same path twice does not reload it.
                if (drawerImageView.getTag().equals("meal_placeholder_38x38") || !drawerImageView.getTag().equals(imgPath)) {
                    loadImage(drawerImageView, imgPath, false);
                }
            }
        }
    }

    /**
     * The one moment shared by both picker listeners, both dialogs and the label updaters. It
     * starts at construction time and is set to null in onDestroy.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Only year, month and day change, so the chosen time of day is kept. updateDateText runs
     * before the future check and loads food for the unclamped moment. When that moment lies ahead
     * of now, the calendar is reset to now and updateTimeText loads again. Example: at 14:00
     * today, with 18:00 already chosen, picking today gives 18:00 > 14:00, so the calendar becomes
     * 14:00 and the time label follows.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDateText();

            // A date in the future is moved back to the current date and time.
            long selectedDate = calendar.getTimeInMillis();
            Calendar now = Calendar.getInstance();
            long currentDate = now.getTimeInMillis();
            if( selectedDate > currentDate ) {
                calendar.setTimeInMillis(currentDate); // setting it to current date & time
                boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
                updateTimeText(is24HourFormat);
            }
        }
    };

    /**
     * In 12-hour mode the 0–23 hour from the picker is split into HOUR and AM_PM. For example, 15
     * becomes 3 PM, 12 becomes 0 PM (noon) and 0 stays 0 AM (midnight). Both branches end with
     * updateTimeText, which also loads food for the new moment.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
            if( is24HourFormat) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateTimeText(is24HourFormat);
            } else {
                boolean AM = true;
                if( hourOfDay >= 12 ) {
                    AM = false;
                    hourOfDay = (hourOfDay - 12 );
                }
                calendar.set(Calendar.HOUR, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.AM_PM, (AM) ? Calendar.AM : Calendar.PM);
                updateTimeText(is24HourFormat);
            }
        }
    };

    /**
     * Formats the calendar as month and day, then passes the calendar's epoch milliseconds to
     * loadFoodById. This includes the time of day, not only the date.
     */
    private void updateDateText() {
        View rootView = fragmentView;

        TextView dateTxtView = (TextView) rootView.findViewById(R.id.TS);
        Date today = calendar.getTime();
        String dateFormatted = DateFormat.format("MMM dd", today).toString();
        dateTxtView.setText(dateFormatted);

        foodItemListener.loadFoodById(today.getTime());
    }

    /**
     * Follows the device's 24-hour setting, as the callers pass it in. The time label and the food
     * load both use the current calendar moment.
     */
    private void updateTimeText(boolean is24HourFormat) {
        View rootView = fragmentView;

        TextView timeTxtView = (TextView)rootView.findViewById(R.id.Wx);
        Date today = calendar.getTime();
        String timeFormatted;
        if( is24HourFormat ) {
            timeFormatted = DateFormat.format("kk:mm", today).toString();
        } else {
            timeFormatted = DateFormat.format("h:mm aa", today).toString();
        }

        timeTxtView.setText(timeFormatted);

        foodItemListener.loadFoodById(today.getTime());
    }

    /**
     * Opens the picker at the calendar's hour and minute, so it always starts from the moment
     * already chosen.
     */
    public class TimeClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
            TimePickerDialog dialog = new MyTimePickerDialog(getActivity(), timeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24HourFormat);
            dialog.show();
        }
    }

    /**
     * Moves the spinner back live whenever the user scrolls past the current time on a day that
     * counts as today.
     */
    private class MyTimePickerDialog extends TimePickerDialog {

        public MyTimePickerDialog(Context context,
                                  OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);

            int dateOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            Calendar rightNow = Calendar.getInstance();
            int currentYear = rightNow.get(Calendar.YEAR);
            int currentMonth = rightNow.get(Calendar.MONTH);
            int currentDay = rightNow.get(Calendar.DAY_OF_MONTH);
            int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
            int currentMinute = rightNow.get(Calendar.MINUTE);

            // if time is selected for current date then don't allow a time in the future
            if (month >= currentMonth && dateOfMonth >= currentDay && year >= currentYear) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                if (hourOfDay > currentHour) {
                    view.setCurrentHour(currentHour);
                    calendar.set(Calendar.HOUR_OF_DAY, currentHour);
                } else if (currentHour == hourOfDay) {
                    if (minute > currentMinute) {
                        view.setCurrentMinute(currentMinute);
                        calendar.set(Calendar.MINUTE, currentMinute);
                    }
                }
            } else {
                // set date is before the current date
                JBLog.debug(TAG, "set Day is LESS than current Day");
            }
        }

        @Override
        public void updateTime(int hours, int minutes) {
            super.updateTime(hours, minutes);
        }
    }


    /**
     * Opens the picker at the calendar's year, month and day. Calendar.DATE and DAY_OF_MONTH are
     * the same field.
     */
    public class DateClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            JBLog.debug(TAG, "Date text view clicked");
            DatePickerDialog dialog = new MyDatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            dialog.show();
        }

    }

    /**
     * Resets the spinner to today whenever it moves past today. The final choice still reaches
     * dateSetListener, which also clamps.
     */
    private class MyDatePickerDialog extends DatePickerDialog {


        @SuppressWarnings("deprecation")
        public MyDatePickerDialog(Context context,
                                  OnDateSetListener callBack, int year, int month, int day) {
            super(context, callBack, year, month, day);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onDateChanged(DatePicker view, int year, int month,
                                  int day) {
            super.onDateChanged(view, year, month, day);
            Calendar rightNow = Calendar.getInstance();

            int currentYear = rightNow.get(Calendar.YEAR);
            int currentMonth = rightNow.get(Calendar.MONTH);
            int currentDay = rightNow.get(Calendar.DAY_OF_MONTH);

            // Compares year first, then month, then day. Example: if today is the 10th and the
            // user rolls to the 12th of the same month and year, the picker is put back to today.
            // Any earlier date is left as picked.
            if (year > currentYear) {
                // we update the date, and return.
                view.updateDate(currentYear, currentMonth, currentDay);
            } else if (year == currentYear) {
                if (month > currentMonth) {
                    // we update the date, and return.
                    view.updateDate(currentYear, currentMonth,
                            currentDay);

                } else if (month == currentMonth) {
                    if (day > currentDay) {
                        // we update the date, and return.
                        view.updateDate(currentYear, currentMonth,
                                currentDay);
                    }
                }
            }
        }

        @Override
        public void updateDate(int year, int month, int day) {
            super.updateDate(year, month, day);
        }
    }

    /**
     * Marks the collection state as the active tab before asking the listener for the location
     * screen. The null argument means no extra data is sent.
     */
    public class LocationClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            JBLog.debug(TAG, "Location bottom image clicked");
            foodItemListener.setActiveTab(EatFragmentActivity.STATE_EAT_COLLECTION);
            foodItemListener.showScreen(EatFragmentActivity.STATE_LOCATION, null);
        }
    }

    /**
     * Reuses a gallery fragment already known under its tag, or creates one. It then replaces the
     * content of the container with it and records the change on the back stack under
     * "EAT_COLLECTION_FRAGMENT", so going back restores this fragment.
     */
    public class AnythingElseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            JBLog.debug(TAG, "Anything Else clicked");
            // Show the library gallery fragment in place of this one.
            EatLibraryGalleryFragment libraryGalleryFragment = (EatLibraryGalleryFragment)getFragmentManager().findFragmentByTag("EAT_LIBRARY_GALLERY_FRAGMENT");
            if (libraryGalleryFragment == null)
            {
                JBLog.debug(TAG, "libraryGalleryFragment is null, creating it!");
                libraryGalleryFragment = new EatLibraryGalleryFragment();
            }

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.mM, libraryGalleryFragment, "EAT_LIBRARY_GALLERY_FRAGMENT");
            JBLog.debug(TAG, "Adding eat collection fragment in back stack");
            // Clears any result listener left on a reused gallery fragment before it is shown.
            libraryGalleryFragment.setActivityResultListener(null);
            transaction.addToBackStack("EAT_COLLECTION_FRAGMENT");
            transaction.commit();
        }
    }

    /**
     * Whichever source is chosen, the active tab is set to the collection state before the screen
     * changes. On a device without a camera no dialog is shown and the library screen opens at
     * once.
     */
    public class CameraButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            JBLog.debug(TAG, "CameraButtonClicked");

            if( ArmstrongApplication.getInstance().hasCamera() ) {
                // Let the user choose between camera and gallery
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.bN);

                Button button_Camera = (Button) dialog.findViewById(R.id.acl);
                Button button_Gallery = (Button) dialog.findViewById(R.id.acm);

                button_Camera.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View nclicked_view)
                    {
                        JBLog.debug("TAG", "camera Picture button clicked!");
                        dialog.dismiss();
                        foodItemListener.setActiveTab(EatFragmentActivity.STATE_EAT_COLLECTION);
                        foodItemListener.showScreen(EatFragmentActivity.STATE_TAKE_PICTURE, null);
                    }
                });

                button_Gallery.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View nclicked_view)
                    {
                        JBLog.debug("TAG", "gallery Picture button clicked!");
                        dialog.dismiss();
                        foodItemListener.setActiveTab(EatFragmentActivity.STATE_EAT_COLLECTION);
                        foodItemListener.showScreen(EatFragmentActivity.STATE_LIBRARY_PICTURE, null);
                    }
                });
                dialog.show();
            } else {
                // Go straight to the gallery
                foodItemListener.setActiveTab(EatFragmentActivity.STATE_EAT_COLLECTION);
                foodItemListener.showScreen(EatFragmentActivity.STATE_LIBRARY_PICTURE, null);
            }

        }
    }

    /**
     * This will take care of populating the list of FoodItems, which the user has currently scanned for this event.
     */
    private void initializeEatData(View rootView, LayoutInflater inflater, ViewGroup container) {
        JBLog.debug(TAG, "initializeEatData()");
        getActivity().getLayoutInflater();

        EatFragmentActivity eatFragmentActivity = (EatFragmentActivity) getActivity();

        ArrayList<FoodScanData> foodItemArray = eatFragmentActivity.getSavedFoodScans();
        timeCreated = eatFragmentActivity.getTimeCreated();

        // getSavedFoodScans is used without a null check, so the activity must always return a
        // list, even an empty one.
        JBLog.debug(TAG, "Food array size = " + foodItemArray.size());

        ViewGroup foodItemContainer = (ViewGroup) rootView.findViewById(R.id.mH);
        appendFoodListEntries(foodItemContainer, foodItemArray, container);
    }

    /**
     * Builds one collapsible row per scan. Each row gets a header, an icon, a title and detail
     * text, and, when nutrition exists, two linked pagers. Rows are appended after any already
     * present. It returns without change when the list is empty or either container is null.
     */
    private void appendFoodListEntries(ViewGroup foodItemContainer, ArrayList<FoodScanData> foodItemArray, ViewGroup container) {
        JBLog.debug(TAG, "appendFoodListEntry");

        if (foodItemContainer == null || foodItemArray.size() == 0 || container == null) {
            return;
        }

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        int startIndex = foodItemContainer.getChildCount();

        JBLog.debug(TAG, "append index position = " + startIndex + "this foodItemArray size = " + foodItemArray.size());
        for (FoodScanData foodScanData: foodItemArray) {
            // The child count before this row is added becomes the drawer's index, so it matches
            // the row's position. Example: with two rows already present, the new drawer gets
            // index 2.
            int totalItems = foodItemContainer.getChildCount();

            JBLog.debug(TAG, "TOTAL ITEMS = " + totalItems);

            int currentIndexOfServing = foodScanData.currentIndexOfServing;
            JBLog.debug(TAG, "Current Vessel Index = " + currentIndexOfServing);

            JBLog.debug(TAG, "food_xid = " + foodScanData.food_xid);
            JBLog.debug(TAG, "food name = " + foodScanData.name);
            JBLog.debug(TAG, "food image = " + foodScanData.image);
            JBLog.debug(TAG, "food sub_type = " + foodScanData.sub_type);

            currentFoodName = foodScanData.name;

            // Inflating against container without attaching lets the row's layout parameters be
            // resolved. The row is attached only at the end of the loop.
            View drawerParent = layoutInflater.inflate(R.layout.ct, container, false);

            View mealParent = (View)foodItemContainer.getParent();

            ImageView mealImage = null;
            // A scan image fills the meal image only when no local meal picture was chosen, the
            // image is neither null nor the text "null", and the meal view still shows its
            // placeholder tag.
            if (foodScanData.image != null && !foodScanData.image.equals("null") && foodPicPath == null) {

                JBLog.debug(TAG, "fd image = " + foodScanData.image);

                mealImage = (ImageView) mealParent.findViewById(R.id.ml);

                String viewTag = (String) mealImage.getTag();
                if (viewTag.equals("meal_placeholder") && !viewTag.equals(foodScanData.image)) {
                    // Set FoodPic Meal Image
                    JBLog.debug(TAG, "Setting Food Pic image = " + foodScanData.image);
                    loadImage(mealImage, foodScanData.image, true);
                }


            }

            ImageView drawerImage = (ImageView) drawerParent.findViewById(R.id.rE);
            String viewTag = (String) drawerImage.getTag();

            // The icon prefers the updated food item's image. The scan's own image is used only
            // when there is no updated item at all. A path starting with "meal_placeholder" is
            // never loaded, and nothing loads once the icon no longer shows its 38x38 placeholder
            // tag.
            String drawerImagePath = null;
            // Setting up the Drawer Image
            if (foodScanData.updatedFoodItem != null && foodScanData.updatedFoodItem.image != null) {
                JBLog.debug(TAG, "Setting Food Item Image = " + foodScanData.updatedFoodItem.image);
                drawerImagePath = foodScanData.updatedFoodItem.image;
            } else {
                JBLog.debug(TAG, "Setting Food Item Image as FoodPic Image = " + foodScanData.image);
                if (foodScanData.updatedFoodItem != null) {
                    JBLog.debug(TAG, "Food Item object exists = "+foodScanData.updatedFoodItem.toString());
                }
            }

            if (drawerImagePath != null && viewTag.equals("meal_placeholder_38x38") && !drawerImagePath.startsWith("meal_placeholder")) {
                loadImage(drawerImage, drawerImagePath, false);
            } else if (foodScanData.updatedFoodItem == null) {
                if (foodScanData.image != null && !foodScanData.image.startsWith("meal_placeholder")) {
                    if (viewTag.equals("meal_placeholder_38x38") && !viewTag.equals(foodScanData.image)) {
                        loadImage(drawerImage, foodScanData.image, false);
                    }
                }
            }

            TextView tvDishTitle = (TextView) drawerParent.findViewById(R.id.TX);
            WidgetUtil.applyDefaultTypeface(getActivity(), tvDishTitle);
            TextView tvDishDetail = (TextView) drawerParent.findViewById(R.id.TW);
            WidgetUtil.applyDefaultTypeface(getActivity(), tvDishDetail);

            // The Drawer collects this row's views and identity. It is stored as the header's tag
            // so the click handlers can find it again. Its foodItem starts as the updated item,
            // and the pager setup below may replace it.
            Drawer drawer = new Drawer();
            drawer.arrowImage = (ImageView) drawerParent.findViewById(R.id.sE);
            drawer.contentView = drawerParent.findViewById(R.id.hK);
            drawer.detailView = drawerParent.findViewById(R.id.hM);
            drawer.animatedViews.add(drawer.detailView);
            drawer.titleView = tvDishTitle;

            drawer.foodXid = foodScanData.food_xid;

            JBLog.debug(TAG, "adding drawer at index = " + totalItems);
            drawer.index = totalItems;

            drawer.foodItem = foodScanData.updatedFoodItem;
            // After the loop, selectedDrawer is the last drawer appended.
            selectedDrawer = drawer;

            drawerParent.findViewById(R.id.hK).setTag(drawer);
            drawerParent.findViewById(R.id.hK).setOnClickListener(clickListener);
            drawerParent.findViewById(R.id.hK).setOnLongClickListener(longClickListener);
            // Sizes the detail panel so that, when expanded, it fills the screen below the action
            // bar and this header. Example: an adjusted screen height of 1800, an action bar of
            // 150 and a header of 200 give 1450. measureHeight falls back to 100 for a missing
            // header.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Utils.getAdjustedScreenHeight(getUpActivity()) - getUpActivity().getActionBarHeight() - measureHeight(drawerParent.findViewById(R.id.hK)));
            drawerParent.findViewById(R.id.hM).setLayoutParams(params);

            JBLog.debug(TAG, "food type = " + foodScanData.type);

            // A scan without nutrition gets only its name, a fixed detail text in a fixed color,
            // and an arrow turned -90 degrees. It gets no pagers, so a tap on it leads to the
            // item-details screen instead of expanding.
            if (!Utils.hasNutritionInfo(foodScanData.updatedFoodItem)) {
                tvDishTitle.setText(foodScanData.name);
                tvDishDetail.setText(getString(R.string.ct));
                tvDishDetail.setTextColor(getResources().getColor(R.color.aW));
                ImageView arrowImageView = (ImageView) drawerParent.findViewById(R.id.sE);
                arrowImageView.setRotation(-90.0f);

                // There is no Food data, set the default vessel Image & Type (plate)
                FoodItem[]  items = new FoodItem[] { new FoodItem() };
                // The array has one element, so any stored serving index is forced to 0 before it
                // is used as an index.
                if (currentIndexOfServing > 0) {
                    currentIndexOfServing = 0;
                }
                items[currentIndexOfServing].name = foodScanData.name;
                items[currentIndexOfServing].type = "plate";

                if (foodScanData.image != null &&
                        !foodScanData.image.startsWith(ActivityUtil.getMealsDataPath(getActivity())) &&
                        foodScanData.updatedFoodItem != null) {
                    items[currentIndexOfServing].image = foodScanData.updatedFoodItem.image;
                }
            } else {
                JBLog.debug(TAG, "food_xid = " + foodScanData.food_xid);

                FoodItem[]  items;

                // The scan's own servings are used when present. Because items refers to that same
                // array, putting the updated item in the current slot also changes the scan's
                // servings. Example: with 3 servings, index 1 takes the updated item. With index
                // 5, slot 0 takes it and the index resets to 0.
                if (foodScanData.servings != null && foodScanData.servings.items != null && foodScanData.servings.items.length > 0) {
                    items = foodScanData.servings.items;
                    if (foodScanData.updatedFoodItem != null) {
                        if (items.length > currentIndexOfServing) {
                            items[currentIndexOfServing] = foodScanData.updatedFoodItem;
                        } else {
                            items[0] = foodScanData.updatedFoodItem;
                            currentIndexOfServing = 0;
                        }
                    }
                } else {
                    // Without servings there is a single serving: the updated item when one
                    // exists, otherwise a plate-type item that carries only the scan's name.
                    currentIndexOfServing = 0; // in this case there is no servings vessel data available we should take the first one
                    if ( foodScanData.updatedFoodItem != null ) {
                        items = new FoodItem[] { foodScanData.updatedFoodItem };
                    } else {
                        items = new FoodItem[] { new FoodItem() };
                        items[0].name = foodScanData.name;
                        items[0].type = "plate";
                    }
                }

                String foodName = foodScanData.name;

                // The scan's name wins over the serving's name, so a name the user edited stays on
                // the title.
                if (foodName != null && foodName.length() > 0 ) {
                    tvDishTitle.setText(foodName);
                } else {
                    tvDishTitle.setText(items[currentIndexOfServing].name);
                }

                JBLog.debug(TAG, "Meal tvDishTitle = " + foodName);

                String checkStrMeasurement = items[currentIndexOfServing].measurement;
                String measurement;

                // Null, the text "null" and the empty string all fall back to the same measurement
                // resource.
                if (checkStrMeasurement == null || checkStrMeasurement.equals("null") || checkStrMeasurement.equals("")) {
                    measurement = getString(R.string.cr);
                } else {
                    measurement = checkStrMeasurement;
                }

                double tempAmount = items[currentIndexOfServing].amount;
                // Rounds to one decimal. Example: 2.46 gives 2.5, and calories of 187.66 give
                // 187.7, which the int cast below shows as 187.
                tempAmount = Math.round(tempAmount * 10D) / 10D;

                float tempCalories = items[currentIndexOfServing].calories;
                tempCalories = Math.round(tempCalories * 10F) / 10F;

                String tvDishDetailStr = getString(R.string.cs,
                        tempAmount,
                        measurement,
                        (int)tempCalories);
                JBLog.debug(TAG, "tvDishDetail = " + tvDishDetailStr);
                tvDishDetail.setText(tvDishDetailStr);

                // A scan image outside the local meals data folder is replaced on the current
                // serving by the updated item's image.
                if (foodScanData.image != null &&
                        !foodScanData.image.startsWith(ActivityUtil.getMealsDataPath(getActivity()))) {
                    items[currentIndexOfServing].image = foodScanData.updatedFoodItem.image;
                }

                // The order matters. setupVesselPager puts a 5-page nutrition adapter on this
                // pager first, and setupIngredientPager then reads that adapter as the parent of
                // the per-serving adapter. Reversed, the parent would be null, and instantiateItem
                // writes to parentAdapter without a check.
                ViewPager pager = (ViewPager)drawerParent.findViewById(R.id.qG);
                setupVesselPager(drawerParent, items, tvDishDetail, pager, drawer);

                setupIngredientPager(drawerParent, null, items, tvDishDetail, pager, drawer, currentIndexOfServing);

            }

            // add the View to the container
            foodItemContainer.addView(drawerParent);
        }

        // Every row shows its divider except the last. Because this runs after each append, the
        // row that used to be last gets its divider back.
        int childCount = foodItemContainer.getChildCount();

        for (int index = 0; index < childCount; index++) {
            View drawerParent = foodItemContainer.getChildAt(index);
            ImageView dividerImage = (ImageView) drawerParent.findViewById(R.id.zB);

            if (index == (childCount - 1)) {
                dividerImage.setVisibility(View.GONE);
            }
            else {
                dividerImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Has two modes. TYPE_INGREDIENT has a fixed 5 pages of nutrition layouts for one serving.
     * TYPE_VESSEL has one vessel page per serving item, and its pages report size changes through
     * onNutritionChanged. The vessel-mode adapter holds the ingredient-mode one as parentAdapter
     * and rebinds that one's layouts when a serving is rescaled.
     */
    public class ImagePagerAdapter extends PagerAdapter implements NutritionUpdateInterface {
        /**
         * Set by the page-change listeners. In ingredient mode, instantiateItem reads vesselPage
         * to pick which serving's nutrition to show.
         */
        int ingredientPage;
        int vesselPage;
        protected static final int TYPE_INGREDIENT = 0;
        protected static final int TYPE_VESSEL = 1;

        private static final String TAG = "com.pridarix.up.eat.EatCollectionFragment.ImagePageAdaper";

        int mode;
        int currentPosition;
        int[] pageIds = {R.id.gC, R.id.gD, R.id.gE, R.id.gF, R.id.gG};

        FoodItem[] items;
        /**
         * Scaled copies of the servings, one per slot. Slot 0 is filled at construction, other
         * slots when their vessel page is first built or rescaled. drawer.servingItems points at
         * this array.
         */
        FoodItem[] updatedItems = null;
        String foodType;
        /**
         * Per-vessel layout state, so a vessel page that the pager destroys and rebuilds shows the
         * size the user last set.
         */
        VesselOffsetMultiplier[] multipliers;
        /**
         * Caches up to five nutrition layouts by page position. They are reused when the pager
         * asks for a page again.
         */
        NutritionIngredientLayout[] ingredientLayouts;
        ImagePagerAdapter parentAdapter;

        TextView summaryText;
        Drawer drawer;
        ViewPager pager;

        /**
         * The four values a NutritionVesselLayout reports about its fill, kept so they can be
         * applied to a new layout for the same serving.
         */
        class VesselOffsetMultiplier {
            double multiplier;
            double vesselOffset;
            double adder;
            double vesselHeight;

            VesselOffsetMultiplier(double m, double v, double a, double h) {
                multiplier = m;
                vesselOffset = v;
                adder = a;
                vesselHeight = h;
            }
        }

        /**
         * items[0] is read at once, so items must be non-empty. The constructor writes its own
         * arrays and parent into the drawer. Since each row builds two adapters, the second one
         * built, the vessel-mode one, decides the drawer's servingItems and adapter.
         */
        public ImagePagerAdapter(int type, String fileName, FoodItem[] items, TextView summaryText,
                                 ImagePagerAdapter parent, Drawer drawer, ViewPager pager) {
            mode = type;
            foodType = items[0].type;
            this.items = items;
            this.summaryText = summaryText;
            multipliers = new VesselOffsetMultiplier[this.items.length];
            ingredientLayouts = new NutritionIngredientLayout[5];
            parentAdapter = parent;
            this.drawer = drawer;
            this.drawer.foodItem = this.items[0];
            updatedItems = new FoodItem[this.items.length];
            updatedItems[0] = this.items[0];
            this.drawer.servingItems = updatedItems;
            this.drawer.adapter = parentAdapter;
            this.drawer.dishTitleView = summaryText;
            this.pager = pager;
        }

        public void setVesselPage(int pos) {
            JBLog.debug(TAG, "current vessel page position = "+pos);
            vesselPage = pos;
        }

        public void setIngredientPage(int pos) {
            JBLog.debug(TAG, "current ingredient page position = "+pos);
            ingredientPage = pos;
        }

        /**
         * Ingredient mode always has 5 pages, whatever the number of servings.
         */
        @Override
        public int getCount() {
            return (mode == TYPE_INGREDIENT) ? 5 : items.length;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            JBLog.debug(TAG, "instantiateItem at postion = "+position+" , vessel position = " + currentPosition + " mTYPE = "+mode);
            View view = null;
            if (mode == TYPE_INGREDIENT) {
                if (ingredientLayouts[position] == null) {
                    view = new NutritionIngredientLayout(getActivity());
                    ((NutritionIngredientLayout)view).setSlidingPosition(position);
                    FoodItem item = null;
                    // A scaled copy is preferred. The unscaled serving is used when that slot has
                    // no copy yet or vesselPage is out of range.
                    if (updatedItems != null && updatedItems.length > vesselPage) {
                        item = updatedItems[vesselPage];
                    }

                    if (item == null && items != null && items.length > vesselPage) {
                        item = items[vesselPage];

                    }

                    if (item != null) {
                        ((NutritionIngredientLayout)view).bindNutrition(item, position);
                        ingredientLayouts[position] = (NutritionIngredientLayout)view;
                    }
                } else {
                    view = ingredientLayouts[position];
                    FoodItem item = null;
                    if (updatedItems != null && updatedItems.length > vesselPage) {
                        item = updatedItems[vesselPage];
                    }

                    if (item == null && items != null && items.length > vesselPage) {
                        item = items[vesselPage];
                    }

                    if (item != null) {
                        ((NutritionIngredientLayout)view).bindNutrition(item, position);
                    }
                }
            } else {
                view = new NutritionVesselLayout(getActivity(), scrollView, this, position);
                ((NutritionVesselLayout)view).setVesselType(items[position].type);
                ((NutritionVesselLayout)view).setFoodItem(items[position]);

                // Saved state is applied in this order: displacement and full height first, then a
                // redraw with the offset, then the ratio. Values of zero or below are skipped and
                // leave the layout's own values.
                if (multipliers[position] != null) {
                    double mValue = multipliers[position].multiplier;
                    double vValue = multipliers[position].vesselOffset;
                    double aValue = multipliers[position].adder;
                    double hValue = multipliers[position].vesselHeight;

                    JBLog.debug(TAG, "position =" + position + " ,multiplier = " + mValue + " ,vesselOffset = " + vValue);
                    JBLog.debug(TAG, "adder = " + aValue + " ,vesselHeight = " + hValue);

                    if (aValue > 0) {
                        ((NutritionVesselLayout)view).setDisplacement(aValue);
                    }

                    if (hValue > 0.0) {
                        ((NutritionVesselLayout)view).setFullHeight(hValue);
                    }

                    ((NutritionVesselLayout)view).redrawVessel(vValue);

                    if (mValue > 0) {
                        ((NutritionVesselLayout)view).updateDisplacement(mValue, false);
                    }
                }
                else {
                    // First build: the layout's own starting values are recorded so
                    // onNutritionChanged can update them later, and the unscaled serving seeds its
                    // slot.
                    double mValue = ((NutritionVesselLayout)view).getDisplacementRatio();
                    double vValue = ((NutritionVesselLayout)view).getAvailableDisplacement();
                    double aValue = ((NutritionVesselLayout)view).getDisplacement();
                    double hValue = ((NutritionVesselLayout)view).getFullHeight();

                    multipliers[position] = new VesselOffsetMultiplier(mValue, vValue, aValue, hValue);

                    updatedItems[position] = items[position];
                }


                // Both adapters record the vessel page built last. The parent is written without a
                // null check, so a vessel-mode adapter needs a parent.
                currentPosition = position;
                parentAdapter.currentPosition = position;
            }

            view.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewPager)container).addView(view, 0);

            return view;
        }

        @Override
        public void onNutritionChanged(double multiplier, int vesselPosition, double offset, double adder, double fullHeight) {
            scaleFoodItem(multiplier, vesselPosition);
            updateSummaryText(multiplier, vesselPosition);
            refreshIngredients(vesselPosition);
            multipliers[vesselPosition].multiplier = multiplier;
            multipliers[vesselPosition].vesselOffset = offset;
            multipliers[vesselPosition].adder = adder;
            multipliers[vesselPosition].vesselHeight = fullHeight;
        }

        /**
         * For each cached layout of the parent, the inner loop finds its slot by identity, and
         * that slot is the nutrition page position passed to bindNutrition. All layouts are
         * rebound with the scaled serving.
         */
        void refreshIngredients(int position){
            if (parentAdapter != null && parentAdapter.ingredientLayouts != null && parentAdapter.ingredientLayouts.length != 0) {
                for (NutritionIngredientLayout layout : parentAdapter.ingredientLayouts) {
                    if (layout != null) {
                        int index = 0;
                        for (NutritionIngredientLayout tempLayout : parentAdapter.ingredientLayouts) {
                            if (layout == tempLayout) {
                                break;
                            }
                            index++;
                        }

                        layout.bindNutrition(updatedItems[position], index);
                    }
                }
            }
        }


        /**
         * Scales from the unscaled serving, so repeated changes do not add up. Example: amount 1.5
         * with multiplier 2 shows 3.0. Calories of 120.4 give 240.8, which the cast shows as 240.
         * Unlike the row setup, the amount is not rounded here.
         */
        void updateSummaryText(double multiplier, int vesselPosition) {
            FoodItem item = items[vesselPosition];

            double amount = item.amount * multiplier;
            String checkStrMeasurement = item.measurement;
            String measurement;
            if (checkStrMeasurement == null || checkStrMeasurement.equals("null") || checkStrMeasurement.equals("")) {

                measurement = getString(R.string.cr);
            } else {
                measurement = checkStrMeasurement;
            }

            int calories = (int) (item.calories * multiplier);

            String tvDishDetailStr = getString(R.string.cs, amount, measurement, calories);

            summaryText.setText(tvDishDetailStr);
        }

        /**
         * Builds a new item rather than changing the original, so every multiplier applies to the
         * unscaled values. The copy replaces the serving's slot and becomes the drawer's item,
         * which syncDrawerToActivity later writes back to the scan.
         */
        void scaleFoodItem(double multiplier, int position ) {
            FoodItem fi = items[position];
            FoodItem newFI = new FoodItem();

            newFI.type = fi.type;
            newFI.name = fi.name;
            newFI.amount = (fi.amount *  multiplier);
            newFI.calcium = (float)(fi.calcium * multiplier);
            newFI.calories = (float)(fi.calories * multiplier);
            newFI.carbohydrate = (float)(fi.carbohydrate * multiplier);
            newFI.cholesterol = (float)(fi.cholesterol * multiplier);
            newFI.fat = (float)(fi.fat * multiplier);
            newFI.fiber = (float)(fi.fiber * multiplier);
            newFI.iron = (float)(fi.iron * multiplier);
            newFI.measurement = fi.measurement;
            // These int casts drop the fraction. Example: metric_amount 150 with multiplier 0.33
            // gives 49.5, stored as 49.
            newFI.metric_amount = (int)(fi.metric_amount * multiplier);
            newFI.monounsaturated_fat = (float)(fi.monounsaturated_fat * multiplier);
            newFI.polyunsaturated_fat = (float)(fi.polyunsaturated_fat * multiplier);
            newFI.potassium = (float)(fi.potassium * multiplier);
            newFI.protein = (float)(fi.protein * multiplier);
            newFI.saturated_fat = (int)(fi.saturated_fat * multiplier);
            newFI.sodium = (float)(fi.sodium * multiplier);
            newFI.sugar = (float)(fi.sugar * multiplier);
            newFI.trans_fat = (int)(fi.trans_fat * multiplier);
            newFI.unsaturated_fat = (float)(fi.unsaturated_fat * multiplier);
            newFI.vitamin_a = (float)(fi.vitamin_a * multiplier);
            newFI.vitamin_c = (float)(fi.vitamin_c * multiplier);
            newFI.image = fi.image;

            if (fi.sub_type != null) {
                newFI.sub_type = fi.sub_type;
            }

            updatedItems[position] = newFI;

            drawer.foodItem = newFI;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager)arg0).removeView((View)arg2);

        }

        @Override
        public void finishUpdate(ViewGroup arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View)arg1);
        }
    }

    /**
     * Despite its name, this builds the 5-page ingredient-mode adapter, with no parent, on the
     * pager it is given. Page selection rebinds the nutrition layouts of selectedDrawer, the row
     * last built or tapped, which is not necessarily the drawer passed in.
     */
    private void setupVesselPager(View drawerParent, FoodItem[] items, TextView tvDishDetail, final ViewPager pager, Drawer drawer) {
        ViewPager vesselPager = pager;
        final ImagePagerAdapter vpAdapter = new ImagePagerAdapter(ImagePagerAdapter.TYPE_INGREDIENT, null, items, tvDishDetail, null, drawer, pager);
        vesselPager.setAdapter(vpAdapter);
        vesselPager.setOnTouchListener(touchListener);
        final BreadCrumbView bcv = (BreadCrumbView)drawerParent.findViewById(R.id.qC);
        bcv.setCrumbCount(5);
        bcv.setPadding(0, 0, 0, 25);
        vesselPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // The first visible page's index moves the crumb while the swipe is still in
                // progress.
                bcv.setSelectedIndex(arg0);
            }

            @Override
            public void onPageSelected(int arg0) {
                JBLog.debug(TAG, "onPageSelected :" + arg0);
                ImagePagerAdapter adapter = (ImagePagerAdapter)pager.getAdapter();
                adapter.setIngredientPage(arg0);

                if (selectedDrawer != null) {
                    JBLog.debug(TAG, "currentVessel index = " +selectedDrawer.currentVessel);
                    FoodItem item = null;

                    // The serving shown is the drawer's current vessel, taken from the adapter
                    // arrays the drawer points to. A missing or unbuilt slot leaves the layouts as
                    // they are.
                    if (selectedDrawer.servingItems != null &&
                            selectedDrawer.servingItems.length > selectedDrawer.currentVessel) {
                        item = selectedDrawer.servingItems[selectedDrawer.currentVessel];

                        if (item != null) {
                            selectedDrawer.foodItem = item;
                            if (selectedDrawer.adapter != null &&
                                    selectedDrawer.adapter.ingredientLayouts != null &&
                                    selectedDrawer.adapter.ingredientLayouts.length != 0) {
                                for (NutritionIngredientLayout layout : selectedDrawer.adapter.ingredientLayouts) {
                                    if (layout != null) {
                                        int index = 0;
                                        for (NutritionIngredientLayout tempLayout : selectedDrawer.adapter.ingredientLayouts) {
                                            if (layout == tempLayout) {
                                                break;
                                            }
                                            index++;
                                        }

                                        layout.bindNutrition(item, index);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the vessel-mode adapter over the serving items, with the first pager's adapter as
     * parent, and one crumb per serving. Selecting a serving updates selectedDrawer's current
     * vessel, title, detail text and every cached nutrition layout.
     */
    private void setupIngredientPager(View drawerParent, String fileName, FoodItem[] items, TextView tvDishDetail, ViewPager pager, Drawer drawer, int position) {
        final ViewPager ingredientPager = (ViewPager)drawerParent.findViewById(R.id.acy);
        ImagePagerAdapter ipAdapter = new ImagePagerAdapter(ImagePagerAdapter.TYPE_VESSEL,
                                                            fileName,
                                                            items,
                                                            tvDishDetail,
                                                            (ImagePagerAdapter)pager.getAdapter(),
                                                            drawer,
                                                            null);
        ingredientPager.setAdapter(ipAdapter);
        ingredientPager.setOnTouchListener(touchListener);
        final BreadCrumbView bcv = (BreadCrumbView)drawerParent.findViewById(R.id.acx);
        bcv.setCrumbCount(items.length);
        bcv.setSelectedIndex(position);
        ingredientPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                bcv.setSelectedIndex(arg0);
            }

            @Override
            public void onPageSelected(int arg0) {
                JBLog.debug(TAG, "onPageSelected1 :" + arg0);
                ImagePagerAdapter adapter = (ImagePagerAdapter)ingredientPager.getAdapter();
                adapter.setVesselPage(arg0);


                if (selectedDrawer != null) {
                    JBLog.debug(TAG, "Drawer index = "+selectedDrawer.index);
                    JBLog.debug(TAG, "currentVessel index = " +selectedDrawer.currentVessel);
                    // Recorded first, so a later page change on the nutrition pager binds this
                    // serving.
                    selectedDrawer.currentVessel = arg0;
                    FoodItem item = null;

                    if (selectedDrawer.servingItems != null && selectedDrawer.servingItems.length > arg0 ) {
                        item = selectedDrawer.servingItems[arg0];

                        if (item != null) {
                            selectedDrawer.foodItem = item;
                            selectedDrawer.titleView.setText(item.name);

                            String checkStrMeasurement = item.measurement;
                            String measurement;

                            if (checkStrMeasurement == null || checkStrMeasurement.equals("null") || checkStrMeasurement.equals("")) {
                                measurement = getString(R.string.cr);
                            } else {
                                measurement = checkStrMeasurement;
                            }

                            // Shows the serving's raw amount, not rounded, with calories cast to
                            // int.
                            String tvDishDetailStr = getString(R.string.cs,
                                    item.amount,
                                    measurement,
                                    (int)item.calories);


                            JBLog.debug(TAG, "drawer dish title = " + tvDishDetailStr);
                            selectedDrawer.dishTitleView.setText(tvDishDetailStr);

                            if (selectedDrawer.adapter != null &&
                                    selectedDrawer.adapter.ingredientLayouts != null &&
                                    selectedDrawer.adapter.ingredientLayouts.length != 0) {
                                for (NutritionIngredientLayout layout : selectedDrawer.adapter.ingredientLayouts) {
                                    if (layout != null) {
                                        int index = 0;
                                        for (NutritionIngredientLayout tempLayout : selectedDrawer.adapter.ingredientLayouts) {
                                            if (layout == tempLayout) {
                                                break;
                                            }
                                            index++;
                                        }

                                        layout.bindNutrition(item, index);
                                    }
                                }
                            }


                        }
                    }
                }
            }
        });
        // The drawer's serving and item are set directly rather than through the selection
        // callback, and only then is the pager moved to the stored serving.
        drawer.currentVessel = position;
        drawer.foodItem = items[position];
        ingredientPager.setCurrentItem(position);
    }

    /**
     * State for one scan row, stored as its header's tag. index is refreshed from the row's
     * position on every tap. currentVessel is an index into servingItems. animatedViews is rebuilt
     * on each tap with the views to move.
     */
    public class Drawer {
        int                 index;
        String              foodXid;

        ImageView			arrowImage;
        View          		contentView;
        View                detailView;
        TextView			titleView;
        TextView            dishTitleView;
        FoodItem            foodItem;
        int                 currentVessel;
        List<View>          animatedViews = new ArrayList<>();

        FoodItem[]          servingItems;
        ImagePagerAdapter   adapter;

    }

    /**
     * Loads a local file from the meals data folder directly: an icon as a bitmap decoded by
     * Utils.decodeBitmap with 8 passed, or a meal picture as a drawable that is also passed to
     * showSearch. A remote image first tries the cache. On a miss it asks ImageRequest for a URL
     * sized by the image kind, unless the path starts with "mod/user".
     */
    private void loadImage(final ImageView imageView, final String imageString, final boolean foodPicOrMealImage) {

        if (imageString.startsWith(ActivityUtil.getMealsDataPath(getActivity()))) {
            JBLog.debug(TAG, "setting icon image or food pic locally = " + imageString);
            if (!foodPicOrMealImage) {
                // Set the icon image
                Bitmap bitmap = Utils.decodeBitmap(imageString, 8);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(imageString);
                }
            } else {
                // Set the food pic or meal image
                imageView.setImageDrawable(Drawable.createFromPath(imageString));
                imageView.setTag(imageString);
                foodItemListener.showSearch(imageString);
            }
        } else {
            // The cache result is set even when it is null, which clears the old picture until the
            // request fills it. The tag takes the path at once.
            Bitmap bitmap = LruCacheManager.getInstance().get(imageString);
            imageView.setImageBitmap(bitmap);
            imageView.setTag(imageString);

            if (foodPicOrMealImage) {
                foodItemListener.showSearch(imageString);
            }

            if (bitmap == null) {
                String processedString = imageString;

                if( !processedString.startsWith("mod/user") ) {
                    int nTargetWidth = 0;
                    int nTargetHeight = 0;

                    if (foodPicOrMealImage) {
                        nTargetWidth = (int) getActivity().getResources().getDimension(R.dimen.dX);
                        nTargetHeight = (int) getActivity().getResources().getDimension(R.dimen.dW);
                    } else {
                        nTargetWidth = (int) getActivity().getResources().getDimension(R.dimen.dm);
                        nTargetHeight = (int) getActivity().getResources().getDimension(R.dimen.dl);
                    }
                    processedString = Utils.getModdedImageUrl(imageString, nTargetWidth, nTargetHeight);
                }

                // Every "//" is collapsed, for example "a//b" becomes "a/b".
                processedString = processedString.replace("//", "/");
                ImageRequest.setImage(processedString, imageView);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        JBLog.debug(TAG, "onCreateOptionsMenu");
        // Clearing first drops items left by other fragments before this menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.g, menu);
        optionsMenu = menu;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JBLog.debug(TAG, "onDestroyView");
    }

    @Override
    public void onStart(){
        JBLog.debug(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onPause() {
        JBLog.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        JBLog.debug(TAG, "onStop");
        super.onStop();
    }

    /**
     * Views are recycled and references set to null. With calendar null, the pickers and label
     * updaters must not run after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        JBLog.debug(TAG, "onDestroy");

        WidgetUtil.recycleView(fragmentView);
        fragmentView = null;
        foodItemListener = null;
        scrollView = null;
        optionsMenu = null;
        calendar = null;
    }

    /**
     * Sets the title and redraws date and time, which asks the listener to load food twice. It
     * refreshes the place name, shows the local meal picture, registers this fragment with the
     * listener and saves a page-view event.
     */
    @Override
    public void onResume() {
        JBLog.debug(TAG, "onResume");
        super.onResume();

        getUpActivity().setActionBarTitleRes(R.string.cw);
        updateDateText();
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        updateTimeText(is24HourFormat);

        TextView tvLocation = (TextView)fragmentView.findViewById(R.id.Tl);
        if ( getActivity() instanceof FoodItemListener ) {
            Place place = ((FoodItemListener) getActivity()).getPlace();
            if( place != null && place.name != null && place.name.length() > 0 ) {
                tvLocation.setText(place.name);
                tvLocation.setTextColor(Color.BLACK);
            }
        }

        // Redrawn from the file on every resume, so a picture chosen while the fragment was hidden
        // shows up.
        if (foodPicPath != null) {
            ImageView mealImage = (ImageView) fragmentView.findViewById(R.id.ml);
            mealImage.setImageDrawable(Drawable.createFromPath(foodPicPath));
            mealImage.setTag(foodPicPath);
            foodItemListener.showSearch(foodPicPath);
        }

        foodItemListener.setCurrentFragment(this);

        SystemEvent.getPageViewEvent( "food.composer" ).save();

    }

    /**
     * Leaves the Eat Collection view. Unless it was opened from the food review, the user is asked for confirmation first.
     */
    @SuppressWarnings("deprecation")
    protected void showExitConfirmation() {
        JBLog.debug(TAG, "showDialogWithChoice");

        // Both paths end with the same three steps: report a cancelled result, reset the scans and
        // finish the activity.
        if (fromFoodReview) {
            // If the food review activity is the parent, then this will return to that activity.
            foodItemListener.updateFoodScan(Activity.RESULT_CANCELED, null);
            foodItemListener.resetFoodScans();
            getActivity().finish();
        } else {
            // Otherwise the user is given the option to leave for good, or stay.
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(getString(R.string.Vq));
            builder.setMessage(getString(R.string.cm));
            builder.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    JBLog.debug(TAG, "dismiss dialog");
                    dialog.dismiss();
                    foodItemListener.updateFoodScan(Activity.RESULT_CANCELED, null);
                    foodItemListener.resetFoodScans();
                    getActivity().finish();
                }
            });

            builder.setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JBLog.debug(TAG, "Stay Here");
                }
            });
            builder.show();
        }
    }

    /**
     * Only the positive button deletes the row. The index is the row position captured at the long
     * press.
     */
    private void confirmDelete(final int index) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.Vs));
        builder.setMessage(getString(R.string.cl));
        builder.setPositiveButton(getString(R.string.aZ),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JBLog.debug(TAG, "dismiss dialog");
                dialog.dismiss();
                deleteFoodItem(index);
            }
        });

        builder.setNegativeButton(getString(R.string.bb),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                JBLog.debug(TAG, "Stay Here");
            }
        });
        builder.show();
    }

    // Handles the home button and the save item of the menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Ask whether the user would like to quit the eat process.
                showExitConfirmation();
                break;
            case R.id.IK:
                // From the review, the result goes to the review listener when one is set,
                // otherwise through the food item listener. Outside the review, saving logs the
                // picked foods as one meal.
                if (fromFoodReview) {
                    // If we are from the food review activity, report the result Ok
                    if( reviewListener != null) {
                        reviewListener.onResult(Activity.RESULT_OK, null);
                    } else {
                        foodItemListener.updateFoodScan(Activity.RESULT_OK, null);
                    }
                } else {
                    foodItemListener.commitFoodScans();
                }
                break;
            default:
                break;
        }
        // The result of super is returned even when a case above handled the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * selectedDrawer must be set, because it is used first. Its index is replaced by
     * vesselTypeIndex, which then picks both the scan and the row. The scan takes the returned
     * item and xid, and the row's icon, text, caret and pagers are rebuilt around that single
     * item.
     */
    void onEatItemDetailsResultOk(final int index, FoodScanData foodScanData, int vesselTypeIndex) {
        JBLog.debug(TAG, "eatItemDetailsCollectionResultOK()");
        selectedDrawer.index = vesselTypeIndex;

        int childIndex = selectedDrawer.index;

        Drawer drawerParent = selectedDrawer;


        if (foodScanData != null) {
            JBLog.debug(TAG, "update list at index = " + childIndex + " food_xid = " + foodScanData.food_xid + " vesselType = " + foodScanData.type);

            ArrayList<FoodScanData> foodItemArray = foodItemListener.getSavedFoodScans();

            int list_size = foodItemArray.size();

            if (list_size != 0 && list_size > childIndex) {
                FoodScanData currentFoodScanData = foodItemArray.get(childIndex);

                JBLog.debug(TAG, "Orig name = "+currentFoodScanData.name);
                JBLog.debug(TAG, "Orig image = "+currentFoodScanData.image);
                JBLog.debug(TAG, "Orig type = "+currentFoodScanData.type);

                // The returned updatedFoodItem is read below without a null check, so a result
                // must carry one.
                currentFoodScanData.updatedFoodItem = foodScanData.updatedFoodItem;
                currentFoodScanData.food_xid = foodScanData.food_xid;

                FoodItem fi = foodScanData.updatedFoodItem;

                JBLog.debug(TAG, "updated calorie = " + fi.calories + " calcium = " + fi.calcium + " vesselType = " + fi.type + "image = " + fi.image);
                JBLog.debug(TAG, "serving_xid = " + fi.serving_xid);

                // The drawer's row is used when it is attached. Otherwise the row is found by
                // index in the list container.
                View foodItemContainer = (View)drawerParent.contentView.getParent();

                if (foodItemContainer == null && fragmentView != null) {
                    ViewGroup container = (ViewGroup)fragmentView.findViewById(R.id.mH);
                    foodItemContainer = container.getChildAt(childIndex);
                }

                if (fragmentView != null) {
                    ImageView mealImage = (ImageView) fragmentView.findViewById(R.id.ml);

                    if (mealImage != null && fi.image != null) {
                        if (mealImage.getTag().equals("meal_placeholder") && !fi.image.startsWith("meal_placeholder")) {
                            // Set FoodPic Meal Image
                            loadImage(mealImage, fi.image, true);
                        }
                    }
                }

                if (foodItemContainer != null) {
                    ImageView drawerImage = (ImageView) foodItemContainer.findViewById(R.id.rE);

                    Object viewTag = drawerImage.getTag();

                    if (fi.image != null && (viewTag.equals("meal_placeholder_38x38") || !viewTag.equals(fi.image))) {
                        if (!fi.image.startsWith("meal_placeholder")) {
                            loadImage(drawerImage, fi.image, false);
                        }
                    }

                    // Reset drawer caret rotation
                    ImageView imageView = (ImageView) foodItemContainer.findViewById(R.id.sE);
                    // Rows without nutrition start with the caret turned -90 degrees. It is
                    // straightened here now that the row has data.
                    imageView.setRotation(0.0f);

                    TextView tvDishDetail = (TextView) foodItemContainer.findViewById(R.id.TW);
                    // Uses a fixed measurement resource instead of the item's own measurement, and
                    // a black color in place of the no-data color.
                    String tvDishDetailStr = getString(R.string.cs,
                                                fi.amount,
                                                getString(R.string.cq),
                                                (int)fi.calories);

                    JBLog.debug(TAG, "tvDishDetail = " + tvDishDetailStr);
                    tvDishDetail.setText(tvDishDetailStr);

                    tvDishDetail.setTextColor(Color.BLACK);

                    // Set Updated food name in case user may have updated it
                    if (!currentFoodScanData.name.equals(foodScanData.name)) {
                        currentFoodScanData.name = foodScanData.name;
                        TextView titleTextView = (TextView) foodItemContainer.findViewById(R.id.TX);
                        titleTextView.setText(foodScanData.name);
                    }

                    JBLog.debug(TAG, "vesselType = "+fi.type);
                    drawerParent.foodXid = fi.food_xid;

                    drawerParent.currentVessel = 0;
                    drawerParent.foodItem = fi;

                    ViewPager pager = (ViewPager)foodItemContainer.findViewById(R.id.qG);

                    // A single serving, so the current vessel is reset to 0 and the pagers have
                    // one vessel page.
                    FoodItem[] items = new FoodItem[] { fi };

                    setupVesselPager(foodItemContainer, items, tvDishDetail, pager, drawerParent);
                    setupIngredientPager(foodItemContainer, fi.type, items, tvDishDetail, pager, drawerParent, 0);
                }
            }
        }
    }

    public interface FoodCollectionReviewActivityListener {
        void onResult(int resultCode, FoodScanData givenFoodScanData);
    }

    public void setReviewListener(FoodCollectionReviewActivityListener listener ) {
        reviewListener = listener;
    }

    /**
     * Keeps a cancelled detail screen's edits to name and picture only. The row is picked by
     * vesselTypeIndex in the same way as the OK path.
     */
    void onEatItemDetailsResultCancel(final int index, FoodScanData foodScanData, int vesselTypeIndex) {
        JBLog.debug(TAG, "eatItemDetailsCollectionResultCANCEL()");
        if (foodScanData != null) {
            selectedDrawer.index = vesselTypeIndex;
            int childIndex = selectedDrawer.index;

            View foodItemContainer = (View)selectedDrawer.contentView.getParent();

            if (foodItemContainer == null && fragmentView != null) {
                ViewGroup container = (ViewGroup)fragmentView.findViewById(R.id.mH);
                foodItemContainer = container.getChildAt(childIndex);
            }

            if (null != foodItemContainer) {
                ArrayList<FoodScanData> foodItemArray = foodItemListener.getSavedFoodScans();

                int list_size = foodItemArray.size();

                if (list_size != 0 && list_size > childIndex) {
                    FoodScanData fsd = foodItemArray.get(childIndex);
                    if (fsd != null && fsd.name != null) {

                        // Set Updated food name in case user may have updated it
                        if (!fsd.name.equals(foodScanData.name)) {
                            fsd.name = foodScanData.name;

                            if (fsd.updatedFoodItem != null) {
                                fsd.updatedFoodItem.name = foodScanData.name;
                            }

                            TextView titleTextView = (TextView) foodItemContainer.findViewById(R.id.TX);
                            titleTextView.setText(foodScanData.name);
                            currentFoodName = foodScanData.name;
                        }

                        JBLog.debug(TAG, "foodScanData.image = "+foodScanData.image + "fsd.image = " + fsd.image);
                        if (fsd.updatedFoodItem != null) {
                            JBLog.debug(TAG, "fsd.updatedFoodItem.image = " + fsd.updatedFoodItem.image);
                        }
                        // A new image that is null or starts with "meal_placeholder" changes
                        // nothing. With an updated item, that item's image takes the new picture
                        // when it differs. Without one, the scan's own image does. A scan that had
                        // no image simply takes the new one.
                        if (foodScanData.image != null) {
                            // If food item does not have any image then set the new food_pic image to it
                            if (fsd.image != null) {
                                ImageView imageView = (ImageView) foodItemContainer.findViewById(R.id.rE);
                                if (fsd.updatedFoodItem != null) {
                                    // Check if image is not same and it is not a meal_placeholder image
                                    if ((fsd.updatedFoodItem.image == null || !foodScanData.image.equals(fsd.updatedFoodItem.image)) &&
                                            !foodScanData.image.startsWith("meal_placeholder")) {
                                        // In this case this we have to load the new picture into updatedFoodItem image
                                        loadImage(imageView, foodScanData.image, false);
                                        fsd.updatedFoodItem.image = foodScanData.image;
                                    }
                                } else {
                                    // in this case if updatedFoodItem is null then we have to set foodPic Image into FoodData structure as well
                                    if (!fsd.image.equals(foodScanData.image) && !foodScanData.image.startsWith("meal_placeholder")) {
                                        fsd.image = foodScanData.image;
                                        loadImage(imageView, foodScanData.image, false);
                                    }
                                }
                            } else if (!foodScanData.image.startsWith("meal_placeholder")){
                                ImageView imageView = (ImageView) foodItemContainer.findViewById(R.id.rE);
                                loadImage(imageView, foodScanData.image, false);
                                fsd.image = foodScanData.image;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts getFoodItems, a different list from getSavedFoodScans. It gives 0 when the activity
     * or the list is missing.
     */
    private int getFoodItemCount() {
        EatFragmentActivity activity = (EatFragmentActivity)getActivity();

        if (activity != null) {
            ArrayList<FoodScanData> foodItemArray = activity.getFoodItems();
            if (foodItemArray != null) {
                return foodItemArray.size();
            }
        }

        return 0;
    }

    /**
     * Removes the same position from both the saved and the selected lists, each only when it is
     * in range, and then removes the matching row.
     */
    private void deleteFoodItem(final int index) {
        JBLog.debug(TAG, "deleteFoodItem() index = "+index);
        // get food items array
        if (foodItemListener.getSavedFoodScans().size() > index) {
            foodItemListener.getSavedFoodScans().remove(index);
        }

        if (foodItemListener.getSelectedFoodScans().size() > index) {
            foodItemListener.getSelectedFoodScans().remove(index);
        }

        // Find the fooditem container viewgroup and remove fooditem appropriately
        if (fragmentView != null) {
            ViewGroup foodListLayout = (ViewGroup) fragmentView.findViewById(R.id.mH);
            int totalItems = foodListLayout.getChildCount();

            JBLog.debug(TAG, "before, container items = " +totalItems+" , Remove index = "+index);

            if (totalItems > index) {
                foodListLayout.removeViewAt(index);
            }

            int totalItemsAfter = foodListLayout.getChildCount();

            JBLog.debug(TAG, "after, container items = " +totalItemsAfter+" , Remove index = "+index);

            // Since divider image is not displayed for last views, it will always be last visible view
            // we need to take care, whenever removing the last view with another view underneath
            if (totalItemsAfter == index && index > 0) {
                View lastItem = foodListLayout.getChildAt(index-1);
                ImageView dividerImage = (ImageView) lastItem.findViewById(R.id.zB);
                dividerImage.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Recovers the row from the header's Drawer tag and refreshes its index from the row's current
     * position, then asks for confirmation. It returns true only when a delete dialog was shown,
     * so other long presses are not consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            JBLog.debug(TAG, "onLongButtonPress");
            if (v.getTag() instanceof Drawer) {
                Drawer d = (Drawer) v.getTag();

                if (null == d) {
                    return false;
                }

                View foodItemContainer = (View) d.contentView.getParent();

                if (null == foodItemContainer) {
                    return false;
                }

                ViewGroup foodListLayout = (ViewGroup) foodItemContainer.getParent();

                if (null == foodListLayout) {
                    return false;
                }

                int index = foodListLayout.indexOfChild(foodItemContainer);

                if (-1 == index) {
                    return false;
                }

                d.index = index;

                confirmDelete(index);
                return true;
            }
            return false;
        }
    };

    /**
     * A row without nutrition opens the item-details screen. Otherwise the tap toggles the row's
     * detail panel with an animation, while the rows below it are moved along. The position is
     * read from the list each time, because deletions shift rows.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "onButtonPress");
            if (v.getTag() instanceof Drawer) {
                Drawer d = (Drawer) v.getTag();

                if (null == d) {
                    return;
                }

                View foodItemContainer = (View) d.contentView.getParent();

                if (null == foodItemContainer) {
                    return;
                }

                ViewGroup foodListLayout = (ViewGroup) foodItemContainer.getParent();

                if (null == foodListLayout) {
                    return;
                }

                int index = foodListLayout.indexOfChild(foodItemContainer);
                JBLog.debug(TAG, "index Value = "+index);

                if (-1 == index) {
                    return;
                }

                d.index = index;

                if (!Utils.hasNutritionInfo(d.foodItem)) {
                    JBLog.debug(TAG, "drawer food_xid is null, drawer index = "+d.index);

                    // The toolbar mode and the later OK or cancel results rely on selectedDrawer
                    // being this row.
                    selectedDrawer = d;
                    foodItemListener.setToolbarMode(d.index);

                    foodItemListener.setActiveTab(EatFragmentActivity.STATE_EAT_COLLECTION);
                    foodItemListener.showScreen(EatFragmentActivity.STATE_ITEM_DETAILS, null);
                }
                else {
                    selectedDrawer = d;
                    int drawerIndex = d.index;
                    d.animatedViews.clear();
                    d.animatedViews.add(d.detailView);

                    JBLog.debug(TAG, "selected drawer index = "+d.index);

                    int mealArraySize = getFoodItemCount();
                    JBLog.debug(TAG, "get current food array size = "+mealArraySize);

                    // Rows below the tapped one join the animation only when the row count equals
                    // one less than getFoodItems' size. They are taken from the next position up
                    // to that size minus one, and the loop stops at the first missing child.
                    if (drawerIndex < (mealArraySize - 1)) {

                        JBLog.debug(TAG, "add drawers beneath the current one for animation!!");
                        JBLog.debug(TAG, "parent's child count = "+foodListLayout.getChildCount());
                        if (foodListLayout.getChildCount() == (mealArraySize - 1)) { // Check for validation
                            for (int selectedValue = (drawerIndex + 1); selectedValue < mealArraySize; selectedValue++) {
                                JBLog.debug(TAG, "adding subsequent drawer to animate 0");

                                View child = foodListLayout.getChildAt(selectedValue);
                                if (child == null) {
                                    JBLog.debug(TAG, "child view is NULL");
                                    break;
                                }

                                View contentView = child.findViewById(R.id.hK);

                                if (contentView.getTag() instanceof Drawer) {
                                    JBLog.debug(TAG, "adding subsequent drawer to animate 1");

                                    Drawer subsequentDrawer = (Drawer) contentView.getTag();

                                    if (null != subsequentDrawer) {
                                        JBLog.debug(TAG, "animate 2");
                                        d.animatedViews.add(subsequentDrawer.detailView);
                                        d.animatedViews.add(subsequentDrawer.contentView);
                                    } else {
                                        JBLog.debug(TAG, "animate 3");
                                    }
                                }
                            }
                        }
                    }

                    // A visible panel means collapse. The scroll view gets its touches back, the
                    // save item returns, and the chosen serving and scaled item are written back
                    // to the scan.
                    if (d.detailView.getVisibility() == View.VISIBLE) {
                        JBLog.debug(TAG, "Collapse Drawer");
                        fragmentView.findViewById(R.id.dM).setVisibility(View.VISIBLE);
                        scrollView.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { return false; } });
                        d.arrowImage.setImageResource(R.drawable.gB);

                        VerticalFoodDrawerAnimator animator = new VerticalFoodDrawerAnimator(getResources(), 25);
                        animator.scrollAndSlideOut(d.contentView, d.detailView, scrollView, null, d.animatedViews.toArray(new View[d.animatedViews.size()]));

                        setSaveItemVisible(true);
                        syncDrawerToActivity(d); // this will sync up selected servings & food item to activity food data
                    } else {
                        JBLog.debug(TAG, "Expand Drawer");
                        // Offline, the drawer does not expand. The alert names the title shown on
                        // the tapped drawer.
                        if (!ConnectionListener.isConnected()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.pb));
                            builder.setMessage(getResources().getString(R.string.dM, d.titleView.getText().toString()));
                            builder.setPositiveButton(getResources().getString(R.string.sh), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }

                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // Expanding freezes page scrolling with a listener that consumes every
                            // touch, and hides the save item while the drawer is open.
                            fragmentView.findViewById(R.id.dM).setVisibility(View.GONE);
                            scrollView.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent event) { return true; } });
                            d.arrowImage.setImageResource(R.drawable.EB);

                            VerticalFoodDrawerAnimator animator = new VerticalFoodDrawerAnimator(getResources(), 25);
                            animator.slideInAndScroll(d.contentView, d.detailView, scrollView, d.animatedViews.toArray(new View[d.animatedViews.size()]));
                            setSaveItemVisible(false);
                        }
                    }
                }
            } else {
                JBLog.debug(TAG, "Getting on Click : onButtonPress()");
                return;
            }
        }
    };

    /**
     * Writes the drawer's serving index and scaled item into the scan at drawer.index. get throws
     * when that index is out of range, and the item must be non-null for the logging below.
     */
    private void syncDrawerToActivity(Drawer drawer) {
        EatFragmentActivity activity = (EatFragmentActivity) getActivity();

        ArrayList<FoodScanData> foodItemArray = activity.getSavedFoodScans();

        JBLog.debug(TAG, "drawer index = "+drawer.index);

        FoodScanData foodScanData = foodItemArray.get(drawer.index);

        foodScanData.currentIndexOfServing = drawer.currentVessel;
        foodScanData.updatedFoodItem = drawer.foodItem;

        JBLog.debug(TAG, "drawer food item image = "+drawer.foodItem.image);

        JBLog.debug(TAG, "sub_type = "+foodScanData.sub_type);
        JBLog.debug(TAG, "updatedFI sub_type = "+foodScanData.updatedFoodItem.sub_type);

    }

    /**
     * On down and up the scroll view is asked not to intercept, so horizontal swipes reach the
     * pager. Returning false leaves the event for the pager to handle.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                scrollView.requestDisallowInterceptTouchEvent(true);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }
    };

    /**
     * Does nothing before the menu exists or when the menu lacks the save item.
     */
    private void setSaveItemVisible(boolean b) {
        if (optionsMenu != null) {
            MenuItem save_item = optionsMenu.findItem(R.id.IK);
            if (save_item != null)
                save_item.setVisible(b);
        }
    }

    /**
     * Measuring with UNSPECIFIED in both directions gives the view's natural height. A null view
     * yields the fallback of 100.
     */
    private int measureHeight(View v) {
        int result = 100;
        if ((v != null)) {
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            result = v.getMeasuredHeight();
        }
        return result;
    }

}
