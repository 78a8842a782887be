/*
 * Shows a food library screen with two grids, the user's own library items and popular items, both
 * filled from one picks request that runs on every resume. Each item is sorted into one grid by
 * its section_type. Both grids share one next-page link, and scrolling near the end of either grid
 * fetches the next page and appends it. Tapping an item either builds a scan record locally or
 * asks the server for its details. The record then goes to the hosting activity through
 * FoodItemListener, and the collection screen is shown. The host activity must implement
 * FoodItemListener, which onAttach enforces.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.CategoryFoodItemSelectionRequest;
import com.pridarix.up.api.FoodCategoryRequests.CategoryFoodItemsRequest;
import com.pridarix.up.api.FoodCategoryRequests.MyPicksRequest;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.FoodCategory.FoodItems;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.ui.ExpandableHeightGridView;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class EatLibraryGalleryFragment extends UpFragment {

	private final static String LOG_TAG = "armstrong.eat.EatLibraryGalleryFragment";

	/**
	 * TAB_DIARY is passed to setActiveTab before every screen switch made from this fragment.
	 */
	protected static final int TAB_LIBRARY = 1;
	protected static final int TAB_DIARY = 2;

	/**
	 * Inflated once and kept until onDestroy, which sets it to null; each result handler checks it
	 * for null and drops results that arrive after that.
	 */
	View rootView;
	
	ExpandableHeightGridView myLibraryGrid;
	ExpandableHeightGridView popularGrid;

	/**
	 * Holds the totalItemCount at which each grid last asked for a page, so scrolling at the same
	 * list length does not send the same request twice.
	 */
	int myLibraryItemCount;
	int popularItemCount = 0;

	/**
	 * Holds items from every page received, while the next two lists split those same items by
	 * section_type; the adapters are built on the two split lists.
	 */
	private ArrayList<CategoryFoodItem> allFoodItems = new ArrayList<CategoryFoodItem>();
	private ArrayList<CategoryFoodItem> myLibraryItems = new ArrayList<CategoryFoodItem>();
	private ArrayList<CategoryFoodItem> popularItems = new ArrayList<CategoryFoodItem>();

	View headerView = null;
	/**
	 * Holds a single pagination cursor for both grids, taken from result.links.next; null or empty
	 * means there is no further page to fetch.
	 */
	private String nextPageLink;

	/**
	 * The request fields are kept so a newer request can cancel the older one, and so
	 * onDestroyView can cancel any still pending.
	 */
	private CategoryFoodItemSelectionRequest selectionRequest;
	private FetchCategoryFoodItemResult picksResultHandler;
	private FetchCategoryFoodItemSelectionResult selectionResultHandler;
	private CategoryFoodItemsRequest itemsRequest;

	private FoodItemListener foodItemListener;
	private UserPreference userPreference;

	LibraryGalleryImageAdapter myLibraryAdapter;
	LibraryGalleryImageAdapter popularAdapter;

	/**
	 * When a listener is set, goBack hands RESULT_OK to it instead of popping the fragment back
	 * stack.
	 */
	public interface EatFragmentActivityResultListener {
		public void onBackRequested(int result);
	}

	private EatFragmentActivityResultListener activityResultListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JBLog.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Without this call the framework would not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		JBLog.debug(LOG_TAG, "onCreateView");
		
		// Reuses the earlier view when the view is recreated, for example on return from the back
		// stack, so grids already bound keep their adapters.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.eat_library_gallery, container, false);
		}

		headerView = rootView.findViewById(R.id.gallery_header);
		WidgetUtil.applyDefaultTypeface(this.getActivity(), headerView);
		
		picksResultHandler = new FetchCategoryFoodItemResult();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		JBLog.debug(LOG_TAG, "onResume()");

		getUpActivity().setActionBarTitleRes(R.string.eat_library_title);

		// foodItemListener was set in onAttach; this tells the host activity which fragment is
		// current.
		foodItemListener.setCurrentFragment(this);
		
		// Runs on every resume, so the grids are rebuilt from fresh data after returning from
		// another screen.
		loadMyPicks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JBLog.debug(LOG_TAG, "onDestroy");
		// Once this is null, any handler callback that arrives late returns without touching views
		// or lists.
		rootView = null;
		
		if (allFoodItems != null) {
			allFoodItems.clear();
			allFoodItems = null;
		}
		if (myLibraryItems != null) {
			myLibraryItems.clear();
			myLibraryItems = null;
		}
		if (popularItems != null) {
			popularItems.clear();
			popularItems = null;
		}

		selectionRequest = null;
		picksResultHandler = null;
		selectionResultHandler = null;
		itemsRequest = null;
		foodItemListener = null;
		
		myLibraryGrid = null;
		popularGrid = null;
		myLibraryAdapter = null;
		popularAdapter = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		JBLog.debug(LOG_TAG, "onDestroyView");
		
		// Cancels page and selection requests still in flight so their results are not applied to
		// a view that is gone.
		if(itemsRequest != null) {
			itemsRequest.cancel();
			itemsRequest = null;
		}
		
		if(selectionRequest != null) {
			selectionRequest.cancel();
			selectionRequest = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		JBLog.debug(LOG_TAG, "onCreateOptionsMenu");
		
		inflater.inflate(R.menu.eat_library_menu, menu);
		ArmstrongApplication app = ArmstrongApplication.getInstance();
		// The barcode action needs a camera, so it is disabled on devices without one.
		if(!app.hasCamera()) {
			MenuItem item = menu.findItem(R.id.action_barcode);
			item.setEnabled(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JBLog.debug(LOG_TAG, "onAttach()");
		try {
			// The host must implement FoodItemListener; otherwise a ClassCastException is rethrown
			// with a clearer message.
			foodItemListener = (FoodItemListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FoodItemListener");
		}
	}

	public void goBack() {
		if(activityResultListener != null) {
			JBLog.debug(LOG_TAG, "EatFragment Go Back to EatFragmentActivity");
			activityResultListener.onBackRequested(Activity.RESULT_OK);
		} else {
			// Reads the count before popping. With a count of 1 the pop returns to the previous
			// fragment. With a count of 0 there is nothing to pop, so the home activity is
			// started.
			int totalFragments = getUpActivity().getFragmentManager().getBackStackEntryCount();
			JBLog.debug(LOG_TAG, "popBackStack : totalFragments = " + totalFragments);
			((EatFragmentActivity)foodItemListener).getFragmentManager().popBackStack();
			if(totalFragments == 0) {
				Intent intent = new Intent(getActivity(), HomeFragmentActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		// Runs only when the barcode_search feature is enabled, otherwise the disabled dialog is
		// shown. It passes MOVE_TO = STATE_EAT_COLLECTION in the bundle to the scan screen.
		case R.id.action_barcode: // barcode
			JBLog.debug(LOG_TAG, "barcode icon touched");
			if (Features.getFeatures().isEnabled("barcode_search")) {
				foodItemListener.setActiveTab(TAB_DIARY);
				Bundle bundleFB = new Bundle();
		        bundleFB.putInt("MOVE_TO", EatFragmentActivity.STATE_EAT_COLLECTION);
		        foodItemListener.showScreen(EatFragmentActivity.STATE_CAPTURE_SCAN, bundleFB);
			} else {
				Features.showDisabledDialog(getActivity());
			}
			break;
		// Does the same as the barcode action, gated by up_search, and opens the search view.
		case R.id.action_search: // up Search
			JBLog.debug(LOG_TAG, "type icon touched");
			if (Features.getFeatures().isEnabled("up_search")) {
				foodItemListener.setActiveTab(TAB_DIARY);
				Bundle bundleFT = new Bundle();
		        bundleFT.putInt("MOVE_TO", EatFragmentActivity.STATE_EAT_COLLECTION);
				foodItemListener.showScreen(EatFragmentActivity.STATE_SEARCH_VIEW, bundleFT);
			} else {
				Features.showDisabledDialog(getActivity());
			}
			break;
		// The gallery and camera actions check no feature flag and pass a null bundle.
		case R.id.action_gallery: // Gallery
			JBLog.debug(LOG_TAG, "type gallery_picture selected");
			foodItemListener.setActiveTab(TAB_DIARY);
			foodItemListener.showScreen(EatFragmentActivity.STATE_LIBRARY_PICTURE, null);
			break;

		case R.id.action_camera: //Camera
			JBLog.debug(LOG_TAG, "type camera_picture selected");
			foodItemListener.setActiveTab(TAB_DIARY);
			foodItemListener.showScreen(EatFragmentActivity.STATE_TAKE_PICTURE, null);
			break;
		}
		JBLog.debug(LOG_TAG, "onOptionsItemSelected");
		// Every item, handled above or not, still goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * send network request for myPicks
	 */
	private void loadMyPicks() {
		// Cancels any pending next-page request so an old page cannot append to lists that the
		// picks result is about to rebuild; the picks request itself is not stored in a field.
		if(itemsRequest != null) {
			itemsRequest.cancel();
		}
		// The result arrives in picksResultHandler, which rebuilds both lists and grids.
		MyPicksRequest request = new MyPicksRequest(getActivity(), picksResultHandler);
		request.enqueue();
	}

	private AbsListView.OnScrollListener myLibraryScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        	if(myLibraryGrid == null || myLibraryGrid.getAdapter() == null)
                return;

            // Fires when the last visible item is within 4 of the end and the length has changed
            // since the last trigger. Example: total 20, first 12, visible 6 gives 18 ≥ 16, and 20
            // differs from the stored 0, so 20 is stored and the next page is requested. Later
            // scrolls at 20 items do nothing until a page grows the list.
            if(firstVisibleItem + visibleItemCount >= totalItemCount - 4 && totalItemCount != myLibraryItemCount) {
            	JBLog.debug(LOG_TAG, "onListEnd, extending list, totalItems =" + totalItemCount);
            	myLibraryItemCount = totalItemCount;
            	if(nextPageLink != null && nextPageLink.length() > 0) {
                	requestCategoryFoodItems(nextPageLink);
            	}
            }
        }
    };
    
    /**
     * Works like the library listener but keeps its own counter; it still reads the shared
     * nextPageLink.
     */
    private AbsListView.OnScrollListener popularScrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	
        	if(popularGrid == null || popularGrid.getAdapter() == null)
                return;

            if(firstVisibleItem + visibleItemCount >= totalItemCount - 4 && totalItemCount != popularItemCount) {
            	JBLog.debug(LOG_TAG, "onListEnd, extending list, totalItems =" + totalItemCount);
            	popularItemCount = totalItemCount;
            	if(nextPageLink != null && nextPageLink.length() > 0) {
                	requestCategoryFoodItems(nextPageLink);
            	}
            }
        }
    };
    
	/**
	 * Creates each grid's adapter only on the first call, over the list passed in; later calls
	 * just notify it. Click and scroll listeners are set again on every call, replacing the
	 * earlier ones.
	 */
	private void bindGridView(ArrayList<CategoryFoodItem> categoryFoodItems, ExpandableHeightGridView gridView, AbsListView.OnScrollListener scrollListener, boolean isLibraryRequest, boolean isMyLibrary) {
    	//On success and/or success w/ more items, update the UI via the adapter
		JBLog.debug(LOG_TAG, "categoryFoodItemArray, category food array size = " + categoryFoodItems.size());
    	
		if(isMyLibrary) {
	    	if(myLibraryAdapter == null) {
		    	myLibraryAdapter = new LibraryGalleryImageAdapter(getActivity(), categoryFoodItems, isLibraryRequest);
		    	gridView.setAdapter(myLibraryAdapter);
		    }
	    	myLibraryAdapter.notifyDataSetChanged();
		} else {
			if(popularAdapter == null) {
		    	popularAdapter = new LibraryGalleryImageAdapter(getActivity(), categoryFoodItems, isLibraryRequest);
		    	gridView.setAdapter(popularAdapter);
		    }
	    	popularAdapter.notifyDataSetChanged();
		}
    	
    	//setup Gridview	    	
    	gridView.setExpanded(true);
    	
    	if(isMyLibrary) {
	    	//set up onclick listener
			gridView.setOnItemClickListener( new MyLibraryGridViewClickListener());
    	} else {
    		gridView.setOnItemClickListener( new PopularGridViewClickListener());
    	}
		
        //set up endless scroller listener to re-fetch more data when necessary
		gridView.setOnScrollListener(scrollListener);
	}
	
    


	public class MyLibraryGridViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			JBLog.debug(LOG_TAG, "position = " + position );
			// The position indexes myLibraryItems, the list the library adapter was built on.
			CategoryFoodItem clickItem = myLibraryItems.get(position);	
			String foodXID = clickItem.food_xid;
			JBLog.debug(LOG_TAG, "foodXID = " + foodXID );
			// A missing, empty or literal "null" id means there is nothing to look up. The record
			// is built from the library item with no network call, and a name is filled from
			// resources when blank.
			if (foodXID == null || foodXID.equals("") || foodXID.equals("null")) {
				// No food XID, just make up one
				FoodScanData scanData = new FoodScanData();
				scanData.brand = clickItem.brand;
				scanData.image = clickItem.image;
				scanData.name = clickItem.name;
				scanData.type = clickItem.type;
				scanData.category_xid = clickItem.category_xid;
				JBLog.debug(LOG_TAG, "foodXID is null, name = " + scanData.name);
				JBLog.debug(LOG_TAG, "foodXID is null, image = " + scanData.image);
				FoodItem foodItem = new FoodItem();
				if (scanData.name == null || scanData.name.equals("")) {
					scanData.name = getResources().getString(R.string.default_food_name);
				}
				foodItem.name = scanData.name;
				foodItem.image = clickItem.image;
				foodItem.category_xid = clickItem.category_xid;
				scanData.updatedFoodItem = foodItem;
				foodItemListener.addFoodScan(scanData);				
				// Pops this fragment first, then switches to the diary tab and shows the
				// collection screen with the new scan.
				getUpActivity().getFragmentManager().popBackStack();
				//forward to add food screen
				foodItemListener.setActiveTab(TAB_DIARY);
				foodItemListener.showScreen(EatFragmentActivity.STATE_EAT_COLLECTION, null);
				return;
			}
			JBLog.debug(LOG_TAG, "foodXID value is = " + foodXID);		
			// A fresh handler is made for each click before the selection request is sent.
			selectionResultHandler = new FetchCategoryFoodItemSelectionResult();

			requestFoodItemSelection(clickItem);
		}
	}

	public class PopularGridViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			JBLog.debug(LOG_TAG, "position = " + position );
			// Mirrors the library click handler, but reads from popularItems by position.
			CategoryFoodItem clickItem = popularItems.get(position);	
			String foodXID = clickItem.food_xid;
			JBLog.debug(LOG_TAG, "foodXID = " + foodXID );
			if (foodXID == null || foodXID.equals("") || foodXID.equals("null")) {
				// No food XID, just make up one
				FoodScanData scanData = new FoodScanData();
				scanData.brand = clickItem.brand;
				scanData.image = clickItem.image;
				scanData.name = clickItem.name;
				scanData.type = clickItem.type;
				scanData.category_xid = clickItem.category_xid;
				JBLog.debug(LOG_TAG, "foodXID is null, name = " + scanData.name);
				JBLog.debug(LOG_TAG, "foodXID is null, image = " + scanData.image);
				FoodItem foodItem = new FoodItem();
				if (scanData.name == null || scanData.name.equals("")) {
					scanData.name = getResources().getString(R.string.default_food_name);
				}
				foodItem.name = scanData.name;
				foodItem.image = clickItem.image;
				foodItem.category_xid = clickItem.category_xid;
				scanData.updatedFoodItem = foodItem;
				foodItemListener.addFoodScan(scanData);				
				getUpActivity().getFragmentManager().popBackStack();
				//forward to add food screen
				foodItemListener.setActiveTab(TAB_DIARY);
				foodItemListener.showScreen(EatFragmentActivity.STATE_EAT_COLLECTION, null);
				return;
			}
			JBLog.debug(LOG_TAG, "foodXID value is = " + foodXID);		
			selectionResultHandler = new FetchCategoryFoodItemSelectionResult();

			requestFoodItemSelection(clickItem);
		}
	}

	/**
	 * Cancels the previous page request first, so at most one page fetch is pending. The new page
	 * is appended by FetchCategoryNextPageResult.
	 */
	private void requestCategoryFoodItems(String itemsUrlRequest) {
		JBLog.debug(LOG_TAG, "send category food request for type =" + itemsUrlRequest);
		if(itemsRequest != null) {
			itemsRequest.cancel();
		}
		itemsRequest = new CategoryFoodItemsRequest(getActivity(), null, new FetchCategoryNextPageResult());
		itemsRequest.setNextUrl(itemsUrlRequest);
		itemsRequest.enqueue();
	}

	private void requestFoodItemSelection(CategoryFoodItem clickItem) {
		String foodItemXID = clickItem.food_xid;
		if(selectionRequest != null) {
			selectionRequest.cancel();
			selectionRequest = null;
		}
		selectionRequest = new CategoryFoodItemSelectionRequest(getActivity(), foodItemXID, selectionResultHandler);
		// The clicked item rides on the request as its tag; the result handler reads it back
		// through task.getTag() to fill missing name and image.
		selectionRequest.setTag(clickItem);
		selectionRequest.enqueue();
	}
	
	public void setActivityResultListener(EatFragmentActivityResultListener listener) {
		activityResultListener = listener;
	}
	
	private class FetchCategoryFoodItemSelectionResult extends TaskHandler {
	    @Override 
	    public void handleResult(Object result, ArmstrongTask task) {
	    	handleSelectionResult((FoodScanData)result, task);
	    }

	    public FetchCategoryFoodItemSelectionResult() {
	    	super(EatLibraryGalleryFragment.this);
	    }
		
		public void handleSelectionResult(FoodScanData result, ArmstrongTask<FoodScanData> task) {
			JBLog.debug(LOG_TAG, "handle category food item Request Result");

			// A null result or a destroyed view drops the response.
			if(result != null && rootView != null) {
				CategoryFoodItem clickItem = (CategoryFoodItem) task.getTag();
				// Fills gaps from the first serving. If the serving has no image it takes the
				// library item's image, which then becomes the record's image when that is null.
				// That serving also becomes updatedFoodItem unless the server already supplied
				// one. With zero servings nothing changes here.
				if(result.servings != null) {
					if (result.servings.size > 0) {
						FoodItem foodItem = result.servings.items[0];
						if (foodItem.image == null) {
							JBLog.debug(LOG_TAG, "Library image = " + clickItem.image);
							foodItem.image = clickItem.image;
						}
						if (result.image == null) {
							result.image = foodItem.image;
						}
						if (result.updatedFoodItem == null) {
							result.updatedFoodItem = foodItem;
						}
					}
				}
				JBLog.debug(LOG_TAG, "name = " + result.name);
				// A non-empty name from the library item replaces the server's name.
				String name = clickItem.name;
				if (name != null && name.length() > 0) {
					result.name = name;
				}
				JBLog.debug(LOG_TAG, "updated name = " + result.name);
				JBLog.debug(LOG_TAG, "image = " + result.image);
				// Hands the record to the activity, then pops and navigates as in the local-record
				// case.
				foodItemListener.addFoodScan(result);				
				getUpActivity().getFragmentManager().popBackStack();
				//forward to add food screen
				foodItemListener.setActiveTab(TAB_DIARY);
				foodItemListener.showScreen(EatFragmentActivity.STATE_EAT_COLLECTION, null);
			}
		}
	}

	
	private class FetchCategoryFoodItemResult extends TaskHandler {
		
	    @Override 
	    public void handleResult(Object result, ArmstrongTask task) {
	        handleFoodItemsResult((FoodItems)result, task);
	    }

	    public FetchCategoryFoodItemResult() {
	    	super(EatLibraryGalleryFragment.this);
	    }

		/**
		 * Clears and refills all three lists, so each resume rebuilds them instead of appending
		 * duplicates.
		 */
		public void handleFoodItemsResult(FoodItems result, ArmstrongTask<FoodItems> task) {
			JBLog.debug(LOG_TAG, "handle category food item Request Result");
			
			if(task.isCancelled() || result == null || rootView == null) {
				return;				
			}
			String myTitle = null;
			String popularTitle = null;
			// store pagination info :
			nextPageLink = null;
			if(result.links != null) {
				// Replaces the pagination cursor, so scrolling continues from this response's next
				// link.
				nextPageLink = result.links.next;
			}
			allFoodItems.clear();
			myLibraryItems.clear();
			popularItems.clear();
			CategoryFoodItem[] selectedItems = result.items;
			for (CategoryFoodItem item : selectedItems) {
				allFoodItems.add(item);
				// Any section_type other than "my_library" goes to the popular grid. Each section
				// title is taken from the last item seen in that section.
				if (item.section_type.equals("my_library")) {
					myLibraryItems.add(item);
					myTitle = item.section;
				} else {
					popularItems.add(item);
					popularTitle = item.section;
				}
			}
			// Looks up the grid and shows its title only the first time its section has items;
			// later results only rebind. A section with no items leaves its grid as it was.
			if (myLibraryItems.size() > 0) {
				if (myLibraryGrid == null) {
					myLibraryGrid = (ExpandableHeightGridView)rootView.findViewById(R.id.my_library_grid);
					WidgetUtil.applyDefaultTypeface(getActivity(), rootView.findViewById(R.id.my_library_title));
					if (myTitle != null) {
						((TextView)rootView.findViewById(R.id.my_library_title)).setText(myTitle);
					}
					rootView.findViewById(R.id.my_library_title).setVisibility(View.VISIBLE);
				}
				bindGridView(myLibraryItems, myLibraryGrid, myLibraryScrollListener, true, true);
			}
			if (popularItems.size() > 0) {
				if (popularGrid == null) {
					popularGrid = (ExpandableHeightGridView)rootView.findViewById(R.id.popular_grid);
					// The popular grid is also made visible here, along with its title.
					popularGrid.setVisibility(View.VISIBLE);
					WidgetUtil.applyDefaultTypeface(getActivity(), rootView.findViewById(R.id.popular_title));
					if (popularTitle != null) {
						((TextView)rootView.findViewById(R.id.popular_title)).setText(popularTitle);
					}
					rootView.findViewById(R.id.popular_title).setVisibility(View.VISIBLE);
				}
				bindGridView(popularItems, popularGrid, popularScrollListener, true, false);
			}
		}
	}
    
    private class FetchCategoryNextPageResult extends TaskHandler {
	    @Override 
	    public void handleResult(Object result, ArmstrongTask task) {
	        handleNextPageResult((FoodItems)result, task);
	    }

	    public FetchCategoryNextPageResult() {
	    	super(EatLibraryGalleryFragment.this);
	    }
				
        /**
         * Appends new items to the existing lists without clearing them. Each item goes to the
         * library or popular list by the same section_type rule.
         */
        public void handleNextPageResult(FoodItems result, ArmstrongTask<FoodItems> task) {
    		JBLog.debug(LOG_TAG, "handle category next page Result");
			if(task.isCancelled() || result == null || rootView == null) {
				return;				
			}
			// store pagination info :
    		nextPageLink = null;
    		if(result.links != null) {
    			nextPageLink = result.links.next;
    		}
    		CategoryFoodItem[] selectedItems = result.items;
    		for (CategoryFoodItem item : selectedItems) {
    			allFoodItems.add(item);
    			if (item.section_type.equals("my_library")) {
    				myLibraryItems.add(item);
    			} else {
    				popularItems.add(item);
    			}
    		}
    		JBLog.debug(LOG_TAG, "category food item array size = " + allFoodItems.size());
    		// The library adapter is given the grown list before it is notified; the popular
    		// adapter is only notified.
    		if(myLibraryAdapter != null) {
    			myLibraryAdapter.setItems(myLibraryItems); 
    			JBLog.debug(LOG_TAG, "notify data set change to LGImageAdapter");
    			myLibraryAdapter.notifyDataSetChanged();
    		}
    		if(popularAdapter != null) {
    			popularAdapter.notifyDataSetChanged();
    		}
        } 
    }
    
}
