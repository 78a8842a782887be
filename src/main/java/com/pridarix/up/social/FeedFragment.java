/*
 * Shows a feed in a RecyclerView, with a pager of insight cards as the list header and a message
 * block as its end view. The views are built once, on the first onCreateView, and returned again
 * on later calls. The list starts by loading the "@me" feed. A scroll listener handles three jobs:
 * it loads further pages, it sets a shared title view from the top visible row, and it marks
 * nugget rows as read once they are mostly on screen. That last step shows or hides the inspire
 * fragment's hint. bindScore filters, orders and installs the insight items, and onActivityResult
 * applies changes from the detail screens to the adapter and the local database.
 */
package com.pridarix.up.social;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.R;
import com.pridarix.up.api.InsightRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.datamodel.ActivityLogFeedItem;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Feed;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.teammates.NewTeamMatesActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.InsightsViewPager;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.RecyclerViewInfiniteScrollListener;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;
import me.henrytao.smoothappbarlayout.base.ObservableFragment;
import me.henrytao.smoothappbarlayout.base.Utils;

public class FeedFragment extends Fragment implements ObservableFragment {

    private static final String TAG = "FeedFragment";
    /**
     * Message kinds that showMessageForType checks. Any other value still shows the message block
     * but leaves its texts unchanged.
     */
    public static int TYPE_FIRST = 1;
    public static int TYPE_SECOND = 2;
    private ColorDrawable transparentBackground = new ColorDrawable(0);
    /**
     * Ordered insight items behind the pager. The pager adapter, the page-change listener,
     * bindScore and clearInsights all share this list. It stays null until bindScore first sees a
     * new score date.
     */
    ArrayList<Score.InsightItem> insightItems = null;

    private Context context;
    /**
     * Title view handed over by the inspire fragment in onResume. Scrolling rewrites it, and
     * savedTitle holds the last text written so it can be restored.
     */
    public TextView titleText;
    private String savedTitle = null;
    private HomeFragmentActivity homeActivity;
    /**
     * Passed into the list and each insight page. setInspireVisible shows the hint only while this
     * is 0.
     */
    private int tabIndex;

    private InsightsViewPager insightsPager;
    /**
     * Created with the fragment, not with the views, so the same adapter instance serves the pager
     * for the fragment's whole life.
     */
    private final InsightPagerAdapter pagerAdapter = new InsightPagerAdapter();
    private BreadCrumbView breadCrumb;
    private View headerView;
    private View insightsContainer;
    private View rootView;
    /**
     * Read from the arguments in onCreate. It stays 0 when no arguments were given, because
     * Bundle.getInt returns 0 for a missing key.
     */
    private int feedType;
    /**
     * True while the pager holds insights. onScrolled uses it to decide whether row 1 still counts
     * as the top of the feed, and showNoInsightsMessage checks it.
     */
    private boolean hasInsights = false;

    private FeedRecyclerViewAdapter adapter;
    private InspireFragment inspireFragment;
    private FeedListeners.FeedListenersImpl listeners;
    private FeedRecyclerView recyclerView;

    private LinearLayout messageLayout;
    private TextView messageTitle, messageSubtitle, addFriendsButton;
    private ActionBar actionBar;
    private MyScrollListener scrollListener;
    /**
     * Set in onCreate and by resetStartTime. getElapsedSeconds measures from it.
     */
    private long startTime;
    /**
     * Full display height in pixels, captured once per fragment instance. isViewVisibleEnough
     * measures against it.
     */
    private int screenHeight;

    /**
     * Keeps the host only when it is a HomeFragmentActivity. Otherwise homeActivity stays null and
     * the reuse branch of onCreateView never refreshes the list for band setup.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeFragmentActivity) {
            homeActivity = (HomeFragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt gives 0 when the key is absent.
            feedType = bundle.getInt(FeedRecyclerView.FEED_TYPE_KEY);
        }
        startTime = System.currentTimeMillis();
        // Reads the display metrics here, once, so scroll handling can use the height without
        // querying the window again.
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        JBLog.debug("FeedFragment", "onCreateView");
        context = getActivity();
        // A new manager is made on every call, but it is only attached to the list when the views
        // are first built. On a reused view it is discarded.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The listener is made only when the views are first built, together with the list it is
        // attached to, so it keeps pointing at the layout manager in use.
        if (rootView == null) {
            scrollListener = new MyScrollListener(10, linearLayoutManager);
        }

        // The first call builds the whole hierarchy. The list, its adapter, the header pager and
        // the end view are created and wired to one another, and the user feed starts loading.
        // Later calls go to the else branch and keep every existing view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.cm, container, false);
            headerView = getActivity().getLayoutInflater().inflate(R.layout.ck, null);
            messageLayout = (LinearLayout) headerView.findViewById(R.id.kp);

            messageSubtitle = (TextView) headerView.findViewById(R.id.kn);
            FontUtil.setBookFont(messageSubtitle);

            messageTitle = (TextView) headerView.findViewById(R.id.ko);
            WidgetUtil.applyCustomFont(messageTitle);

            addFriendsButton = (TextView) headerView.findViewById(R.id.km);
            WidgetUtil.applyCustomFont(addFriendsButton);
            // addFriendsListener is a field initialised when the fragment is constructed, so it is
            // already set by the time this runs.
            addFriendsButton.setOnClickListener(addFriendsListener);

            insightsContainer = getActivity().getLayoutInflater().inflate(R.layout.dH, null);
            breadCrumb = (BreadCrumbView) insightsContainer.findViewById(R.id.JO);
            insightsPager = (InsightsViewPager) insightsContainer.findViewById(R.id.ra);

            // A negative margin equal to this dimension makes neighbouring pages overlap by that
            // many pixels. Together with the 0.99 page width in InsightPagerAdapter this keeps the
            // cards close together.
            int pageMargin = (int) getResources().getDimension(com.pridarix.up.R.dimen.dt);
            insightsPager.setPageMargin(-pageMargin);
            insightsPager.setAdapter(pagerAdapter);
            insightsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The crumb follows every page change. The selected page also has its display
                    // tracked. Pages after the first that are not in the pledge group are
                    // additionally posted to the server as read, so position 0 is never reported
                    // read here.
                    breadCrumb.setSelectedIndex(position);
                    if (insightItems != null && insightItems.size() > position) {
                        Score.InsightItem insightItem = insightItems.get(position);
                        refreshInsightAt(position);
                        if (position > 0 && !insightItem.group_key.equals("insights.group.pledge")) {
                            InsightRequest.PostInsightRead insightRequest = new InsightRequest.PostInsightRead(getActivity(), insightItem.xid, null);
                            if (insightRequest.enqueue() && ConnectionListener.isConnected()) {
                                if (insightItem.last_read == 0) {
                                }
                            }
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            View footerView = getActivity().getLayoutInflater().inflate(R.layout.cn, null);
            // tabIndex is whatever setTabIndex stored before the views existed, or 0.
            recyclerView = new FeedRecyclerView(context, tabIndex);
            recyclerView.setFragment(FeedFragment.this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setScrollListener(scrollListener);

            listeners = new FeedListeners.FeedListenersImpl(this, null);

            // The adapter and the list hold references to each other: the adapter gets the list
            // both in its constructor and through setFeedRecyclerView, and the list gets the
            // adapter through setFeedAdapter.
            adapter = new FeedRecyclerViewAdapter(context, recyclerView);
            adapter.setFragment(this);
            adapter.setListeners(listeners);
            adapter.setProgressView(footerView);
            adapter.setViewMode(feedType);
            adapter.setFeedRecyclerView(recyclerView);
            recyclerView.setFeedAdapter(adapter);

            recyclerView.loadUserFeed(feedType, "@me");

            // The spacer is added only if setInspireFragment was called before the first
            // onCreateView, because this branch never runs again.
            if (inspireFragment != null) {
                adapter.addHeaderSpacer(inspireFragment.emptyHook());
            }
            adapter.setEndView(headerView);
            adapter.setHeaderView(insightsContainer);
            ((RelativeLayout)rootView.findViewById(R.id.kF)).addView(recyclerView);

        } else {
            // On a reused view, the list is refreshed for the current tab only while the host is
            // waiting for band setup. The scroll listener is detached first, as in setTabIndex,
            // but its pagination is not reset.
            if (homeActivity != null && homeActivity.isAwaitingBandSetup()) {
                recyclerView.removeOnScrollListener(scrollListener);
                recyclerView.refresh(tabIndex);
            }
        }

        if (inspireFragment != null && inspireFragment.isVisible()) {
        }

        return rootView;
    }

    /**
     * Every inspire-related call in this class checks this reference for null. Leaving it unset
     * skips all of them, including the header spacer if it is unset at view creation.
     */
    public void setInspireFragment(InspireFragment inspireFragment) {
        this.inspireFragment = inspireFragment;
    }

    /**
     * Looks the page up in the adapter's SparseArray, which only holds pages that are currently
     * instantiated. A position with no live page gives null, and nothing happens.
     */
    private void refreshInsightAt(int i) {
        if (insightsPager != null) {
            View insightView = pagerAdapter.pages.get(i);
            if (insightView instanceof InsightItemView) {
                ((InsightItemView)insightView).trackDisplayed();
            }
        }
    }

    /**
     * The title view is fetched again from the inspire fragment on each resume before savedTitle
     * is written back into it. notifyDataSetChanged then rebinds the visible rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (inspireFragment != null) {
            this.titleText = inspireFragment.cancelFirstAnimRunnable();
        }
        if(titleText != null && savedTitle != null) {
            titleText.setText(savedTitle);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the current title so onResume can put it back.
        if (titleText != null) {
            savedTitle = titleText.getText().toString();
        }
        // The user feed shuts down Feed's shared executor whenever it pauses.
        if (feedType == FeedRecyclerView.TYPE_USER) {
            Feed.shutDownExecutorService();
        }
    }

    /**
     * Refreshes savedTitle from the title view and returns it. titleText must already be set,
     * because it is dereferenced without a check.
     */
    public String getSavedTitle () {
        savedTitle = titleText.getText().toString();
        return savedTitle;
    }

    /**
     * Three independent checks run in turn. Request 34 or 122 is handled only with RESULT_OK.
     * Requests 34, 33 and 1000 are checked for result codes 4 and 6. Request 35 is checked for
     * result 11. A request-34 result therefore passes through the first two blocks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JBLog.debug(TAG, "onActivityResult, requestCode:%d, resultCode:%d", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34) {
                if(data != null) {
                    Event event = AbstractDetailActivity.getEventFromIntent(data);
                    if(event != null) {
                        // Replaces the matching row with the event returned by the detail screen.
                        adapter.updateEvent(event, 23);
                    }
                }
            } else if (requestCode == 122){
                // Request 122 expects an intent. A missing extra gives -1, and mood types are
                // applied only in the range 1 to 8. The feed for the current tab is refreshed
                // whatever the type.
                int type = data.getIntExtra("armstrong.set_mood_type", -1);
                if (type >= 1 && type <= 8) {
                    Mood mood = new Mood();
                    mood.sub_type = type;
                    if (inspireFragment != null && inspireFragment.getHealthCreditStatusView() != null) {
                        inspireFragment.getHealthCreditStatusView().bindMood(mood);
                    }
                }
                setTabIndex(tabIndex);
            }
        }

        if (requestCode == 34 || requestCode == 33 || requestCode == 1000) {
            if (resultCode == 4) { // here we get the removed eventXID from the detail activities, base on this xid, we need to remove from the adapter.
                // When result 4 carries no event xid, the else branch looks for a sleep-recovery
                // xid. That xid is only removed from the database and not from the adapter, and
                // the health credit is not updated.
                String eventXid = AbstractDetailActivity.getEventXid(data);
                if (eventXid != null) {
                    adapter.removeEvent(eventXid);
                    deleteFeedItem(eventXid);

                    if (inspireFragment != null) {
                        inspireFragment.updateHealthCredit(true);
                    }
                } else {
                    // This branch reads the intent without a null check, so it expects a non-null
                    // intent.
                    String sleepRecoveryXID = data.getStringExtra("sleep_recovery");
                    if (sleepRecoveryXID != null) {
                        JBLog.debug(TAG, "sleepRecoveryXID = " + sleepRecoveryXID);
                        deleteFeedItem(sleepRecoveryXID);
                    }
                }
            } else if (resultCode == 6) {
                if(data != null) {
                    String eventXid = AbstractDetailActivity.getEventXid(data);
                    String desc = AbstractDetailActivity.getActivityXid(data);
                    Comment.Comments comments = AbstractDetailActivity.getCommentsFromIntent(data);
                    String shareResult = data.getStringExtra("extra_param_share_unshare");
                    // shared stays null when the extra is absent. Otherwise it is the negation of
                    // the parsed string: "true" gives false, and any other text gives true,
                    // because Boolean.valueOf treats everything except "true", ignoring case, as
                    // false.
                    Boolean shared = null;
                    if (shareResult != null) {
                        shared = !Boolean.valueOf(shareResult);
                    }
                    adapter.updateEventDetails(eventXid, desc, comments, shared);
                }
            }
        }

        if(requestCode == 35 && resultCode == 11) {
            // The refresh is only queued, and only while the first tab is showing.
            if(tabIndex == 0 && inspireFragment != null) {
                inspireFragment.setRefreshPending(true);
            }
        }
    }

    /**
     * Deletes the locally stored feed rows for this event and the current user from the provider
     * database. A null xid does nothing, and zero deleted rows simply skips the log line. A
     * current user must exist.
     */
    private void deleteFeedItem(String xid) {
        if (xid != null) {
            String userXid = User.getCurrent().xid;
            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            String whereClause = "event_xid = ? and user_xid = ?";
            String[] whereArgs = new String[] {xid, userXid};
            int rowsDeleted = ActivityLogFeedItem.builder.delete(database, whereClause, whereArgs);
            if (rowsDeleted != 0) {
                JBLog.debug(TAG, "Item Deleted from Database =%s", xid);
            }
        }
    }

    /**
     * Scroll target for the smooth app bar library. It is null before the views are built and
     * after release.
     */
    @Override
    public View getScrollTarget() {
        return recyclerView;
    }

    /**
     * Delegates to the library so that the app bar offset follows the feed list.
     */
    @Override
    public boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View child, int offset) {
        return Utils.syncOffset(smoothAppBarLayout, child, offset, getScrollTarget());
    }

    /**
     * Waits one second on a Handler bound to the calling thread's looper. It then collects every
     * visible nugget row, hands them to the inspire fragment and shows the hint if unread items
     * remain. All of this runs only for the user feed, and any exception is caught and printed.
     */
    public void updateVisibleNuggets() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FeedNuggetView> nuggets = null;
                    if (feedType == FeedRecyclerView.TYPE_USER) {
                        if (scrollListener.layoutManager != null && recyclerView != null) {
                            int index = scrollListener.layoutManager.findFirstVisibleItemPosition();
                            int last = scrollListener.layoutManager.findLastVisibleItemPosition();
                            // The range is inclusive at both ends. Rows without a laid-out holder
                            // are skipped.
                            for (int i = index; i <= last; i++) {
                                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(i);
                                if (viewHolder != null) {
                                    View v = viewHolder.itemView;
                                    if (v instanceof FeedNuggetView) {
                                        if (nuggets == null) {
                                            nuggets = new ArrayList<FeedNuggetView>();
                                        }
                                        FeedNuggetView nuggetView = (FeedNuggetView)v;
                                        nuggets.add(nuggetView);
                                    }
                                }
                            }

                        }
                        if (inspireFragment != null && inspireFragment.isVisible()) {
                            // nuggets is still null when no visible row was a nugget.
                            inspireFragment.setNuggetViews(nuggets);
                        }
                        // Only shows the hint here. Hiding happens in checkNuggetRead once the
                        // unread count reaches zero.
                        if (recyclerView != null && recyclerView.getUnreadFeedCount() > 0) {
                            setInspireVisible(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Records a system event, then opens the teammates screen.
     */
    private View.OnClickListener addFriendsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SystemEvent.homeTabAddFriendsEvent();
            Intent intent = new Intent(getActivity().getApplicationContext(), NewTeamMatesActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Does nothing after release or before the views exist.
     */
    public void reloadFeed() {
        if (recyclerView != null) {
            recyclerView.reloadFeed();
        }
    }

    /**
     * Jumps without animation so that item 0 sits at the very top. Before the first onCreateView
     * scrollListener is null, and the resulting exception is caught and printed.
     */
    public void scrollToTop() {
        try {
            if (scrollListener.layoutManager != null) {
                scrollListener.layoutManager.scrollToPositionWithOffset(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Infinite-scroll listener with a threshold of 10. It keeps its own reference to the layout
     * manager because scrollToTop and updateVisibleNuggets read it from outside. On idle it does
     * read tracking, on drag it prepares the credit view, and on every scroll it updates the
     * title.
     */
    class MyScrollListener extends RecyclerViewInfiniteScrollListener {

        public LinearLayoutManager layoutManager;

        public MyScrollListener(int visibleThreshold, LinearLayoutManager layoutManager) {
            super(visibleThreshold, layoutManager);
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) { // When scrolling stops.
                if (inspireFragment != null) {
                    inspireFragment.startAnimationTimer();
                }
                // The visible range is read before the feed-type check, but it is only used for
                // the user feed.
                int index = layoutManager.findFirstVisibleItemPosition();
                int last = layoutManager.findLastVisibleItemPosition();
                if (feedType == FeedRecyclerView.TYPE_USER) {
                    for (int i = index; i <= last; i++) {
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(i);
                        if (viewHolder != null) {
                            View v = viewHolder.itemView;
                            // Every visible row goes through refreshInsightItem, not only nugget
                            // rows. Read checks follow only for nuggets.
                            FeedFragment.this.recyclerView.refreshInsightItem(v);
                            if (v instanceof FeedNuggetView) {
                                FeedNuggetView nuggetView = (FeedNuggetView)v;
                                checkNuggetRead(nuggetView, i);
                            }
                        }
                    }
                }
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { // When finger touched the screen to scroll
                if (inspireFragment != null) {
                    inspireFragment.setupCreditView();
                }
            }
        }

        /**
         * Sets the title from the first visible row. A nugget whose inspiration view is showing
         * supplies its own title. Otherwise, when there was real vertical movement and the first
         * row is 1 or 2, the title becomes that event's relative day.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int index = layoutManager.findFirstVisibleItemPosition();
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForLayoutPosition(index);
            if (viewHolder != null && titleText != null) {
                View v = viewHolder.itemView;
                if (v instanceof FeedNuggetView) {
                    FeedNuggetView nuggetView = (FeedNuggetView)v;
                    View inspirationView = nuggetView.findViewById(R.id.hb);
                    if (inspirationView.getVisibility() == View.VISIBLE) {
                        TextView titleView = (TextView)nuggetView.findViewById(R.id.TT);
                        String title = titleView.getText().toString();
                        savedTitle = title;
                        titleText.setText(title);
                    } else if (dy != 0) {
                        if (index == 1 || index == 2) { // update status bar title with event date when pass narrative card.
                            try {
                                FeedRecyclerViewAdapter adapter = (FeedRecyclerViewAdapter) recyclerView.getAdapter();
                                ListViewItem item = adapter.getItem(index);
                                if (item != null) {
                                    // Assumes the item data is an Event. Any cast or lookup
                                    // failure is caught and printed, and the title is left as it
                                    // was.
                                    Event event = (Event) item.getData();
                                    if (event != null) {
                                        String date = com.pridarix.up.utils.Utils.formatRelativeDay(event.time_updated, event.tz, getActivity());
                                        savedTitle = date;
                                        titleText.setText(date);
                                    }
                                }
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                }
            }
            // Runs after the branch above. For example, at row 1 with no insights a date may be
            // written first and then replaced by a single space. Row 0, or row 1 without insights,
            // counts as the top of the feed.
            if (index == 0 || (!hasInsights && index == 1)) {
                if (titleText != null) {
                    titleText.setText(" ");
                }
            }
            // The base class runs its pagination check last, after the title has been updated.
            super.onScrolled(recyclerView, dx, dy);
        }

        /**
         * The page and count from the base class are only logged. loadNextPage decides on its own
         * what to fetch.
         */
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            JBLog.debug(TAG, " loadMore >>> page = " + page + " totalItemsCount = " + totalItemsCount);
            recyclerView.loadNextPage();
        }
    }

    /**
     * Handles two separate unread markers in a nugget. The banner marker is judged by where the
     * card view sits on screen. The footer marker is judged by where the header view sits. Each
     * marker counts only while it is visible and its reference view passes the 75% check. Its tag,
     * as a string, is the feed id.
     */
    public void checkNuggetRead(FeedNuggetView v, int index) {
        if (v != null && recyclerView != null) {
            View headerView = v.findViewById(R.id.MD);
            int headerViewHeight = headerView.getHeight();
            View cardView = v.findViewById(R.id.CC);
            int cardViewHeight = cardView.getHeight();

            View hFeedIdView = v.findViewById(R.id.CB);
            if (hFeedIdView.getVisibility() == View.VISIBLE) {
                int offset = com.pridarix.up.utils.Utils.getYOnScreen(cardView);
                if (isViewVisibleEnough(offset, cardViewHeight, 0.75f)) {
                    // The id is marked read both in Feed and in the list's own state before the
                    // marker is animated away.
                    Feed.markRead(String.valueOf(hFeedIdView.getTag()));
                    recyclerView.markFeedRead(String.valueOf(hFeedIdView.getTag()));
                    v.hideBannerAnimated();
                    // Once nothing is left unread, the hint is dropped through the hide path.
                    if (recyclerView.getUnreadFeedCount() <= 0) {
                        setInspireVisible(false);
                    }
                }
            }

            View feedIdView = v.findViewById(R.id.qK);
            if (feedIdView.getVisibility() == View.VISIBLE) {
                int offset = com.pridarix.up.utils.Utils.getYOnScreen(headerView);
                if (isViewVisibleEnough(offset, headerViewHeight, 0.75f)) {
                    Feed.markRead(String.valueOf(feedIdView.getTag()));
                    recyclerView.markFeedRead(String.valueOf(feedIdView.getTag()));
                    v.hideFooterAnimated();
                    if (recyclerView.getUnreadFeedCount() <= 0) {
                        setInspireVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Despite hiding, this path asks the inspire fragment to update its band state, and only when
     * that fragment is visible.
     */
    private void hideInspireView() {
        if (inspireFragment != null && inspireFragment.isVisible()) {
            inspireFragment.updateBandState();
        }
    }

    public void showInspireView() {
        if (inspireFragment != null && inspireFragment.isVisible()) {
            inspireFragment.showTabHint();
        }
    }

    /**
     * Shows the hint only when asked to and on tab 0. Every other combination takes the hide path.
     */
    public void setInspireVisible(boolean visible) {
        if (visible && tabIndex == 0) {
            showInspireView();
        } else {
            hideInspireView();
        }
    }

    /**
     * Treats screenHeight - position as the pixels between the view's top and the screen bottom,
     * and compares that with the view's height. For example, with height 1920, top 1500 and height
     * 400: 420 / 400 = 1.05, which passes 0.75. A top of 1700 gives 220 / 400 = 0.55, which fails.
     * A zero or negative height always fails.
     */
    private boolean isViewVisibleEnough(int position, int height, float ratio) {
        boolean result = false;
        if (height > 0) {
            float offset = screenHeight - position;
            float nuggetRatio = (offset / (float)height);
            if (nuggetRatio >= ratio) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds pages from the outer insightItems list. pages maps each live position to its view so
     * refreshInsightAt can find it. score is handed to every new page.
     */
    public class InsightPagerAdapter extends PagerAdapter {

        Score score;
        final SparseArray<InsightItemView> pages = new SparseArray<>();

        void setScore(Score score) {
            this.score = score;
        }

        @Override
        public int getCount() {
            return insightItems == null ? 0 : insightItems.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page gets its own position, which comes back later as the index in
            // onItemChanged.
            InsightItemView insightItemView = new InsightItemView(getActivity(), insightItems.get(position), tabIndex, score, position, true);
            insightItemView.setActionListener(new InsightItemView.InsightActionListener() {
                @Override
                public void onItemChanged(int index) {
                    if (insightItems != null && insightItems.size() > index) {
                        insightItems.remove(index);
                        if (insightItems.size() > 0) {
                            insightsPager.setAdapter(pagerAdapter);
                        } else {
                            insightsPager.setVisibility(View.GONE);
                            hasInsights = false;
                        }
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Adds the page at child index 0 of the container.
            container.addView(insightItemView, 0);
            pages.put(position, insightItemView);
            // Creating the last page schedules a delayed relayout of the pager.
            if (position == getCount() - 1) {
                requestPagerLayout();
            }
            return insightItemView;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager)container).removeView((View)view);
            // The entry is removed only if it still maps to this view, since a newer page for the
            // same position may already have replaced it after a rebuild.
            if (pages.get(position) == view) {
                pages.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == (View)o;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 99% of the pager width.
            return 0.99f;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
            // pages, so new items and removals always show.
            return POSITION_NONE;
        }
    }

    /**
     * Posts the layout request 100 ms later on the calling thread's looper. insightsPager must
     * exist by then.
     */
    public void requestPagerLayout() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                insightsPager.requestLayout();
            }
        }, 100);
    }

    /**
     * Does nothing until the adapter exists, that is after the first onCreateView and before
     * release. A score with the same date as the last rebuild only merges new items into the list.
     * A new date rebuilds the list from scratch. A score with no items clears the pager.
     */
    public void bindScore(Score score) {
        if (adapter != null) {
            this.score = score;
            if (score != null && score.insights != null && score.insights.items != null && score.insights.items.length != 0) {
                // score.date is parsed as an integer. lastScoreDate starts at 0, so the first
                // score is always treated as new unless its date is 0.
                int newDate = Integer.valueOf(score.date);
                if (lastScoreDate == newDate) {
                    if (insightItems != null) {
                        // Items the list already contains, judged by InsightItem equality, are
                        // skipped, and new ones are appended at the end. Nothing is merged while
                        // the list is still null.
                        for (Score.InsightItem insightItem: score.insights.items) {
                            if (!insightItems.contains(insightItem)) {
                                insightItems.add(insightItem);
                            }
                        }
                        insightsPager.setAdapter(pagerAdapter);
                        insightsPager.setVisibility(View.VISIBLE);
                        hasInsights = true;
                        updateBreadCrumb();
                    }
                    adapter.showHeaderLoading();
                    updateVisibleNuggets();
                } else {
                    lastScoreDate = newDate;
                    // legacyMode is the internal-user flag checked below for payment insights.
                    boolean legacyMode = com.pridarix.up.utils.Utils.isInternalUser();
                    ArrayList<Score.InsightItem> pledgeInsights = new ArrayList<>();
                    ArrayList<Score.InsightItem> normalInsights = new ArrayList<>();
                    for (int i = 0; i < score.insights.items.length; i++) {
                        Score.InsightItem insightItem = score.insights.items[i];
                        if (insightItem.client_conditions != null && insightItem.client_conditions.length > 0) {
                            if (hasPaymentsCondition(insightItem)) {
                                if (!legacyMode || BandUtils.getBandIdentifier(BandManager.getInstance().getCurrentBand()) == null) {
                                    // payment insights are kept only in legacy mode with a band
                                    continue;
                                }
                            }
                        }
                        if (insightItem.group_key.equals("insights.group.pledge")) {
                            pledgeInsights.add(insightItem);
                        } else {
                            normalInsights.add(insightItem);
                        }
                    }
                    if (normalInsights.size() > 0) {
                        // Sorts only the non-pledge items. Collections.sort is stable, so items
                        // the comparator treats as equal keep the server's order.
                        Collections.sort(normalInsights, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareInsights((Score.InsightItem)o1, (Score.InsightItem)o2);
                            }
                            public int compareInsights(Score.InsightItem insight1, Score.InsightItem insight2) {
                                // Higher score sorts first when both scores are positive and
                                // differ; otherwise the newer timestamp sorts first. Example:
                                // scores 5 and 3 give 3 - 5 = -2, so the score-5 item leads.
                                // Scores 0 and 7 put the score-7 item first.
                                if (insight1.score > 0 && insight2.score > 0 && insight1.score != insight2.score) {
                                    return insight2.score - insight1.score;
                                } else if ((insight1.score > 0) != (insight2.score > 0)) {
                                    return insight1.score > 0 ? -1 : 1;
                                } else {
                                    // Timestamps are compared in reverse, so the newer item comes
                                    // first.
                                    return Double.compare(insight2.timestamp, insight1.timestamp);
                                }
                            }
                        });
                    }
                    // put pledge insights first and rest
                    insightItems = new ArrayList<>();
                    if (pledgeInsights.size() > 0) {
                        insightItems.addAll(pledgeInsights);
                    }
                    if (normalInsights.size() > 0) {
                        insightItems.addAll(normalInsights);
                    }
                    // If every item was filtered out, the empty list clears the header state and
                    // skips all pager setup below.
                    if ((insightItems == null) || (insightItems.size() == 0)) {
                        clearInsights();
                        return;
                    }
                    updateBreadCrumb();
                    adapter.showHeaderLoading();
                    pagerAdapter.setScore(score);
                    pagerAdapter.notifyDataSetChanged();
                    // Moves to the first page, which is a pledge item whenever any exist.
                    insightsPager.setCurrentItem(0);
                    insightsPager.setVisibility(View.VISIBLE);
                    // Lets the pager keep horizontal swipes that the parent list would otherwise
                    // take. For example, a press at (100, 500) moved to (150, 510) gives dX 50 and
                    // dY 10. dX is larger and above the 30-pixel slop, so the parent is told not
                    // to intercept. Mostly vertical moves and lifting the finger hand control back
                    // to the parent.
                    insightsPager.setOnTouchListener(new View.OnTouchListener() {
                        int downX;
                        int downY;
                        // A fixed pixel count, not scaled by screen density.
                        int touchSlop = 30;
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = (int) event.getRawX();
                                    downY = (int) event.getRawY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int moveX = (int) event.getRawX();
                                    int moveY = (int) event.getRawY();

                                    int dX = Math.abs(moveX - downX);
                                    int dY = Math.abs(moveY - downY);
                                    if (dY > dX && dY > touchSlop) {
                                        insightsPager.getParent().requestDisallowInterceptTouchEvent(false);
                                    } else if (dX > dY && dX > touchSlop){
                                        insightsPager.getParent().requestDisallowInterceptTouchEvent(true);
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    insightsPager.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                            // Returning false leaves the event to the pager's own handling.
                            return false;
                        }
                    });
                    updateVisibleNuggets();
                    hasInsights = true;
                    // The first page's display is tracked 100 ms later, because refreshInsightAt
                    // only finds pages that have already been instantiated.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pagerAdapter.getCount() > 0) {
                                refreshInsightAt(0);
                            }
                        }
                    }, 100);
                    hideMessage();
                }
            } else {
                updateVisibleNuggets();
                clearInsights();
            }
        }
    }

    /**
     * Integer form of the date of the last score whose insights were rebuilt.
     */
    private int lastScoreDate;
    private Score score;
    /**
     * Empties the list in place, which drops the pager count to 0, and refreshes the pages. It
     * also hides the header loading, clears hasInsights and hides the bread crumb, because the
     * list now has no more than one item.
     */
    public void clearInsights() {
        if (insightItems != null) {
            insightItems.clear();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            adapter.hideHeaderLoading();
        }
        hasInsights = false;
        updateBreadCrumb();
    }

    /**
     * The crumb shows only for two or more items. It needs the views from onCreateView.
     */
    private void updateBreadCrumb() {
        if (insightItems != null && insightItems.size() > 1) {
            breadCrumb.setInverted(true);
            breadCrumb.setCrumbCount(insightItems.size());
            breadCrumb.setVisibility(View.VISIBLE);
        } else {
            breadCrumb.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for an exact "payments_enabled" entry and stops at the first match.
     */
    private boolean hasPaymentsCondition(Score.InsightItem insightItem) {
        boolean hasCondition = false;
        for (String condition: insightItem.client_conditions) {
            if (condition.equals("payments_enabled")) {
                hasCondition = true;
                break;
            }
        }
        return hasCondition;
    }

    /**
     * Applies only to the user feed while no insights are shown. The message block appears without
     * the add-friends button.
     */
    public void showNoInsightsMessage() {
        if (feedType == FeedRecyclerView.TYPE_USER && !hasInsights) {
            messageLayout.setVisibility(View.VISIBLE);
            addFriendsButton.setVisibility(View.GONE);
            messageTitle.setText(R.string.Wz);
        }
    }

    /**
     * Applies only to the social feed. The block and its add-friends button both become visible
     * before the texts are chosen.
     */
    public void showMessageForType(int type) {
        if (feedType == FeedRecyclerView.TYPE_SOCIAL) {
            messageLayout.setVisibility(View.VISIBLE);
            addFriendsButton.setVisibility(View.VISIBLE);
            if (type == TYPE_SECOND) {
                messageTitle.setText(R.string.Cu);
                messageSubtitle.setText(R.string.Ct);
            } else if (type == TYPE_FIRST) {
                messageTitle.setText(R.string.Cp);
                messageSubtitle.setText(R.string.Co);
            }
        }
    }
    public void hideMessage() {
        messageLayout.setVisibility(View.GONE);
    }

    /**
     * Only pauses the list's visible nugget rows. Nothing is reloaded.
     */
    public void refreshRecyclerView() {
        if (recyclerView != null) {
            recyclerView.pauseVisibleNuggets();
        }
    }

    /**
     * The tab is stored before anything else. A call made before the views exist then fails on the
     * null list, and the exception is caught, but the index is still used when the list is later
     * created. Otherwise the scroll listener is detached, its pagination is reset and the list is
     * refreshed for the new tab.
     */
    public void setTabIndex(int tabIndex) {
        try {
            this.tabIndex = tabIndex;
            recyclerView.removeOnScrollListener(scrollListener);
            if (scrollListener != null) {
                scrollListener.resetPagination();
            }
            recyclerView.refresh(tabIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getFeedType() {
        return feedType;
    }

    public FeedRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public FeedRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Milliseconds since startTime divided by 1000. For example, 2500 ms gives 2.5.
     */
    public float getElapsedSeconds() {
        long currentTime = System.currentTimeMillis();
        return ((float)(currentTime - startTime) / 1000);
    }

    public void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Breaks the links between fragment, adapter and list. The adapter's listeners are dropped
     * before the list is cleaned up, and then the list is detached from its adapter. Afterwards
     * bindScore and the other null-checked methods do nothing.
     */
    public void release() {
        if (adapter != null) {
            adapter.setListeners(null);
        }
        if (recyclerView != null) {
            recyclerView.cleanup();
        }
        listeners = null;
        if (recyclerView != null) {
            recyclerView.setFeedAdapter(null);
        }
        adapter = null;
        recyclerView = null;
    }
}
