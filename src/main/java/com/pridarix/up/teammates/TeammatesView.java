/*
 * Shows a user's teammates or mutual friends in a pull-to-refresh list, built from friends-list
 * requests whose results fill a private adapter. One of the show methods picks the mode and builds
 * a fresh adapter, then calls loadTeammates. That method queues a request and stores it as
 * lastRequest; the matching handler applies only that latest result, rebuilds the rows and sorts
 * them by the saved order. Own-list mode adds pending teammate requests and a row for the
 * logged-in user, whose score is refreshed on every bind. Accepting or rejecting a request in a
 * row triggers a later reload through the same refresh listener.
 */
package com.pridarix.up.teammates;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.api.TeamInvitationTask;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.Friendship.Friend;
import com.pridarix.up.datamodel.Friendship.FriendshipRequest;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserMetrics;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.MeFragment;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.listviewitem.AbstractListViewItemView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.ui.listviewitem.TeammateItemView;
import com.pridarix.up.ui.listviewitem.TeammateRequestItemView;
import com.pridarix.up.utils.ScoreCalculator.Overall;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeammatesView extends LinearLayout
{
	protected static final String LOG_TAG = "armstrong.teammates.TeammatesView";
	
	/**
	 * Row kinds stored on each list item; the adapter declares the same three values, so
	 * comparisons inside and outside it agree.
	 */
	public static final int TYPE_FRIEND = 1;
	public static final int TYPE_LOGIN_TEAMMATE = 2; 
	public static final int TYPE_REQUEST = 3;
	
	/**
	 * Sort codes for the move, sleep and meal scores; codes 1 to 3 are handled as literals in
	 * sortBy, and DEFAULT_SORT (1) sorts by name.
	 */
	public static final int SORT_BY_PRIMARY_SCORE = 4;
	public static final int SORT_BY_SECONDARY_SCORE = 5; 
	public static final int SORT_BY_TERTIARY_SCORE = 6;
	public static final int SORT_BY_OTHER_SCORE = 7;
	public static final int DEFAULT_SORT = 1;
	
	FriendListAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	ListView listView;
	String userId;
	/**
	 * True from the moment a request is queued until its result is applied; it blocks replacing
	 * reloads and drives the refresh spinner.
	 */
	public boolean loading;
	boolean showingMutual;
	/**
	 * Set only when own-list results are applied with includeLoginTeammate on; sortByCombinedScore
	 * uses its goals as the baseline.
	 */
	Friendship.Friend loginTeammate;
	boolean includeLoginTeammate = false;	
	Activity activity;
	/**
	 * Compared by identity in both handlers so only the most recently queued request's result is
	 * applied.
	 */
	Object lastRequest;
	
	public TeammatesView(final Context context, Activity activity)
	{
		super(context);
		this.activity = activity;
		loading = false;
		// Field initialisers such as refreshListener have already run by this point, so initView
		// can register a non-null listener.
		initView(context);
	}

	public TeammatesView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View teammatesView = inflater.inflate(R.layout.hJ, this, true);
		
		refreshLayout = (SwipeRefreshLayout) teammatesView.findViewById(R.id.Qy);
		listView = (ListView) teammatesView.findViewById(R.id.QS);
		WidgetUtil.applyCustomFont(findViewById(R.id.Rg));
		refreshLayout.setOnRefreshListener(refreshListener);
	}

	public void showFriends(String userId)
	{
		showingMutual = false;
		this.userId = userId;
		adapter = new FriendListAdapter(getContext());
		listView.setAdapter(adapter);
		// replace is false, so the request can use the cache and is not blocked by a load already
		// in flight.
		loadTeammates(false, true);
	}
	
	
	/**
	 * Loads the logged-in user's own list, including pending requests and a row for that user,
	 * with no dividers.
	 */
	public void showTeammatesWithLoginTeammate() {
		showingMutual = false;
		this.userId = Utils.getUserXid(getContext());
		adapter = new FriendListAdapter(getContext());
		this.includeLoginTeammate = true;
		listView.setAdapter(adapter);
		listView.setDivider(null);
		// replace is true, so no cache is used, existing rows are cleared when the result arrives,
		// and nothing is queued if a load is running.
		loadTeammates(true, true);
	}
	
	/**
	 * Builds a Friend for the logged-in user, taking the score from MeFragment.lastOverall when
	 * present and otherwise an empty Score whose metrics come from the user's basic info.
	 */
	private Friend createLoginTeammate() {
		Friendship.Friend friend  = new Friendship.Friend();
		friend.name = getContext().getResources().getString(R.string.GA);
		friend.image = User.getCurrent().image;
		friend.xid = User.getCurrent().xid;
		if(MeFragment.lastOverall != null)
			friend.score = MeFragment.lastOverall.score;
		else {
			friend.score = new Score();
			friend.score.user_metrics = new UserMetrics(User.getCurrent().basic_info());
		}
		return friend;
	}
	
	public void showMutualFriends(String userId)
	{
		showingMutual = true;
		this.userId = userId;
		adapter = new FriendListAdapter(getContext());
		listView.setAdapter(adapter);
		loadTeammates(false, true);
	}

	public void setProgressVisible(boolean visible)
	{
		// The progress view may be absent from the inflated layout, so a null lookup is ignored.
		View progress = findViewById(R.id.mO);
		if (progress != null)
			progress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A non-replacing load is always queued; a replacing one only when no load is in flight, so
	 * repeated pull-to-refresh gestures do not stack requests. The replace flag travels as the
	 * request tag and is read back by the handler.
	 */
	public void loadTeammates(boolean replace, boolean showProgress)
	{
		if (!replace || !loading)
		{
			if (showProgress)
				setProgressVisible(true);

			this.loading = true;
			refreshLayout.setRefreshing(this.loading);
			if (showingMutual)
			{
				FriendsRequest.GetMutualFriendsList friends = new FriendsRequest.GetMutualFriendsList(getContext(), userId);
				friends.setListener(mutualFriendsHandler);
				friends.setTag(replace);
				lastRequest = friends;
				friends.enqueue();
			}
			else
			{
				FriendsRequest.GetFriendsList friends = new FriendsRequest.GetFriendsList(getContext(), userId);
				friends.setListener(friendsListHandler);
				friends.setIncludeRequests(includeLoginTeammate);
				friends.setTag(replace);
				// Only non-replacing loads may be answered from cache; refreshes always go to the
				// server.
				if (!replace) friends.enableCache();
				lastRequest = friends;
				friends.enqueue();
			}
		}
	}
	
	/**
	 * The order is saved even when the list is empty, so the next load applies it.
	 */
	public void sortTeammates(int sortOrder) {
		JBLog.debug(LOG_TAG, "Sort the teammates " + sortOrder);
		if(adapter !=null && adapter.getCount() > 0) {
			adapter.sortBy(sortOrder);
		}
		Utils.setSortOrder(getContext(), sortOrder);
	}
	
	/**
	 * Rebinding is enough because getView copies MeFragment.lastOverall's score into the login
	 * teammate row each time it is drawn.
	 */
	public void refreshLoginTeammate() {
		JBLog.debug(LOG_TAG, "refreshLoginTeammate()");
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the rows in display order; the handlers fill it with addItem and then call sortBy,
	 * which reorders the list in place.
	 */
	private class FriendListAdapter extends BaseAdapter
	{
		public static final int TYPE_FRIEND = 1;
		public static final int TYPE_LOGIN_TEAMMATE = 2; 
		public static final int TYPE_REQUEST = 3;
		
		private Context context;
		private ArrayList<TeammateListViewItem> items;
		
		public FriendListAdapter(Context context)
		{
			items = new ArrayList<TeammateListViewItem>();

			this.context = context;
		}
		
		public void clearItems() {
			items.clear();
		}

		@Override
		public int getCount()
		{
			return this.items.size();
		}

		@Override
		public Object getItem(int location)
		{
			return this.items.get(location);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Two layouts: request rows map to type 0 and every other row to 1, so a recycled
		 * convertView always matches the class getView casts it to.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ListViewItem listViewItem = (ListViewItem) this.items.get(position);
			switch ( listViewItem.getType()) {
				case TeammatesView.TYPE_REQUEST:
					return 0;
				default:
					return 1;
			}
		}

		/**
		 * Opens the profile of the row's friend or of the user behind a request; only friend and
		 * login teammate clicks log a page view.
		 */
		private View.OnClickListener itemClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v){
				AbstractListViewItemView innerView = (AbstractListViewItemView) v;
				ListViewItem item = innerView.getListViewItem();
				if (item != null) {
					JBLog.debug(LOG_TAG, "The item type is " + item.getType());
					if(item.getType() == TYPE_FRIEND || item.getType() == TYPE_LOGIN_TEAMMATE){
						// Friend or login team mate 
						SystemEvent.getPageViewEvent("other_profile").save();
						Friend friend = (Friend) item.getData();
						ProfileFragmentActivity.startProfileForResult(getContext(), friend.xid, friend.name, 1);
					} else if(item.getType() == TYPE_REQUEST){
						FriendshipRequest request = (FriendshipRequest) item.getData();
						ProfileFragmentActivity.startProfileForResult(getContext(), request.user.xid, request.user.name, 1);
					}
				}
			}
		};
		
		/**
		 * Updates the row optimistically before the accept call returns, then sets the final menu
		 * mode from the result. The clicked view must be the row itself, because getView stores
		 * the item in its tag.
		 */
		private View.OnClickListener acceptClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v){
				final TeammateRequestItemView innerView = (TeammateRequestItemView) v;
				final TeammateListViewItem listViewItem = (TeammateListViewItem) v.getTag();
				final FriendshipRequest request = (FriendshipRequest) listViewItem.getData();
				
				JBLog.debug(LOG_TAG, "Request accepted for " + request.user.first);
				
				listViewItem.setMenuMode(TYPE_FRIEND);
				innerView.setListViewItem(listViewItem);
				
				TeamInvitationTask.AcceptTeamInvitation accept = new TeamInvitationTask.AcceptTeamInvitation(getContext(), "@me");
				accept.appendInvitationXid(request.xid);
				// A null result means failure and resets the menu mode to 0.
				accept.setListener(new TaskHandler<String>(getContext()) {

					@Override
					public void handleResult(String result, ArmstrongTask<String> task) {
						if(result != null) {
							JBLog.debug(LOG_TAG,"OnTeaminvitation Accept request" + result);
							listViewItem.setMenuMode(TYPE_LOGIN_TEAMMATE);
							Handler handler = new Handler();
			                final Runnable r = new Runnable()
			                {
			                    public void run() 
			                    {
			                    	refreshListener.onRefresh();
			                    }
			                };
			                // Reloads the list 5000 ms after a successful accept through the same
			                // path as pull-to-refresh.
			                handler.postDelayed(r, 5000);
							NotificationManager mNotificationManager = (NotificationManager) FriendListAdapter.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(9474192);
						} else {
							JBLog.debug(LOG_TAG, "Request failed ");
							listViewItem.setMenuMode(0);
						}
						// Rows are recycled, so the view is rebound only if it still shows this
						// item when the call returns.
						if(innerView.getTag() == listViewItem) {
							innerView.setListViewItem(listViewItem);
						}
					}
				});
				
				accept.enqueue();
				innerView.setListViewItem(listViewItem);
			}
		};
		
		/**
		 * Unlike accept, makes no change until the result arrives; a true result reloads the list
		 * at once, while null or false resets the menu mode to 0.
		 */
		private View.OnClickListener rejectClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v){
				final TeammateRequestItemView innerView = (TeammateRequestItemView) v;
				final TeammateListViewItem listViewItem = (TeammateListViewItem) v.getTag();
				final FriendshipRequest request = (FriendshipRequest) listViewItem.getData();
				
				TeamInvitationTask.RejectTeamInvitation reject = new TeamInvitationTask.RejectTeamInvitation(getContext(), request.user.xid);
				reject.setListener(new TaskHandler<Boolean>(getContext()) {

					@Override
					public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
						if(result != null && result){
							JBLog.debug(LOG_TAG, "Request rejected ");
							listViewItem.setMenuMode(TeammatesView.TYPE_REQUEST);
							
							refreshListener.onRefresh();
							
						    NotificationManager mNotificationManager = (NotificationManager) FriendListAdapter.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
						    mNotificationManager.cancel(9474192);
						} else {
							JBLog.debug(LOG_TAG, "Request failed ");
							listViewItem.setMenuMode(0);
						}
						if(innerView.getTag() == listViewItem) {
							innerView.setListViewItem(listViewItem);
						}
					}
				});
				
				reject.enqueue();
			}
		};
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ListViewItem item = this.items.get(pos);

			AbstractListViewItemView view = null;
			// Friend and login teammate rows share TeammateItemView; requests use
			// TeammateRequestItemView.
			if(item.getType() == TYPE_FRIEND || item.getType() == TYPE_LOGIN_TEAMMATE){
				TeammateItemView innerView;
				if (convertView == null)
				{
					innerView = new TeammateItemView(context, includeLoginTeammate ? 2 : 0);
					view = innerView;
					if(!includeLoginTeammate) {
						innerView.suppressMood();
					}
				}
				else {
					innerView = (TeammateItemView) convertView;
					view = innerView;
				}
				
				// The flag is set after the first bind, so every later bind of the same item calls
				// resetHealthScore first.
				Boolean disableAnimation = (Boolean) item.getExtra("no-animation");
				if (disableAnimation != null && disableAnimation) {
					innerView.resetHealthScore();
				}
				
				item.setExtra("no-animation", true);
				
				// Copies the latest overall score into the login teammate row, falling back to its
				// current score when none exists yet.
				if (item.getType() == TYPE_LOGIN_TEAMMATE) {
					((Friend)item.getData()).score = (MeFragment.lastOverall == null)? ((Friend)item.getData()).score:MeFragment.lastOverall.score;
				}
				innerView.setListViewItem(item);
				innerView.setPrimaryClickListener(itemClickListener);
			} else if(item.getType() == TYPE_REQUEST){
				TeammateRequestItemView innerView;
				if (convertView == null) {
					innerView = new TeammateRequestItemView(context);
					view = innerView;
				}
				else {
					innerView = (TeammateRequestItemView) convertView;
					view = innerView;
				}
				
				innerView.setRequestListeners(acceptClickListener, rejectClickListener);
				innerView.setListViewItem(item);
				innerView.setPrimaryClickListener(itemClickListener);
			}
			// The tag maps the view back to its item for the accept and reject listeners and for
			// their recycling check.
			view.setTag(item);
			return view;
		}
		
		/**
		 * Non-request rows must carry a Friend and request rows a FriendshipRequest, or the casts
		 * below throw.
		 */
		public void addItem(TeammateListViewItem item) {
			this.items.add(item);
			
			if(item.getType() == TYPE_REQUEST){
				((FriendshipRequest) item.getData()).user.image_mod(160, 160);
			} else{
				((Friend) item.getData()).image_mod(160, 160);
			}
		}
		
		/**
		 * Unknown codes, SORT_BY_OTHER_SCORE included, leave the order unchanged but still notify
		 * the list.
		 */
		private void sortBy(int sortBy) {

			switch (sortBy) {
				case 1:
					sortByName();
					break;
				case 2:
					sortByCombinedScore();
					break;
				case 3:
					sortByOverallScore();
					break;
				case TeammatesView.SORT_BY_PRIMARY_SCORE:
					sortByPrimaryScore();
					break;
				case TeammatesView.SORT_BY_SECONDARY_SCORE:
					sortBySecondaryScore();
					break;
				case TeammatesView.SORT_BY_TERTIARY_SCORE:
					sortByTertiaryScore();
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Keeps special rows in their current relative order: indices 0 and 3 give -3, so the
		 * first stays ahead.
		 */
		private int compareByPosition(ListViewItem left, ListViewItem right) {
			return this.items.indexOf(left) - this.items.indexOf(right);
		}

		/**
		 * Uses the login teammate's goals as the shared baseline, or the current user's goals when
		 * loginTeammate is not set (it is only set when includeLoginTeammate is true). The order is descending: if
		 * relative scores are 80 for left and 95 for right, this returns 15 and right comes first.
		 */
		private void sortByCombinedScore() {
			// When loginTeammate is null a new one is built just for this sort and is not stored.
			final Overall ls = new Overall((loginTeammate != null ? loginTeammate : createLoginTeammate()).score);
			// The three goals are added into one denominator shared by every comparison in this
			// sort.
			final float sum = ls.move.getStepGoal() + ls.sleep.getTargetTotal() + ls.meal.getMaxScore();
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
				
					Overall rs = new Overall(leftFriend.score);
					Overall ol = new Overall(rightFriend.score);
					
					int lr = rs.getOverallScoreWithDenominator(sum);
					int rr = ol.getOverallScoreWithDenominator(sum);
					
					return rr-lr;
				}
			});
		}
		
		/**
		 * Descending by overall score: 70 on the left and 90 on the right returns 20, so the right
		 * item comes first.
		 */
		private void sortByOverallScore() {
			
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
				
					Overall ol = new Overall(leftFriend.score);
					Overall or = new Overall(rightFriend.score);
					
					return or.getOverallScore() - ol.getOverallScore();
				}
			});
		}
		
		/**
		 * Descending by sleep score; a null on the left returns 1, so rows with no score sink
		 * below scored ones.
		 */
		private void sortBySecondaryScore() {
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
				
					Overall ol = new Overall(leftFriend.score);
					Overall or = new Overall(rightFriend.score);
					
					Integer sc = ol.sleep.getScore();
					Integer pc = or.sleep.getScore();
					
					// Both null also returns 1.
					if (sc == null) return 1;
					if (pc == null) return -1;
					
					return pc-sc;
				}
			});
		}
		
		/**
		 * Same rules as the sleep sort, applied to the move score.
		 */
		private void sortByPrimaryScore() {
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
				
					Overall ol = new Overall(leftFriend.score);
					Overall or = new Overall(rightFriend.score);
					
					Integer sc = ol.move.getScore();
					Integer pc = or.move.getScore();
					
					if (sc == null) return 1;
					if (pc == null) return -1;
					
					return pc-sc;
				}
			});
		}
		
		/**
		 * Ascending by meal score, unlike the other score sorts: 40 vs 60 returns -20, so the
		 * lower score comes first, and rows with a null score go ahead.
		 */
		private void sortByTertiaryScore() {
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
				
					Overall ol = new Overall(leftFriend.score);
					Overall or = new Overall(rightFriend.score);
					
					Integer sc = ol.meal.getScore();
					Integer pc = or.meal.getScore();
					
					if (sc == null) return -1;
					if (pc == null) return 1;
					
					return sc-pc;
				}
			});
		}
		
		/**
		 * String.compareTo compares UTF-16 code units, so all uppercase letters order before
		 * lowercase ones.
		 */
		private void sortByName() {
			Collections.sort(this.items, new Comparator() {
				@Override
				public int compare(Object l, Object r) {
					return compareItems((ListViewItem)l, (ListViewItem)r);
				}
				
				public int compareItems(ListViewItem left, ListViewItem right) {
					if (isSpecialItem(left) || isSpecialItem(right)) {
						return compareByPosition(left,right);
					}
					Friend leftFriend = (Friend)left.getData();
					Friend rightFriend = (Friend)right.getData();
					
					return leftFriend.name.compareTo(rightFriend.name);
				}
			});
		}
		
		/**
		 * Requests, rows with no data and rows holding a FriendshipRequest are compared only by
		 * position.
		 */
		private boolean isSpecialItem(ListViewItem item) {
			return item.getType() == TYPE_REQUEST || item.getData() == null || item.getData() instanceof FriendshipRequest;
		}
	}
	
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
	{
		@Override
		public void onRefresh()
		{
			// Pull-to-refresh always replaces the list and relies on the spinner rather than the
			// progress view.
			loadTeammates(true, false);
		}
	};
	
    /**
     * Handles results for the own-list mode; initialised with getContext(), which works because
     * the View constructor has already stored the context.
     */
    private TaskHandler<Friendship.FriendsList> friendsListHandler = new TaskHandler(getContext())
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleResult(Object result, ArmstrongTask task)
		{
			onResult((Friendship.FriendsList)result, (ArmstrongTask<Friendship.FriendsList>)task);
		}

        public void onResult(Friendship.FriendsList friendList, ArmstrongTask<Friendship.FriendsList> task)
        {
        	// The tag is read before the staleness check; stale results return before loading is
        	// cleared or any row changes.
        	Boolean replace = (Boolean)task.getTag();
        	
			if (task != TeammatesView.this.lastRequest) return;

			loading = false;

			if (friendList != null)
			{
				// A non-replacing load adds to rows already present instead of clearing them.
				if (replace)
					adapter.clearItems();
				
				// Requests are added first so the position comparison used for them keeps them
				// above the sorted friends.
				if(friendList.requests !=null) {
					for (Friendship.FriendshipRequest request : friendList.requests.items) {
						JBLog.debug(LOG_TAG, "friendship_request = " + friendList.requests.size);
						TeammateListViewItem item = new TeammateListViewItem(TYPE_REQUEST);
						item.setData(request);
						adapter.addItem(item);
					}
				}
				
				if(includeLoginTeammate) {
					TeammateListViewItem item = new TeammateListViewItem(TYPE_LOGIN_TEAMMATE);
					// Rebuilt on every result so the row gets the latest score;
					// sortByCombinedScore reads this field.
					loginTeammate = createLoginTeammate();
					item.setData(loginTeammate);
					adapter.addItem(item);
				}
				
				
				for (Friendship.Friend friend : friendList.friends.items) {
					TeammateListViewItem item = new TeammateListViewItem(TYPE_FRIEND);
					item.setData(friend);
					adapter.addItem(item);
				}
				
				
				int order = Utils.getSortOrder(getContext());
				// A stored order of zero or below falls back to DEFAULT_SORT, which sorts by name.
				if(order <= 0) {
					order = DEFAULT_SORT;
				}
				// sortBy already notifies, so the following notify only redraws again.
				adapter.sortBy(order);
				
				adapter.notifyDataSetChanged();
			}
			else
			{
				// On a null result the existing rows are kept and only a short toast is shown.
				String errorMessage = getResources().getString(R.string.ob);
				Toast.makeText(getContext(),errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			setProgressVisible(false);
			// loading is false whenever this line runs, so the spinner stops.
			refreshLayout.setRefreshing(loading);

        }
	};	
	
	/**
	 * Mutual-friends counterpart of friendsListHandler: same staleness check and sorting, but it
	 * adds no requests and no login teammate row.
	 */
	private TaskHandler<Friendship.Friends> mutualFriendsHandler = new TaskHandler(getContext())
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleResult(Object result, ArmstrongTask task)
		{
			onResult((Friendship.Friends)result, (ArmstrongTask<Friendship.Friends>)task);
		}

        public void onResult(Friendship.Friends result, ArmstrongTask<Friendship.Friends> task)
        {
        	Boolean replace = (Boolean)task.getTag();

			if (task != TeammatesView.this.lastRequest) return;

			loading = false;

			if (result != null)
			{
				if (replace)
					adapter.clearItems();
				
				for (Friendship.Friend friend : result.items) {
					TeammateListViewItem item = new TeammateListViewItem(TYPE_FRIEND);
					item.setData(friend);
					adapter.addItem(item);
				}
				int order = Utils.getSortOrder(getContext());
				if(order <= 0) {
					order = DEFAULT_SORT;
				}
				adapter.sortBy(order);
				
				adapter.notifyDataSetChanged();
			}
			else
			{
				String errorMessage = getResources().getString(R.string.ob);
				Toast.makeText(getContext(),errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			refreshLayout.setRefreshing(loading);
			setProgressVisible(false);
        }
	};
}
