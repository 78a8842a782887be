/*
 * Runs the food-logging flow. One container swaps among the library, collection, item-detail,
 * search, manual-nutrition, location, scan and barcode fragments, and an image picker activity is
 * started for photos. Fragments call back through the FoodItemListener methods to add scans and to
 * set the place, time and picture, then either commit a meal or hand results back to the caller.
 * Three ints track screens: previousRunningFragment is set by setActiveTab and decides where
 * picker results go, currentRunningFragment comes from the attached fragment, and
 * futureRunningFragment comes from the last showScreen request. Scan lists, search results and the
 * meal picture are static, so every instance shares them; onSaveInstanceState turns the lists and
 * the screen ints into JSON because onDestroy clears them.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.Place;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.profile.ImagePickerActivity;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the FoodItemListener for its fragments, so they read and change the shared scan lists
 * and ask for screen changes through this activity rather than through each other.
 */
public class EatFragmentActivity extends UpActivity implements FoodItemListener {
	/**
	 * Tab values for setActiveTab. They share numbers with STATE_INITIAL (1) and
	 * STATE_LIBRARY_GALLERY (2), so setActiveTab(STATE_SECOND) leaves previousRunningFragment
	 * equal to STATE_LIBRARY_GALLERY, and the checks against that state treat it that way.
	 */
	public static final int STATE_NONE_BASE = 0;
	public static final int STATE_FIRST = 1;
	public static final int STATE_SECOND = 2;

	/**
	 * Screen ids dispatched by showScreen and derived from the attached fragment's class in
	 * setCurrentFragment; they are held in the three running-fragment ints and written to the
	 * saved state as plain numbers.
	 */
	public static final int STATE_NONE = STATE_NONE_BASE + 0;
	public static final int STATE_INITIAL = STATE_NONE_BASE + 1;
	public static final int STATE_LIBRARY_GALLERY = STATE_NONE_BASE + 2;
	public static final int STATE_EAT_COLLECTION = STATE_NONE_BASE + 3;
	public static final int STATE_ITEM_DETAILS = STATE_NONE_BASE + 4;
	public static final int STATE_MANUAL_NUTRITION = STATE_NONE_BASE + 5;
	public static final int STATE_SEARCH_VIEW = STATE_NONE_BASE + 6;
	public static final int STATE_LOCATION = STATE_NONE_BASE + 7;
	public static final int STATE_CAPTURE_SCAN = STATE_NONE_BASE + 8;
	public static final int STATE_CAPTURE_BARCODE = STATE_NONE_BASE + 9;
	public static final int STATE_MEAL_GOAL = STATE_NONE_BASE + 10;
	public static final int STATE_LIBRARY_PICTURE = STATE_NONE_BASE + 11;
	public static final int STATE_TAKE_PICTURE = STATE_NONE_BASE + 12;

	public static String TAG = "armstrong.eat.EatFragmentActivity";

	/**
	 * Every addFoodScan appends the same object to both lists, so an edit made through one is seen
	 * through the other. foodItemArray is what getFoodItems and getSelectedFoodScans return, while
	 * foodCurrentItemArray feeds buildMealFood and the result of updateFoodScan.
	 */
	private static ArrayList<FoodScanData> foodItemArray = new ArrayList<FoodScanData>();
	private static ArrayList<FoodScanData> foodCurrentItemArray = new ArrayList<FoodScanData>();
	/**
	 * Filled only by addToDraft, read by getRecentFoodScans and emptied by clearSearch;
	 * resetFoodScans leaves it alone.
	 */
	private static ArrayList<FoodScanData> eatDetailsFoodItems = new ArrayList<FoodScanData>();
	/**
	 * setSearchResults replaces this static reference with the caller's list, so later clear()
	 * calls empty that caller's list.
	 */
	private static List<CategoryFoodItem> categoryFoodItems = new ArrayList<CategoryFoodItem>();

	/**
	 * Set by showSearch and reset in onCreate and onDestroy; buildMealFood trims it and copies it
	 * into food.image.
	 */
	private static String mealPicture = null;

	private Fragment currentFragment;

    /**
     * previousRunningFragment is the screen to return to after the picker, currentRunningFragment
     * is the screen whose fragment last attached, and futureRunningFragment is the screen last
     * requested through showScreen.
     */
    private int previousRunningFragment;
	private int currentRunningFragment;
	private int futureRunningFragment;

	private int detailsIndex; // index passed to the details collection fragment
	/**
	 * Set through setMealType; copied into food.details.accuracy and into the "accuracy" extra of
	 * updateFoodScan.
	 */
	private int accuracy;

	/**
	 * A picked image path waiting for a collection or details fragment. Each consumer nulls it
	 * after handing it on, and showScreen nulls it before starting a picker so an older path is
	 * never delivered with a new pick.
	 */
	protected static String pendingPicturePath = null;

	/**
	 * Kept only when the activity was started with one of the GO_TO_EAT extras; the transit
	 * methods read it to mark their fragments as food review.
	 */
	private Intent launchIntent;
	/**
	 * Arguments recovered in onCreate for the four states that use them; onResume passes them to
	 * showScreen.
	 */
	private Bundle storedBundle;
	private String note;

	/**
	 * Milliseconds: onCreate multiplies the intent's seconds by 1000, and buildMealFood and
	 * updateFoodScan divide by 1000 again.
	 */
	private long timeCreated;
	private boolean searchQueryRequired;	//determine whether food item associated
											// with library gallery should always need search query searched
											// first or not
	private Place place;
	private ProgressBar progressBar;
	private Handler handler;

	/**
	 * Local image path mapped to that scan's position in foodCurrentItemArray. buildMealFood fills
	 * it, commitFoodScans passes it to the upload request when it is not empty, and only onDestroy
	 * clears it.
	 */
	private HashMap<String, Integer> localFilePaths = new HashMap<String, Integer>();

	UserPreference userPreference;
	/**
	 * The meal most recently built by buildMealFood; commitFoodScans reads its time_created after
	 * building.
	 */
	private Food food;

	/**
	 * The result is posted through handler, which onCreate creates on the main thread. This makes
	 * finishAndReturnHome, which touches views, run there whichever thread delivers the result. A
	 * null result means the upload failed.
	 */
	private ArmstrongTask.OnTaskResultListener<Food> uploadResultListener = new ArmstrongTask.OnTaskResultListener<Food>() {
		@Override
		public void onResult(Food result, ArmstrongTask<Food> task) {
			if(result != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						finishAndReturnHome();
					}
				});
			}
			else {
				NoNetworkDialog.showIfNeeded(EatFragmentActivity.this, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Two paths follow: recreation refills the static state from the saved JSON and lets the
		// fragment manager bring its fragments back, while a fresh start picks the first screen
		// from the launch intent.
		super.onCreate(savedInstanceState);
		JBLog.debug(TAG, "onCreate()");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		setContentView(R.layout.eat_fragment_activity);
		this.progressBar = (ProgressBar) findViewById(R.id.eat_progress_bar);
		this.handler = new Handler();

		// The meal picture is static, so it is cleared here; otherwise a previous instance's
		// picture would be carried into this meal. A photo picked from the library lowers
		// searchQueryRequired again in onImagePicked.
		this.mealPicture = null;
		this.searchQueryRequired = true;

		if (savedInstanceState != null) {
			JBLog.debug(TAG, "savedInstanceState != null");

			// Present only when onSaveInstanceState managed to produce JSON; without it, even a
			// recreated activity takes the launch-intent path below.
			String jsonString = savedInstanceState.getString("EatCollectionData", null);
			if (jsonString != null) {
				StoreEatCollection storeEatCollectionData = new Builder<StoreEatCollection>(StoreEatCollection.class).createFromJson(jsonString);

				// An undecodable payload returns without starting any screen, leaving the restored
				// fragments as they are.
				if (storeEatCollectionData == null) {
					return;
				}

				// add foodItemArray and foodCurrentItemArray
				ArrayList<FoodScanData> storedFoodItemArray = storeEatCollectionData.getEatenScans();
				ArrayList<FoodScanData> storedFoodCurrentItemArray = storeEatCollectionData.getSavedScans();

				// A list is replaced only when the stored one has entries; an empty or missing
				// stored list leaves the static contents untouched.
				if (storedFoodItemArray != null && storedFoodItemArray.size() > 0) {
					foodItemArray.clear();
					foodItemArray.addAll(storedFoodItemArray);
				}

				if (storedFoodCurrentItemArray != null && storedFoodCurrentItemArray.size() > 0) {
					foodCurrentItemArray.clear();
					foodCurrentItemArray.addAll(storedFoodCurrentItemArray);
				}

				JBLog.debug(TAG, "foodItemArray size = " + foodItemArray.size());
				JBLog.debug(TAG, "foodCurrentItemArray size = " + foodCurrentItemArray.size());

				// StoreEatCollection's total, limit and offset fields carry the previous, future
				// and current screen ids, mirroring the order used in onSaveInstanceState.
				this.previousRunningFragment = storeEatCollectionData.getTotal();
				JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);

				this.futureRunningFragment = storeEatCollectionData.getLimit();
				JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);

				this.currentRunningFragment = storeEatCollectionData.getOffset();
				JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

				// check if a fragment was using a arguments (bundle), see if we can restore that..

				switch(currentRunningFragment)
				{
				case STATE_LIBRARY_GALLERY:
				case STATE_SEARCH_VIEW:
				case STATE_CAPTURE_SCAN:
				case STATE_CAPTURE_BARCODE:
				{
					JBLog.debug(TAG, "fetch the bundle for = " + this.currentRunningFragment);
					this.storedBundle = savedInstanceState.getBundle("STORED_BUNDLE");
				}
				}

				// Returning here keeps a fresh fragment from being stacked over the ones the
				// fragment manager restores.
				return;
			}
		}

		JBLog.debug(TAG, "eatFragment is null, creating it!");

		Intent intent = getIntent();
		Boolean isGoToEatDetailsCollection = false;
		Boolean isGoToEatCollection = false;

		if (intent != null) {
			// Both extras default to false, so a plain launch or a deep link reaches the else
			// branch below.
			isGoToEatDetailsCollection = intent.getBooleanExtra("GO_TO_EAT_DETAILS_COLLECTION", false);
			isGoToEatCollection = intent.getBooleanExtra("GO_TO_EAT_COLLECTION", false);

			if (isGoToEatDetailsCollection) {
				JBLog.debug(TAG, "GO TO EAT DETAILS COLLECTION");
				launchIntent = intent;

				// Review of a single scan: the application's stored scan is added and the details
				// screen opens at index 0; if nothing was stored, no screen is started.
				FoodScanData foodScan = (FoodScanData) ArmstrongApplication.getInstance().takeValue("UPDATE_FOOD_SCAN_DATA");
				if (foodScan != null) {
					addFoodScan(foodScan);
					detailsIndex = 0; //starting showing the first food item in detailsCollection
					showScreen(STATE_ITEM_DETAILS, null);
				}

			} else if (isGoToEatCollection) {
				JBLog.debug(TAG, "GO TO EAT COLLECTION");
				launchIntent = intent;

				ArrayList<FoodScanData> foodScanList = new ArrayList<FoodScanData>();
				// Review of a whole meal: the stored scans are added; without them the stored meal
				// image becomes mealPicture through showSearch.
				foodScanList = (ArrayList<FoodScanData>) ArmstrongApplication.getInstance().takeValue("FoodScanDataArray");
				if (foodScanList != null) {
					for (FoodScanData foodScan: foodScanList) {
						addFoodScan(foodScan);
					}
				} else {
					String mealPicture = (String) ArmstrongApplication.getInstance().takeValue("FoodMealImage");
					showSearch(mealPicture);
				}
				// Converts seconds to milliseconds. A missing extra gives -1 × 1000 = -1000, and
				// transitToEatCollection only passes time_created on when it is above 0.
				timeCreated = launchIntent.getLongExtra("time_created", -1) * 1000l;
				showScreen(EatFragmentActivity.STATE_EAT_COLLECTION, null);
			} else {
				Uri launchUri = intent.getData();

				// A deep link with the app's own scheme; its "id" query parameter picks the
				// screen, and an unknown or missing id starts nothing.
				if (launchUri != null
						&& launchUri.getScheme().equals("pridarix-upx")) {

					String path = launchUri.getQueryParameter("id");

					if (path != null) {
						// MOVE_TO reaches the scan and search fragments as arguments; the
						// STATE_TAKE_PICTURE case in showScreen does not use args.
						Bundle bundle = new Bundle();
						bundle.putInt("MOVE_TO", STATE_EAT_COLLECTION);

						if (path.equals("SCAN")) {
							// STATE_SECOND equals STATE_LIBRARY_GALLERY (2), so a later camera or
							// library pick is titled for the library and added as a new photo scan
							// by onImagePicked.
							setActiveTab(STATE_SECOND);
							showScreen(STATE_CAPTURE_SCAN, bundle);
						} else if (path.equals("TYPE")) {
							setActiveTab(STATE_SECOND);
							showScreen(STATE_SEARCH_VIEW, bundle);
						} else if (path.equals("SNAP")) {
							setActiveTab(STATE_SECOND);
							showScreen(STATE_TAKE_PICTURE, bundle);
						} else if (path.equals("MEAL_GENERAL")) {
							showScreen(STATE_LIBRARY_GALLERY, null);
						}
					}
				} else {
					// set the bundle for libraryGalleryFragment
					Bundle bundle = new Bundle();
					// With no extras and no deep link, the activity opens the food library gallery
					// with these catalog arguments.
					bundle.putString("GALLERY_LIST_XID", "cat_library");
					bundle.putString("GALLERY_LIST_NAME", getResources().getString(R.string.eat_library_title));

					EatLibraryGalleryFragment libraryGalleryFrag = (EatLibraryGalleryFragment)
							getFragmentManager().findFragmentByTag("EAT_LIBRARY_GALLERY_FRAGMENT");

					// An existing gallery fragment is reused, and nothing is done when it is
					// already the current screen.
					if (libraryGalleryFrag == null) {
						JBLog.debug(TAG, "EAT_LIBRARY_GALLERY_FRAGMENT fresh");
						libraryGalleryFrag = new EatLibraryGalleryFragment();
						libraryGalleryFrag.setArguments(bundle);
					} else if (this.currentRunningFragment == STATE_LIBRARY_GALLERY) {
						JBLog.debug(TAG, "EAT_LIBRARY_GALLERY_FRAGMENT already running");
						return;
					}

					// On RESULT_OK the gallery ends the whole activity after clearing the image
					// cache; a cancel only logs.
					libraryGalleryFrag.setActivityResultListener(new EatLibraryGalleryFragment.EatFragmentActivityResultListener() {
						@Override
						public void onBackRequested(int result) {
							if (result == Activity.RESULT_OK) {
								JBLog.debug(EatFragmentActivity.TAG, "eat fragment result ok");
								LruCacheManager.getInstance().clear();
								finish();
							} else if (result == Activity.RESULT_CANCELED) {
								JBLog.debug(EatFragmentActivity.TAG, "EatLibraryGalleryFragment result cancel");
							}
						}
					});

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.eat_fragment_container, libraryGalleryFrag, "EAT_LIBRARY_GALLERY_FRAGMENT");
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		} else {
			JBLog.debug(TAG, "WE NEED TO RECREATE FRAGMENT!!!");
		}
	}

	@Override
	public void onAttachFragment (Fragment fragment) {
		JBLog.debug(TAG, "onAttachFragment()");
		// Each attach maps the fragment's class to a screen id, so currentRunningFragment follows
		// the latest attached fragment, including those restored on recreation.
		setCurrentFragment(fragment);
		JBLog.debug(TAG, "CURRENT running fragment = " + this.currentRunningFragment);
    }

	@Override
	public void setActiveTab(int position)
	{
		JBLog.debug(TAG, "setting previous frag = " + position);
		// Records the screen that picker results and cancels return to; see onActivityResult and
		// onImagePicked.
		this.previousRunningFragment = position;
	}

	@Override
	public void showScreen(int position, Bundle args)
	{
		JBLog.debug(TAG, "setFutureRunningFrag()");
		// The requested screen is recorded before dispatch, and the transit methods compare it
		// with the current one to skip a transaction that would change nothing. STATE_NONE,
		// STATE_INITIAL and STATE_MEAL_GOAL fall to the default case and only log.
		futureRunningFragment = position;
		JBLog.debug(TAG, "mPreviousRunningFrag = " + previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + currentRunningFragment);

        switch (position) {
        case STATE_LIBRARY_GALLERY:
        {
        	transitToLibraryGallery(args);
        	break;
        }
        case STATE_EAT_COLLECTION:
        {
        	transitToEatCollection();
        	break;
        }
        case STATE_ITEM_DETAILS:
        {
         	transitToEatDetailsCollection(detailsIndex);
        	break;
        }
        case STATE_MANUAL_NUTRITION:
        {
         	transitToManualNutritionEntry(args);
        	break;
        }
		case STATE_SEARCH_VIEW:
		{
         	transitToSearchView(args);
			break;
		}
		case STATE_LOCATION:
		{
			transitToLocationFragment();
			break;
		}
		case STATE_CAPTURE_SCAN:
		{
			transitToCaptureScan(args);
			break;
		}
		case STATE_CAPTURE_BARCODE:
		{
			transitToCaptureBarcode(args);
			break;
		}
		case STATE_LIBRARY_PICTURE:
		{
			JBLog.debug(TAG, "TAKE_LIBRARY_PICTURE_ACTIVITY");
			// Request code 2 for the library picker and 1 for the camera; onActivityResult handles
			// both the same way.
			pendingPicturePath = null;
			startLibraryPictureActivity();
			break;
		}
		case STATE_TAKE_PICTURE:
		{
			JBLog.debug(TAG, "TAKE_PICTURE_ACTIVITY");
			pendingPicturePath = null;
			startCameraActivity();
			break;
		}
		default:
		{
			JBLog.debug(TAG, "DEFAULT_STATE");
		}
		}
	}

	private void transitToLocationFragment()
	{
		EatLocationFragment locationFrag = (EatLocationFragment)
				getFragmentManager().findFragmentByTag("LOCATION_FRAGMENT");

		// Reuses the tagged fragment and does nothing if it is already current.
		if (locationFrag == null) {
			JBLog.debug(TAG, "MealLocationFragment is null, creating it!");
			locationFrag = new EatLocationFragment();
		} else if (this.currentRunningFragment == STATE_LOCATION) {
			JBLog.debug(TAG, "LOCATION_FRAGMENT already running");
			return;
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, locationFrag, "LOCATION_FRAGMENT");

		JBLog.debug(TAG, "Adding eat collection fragment in back stack");
		// The back-stack entry is named "EAT_COLLECTION_FRAGMENT", so popping it brings back the
		// screen that was replaced.
		ft.addToBackStack("EAT_COLLECTION_FRAGMENT");
		ft.commit();
	}

	 private void startCameraActivity() {
    	JBLog.debug(TAG, "Start Camera Activity");
    	JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
    	JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
    	JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

        // Camera mode, request code 1; the library title is used when the return screen is the
        // library gallery.
        ImagePickerActivity.start(this, true,
        		previousRunningFragment == STATE_LIBRARY_GALLERY? getResources().getString(R.string.eat_picker_title_library): getResources().getString(R.string.eat_picker_title),
        		1);
    }

    private void startLibraryPictureActivity() {
    	JBLog.debug(TAG, "Start Library Picture Activity");
    	JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
    	JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
    	JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

        // Same picker in library mode, request code 2.
        ImagePickerActivity.start(this, false,
        		previousRunningFragment == STATE_LIBRARY_GALLERY? getResources().getString(R.string.eat_picker_title_library): getResources().getString(R.string.eat_picker_title),
        		2);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		JBLog.debug(TAG, "onActivityResult: requestCode = " + requestCode);

		// Dispatches on the result code first; both request codes take the picked file name from
		// the "picker_filename" extra, and a null name is ignored.
		switch(resultCode) {
			case Activity.RESULT_OK: {
				switch (requestCode) {
					case 1: {
						String filePath = data.getStringExtra("picker_filename");
						JBLog.debug(TAG, "file path = " + filePath);

						if (filePath != null) {
							onImagePicked(filePath);
						}
						break;
					}
					case 2: {
						String filePath = data.getStringExtra("picker_filename");
						JBLog.debug(TAG, "file path = " + filePath);

						if (filePath != null) {
							onImagePicked(filePath);
						}
						break;
					}
					default: {
						JBLog.debug(TAG, "onActivityResult : default");
						break;
					}
				}
				break;
			}
			case Activity.RESULT_CANCELED: {
				JBLog.debug(TAG, "onActivityResult: CANCELLED");

				// A cancel goes back to the screen recorded by setActiveTab; any other previous
				// value only logs.
				if (previousRunningFragment == STATE_LIBRARY_GALLERY) {
					showScreen(STATE_LIBRARY_GALLERY, null);
				} else if (previousRunningFragment == STATE_EAT_COLLECTION) {
					showScreen(STATE_EAT_COLLECTION, null);
				} else if (previousRunningFragment == STATE_ITEM_DETAILS) {
					showScreen(STATE_ITEM_DETAILS, null);
				} else {
					JBLog.debug(TAG, "Unknown Place to SEND");
				}

				break;
			}
			default: {
				JBLog.debug(TAG, "onActivityResult: UNHANDELED CASE");
				break;
			}
		}
	}

	@Override
	public void setCurrentFragment(Fragment frag) {
		// A null fragment resets only the current screen, while a non-null one also sets the
		// future screen, so a later showScreen starts from what is actually attached. For example,
		// attaching a MealGoalFragment sets both to 10.
		currentFragment = frag;
		if (currentFragment == null) {
			this.currentRunningFragment = STATE_NONE;
		} else {
			if (currentFragment instanceof EatLibraryGalleryFragment) {
				this.currentRunningFragment = STATE_LIBRARY_GALLERY;
			} else if (currentFragment instanceof EatCollectionFragment) {
				this.currentRunningFragment = STATE_EAT_COLLECTION;
			} else if (currentFragment instanceof EatItemDetailsCollectionFragment) {
				this.currentRunningFragment = STATE_ITEM_DETAILS;
			} else if (currentFragment instanceof EatManualNutritionEntryFragment) {
				this.currentRunningFragment = STATE_MANUAL_NUTRITION;
			} else if (currentFragment instanceof EatSearchViewFragment) {
				this.currentRunningFragment = STATE_SEARCH_VIEW;
			} else if (currentFragment instanceof EatLocationFragment) {
				this.currentRunningFragment = STATE_LOCATION;
			} else if (currentFragment instanceof CaptureScanFragment) {
				this.currentRunningFragment = STATE_CAPTURE_SCAN;
			} else if (currentFragment instanceof CaptureManualBarcodeFragment) {
				this.currentRunningFragment = STATE_CAPTURE_BARCODE;
			} else if (currentFragment instanceof MealGoalFragment){
				this.currentRunningFragment = STATE_MEAL_GOAL;
			} else {
				this.currentRunningFragment = STATE_NONE;
			}

			JBLog.debug(TAG, "CURRENTRunningFRAG = " + this.currentRunningFragment);
			this.futureRunningFragment = this.currentRunningFragment;
		}
	}

	@Override
	public void onDestroy() {
		// Clears the static lists on every destroy, including a configuration-change recreation,
		// which is why onSaveInstanceState serializes them.
		super.onDestroy();
		JBLog.debug(TAG, "EatFragmentActivity : onDestroy()");

		foodItemArray.clear();
		foodCurrentItemArray.clear();
		localFilePaths.clear();
		eatDetailsFoodItems.clear();
		categoryFoodItems.clear();
		mealPicture = null;
		pendingPicturePath = null;
		place = null;
		currentFragment = null;
		launchIntent = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		JBLog.debug(TAG, "onPause");
		// The image cache is dropped whenever the activity leaves the foreground.
		LruCacheManager.getInstance().clear();
	}

	@Override
	public void onResume() {
		super.onResume();

		JBLog.debug(TAG, "onResume");
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);

		// Requests the current screen again with the stored arguments; the transit methods return
		// early when that fragment exists and is current. A page-view event is saved on every
		// resume.
		showScreen(this.currentRunningFragment, this.storedBundle);
		SystemEvent.getPageViewEvent("food.logger").save();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		JBLog.debug(TAG, "onSaveInstanceState()");
		JBLog.debug(TAG, "foodItemArray size = " + foodItemArray.size());
		JBLog.debug(TAG, "foodCurrentItemArray size = " + foodCurrentItemArray.size());

		StoreEatCollection storeEatCollectionData = new StoreEatCollection();

		// Scans are saved only when both lists have entries; since addFoodScan fills both, any
		// added scan is saved.
		if (foodItemArray.size() > 0 && foodCurrentItemArray.size() > 0) {
			JBLog.debug(TAG, "onSaveInstanceState() Saving");
			storeEatCollectionData.addEatenScans(foodItemArray);
			storeEatCollectionData.addSavedScans(foodCurrentItemArray);
		}

		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);

		// Screen ids travel in the total, offset and limit fields, which onCreate reads back in
		// the same pairing.
		storeEatCollectionData.setTotal(this.previousRunningFragment);
		storeEatCollectionData.setOffset(this.currentRunningFragment);
		storeEatCollectionData.setLimit(this.futureRunningFragment);

		switch(this.currentRunningFragment)
		{
		case STATE_LIBRARY_GALLERY:
		case STATE_SEARCH_VIEW:
		case STATE_CAPTURE_SCAN:
		case STATE_CAPTURE_BARCODE:
		{
			JBLog.debug(TAG, "store the bundle for = " + this.currentRunningFragment);
			// The current fragment's own arguments are stored so onCreate can put them back into
			// storedBundle.
			outState.putBundle("STORED_BUNDLE",  this.currentFragment.getArguments());
		}
		}

		String jsonString = Builder.generateJson(storeEatCollectionData);
		// When no JSON is produced, nothing is stored and onCreate later starts again from the
		// launch intent.
		if (jsonString != null) {
			outState.putString("EatCollectionData", jsonString);
		}
	}

	@Override
    public void onContentChanged() {
        // Applies the default typeface to the whole view tree each time the content view changes.
        WidgetUtil.applyDefaultTypeface(this,
                findViewById(android.R.id.content).getRootView());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		JBLog.debug(TAG, "onCreateOptionsMenu");
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public ArrayList<FoodScanData> getFoodItems()
	{
		if (foodItemArray != null) {
			JBLog.debug(TAG,"retrieving food item array size =" + foodItemArray.size());
		}
		return foodItemArray;
	}

	@Override
	public void addFoodScan(FoodScanData foodItem)
	{
		JBLog.debug(TAG,"Adding food item =" + foodItem.name);

		// The first serving becomes updatedFoodItem, which buildMealFood then sends as it is
		// instead of building a new FoodItem.
		if (foodItem.servings != null
				&& foodItem.servings.items != null
				&& foodItem.servings.items.length > 0) {
			foodItem.updatedFoodItem = foodItem.servings.items[0];
		}

		foodItemArray.add(foodItem);
		foodCurrentItemArray.add(foodItem);
	}

	public int getFoodItemCount()
	{
		return foodItemArray.size();
	}

	@Override
	public void resetFoodScans() {
		JBLog.debug(TAG,"Clear food itmes");
		foodItemArray.clear();
		foodCurrentItemArray.clear();
		categoryFoodItems.clear();
	}

	/**
	 * Static twin of resetFoodScans for code that holds no instance.
	 */
	protected static void clearFoodArrays() {
		JBLog.debug(TAG,"Clear food arrays");
		foodItemArray.clear();
		foodCurrentItemArray.clear();
		categoryFoodItems.clear();
	}

	@Override
	public void commitFoodScans() {
		// The bar stays visible until finishAndReturnHome hides it.
		this.progressBar.setVisibility(View.VISIBLE);

		// buildMealFood also stores the meal in this.food, which the branch below reads for
		// time_created.
		Food meal = buildMealFood();
		UpArrayList<FoodItem> items = meal.getItems();
		if(items != null) {
			JBLog.debug(TAG,"food item size = " + items.size);
		}

		//if the meal was locally created, we just upload it
		//otherwise, update it
		if(meal.xid == null) {
			meal.setLocalXid();
			meal.date = UserEventsSync.getDateForTime(food.time_created);

			String food_type = "meal";
			meal.type = food_type;

			UpArrayList<FoodItem> items1 = meal.getItems();
			for(FoodItem foodItem : items1.items) {
				meal.details.num_foods++;
				meal.details.calcium		+= foodItem.calcium;
				meal.details.calories		+= foodItem.calories;
				meal.details.carbohydrate	+= foodItem.carbohydrate;
				meal.details.cholesterol	+= foodItem.cholesterol;
				meal.details.fat			+= foodItem.fat;
				meal.details.fiber			+= foodItem.fiber;
				meal.details.potassium		+= foodItem.potassium;
				meal.details.protein		+= foodItem.protein;
				meal.details.saturated_fat	+= foodItem.saturated_fat;
				meal.details.sodium			+= foodItem.sodium;
				meal.details.sugar			+= foodItem.sugar;
				meal.details.unsaturated_fat+= foodItem.unsaturated_fat;

			}
			// The meal is created and scored locally first; the upload then uses meal.id and
			// carries the local photos when localFilePaths has entries, and uploadResultListener
			// decides when to finish.
			meal.createNewMeal();
			Score.updateScoreForMeal(meal, false);
			MealRequest.NewMeal request;
			if(localFilePaths.size() > 0) {
				JBLog.debug(TAG, "uploadEatDataToServer() 2 , localFilePath size = " + localFilePaths.size());
				request = new MealRequest.NewMeal(this, meal.id, uploadResultListener, localFilePaths);
			}
			else {
				JBLog.debug(TAG, "uploadEatDataToServer() 2.5");
				request = new MealRequest.NewMeal(this, meal.id, uploadResultListener);
			}
			request.enqueue();
		} else {
			// An existing meal is sent as a partial update with no listener, and the activity
			// finishes without waiting for it.
			JBLog.debug(TAG, "uploadEatDataToServer() 3");
			new MealRequest.MealPartialUpdate(this, meal.id, null).enqueue();
			finishAndReturnHome();
		}
	}

	private void finishAndReturnHome() {
		// Hides the progress bar, empties the scans and the image cache, then finishes.
		this.progressBar.setVisibility(View.GONE);

		resetFoodScans();
		LruCacheManager.getInstance().clear();
		finish();

		// If this activity is the task root, finishing it leaves no activity below it, so the home
		// activity is started.
		if (isTaskRoot()) {
			JBLog.debug(TAG, "Go To Home Fragment");
			Intent i = new Intent(this, HomeFragmentActivity.class);
			startActivity(i);
		}
	}

	@Override
	public ArrayList<FoodScanData> getSelectedFoodScans() {
		if (foodItemArray != null) {
			JBLog.debug(TAG,"retrieving food item array size =" + foodItemArray.size());
		}
		return foodItemArray;
	}

	@Override
	public ArrayList<FoodScanData> getSavedFoodScans() {
		if (foodCurrentItemArray != null) {
			JBLog.debug(TAG,"retrieving food item array size =" + foodCurrentItemArray.size());
		}
		return foodCurrentItemArray;
	}

	/**
	 * Builds a new Food from the stored time, place, picture and foodCurrentItemArray, and
	 * collects the local image paths to upload. The time goes back to seconds, e.g. 1700000000000
	 * ms becomes 1700000000.
	 */
	private Food buildMealFood() {
		JBLog.debug(TAG, "total food item to upload = " + foodCurrentItemArray.size());

		this.food = new Food();
		this.food.time_created = this.timeCreated/1000l;

		// A chosen place supplies coordinates and a name; otherwise the last known location
		// supplies coordinates only, and with neither the fields keep their defaults.
		if (place != null) {
			this.food.place_lat = place.lat;
			this.food.place_lon = place.lon;
			this.food.place_name = place.name;
		}
		else {
			Location currentLocation = LocationUtils.getLastLocation();
			if(currentLocation != null) {
				this.food.place_lat = currentLocation.getLatitude();
				this.food.place_lon = currentLocation.getLongitude();
			}
		}
		this.food.details.accuracy = this.accuracy;

		JBLog.debug(TAG, "time created = " + this.food.time_created);
		JBLog.debugToLogcat(TAG, "latitude = " + this.food.place_lat);
		JBLog.debugToLogcat(TAG, "longitude = " + this.food.place_lon);
		JBLog.debug(TAG, "accuracy = " + this.food.details.accuracy);
		JBLog.debugToLogcat(TAG, "place name = " + this.food.place_name);

		// Sharing comes from EatCollectionFragment's static flag; the time-zone id comes from the
		// device's default calendar.
		this.food.shared = EatCollectionFragment.shareEatEnabled;
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		this.food.details.tz = tz.getID();

		if (this.mealPicture != null) {
			String mPicture = this.mealPicture;
			// A path containing "mod/user" keeps only the part from "/nudge" on, e.g.
			// "a/mod/user/x/nudge/p.jpg" becomes "/nudge/p.jpg"; a path without "/nudge" is left
			// whole.
			if(mPicture.contains("mod/user")){
				int index = mPicture.indexOf("/nudge");

				if(index != -1) {
					mPicture = mPicture.substring(index);
				}
			}

			JBLog.debug(TAG, "meal picture after = " + mPicture);
			this.food.image = mPicture;
		}
		this.food.setItems(new UpArrayList<FoodItem>());
		UpArrayList<FoodItem> foodItemsList = this.food.getItems();
		StringBuilder noteSB = new StringBuilder();

		// Null entries are skipped, but the loop index still counts them. Names are joined into
		// the note, e.g. Eggs, Toast, Juice gives "Eggs and Toast and Juice"; name and title come
		// only from index 0.
		int totalItems = foodCurrentItemArray.size();
		for(int i = 0; i < totalItems; i++) {
			FoodScanData foodItem = foodCurrentItemArray.get(i);

			if (foodItem != null) {
				// create name
				if (i == 0) {
					noteSB.append(foodItem.name);
					this.food.name = foodItem.name;
					this.food.title = foodItem.name;
				} else {
					noteSB.append(" and " + foodItem.name);
				}

				// A scan that has an updatedFoodItem sends that object itself after trimming its
				// image and setting its sub_type and barcode.
				if(foodItem.updatedFoodItem != null) {
					JBLog.debug(TAG, "we have FoodItem");

					if(foodItem.updatedFoodItem.image != null) {
						String imagePath = foodItem.updatedFoodItem.image;

						if(imagePath.contains("mod/user")){
							int index = imagePath.indexOf("/nudge");

							if(index != -1) {
								imagePath = imagePath.substring(index);
								foodItem.updatedFoodItem.image = imagePath;
							}

						}

						JBLog.debug(TAG, "Food Item Image after = " + foodItem.updatedFoodItem.image);
						String picturePath = ActivityUtil.getMealsDataPath(this);

						// An image under the meals data path is a local file, so its path is
						// recorded with the loop index for upload with the meal.
						if(foodItem.updatedFoodItem.image.startsWith(picturePath)) {
							localFilePaths.put(foodItem.updatedFoodItem.image, i);
						}
					}
					if (foodItem.sub_type != null) {
						JBLog.debug(TAG, "sub_type = " + foodItem.sub_type);
						foodItem.updatedFoodItem.sub_type = Integer.valueOf(foodItem.sub_type);
					}
					if (foodItem.updatedFoodItem != null) {
						JBLog.debug(TAG, "updatedFI sub_type = " + foodItem.updatedFoodItem.sub_type);
					}
					// set barcode of the foodItem
					if (foodItem.barcodeString != null && !foodItem.barcodeString.isEmpty()) {
						foodItem.updatedFoodItem.barcode = foodItem.barcodeString;
					}

					foodItemsList.addItem(foodItem.updatedFoodItem);

				} else {
					// Without an updatedFoodItem, a new FoodItem is built from the scan's image,
					// category, name and sub_type; its image gets the same trimming and local-file
					// check.
					FoodItem newFoodItem = new FoodItem();

					if (foodItem.image != null && foodItem.image.contains("mod/user")) {
						int index = foodItem.image.indexOf("/nudge");
						if (index != -1) {
							foodItem.image = foodItem.image.substring(index);
						}
					}

					if(foodItem.image != null) {
						String picturePath = ActivityUtil.getMealsDataPath(this);

						if(foodItem.image.startsWith(picturePath)) {
							localFilePaths.put(foodItem.image, i);
						}
					}

					newFoodItem.image = foodItem.image;
					newFoodItem.category_xid = foodItem.category_xid;
					newFoodItem.name = foodItem.name;
					if (foodItem.sub_type != null) {
						JBLog.debug(TAG, "sub_type = " + foodItem.sub_type);
						newFoodItem.sub_type = Integer.valueOf(foodItem.sub_type);
					}
					if (foodItem.updatedFoodItem != null) {
						JBLog.debug(TAG, "updatedFI sub_type = " + foodItem.updatedFoodItem.sub_type);
					}
					foodItemsList.addItem(newFoodItem);
				}

				// Each non-null type overwrites the last, so the last typed scan decides
				// food.type.
				if(foodItem.type != null) {
					this.food.type = foodItem.type;
				}
			}
		}

		this.food.note = noteSB.toString();
		JBLog.debug(TAG, "type = " + this.food.type);
		JBLog.debug(TAG, "note = " + this.food.note);
		JBLog.debug(TAG, "name = " + this.food.name);

		return this.food;
	}

	private void transitToEatCollection() {
		JBLog.debug(TAG, "transitToEatCollection");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		// Reuses the tagged collection fragment; a fresh one gets its start state as arguments.
		EatCollectionFragment collectionFragment = (EatCollectionFragment)
				getFragmentManager().findFragmentByTag("EAT_COLLECTION_FRAGMENT");

		Boolean isFoodReviewActivity = false;

		if (collectionFragment == null) {
			JBLog.debug(TAG, "transitToEatCollection fresh");
			collectionFragment = new EatCollectionFragment();

			// Used when the EatCollectionFragment is created
			Bundle bundle = new Bundle();

			// The pending picture is handed over once and then cleared.
			if (pendingPicturePath != null) {
				bundle.putString("foodPic", pendingPicturePath);
				pendingPicturePath = null;
			}

			if (launchIntent != null) {

				//check if current activity is FoodReviewActivity
				isFoodReviewActivity = launchIntent.getBooleanExtra("GO_TO_EAT_COLLECTION", false);

				// A launch for food review adds the review flag, a non-empty location name and a
				// positive time.
				if(isFoodReviewActivity) {
					bundle.putBoolean("FOOD_REVIEW_ACTIVITY", true);

					String locationName = launchIntent.getStringExtra("location_name");
					if(locationName != null && locationName.length() > 0) {
						bundle.putString("location_name", locationName);
					}
					if(timeCreated > 0) {
						bundle.putLong("time_created", timeCreated);
					}
				}
			}

			collectionFragment.setArguments(bundle);
		} else {
			JBLog.debug(TAG, "transitToEatCollection already exists");
			if (pendingPicturePath != null) {
				Boolean fromGallery = false;

				// fromGallery is true only when the return screen is STATE_FIRST (1).
				if(previousRunningFragment == STATE_FIRST) {
					fromGallery = true;
				}

				collectionFragment.setMealImage(pendingPicturePath, fromGallery);
				pendingPicturePath = null;
			}

			// The picture is delivered before this check, so an already-running collection still
			// receives it.
			if (this.currentRunningFragment == STATE_EAT_COLLECTION) {
				JBLog.debug(TAG, "EAT_COLLECTION_ALREADY_RUNNING");
				return;
			}
		}

		// No back-stack entry is added here, unlike the other transitions.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, collectionFragment, "EAT_COLLECTION_FRAGMENT");
		// A library laid over it ("+ Add another food") leaves it added: made again, it lists the foods and takes its title.
		ft.detach(collectionFragment).attach(collectionFragment);
		ft.commit();
	}

	private void transitToEatDetailsCollection(int position) {
		JBLog.debug(TAG, "transitToEatDetailsCollection");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		EatItemDetailsCollectionFragment detailsCollectionFragment = (EatItemDetailsCollectionFragment)
				getFragmentManager().findFragmentByTag("EAT_ITEM_DETAILS_COLLECTION_FRAGMENT");

		Boolean isFoodReviewActivity = false;

		if (detailsCollectionFragment == null) {
			JBLog.debug(TAG, "transitToEatItemDetailsCollection fresh");
			detailsCollectionFragment = new EatItemDetailsCollectionFragment();

			// The details fragment starts at detailsIndex (set through setToolbarMode) and learns
			// whether a search query must come first.
			Bundle bundle = new Bundle();
			bundle.putInt("index", position);
			bundle.putBoolean("Search_query_required", searchQueryRequired);

			if (launchIntent != null) {
				isFoodReviewActivity = launchIntent.getBooleanExtra("GO_TO_EAT_DETAILS_COLLECTION", false);
				if (isFoodReviewActivity) {
					bundle.putBoolean("FOOD_REVIEW_ACTIVITY", true);
				}
			}

			detailsCollectionFragment.setArguments(bundle);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.eat_fragment_container, detailsCollectionFragment, "EAT_ITEM_DETAILS_COLLECTION_FRAGMENT");

			// For a review launch no back-stack entry is added; otherwise the entry is named
			// "EAT_COLLECTION_FRAGMENT".
			if (!isFoodReviewActivity) {
				ft.addToBackStack("EAT_COLLECTION_FRAGMENT");
			}
			ft.commit();

		} else {
			JBLog.debug(TAG, "transitToEatItemDetailsCollection already exists");

			// An existing details fragment gets the pending picture handed over directly.
			if (pendingPicturePath != null) {
				detailsCollectionFragment.setMealImage(pendingPicturePath);
				pendingPicturePath = null;
			}

			if (this.currentRunningFragment == STATE_ITEM_DETAILS
					|| this.futureRunningFragment == STATE_ITEM_DETAILS) {
				JBLog.debug(TAG, "EAT_ITEM_DETAILS_COLLECTION_FRAGMENT_ALREADY_RUNNING");
				return;
			} else {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.eat_fragment_container, detailsCollectionFragment, "EAT_ITEM_DETAILS_COLLECTION_FRAGMENT");
				ft.commit();
			}
		}
    }

	/**
	 * replace current fragment with search fragment.
	 * @param bundle arguments for the search fragment
	 */
	private void transitToSearchView(Bundle bundle) {
		JBLog.debug(TAG, "transitToSearchViewFragment");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		EatSearchViewFragment searchViewFrag = (EatSearchViewFragment)
				getFragmentManager().findFragmentByTag("EAT_SEARCH_VIEW_FRAGMENT");

		if (searchViewFrag == null) {
			JBLog.debug(TAG, "search Fragment is null, create it!");
			searchViewFrag = new EatSearchViewFragment();
		} else {
			if (this.currentRunningFragment == STATE_SEARCH_VIEW) {
				JBLog.debug(TAG, "EAT_SEARCH_VIEW_FRAGMENT ALREADY RUNNING");
				return;
			}
		}

		// Arguments are set on both a new and a reused search fragment.
		searchViewFrag.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, searchViewFrag, "EAT_SEARCH_VIEW_FRAGMENT");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void transitToManualNutritionEntry(Bundle bundle) {
		JBLog.debug(TAG, "transitToManualNutritionEntryFragment()");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		EatManualNutritionEntryFragment nutritionFragment = (EatManualNutritionEntryFragment)
				getFragmentManager().findFragmentByTag("EAT_MANUAL_NUTRITION_ENTRY_FRAGMENT");
		if (nutritionFragment == null) {
			// Arguments reach only a new fragment; a reused one keeps its earlier ones.
			nutritionFragment = new EatManualNutritionEntryFragment();
			nutritionFragment.setArguments(bundle);
		} else {
			if (this.currentRunningFragment == STATE_MANUAL_NUTRITION) {
				JBLog.debug(TAG, "EAT_MANUAL_NUTRITION_ENTRY_FRAGMENT");
				return;
			}
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, nutritionFragment, "EAT_MANUAL_NUTRITION_ENTRY_FRAGMENT");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void transitToLibraryGallery(Bundle bundle) {
		JBLog.debug(TAG, "transitToLibraryGalleryFragment()");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		EatLibraryGalleryFragment libraryFrag = (EatLibraryGalleryFragment)
				getFragmentManager().findFragmentByTag("EAT_LIBRARY_GALLERY_FRAGMENT");

		if (libraryFrag == null) {
			JBLog.debug(TAG, "EAT_LIBRARY_GALLERY_FRAGMENT fresh");
			libraryFrag = new EatLibraryGalleryFragment();
			// Arguments reach only a new gallery fragment.
			libraryFrag.setArguments(bundle);
		} else {
			if (this.currentRunningFragment == STATE_LIBRARY_GALLERY) {
				JBLog.debug(TAG, "EAT_LIBRARY_GALLERY_FRAGMENT already running");
				return;
			}
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, libraryFrag, "EAT_LIBRARY_GALLERY_FRAGMENT");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void transitToCaptureScan(Bundle bundle) {
		JBLog.debug(TAG, "transitToCaptureScanFragment()");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		CaptureScanFragment scanFrag = (CaptureScanFragment)
				getFragmentManager().findFragmentByTag("EAT_CAPTURE_SCAN_FRAGMENT");

		if (scanFrag == null) {
			JBLog.debug(TAG, "scan Fragment is null, create it!");
			scanFrag = new CaptureScanFragment();
		} else if (this.currentRunningFragment == STATE_CAPTURE_SCAN) {
			JBLog.debug(TAG, "EAT_CAPTURE_SCAN_FRAGMENT currently running");
			return;
		}

		// Arguments are set on both a new and a reused scan fragment.
		scanFrag.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, scanFrag, "EAT_CAPTURE_SCAN_FRAGMENT");
		ft.addToBackStack(null);
		ft.commit();
	}

	private void transitToCaptureBarcode(Bundle bundle) {
		JBLog.debug(TAG, "transitToCaptureManualBarcodeFragment()");
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		CaptureManualBarcodeFragment manualBarcodeFrag = (CaptureManualBarcodeFragment)
				getFragmentManager().findFragmentByTag("CAPTURE_MANUAL_BARCODE_FRAGMENT");

		// The barcode fragment is given no arguments.
		if (manualBarcodeFrag == null) {
			manualBarcodeFrag = new CaptureManualBarcodeFragment();
		} else if (this.currentRunningFragment == STATE_CAPTURE_BARCODE) {
			JBLog.debug(TAG, "EAT_CAPTURE_MANUAL_BARCODE_FRAGMENT currently running");
			return;
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.eat_fragment_container, manualBarcodeFrag, "CAPTURE_MANUAL_BARCODE_FRAGMENT");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void saveFoodScanAt(int resultCode, FoodScanData foodItem, int index) {
		// Forwards to the collection fragment with a fixed RESULT_OK, whatever resultCode is
		// passed; nothing is forwarded when no fragment has the tag.
		EatCollectionFragment collectionFragment = (EatCollectionFragment)
				getFragmentManager().findFragmentByTag("EAT_COLLECTION_FRAGMENT");

		if (collectionFragment == null) {
			JBLog.debug(TAG, "eatDetailsCollectionResultOK() fresh");
			collectionFragment = new EatCollectionFragment();
		} else {
			JBLog.debug(TAG, "eatDetailsCollectionResultOK()");
			collectionFragment.onEatItemDetailsResultOk(Activity.RESULT_OK, foodItem, index);
		}
	}

	@Override
	public void updateFoodScanAt(int resultCode, FoodScanData foodItem, int index) {
		// Forwards with a fixed RESULT_CANCELED, and only when the tagged collection fragment
		// exists.
		EatCollectionFragment collectionFragment = (EatCollectionFragment)
				getFragmentManager().findFragmentByTag("EAT_COLLECTION_FRAGMENT");

		if (collectionFragment == null) {
			JBLog.debug(TAG, "eatDetailsCollectionResultCANCEL() fresh");
			collectionFragment = new EatCollectionFragment();
		} else {
			JBLog.debug(TAG, "eatDetailsCollectionResultCANCEL()");
			collectionFragment.onEatItemDetailsResultCancel(Activity.RESULT_CANCELED, foodItem, index);
		}
	}

	@Override
	public void setToolbarMode(int type) {
		// The value becomes detailsIndex, which showScreen(STATE_ITEM_DETAILS) passes on when it
		// creates the details fragment.
		detailsIndex = type;
	}

	@Override
	public void loadFoodById(long timeCreated) {
		// Stored as given; the rest of the class treats timeCreated as milliseconds.
		this.timeCreated  = timeCreated;
	}

	public long getTimeCreated() {
		return this.timeCreated;
	}

	@Override
	public void addToDraft(FoodScanData foodItem) {
		JBLog.debug(TAG, "Adding eat item details food item =" + foodItem.name);

		// Same serving rule as addFoodScan, but the scan goes only to eatDetailsFoodItems.
		if (foodItem.servings != null
				&& foodItem.servings.items != null
				&& foodItem.servings.items.length > 0) {
			JBLog.debug(TAG, "Adding eat item details updatedFoodItem");
			foodItem.updatedFoodItem = foodItem.servings.items[0];
		}

		eatDetailsFoodItems.add(foodItem);
	}

	@Override
	public ArrayList<FoodScanData> getRecentFoodScans() {
		return eatDetailsFoodItems;
	}

	@Override
	public void clearSearch()
	{
		eatDetailsFoodItems.clear();
	}

	@Override
	public List<CategoryFoodItem> getSearchResults() {
		return categoryFoodItems;
	}

	@Override
	public void setSearchResults(List<CategoryFoodItem> list) {
		// Replaces the shared static list for every instance.
		this.categoryFoodItems = list;
	}

	@Override
	public void showSearch(String searchImage) {
		JBLog.debug(TAG,"setting meal picture = " + searchImage);
		mealPicture = searchImage;
	}

	public static String getMealPicture() {
		return mealPicture;
	}

	public void setNote (String note) {
		this.note = note;
	}

	public String getNote() {
		return this.note;
	}

	@Override
	public void setPlace(Place place) {
		this.place = place;
	}

	@Override
	public Place getPlace() {
		return this.place;
	}

	@Override
	public void setMealType(int mealType) {
		// The value is stored as accuracy; see that field for where it goes.
		this.accuracy = mealType;
	}

	private void onImagePicked(String filePath) {
		JBLog.debug(TAG, "setImageCropFilePath() = " + filePath);
		JBLog.debug(TAG, "mPreviousRunningFrag = " + this.previousRunningFragment);
		JBLog.debug(TAG, "mFutureRunningFrag = " + this.futureRunningFragment);
		JBLog.debug(TAG, "mCurrentRunningFrag = " + this.currentRunningFragment);

		// With the library gallery as the return screen, the photo becomes a new named scan with
		// its own FoodItem, so no search query is needed before showing the collection.
		if(previousRunningFragment == STATE_LIBRARY_GALLERY) {
			FoodScanData foodScanData = new FoodScanData();
			foodScanData.image = filePath;

			foodScanData.name= getResources().getString(R.string.eat_photo_food_name);

			// do not wait for search query required
			searchQueryRequired = false;

			FoodItem foodItem = new FoodItem();
			foodItem.name = foodScanData.name;
			foodItem.image = foodScanData.image;

			foodScanData.updatedFoodItem = foodItem;

			addFoodScan(foodScanData);
			showScreen(STATE_EAT_COLLECTION, null);
		}

		// Set after the block above, so in the library case the path stays pending for the next
		// collection or details transition.
		this.pendingPicturePath = filePath;

		// From the collection or details screen, the transition hands the pending path to that
		// fragment.
		if (previousRunningFragment == STATE_EAT_COLLECTION) {
			showScreen(STATE_EAT_COLLECTION, null);
		} else if (previousRunningFragment == STATE_ITEM_DETAILS) {
			showScreen(STATE_ITEM_DETAILS, null);
		}
	}

	@Override
	public void saveFoodScan(int resultCode, FoodScanData foodScan) {
		JBLog.debug(TAG, "sendResultToFoodReviewActivity()");

		// RESULT_OK stores the scan with the application under "UpdatedFoodScanData" before
		// setting the result; other codes set no result. The scans and cache are always cleared
		// and the activity finishes.
		Intent intent = new Intent();
		if (resultCode == Activity.RESULT_OK) {
			ArmstrongApplication.getInstance().stashValue("UpdatedFoodScanData", foodScan);
			setResult(Activity.RESULT_OK, intent);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			setResult(Activity.RESULT_CANCELED, intent);
		}

		resetFoodScans();
		LruCacheManager.getInstance().clear();
		finish();
	}

	@Override
	public void updateFoodScan(int resultCode, FoodScanData foodScan) {
		Intent intent = new Intent();

		// On RESULT_OK the current list is stored with the application and the place, accuracy and
		// time go back as extras; only a cancel resets the scans.
		if (resultCode == Activity.RESULT_OK) {
			JBLog.debug(TAG, "result ok");
			JBLog.debug(TAG, "Updated Item Array Size = " + EatFragmentActivity.foodCurrentItemArray.size());

			ArmstrongApplication.getInstance().stashValue("CurrentFoodItemArray", EatFragmentActivity.foodCurrentItemArray);

			Place place = getPlace();
			if (place != null) {
				intent.putExtra("location_name", place.name);
				intent.putExtra("latitude", place.lat);
				intent.putExtra("longitude", place.lon);
				intent.putExtra("accuracy", this.accuracy);
			}
			// Converted back to seconds; when timeCreated is 0 this is 0.
			intent.putExtra("time_created",  timeCreated/1000l);

			setResult(Activity.RESULT_OK, intent);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			JBLog.debug(TAG, "result canceled");
			setResult(Activity.RESULT_CANCELED, intent);
			resetFoodScans();
		}

		// Both outcomes clear the image cache and finish.
		LruCacheManager.getInstance().clear();
		finish();
	}

	@Override
	public void setLoading(boolean loading) {
		// Passes the flag to the details fragment's setManualNutritionEntry when that fragment is
		// found.
		EatItemDetailsCollectionFragment detailsCollectionFragment = (EatItemDetailsCollectionFragment)
				getFragmentManager().findFragmentByTag("EAT_ITEM_DETAILS_COLLECTION_FRAGMENT");

		if (detailsCollectionFragment == null) {
			JBLog.debug(TAG, "isManualNutritionEntry() should not come here");
		} else {
			JBLog.debug(TAG, "isManualNutritionEntry()");
			detailsCollectionFragment.setManualNutritionEntry(loading);
		}
	}

	public void exitCaptureScanFragment() {
		// Asks the scan fragment to drop its scanned items.
		CaptureScanFragment scanFragment = (CaptureScanFragment)
				getFragmentManager().findFragmentByTag("EAT_CAPTURE_SCAN_FRAGMENT");

		if (scanFragment == null) {
			JBLog.debug(TAG, "exitCaptureScanFragment() should not come here");
		} else {
			scanFragment.discardScannedItems();
		}
	}

	@Override
	public void setTitle(String upc) {
		// The string is handed to the scan fragment as a manually entered barcode.
		CaptureScanFragment scanFragment = (CaptureScanFragment)
				getFragmentManager().findFragmentByTag("EAT_CAPTURE_SCAN_FRAGMENT");

		if (scanFragment == null) {
			JBLog.debug(TAG, "exitCaptureScanFragment() should not come here");
		} else {
			scanFragment.onManualBarcodeEntered(upc);
		}
	}

	@Override
	public void removeFoodScan(FoodScanData foodScan) {
		// The scan is handed to the scan fragment as a manually entered meal.
		CaptureScanFragment captureScanFragment = (CaptureScanFragment)
				getFragmentManager().findFragmentByTag("EAT_CAPTURE_SCAN_FRAGMENT");

		if (captureScanFragment == null) {
			JBLog.debug(TAG, "setBarcodeMeal() should not come here");
		} else {
			captureScanFragment.onManualMealEntered(foodScan);
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass is never called: the location screen pops the back stack, other screens
		// handle Back themselves, and with no current fragment or another type Back does nothing.
		JBLog.debug(TAG, "onBackPressed");

		if (currentFragment != null) {
			if (currentFragment instanceof EatLocationFragment) {
				JBLog.debug(TAG, "onBackPressed : EatLocationFragment");
				getFragmentManager().popBackStackImmediate();
			} else if (currentFragment instanceof EatLibraryGalleryFragment) {
				JBLog.debug(TAG, "onBackPressed : EatLibraryGalleryFragment");
				((EatLibraryGalleryFragment) currentFragment).goBack();
			}  else if (currentFragment instanceof EatCollectionFragment) {
				JBLog.debug(TAG, "onBackPressed : EatCollectionFragment");
				((EatCollectionFragment) currentFragment).showExitConfirmation();
			} else if (currentFragment instanceof EatSearchViewFragment) {
				((EatSearchViewFragment) currentFragment).goBack();
			} else if (currentFragment instanceof EatItemDetailsCollectionFragment) {
				((EatItemDetailsCollectionFragment) currentFragment).onHomeClicked();
			} else if (currentFragment instanceof CaptureManualBarcodeFragment) {
				((CaptureManualBarcodeFragment) currentFragment).cancelEntry();
			} else if (currentFragment instanceof CaptureScanFragment) {
				((CaptureScanFragment) currentFragment).goBack();
			} else if (currentFragment instanceof EatManualNutritionEntryFragment) {
				((EatManualNutritionEntryFragment) currentFragment).goBack();
			}
		}
	}
}
