/*
 * Shows one logged meal, or a day's food summary, with nutrition totals, food score, item list
 * and, for the day, a map of meal locations. onCreate picks the mode: with an eventXid it enqueues
 * a FoodRequest whose handler binds the result or a locally cached copy, and without one it hands
 * the intent's date to a FoodSummaryPrivate loader. Binding of either kind goes through bindFood,
 * which fills the score, calorie, nutrition-meter and no-nutrition item sections. Edits start
 * EatFragmentActivity for a result and exchange data through the application's
 * stashValue/takeValue store. onActivityResult then rebuilds the meal, sends a partial update and
 * finishes. pendingAction ties these steps together so that the meal can be stashed and restored
 * if the activity is recreated while an edit is open.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapsInitializer;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.FoodRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewAppSectionView;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.recordingviews.FoodTimeSummaryView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FoodReviewActivity extends AbstractDetailActivity implements View.OnClickListener
{
    /**
     * Request code for the whole-meal edit started from the edit menu item. onActivityResult
     * treats any other request code that returns RESULT_OK as the index of a single food item.
     */
    public static final int REQUEST_EDIT_MEAL = 1000;
    @SuppressWarnings("unused")
    private static final String TAG = "armstrong.move.FoodReviewActivity";
    /**
     * Created only in single-meal mode, that is, when eventXid is non-null.
     */
    FoodRequest.GetFoodRequest foodRequest;
    /**
     * The meal on screen. It is assigned by foodHandler, by bindFood, or from the
     * "MEAL_REVIEW_OBJECT" stash after the activity is recreated, and it stays null until one of
     * these runs.
     */
    private Food meal;
    private View contentView;
    private TextView goalsLabel;
    /**
     * Day string read from the "extra_param_date" extra. It is set only in summary mode and is
     * passed to Score.getScore for the day's total.
     */
    String date;
    /**
     * Starts as true and is cleared in onCreate when an eventXid is present. It chooses the
     * layout, the menu, the tutorials and the binding path.
     */
    private boolean summaryMode;
    private FoodSummaryPrivate summaryLoader;
    /**
     * 0 means nothing is pending. Otherwise it holds editAction, detailsAction or summaryAction
     * while EatFragmentActivity is open. Any non-zero value makes onSaveInstanceState stash the
     * meal, and a successful result resets it to 0.
     */
    private int pendingAction;
    /**
     * xid of the last tapped no-nutrition item. In summary mode onSaveInstanceState uses it to
     * look up the xid of the meal that owns that item.
     */
    private String pendingItemXid;
    private final int editAction = 1;
    private final int detailsAction = 2;
    private final int summaryAction = 3;
    private UserPreference preferences;
    /**
     * Bound only in summary mode when Google services are available, so every lifecycle call on it
     * is guarded by a null check.
     */
    FoodLocationMapView locationMap;

    /**
     * Opens the edit screen for one food item that has no nutrition info. The item's details go
     * into a FoodScanData that is stashed under "UPDATE_FOOD_SCAN_DATA". The item's list position
     * is used as the request code, so onActivityResult knows which slot to replace.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            JBLog.debug("armstrong.move.FoodReviewActivity", "Food item with no nutrition info clicked");

            FoodItemView view = (FoodItemView)v;
            FoodItem item = (FoodItem) view.getTag();
            pendingItemXid = item.xid;

            FoodScanData fsd = new FoodScanData();
            // The meal's food_xid is copied only in single-meal mode. In summary mode the list
            // mixes items from several meals, so this step is skipped.
            if (eventXid != null) {
                fsd.food_xid = meal.food_xid;
            }
            fsd.image = item.image;
            fsd.name = item.name;
            fsd.type = item.type;
            fsd.category_xid = item.category_xid;
            fsd.updatedFoodItem = item;


            JBLog.debug("armstrong.move.FoodReviewActivity", " name = " + fsd.name);
            JBLog.debug("armstrong.move.FoodReviewActivity", " image = " + fsd.image);
            JBLog.debug("armstrong.move.FoodReviewActivity", " type = " + fsd.type);
            Intent intent = new Intent(getBaseContext(), EatFragmentActivity.class);
            intent.putExtra("GO_TO_EAT_DETAILS_COLLECTION", true);
            ArmstrongApplication.getInstance().stashValue("UPDATE_FOOD_SCAN_DATA",fsd);

            JBLog.debug("armstrong.move.FoodReviewActivity", "food item index = " + view.getIndex());

            // summaryLoader exists only in summary mode, so the pending action records which
            // screen started the edit. onSaveInstanceState then knows whether it must resolve the
            // owning meal's xid.
            if (summaryLoader != null) {
                pendingAction = summaryAction;
            } else {
                pendingAction = detailsAction;
            }
            // getIndex counts every item in the meal, not only those without nutrition. For
            // example, with items [A with nutrition, B without, C without], tapping C sends
            // request code 2, which matches C's position in meal.getItems().items.
            startActivityForResult(intent, view.getIndex());
        }
    };

    /**
     * Receives the GetFoodRequest result. A server copy is bound directly. A null result falls
     * back to the local copy from Food.FoodFromXid. If neither exists, the screen closes.
     */
    private TaskHandler<Food> foodHandler = new TaskHandler<Food>(this)
    {
        @Override
        public void handleResult(Food food, ArmstrongTask<Food> task)
        {
            // When the token is invalid, the utility handles the task and nothing is bound here.
            if (Utils.handleInvalidToken(FoodReviewActivity.this, task)) {
                return;
            }
            if (food != null) {
                meal = food;
                JBLog.debug("armstrong.move.FoodReviewActivity", "food id = " + meal.id);
                for (FoodItem item : meal.getItems().items) {
                    JBLog.debug("armstrong.move.FoodReviewActivity", "receiving item image urls = " + item.image);
                }
                // Ownership is decided by comparing the meal's user xid with the current user's.
                // isLoggedInUser controls the menu, the labels and which sections are shown.
                if (meal.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                }
                // The order matters: setContentVisible(false) comes first, bindFood fills the
                // views, and showContent then raises the alpha of R.id.mA, which onCreate set to
                // 0.
                FoodReviewActivity.this.setContentVisible(false);
                FoodReviewActivity.this.bindFood(meal);
                FoodReviewActivity.this.showContent();
            } else {
                // fall back to the locally cached meal
                meal = Food.FoodFromXid(eventXid);
                if (meal != null) {
                    // The cached copy is compared through user_xid rather than user(). When it
                    // matches, the current User is attached so that later user() calls on this
                    // meal resolve.
                    if (meal.user_xid.equals(User.getCurrent().xid)) {
                        isLoggedInUser = true;
                        meal.setUser(User.getCurrent());
                    }
                    FoodReviewActivity.this.setContentVisible(false);
                    FoodReviewActivity.this.bindFood(meal);
                    FoodReviewActivity.this.showContent();
                } else {
                    // A cancelled request closes the screen silently. Any other failure first
                    // shows the no-network dialog when NoNetworkDialog decides it is needed.
                    if (!((ArmstrongRequest) task).isCancelled()) {
                        NoNetworkDialog.showIfNeeded(FoodReviewActivity.this, true);
                    }
                    FoodReviewActivity.this.finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before any data arrives. bindFood and the image listener later turn it off and on
        // again.
        setContentVisible(true);
        summaryMode = true;
        preferences = UserPreference.fetchUserPreference();
        // After recreation, the meal that was stashed when an edit started is taken back, so the
        // edit's onActivityResult has a meal to update.
        if(savedInstanceState != null)
        {
            JBLog.debug("armstrong.move.FoodReviewActivity", "savedInstanceState != null");

            if(meal == null)
            {
                JBLog.debug("armstrong.move.FoodReviewActivity", "fetching MEAL REVIEW OBJECT");
                //restore partially updated Event object
                meal = (Food) ArmstrongApplication.getInstance().takeValue("MEAL_REVIEW_OBJECT");
            }
            else
            {
            	JBLog.debug("armstrong.move.FoodReviewActivity", "MEAL REVIEW OBJECT is null");
            }
        }
        
        // Single-meal mode: the meal is fetched by xid and the R.layout.cr layout is used. The
        // other branch is the day summary, which loads through FoodSummaryPrivate for the intent's
        // date and always counts as the current user's data.
        if (eventXid != null){
            summaryMode = false;
            
            // The detail tutorial is shown before the request is queued, and it shows at most
            // once, because showScoreDetailTutorial saves the flag straight away.
            if(!preferences.food_score_detail_tutorial_shown){
            	showScoreDetailTutorial(this);
            }
            
            foodRequest = new FoodRequest.GetFoodRequest(this, eventXid, foodHandler);
            foodRequest.enqueue();
            contentView = WidgetUtil.inflateWithFont(this, R.layout.cr, null);            
        }
        else {
            date = getIntent().getStringExtra("extra_param_date");
            summaryLoader = new FoodSummaryPrivate(this, date);
            summaryLoader.load();
            isLoggedInUser = true;
            contentView = WidgetUtil.inflateWithFont(this, R.layout.cF, null);
            setBackgroundRes(R.drawable.kc);
        }
       
        setActionBarColorRes(R.color.da);
        setStatusBarColor(getResources().getColor(R.color.ev));
        // The scroll content starts fully transparent and becomes visible when showContent runs
        // after binding.
        contentView.findViewById(R.id.mA).setAlpha(0f);
        goalsLabel = (TextView) contentView.findViewById(R.id.mc);
        if (summaryMode) {
            //displays goals personalization fragment when clicked
            goalsLabel.setOnClickListener(this);
            contentView.findViewById(R.id.lR).setOnClickListener(this);
            // The map view exists only when Google services are present. Its onCreateMapView must
            // receive the saved state during onCreate.
            if(ArmstrongApplication.getInstance().hasGoogleServices())
            {
	            locationMap = (FoodLocationMapView) contentView.findViewById(R.id.yJ);
				locationMap.onCreateMapView(savedInstanceState);
            }
        }

        // Runs after the layout is chosen, because these helpers look up views through
        // findViewById and need the detail view to be installed.
        setDetailView(contentView);
        hideEmptySections(contentView);
        setNutritionMeterLevels();
    }
    
    //displays the tutorial when user goes to Food History screen for the first time
    private void showScoreSummaryTutorial(Context context){

    	// The flag is saved on the first call. Later calls, such as a tap on R.id.lR, still show
    	// the dialog.
    	if(!preferences.food_score_summary_tutorial_shown){	
    		preferences.food_score_summary_tutorial_shown = true;
    		preferences.save();
    	}
    	
    	// The day's food score is rounded to a step of 0.1. A zero or negative score hides both
    	// score views in the dialog.
    	float totalFoodScore = Utils.round((float) (Score.getScore(date).meals.food_score), 0.1f);
    	
    	final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        View dialogView = WidgetUtil.inflateWithFont(context, R.layout.cD, null);
        
        TextView textView = (TextView) dialogView.findViewById(R.id.Ye);
        float density = getResources().getDisplayMetrics().density;
        // Screens with a density above 1.5 allow four visible lines and the others three. The
        // scrolling movement method lets longer text scroll inside that height.
        if(density > 1.5f)
        	textView.setMaxLines(4);
        else
        	textView.setMaxLines(3);
        
        textView.setMovementMethod(new ScrollingMovementMethod());
        
        if(totalFoodScore > 0){
        	TextView foodScore = (TextView) dialogView.findViewById(R.id.aaD);
        	foodScore.setText(String.valueOf(totalFoodScore));
        }
        else{
        	dialogView.findViewById(R.id.aaD).setVisibility(View.GONE);
        	dialogView.findViewById(R.id.Yd).setVisibility(View.GONE);
        }
        
        dialogView.findViewById(R.id.abk).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				openLearnMore();				
			}
    	});
        
        RelativeLayout parentLayout = (RelativeLayout) dialogView.findViewById(R.id.my);
        
        dialog.setContentView(dialogView);
        dialog.show();
        
        // Tapping anywhere on the translucent backdrop closes the dialog. The learn-more link
        // stays clickable on its own view.
        parentLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
            }
        });
    }
    
    //displays the tutorial when user opens a meal detail screen for the first time
    private void showScoreDetailTutorial(Context context){
    	
    	// The flag is saved before the dialog is built, so the tutorial will not appear again even
    	// if the dialog is never dismissed.
    	preferences.food_score_detail_tutorial_shown = true;
		preferences.save();
    	
    	final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        View dialogView = WidgetUtil.inflateWithFont(context, R.layout.cC, null);
        
        dialogView.findViewById(R.id.abk).setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				openLearnMore();				
			}
    	});
        
        LinearLayout parentLayoutLeft = (LinearLayout) dialogView.findViewById(R.id.mz);
        
        TextView textView = (TextView) dialogView.findViewById(R.id.Ye);
        float density = getResources().getDisplayMetrics().density;
        if(density > 1.5f)
        	textView.setMaxLines(4);
        else
        	textView.setMaxLines(3);
        
        textView.setMovementMethod(new ScrollingMovementMethod());        
        dialog.setContentView(dialogView);        
        dialog.show();
        
        parentLayoutLeft.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
            }
        });
    }
    
    private void openLearnMore()
	{
		// The learn-more URL comes from the WhatsNew configuration and is opened by any app that
		// handles ACTION_VIEW for it.
		Uri uri = Uri.parse(WhatsNew.getWhatsNew().getConfiguration().getFoodScoreLearnMoreUrl());
		Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(uriIntent);
	}
    
    /**
     * Despite the name, this hides nothing. It puts the score, nutrient, count, calorie and title
     * views each on its own hardware layer, which Android caches as a texture while alpha or
     * transform changes are applied.
     */
    private void hideEmptySections(View parent)
    {
    	findViewById(R.id.Yb).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Sq).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.SA).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.St).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Su).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Sz).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Sw).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Sx).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Sp).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.Ss).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.So).setLayerType(View.LAYER_TYPE_HARDWARE, null);
        findViewById(R.id.zQ).setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public void onContentChanged() {
        // Runs each time the content view changes, so every view in the tree, including ones
        // swapped in later, gets the app's default typeface.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    /**
     * Gives the eight nutrient meters distinct levels from 2 to 9. bindNutritionDetails later uses
     * the same ids, in this order: fiber, unsaturated fat, carbohydrate, protein, sugar, saturated
     * fat, sodium, cholesterol.
     */
    private void setNutritionMeterLevels()
    {
        NutritionLevelMeter meter = (NutritionLevelMeter)findViewById(R.id.md);
        meter.setLevel(2);
        meter = (NutritionLevelMeter)findViewById(R.id.mi);
        meter.setLevel(3);
        meter = (NutritionLevelMeter)findViewById(R.id.lZ);
        meter.setLevel(4);
        meter = (NutritionLevelMeter)findViewById(R.id.me);
        meter.setLevel(5);
        meter = (NutritionLevelMeter)findViewById(R.id.mh);
        meter.setLevel(6);
        meter = (NutritionLevelMeter)findViewById(R.id.mf);
        meter.setLevel(7);
        meter = (NutritionLevelMeter)findViewById(R.id.mg);
        meter.setLevel(8);
        meter = (NutritionLevelMeter)findViewById(R.id.ma);
        meter.setLevel(9);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = super.onCreateOptionsMenu(menu);
        // The visibility, edit and delete menu appears only when the current user views their own
        // single meal. The day summary has no menu of its own.
        if (isLoggedInUser && !summaryMode) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.k, menu);
            result = true;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        JBLog.debug("armstrong.move.FoodReviewActivity", "onSaveInstanceState()");
        
        if(meal!=null){
        	
        	// For an item edit started from the summary, meal.xid is replaced with the xid of the
        	// meal that owns the tapped item, so the restored object targets that meal.
        	if(pendingAction == summaryAction && summaryLoader!=null){
	            String foodXid = summaryLoader.findFoodXid(pendingItemXid);
	            meal.xid = foodXid;
	        }
        	
        	// The meal is stashed only while an edit is pending. onCreate reads it back from
        	// "MEAL_REVIEW_OBJECT".
        	if (pendingAction != 0)
        	{
        		JBLog.debug("armstrong.move.FoodReviewActivity", "SAVING MEAL REVIEW OBJECT");
        		ArmstrongApplication.getInstance().stashValue("MEAL_REVIEW_OBJECT", meal);
        	}
        }
        else
        {
        	JBLog.debug("armstrong.move.FoodReviewActivity", "MEAL REVIEW OBJECT is NULL");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (isLoggedInUser && !summaryMode && meal != null) {
            // The icon reflects the shared flag. invalidateOptionsMenu, called after the meal
            // image loads, re-runs this method.
            if (meal.shared) {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
            } else {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.Ea:
                showVisibilityDialog(meal.shared, meal.xid);
                break;
            case R.id.DZ:
            	JBLog.debug("armstrong.move.FoodReviewActivity", "edit icon clicked");
            	// One FoodScanData is built per item. Brand, category and image come from the
            	// meal, while type, food_xid, name and the item itself come from each item.
            	ArrayList<FoodScanData> fsdCollection = new ArrayList<FoodScanData>();
                for(FoodItem edittedFoodItem: meal.getItems().items){
                	FoodScanData editedFSD = new FoodScanData();
                	editedFSD.brand = meal.brand;
                	editedFSD.category = meal.category;
                	editedFSD.type = edittedFoodItem.type;
                	editedFSD.food_xid = edittedFoodItem.food_xid;
                	editedFSD.image = meal.image;
                	editedFSD.name = edittedFoodItem.name;
                	editedFSD.updatedFoodItem = edittedFoodItem;
                	
                	JBLog.debug("armstrong.move.FoodReviewActivity", " name = " + editedFSD.name);
                    JBLog.debug("armstrong.move.FoodReviewActivity", " image = " + editedFSD.image);
                    JBLog.debug("armstrong.move.FoodReviewActivity", " updated food item image = " + edittedFoodItem.image);
                    JBLog.debug("armstrong.move.FoodReviewActivity", " type = " + editedFSD.type);
                    JBLog.debug("armstrong.move.FoodReviewActivity", " food_xid = " + editedFSD.food_xid);
                    
                    fsdCollection.add(editedFSD);
                }
                
                // A meal with items sends the list under "FoodScanDataArray". A meal with none
                // sends only its image under "FoodMealImage". Both paths start the same collection
                // screen with REQUEST_EDIT_MEAL.
                if (fsdCollection.size() > 0)
                {
	                ArmstrongApplication.getInstance().stashValue("FoodScanDataArray", fsdCollection);
	                Intent intent = new Intent(getBaseContext(), EatFragmentActivity.class);
	                intent.putExtra("GO_TO_EAT_COLLECTION", true);
	                intent.putExtra("location_name", meal.place_name);
	                intent.putExtra("time_created", meal.time_created);
	                
	                JBLog.debug("armstrong.move.FoodReviewActivity", " location_name = " + meal.place_name);
	                JBLog.debug("armstrong.move.FoodReviewActivity", " time_created = " + meal.time_created);
	                
	                pendingAction = editAction;
	                startActivityForResult(intent,REQUEST_EDIT_MEAL);
                }
                else
                {
                	JBLog.debug("armstrong.move.FoodReviewActivity", "food image = " + meal.image);
                	ArmstrongApplication.getInstance().stashValue("FoodMealImage", meal.image);
                	Intent intent = new Intent(getBaseContext(), EatFragmentActivity.class);
                    intent.putExtra("GO_TO_EAT_COLLECTION", true);
                    intent.putExtra("location_name", meal.place_name);
	                intent.putExtra("time_created", meal.time_created);
	                
	                JBLog.debug("armstrong.move.FoodReviewActivity", " location_name = " + meal.place_name);
	                JBLog.debug("armstrong.move.FoodReviewActivity", " time_created = " + meal.time_created);
	                
                    pendingAction = editAction;
                    startActivityForResult(intent,REQUEST_EDIT_MEAL);
                }
                break;
            case R.id.DY:
                // Returns straight away, without passing the item to the superclass.
                confirmDelete();
                return true;
            default:
            	JBLog.debug("armstrong.move.FoodReviewActivity", "Default");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // In summary mode, goals are reapplied and the view rebound on every resume. This picks up
        // goal changes made in MealGoalFragmentActivity, which is opened from the goals label.
        if (summaryMode && meal != null && summaryLoader != null) {
            summaryLoader.applyGoals(meal);
            bindFood(meal);
        }
        
        if(locationMap != null){
        	
        	// initialize the maps API before refreshing the map
			MapsInitializer.initialize(FoodReviewActivity.this);
        	
        	locationMap.refreshMap();
        }
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	JBLog.debug("armstrong.move.FoodReviewActivity", "onDestroy()");
    	if(locationMap != null)
    		locationMap.onPauseMap();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(locationMap != null){
    		locationMap.onResumeMap();
    	}
    }

    @Override
    protected void onEventUpdated(String eventXid)
    {
        // Removes the changed event from the time summary view by xid.
        FoodTimeSummaryView foodView = (FoodTimeSummaryView)findViewById(R.id.lK);
        foodView.removeFoodByXid(eventXid);
    }

    private void confirmDelete()
    {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.dR);
        builder.setTitle(R.string.dS);
        builder.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The delete request runs asynchronously. On success the meal's effect on the
                    // score is updated through Score.updateScoreForMeal before the screen finishes
                    // with its event xid.
                    DeleteUserEvent.DeleteEvent request = new DeleteUserEvent.DeleteEvent(FoodReviewActivity.this, meal,
                            new ArmstrongTask.OnTaskResultListener<Boolean>()
                            {
                                @Override
                                public void onResult(Boolean aBoolean, ArmstrongTask<Boolean> task)
                                {
                                    // A null result counts as a failure, so a toast is shown and
                                    // the screen stays open.
                                    if (aBoolean != null && aBoolean)
                                    {
                                        Score.updateScoreForMeal(meal, true);
                                        finishWithEventXid();
                                    }
                                    else
                                    {
                                        Toast toast = Toast.makeText(FoodReviewActivity.this, getString(R.string.ey),
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            });
                    request.enqueue();
                }
            });
        // The negative button needs no action, because the AlertDialog dismisses itself on any
        // button press.
        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
        builder.show();
    }

    @Override
    protected void refreshContent()
    {
        // Flips only the local shared flag, so isShared and the menu icon agree with the new
        // visibility.
        meal.shared = !meal.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment)
    {
        if (comment != null) {
            // The comment is added to the meal's own list, so getComments returns it on later
            // reads.
            meal.comments.addItem(comment);
            // show only posted comment block
            DetailViewCommentSectionView view = (DetailViewCommentSectionView) findViewById(R.id.hv);
            view.showOnlyComment(comment);
            // scroll down to comments
            final ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.mA);
            // The 300 ms delay lets the comment section lay out its new block before fullScroll
            // measures the scroll range.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 300);
        }
    }
    
    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments)
    {
    }

    @Override
    protected UpArrayList<Comment> getComments()
    {
        // Returns the meal's live list, not a copy made here.
        return meal.comments;
    }

    @Override
    protected String getCommentTarget()
    {
        // The comment target is the meal's type string.
        return meal.type;
    }

    @Override
    protected boolean isShared()
    {
        return meal.shared;
    }

    void showContent()
    {
        // make visible everything
        contentView.findViewById(R.id.mA).setAlpha(1f);
    }

    /**
     * Shared binding for both modes. Single-meal mode fills the score, owner label, place and
     * time, title, emotions, partner app, comments and image. Summary mode fills the day's score
     * and item count. Both then fill calories, nutrition details and the list of items without
     * nutrition.
     */
    void bindFood(Food meal)
    {
        this.meal = meal;
        setActionBarTitle(formatDateText(this.meal.time_created, this.meal.details.tz));
        // In summary mode an empty item list means nothing is left to show, so the food arrays are
        // cleared and the activity is asked to finish.
        if (summaryMode && (this.meal == null || this.meal.getItems() == null || this.meal.getItems().size == 0)) {
            EatFragmentActivity.clearFoodArrays();
            // close if no more items to display
            finish();
        }
        if (this.meal != null) {
            // Goals are processed before any percentages are computed, because
            // bindNutritionDetails divides by meal.goals.
            this.meal.processGoals();
            if (summaryMode == false) {
                markViewed();
                // A score of zero or less hides the score block (R.id.mx). Otherwise showFoodScore
                // draws the bars.
                double fScore = this.meal.details.food_score;
                if (fScore > 0) {
                    showFoodScore(fScore);
                } else {
                    findViewById(R.id.mx).setVisibility(View.GONE);
                }
                
                // Owners see a fixed label. Other users' meals show the first name cut to 15
                // characters with an ellipsis.
                String name = isLoggedInUser
                        ? getString(R.string.eE)
                        : getString(R.string.ez, Common.truncateWithEllipsis(this.meal.user().first, 15));
                TextView v = (TextView) findViewById(R.id.zt);
                v.setText(name);
                
                String dateText = ActivityUtil.getRelativeTimeString(this, this.meal.time_created, this.meal.details.tz);
                String locationText;
                // The place name is decoded from HTML to plain text and combined with the relative
                // time. With no place, only the time is shown.
                if (this.meal.place_name != null && !this.meal.place_name.isEmpty()) {
                    String place = Html.fromHtml(this.meal.place_name).toString();
                    locationText = getString(R.string.eB, dateText, place);
                } else {
                    locationText = dateText;
                }
                TextView locationLabel = (TextView)findViewById(R.id.NO);
                locationLabel.setText(locationText);
                
                v = (TextView) findViewById(R.id.zQ);
                v.setText(Html.fromHtml(this.meal.title));

                setCommentInputVisible(true);

                // The emotion section is filled only when the meal has at least one emotion.
                if (this.meal.emotions != null && this.meal.emotions.items != null && this.meal.emotions.items.size() > 0) {
                    ((DetailViewEmotionSectionView)findViewById(R.id.hw)).setEmotions(this.meal.emotions, 2, this);
                }
                
                ((DetailViewAppSectionView)findViewById(R.id.bK)).setPartnerApp(this.meal.app);
                ((DetailViewCommentSectionView)findViewById(R.id.hv)).setComments(this.meal.comments);
  
                final String imageUrl = Utils.getModdedImageUrl(this.meal.image);
                ImageView imageView = (ImageView)contentView.findViewById(R.id.lT);
                setContentVisible(true);
                // setContentVisible is on while the image loads. The listener turns it off and
                // refreshes the menu so that the share icon is drawn.
                ImageRequest.setImage(imageUrl, imageView, R.drawable.sw, new ImageRequest.ImageListener() {
					
					@Override
					public void onImageReady(boolean isLocalFile) {
	                    setContentVisible(false);
	                    invalidateOptionsMenu();
					}
				});
            } else {
                // The summary score comes from the day's Score record rather than from this meal
                // object, rounded to a step of 0.1.
                float totalFoodScore = Utils.round((float) (Score.getScore(date).meals.food_score), 0.1f);
                
                if(!preferences.food_score_summary_tutorial_shown){
                	showScoreSummaryTutorial(this);
                }
                
                TextView textView = (TextView) findViewById(R.id.Ss);
                // The count shown is the sum of drinks and foods, for example 2 drinks and 3 foods
                // show 5.
                textView.setText(String.valueOf(this.meal.details.num_drinks + this.meal.details.num_foods));
                
                if(totalFoodScore > 0){
                	TextView foodScore = (TextView) findViewById(R.id.Yb);
                	foodScore.setText(String.valueOf(totalFoodScore));
                	findViewById(R.id.Yb).setVisibility(View.VISIBLE);
                	findViewById(R.id.Yd).setVisibility(View.VISIBLE);
                }
                else{
                	findViewById(R.id.Yb).setVisibility(View.GONE);
                	findViewById(R.id.Yd).setVisibility(View.GONE);
                }
            }
            
            // INVISIBLE rather than GONE keeps the calorie block's space in the layout when there
            // are no calories.
            if(this.meal.details.calories == 0){
                findViewById(R.id.lN).setVisibility(View.INVISIBLE);
            }
            else{
	            //get the calories and show it on the detail page
	            NumberFormat formatter = NumberFormat.getInstance();
	            // NumberFormat.getInstance uses the device locale's grouping, so 1234 calories
	            // show as "1,234" in an English locale.
	            String finalCalories = formatter.format((int)(Utils.round(this.meal.details.calories)));
	            TextView foodCalories = (TextView) findViewById(R.id.So);
	            foodCalories.setText(finalCalories);
            }
            
            int itemsWithNutritionCount = countItemsWithNutrition();
            
            if (isLoggedInUser)
            {
                TextView textView = (TextView)findViewById(R.id.CI);
                textView.setText(getString(itemsWithNutritionCount == 1 ? R.string.ep : R.string.er, itemsWithNutritionCount));
                
                // For owners, nutrition details are bound when any item has nutrition info, and
                // always in summary mode. Otherwise both nutrition sections are hidden.
                if(itemsWithNutritionCount > 0 || summaryMode){
                    bindNutritionDetails();
                }
                else{
                	findViewById(R.id.CH).setVisibility(View.GONE);
                	findViewById(R.id.mb).setVisibility(View.GONE);
                }
                
                int itemsNoNutritionCount = 0;
                
                // The no-nutrition count is the total minus the items with nutrition, never below
                // 0 when there are no items. For example, 5 items with 2 nutrition entries give 3.
                itemsNoNutritionCount = this.meal.getItems() != null ? this.meal.getItems().size : 0;
                itemsNoNutritionCount = itemsNoNutritionCount > 0 ? itemsNoNutritionCount - itemsWithNutritionCount : 0;
                
                JBLog.debug("armstrong.move.FoodReviewActivity", "itemsNoNutritionCount =%d",itemsNoNutritionCount);
                populateItemList(itemsNoNutritionCount);
            }
            else
            {
                // Other users' meals never show the list of items without nutrition, and they hide
                // the whole nutrition block (R.id.jC) when no item has data.
                findViewById(R.id.mE).setVisibility(View.GONE);
                if(itemsWithNutritionCount == 0){
                    findViewById(R.id.jC).setVisibility(View.GONE);
                }
                else{
	                TextView textView = (TextView) findViewById(R.id.CI);
	                textView.setText(getString(itemsWithNutritionCount == 1 ? R.string.ep : R.string.er, itemsWithNutritionCount));
	                bindNutritionDetails();
                }
            }

        }
    }
    
    /**
     * Colours up to ten bar views for a score rounded to 0.1. Both the bars and the number use one
     * colour: cq up to 6, cr up to 8, cp above 8.
     */
    private void showFoodScore(double foodScore){
    	
    	float rounded = Utils.round((float) (foodScore), 0.1f);
    	findViewById(R.id.mx).setVisibility(View.VISIBLE);
    	
    	TextView textView = (TextView)findViewById(R.id.Yb);
    	textView.setText(String.valueOf(rounded));
    	
    	int[] images = {R.id.ud, R.id.uf, R.id.ug, R.id.uh, R.id.ui, R.id.uj, R.id.uk, R.id.ul, R.id.um, R.id.ue};
    	
    	// The bar count is the score rounded up. For a score of 7.3 that gives 8 bars, and
    	// differenceBar is about 0.7.
    	int totalBars = (int) Math.ceil(rounded);
    	double differenceBar = totalBars - rounded;
    	int color = R.color.cq;
    	
    	if(rounded <= 6)
    		color = R.color.cq;
    	else if(rounded <= 8)
    		color = R.color.cr;
    	else
    		color = R.color.cp;
    	
    	for(int i = 0; i<totalBars; i++){
    		FoodScoreImageView foodScoreBar = (FoodScoreImageView) findViewById(images[i]);
    		foodScoreBar.setBackgroundColor(getResources().getColor(color));
    		
    		// Only the last bar of a fractional score gets a partial fill, at about 70 for 7.3. A
    		// whole score such as 7.0 fills every bar fully.
    		if(i == totalBars - 1 && differenceBar > 0)
    			foodScoreBar.setFill(true, (int)(differenceBar * 100));
    	}
    	
    	textView.setTextColor(getResources().getColor(color));
    }

    /**
     * Fills R.id.mF with one FoodItemView for each item that has no nutrition info. The header
     * shows the count with singular or plural text.
     */
    private void populateItemList(int noNutritionItemCount)
    {
        int index = 0;

        if(noNutritionItemCount == 0){
            findViewById(R.id.mE).setVisibility(View.GONE);
        }
        else{
	        findViewById(R.id.mE).setVisibility(View.VISIBLE);
	        TextView textView = (TextView)findViewById(R.id.mD);
	        textView.setText(getString(noNutritionItemCount == 1 ? R.string.eq : R.string.es, noNutritionItemCount));
	        ViewGroup itemsLayout = (ViewGroup)findViewById(R.id.mF);
	        // Existing rows are removed first, so rebinding on resume does not duplicate them.
	        itemsLayout.removeAllViews();
	        for (FoodItem item : meal.getItems().items) {
	            if (!Utils.hasNutritionInfo(item)) {
	                FoodItemView view = new FoodItemView(this);
	                // The name takes the colour of the heading above it: white on the day's ground, dark on a meal's.
	                ((TextView) view.findViewById(R.id.lY)).setTextColor(textView.getTextColors());
	                JBLog.debug("armstrong.move.FoodReviewActivity", "item name = " + item.name);
	                JBLog.debug("armstrong.move.FoodReviewActivity", "food name = " + meal.name + ", food note = " + meal.note);
	                // A nameless item borrows the meal's note, or falls back to a default string.
	                // The new name is written back into the item itself.
	                if(item.name == null || item.name.equals("")){
	                	if(meal.note != null && !meal.note.equals("")){
	                		item.name = meal.note;
	                	}
	                	else{
	                		item.name = getResources().getString(R.string.Ca);
	                	}
	                }                	
	                view.setItemName(item.name);
	                view.setOnClickListener(itemClickListener);
	                view.setTag(item);
	                itemsLayout.addView(view);
	                view.bindItem(item);
	                view.setIndex(index);
	            }
	            // index advances for every item, including skipped ones, so each row's index
	            // equals its position in meal.getItems().items.
	            index++;
	        }
        }
    }
    
    /**
     * Drops any meal whose latitude or longitude is exactly 0. The map section is shown only when
     * the map exists and at least one meal remains.
     */
    void showFoodLocations(ArrayList<Food> items) {
        ArrayList<Food> filtered = new ArrayList<Food>();
        for (Food item : items) {
            if (item.place_lat != 0d && item.place_lon != 0d) {
                filtered.add(item);
            }
        }
        if (locationMap != null && filtered.size() > 0){
            findViewById(R.id.lX).setVisibility(View.VISIBLE);
            
            // The map receives the display width in pixels from the window's default display.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            
            locationMap.showFoodLocations(filtered, width);
        } else {
            findViewById(R.id.lX).setVisibility(View.GONE);
        }
    }

    /**
     * For each of eight nutrients it sets the amount with its unit string, the percentage of the
     * meal's goal, and the matching meter. Sodium and cholesterol use the eD unit string and the
     * others use eC.
     */
    private void bindNutritionDetails()
    {
        // Fiber
        TextView charNutrition = (TextView)findViewById(R.id.Sq);
        charNutrition.setText(formatHtmlValue(meal.details.fiber, R.string.eC));
        // Fiber and unsaturated fat are never recoloured when over 100%. Carbohydrate and protein
        // switch to colour eu, and sugar, saturated fat, sodium and cholesterol to colour et.
        int selectedValue = percentOf(meal.details.fiber, meal.goals.fiber);
        TextView charPercent = (TextView)findViewById(R.id.ED);
        charPercent.setText(String.format("%d%%", selectedValue));
        NutritionLevelMeter meter = (NutritionLevelMeter)findViewById(R.id.md);
        meter.updateMeter(selectedValue);

        // Unsaturated Fats
        charNutrition = (TextView)findViewById(R.id.SA);
        charNutrition.setText(formatHtmlValue(meal.details.unsaturated_fat, R.string.eC));
        selectedValue = percentOf(meal.details.unsaturated_fat, meal.goals.unsat_fat);
        charPercent = (TextView)findViewById(R.id.EJ);
        charPercent.setText(String.format("%d%%", selectedValue));
        meter = (NutritionLevelMeter)findViewById(R.id.mi);
        meter.updateMeter(selectedValue);

        // Carbohydrates
        charNutrition = (TextView)findViewById(R.id.St);
        charNutrition.setText(formatHtmlValue(meal.details.carbohydrate, R.string.eC));
        selectedValue = percentOf(meal.details.carbohydrate, meal.goals.carbs);
        charPercent = (TextView)findViewById(R.id.EE);
        charPercent.setText(String.format("%d%%", selectedValue));
        // For example, 30 g of carbohydrate against a 25 g goal gives 120, so the label reads
        // "120%" and turns to colour eu.
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.eu));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.lZ);
        meter.updateMeter(selectedValue);

        // Protein
        charNutrition = (TextView)findViewById(R.id.Su);
        charNutrition.setText(formatHtmlValue(meal.details.protein, R.string.eC));
        selectedValue = percentOf(meal.details.protein, meal.goals.protein);
        charPercent = (TextView)findViewById(R.id.EF);
        charPercent.setText(String.format("%d%%", selectedValue));
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.eu));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.me);
        meter.updateMeter(selectedValue);

        // Sugar
        charNutrition = (TextView)findViewById(R.id.Sz);
        charNutrition.setText(formatHtmlValue(meal.details.sugar, R.string.eC));
        selectedValue = percentOf(meal.details.sugar, meal.goals.sugar);
        charPercent = (TextView)findViewById(R.id.EI);
        charPercent.setText(String.format("%d%%", selectedValue));
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.et));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.mh);
        meter.updateMeter(selectedValue);

        // Saturated Fat
        charNutrition = (TextView)findViewById(R.id.Sw);
        charNutrition.setText(formatHtmlValue(meal.details.saturated_fat, R.string.eC));
        selectedValue = percentOf(meal.details.saturated_fat, meal.goals.sat_fat);
        charPercent = (TextView)findViewById(R.id.EG);
        charPercent.setText(String.format("%d%%", selectedValue));
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.et));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.mf);
        meter.updateMeter(selectedValue);

        // Sodium
        charNutrition = (TextView)findViewById(R.id.Sx);
        charNutrition.setText(formatHtmlValue(meal.details.sodium, R.string.eD));
        selectedValue = percentOf(meal.details.sodium, meal.goals.sodium);
        charPercent = (TextView)findViewById(R.id.EH);
        charPercent.setText(String.format("%d%%", selectedValue));
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.et));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.mg);
        meter.updateMeter(selectedValue);

        // Cholesterol
        charNutrition = (TextView)findViewById(R.id.Sp);
        charNutrition.setText(formatHtmlValue(meal.details.cholesterol, R.string.eD));
        selectedValue = percentOf(meal.details.cholesterol, meal.goals.cholesterol);
        charPercent = (TextView)findViewById(R.id.EC);
        charPercent.setText(String.format("%d%%", selectedValue));
        if (selectedValue > 100) {
            charPercent.setTextColor(getResources().getColor(R.color.et));
        }
        meter = (NutritionLevelMeter)findViewById(R.id.ma);
        meter.updateMeter(selectedValue);
        
        // USDA goals use getText, which keeps any styling in the string. Otherwise the owner gets
        // a fixed label, and a viewer sees the owner's first name cut to 20 characters.
        if(meal.isUSDAGoals){
        	((TextView)findViewById(R.id.mc)).setText(getText(R.string.ew));
        }
        else if (isLoggedInUser) {
        	((TextView)findViewById(R.id.mc)).setText(getString(R.string.ev));
        } else {
        	((TextView)findViewById(R.id.mc)).setText(getString(R.string.eu, Common.truncateWithEllipsis(meal.user().first, 20)));
        }
    }

    @Override
    public void onClick(View v)
    {
        // R.id.mc opens the goals screen, whose changes onResume reapplies. R.id.lR shows the
        // summary tutorial again.
        switch(v.getId()) {
        case R.id.mc:
            startActivity(new Intent (this, MealGoalFragmentActivity.class));  
            break;
        case R.id.lR:
        	showScoreSummaryTutorial(this);
            break;    	
        }
    }

    public void openEvent(String eventXid)
    {
        // Request code 12 lets onActivityResult reload the summary when the opened meal reports
        // result code 4.
        startFromActivity(this, eventXid, 12);
    }

    /**
     * One row in the list of items without nutrition. It holds the bound item and its position in
     * the meal's item list.
     */
    private class FoodItemView extends LinearLayout
    {
        private FoodItem item;
        private int index;
        
        public FoodItemView(Context context)
        {
            super(context);
            // The row's layout is inflated into this LinearLayout itself, and the R.id.su image is
            // turned by -90 degrees.
            WidgetUtil.inflateWithFont(getContext(), R.layout.cw, this);
            ImageView img = (ImageView)this.findViewById(R.id.su);
            img.setRotation(-90f);
        }

        public void bindItem(FoodItem item)
        {
            this.item = item;
            
            String imageUrl = item.image;
            
            if (imageUrl == null) {
                JBLog.debug("armstrong.move.FoodReviewActivity", "imageUrl is null");
            } else {
                JBLog.debug("armstrong.move.FoodReviewActivity", "imageUrl = " + imageUrl);
                ImageView imageView = (ImageView)findViewById(R.id.mk);
                // Images under the meals data path are local files and are drawn straight from
                // disk. Any other path is loaded through ImageRequest.
                if (imageUrl.startsWith(ActivityUtil.getMealsDataPath(FoodReviewActivity.this))) {
                    imageView.setImageDrawable(Drawable.createFromPath(imageUrl));
                } else {
                    // Paths that start with "mod/user" are used as they are. Others are rewritten
                    // to a 160 by 160 variant.
                    if (!imageUrl.startsWith("mod/user")) {
                        imageUrl = Utils.getModdedImageUrl(item.image, 160, 160);
                    }
                    // Every "//" is collapsed to "/" before the request.
                    ImageRequest.setImage(imageUrl.replace("//", "/"), imageView);
                }
            }
            
        }

        public void setItemName(String name)
        {
            TextView textView = (TextView)findViewById(R.id.lY);
            textView.setText(name);
        }
        
        /**
         * Set after bindItem. The click listener reads it back as the request code.
         */
        public void setIndex(int position) { index = position; }
        
        public int getIndex() { return index; }
    }
    
    /**
     * Handles three cases. RESULT_OK for REQUEST_EDIT_MEAL rebuilds the whole item list. RESULT_OK
     * for any other code replaces the single item at that index. RESULT_CANCELED clears the food
     * arrays. Each RESULT_OK path ends in a partial update and finish().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        JBLog.debug("armstrong.move.FoodReviewActivity", "onActivityResult: requestCode i.e. index = " + requestCode);
        
        if (resultCode == Activity.RESULT_OK)
        {
            if(requestCode == REQUEST_EDIT_MEAL) //Edit request was successful
            {
                if (meal == null)
                {
                	JBLog.debug("armstrong.move.FoodReviewActivity", "add FOOD object is NULL");
                    return;
                }
            	// Maps each local image path to its item index, so submitPartialUpdate can send
            	// the files that are still on the device.
            	HashMap<String, Integer> hm = new HashMap<String, Integer>();
            	
                ArrayList<FoodScanData> fsdArray = (ArrayList<FoodScanData>) ArmstrongApplication.getInstance().takeValue("CurrentFoodItemArray");                
                JBLog.debug("armstrong.move.FoodReviewActivity", "Updated Item Array Size = " + fsdArray.size());
                
                int updatedItemsCount = fsdArray.size();
                int originalCount  = meal.getItems().items.size();                
                JBLog.debug("armstrong.move.FoodReviewActivity", "current food items size = " + originalCount);
                
                // clear out original collection of food items
                if (originalCount > 0)
                {
                    // The items are cleared and then re-added in the order of the returned array,
                    // so after the loop the list matches that array exactly.
                    meal.getItems().items.clear(); // clear out the original
                }
                
                int index = 0;
                for (;index<updatedItemsCount;index++)
                {            
                    FoodScanData fsd = fsdArray.get(index);
                    if (fsd.updatedFoodItem != null && fsd.updatedFoodItem.image != null)
                    {
                    	// Image paths that contain "mod/user" are cut back to start at "/nudge" if
                    	// present, otherwise at "/user/". For example, "x/mod/user/p.jpg" becomes
                    	// "/user/p.jpg", and a path with neither part is left unchanged.
                    	if(fsd.updatedFoodItem.image.contains("mod/user"))
                        {
                            int modUserIndex = fsd.updatedFoodItem.image.indexOf("/nudge");
                            if (modUserIndex != -1)
                            {
                                String modifiedImageUrl = fsd.updatedFoodItem.image.substring(modUserIndex);
                                fsd.updatedFoodItem.image = modifiedImageUrl;
                            }
                            else 
                            {
                                modUserIndex = fsd.updatedFoodItem.image.indexOf("/user/");
                                if(modUserIndex != -1)
                                {
                                    String modifiedImageUrl = fsd.updatedFoodItem.image.substring(modUserIndex);
                                    fsd.updatedFoodItem.image= modifiedImageUrl;
                                }
                            }
                        }
                
                        JBLog.debug("armstrong.move.FoodReviewActivity", "updatedFoodItem image after = " + fsd.updatedFoodItem.image);

                        // Only images stored under the meals data path are recorded in hm.
                        if (fsd.updatedFoodItem.image.startsWith(ActivityUtil.getMealsDataPath(this)))
                        {
                            hm.put(fsd.updatedFoodItem.image,index);
                        }
                    }
                    
                    // The item is added even when it has no image, so the item count always equals
                    // updatedItemsCount.
                    meal.getItems().items.add(index, fsd.updatedFoodItem);
                }

                // The meal picture gets the same path trimming. It replaces meal.image when it
                // differs from the current one or when the meal had no image.
                String newPicture = EatFragmentActivity.getMealPicture();
                
                // add the meal picture
                if (newPicture != null) {
                    
                    if(newPicture.contains("mod/user"))
                    {
                        int modUserIndex = newPicture.indexOf("/nudge");
                        if (modUserIndex != -1)
                        {
                            String modifiedImageUrl = newPicture.substring(modUserIndex);
                            newPicture = modifiedImageUrl;
                        }
                        else 
                        {
                            modUserIndex = newPicture.indexOf("/user/");
                            if(modUserIndex != -1)
                            {
                                String modifiedImageUrl = newPicture.substring(modUserIndex);
                                newPicture = modifiedImageUrl;
                            }
                        }
                    }
                    
                    JBLog.debug("armstrong.move.FoodReviewActivity", "mealPicture image after = " + newPicture);
                    
                    if (meal.image != null && !meal.image.equals(newPicture)) {
                        JBLog.debug("armstrong.move.FoodReviewActivity", "changing food image = " + meal.image);
                        JBLog.debug("armstrong.move.FoodReviewActivity", "Partial update new food image = " + newPicture);
                        meal.image = newPicture;
                    } else if (meal.image == null) {
                        meal.image = newPicture;
                    }
                }
                
                // update meal's location details and timestamp
                Bundle locationInfo = data.getExtras();
    
			    if (locationInfo != null)
			    {
                    // Bundle getters return 0 for a missing key, so a result without these extras
                    // sets the location and time to 0.
                    double latitude = locationInfo.getDouble("latitude");
			        String locationName = data.getStringExtra("location_name");
			        double longitude = locationInfo.getDouble("longitude");
			        int accuracy = locationInfo.getInt("accuracy");
			        long timeUpdated = locationInfo.getLong("time_created");

                    JBLog.debugToLogcat("armstrong.move.FoodReviewActivity", "latitude = " + latitude);
                    JBLog.debugToLogcat("armstrong.move.FoodReviewActivity", "longitude = " + longitude );
			        JBLog.debug("armstrong.move.FoodReviewActivity", "accuracy = " + accuracy);
			        JBLog.debugToLogcat("armstrong.move.FoodReviewActivity", "location name =" + locationName);
			        JBLog.debug("armstrong.move.FoodReviewActivity", "time_created =" + timeUpdated);
					    
                    meal.place_lat = latitude;
                    meal.place_lon = longitude;
                    meal.details.accuracy= accuracy;
                    meal.place_name = locationName;
                    // time_updated is set to the current time in seconds. time_created takes the
                    // value returned by the edit screen.
                    meal.time_updated = System.currentTimeMillis() / 1000;
                    meal.time_created = timeUpdated;
			    }
			    
                submitPartialUpdate(hm);
                EatFragmentActivity.clearFoodArrays();
                // pendingAction is reset so a later onSaveInstanceState no longer stashes the
                // meal.
                pendingAction = 0;
                finish();               
            }
            else //Update Food object for one specific Food item
            {
                if(meal == null)
                {
                	JBLog.debug("armstrong.move.FoodReviewActivity", "update FOOD object is NULL");
                    return;
                }
               
                // Nothing happens if the edit screen returned no data under "UpdatedFoodScanData".
                // The screen then stays open and pendingAction is left unchanged.
                FoodScanData fsd = (FoodScanData) ArmstrongApplication.getInstance().takeValue("UpdatedFoodScanData");
                if (fsd != null)
                {
                	HashMap<String, Integer> hm = new HashMap<String, Integer>();
                	if (fsd.updatedFoodItem != null) {
                            JBLog.debug("armstrong.move.FoodReviewActivity", "fsd calories = " + fsd.updatedFoodItem.calories);
                    }
                	if (fsd.updatedFoodItem != null && fsd.updatedFoodItem.image != null)
                	{
                    	if(fsd.updatedFoodItem.image.contains("mod/user"))
                        {
                            int modUserIndex = fsd.updatedFoodItem.image.indexOf("/nudge");
                            if (modUserIndex != -1)
                            {
                                String modifiedImageUrl = fsd.updatedFoodItem.image.substring(modUserIndex);
                                fsd.updatedFoodItem.image = modifiedImageUrl;
                            }
                            else 
                            {
                                modUserIndex = fsd.updatedFoodItem.image.indexOf("/user/");
                                if(modUserIndex != -1)
                                {
                                    String modifiedImageUrl = fsd.updatedFoodItem.image.substring(modUserIndex);
                                    fsd.updatedFoodItem.image= modifiedImageUrl;
                                }
                            }
                        }
                        JBLog.debug("armstrong.move.FoodReviewActivity", "updatedFoodItem image after = " + fsd.updatedFoodItem.image);
                	}

                    // The request code is the row index set in populateItemList, which equals the
                    // item's position in the list.
                    FoodItem foodItem = meal.getItems().items.get(requestCode);
                    
                    // look up the meal xid of the edited item so it is not left null
                    if (summaryLoader != null){
                        // In summary mode, the xid of the meal that owns the edited item is looked
                        // up. It is applied only when found, so the partial update is addressed to
                        // that meal.
                        String foodXid = summaryLoader.findFoodXid(foodItem.xid);
                        JBLog.debug("armstrong.move.FoodReviewActivity", "meal XID = " + foodXid);
                        if(foodXid != null)
                            meal.xid = foodXid;
                    }
                    
                    JBLog.debug("armstrong.move.FoodReviewActivity", "food xid = " + meal.xid);
                    
                    // The edited item replaces the old one in place, keeping the positions of the
                    // other items.
                    meal.getItems().items.set(requestCode, fsd.updatedFoodItem);
                    
                    if (fsd.updatedFoodItem != null && fsd.updatedFoodItem.image != null && fsd.updatedFoodItem.image.startsWith(ActivityUtil.getMealsDataPath(this))) {
                            hm.put(fsd.updatedFoodItem.image,requestCode);
                    }
                    
                    submitPartialUpdate(hm);
                    EatFragmentActivity.clearFoodArrays();
                    pendingAction = 0;
                    finish();
                }
            }
        }
        
        else if (resultCode == Activity.RESULT_CANCELED)
        {
        	// A cancelled edit clears EatFragmentActivity's arrays and leaves the meal unchanged.
        	JBLog.debug("armstrong.move.FoodReviewActivity", "on result cancelled");
        	EatFragmentActivity.clearFoodArrays();
        }
        
        else if (resultCode == 4 && requestCode == 12) {
            // reload the summary after the opened event changed
            if(summaryMode){
            	summaryLoader.load();
            }
        }
    }
    
    /**
     * Sends the meal with the map of local images when there is at least one, or without it when
     * hm is empty.
     */
    private void submitPartialUpdate(HashMap<String, Integer> hm)
    {
		if (hm.size() > 0)
		{
			MealRequest.MealPartialUpdate mealPartialUpdatee = new MealRequest.MealPartialUpdate(this,
					meal, null, hm);
			mealPartialUpdatee.enqueue();
		}
		else
		{
			MealRequest.MealPartialUpdate mealPartialUpdatee = new MealRequest.MealPartialUpdate(this, meal, null);
			mealPartialUpdatee.enqueue();
		}
	}

    /**
     * A null or zero goal gives 0% and avoids a division by zero. Otherwise the rounded amount
     * times 100 is divided by the goal, rounded and cut to an int. For example, 50 against a goal
     * of 200 gives 25.
     */
    private int percentOf(float selectedValue, Float baseValue) {
    	if(baseValue == null || baseValue==0 ) return 0;
    	return (int) Utils.round(Utils.round(selectedValue) * 100 / baseValue);
    }

    /**
     * Counts items for which Utils.hasNutritionInfo is true. A null item container gives 0.
     */
    private int countItemsWithNutrition()
    {
        int result = 0;
        if (meal.getItems() != null) {
            for (FoodItem item : meal.getItems().items) {
                if (Utils.hasNutritionInfo(item)) {
                    result++;
                }
            }
            JBLog.debug("armstrong.move.FoodReviewActivity", "itemsWithNutritionCount =%d",result);
        }
        return result;
    }

    /**
     * Opens single-meal mode for the given xid, without waiting for a result.
     */
    public static void start(Context context,String eventXid)
    {
        Intent intent = new Intent(context, FoodReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        context.startActivity(intent);
    }

    /**
     * Same as start, but from a Fragment, which receives the result under the given request code.
     */
    public static void startForResult(Fragment fragment, String foodXid, int requestCode)
    {
        Context context = fragment.getActivity();
        Intent intent = new Intent(context, FoodReviewActivity.class);
        intent.putExtra("event_xid", foodXid);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the "extra_bool_open_comment" flag to the single-meal intent.
     */
    public static void startWithComment(Fragment fragment, String foodXid, int requestCode)
    {
        Context context = fragment.getActivity();
        Intent intent = new Intent(context, FoodReviewActivity.class);
        intent.putExtra("event_xid", foodXid);
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Used by openEvent with request code 12 so that the calling summary can reload.
     */
    public static void startFromActivity(Activity activity, String foodXid, int requestCode)
    {
        Intent intent = new Intent(activity, FoodReviewActivity.class);
        intent.putExtra("event_xid", foodXid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens summary mode for the day that lies daysFromToday days back, passed in the
     * "extra_param_date" extra.
     */
    public static void startForDate(Fragment fragment, int daysFromToday, int requestCode)
    {
        String date = UserEventsSync.getDatefordaysback(daysFromToday);
        Context context = fragment.getActivity();
        Intent intent = new Intent(context, FoodReviewActivity.class);
        intent.putExtra("extra_param_date", date);
        fragment.startActivityForResult(intent, requestCode);
    }
}
