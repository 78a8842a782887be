/*
 * A food search screen: typed text waits on a timer, then goes out as a search request whose
 * handler fills foodItems and the list adapter, and scrolling near the end appends further pages
 * from the response's next link. Tapping a row either turns it straight into a FoodScanData, for
 * items with no usable food_xid, or first asks the server for its details. Either way the entry
 * lands in the static selectedFoodItems, and the bottom bar and Next menu item are refreshed. Next
 * hands every selection to the host activity through FoodItemListener, as a scan or a draft
 * depending on moveTo, then pops the back stack. The inflated view is kept in cacheView, and
 * result handlers treat a null cacheView as a destroyed fragment.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.CategoryFoodItemSelectionRequest;
import com.pridarix.up.api.FoodCategoryRequests;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.FoodCategory;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EatSearchViewFragment extends UpFragment implements SearchView.OnQueryTextListener {

	private static final String LOG_TAG = "EatSearchViewFragment";
	/**
	 * Rows currently behind the list, in adapter order. ListViewClickListener indexes into this
	 * list, so it must hold the same items the adapter was last given.
	 */
	private List<CategoryFoodItem> foodItems = new ArrayList<CategoryFoodItem>();
	/**
	 * Each keystroke restarts a timer of this length, so a request goes out only after typing
	 * pauses for 600 ms.
	 */
	private static final long SEARCH_DELAY_MS = 600;

	private FoodItemListener listener;
	private ListView listView;
	private View headerView;
	private View bottomBar;
	private Menu menu;
	/**
	 * Replaced for every non-empty query, and cancelled on an empty query and in onDestroy, so at
	 * most one delayed search is pending.
	 */
	private Timer searchTimer;

	private String query;
	private SearchView searchView;
	private FoodCategoryRequests.FoodSearchRequest searchRequest;
	private CategoryFoodItemSelectionRequest selectionRequest;
	private FetchSearchFoodItemResult fetchSearchResult;
	private FetchSearchFoodItemSelectionResult fetchSelectionResult;
	private EatSearchListAdapter adapter;
	/**
	 * Screen the selections go to, read from the MOVE_TO argument. STATE_ITEM_DETAILS suppresses
	 * the typed-text header row and the library results, drops items without a food_xid, and sends
	 * selections to drafts instead of scans.
	 */
	private int moveTo;
	/**
	 * Next-page link from the latest response; null or empty means there are no more pages to
	 * load.
	 */
	private String nextPageUrl;
	/**
	 * List count at which the last page load was started. onScroll requests a page only when the
	 * count differs, so repeated scroll callbacks at the same list end start only one request.
	 */
	private int lastTotalItems;

	/**
	 * Static, so every instance of this fragment shares these selections and they outlive any one
	 * instance until onDestroy, goBack or the Next action clears them.
	 */
	private static ArrayList<FoodScanData> selectedFoodItems = new ArrayList<FoodScanData>();
	/**
	 * The first inflated view, returned again by later onCreateView calls so the list, adapter and
	 * listeners are built only once until onDestroy clears it.
	 */
	private View cacheView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		JBLog.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getUpActivity().setContentView(R.layout.cK);
		getUpActivity().setActionBarTitle(getString(R.string.Vj));
		// Without arguments query stays null, so onResume runs no search.
		Bundle args = getArguments();
		if (args != null) {
			moveTo = args.getInt("MOVE_TO");
			query = args.getString("QUERY");
		}
		// One handler is reused by every sendSearchRequest; onDestroy nulls it.
		fetchSearchResult = new FetchSearchFoodItemResult();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement FoodItemListener. The cast is rethrown with a clearer
			// message, so a wrong host fails at attach and not at the first callback.
			listener = (FoodItemListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FoodItemListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		JBLog.debug(LOG_TAG, "onCreateView");
		View view;

		if (cacheView == null) {
			JBLog.debug(LOG_TAG, "cacheView == null");
			view = inflater.inflate(R.layout.cE, container, false);
			searchView = (SearchView) view.findViewById(R.id.Ka);
			setupSearchView();
			listView = (ListView) view.findViewById(R.id.JZ);

			// The header row that offers the typed text as a free-form item starts hidden. It is
			// added before setAdapter, which older ListView versions require.
			if (moveTo != EatFragmentActivity.STATE_ITEM_DETAILS) {
				headerView = WidgetUtil.inflateWithFont(inflater, R.layout.bY,
						null);
				WidgetUtil.applyCustomFont(headerView
						.findViewById(R.id.Kr));
				headerView.setVisibility(View.GONE);
				listView.addHeaderView(headerView);
			}
			listView.setOnItemClickListener(new ListViewClickListener());
			adapter = new EatSearchListAdapter(getActivity());
			listView.setAdapter(adapter);
			bottomBar = view.findViewById(R.id.Kj);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any change of scroll state hides the keyboard, so it does not cover results
					// while the user browses.
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// A list holding only the header row has a count of 1 and never pages.
					if (totalItemCount > 1 && listView.getAdapter() != null) {
						// Loads when the last visible row is within four rows of the end: with 20
						// rows, first row 10 and 7 visible, 17 >= 16 triggers the load.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
							// end of list
							if (totalItemCount != lastTotalItems) {
								JBLog.debug(LOG_TAG, "searchlist onListEnd, extending list, totalItems ="
										+ totalItemCount);
								lastTotalItems = totalItemCount;
								JBLog.debug(LOG_TAG, "search nextPageUrl = " + nextPageUrl);
								if (nextPageUrl != null && nextPageUrl.length() > 0) {
									loadNextPage(nextPageUrl);
								}
							}
						}
					}
				}

			});
			cacheView = view;
		} else {
			JBLog.debug(LOG_TAG, "cacheView != null");
			view = cacheView;
		}
		return view;
	}

	/**
	 * Shares searchRequest with sendSearchRequest, so a page load cancels any search in flight and
	 * a new query cancels a page load. The query argument is null because the request is driven by
	 * setNextUrl, and its handler appends instead of replacing.
	 */
	private void loadNextPage(String nextUrl) {

		JBLog.debug(LOG_TAG, "send search food next page request = " + nextUrl);
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		searchRequest = new FoodCategoryRequests.FoodSearchRequest(getActivity(), null, new FetchSearchNextPageResult());
		searchRequest.setNextUrl(nextUrl);
		searchRequest.enqueue();
	}

	private void setupSearchView() {

		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		// A preset query is shown only as the hint, not as editable text. The hint is searched
		// directly by onResume.
		if (query != null && query.length() > 0) {
			searchView.setQueryHint(query);
		} else {
			searchView.setQueryHint(getString(R.string.HR));
		}
		searchView.setFocusable(true);
		// Expanded and focused at once, so the user can type without first tapping the field.
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();
		applyTextColor(searchView);
	}

	/**
	 * Walks the view tree recursively and recolors every TextView it finds, so the SearchView's
	 * inner text fields get the screen's color.
	 */
	private void applyTextColor(View view) {

		if (view != null) {
			if (view instanceof TextView) {
				((TextView) view).setTextColor(getResources().getColor(R.color.hN));
			} else if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				for (int index = 0; index < parent.getChildCount(); ++index) {
					applyTextColor(parent.getChildAt(index));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		JBLog.debug(LOG_TAG, "onResume()");
		// A preset query is searched immediately, without the typing delay. Otherwise the host's
		// cached results are shown, except when adding to item details.
		if (query != null && query.length() > 0) {
			sendSearchRequest(query);
		} else {
			if (moveTo != EatFragmentActivity.STATE_ITEM_DETAILS) {
				showLibraryResults();
			}
		}
		// Registered on every resume, so the host always knows which fragment is in front.
		listener.setCurrentFragment(this);
	}

	/**
	 * Copies the host's cached results into foodItems and shows them. An empty list leaves the
	 * current rows as they are. The header row is removed and nulled, so handleQueryText builds a
	 * new one the next time text is typed.
	 */
	private void showLibraryResults() {
		JBLog.debug(LOG_TAG, "setLibraryResponseAsList()");

		List<CategoryFoodItem> searchResults = listener.getSearchResults();
		if (searchResults.size() > 0) {
			foodItems.clear();
			for (CategoryFoodItem item : searchResults) {
				foodItems.add(item);
			}
			if (headerView != null) {
				listView.removeHeaderView(headerView);
				headerView = null;
			}
			// The adapter receives the host's list itself, while foodItems holds a copy with the
			// same items, so click positions still match.
			adapter.setItems(searchResults);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		JBLog.debug(LOG_TAG, "onPause()");
	}

	@Override
	public void onStop() {
		// Hides the keyboard while the activity is still available, before the fragment stops.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		super.onStop();
		JBLog.debug(LOG_TAG, "onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		JBLog.debug(LOG_TAG, "onDestroyView");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		JBLog.debug(LOG_TAG, "onDestroy");
		// Cancelling the request and the timer keeps late callbacks from running on a torn-down
		// fragment. The handlers also check cacheView, which is nulled below.
		if (searchRequest != null) {
			searchRequest.cancel();
			searchRequest = null;
		}
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}
		cacheView = null;
		searchView = null;
		listView = null;
		adapter = null;
		listener = null;
		bottomBar = null;
		menu = null;
		headerView = null;
		foodItems.clear();
		searchRequest = null;
		fetchSearchResult = null;
		selectionRequest = null;
		fetchSelectionResult = null;
		// Static selections are cleared here too, so a later instance starts with none.
		selectedFoodItems.clear();
	}


	@Override
	public boolean onQueryTextSubmit(String query) {

		JBLog.debug(LOG_TAG, "onQueryTextSubmit");
		return handleQueryText(query);
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Without the type-ahead feature this returns false and does not search, so results appear
		// only on submit.
		boolean result = false;
		JBLog.debug(LOG_TAG, "onQueryTextChange");

		if (Features.getFeatures().isEnabled("up_fooditem_search_typeahead")) {
			result = handleQueryText(newText);
		}
		return result;
	}

	/**
	 * Both submit and type-ahead come here. Returning true marks the text event as handled by this
	 * fragment.
	 */
	private boolean handleQueryText(String query) {

		// Rebuilds the header row that showLibraryResults removed, except in item-details mode,
		// where no header is used.
		if (headerView == null && moveTo != EatFragmentActivity.STATE_ITEM_DETAILS) {
			headerView = WidgetUtil.inflateWithFont(getActivity(), R.layout.bY,
					null);
			WidgetUtil.applyCustomFont(headerView
					.findViewById(R.id.Kr));
			listView.addHeaderView(headerView);
		}

		TextView searchTitleView = null;
		TextView searchTextView = null;
		if (headerView != null) {
			headerView.setVisibility(View.VISIBLE);
			searchTitleView = (TextView) headerView.findViewById(R.id.Kr);
			searchTextView = (TextView) headerView.findViewById(R.id.UK);
		}
		// An empty query sends no request and drops a search still waiting for its delay. It
		// resets the header to a title only and lets the adapter show its empty state.
		if (TextUtils.isEmpty(query)) {
			if (searchTimer != null) {
				searchTimer.cancel();
				searchTimer = null;
			}
			listView.clearTextFilter();
			if (searchTextView != null && searchTitleView != null) {
				searchTextView.setVisibility(View.GONE);
				ImageView searchIconView = (ImageView) headerView.findViewById(R.id.FM);
				searchIconView.setVisibility(View.GONE);
				searchTitleView.setText(getString(R.string.kg));
			}
			adapter.showEmpty = true;
		} else {
			// Final copy for the header click listener below.
			final String q = query;
			JBLog.debug(LOG_TAG, "entered string = " + q);
			listView.setFilterText(q.toString());

			if (moveTo != EatFragmentActivity.STATE_ITEM_DETAILS) {
				if (searchTitleView != null) {
					searchTitleView.setText(getString(R.string.cF, query));
				}
				if (searchTextView != null) {
					searchTextView.setText(getString(R.string.cH));
				}

				if (headerView != null) {
					// Clicking the header adds the typed text as a "plate" item with no server
					// lookup. Each click adds another entry, so the same text can be selected
					// twice.
					headerView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JBLog.debug(LOG_TAG, "HeaderView Clicked");
							FoodScanData food = new FoodScanData();
							food.name = q;
							food.type = "plate";
							JBLog.debug(LOG_TAG, "foodXID is null, name = " + food.name);
							selectedFoodItems.add(food);
							refreshSavedItemsView(getView());
						}
					});
				}
			}
			// Cancelling the pending search before scheduling a new one gives the delay: typing
			// "ap" and then "app" within 600 ms sends only "app".
			if (searchTimer != null) {
				searchTimer.cancel();
				searchTimer = null;
			}
			searchTimer = new Timer();
			// The task runs on the Timer's own background thread, not the UI thread.
			searchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendSearchRequest(query);
				}
			}, SEARCH_DELAY_MS);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		JBLog.debug(LOG_TAG, "onCreateOptionsMenu");
		inflater.inflate(R.menu.j, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		JBLog.debug(LOG_TAG, "onPrepareOptionsMenu");
		MenuItem nextAction = menu.findItem(R.id.Ce);
		// Next stays hidden on the first prepare, while this.menu is still null. Later prepares
		// keep whatever visibility refreshSavedItemsView set.
		if (this.menu == null) {
			nextAction.setVisible(false);
		}
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every menu action hides the keyboard first.
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		FoodScanData foodScanData;
		switch (item.getItemId()) {
			case R.id.Ce:
				// Each selection is passed on according to moveTo. With any other moveTo value the
				// items are passed nowhere and only cleared below.
				int size = selectedFoodItems.size();
				if (size > 0) {
					for (FoodScanData f : selectedFoodItems) {
						switch (moveTo) {
							case EatFragmentActivity.STATE_EAT_COLLECTION:
								foodScanData = f;
								listener.addFoodScan(foodScanData);
								break;

							case EatFragmentActivity.STATE_ITEM_DETAILS:
								listener.addToDraft(f);
								break;
						}
					}
					// The fragment is popped before the host switches tab and screen. The static
					// list is cleared last, after the loop above is done with it.
					getUpActivity().getFragmentManager().popBackStack();
					listener.setActiveTab(EatFragmentActivity.STATE_SEARCH_VIEW);
					listener.showScreen(moveTo, null);
					selectedFoodItems.clear();
				} else {
					// With nothing selected, Next just closes the search.
					getUpActivity().getFragmentManager().popBackStack();
				}
				break;

			case android.R.id.home:
				goBack();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the selections, because leaving discards them.
	 */
	protected void goBack() {
		selectedFoodItems.clear();
		// The count is read before popping, since popBackStack runs later. A count of 1 means this
		// pop empties the stack.
		int backStackCount = getUpActivity().getFragmentManager().getBackStackEntryCount();
		getUpActivity().getFragmentManager().popBackStack();
		// the last back stack entry was popped, so switch tab and screen explicitly
		if (backStackCount == 1) {
			listener.setActiveTab(EatFragmentActivity.STATE_SEARCH_VIEW);
			listener.showScreen(EatFragmentActivity.STATE_LIBRARY_GALLERY, null);
		}
	}

	private void sendSearchRequest(String query) {

		JBLog.debug(LOG_TAG, "sendSearchRequest = " + query);
		// cancel previous requests ...
		if (searchRequest != null) {
			searchRequest.cancel();
			searchRequest = null;
		}

		// Results go to the shared fetchSearchResult, which replaces the list.
		searchRequest = new FoodCategoryRequests.FoodSearchRequest(getActivity(), query, fetchSearchResult);
		searchRequest.enqueue();
	}

	private void selectFoodItem(CategoryFoodItem item) {

		// The caller must have set fetchSelectionResult before this, as ListViewClickListener does
		// just before calling it.
		String foodXID = item.food_xid;
		// cancel previous requests ...
		if (selectionRequest != null) {
			selectionRequest.cancel();
			selectionRequest = null;
		}

		selectionRequest = new CategoryFoodItemSelectionRequest(getActivity(), foodXID,
				fetchSelectionResult);
		// The tag carries the list row to the handler, which copies the row's image onto the
		// fetched details.
		selectionRequest.setTag(item);
		selectionRequest.enqueue();
	}

	/**
	 * Shows the count and the most recent selection in the bottom bar: with 3 selections it shows
	 * "3" and the third item's name. It then resets the search field and restores the library
	 * results for the next pick. A null view skips everything.
	 */
	private void refreshSavedItemsView(View view) {

		if (view != null) {

			final int numItems = selectedFoodItems.size();
			if (numItems > 0) {
				TextView cntText = (TextView) view.findViewById(R.id.Ki);
				TextView nameText = (TextView) view.findViewById(R.id.Ko);
				int savedItems = numItems;
				JBLog.debug(LOG_TAG, "saved food items = " + savedItems);

				if (bottomBar.getVisibility() == View.INVISIBLE
						|| bottomBar.getVisibility() == View.GONE) {
					bottomBar.setVisibility(View.VISIBLE);
				}

				cntText.setText(String.valueOf(savedItems));
				nameText.setText(getString(R.string.cG, selectedFoodItems.get(savedItems - 1).name));

				// Visible the selection menu
				if (menu != null) {
					JBLog.debug(LOG_TAG, "Setting Next Icon");
					MenuItem nextAction = menu.findItem(R.id.Ce);
					if (!nextAction.isVisible()) {
						nextAction.setVisible(true);
						// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which stores
						// the rebuilt menu.
						getActivity().invalidateOptionsMenu();
					}
				}
				getActivity().invalidateOptionsMenu();
			}
			if (listView != null) {
				listView.clearTextFilter();
			}
			if (searchView != null) {
				// Clears the text without submitting, so no new search starts.
				searchView.setQuery("", false);
				searchView.setQueryHint(getString(R.string.HQ));
			}
			if (moveTo != EatFragmentActivity.STATE_ITEM_DETAILS) {
				showLibraryResults();
			}
		}
	}

	/**
	 * Replaces foodItems with a first page of search results.
	 */
	private class FetchSearchFoodItemResult extends TaskHandler<
			FoodCategory.FoodItems> {

		public FetchSearchFoodItemResult() {
			super(EatSearchViewFragment.this);
		}

		@Override
		public void handleResult(FoodCategory.FoodItems result,
								 ArmstrongTask<FoodCategory.FoodItems> token) {
			JBLog.debug(LOG_TAG, "handle search food item Request Result");
			if (adapter != null) {
				// Loading is switched off even for a cancelled or late response.
				adapter.showLoading = false;
			}
			// A null cacheView means onDestroy has run; a cancelled token means a newer request
			// has replaced this one.
			if (result != null && cacheView != null && !token.isCancelled()) {

				final int size = result.size;
				JBLog.debug(LOG_TAG, "result size = " + size);
				if (result.items != null) {
					JBLog.debug(LOG_TAG, "result item size = " + result.items.length);
				}
				foodItems.clear();
				// a new list: its end is not reached yet, so its next page loads at the first reach
				lastTotalItems = 0;
				if (size > 0) {
					nextPageUrl = null;
					if (result.links != null) {
						nextPageUrl = result.links.next;
					}
					// first clear the array ...
					foodItems.clear();
					for (CategoryFoodItem item : result.items) {
						// In item-details mode, items whose food_xid is null, empty or the text
						// "null" are left out, since details need an id.
						if (moveTo == EatFragmentActivity.STATE_ITEM_DETAILS && (item.food_xid == null
								|| item.food_xid.equals("")
								|| item.food_xid.equals("null"))) {
							JBLog.debug(LOG_TAG, "exclude search name = " + item.name);
							continue;
						}
						foodItems.add(item);
					}
					adapter.setItems(foodItems);
					adapter.notifyDataSetChanged();
				} else {
					// no data response: the last search's next-page link no longer applies
					nextPageUrl = null;
					adapter.setItems(foodItems);
					adapter.notifyDataSetChanged();
				}
			} else if (cacheView != null && !token.isCancelled()) {
				JBLog.debug(LOG_TAG, "NO RESULTS FOUND!!");
				foodItems.clear();
				adapter.setItems(foodItems);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Turns a tapped row into a selection.
	 */
	public class ListViewClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			JBLog.debug(LOG_TAG, "clicked position = " + position);
			// When the header row is present, positions count it, so they are shifted down by one
			// to index foodItems.
			if (headerView != null) {
				JBLog.debug(LOG_TAG, "Header is visible, decrementing position, list position = "
						+ position);
				position--;
				if (position < 0) {
					position = 0;
				}
			}
			int size = foodItems.size();
			if (size != 0 && position < size) {

				CategoryFoodItem item = foodItems.get(position);
				String foodXID = item.food_xid;
				JBLog.debug(LOG_TAG, "foodXID = " + foodXID);
				// Items without a usable id are built locally from the row's own fields. Items
				// with an id are fetched first and added later by
				// FetchSearchFoodItemSelectionResult.
				if (foodXID == null || foodXID.equals("null") || foodXID.equals("")) {
					FoodScanData foodScanData = new FoodScanData();
					foodScanData.brand = item.brand;
					foodScanData.image = item.image;
					foodScanData.name = item.name;
					foodScanData.type = item.type;
					foodScanData.category_xid = item.category_xid;
					JBLog.debug(LOG_TAG, "foodXID is null, name = " + foodScanData.name);
					JBLog.debug(LOG_TAG, "foodXID is null, image = " + foodScanData.image);
					JBLog.debug(LOG_TAG,
							"foodXID is null, category_xid = " + foodScanData.category_xid);
					selectedFoodItems.add(foodScanData);
					refreshSavedItemsView(getView());
				} else {
					JBLog.debug(LOG_TAG, "foodXID value is = " + foodXID);
					// A fresh handler is created for each click before selectFoodItem, which
					// passes it to the request.
					fetchSelectionResult = new FetchSearchFoodItemSelectionResult();
					selectFoodItem(item);
				}
			} else {
				JBLog.debug(LOG_TAG, "NO RESULTS FOUND for this Search yet!");
			}
		}
	}

	/**
	 * Adds fetched food details to the selections.
	 */
	private class FetchSearchFoodItemSelectionResult extends TaskHandler<
			FoodScanData> {

		public FetchSearchFoodItemSelectionResult() {
			super(EatSearchViewFragment.this);
		}


		@Override
		public void handleResult(FoodScanData result,
								 ArmstrongTask<FoodScanData> token) {

			JBLog.debug(LOG_TAG, "handle category food item Request Result");
			// The result is dropped when the fragment is destroyed. Because the tag was set by
			// selectFoodItem, the cast to CategoryFoodItem holds.
			if (result != null && cacheView != null) {
				final CategoryFoodItem request = (CategoryFoodItem)token.getTag();
				result.image = request.image;
				JBLog.debug(LOG_TAG, "name = " + result.name);
				JBLog.debug(LOG_TAG, "image = " + result.image);
				JBLog.debug(LOG_TAG, "Search sub_type = " + result.sub_type);
				selectedFoodItems.add(result);
				refreshSavedItemsView(getView());
			}
		}
	}

	/**
	 * Appends a further page to foodItems, rather than replacing the list as the first-page
	 * handler does.
	 */
	private class FetchSearchNextPageResult extends TaskHandler<
			FoodCategory.FoodItems> {

		public FetchSearchNextPageResult() {
			super(EatSearchViewFragment.this);
		}

		@Override
		public void handleResult(FoodCategory.FoodItems result,
								 ArmstrongTask<FoodCategory.FoodItems> token) {
			JBLog.debug(LOG_TAG, "handle search next page Result");
			if (result != null) {
				// The link is replaced on every response, so a page without links ends paging.
				nextPageUrl = null;
				if (result.links != null) {
					nextPageUrl = result.links.next;
				}
				for (CategoryFoodItem item : result.items) {
					// As on the first page, drafts skip items with no usable food_xid.
					if (moveTo == EatFragmentActivity.STATE_ITEM_DETAILS && (item.food_xid == null
							|| item.food_xid.equals("")
							|| item.food_xid.equals("null"))) {
						continue;
					}
					foodItems.add(item);
				}
				JBLog.debug(LOG_TAG, "search food item array size = " + foodItems.size());
				if (adapter != null) {
					adapter.setItems(foodItems);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
