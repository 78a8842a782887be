package com.pridarix.up.social;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.api.FeedTask;
import com.pridarix.up.datamodel.Feed;
import com.pridarix.up.datamodel.Social;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The feed list of a home tab. It loads the user feed (TYPE_USER, the main feed with read
 * banners) or the teammates feed (TYPE_SOCIAL) page by page into its FeedRecyclerViewAdapter, and
 * keeps the ids of the main feed's unread items, stored in the feeds table.
 */
public class FeedRecyclerView extends RecyclerView {

    private static final String TAG = "armstrong.social.FeedRecyclerView";

    public static final int TYPE_USER = 1;
    public static final int TYPE_SOCIAL = 2;
    /** The adapter's view mode for the user feed: banners and the taller header spacer. */
    public static final int MODE_MAIN_FEED = TYPE_USER;
    public static final String FEED_TYPE_KEY = "feed_type";

    private FeedFragment fragment;
    private FeedRecyclerViewAdapter feedAdapter;
    private OnScrollListener scrollListener;
    private ArmstrongRequest<Social> feedTask;
    private final Set<String> unreadIds = new HashSet<>();
    private int feedType;
    private String userXid;
    /** Days back the first page starts at; 0 is today. */
    private int tabIndex;
    private String nextPageUrl;
    private boolean loading;

    public FeedRecyclerView(Context context, int tabIndex) {
        super(context);
        this.tabIndex = tabIndex;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFragment(FeedFragment fragment) {
        this.fragment = fragment;
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        addOnScrollListener(scrollListener);
    }

    public void setFeedAdapter(FeedRecyclerViewAdapter adapter) {
        this.feedAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * Loads the first page of the given feed for the user ("@me" for the current one).
     */
    public void loadUserFeed(int feedType, String userXid) {
        this.feedType = feedType;
        this.userXid = userXid;
        loadFirstPage();
    }

    /**
     * Reloads from the first page, starting tabIndex days back. The owner removes the scroll
     * listener before calling, so it is attached again here.
     */
    public void refresh(int tabIndex) {
        this.tabIndex = tabIndex;
        if (scrollListener != null) {
            removeOnScrollListener(scrollListener);
            addOnScrollListener(scrollListener);
        }
        loadFirstPage();
    }

    public void reloadFeed() {
        refresh(tabIndex);
    }

    public void loadNextPage() {
        if (nextPageUrl == null || loading || feedAdapter == null) {
            return;
        }
        feedAdapter.addProgressView();
        startRequest(nextPageUrl, false);
    }

    private void loadFirstPage() {
        if (userXid == null) {
            return;
        }
        nextPageUrl = null;
        startRequest(null, true);
    }

    private void startRequest(String nextUrl, boolean firstPage) {
        if (feedTask != null) {
            feedTask.cancel();
        }
        loading = true;
        FeedResponse handler = new FeedResponse(firstPage);
        if (feedType == TYPE_SOCIAL) {
            FeedTask.GetSocialFeed task = new FeedTask.GetSocialFeed(getContext(), userXid, tabIndex, handler);
            task.setNextUrl(nextUrl);
            feedTask = task;
        } else {
            FeedTask.GetUserFeed task = new FeedTask.GetUserFeed(getContext(), userXid, tabIndex, handler);
            task.setNextUrl(nextUrl);
            feedTask = task;
        }
        feedTask.enqueue();
    }

    private class FeedResponse extends TaskHandler<Social> {

        private final boolean firstPage;

        FeedResponse(boolean firstPage) {
            super(getContext());
            this.firstPage = firstPage;
        }

        @Override
        public void handleResult(Social social, ArmstrongTask<Social> task) {
            if (task.isCancelled() || feedAdapter == null) {
                return;
            }
            loading = false;
            feedTask = null;
            feedAdapter.removeProgressView();
            if (Utils.handleInvalidToken(getContext(), task)) {
                return;
            }
            if (social == null) {
                JBLog.debug(TAG, "Feed page failed");
                return;
            }
            if (firstPage) {
                feedAdapter.removeEndView();
                feedAdapter.trimItems();
            }
            int added = 0;
            if (social.feed != null) {
                for (Event event : social.feed) {
                    if (event != null) {
                        feedAdapter.addItem(new ListViewItem(FeedRecyclerViewAdapter.TYPE_EVENT, event));
                        if (feedType == TYPE_USER) {
                            trackUnread(event);
                        }
                        added++;
                    }
                }
            }
            nextPageUrl = social.links != null ? social.links.next : null;
            if (feedType == TYPE_USER) {
                unreadIds.clear();
                unreadIds.addAll(Feed.getUnreadFeed());
            }
            if (nextPageUrl == null) {
                feedAdapter.addEndView();
            }
            feedAdapter.notifyDataSetChanged();
            if (fragment != null) {
                if (firstPage && added == 0 && feedType == TYPE_SOCIAL) {
                    fragment.showMessageForType(FeedFragment.TYPE_FIRST);
                } else if (added > 0) {
                    fragment.hideMessage();
                }
                fragment.updateVisibleNuggets();
            }
        }
    }

    /**
     * Stores a row per readable part of a recent event: its own xid (or activity xid for a joined
     * user), its recovery and its insight. A stored row keeps its read flag.
     */
    private void trackUnread(Event event) {
        if (event.time_updated < TimeUtils.getRetentionStartTime()) {
            return;
        }
        if (event.xid != null) {
            saveFeed(event.xid, event.time_updated);
        } else if ("user_joined".equals(event.type)) {
            saveFeed(event.activity_xid, event.time_updated);
        }
        if (event.recovery != null) {
            saveFeed(event.recovery.xid, event.time_updated);
        }
        if (event.insight != null) {
            saveFeed(event.insight.xid, event.time_updated);
        }
    }

    private void saveFeed(String id, long timestamp) {
        Feed feed = new Feed();
        feed.feed_id = id;
        feed.feed_timestamp = timestamp;
        feed.save();
    }

    public boolean isFeedRead(String id) {
        return !unreadIds.contains(id);
    }

    public void markFeedRead(String id) {
        unreadIds.remove(id);
    }

    public int getUnreadFeedCount() {
        return unreadIds.size();
    }

    /**
     * Counts the insight page shown in the header row as displayed.
     */
    public void refreshInsightItem(View v) {
        View pager = v.findViewById(R.id.ra);
        if (pager instanceof ViewPager && ((ViewPager) pager).getAdapter() instanceof FeedFragment.InsightPagerAdapter) {
            View page = ((FeedFragment.InsightPagerAdapter) ((ViewPager) pager).getAdapter()).pages.get(((ViewPager) pager).getCurrentItem());
            if (page instanceof InsightItemView) {
                ((InsightItemView) page).trackDisplayed();
            }
        }
    }

    /**
     * Puts every visible nugget back to its plain card, as when its tab is left.
     */
    public void pauseVisibleNuggets() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FeedNuggetView) {
                ((FeedNuggetView) child).restoreCardAnimated();
            }
        }
    }

    /**
     * Stops any running request and drops the nuggets' images.
     */
    public void cleanup() {
        if (feedTask != null) {
            feedTask.cancel();
            feedTask = null;
        }
        clearOnScrollListeners();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FeedNuggetView) {
                ((FeedNuggetView) child).releaseViews();
            }
        }
        fragment = null;
    }
}
