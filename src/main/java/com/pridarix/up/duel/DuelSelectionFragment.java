/*
 * Shows the signed-in user's duels as one scrollable list: invites received and sent, active
 * duels, and ended duels paged in from the server. loadDuels clears the duel lists and starts
 * three requests: the friends list, active and matchmaking duels, and the first page of ended
 * duels. A background thread waits on a shared CountDownLatch for their handlers and then rebuilds
 * the item list on the UI thread through buildMasterList and updateViews. More ended duels load as
 * the user scrolls, through nextPageUrl. Creating a duel can be capped by feature metadata,
 * counted as distinct opponents.
 */
package com.pridarix.up.duel;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.api.duel.DuelListRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.datamodel.duel.DuelListResponse;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.teammates.NewTeamMatesActivity;
import com.pridarix.up.utils.InfiniteScrollListener;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class DuelSelectionFragment extends UpFragment implements AbsListView.RecyclerListener {

    protected static final String LOG_TAG = "DuelSelectionFragment";

    /**
     * Used both for starting a duel and for answering an invite; onActivityResult reloads the
     * duels when either screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_DUEL = 901;

    private PullToRefreshListView duelListView;

    /**
     * All these lists are copy-on-write, so response handlers can append while another thread
     * iterates a snapshot, and the remove inside the for-each in the dismiss listener is allowed.
     */
    final private List<Friendship.Friend> friends = new CopyOnWriteArrayList<Friendship.Friend>();
    final private List<Duel> activeDuels = new CopyOnWriteArrayList<Duel>();
    final private List<Duel> endedDuels = new CopyOnWriteArrayList<Duel>();
    final private List<Duel> sentInvites = new CopyOnWriteArrayList<Duel>();
    final private List<Duel> pendingInvites = new CopyOnWriteArrayList<Duel>();
    /**
     * Flat rows for the adapter: headers, separators, duels, invites and an optional Loading row,
     * rebuilt from the lists above by buildMasterList.
     */
    final private List<DuelItem> items = new CopyOnWriteArrayList<DuelItem>();

    /**
     * Distinct opponent uids from active duels and from sent and received invites; its size is the
     * count checked against maxActiveDuels, so two duels with the same opponent count once.
     */
    private HashSet<String> opponentUids = new HashSet<String>();

    private DuelSelectionViewAdapter adapter;

    private View emptyStateView;
    private View listStateView;
    private TextView headerTextView;
    private TextView addDuelTextView;

    /**
     * Link to the next page of ended duels; null means no further page, which stops both paging
     * and the trailing Loading row.
     */
    private String nextPageUrl;
    /**
     * Checked before requesting another page and set back to false when a page arrives.
     */
    private boolean loadingMore;
    /**
     * Latch of the newest load; duel handlers holding an older latch drop their data so a stale
     * response cannot mix into the fresh lists.
     */
    private CountDownLatch currentLatch;
    /**
     * Set in onAttach and cleared in onDetach; the background thread reads it to skip UI work once
     * the fragment is detached.
     */
    private Activity activity;
    private BadgeCountListener badgeCountListener;

    /**
     * Only applies when duelLimitEnabled is true, which onCreate sets after parsing the feature
     * metadata.
     */
    private int maxActiveDuels = 5;

    private boolean duelLimitEnabled = false;

    private InfiniteScrollListener scrollListener = new InfiniteScrollListener(10) {

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            // Fetches the next page only when a link exists and no page is in flight; its handler
            // appends ended duels and rebuilds the list.
            if ((nextPageUrl != null) && (!loadingMore)) {
                JBLog.debug(LOG_TAG, "Getting more duels");
                new DuelListRequest(getActivity(), nextPageUrl,
                        new LoadMoreDuelListResponseHandler(DuelSelectionFragment.this))
                .enqueue();
            }
        }
    };

    private PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // false forces the friends list to be fetched without the cache. Resetting the scroll
            // listener restarts its paging count for the fresh list.
            loadDuels(false);
            scrollListener.reset();
        }
    };

    private View.OnClickListener createDuelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The count is distinct opponents. With max_active "3" and opponents A, B and C, the
            // count is 3, so the toast is shown instead of the picker; with no limit configured
            // the picker always opens.
            if (!duelLimitEnabled || (getActiveDuelCount() < maxActiveDuels)) {
                Intent intent = new Intent(activity, SelectTeammateToDuelActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DUEL);
            } else {
                // The message string is formatted with the limit itself.
                Toast.makeText(getActivity(), getResources().getString(R.string.zN,
                                maxActiveDuels), Toast.LENGTH_LONG)
                .show();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The limit is read from the "up_duel" feature's metadata only when that feature is
        // enabled; otherwise the default of 5 stays unused because duelLimitEnabled remains false.
        Features features = Features.getFeatures();
        String featureName = "up_duel";
        if (features.isEnabled(featureName)) {
            JSONObject metaData = features.getMetaData(featureName);
            if (metaData != null) {
                // optString yields an empty string when the key is absent, and that case leaves
                // the limit disabled.
                String maxActive = metaData.optString("max_active");
                if (!"".equals(maxActive)) {
                    try {
                        // "4" gives maxActiveDuels 4 and turns the limit on. A non-numeric value
                        // throws before duelLimitEnabled is set, so the limit stays off.
                        maxActiveDuels = Integer.parseInt(maxActive);
                        duelLimitEnabled = true;
                    } catch (NumberFormatException ex) {
                        JBLog.error(LOG_TAG,
                                "Unable to parse maximum active duel limit" + maxActive, ex);
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // The indicator is turned off again by the finally block of the background thread in
        // loadDuels.
        getActivity().setProgressBarIndeterminateVisibility(true);

        final View view = inflater.inflate(R.layout.bx, container, false);

        duelListView = (PullToRefreshListView)view.findViewById(R.id.hu);
        View listFooter = view.findViewById(R.id.hr);

        // The footer view is what the list shows while the adapter is empty.
        duelListView.setEmptyView(listFooter);

        // A Loading row is placed before the adapter exists, so the list shows it until the first
        // buildMasterList clears items.
        addLoadingItem();
        adapter = new DuelSelectionViewAdapter(activity, this, R.id.hu, items);
        adapter.setOnDismissListener(new DuelSelectionViewAdapter.OnDismissListener() {

            @Override
            public void onItemDismissed(int position) {
                // Removes the row at the adapter position, then removes the matching ended duel,
                // so a later buildMasterList does not bring the dismissed row back.
                final DuelItem item = items.remove(position);
                if (item != null) {
                    // Match ids are compared ignoring case, and only the first match is removed.
                    for (Duel duel : endedDuels) {
                        if (duel.xid.equalsIgnoreCase(item.matchXid)) {
                            endedDuels.remove(duel);
                            break;
                        }
                    }
                }

                adapter.notifyDataSetChanged();

            }
        });

        duelListView.getRefreshableView().setAdapter(adapter);
        duelListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // The list position is shifted down by one, so position 1 maps to index 0 of
                // items.
                final DuelItem item = adapter.getItem(position - 1);

                JBLog.debug(LOG_TAG, "You selected this item: " + item);

                // Header, separator and Loading rows match no case, so clicking them does nothing.
                switch (item.type) {
                    case EndedDuel:
                    case ActiveDuel:
                        Intent intent = new Intent(getActivity(), DuelReviewActivity.class);
                        DuelReviewActivity.putMatchXid(intent, item.matchXid);
                        startActivity(intent);
                        break;

                    case InviteSent:
                    case ConfirmInvite:
                        intent = new Intent(getActivity(), SendDuelInvitationActivity.class);
                        // true for an invite the user sent and false for one received, so the
                        // invitation screen gets the same extras in both cases with only this flag
                        // differing.
                        boolean forReMatch = item.type.compareTo(DuelItem.Type.InviteSent) == 0;
                        SendDuelInvitationActivity.putInviteExtras(intent, item.inviteXid,
                                User.getCurrent().xid, item.opponentXid, item.opponentFirstName,
                                item.opponentName, item.opponentImage, forReMatch,
                                item.lengthMinutes, item.isPrivate);
                        startActivityForResult(intent, REQUEST_CODE_DUEL);
                        break;
                }
            }

        });

        // Drives loading of further ended-duel pages as the list nears its end.
        duelListView.setOnScrollListener(scrollListener);

        // Recycled rows pass through onMovedToScrapHeap, which drops their profile image.
        duelListView.getRefreshableView().setRecyclerListener(this);

        headerTextView = (TextView)view.findViewById(R.id.Gs);
        // The header acts as the create-duel button and is gated by the active-duel limit.
        headerTextView.setOnClickListener(createDuelClickListener);

        addDuelTextView = (TextView)view.findViewById(R.id.aK);
        View.OnClickListener addTeammateClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTeammateSelection();
            }
        };
        addDuelTextView.setOnClickListener(addTeammateClickListener);

        emptyStateView = view.findViewById(R.id.hw);
        listStateView = view.findViewById(R.id.hv);

        // The first load may serve friends from cache.
        loadDuels(true);
        return view;
    }

    /**
     * Loads friends, active duels, duel invites and ended duels.
     * 
     * @param useCache if the friends list may be served from cache
     */
    private void loadDuels(final boolean useCache) {
        // Guarded because loadDuels also runs from refresh and activity results, when the fragment
        // may no longer be attached.
        if (activity != null) {
            activity.setProgressBarIndeterminateVisibility(true);
        }

        // The duel lists are emptied before the requests so the handlers append to empty
        // lists. The friends list is replaced only when its response succeeds. Duel responses
        // from an earlier load no longer match currentLatch and are dropped.
        activeDuels.clear();
        pendingInvites.clear();
        sentInvites.clear();
        endedDuels.clear();

        /* We don't really handle ordering of these operations very well and it's theoretically
        * possible that they'll all come back at the same time, or in any order.  For that
        * reason, we'll wait until all of them have returned, but only up to a certain
        * timeout.
        */
        final CountDownLatch latch = new CountDownLatch(3);
        // Three countdowns are expected: one from the friends handler and one from each of the two
        // duel-list handlers. Storing the latch here marks this load as the current one.
        currentLatch = latch;

        // Waiting on the latch blocks, so it is done off the UI thread; the requests themselves
        // are only enqueued here.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // When no activity is attached no friends request is made, so only two countdowns
                // can arrive and the wait ends at the timeout.
                requestFriends(!useCache, latch);

                requestDuelLists(latch);

                try {
                    // Waits at most ten seconds; either way the list is then rebuilt from whatever
                    // the handlers have appended.
                    if (latch.await(10L, TimeUnit.SECONDS)) {
                        JBLog.debug(LOG_TAG, "Got all results, refreshing view.");
                    } else {
                        JBLog.debug(LOG_TAG, "Timed out, well refreshing view anyway.");
                    }
                    // The list is built on the UI thread even after a timeout, from
                    // whatever has arrived so far.

                    // Only update the views while still attached to an activity
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                buildMasterList();
                                updateViews();
                            }
                        });
                    }
                } catch (InterruptedException ex) {
                    JBLog.warn(LOG_TAG, "Interrupted while waiting for refresh", ex);
                } finally {
                    // Stop progress indicator
                    final Activity parentActivity = activity;
                    // Runs after a timeout or an interrupt as well. The refresh spinner and the
                    // progress indicator are stopped only when the fragment is marked visible to
                    // the user.
                    if ((parentActivity != null) && getUserVisibleHint()) {
                        parentActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                duelListView.onRefreshComplete();
                                parentActivity.setProgressBarIndeterminateVisibility(false);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Update views by examining the duel, invites and friend lists.
     */
    private void updateViews() {
        // Any row, even one header, keeps the list visible and shows the create-duel header. With
        // no rows but some friends, the list stays with its create button. With neither, the empty
        // state is shown with the add-teammate link.
        if (items.size() > 0) {
            // show the create duel button
            headerTextView.setVisibility(View.VISIBLE);
            addDuelTextView.setVisibility(View.GONE);

        } else if (friends.size() > 0) {
            // hide empty view, show list view
            emptyStateView.setVisibility(View.GONE);
            listStateView.setVisibility(View.VISIBLE);
            headerTextView.setVisibility(View.VISIBLE);
            addDuelTextView.setVisibility(View.GONE);
        } else {
            // hide list view, show empty view
            listStateView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
            addDuelTextView.setVisibility(View.VISIBLE);
            headerTextView.setVisibility(View.GONE);
        }
        // The badge shows the number of received invites, not of all rows.
        adapter.notifyDataSetChanged();

        // pending invites
        updateBadgeCount(pendingInvites.size());
    }

    /**
     * Builds a master list of all duels, invites and inactive duels.
     */
    private void buildMasterList() {
        // Set once any section has been added, so a SegmentHeader goes only between two sections
        // and never at the top.
        boolean requireSeparator = false;
        // clear list
        items.clear();

        // Add all pending invites.
        JBLog.debug(LOG_TAG, "creating master list..");
        JBLog.debug(LOG_TAG, "active: " + activeDuels.size() + " ended: " + endedDuels.size());
        // Received and sent invites share one section under one header: received first, then sent.
        if (!pendingInvites.isEmpty() || !sentInvites.isEmpty()) {

            // pending headlines
            DuelItem headline = new DuelItem();
            headline.type = DuelItem.Type.PendingInvitesHeader;
            items.add(headline);
            addPendingInvites();

            addSentInvites();
            requireSeparator = true;
        }

        // add active duels and "active duel" header, show only when not empty
        if (!activeDuels.isEmpty()) {
            if (requireSeparator) {
                DuelItem separationItem = new DuelItem();
                separationItem.type = DuelItem.Type.SegmentHeader;
                items.add(separationItem);
            }

            // active duels
            DuelItem headline = new DuelItem();
            headline.type = DuelItem.Type.ActiveDuelsHeader;
            items.add(headline);
            addActiveDuels();
            requireSeparator = true;
        }

        // add ended duels and "ended duel" header, show only when not empty
        if (!endedDuels.isEmpty()) {
            if (requireSeparator) {
                DuelItem separationItem = new DuelItem();
                separationItem.type = DuelItem.Type.SegmentHeader;
                items.add(separationItem);
            }
            // ended duels
            DuelItem headline = new DuelItem();
            headline.type = DuelItem.Type.EndedDuelsHeader;
            items.add(headline);
            addEndedDuels();
            // load more if more duel sessions are available
            if (nextPageUrl != null) {
                // Example: 2 active, 3 ended and a next link give ActiveDuelsHeader, 2 active
                // rows, SegmentHeader, EndedDuelsHeader, 3 ended rows and Loading, 9 rows in all.
                // The Loading row is only added in the ended section, so it never appears when no
                // ended duel is listed.
                addLoadingItem();
            }
        }

    }

    /**
     * Adds ended duels
     */
    private void addEndedDuels() {

        for (Duel curr : endedDuels) {
            items.add(createDuelItem(curr, DuelItem.Type.EndedDuel));
        }

    }

    private void addActiveDuels() {
        for (Duel curr : activeDuels) {
            items.add(createDuelItem(curr, DuelItem.Type.ActiveDuel));
        }
    }

    /**
     * Fills one row from a duel for both active and ended duels. The user's side comes from
     * getPlayer and the other side from getOpponent.
     */
    private DuelItem createDuelItem(final Duel curr, final DuelItem.Type type) {
        DuelPlayer it = curr.getPlayer();
        DuelPlayer opponent = curr.getOpponent();
        DuelItem item;
        item = new DuelItem();
        item.type = type;
        item.matchXid = curr.xid;
        // The first invite's id is read, so the duel must carry at least one invite.
        item.inviteXid = curr.match_invites.get(0).xid;
        // The end time is in seconds and DateTime takes milliseconds: 1,500,000,000 seconds
        // becomes 1,500,000,000,000 ms.
        item.endTime = new DateTime(curr.getMatchEndTime() * 1000L);
        item.lengthMinutes = curr.length_minutes;
        item.isPrivate = curr.isPrivate();
        // user
        item.userFirstName = it.first;
        item.userImage = it.image;
        item.userXid = it.xid;
        item.userScore = it.score;
        // opponent
        item.opponentXid = opponent.uid;
        item.opponentFirstName = opponent.first;
        // The opponent's xid is taken from the player's uid field; the full name comes from
        // name().
        item.opponentName = opponent.name();

        item.opponentImage = opponent.image;
        item.opponentScore = opponent.score;
        item.winStatus = curr.getWinStatus();

        return item;
    }

    private void addPendingInvites() {

        for (Duel curr : pendingInvites) {
            DuelInvite matchInvite = curr.match_invites.get(0);
            DuelItem item = new DuelItem();
            item.matchXid = curr.xid;
            item.lengthMinutes = curr.length_minutes;
            item.inviteXid = matchInvite.xid;
            item.type = DuelItem.Type.ConfirmInvite;
            item.isPrivate = curr.isPrivate();
            // The invite's sender is looked up among friends for full name and image; if none is
            // found, the invite's own data fills the row.
            Friendship.Friend friend = findFriend(matchInvite.from_uid);
            // friend might not be in our list
            if (friend != null) {
                item.opponentFirstName = friend.first;
                item.opponentName = friend.name;
                item.opponentImage = friend.image;
                item.opponentXid = friend.xid;
            } else {
                // With no friend record, the first name serves as the full name too.
                item.opponentFirstName = matchInvite.from_first;
                item.opponentName = matchInvite.from_first;
                item.opponentXid = matchInvite.from_uid;
                try {
                    // Takes the first player's image; any failure, such as an empty player list,
                    // is logged and leaves the image null while the row is still added.
                    item.opponentImage = curr.players.get(0).image;
                } catch (Exception e) {
                    JBLog.warn(LOG_TAG, "Unable to get profile picture for invite from unknown player",
                            e);
                }
            }

            items.add(item);
        }
    }

    private void addSentInvites() {

        for (Duel curr : sentInvites) {
            DuelInvite matchInvite = curr.match_invites.get(0);
            DuelItem item = new DuelItem();
            item.matchXid = curr.xid;
            item.lengthMinutes = curr.length_minutes;
            item.inviteXid = matchInvite.xid;
            item.type = DuelItem.Type.InviteSent;
            item.isPrivate = curr.isPrivate();
            // Same as received invites, but keyed by the recipient; when no friend matches, the
            // row gets no image.
            Friendship.Friend friend = findFriend(matchInvite.to_uid);

            // friend might not be in our list
            if (friend != null) {
                item.opponentFirstName = friend.first;
                item.opponentName = friend.name;
                item.opponentImage = friend.image;
                item.opponentXid = friend.xid;
            } else {
                item.opponentFirstName = matchInvite.to_first;
                item.opponentName = matchInvite.to_first;
                item.opponentXid = matchInvite.to_uid;
            }
            items.add(item);
        }
    }

    /**
     * Adds a row of type Loading, used both as the initial placeholder and as the trailing row
     * while more ended duels exist.
     */
    private void addLoadingItem() {
        DuelItem loadingItem = new DuelItem();
        loadingItem.type = DuelItem.Type.Loading;
        items.add(loadingItem);
    }

    /**
     * Linear search returning the first friend whose xid equals the given one, or null. Before the
     * friends response arrives the list may be empty, so every invite then takes the fallback
     * path.
     */
    private Friendship.Friend findFriend(final String xid) {
        for (Friendship.Friend curr : friends) {
            if (xid.equals(curr.xid)) {
                return curr;
            }
        }

        JBLog.debug(LOG_TAG, "No friend found with xid=" + xid);

        return null;
    }

    /**
     * Sends two requests that both count down the same latch. The first asks for active and
     * matchmaking duels and leaves paging off. The second asks for the user's ended duels, and its
     * handler records the next-page link.
     */
    private void requestDuelLists(final CountDownLatch latch) {

        // Active or Matching-Making Duels
        new DuelListRequest(activity,
                new DuelStatus[]{DuelStatus.ACTIVE, DuelStatus.MATCHMAKING},
                new DuelListResponseHandler(latch, false)).enqueue();

        // Ended duels, first page
        new DuelListRequest(activity, Utils.getUserXid(activity),
                new DuelStatus[]{DuelStatus.ENDED}, 5,
                new DuelListResponseHandler(latch, true)).enqueue();
    }

    /**
     * Does nothing without an attached activity. The cache is allowed only when no forced refresh
     * is requested.
     */
    private void requestFriends(final boolean forceRefresh, final CountDownLatch latch) {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            String userXid = Utils.getUserXid(parentActivity);
            FriendsRequest.GetFriendsList request = new FriendsRequest.GetFriendsList(parentActivity, userXid);
            request.setListener(new FriendsListTaskHandler(parentActivity, latch));
            if (!forceRefresh) {
                request.enableCache();
            }
            request.enqueue();
        }
    }

    /**
     * Sorts one duel-list response into the invite, active and ended lists. includeNextPage marks
     * the ended-duels request, which alone updates nextPageUrl; the other request alone resets
     * opponentUids.
     */
    private class DuelListResponseHandler extends TaskHandler {

        private final CountDownLatch latch;
        private final boolean includeNextPage;

        public DuelListResponseHandler(final CountDownLatch latch, final boolean includeNextPage) {
            super(DuelSelectionFragment.this);
            this.latch = latch;
            this.includeNextPage = includeNextPage;
        }

        @Override
        public void handleResult(final Object object, final ArmstrongTask task) {
            handleDuelListResponse((DuelListResponse)object, task);
        }

        public void handleDuelListResponse(final DuelListResponse response,
                final ArmstrongTask<DuelListResponse> task) {
            // A null response or one from an older load adds nothing, yet this handler still
            // counts down its own latch so its waiting thread is not held up.
            if ((response != null) && (latch == currentLatch)) {
                // only the active/matchmaking list fills the opponent set
                if (!includeNextPage) {
                    // Cleared here because the active and matchmaking response carries every duel
                    // that feeds the opponent set.
                    opponentUids.clear();
                }
                for (Duel curr : response.items) {
                    Duel.Status status = Duel.Status.fromCode(curr.status);
                    switch (status) {
                        case MATCHMAKING:
                            // It's an invite if it has at least one so far
                            if ((curr.match_invites != null) && (curr.match_invites.size() > 0)) {
                                // assumes only 1 invite sent or
                                // received for now
                                DuelInvite invite = curr.match_invites.get(0);
                                // The first invite decides the direction. If the current user sent
                                // it, the recipient is tracked and the duel goes to sent invites;
                                // otherwise the sender is tracked and it goes to pending invites.
                                // Matchmaking duels without invites are not listed.
                                String inviteSentBy = invite.from_uid;
                                // user sent invite
                                if (User.getCurrent().xid.equals(inviteSentBy)) {
                                    // track the invited opponent
                                    opponentUids.add(invite.to_uid);
                                    sentInvites.add(curr);
                                } else {
                                    opponentUids.add(invite.from_uid);
                                    // friend sent invite
                                    pendingInvites.add(curr);
                                }
                            }
                            break;
                        case ACTIVE:
                            // An active duel adds its opponent to the limit count.
                            opponentUids.add(curr.getOpponent().uid);
                            activeDuels.add(curr);
                            break;
                        case ENDED:
                            endedDuels.add(curr);
                            break;
                        default:
                            break;
                    }
                }
                // A response without links ends paging by setting nextPageUrl to null.
                if (includeNextPage) {
                    if (response.links != null) {
                        nextPageUrl = response.links.next;
                    } else {
                        nextPageUrl = null;
                    }
                }
            }
            latch.countDown();
        }
    }

    /**
     * Replaces the friends list only on success, so a failed response keeps the previous friends.
     * It counts down the latch either way.
     */
    private class FriendsListTaskHandler extends TaskHandler {

        private final CountDownLatch latch;

        public FriendsListTaskHandler(final Context context, final CountDownLatch latch) {
            super(context);
            this.latch = latch;
        }

        @Override
        public void handleResult(final Object object, final ArmstrongTask task) {
            handleFriendsResponse((Friendship.FriendsList)object, task);
        }

        public void handleFriendsResponse(final Friendship.FriendsList response,
                final ArmstrongTask<Friendship.FriendsList> friendsTask) {
            if (response != null) {
                friends.clear();
                friends.addAll(Arrays.asList(response.friends.items));
            } else {
                JBLog.error(LOG_TAG, "FriendsList request failed");
            }
            latch.countDown();
        }
    }

    /**
     * Handles a further page of ended duels outside any latch. Only ENDED entries are kept,
     * appended after those already loaded, and then the whole list is rebuilt.
     */
    private class LoadMoreDuelListResponseHandler extends TaskHandler {

        public LoadMoreDuelListResponseHandler(final UpFragment fragment) {
            super(fragment);
        }

        @Override
        public void handleResult(final Object object, final ArmstrongTask task) {
            handleLoadMoreResponse((DuelListResponse)object, task);
        }

        public void handleLoadMoreResponse(final DuelListResponse response,
                final ArmstrongTask<DuelListResponse> task) {
            // On a null response nothing changes, including loadingMore.
            if (response != null) {
                for (Duel curr : response.items) {
                    Duel.Status status = Duel.Status.fromCode(curr.status);
                    switch (status) {
                        case ENDED:
                            endedDuels.add(curr);
                            break;
                    }
                }
                if (response.links != null) {
                    nextPageUrl = response.links.next;
                } else {
                    nextPageUrl = null;
                }

                buildMasterList();
                // Cleared after the rebuild so the scroll listener may ask for the following page.
                loadingMore = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the activity so request construction and the background thread can reach it without
     * calling getActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The pull-to-refresh listener is set only while resumed and removed again in onPause, so a
     * pull cannot start a load while the fragment is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        styleActionBar();
        duelListView.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        duelListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener) null);
    }

    /**
     * Once cleared, the load thread skips its UI update and the loadDuels guard skips the progress
     * indicator.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with this code reloads with cached friends; other codes go to the superclass.
        if (requestCode == REQUEST_CODE_DUEL) {
            if (resultCode == Activity.RESULT_OK) {
                loadDuels(true);
            } else {
                // canceled
                JBLog.debug(LOG_TAG, "User canceled send match invite.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.x, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The menu item opens the teammate screen, as the add-teammate link does.
        switch (item.getItemId()) {
            case R.id.aH: {
                openTeammateSelection();
                result = true;
                break;
            }
            default:
                JBLog.debug(LOG_TAG, "onOptionsItemSelected");
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void openTeammateSelection() {
        Intent intent = new Intent(getActivity().getApplicationContext(), NewTeamMatesActivity.class);
        startActivity(intent);
    }

    /**
     * Shows home and title, sets a solid background color and the screen title. Called in onResume
     * so it is applied each time the fragment returns.
     */
    private void styleActionBar() {

        // Set up the action bar.
        final Activity parentActivity = getActivity();
        if (parentActivity != null) {
            final ActionBar actionBar = parentActivity.getActionBar();

            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);

                final ColorDrawable bgDrawable = new ColorDrawable(0xFF1A1A1A);
                actionBar.setBackgroundDrawable(bgDrawable);
                actionBar.setTitle(R.string.QD);
            }
        }
    }

    /**
     * Clears the profile image of a row entering the recycle pool, so a reused row does not show
     * the previous duel's picture.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        ImageView profileImage = (ImageView)view.findViewById(R.id.xK);

        if (profileImage != null) {
            profileImage.setImageBitmap(null);
        }

        profileImage = (ImageView)view.findViewById(R.id.xK);

        if (profileImage != null) {
            profileImage.setImageBitmap(null);
        }

    }
    
    /**
     * Counts distinct opponents, not duels: an active duel with A, a sent invite to A and a
     * received invite from B give 2.
     */
    private int getActiveDuelCount() {
        return opponentUids.size();
    }

    public void setBadgeCountListener(BadgeCountListener badgeCountListener) {
        this.badgeCountListener = badgeCountListener;
    }

    /**
     * A no-op until a listener is set through setBadgeCountListener.
     */
    private void updateBadgeCount(int numberOfPendingDuels) {
        if (badgeCountListener != null) {
            badgeCountListener.onCountChanged(numberOfPendingDuels, BadgeCountListener.BadgeType.PENDING_DUELS);
        }
    }
}
