/*
 * Builds one meal entry from the food scans the host activity holds. The screen has a header with
 * an image and an editable name, and below it one collapsible drawer per scan. Each drawer has two
 * ViewPagers: one pages through the scan's serving items, and the other shows five nutrition pages
 * for the currently chosen item. Dragging a serving page calls back into ImagePagerAdapter, which
 * scales the item, refreshes the texts and nutrition pages, and stores the scaled item on the
 * shared Drawer; collapsing the drawer copies it into the scan. Saving either merges all recent
 * scans into one "plate" item or saves a single named scan. The result goes to whichever optional
 * listener was set, otherwise to the host activity. onAttach must run before onCreate, because
 * onCreate reads the saved scans through the host listener.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the food items of a meal as expandable drawers and saves them as one entry.
 */

public class EatItemDetailsCollectionFragment extends UpFragment {

    /**
     * Tag for every log call here; ImagePagerAdapter also builds its own tag from it.
     */
    private static final String TAG = "com.pridarix.up.eat.EatItemDetailsCollectionFragment";

    /**
     * The host activity, cast in onAttach. Every read of scans and every screen change goes
     * through it, and it is set to null in onDestroy.
     */
    private FoodItemListener foodItemListener;

    /**
     * Kept across onCreateView calls until onDestroy. When it is non-null, the layout has already
     * been built and later calls only adjust sections and append drawers.
     */
    private View rootView;
    /**
     * Chosen from the "index" argument. It picks foodScanData out of the saved scans and is the
     * position passed to saveFoodScanAt and updateFoodScanAt.
     */
    private int foodIndex;//this is for the recent collection list item index
    /**
     * Set from the "foodPic" argument or by setMealImage. onResume reloads it into the header
     * image each time, and at creation it replaces the scan's own image path.
     */
    private String foodPicPath;
    /**
     * Read only when onCreateView reuses the existing view and recent scans exist. When true, only
     * section yD stays visible and no drawers are appended.
     */
    private boolean manualNutritionEntry;
    /**
     * Scroll container of the layout. Its touch listener is swapped whenever a drawer opens or
     * closes, and each serving page layout also receives it.
     */
    private ScrollView scrollView;
    /**
     * Captured in onCreateOptionsMenu; until then setSaveIconVisible does nothing.
     */
    private Menu menu;
    /**
     * Taken from the "FOOD_REVIEW_ACTIVITY" argument, false by default. It picks which result path
     * home and save use: the review listener with saveFoodScan, or the collection listener with
     * saveFoodScanAt and updateFoodScanAt.
     */
    private boolean goToEatReviewActivity;
    /**
     * Either the last drawer built by appendFoodListEntries or the last drawer clicked. Both page
     * listeners act on this drawer, not necessarily on the drawer that owns the pager being
     * swiped.
     */
    private Drawer selectedDrawer;
    /**
     * Taken from "Search_query_required". When false, search opens with an empty QUERY whatever
     * was typed.
     */
    private boolean searchQueryRequired;
	/**
	 * Optional. When set, it receives results on the non-review path instead of the host activity.
	 */
	private EatCollectionFragmentListener eatCollectionListener;
	/**
	 * The saved scan at foodIndex, or null when there are no arguments or the index is out of
	 * range. It supplies the initial header image and name, and the review save reuses it when
	 * there are no recent scans.
	 */
	private FoodScanData foodScanData;
	/**
	 * Optional. When set, it receives results on the review path instead of saveFoodScan.
	 */
	private FoodReviewActivityListener foodReviewListener;
    
    /**
     * Clears the pending search, then reports RESULT_CANCELED with no data to the same target that
     * saving would use. If no collection listener is set on the non-review path, it pops the back
     * stack instead.
     */
    protected void onHomeClicked()
    {
        JBLog.debug(TAG, "top home clicked");
        foodItemListener.clearSearch();
        if(goToEatReviewActivity)
        {
            if( foodReviewListener != null )
            {
                foodReviewListener.onFoodResult(Activity.RESULT_CANCELED, null);
            }
            else
            {
                foodItemListener.saveFoodScan(Activity.RESULT_CANCELED, (FoodScanData) null);
            }
        }
        else
        {
	        if( eatCollectionListener != null )
	        {
	        	eatCollectionListener.onFoodResult(Activity.RESULT_CANCELED, null);
	        }
	        else
	        {
	        ((EatFragmentActivity) foodItemListener).getFragmentManager().popBackStack();
	        }
        }
    }

    /**
     * Handles the home and save items, then always returns whatever the superclass returns. Saving
     * has four cases: review or collection path, each with or without recent scans.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                onHomeClicked();
            }
            break;
            
            case R.id.IK: /*save icon*/
            {
                JBLog.debug(TAG, "save icon clicked");
                if( goToEatReviewActivity )
                {
                    // With at least one recent scan, all scans are merged. The merged scan always
                    // has a non-null updatedFoodItem, so setting its name cannot fail.
                    if( foodItemListener.getRecentFoodScans().size() > 0 )
                    {
                        //combine multiple single food items into one plate item
                        FoodScanData fsd = buildCombinedFoodScanData();
                        //clear the outstanding search task
                        foodItemListener.clearSearch();
            
                        EditText et = (EditText) rootView.findViewById(R.id.jA);
                        JBLog.debug(TAG, "edit Text value = " + et.getText());
                        
                        //set name
                        fsd.name = et.getText().toString();
                        //reset the name
                        fsd.updatedFoodItem.name = fsd.name;
                        
                        if( this.foodReviewListener != null )
                        {
                        	this.foodReviewListener.onFoodResult(Activity.RESULT_OK, fsd);
                        }
                        else
                        {	
                            foodItemListener.saveFoodScan(Activity.RESULT_OK,fsd);
                        }
                    }
                    else
                    {
                        // No recent scans: the saved scan is reused when present, so its other
                        // fields survive the save. The image path comes from the header
                        // ImageView's tag, which loadFoodImage, setMealImage or onResume set; it
                        // stays null if none of them ran.
                        EditText et = (EditText) rootView.findViewById(R.id.jA);
                        JBLog.debug(TAG, "edit Text value = " + et.getText());
                        
                        String name = et.getText().toString();
                        
                        FoodScanData fsd;
                        if( foodScanData != null )
                        {
                        	fsd = foodScanData;
                        }
                        else
                        {
                        	fsd = new FoodScanData();
                        }
                        fsd.name = name;
                        ImageView iv = (ImageView) rootView.findViewById(R.id.ml);
                        fsd.image = (String) iv.getTag();

                        //reset because after the edit, it still use this image as the real image getting uploaded
                        if(fsd.updatedFoodItem != null)
                        {
                            fsd.updatedFoodItem.image = fsd.image;
                            fsd.updatedFoodItem.name = fsd.name;
                        }
                        
                        if( this.foodReviewListener != null )
                        {
                        	this.foodReviewListener.onFoodResult(Activity.RESULT_OK, fsd);
                        }
                        else
                        {	
                            foodItemListener.saveFoodScan(Activity.RESULT_OK,fsd);
                        }
                    }
                }
                else
                {
                    // Collection path. A merged result is saved at foodIndex with saveFoodScanAt,
                    // a single one with updateFoodScanAt. In both cases the back stack is popped
                    // afterward, even when the collection listener took the result.
                    if( foodItemListener.getRecentFoodScans().size() > 0 )
                    {
                        //combine multiple single food items into one plate item
                        FoodScanData fsd = buildCombinedFoodScanData();
                        //clear the outstanding search task
                        foodItemListener.clearSearch();
                        
                        //save image etc
                        EditText et = (EditText) rootView.findViewById(R.id.jA);
                        JBLog.debug(TAG, "edit Text value = " + et.getText());
                        
                        fsd.name = et.getText().toString();
                        //reset the name
                        fsd.updatedFoodItem.name = fsd.name;
                        
                        if( this.eatCollectionListener != null )
                        {
                        	this.eatCollectionListener.onFoodResult(Activity.RESULT_OK, fsd);
                        }
                        else
                        {
                            foodItemListener.saveFoodScanAt(Activity.RESULT_OK,fsd, foodIndex);
                        }
                    }
                    else
                    {
                        EditText et = (EditText) rootView.findViewById(R.id.jA);
                        JBLog.debug(TAG, "edit Text value = " + et.getText());
                        
                        String name = et.getText().toString();
                        
                        // Unlike the review path, the saved foodScanData is not reused here, so
                        // only the typed name and the header image tag are carried into the
                        // result.
                        FoodScanData fsd = new FoodScanData();
                        fsd.name = name;
                        ImageView iv = (ImageView) rootView.findViewById(R.id.ml);
                        fsd.image = (String) iv.getTag();
                        //reset because after the edit, it still use this image as the real image getting uploaded
                        if(fsd.updatedFoodItem != null)
                        {
                            fsd.updatedFoodItem.image = fsd.image;
                        }
                       
                        if( this.eatCollectionListener != null )
                        {
                        	this.eatCollectionListener.onFoodResult(Activity.RESULT_OK, fsd);
                        }
                        else
                        {	
                            foodItemListener.updateFoodScanAt(Activity.RESULT_OK,fsd, foodIndex);
                        }
                    }
                    ((EatFragmentActivity)foodItemListener).getFragmentManager().popBackStack();
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Merges every recent scan into the first one. The first non-null value of each identity field
     * (food_xid, name, measurement, metric_unit, serving_xid, sub_type) wins, while the nutrient
     * fields are summed. For example, updated items of 200 and 150 calories give one "plate" item
     * of 350 calories with amount 1.00. There must be at least one recent scan, because get(0) is
     * called unconditionally.
     */
    private FoodScanData buildCombinedFoodScanData()
    {
        FoodItem fi = new FoodItem();
        ImageView iv = (ImageView) rootView.findViewById(R.id.ml);
        fi.image = (String) iv.getTag();
        ArrayList<FoodScanData> foods = foodItemListener.getRecentFoodScans();
        // The first scan object is both container and result, so the entry in the list is changed
        // in place.
        FoodScanData baseFoodScanData = foods.get(0);
        
        //combine the food list
        for (FoodScanData fsd : foods) {
            FoodItem ufi = fsd.updatedFoodItem; //this is the updated food item with changes
            // A scan whose updatedFoodItem is null adds neither identity fields nor nutrients to
            // the merge.
            if( ufi != null )
            {
                if(fi.food_xid == null)
                {
                    fi.food_xid = ufi.food_xid;
                }
                if(fi.name == null)
                {
                    fi.name = ufi.name;
                }
                if(fi.measurement == null)
                {
                    fi.measurement = ufi.measurement;
                }
                if(fi.metric_unit == null)
                {
                    fi.metric_unit = ufi.metric_unit;
                }
                if(fi.serving_xid == null)
                {
                    fi.serving_xid = ufi.serving_xid;
                }
                // sub_type is taken from the scan itself, not from its updated item, and only when
                // the scan has one.
                if(fi.sub_type == null && fsd.sub_type != null)
                {
                    fi.sub_type = Integer.valueOf(fsd.sub_type);
                }
                
                fi.trans_fat += ufi.trans_fat;
                // Set on every pass, so the merged item always counts as one unit, however many
                // scans were merged.
                fi.amount = 1.00;
                fi.carbohydrate += ufi.carbohydrate;
                fi.fiber += ufi.fiber;
                fi.protein += ufi.protein;
                fi.sodium += ufi.sodium;
                fi.vitamin_c += ufi.vitamin_c;
                fi.vitamin_a += ufi.vitamin_a;
                fi.saturated_fat += ufi.saturated_fat;
                fi.unsaturated_fat += ufi.unsaturated_fat;
                fi.sugar += ufi.sugar;
                fi.potassium += ufi.potassium;
                fi.fat += ufi.fat;
                fi.monounsaturated_fat += ufi.monounsaturated_fat;
                fi.calories += ufi.calories;
                fi.polyunsaturated_fat += ufi.polyunsaturated_fat;
                fi.calcium += ufi.calcium;
                fi.iron += ufi.iron;
                fi.cholesterol += ufi.cholesterol;
                fi.metric_amount += ufi.metric_amount;
            }
        }
        fi.type = "plate";
        baseFoodScanData.updatedFoodItem = fi;
        // The scan's image becomes the header image tag, which may be null.
        baseFoodScanData.image = fi.image;
        //the combined food item needs a non-null food_xid

        if(fi.food_xid == null)
        {
            fi.food_xid = "";
        }
        // Copies the possibly empty food_xid so the scan and its merged item match.
        baseFoodScanData.food_xid = fi.food_xid;
        return baseFoodScanData;
    }
    
    /**
     * Copies the drawer's chosen serving index and its selected, possibly scaled, item into the
     * recent scan at drawer.index. It runs when a drawer collapses. Drawer indices match list
     * positions because drawers are appended in scan order, starting at the container's child
     * count.
     */
    private void saveDrawerState(Drawer drawer)
    {
        ArrayList<FoodScanData> foods = foodItemListener.getRecentFoodScans();
        
        JBLog.debug(TAG, "drawer index = " + drawer.index);
        FoodScanData fsd = foods.get(drawer.index);
        
        fsd.currentIndexOfServing = drawer.selectedIndex; //get the vessel image position

        // From here on, buildCombinedFoodScanData sums this scaled item instead of whatever the
        // scan held before.
        fsd.updatedFoodItem = drawer.selectedFoodItem;

        JBLog.debug(TAG, "sub_type = " + fsd.sub_type);
        // Dereferences updatedFoodItem, so it needs selectedFoodItem to be non-null. Every
        // ImagePagerAdapter constructor sets that field on its drawer.
        JBLog.debug(TAG, "updatedFI sub_type = " + fsd.updatedFoodItem.sub_type);

    }
    
    /**
     * Toggles only the first item of the inflated menu.
     */
    private void setSaveIconVisible(boolean visible)
    {
        if(menu != null)
        {
            MenuItem item = menu.getItem(0);
            item.setVisible(visible);
        }
    }

    /**
     * Attached to headers of scans without a food_xid: it shows a toast and never opens a drawer.
     */
    private View.OnClickListener emptyDrawerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "onEmptyDrawerButtonPress");
            Toast.makeText(getActivity().getApplicationContext(), 
                    getString(R.string.wr),
                    Toast.LENGTH_SHORT).show();
        }
        
    };
    
    /**
     * The header's tag holds its Drawer. If the drawer is not the last one, the header and body of
     * every drawer below it are collected, so they move with the opening or closing body. This
     * collection happens only when the header's grandparent has exactly totalItems-1 children. For
     * example, with three scans, clicking drawer 0 collects children 1 and 2.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "onButtonPress");
            if ( (v.getTag() instanceof Drawer) )
            {
                Drawer drawer = (Drawer) v.getTag();
                selectedDrawer = drawer;
                int oldIndex = drawer.index;
                JBLog.debug(TAG, "selected drawer index = " + drawer.index);
                
                // Counts the activity's getFoodItems list, not getRecentFoodScans; it is 0 when
                // detached.
                int totalItems = getFoodScanCount(); 
                JBLog.debug(TAG, "get current food array size = " + totalItems);
                if(drawer.index < (totalItems-1))
                {
                    JBLog.debug(TAG, "add drawers beneath the current one for animation!!");
                    //need to add following drawers as animated views
                    ViewGroup vg = (ViewGroup)((View)drawer.headerView.getParent()).getParent();
                    JBLog.debug(TAG, "parent's child count = " + vg.getChildCount());
                    if(vg.getChildCount() == totalItems-1)
                    {
                        for(int i = oldIndex+1; i < totalItems; i++)
                        {
                            JBLog.debug(TAG, "adding subsequent drawer to animate 0");
                            View child = vg.getChildAt(i);
                            if( child == null )
                            {
                                JBLog.debug(TAG, "child view is NULL");
                                break;
                            }
                            else
                            {
                                View header = child.findViewById(R.id.hK);
                                if( header.getTag() instanceof Drawer )
                                {
                                    JBLog.debug(TAG, "adding subsequent drawer to animate 1");
                                    Drawer subSequentDrawer = (Drawer) header.getTag();
                                    if( subSequentDrawer != null )
                                    {
                                        JBLog.debug(TAG, "animate 2");
                                        // Appended to this drawer's animatedViews, which already
                                        // starts with its own body view.
                                        drawer.animatedViews.add(subSequentDrawer.bodyView);
                                        drawer.animatedViews.add(subSequentDrawer.headerView);
                                    }
                                    else
                                    {
                                        JBLog.debug(TAG, "animate 3");
                                    }
                                }
                            }
                        }
                    }
                }
                // A visible body means collapse: scrolling is allowed again, the save icon
                // returns, and the drawer's current choice is written back into its scan.
                if( drawer.bodyView.getVisibility() == View.VISIBLE )
                {
                    JBLog.debug(TAG, "Collapse Drawer");
                    // Returning false leaves the touch unconsumed, so the ScrollView scrolls
                    // normally.
                    scrollView.setOnTouchListener(new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1) {
                            return false;
                        }
                    });
                    drawer.icon.setImageResource(R.drawable.jm);
                    VerticalFoodDrawerAnimator vfda = new VerticalFoodDrawerAnimator(getResources(), 25);
                    vfda.scrollAndSlideOut(drawer.headerView, drawer.bodyView, scrollView, null, 
                            drawer.animatedViews.toArray(new View[drawer.animatedViews.size()]));
                    setSaveIconVisible(true);
                    //save the drawer state on closing
                    saveDrawerState(drawer);
                }
                else
                {
                    JBLog.debug(TAG, "Expand Drawer");
                    // Returning true consumes every touch, so the user cannot scroll the page
                    // while a drawer is open.
                    scrollView.setOnTouchListener(new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1) {
                            return true;
                        }
                    });
                    drawer.icon.setImageResource(R.drawable.jp);
                    VerticalFoodDrawerAnimator vfda = new VerticalFoodDrawerAnimator(getResources(), 25);
                    vfda.slideInAndScroll(drawer.headerView, drawer.bodyView, scrollView, 
                            drawer.animatedViews.toArray(new View[drawer.animatedViews.size()]));
                    
                    //make save icon invisible
                    setSaveIconVisible(false);
                }
            }
            else
            {
                JBLog.debug(TAG, "Getting on Click : onButtonPress()");
            }
        }
    };
    
    /**
     * On both down and up, it stops the ScrollView from intercepting, so horizontal swipes reach
     * the pager. Returning false still lets the pager handle the event itself.
     */
    private View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
            
            return false;
        }
    };
    
    /**
     * Opens search if the "up_search" feature is enabled and shows the disabled dialog otherwise.
     * QUERY is empty when no query is required, the typed text when one is required and text
     * exists, and left out otherwise. MOVE_TO and setActiveTab both name this details state.
     */
    public class GreenGraySearchFoodClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "search icon touched");
            EditText et = (EditText) rootView.findViewById(R.id.jA);
            JBLog.debug(TAG, "edit Text value = " + et.getText());
            String query = et.getText().toString();
            //need to check the searchable query flag, if true, will use query term, otherwise no
            if(!Features.getFeatures().isEnabled("up_search"))
            {
                Features.showDisabledDialog(EatItemDetailsCollectionFragment.this.getActivity());
            }
            else
            {
                foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
                Bundle params = new Bundle();
                params.putInt("MOVE_TO", EatFragmentActivity.STATE_ITEM_DETAILS);
                if(!searchQueryRequired)
                {
                    params.putString("QUERY", "");
                }
                else if(query != null && query.length() > 0)
                {
                    params.putString("QUERY", query);
                }
                foodItemListener.showScreen(EatFragmentActivity.STATE_SEARCH_VIEW, params);
            }
        }
    }
    
    /**
     * Opens barcode capture if "barcode_search" is enabled, with MOVE_TO pointing back to this
     * details state.
     */
    public class GreenGrayBarcodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "barcode icon touched");
            if(!Features.getFeatures().isEnabled("barcode_search"))
            {
                Features.showDisabledDialog(EatItemDetailsCollectionFragment.this.getActivity());
            }
            else
            {
                foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
                
                Bundle params = new Bundle();
                params.putInt("MOVE_TO", EatFragmentActivity.STATE_ITEM_DETAILS);
                foodItemListener.showScreen(EatFragmentActivity.STATE_CAPTURE_SCAN, params);
            }
        }
    }
    
    /**
     * Opens manual nutrition entry with no feature check and no parameters.
     */
    public class ManualDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
            foodItemListener.showScreen(EatFragmentActivity.STATE_MANUAL_NUTRITION, null);
        }
    }

    /**
     * With a camera, it shows a dialog whose two buttons each close the dialog and then open
     * capture or the picture library. Without a camera, it goes straight to the library.
     */
    public class CameraButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            JBLog.debug(TAG, "CameraButtonClicked");
            if (ArmstrongApplication.getInstance().hasCamera()) {
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.bN);

                Button btnCamera = (Button) dialog.findViewById(R.id.acl);
                Button btnGallery = (Button) dialog.findViewById(R.id.acm);

                btnCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
                        foodItemListener.showScreen(EatFragmentActivity.STATE_TAKE_PICTURE, null);
                    }
                });

                btnGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        JBLog.debug("TAG", "gallery Picture button clicked!");
                        dialog.dismiss();
                        foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
                        foodItemListener.showScreen(EatFragmentActivity.STATE_LIBRARY_PICTURE, null);

                    }
                });

                dialog.show();
            } else {
                foodItemListener.setActiveTab(EatFragmentActivity.STATE_ITEM_DETAILS);
                foodItemListener.showScreen(EatFragmentActivity.STATE_LIBRARY_PICTURE, null);
            }
        }
    }
    
    /**
     * The host must implement FoodItemListener; otherwise the cast failure is rethrown with a
     * message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            foodItemListener = (FoodItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FoodItemListener");
        }

    }


    /**
     * Reads all arguments. Without arguments the fields keep their defaults: index 0, both flags
     * false, no scan. For example, index 2 with two saved scans leaves foodScanData null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if(args != null)
        {
            this.searchQueryRequired = args.getBoolean("Search_query_required");
            
            this.foodIndex = args.getInt("index");
            JBLog.debug(TAG, "collection list item index = " + foodIndex);
            
            this.goToEatReviewActivity = args.getBoolean("FOOD_REVIEW_ACTIVITY", false);
            JBLog.debug(TAG, "mGoToEatReviewActivity = " + goToEatReviewActivity);
            this.foodPicPath =  args.getString("foodPic");
            ArrayList<FoodScanData> foods = foodItemListener.getSavedFoodScans();
            if(foods.size() > this.foodIndex)
            {
            	this.foodScanData = foods.get(this.foodIndex);
            }
        }
    }

    /**
     * The first call inflates the layout, wires the buttons and fills the header from
     * foodScanData; it appends no drawers. Later calls reuse rootView, switch header sections
     * according to the recent scans, and append drawers only for scans not yet shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        JBLog.debug(TAG, "onCreateView");
        if (rootView == null) {
            final Activity activity = getActivity();
            JBLog.debug(TAG, "mEatItemDetailsCollectionView is null");
            rootView = inflater.inflate(R.layout.bP,
                    container, false);
            
            scrollView = (ScrollView) rootView.findViewById(R.id.JS);
            
            ImageView cameraButton = (ImageView) rootView.findViewById(R.id.ev);
            cameraButton.setOnClickListener(new CameraButtonClickListener());

            //manual entry button
            ((RelativeLayout) rootView.findViewById(R.id.yD)).setOnClickListener(new ManualDetailsClickListener());

            ArmstrongApplication app = ArmstrongApplication.getInstance();
            // Without a camera the barcode icon is hidden and has no listener.
            if ( app.hasCamera() ) 
            {
                //barcode icon
                ((ImageView) rootView.findViewById(R.id.sb)).setOnClickListener(new GreenGrayBarcodeClickListener());
            } 
            else 
            {
                rootView.findViewById(R.id.sb).setVisibility(View.GONE);
            }
            //searchable query term icon
            ((ImageView) rootView.findViewById(R.id.tm)).setOnClickListener(new GreenGraySearchFoodClickListener());
            
            //load the initial image and text
            if( foodScanData != null )
            {
                String foodPic =null;
                // The updated item's image takes priority over the scan's own image.
                if(foodScanData.updatedFoodItem != null && foodScanData.updatedFoodItem.image != null ) 
                {
                    foodPic = foodScanData.updatedFoodItem.image;
                }
                else
                {
                    foodPic = foodScanData.image;
                }
                //load the image for the given path, if valid
                if(foodPic != null)
                {
                    //load image via specified image path
                    if( this.foodPicPath != null )
                    {
                        foodPic = this.foodPicPath;
                    }
                    final ImageView drawerImageIcon = (ImageView) rootView.findViewById(R.id.ml);
                    loadFoodImage(drawerImageIcon, foodPic);
                }

                //set name
                if(foodScanData.name != null)
                {
                    ((TextView) rootView.findViewById(R.id.jA)).setText(foodScanData.name);
                }
            }
            
            EditText et = (EditText) rootView.findViewById(R.id.jA);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);

            WidgetUtil.applyDefaultTypeface(activity, et);
            WidgetUtil.applyDefaultTypeface(activity, (TextView) rootView.findViewById(R.id.Us));
            WidgetUtil.applyDefaultTypeface(activity, (TextView)rootView.findViewById(R.id.To));
            WidgetUtil.applyDefaultTypeface(activity, (TextView)rootView.findViewById(R.id.Tq));
            WidgetUtil.applyDefaultTypeface(activity, (TextView) rootView.findViewById(R.id.Wr));
            WidgetUtil.applyDefaultTypeface(activity, (TextView) rootView.findViewById(R.id.VI));

        } else {
            JBLog.debug(TAG, "mEatItemDetailsCollectionView is NOT null");
            
            // With recent scans, either only section yD is shown in manual mode, returning before
            // any drawer is appended, or only section lL is shown with its own barcode and search
            // icons wired.
            if( foodItemListener.getRecentFoodScans().size() > 0 )
            {
                //with at least a food item, it should display the base image & title etc
                if(manualNutritionEntry)
                {
                    JBLog.debug(TAG, "mManualNutritionEntry is true");
                    ((RelativeLayout) rootView.findViewById(R.id.nJ)).setVisibility(View.GONE);
                    ((RelativeLayout) rootView.findViewById(R.id.yD)).setVisibility(View.VISIBLE);
                    ((RelativeLayout) rootView.findViewById(R.id.lL)).setVisibility(View.GONE);
                    return rootView;
                }
                else
                {
                    ((RelativeLayout) rootView.findViewById(R.id.nJ)).setVisibility(View.GONE);
                    ((RelativeLayout) rootView.findViewById(R.id.yD)).setVisibility(View.GONE);
                    ((RelativeLayout) rootView.findViewById(R.id.lL)).setVisibility(View.VISIBLE);
                    
                    //hook up the listener
                    ((ImageView) rootView.findViewById(R.id.sa)).setOnClickListener(new GreenGrayBarcodeClickListener());
                    ((ImageView) rootView.findViewById(R.id.tl)).setOnClickListener(new GreenGraySearchFoodClickListener());
                }
            }
            
            ViewGroup logContainer = (ViewGroup) rootView.findViewById(R.id.mH);
            JBLog.debug(TAG, "list items (total drawers) = " + logContainer.getChildCount());
            
            // Existing drawer children mark how many scans are already shown. For example, 2
            // children and 3 scans means only scan 2 is appended.
            int lastDrawerIndex = logContainer.getChildCount();
            ArrayList<FoodScanData> revisedFoodItems = foodItemListener.getRecentFoodScans();
            
            int localFoodArraySize = revisedFoodItems.size();
            JBLog.debug(TAG, "current food item array size ="+localFoodArraySize);

            if(localFoodArraySize > 0 )
            {
                ArrayList<FoodScanData> newFoodItems = new ArrayList<FoodScanData>();
                for( int i = lastDrawerIndex; i < localFoodArraySize; i++ )
                {
                    newFoodItems.add(revisedFoodItems.get(i));
                }
                // The same container is passed as both the target list and the inflation parent.
                appendFoodListEntries(logContainer, newFoodItems, logContainer);
            }
        }
        return rootView;
    }
    
    /**
     * Shows a local image file in the header and keeps the path in the tag for saving. The path is
     * stored even when no view exists yet, so onResume applies it later.
     */
    void setMealImage(String imagePath)
    {
        JBLog.debug(TAG, "uploadAsMealImage() ="+imagePath);
        if(rootView != null)
        {
            ImageView iv = (ImageView) rootView.findViewById(R.id.ml);
            iv.setImageDrawable(Drawable.createFromPath(imagePath));
            iv.setTag(imagePath); //also set for local image
        }
        this.foodPicPath = imagePath;
    }
    
    /*
     * it is set to false initially, when it is true, the dish info needs to be received (manual nutrition entry)
     */
    protected void setManualNutritionEntry(boolean manualNutritionEntry) {
        JBLog.debug(TAG, "setIsManualNutritionEntry()");
        this.manualNutritionEntry = manualNutritionEntry;
    }

    /**
     * Adds one entry per scan, in order. A scan without a food_xid becomes a placeholder that only
     * shows a toast. A scan without servings is logged and skipped. Any other scan becomes a full
     * drawer with a serving pager and a nutrition pager. Numbering starts at the container's
     * current child count.
     */
    private void appendFoodListEntries(final ViewGroup listContainer,
            ArrayList<FoodScanData> newFoodArray, ViewGroup logContainer) {
        JBLog.debug(TAG, "appendFoodListEntry");
        if (listContainer == null || newFoodArray.size() == 0 || logContainer == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        int drawerIndex = listContainer.getChildCount();
        JBLog.debug(TAG,"append index position = " + drawerIndex + "this foodItemArray size = " + newFoodArray.size());
        for (FoodScanData foodItem : newFoodArray) {
            int vessel_position = foodItem.currentIndexOfServing;
            JBLog.debug(TAG, "food_xid = " + foodItem.food_xid);
            JBLog.debug(TAG, "food name = " + foodItem.name);
            // Inflated without attaching, so it takes the container's layout params; addView
            // attaches it after setup.
            View entry = inflater.inflate(R.layout.cs, logContainer, false);
            TextView  dishName = (TextView) entry.findViewById(R.id.TX);
            WidgetUtil.applyDefaultTypeface(getActivity(), dishName);
            TextView  dishDetail = (TextView) entry.findViewById(R.id.TW);
            WidgetUtil.applyDefaultTypeface(getActivity(), dishDetail);
            
            //handle servings NULL
            if(foodItem.food_xid == null)
            {
                dishName.setText(foodItem.name);
                dishDetail.setText(getString(R.string.ct));
                dishDetail.setTextColor(0xFF00FF00);//green
                
                ImageView iv = (ImageView) entry.findViewById(R.id.sE);
                //rotate the icon 90 degree counter clockwise
                iv.setRotation(-90);
                entry.findViewById(R.id.hK).setOnClickListener(emptyDrawerClickListener);
                
                listContainer.addView(entry);
                drawerIndex++;
                continue;
            }

            JBLog.error(TAG, "food_xid = " + foodItem.food_xid);
            
            // A skipped scan adds no child and does not advance drawerIndex.
            if(foodItem.servings == null || foodItem.servings.items == null || foodItem.servings.items.length == 0 )
            {
                JBLog.error(TAG, "servings or items can't be null HERE");
                continue;
            }
            
            {
                //force fill the page
                View ingredientViewPager = entry.findViewById(R.id.hM);
                // Body height is the adjusted screen height minus the action bar and the measured
                // header height, so an open drawer fills the visible area. For example, 1200 -
                // (100 + 150) = 950 pixels.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                        Utils.getAdjustedScreenHeight(getActivity()) - ( getUpActivity().getActionBarHeight() + measureViewHeight(entry.findViewById(R.id.hK))));
                ingredientViewPager.setLayoutParams(lp);
            }

            FoodItem[] ingredients = foodItem.servings.items;
            JBLog.debug(TAG, "items inside array size = " + ingredients.length);
            
            JBLog.debug(TAG, "Current Vassel Index = " +vessel_position);
            //keep the stored vessel index within the servings
            if(vessel_position > ingredients.length -1)
            {
                // For example, a stored index of 4 with three servings becomes 2.
                vessel_position = ingredients.length -1;
            }
            //current position should be display on the title. the item will be skip to current
            {
                dishName.setText(ingredients[vessel_position].name);
                // Fills the detail text with amount, measurement and calories truncated to an int.
                String details = getString(R.string.cs, 
                        ingredients[vessel_position].amount,
                        ingredients[vessel_position].measurement,
                        (int) ingredients[vessel_position].calories
                        );
                JBLog.debug(TAG, "tvDishDetail = %s", details);
                dishDetail.setText(details);
                //images stored in the local meals folder are not used as the icon fallback
                if(foodItem.image != null && !foodItem.image.startsWith(ActivityUtil.getMealsDataPath(getActivity())))
                {
                    ingredients[vessel_position].image = foodItem.image; //set for the icon image fallback
                }
            }
            // Bundles this entry's views and state. The click listener, the page listeners and
            // both adapters all read and write it.
            Drawer drawer = new Drawer();
            drawer.icon = (ImageView) entry.findViewById(R.id.sE);
            drawer.headerView = entry.findViewById(R.id.hK);
            drawer.bodyView = entry.findViewById(R.id.hM);
            drawer.animatedViews.add(drawer.bodyView);
            drawer.nameText = dishName;
            
            JBLog.debug(TAG, "adding drawer index = " + drawerIndex);
            drawer.index = drawerIndex++;
            // After the loop, this holds the last drawer appended.
            selectedDrawer = drawer;
            
            // drawerClickListener reads this tag, both for the clicked drawer and when collecting
            // the drawers below it.
            entry.findViewById(R.id.hK).setTag(drawer);
            entry.findViewById(R.id.hK).setOnClickListener(drawerClickListener);
            
            // Pager qG gets the INGREDIENTS_MODE adapter: five nutrition pages with no parent
            // adapter. Its constructor also writes the drawer's fields, which the second adapter
            // then overwrites.
            ViewPager vesselViewPager = (ViewPager) entry.findViewById(R.id.qG);
            vesselViewPager.setAdapter(new ImagePagerAdapter(ImagePagerAdapter.INGREDIENTS_MODE, null, ingredients, dishDetail, null, drawer, vesselViewPager));
            vesselViewPager.setOnTouchListener(pagerTouchListener);
            final BreadCrumbView vesselBc = (BreadCrumbView)entry.findViewById(R.id.qC);
            // Five crumbs, matching the five pages INGREDIENTS_MODE always reports.
            vesselBc.setCrumbCount(5);
            vesselBc.setPadding(0, 0, 0, 25);
            // On a nutrition page change, it records the position and rebinds every cached
            // nutrition page to the selected drawer's item at its selectedIndex.
            vesselViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                
                @Override
                public void onPageSelected(int position) {
                    
                    JBLog.debug(TAG, "onPageSelected :"+(position));
                    ((ImagePagerAdapter) vesselViewPager.getAdapter()).setCurrentIngredientPosition(position);
                    if(selectedDrawer != null)
                    {
                        //populate the nutrients
                        JBLog.debug(TAG, "currentVessel index = " + selectedDrawer.selectedIndex);
                        FoodItem currentVessel = null;
                        if( selectedDrawer.foodItems != null)
                        {
                            // foodItems is the serving adapter's updatedItems, whose entries stay
                            // null until a page is built or scaled; the null check below covers
                            // that.
                            currentVessel = selectedDrawer.foodItems[selectedDrawer.selectedIndex];
                        }
                        if(currentVessel != null)
                        {
                            selectedDrawer.selectedFoodItem = currentVessel; //reset 
                            if(selectedDrawer.adapter != null)
                            {
                                if(selectedDrawer.adapter.ingredientLayouts != null && selectedDrawer.adapter.ingredientLayouts.length != 0 )
                                {
                                    NutritionIngredientLayout[] ingredientLayouts = selectedDrawer.adapter.ingredientLayouts;
                                    for(int i = 0; i < ingredientLayouts.length; i++)
                                    {
                                        if(ingredientLayouts[i] != null)
                                        {
                                            ingredientLayouts[i].bindNutrition(currentVessel, i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset, 
                        int positionOffsetPixels) {
                    // Moves the crumb while dragging as well, not only when a page settles.
                    vesselBc.setSelectedIndex(position);
                }
                
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // Pager acy gets the VESSELS_MODE adapter, one page per serving, with the nutrition
            // adapter as parent. Because it is constructed second, the drawer ends up holding this
            // adapter's updatedItems and the nutrition adapter's layouts.
            ViewPager ingredientViewPager = (ViewPager) entry.findViewById(R.id.acy); 
            ingredientViewPager.setAdapter(new ImagePagerAdapter(ImagePagerAdapter.VESSELS_MODE, null, ingredients, dishDetail, (ImagePagerAdapter) vesselViewPager.getAdapter(), drawer, null));
            ingredientViewPager.setOnTouchListener(pagerTouchListener);
            final BreadCrumbView ingredientBc = (BreadCrumbView) entry.findViewById(R.id.acx);
            // One crumb per serving, starting at the clamped stored index.
            ingredientBc.setCrumbCount(ingredients.length);
            ingredientBc.setSelectedIndex(vessel_position);
            
            // On a serving page change, it stores the new index on the selected drawer, then
            // refreshes name, detail text and every nutrition page from that serving's current
            // item.
            ingredientViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                
                @Override
                public void onPageSelected(int position) {
                    JBLog.debug(TAG, "onPageSelected1 :"+(position));
                    ((ImagePagerAdapter) ingredientViewPager.getAdapter()).setCurrentVesselPosition(position);
                    if(selectedDrawer != null)
                    {
                        JBLog.debug(TAG, "Drawer index = " + selectedDrawer.index);
                        JBLog.debug(TAG, "currentVessel index = " + selectedDrawer.selectedIndex);
                        selectedDrawer.selectedIndex = position; //should reflect the currently selected item
                        // Null if the page at this position has been neither built nor scaled;
                        // then only selectedIndex changes.
                        FoodItem currentVessel = selectedDrawer.foodItems[position];
                        if(currentVessel != null)
                        {
                            selectedDrawer.selectedFoodItem = currentVessel;
                            selectedDrawer.nameText.setText(currentVessel.name);
                            String details = getString(R.string.cs, 
                                    currentVessel.amount,
                                    currentVessel.measurement,
                                    (int) currentVessel.calories
                                    );
                            selectedDrawer.detailText.setText(details);

                            if(selectedDrawer.adapter != null)
                            {
                                
                                if(selectedDrawer.adapter.ingredientLayouts != null && selectedDrawer.adapter.ingredientLayouts.length != 0 )
                                {
                                    NutritionIngredientLayout[] ingredientLayouts = selectedDrawer.adapter.ingredientLayouts;
                                    //populate the nutrients
                                    for(int i = 0; i < ingredientLayouts.length; i++)
                                    {
                                        if(ingredientLayouts[i] != null)
                                        {
                                            ingredientLayouts[i].bindNutrition(currentVessel, i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset, 
                        int positionOffsetPixels) {
                    ingredientBc.setSelectedIndex(position);
                }
                
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // Added only after all listeners and adapters are in place.
            listContainer.addView(entry);
        }

    }

    
    /*
     * Loads a local image directly, otherwise requests the resized remote image.
     */
    private void loadFoodImage(ImageView drawerImageIcon, String foodPic) 
    {
        
        // Paths under the local meals folder load synchronously from the file. Any other path is
        // treated as remote: it is used as is when it starts with "mod/user", and otherwise is
        // resized to the cT and cS dimensions.
        if(foodPic.startsWith(ActivityUtil.getMealsDataPath(getActivity())))
        {
            JBLog.debug(TAG, "setting icon image or food pic locally = " + foodPic); 
            drawerImageIcon.setImageDrawable(Drawable.createFromPath(foodPic));
            drawerImageIcon.setTag(foodPic); //also set for local image
        }
        else
        {
            String moddedUrl;
            if(foodPic.startsWith("mod/user"))
            {
                moddedUrl = foodPic;
            }
            else
            {
                moddedUrl = Utils.getModdedImageUrl(foodPic, (int) getActivity().getResources().getDimension(R.dimen.cT), (int) getActivity().getResources().getDimension(R.dimen.cS));
            }
            // Collapses every double slash, so "a//b" becomes "a/b". The final string is also
            // stored in the tag that saving reads.
            moddedUrl = moddedUrl.replace("//", "/");
            ImageRequest.setImage(moddedUrl, drawerImageIcon);
            drawerImageIcon.setTag(moddedUrl);
        }
        
    }

    /**
     * Clears any existing items first so that item 0 is this fragment's own item;
     * setSaveIconVisible depends on that.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        JBLog.debug(TAG, "onCreateOptionsMenu");
        //first clear other existing menu items etc
        menu.clear();
        inflater.inflate(R.menu.h, menu);
        this.menu = menu;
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        JBLog.debug(TAG, "onStart");
        super.onStart();
    }

    

    /**
     * Sets the title, reloads foodPicPath into the header, and registers this fragment as the
     * host's current one. It relies on rootView having been built by onCreateView.
     */
    @Override
    public void onResume() {
        JBLog.debug(TAG, "onResume");
        super.onResume();
        getUpActivity().setActionBarTitle(getString(R.string.Vw));

        if(this.foodPicPath != null)
        {
            ImageView iv = (ImageView) rootView.findViewById(R.id.ml);
            iv.setImageDrawable(Drawable.createFromPath(foodPicPath));
            iv.setTag(foodPicPath); //also set for local image
        }
        foodItemListener.setCurrentFragment(this);
    } 
    
    /**
     * Serves one of two pagers. INGREDIENTS_MODE keeps five NutritionIngredientLayout pages cached
     * and rebinds them to the current item. VESSELS_MODE builds one NutritionVesselLayout per
     * serving and remembers each page's geometry in multipliers, so a rebuilt page restores its
     * fill. When a drag is reported, it scales that serving, updates the detail text and pushes
     * the scaled item into the parent adapter's nutrition pages.
     */
    public class ImagePagerAdapter extends PagerAdapter implements NutritionUpdateInterface{

        private static final String TAG = EatItemDetailsCollectionFragment.TAG + ".ImagePageAdaper";
        protected static final int INGREDIENTS_MODE = 0;
        protected static final int VESSELS_MODE = 1;
        String foodType;
        int vesselPosition;
        int ingredientPosition;
        /**
         * In VESSELS_MODE it is set to the latest built page, in this adapter and in its parent;
         * the parent uses it when rebinding a cached nutrition page.
         */
        int lastPosition;
        int[] ingredientIds = {R.id.gC, 
                R.id.gD, 
                R.id.gE,
                R.id.gF,
                R.id.gG};
        int mode;
        FoodItem[] foodItems; //different data array for different mode
        /**
         * One entry per serving page, null until that page is first built.
         */
        VesselOffsetMultiplier[] multipliers; 
        TextView amountView;
        /**
         * Fixed at five slots and filled lazily in INGREDIENTS_MODE; a VESSELS_MODE adapter reads
         * its parent's slots.
         */
        NutritionIngredientLayout[] ingredientLayouts;
        /**
         * The nutrition adapter in VESSELS_MODE and null in INGREDIENTS_MODE. Building a serving
         * page dereferences it, so VESSELS_MODE needs it non-null.
         */
        ImagePagerAdapter parentAdapter;
        Drawer drawer; //for keeping the current data
        ViewPager pager;
        
        /**
         * The current, possibly scaled, item for each serving; the drawer's foodItems points to
         * this array. Index 0 is filled at construction, and other entries when their page is
         * built or scaled.
         */
        FoodItem[] updatedItems;
        
        /**
         * Four doubles per serving page, assigned by position: constructor arguments one to four
         * go to multiplier, vesselOffset, adder and vesselHeight.
         */
        class VesselOffsetMultiplier
        {
            VesselOffsetMultiplier(double multiplier, double offset, double tInverseRatio, double heightHalvePixels) 
            {
                this.multiplier = multiplier;
                this.vesselOffset = offset;
                this.adder = tInverseRatio;
                this.vesselHeight = heightHalvePixels;
            }
            double multiplier;
            double vesselOffset;
            double adder;
            double vesselHeight;
        }
        
        /**
         * Needs at least one item and a non-null drawer. It points the drawer at this adapter's
         * updatedItems, parent and detail text, and resets its selection to the first item, so the
         * last adapter constructed decides what the drawer holds.
         */
        public ImagePagerAdapter(int mode, String title, FoodItem[] foodItems, TextView amountView, ImagePagerAdapter parentAdapter, Drawer drawer, ViewPager pager) {
            this.mode = mode;
            this.foodType = foodItems[0].type;
            this.foodItems = foodItems;
            this.amountView = amountView;
            multipliers = new VesselOffsetMultiplier[foodItems.length];
            ingredientLayouts = new NutritionIngredientLayout[5];
            this.parentAdapter = parentAdapter;
            this.drawer = drawer;
            this.drawer.selectedFoodItem = foodItems[0]; //reset it first in the beginning
            updatedItems = new FoodItem[foodItems.length];
            updatedItems[0] = foodItems[0];
            this.drawer.foodItems = updatedItems;
            this.drawer.adapter = this.parentAdapter;
            this.drawer.detailText = this.amountView;
            this.pager = pager;
        }
        
        public void setCurrentVesselPosition(int position)
        {
            JBLog.debug(TAG, "current vessel page position = " + position);
            vesselPosition = position;
        }

        public void setCurrentIngredientPosition(int position)
        {
            JBLog.debug(TAG, "current ingredient page position = " + position);
            ingredientPosition = position;
        }

        @Override
        public int getCount() {
            // INGREDIENTS_MODE always reports five pages; VESSELS_MODE reports one page per item.
            return mode == INGREDIENTS_MODE?5:foodItems.length;
        }
        
        /**
         * A nutrition page is created once, bound first to item 0 and later to
         * foodItems[lastPosition]. A serving page is rebuilt every time: if geometry was saved it
         * is restored, otherwise the layout's starting geometry is recorded.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            if(mode == INGREDIENTS_MODE)
            {
                if(ingredientLayouts[position] == null )
                {
                    layout = new NutritionIngredientLayout(getActivity());
                    ((NutritionIngredientLayout) layout).setSlidingPosition(position);
                    ((NutritionIngredientLayout) layout).bindNutrition(foodItems[0], position);
                    ingredientLayouts[position] = (NutritionIngredientLayout) layout;
                }
                else
                {
                    layout = ingredientLayouts[position];
                    ((NutritionIngredientLayout) layout).bindNutrition(foodItems[lastPosition], position);
                }
            }
            else
            {
                layout = new NutritionVesselLayout(getActivity(), scrollView, this, position);
                                  
                ((NutritionVesselLayout) layout).setVesselType(foodItems[position].type);
                ((NutritionVesselLayout) layout).setFoodItem(foodItems[position]);

                if(multipliers[position] != null) {

                    double multiplier = multipliers[position].multiplier;
                    double vesselOffset = multipliers[position].vesselOffset;
                    double adder = multipliers[position].adder;
                    double vesselHeight = multipliers[position].vesselHeight;
                    
                    JBLog.debug(TAG, "position =" + position + " ,multiplier = " + multiplier + " ,vesselOffset = " + vesselOffset);
                    JBLog.debug(TAG, "adder = " + adder + " ,vesselHeight = " + vesselHeight);

                    //set the adder if exist
                    if(adder > 0.0d)
                    {
                        ((NutritionVesselLayout) layout).setDisplacement(adder);
                    }
                        
                    //set the vessel height if exist
                    if(vesselHeight > 0.0d)
                    {
                        ((NutritionVesselLayout) layout).setFullHeight(vesselHeight);
                    }

                    ((NutritionVesselLayout) layout).redrawVessel(vesselOffset);
                    if( multiplier > 0.0 )
                    {
                        ((NutritionVesselLayout) layout).updateDisplacement(multiplier, false);
                    }
                }
                else
                {
                    //remember the initial state of the vessel
                    double multiplier = ((NutritionVesselLayout) layout).getDisplacementRatio();
                    double adder = ((NutritionVesselLayout) layout).getAvailableDisplacement(); //tInverse
                    double vesselHeight = ((NutritionVesselLayout) layout).getDisplacement(); //displacement
                    double vesselFullHeight = ((NutritionVesselLayout) layout).getFullHeight(); //total height
                    multipliers[position] =  new VesselOffsetMultiplier(multiplier, adder, vesselHeight, vesselFullHeight);
                    updatedItems[position] = foodItems[position]; //update this in case it goes beyond the one that's being moved
                }
                lastPosition = position; //this is for image initialize
                // Tells the nutrition adapter which serving was built last, so nutrition pages
                // built later bind to that serving's item.
                this.parentAdapter.lastPosition = position; 
            }
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewPager) container).addView(layout, 0);
            return layout;
        }

        /**
         * Only detaches the view. Cached nutrition layouts stay in ingredientLayouts and are
         * reused.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }  
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }  
    
        /**
         * Always scales the unscaled base item. For example, 1.5 units at 300 calories with
         * multiplier 0.5 shows 0.75 units and 150 calories.
         */
        void updateDetailText(double multiplier, int position)
        {
            FoodItem fi = foodItems[position];
            
            double amount = fi.amount * multiplier;
            int calories = (int) (fi.calories * multiplier);
            String details = getString(R.string.cs, 
                    amount,
                    fi.measurement,
                    calories
                    );
            //data update by callback
            this.amountView.setText(details);

        }
        
        /**
         * Binds the parent's nutrition pages to updatedItems[position], so it must run after
         * scaleFoodItem has stored the scaled item there.
         */
        void updateIngredientLayouts(int position)
        {
            //update the ingredient layouts with the scaled item
            if(parentAdapter != null)
            {
                if(parentAdapter.ingredientLayouts != null && parentAdapter.ingredientLayouts.length != 0 )
                {
                    NutritionIngredientLayout[] ingredientLayouts = parentAdapter.ingredientLayouts;
                    //populate the nutrients
                    for(int i = 0; i < ingredientLayouts.length; i++)
                    {
                        if(ingredientLayouts[i] != null)
                        {
                            ingredientLayouts[i].bindNutrition(updatedItems[position], i);
                        }
                    }
                }
            }
        }
        
        /**
         * Builds a new item from the original foodItems entry, so repeated drags never compound.
         * For example, a multiplier of 2 turns 120 calories into 240. metric_amount, saturated_fat
         * and trans_fat are cast to int and truncated. Apart from the scaled nutrients, only type,
         * name, measurement and sub_type are copied.
         */
        void scaleFoodItem(double multiplier, int position)
        {
            FoodItem fi = foodItems[position];
            
            FoodItem scaledFoodItem = new FoodItem();
            scaledFoodItem.type = fi.type; 
            scaledFoodItem.name = fi.name;
            scaledFoodItem.amount = fi.amount * multiplier;
            scaledFoodItem.calcium = (float) (fi.calcium * multiplier);
            scaledFoodItem.calories = (float) (fi.calories* multiplier);
            scaledFoodItem.carbohydrate = (float) (fi.carbohydrate*multiplier);
            scaledFoodItem.cholesterol = (float) (fi.cholesterol*multiplier);
            scaledFoodItem.fat = (float) (fi.fat*multiplier);
            scaledFoodItem.fiber = (float) (fi.fiber*multiplier);
            scaledFoodItem.iron = (float) (fi.iron*multiplier);
            scaledFoodItem.measurement = fi.measurement;
            scaledFoodItem.metric_amount = (int) (fi.metric_amount* multiplier);
            scaledFoodItem.monounsaturated_fat = (float) (fi.monounsaturated_fat*multiplier);
            scaledFoodItem.polyunsaturated_fat = (float) (fi.polyunsaturated_fat*multiplier);
            scaledFoodItem.potassium = (float) (fi.potassium*multiplier);
            scaledFoodItem.protein = (float) (fi.protein*multiplier);
            scaledFoodItem.saturated_fat = (int) (fi.saturated_fat*multiplier);
            scaledFoodItem.sodium = (float) (fi.sodium*multiplier);
            scaledFoodItem.sugar = (float) (fi.sugar*multiplier);
            scaledFoodItem.trans_fat = (int) (fi.trans_fat*multiplier);
            scaledFoodItem.unsaturated_fat = (float) (fi.unsaturated_fat*multiplier);
            scaledFoodItem.vitamin_a = (float) (fi.vitamin_a*multiplier);
            scaledFoodItem.vitamin_c = (float) (fi.vitamin_c*multiplier);
            
            //also update the selected fooditem
            if(fi.sub_type != null)
            {
                scaledFoodItem.sub_type = fi.sub_type;
            }

            updatedItems[position] = scaledFoodItem; //update this in case the vessel didn't scroll to the picked item, and scale it, later it will call instantiateItem for that this position
            // This is the item saveDrawerState later writes into the scan.
            drawer.selectedFoodItem = scaledFoodItem; //update the selected item associated with the drawer
        }
        
        /**
         * Called with each reported drag; the order matters because the nutrition pages read the
         * item scaleFoodItem just stored. It relies on multipliers[index] having been created when
         * that page was built.
         */
        @Override
        public void onNutritionChanged(double displacementRatio, int index, double displacement, double tInverse, double fullHeight) {
            
            scaleFoodItem(displacementRatio, index);
            
            updateDetailText(displacementRatio, index);

            updateIngredientLayouts(index);
            
            multipliers[index].multiplier = displacementRatio;
            multipliers[index].vesselOffset = displacement;
            multipliers[index].adder = tInverse;
            multipliers[index].vesselHeight = fullHeight;
            
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
        }
    }
    
    
    
    /**
     * State of one scan's drawer. index is the scan's position in the recent list, selectedIndex
     * the chosen serving page, foodItems the serving adapter's updatedItems, and adapter the
     * nutrition adapter whose layouts get rebound.
     */
    public class Drawer
    {
        int index;
        ImageView icon;
        View headerView;
        View bodyView;
        List<View> animatedViews = new ArrayList<View>();
        FoodItem selectedFoodItem;
        FoodItem[] foodItems;
        int selectedIndex;
        ImagePagerAdapter adapter;
        TextView detailText;
        TextView nameText;
    }

    /**
     * Results on the non-review path go here instead of to the host activity once this is set.
     */
    public void setEatCollectionListener( EatCollectionFragmentListener listener )
    {
    	this.eatCollectionListener = listener;
    }

	/**
	 * Results on the review path go here instead of saveFoodScan once this is set.
	 */
	public void setFoodReviewListener(FoodReviewActivityListener foodReviewListener) 
	{
		this.foodReviewListener = foodReviewListener;
	}
	
	
	/**
	 * Drops the cached views, menu, drawer, scan and host references held by this fragment.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    JBLog.debug(TAG, "onDestroy");
        rootView = null;
        foodItemListener = null;
        scrollView = null;
        menu = null;
        selectedDrawer = null;
        this.foodScanData = null;
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        JBLog.debug(TAG, "onDestroyView");
    }
    
    /**
     * Counts the host's food list and returns 0 when there is no activity or no list. The cast
     * requires an EatFragmentActivity host.
     */
    private int getFoodScanCount()
    {
        EatFragmentActivity fa = (EatFragmentActivity) getActivity();
        if(fa != null)
        {
            ArrayList<FoodScanData> foods = fa.getFoodItems();
            if( foods != null )
            {
                return foods.size();
            }
        }
        return 0;
    }
    
    /**
     * Measures the view with no size limits and returns its natural height; the 100 fallback is
     * returned only for a null view.
     */
    private int measureViewHeight(View view)
    {
        int value = 100; //default value
        if(view == null)
        {
            return value;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        return view.getMeasuredHeight();
    }

    /**
     * Receives RESULT_OK with the saved scan, or RESULT_CANCELED with null from the home button.
     */
    public static interface FoodReviewActivityListener
    {
        public void onFoodResult(int resultCode, FoodScanData foodResult);
    }
	
	/**
	 * Same contract as FoodReviewActivityListener, used on the non-review path.
	 */
	public static interface EatCollectionFragmentListener
	{
		public void onFoodResult(int resultCode, FoodScanData foodResult);
	}
}
