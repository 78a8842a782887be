/*
 * Shows the current user's duels as one RecyclerView list grouped into an invitations section
 * (incoming, suggested players, outgoing), an active section, an ended section, an optional
 * history link and a rules row. refresh starts a worker thread that enqueues two or three requests
 * and blocks on a CountDownLatch for up to 20 seconds until each response handler has counted down
 * once. The handlers fill five shared CopyOnWriteArrayLists and may set loadFailed. The worker
 * then rebuilds listItems, which the adapter holds by reference, and on the UI thread switches
 * between the list, the cold-start view and the error screen. Per-row click listeners open the
 * detail, invitation, profile, rematch or rules screens, or accept an incoming invite in place.
 */
package com.pridarix.up.duel.management;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.api.duel.DuelListRequest;
import com.pridarix.up.api.duel.DuelSuggestionsRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.datamodel.duel.DuelInvitedPlayer;
import com.pridarix.up.datamodel.duel.DuelListResponse;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.duel.DuelHistoryActivity;
import com.pridarix.up.duel.DuelInvitationActivity;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.duel.StartADuelActivity;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * onAttach must run before onCreateView, because the layout manager, the adapter and the swipe
 * offset are all built from the activity field that onAttach sets.
 */
public class DuelManagementFragment extends UpFragment {

    /**
     * Request code passed to startActivityForResult by the create-duel, invitation and suggestion
     * flows.
     */
    public static final int REQUEST_CODE = 901;

    /**
     * The ended section shows at most this many duels, while the ended request asks for one more
     * so that hasMoreEnded can be decided.
     */
    public static final int MAX_ENDED_DUELS = 5;
    /**
     * createDuel opens the start screen only while fewer than 10 outgoing duels are held, and at
     * 10 it shows a dialog instead.
     */
    private static final int MAX_ACTIVE_DUELS = 10;

    protected static final String TAG = DuelManagementFragment.class.getSimpleName();

    /**
     * Decides which navigation icon onResume gives the toolbar.
     */
    private boolean fromHome;

    @InjectView(R.id.ii) RecyclerView mRecyclerView;
    @InjectView(R.id.PD) SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Made visible only after a failed load that leaves every section empty.
     */
    @InjectView(R.id.jz) View mErrorScreen;

    /**
     * Shown only when a load succeeded and every section came back empty.
     */
    @InjectView(R.id.fv) View mColdStart;
    @InjectView(R.id.fw) View mCreateADuelButton;

    /**
     * Set in onAttach and nulled in onDetach; the worker thread checks it before posting any work
     * to the UI thread.
     */
    private UpActivity activity;

    /**
     * Cleared at the start of each refresh, then set by a latch timeout or by a null response to
     * either duel list request, but not by a null suggestions response.
     */
    private boolean loadFailed;
    /**
     * True when the ended request returned more than MAX_ENDED_DUELS duels, which adds the
     * view-all history row.
     */
    private boolean hasMoreEnded;

    /**
     * These five lists are written by the response handlers and read by the worker thread and
     * listeners; as CopyOnWriteArrayLists, each iteration works on a snapshot even if a handler
     * clears and refills the list meanwhile.
     */
    private final List<Duel> activeDuels = new CopyOnWriteArrayList<>();
    private final List<Duel> endedDuels = new CopyOnWriteArrayList<>();
    private final List<Duel> outgoingDuels = new CopyOnWriteArrayList<>();
    private final List<Duel> incomingDuels = new CopyOnWriteArrayList<>();
    private final List<DuelInvitedPlayer> suggestedPlayers = new CopyOnWriteArrayList<>();

    /**
     * The same list object is handed to the adapter, so buildListItems changes what the adapter
     * shows once notifyAdapter runs.
     */
    private final List<DuelListViewItem> listItems = new CopyOnWriteArrayList<>();
    private LinearLayoutManager layoutManager;

    private DuelManagementViewAdapter adapter;

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _fragmentView = WidgetUtil.inflateWithFont(getActivity(), R.layout.bJ, null);
        toolbar = (Toolbar) _fragmentView.findViewById(R.id.RX);
        ButterKnife.inject(this, _fragmentView);
        setHasOptionsMenu(true);
        // Only hosting by HomeFragmentActivity counts as coming from home.
        this.fromHome = getActivity() instanceof HomeFragmentActivity;

        layoutManager = new LinearLayoutManager(activity);

        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new DuelManagementViewAdapter(activity, listItems);
        mRecyclerView.setAdapter(adapter);
        // The scroll listener keeps pull-to-refresh enabled only while the first row is visible.
        mRecyclerView.addOnScrollListener(new DuelScrollListener(layoutManager));

        mSwipeRefreshLayout.setProgressViewOffset(true, 0, activity.getActionBarHeight());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh uses no extra spinner because the swipe layout already shows its
                // own indicator.
                refresh(Spinner.NONE);
            }
        });

        WidgetUtil.applyCustomFont((TextView) ButterKnife.findById(_fragmentView, R.id.iu));
        return _fragmentView;
    }

    private class DuelScrollListener extends RecyclerView.OnScrollListener {

        private final LinearLayoutManager layoutManager;

        public DuelScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Enabling the swipe only at position 0 lets a downward drag in the middle of the list
            // scroll instead of triggering a refresh.
            mSwipeRefreshLayout.setEnabled(layoutManager.findFirstVisibleItemPosition() == 0);
        }
    }

    /**
     * Selects which progress indicator refresh shows: none for swipe, the action bar spinner for
     * resume and retry, or a full-page view for the explicit refresh button.
     */
    private enum Spinner {
        NONE, ACTIONBAR, FULLPAGE
    }

    /**
     * Guards against overlapping loads; set before the worker starts and cleared on the UI thread
     * after the results are applied.
     */
    private boolean loading;

    private ProgressView fullPageProgress;

    /**
     * The spinner and the button disabling happen before the loading check, so a call made while a
     * load is running still shows its indicator but enqueues no new requests.
     */
    private void refresh(Spinner spinnerStyle) {
        if (activity != null) {
            switch (spinnerStyle) {
                case ACTIONBAR:
                    activity.setProgressBarIndeterminateVisibility(true);
                    break;
                case FULLPAGE:
                    fullPageProgress = ProgressView.show(getActivity(), "", "", true, false);
                    break;
                default:
                    break;
            }
        }

        // Stays disabled until the finally block posts its re-enable, so no new duel can be
        // started from the cold-start view mid-load.
        mCreateADuelButton.setEnabled(false);

        if (!loading) {
            loading = true;
            loadFailed = false;

            // A separate thread is needed because latch.await blocks for up to 20 seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // one count per request; suggestions are only requested with email invites enabled
                    int count = Features.getFeatures().isEnabled("up_duel_email_invites") ? 3 : 2;

                    // The count must equal the number of handlers requestDuels creates, since each
                    // handler counts down exactly once, success or not.
                    CountDownLatch latch = new CountDownLatch(count);
                    requestDuels(latch);
                    try {
                        // await returns false if the count has not reached zero in 20 seconds. For
                        // example, with suggestions enabled and only the two duel handlers
                        // finished, the count stays at 1, and the timeout is treated as a failed
                        // load.
                        final boolean result = latch.await(20, TimeUnit.SECONDS);
                        if (result) {
                            JBLog.debug(TAG, "Got all results, refreshing view.");
                        } else {
                            JBLog.debug(TAG, "Timed out, well refreshing view anyway.");
                            loadFailed = true;
                        }

                        // The list is only rebuilt when at least one section has content;
                        // otherwise it is emptied.
                        if (hasDuels()) {
                            buildListItems();
                            // The event is saved on any refresh that ends with content, even after
                            // a timeout.
                            SystemEvent.duelManagementEvent(true).save();
                        } else {
                            // Clearing instead of rebuilding also drops the history and rules
                            // rows, so an empty result shows no list rows at all.
                            listItems.clear();
                        }

                        if (activity != null) {
                            // View changes must happen on the UI thread, and this is skipped if
                            // the fragment was detached during the wait.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the cold-start view is hidden so that the error
                                    // screen, not the empty-state prompt, is what the user sees.
                                    if (hasDuels() || loadFailed) {
                                        mColdStart.setVisibility(View.GONE);
                                    } else {
                                        mColdStart.setVisibility(View.VISIBLE);
                                        SystemEvent.duelManagementEvent(true).save();
                                    }

                                    if (loadFailed) {
                                        showErrorScreen();
                                    } else {
                                        hideErrorScreen();
                                    }

                                    notifyAdapter();

                                    mSwipeRefreshLayout.setRefreshing(false);
                                    loading = false;
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        JBLog.error(TAG, "Interrupted while waiting for refresh", e);
                    } finally {
                        // Runs after success, timeout or interruption to remove the spinners and
                        // re-enable the controls, but only while the fragment is attached and its
                        // user-visible hint is set.
                        if (activity != null && getUserVisibleHint()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fullPageProgress != null) {
                                        fullPageProgress.hide();
                                    }
                                    activity.setProgressBarIndeterminateVisibility(false);
                                    loading = false;

                                    // Re-evaluates swipe enablement, because the rebuilt list may
                                    // have changed the first visible position.
                                    mSwipeRefreshLayout.setEnabled(layoutManager.findFirstVisibleItemPosition() == 0);

                                    mCreateADuelButton.setEnabled(true);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    private void hideErrorScreen() {
        mErrorScreen.setVisibility(View.GONE);
    }

    /**
     * Offers the no-network dialog, but raises the error view only when no section has content, so
     * lists from an earlier load stay on screen after a failed refresh.
     */
    private void showErrorScreen() {
        if (getActivity() != null) {
            NoNetworkDialog.showIfNeeded(getActivity(), false);
        }
        if (!hasDuels()) {
            mErrorScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when accepting an invite fails; its positive button reloads the lists with the action
     * bar spinner rather than repeating the accept call.
     */
    private void showRetryDialog() {

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(R.string.zP)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.BJ, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refresh(Spinner.ACTIONBAR);
                }
            });
        builder.show();
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds listItems from scratch as: an invitations header (type 1) with incoming, suggestion
     * and outgoing rows; an active header (2) with rows; an ended header (3) with rows; an
     * optional view-all row (11); and a rules row (10) that is always added. For example, one
     * active and two ended duels with hasMoreEnded set give types 2, 4, 3, 5, 5, 11, 10.
     */
    private void buildListItems() {
        listItems.clear();

        if (!(incomingDuels.isEmpty() && outgoingDuels.isEmpty() && suggestedPlayers.isEmpty())) {
            DuelListViewItem item = new DuelListViewItem(1);
            listItems.add(item);

            addIncomingItems();

            addSuggestionItems();

            addOutgoingItems();

            // At least one of the three lists is non-empty here, so the last item is always a row
            // of this section and never its header.
            listItems.get(listItems.size() - 1).setLastInSection(true);
        }

        if (!activeDuels.isEmpty()) {
            listItems.add(new DuelListViewItem(2));
            addActiveItems();
        }

        if (!endedDuels.isEmpty()) {
            listItems.add(new DuelListViewItem(3));
            addEndedItems();
        }

        if (hasMoreEnded) {
            DuelListViewItem viewAll = new DuelListViewItem(11);
            viewAll.clickListener = historyClickListener;
            listItems.add(viewAll);
        }

        DuelListViewItem rules = new DuelListViewItem(10);
        rules.clickListener = rulesClickListener;
        listItems.add(rules);
    }

    /**
     * Suggested players count as content too, so a user with only suggestions still gets a list
     * instead of the cold-start view.
     */
    private boolean hasDuels() {
        return !activeDuels.isEmpty() || !endedDuels.isEmpty() || !outgoingDuels.isEmpty() || !incomingDuels
            .isEmpty() || !suggestedPlayers.isEmpty();
    }

    /**
     * Sorts a copy, leaving endedDuels in response order, in the reverse of
     * Duel.SORT_CLOSEOUT_TIME's ordering. Each ended row gets both a detail listener and a rematch
     * listener.
     */
    private void addEndedItems() {
        List<Duel> sortedEnded = new ArrayList<>();
        sortedEnded.addAll(endedDuels);
        Collections.sort(sortedEnded, Collections.reverseOrder(Duel.SORT_CLOSEOUT_TIME));
        for (Duel duel : sortedEnded) {
            DuelListViewItem item = new DuelListViewItem(5, duel);
            item.clickListener = new OnDuelClickedListener(item);
            item.rematchClickListener = new OnRematchClickedListener(item);

            listItems.add(item);
        }
    }

    /**
     * Opens the start-duel screen prefilled from the ended duel that the row holds.
     */
    private class OnRematchClickedListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnRematchClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (activity != null) {
                Intent intent = new Intent(activity, StartADuelActivity.class);
                StartADuelActivity.putSetupFromDuel(intent, (Duel) item.getData());
                startActivity(intent);
            }
        }
    }

    /**
     * Active duels are sorted into Duel.SORT_CLOSEOUT_TIME order on a copy, and each row opens the
     * duel's detail screen.
     */
    private void addActiveItems() {
        List<Duel> sortedActive = new ArrayList<>();
        sortedActive.addAll(activeDuels);
        Collections.sort(sortedActive, Duel.SORT_CLOSEOUT_TIME);

        for (Duel duel : sortedActive) {
            DuelListViewItem item = new DuelListViewItem(4, duel);
            item.clickListener = new OnDuelClickedListener(item);
            listItems.add(item);
        }
    }

    /**
     * A row tap opens the invitation screen, while the action button accepts the first match
     * invite directly. Indexing that invite relies on the active handler only filing duels with at
     * least one invite as incoming.
     */
    private void addIncomingItems() {
        for (Duel duel : incomingDuels) {
            DuelListViewItem item = new DuelListViewItem(6, duel);
            item.clickListener = new OnInviteClickedListener(item);
            item.actionClickListener = new OnInviteActionClick(duel.xid, duel.match_invites.get(0).xid,
                DuelInvite.Status.accepted);
            listItems.add(item);
        }
    }

    /**
     * Outgoing rows open the invitation screen on tap, and their profile listener opens the
     * invitee of the first match invite.
     */
    private void addOutgoingItems() {
        for (Duel duel : outgoingDuels) {
            DuelListViewItem item = new DuelListViewItem(7, duel);
            item.clickListener = new OnInviteClickedListener(item);
            item.profileClickListener = new OnProfileClickedListener(item);
            listItems.add(item);
        }
    }

    /**
     * For suggestion rows the tap and the action button share one listener, so both open the
     * start-duel screen prefilled for that player.
     */
    private void addSuggestionItems() {
        for (DuelInvitedPlayer player : suggestedPlayers) {
            DuelListViewItem item = new DuelListViewItem(8, player);
            item.actionClickListener = item.clickListener = new OnDuelSuggesionClickListener(item);
            item.profileClickListener = new OnProfileClickedListener(item);
            listItems.add(item);
        }
    }

    private View.OnClickListener rulesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DuelRulesActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DuelHistoryActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The feature check here must agree with the one that sizes the latch in refresh; if they
     * differ, the latch either releases too early or waits out the full timeout. Active and
     * matchmaking duels come in one request that the active handler later splits.
     */
    private void requestDuels(CountDownLatch latch) {
        if (Features.getFeatures().isEnabled("up_duel_email_invites")) {
            new DuelSuggestionsRequest(getUpActivity(), new DuelSuggestionsResponseHandler(latch)).enqueue();
        }
        new DuelListRequest(activity, new DuelStatus[]{DuelStatus.ACTIVE, DuelStatus.MATCHMAKING},
            new ActiveDuelListResponseHandler(latch))
            .enqueue();
        // one more than is shown, so it is known whether older duels exist
        new DuelListRequest(activity, Utils.getUserXid((Context) activity), new DuelStatus[]{DuelStatus.ENDED}, 6,
            new EndedDuelListResponseHandler(latch)).enqueue();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an UpActivity, which the toolbar and progress calls
        // elsewhere depend on.
        this.activity = (UpActivity) activity;
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        // Every resume reloads all sections, including a return from a screen started for a
        // result.
        refresh(Spinner.ACTIONBAR);
        int initialIconResId = fromHome ? R.drawable.sO : R.drawable.cX;
        if (toolbar != null) {
            getUpActivity().applyToolbarStyle(toolbar, R.string.zX, android.R.color.white, initialIconResId, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Restores the toolbar title when a hidden fragment is shown again.
        if (!hidden && toolbar != null) {
            toolbar.setTitle(R.string.zX);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first replaces any items the host activity put in the menu with this fragment's
        // own menu.
        menu.clear();
        inflater.inflate(R.menu.e, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the achievements item is handled here, and every other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.ah) {
            startActivity(new Intent(getActivity(), DuelAchievementActivity.class));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list's create button and the cold-start button both lead to the same limit check in
     * createDuel.
     */
    @OnClick(R.id.gn) void onClickCreateDuel() {
        createDuel();
    }

    @OnClick(R.id.fw) void onClickColdStartCreateDuel() {
        createDuel();
    }

    @OnClick(R.id.fQ) void onClickCompleteRules() {
        Intent intent = new Intent(getActivity(), DuelRulesActivity.class);
        startActivity(intent);
    }

    /**
     * The limit counts only outgoing duels. At the limit, the dialog's positive button reloads the
     * lists so that the count can drop if invites have resolved.
     */
    private void createDuel() {
        if (outgoingDuels.size() < MAX_ACTIVE_DUELS) {
            startActivityForResult(new Intent(activity, StartADuelActivity.class), REQUEST_CODE);
        } else {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
            builder.setMessage(R.string.zU)
                .setTitle(R.string.zT)
                .setCancelable(true)
                .setPositiveButton(R.string.zQ, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh(Spinner.ACTIONBAR);
                    }
                });
            builder.show();
        }
    }

    /**
     * The explicit refresh button uses the full-page spinner.
     */
    @OnClick(R.id.Hu) void refreshOnClick() {
        refresh(Spinner.FULLPAGE);
    }

    /**
     * Opens the detail screen for the duel held by an active or ended row.
     */
    private class OnDuelClickedListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnDuelClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), DuelDetailActivity.class);
            DuelDetailActivity.putDuelExtra(intent, (Duel) item.getData());
            startActivity(intent);
        }
    }

    /**
     * Opens the invitation screen for an incoming or outgoing duel, for a result.
     */
    private class OnInviteClickedListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnInviteClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), DuelInvitationActivity.class);
            DuelInvitationActivity.putDuelExtra(intent, (Duel) item.getData());
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private class OnProfileClickedListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnProfileClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // For a suggestion row (type 8) it uses the player's own xid and name; for an outgoing
            // row (type 7) it uses the first invite's recipient; any other row type does nothing.
            if (item.getType() == 8) {
                DuelInvitedPlayer player = (DuelInvitedPlayer) item.getData();
                ProfileFragmentActivity.startProfile(getUpActivity(), player.player.xid, player
                    .player.name);
            } else if (item.getType() == 7) {
                Duel duel = (Duel) item.getData();
                ProfileFragmentActivity.startProfile(getUpActivity(), duel.match_invites.get(0).to_uid, duel
                    .match_invites.get(0).to_first);
            }
        }
    }

    private class OnDuelSuggesionClickListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnDuelSuggesionClickListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Only suggestion rows carry a DuelInvitedPlayer, so the type check keeps the cast
            // from being applied to a row that holds a Duel.
            if (item.getType() == 8) {
                DuelInvitedPlayer player = (DuelInvitedPlayer) item.getData();
                Intent intent = new Intent(getActivity(), StartADuelActivity.class);
                StartADuelActivity.putSetupFromInvite(intent, player, true);
                startActivityForResult(intent, DuelManagementFragment.REQUEST_CODE);
            }
        }
    }

    /**
     * Handles the ended request; it counts the latch down whether or not a response arrived.
     */
    private class EndedDuelListResponseHandler extends TaskHandler<DuelListResponse> {

        private final CountDownLatch latch;

        public EndedDuelListResponseHandler(CountDownLatch latch) {
            super(DuelManagementFragment.this);
            this.latch = latch;
        }

        @Override
        public void handleResult(DuelListResponse result, ArmstrongTask<DuelListResponse> task) {
            onEndedDuels(result, task);
        }

        public void onEndedDuels(DuelListResponse duels, ArmstrongTask<DuelListResponse> task) {
            // A null response leaves the earlier ended list as it was and marks the load as
            // failed.
            if (duels != null) {
                endedDuels.clear();

                Log.d(TAG, "Got some duels from my DuelListRequest. Ended Duel count: " + duels.items.length);

                for (Duel duel : duels.items) {
                    duel.sortPlayers();
                    // Keeps the first five duels but decides hasMoreEnded from the full count. For
                    // example, six items give five kept duels and hasMoreEnded set to true, while
                    // five items give five kept and false.
                    if (endedDuels.size() >= MAX_ENDED_DUELS) {
                        break;
                    }
                    endedDuels.add(duel);
                }
                hasMoreEnded = duels.items.length > MAX_ENDED_DUELS;
            } else {
                loadFailed = true;
            }
            latch.countDown();
        }
    }

    /**
     * Handles the suggestions request, created only when email invites are enabled. A null result
     * keeps the earlier suggestions and does not mark the load as failed.
     */
    private class DuelSuggestionsResponseHandler extends TaskHandler<DuelInvitedPlayer.DuelInvitedPlayerList> {

        private final CountDownLatch latch;

        public DuelSuggestionsResponseHandler(CountDownLatch latch) {
            super(DuelManagementFragment.this);
            this.latch = latch;
        }

        @Override
        public void handleResult(DuelInvitedPlayer.DuelInvitedPlayerList result,
            ArmstrongTask<DuelInvitedPlayer.DuelInvitedPlayerList> task) {
            onSuggestions(result, task);
        }

        public void onSuggestions(DuelInvitedPlayer.DuelInvitedPlayerList suggestions,
            ArmstrongTask<DuelInvitedPlayer.DuelInvitedPlayerList> task) {
            if (suggestions != null) {
                JBLog.debug(TAG, "Got duel suggestions from invite : %d", suggestions.size);
                suggestedPlayers.clear();
                suggestedPlayers.addAll(suggestions.items);
            }
            latch.countDown();
        }
    }

    private class ActiveDuelListResponseHandler extends TaskHandler<DuelListResponse> {

        private final CountDownLatch latch;

        public ActiveDuelListResponseHandler(CountDownLatch latch) {
            super(DuelManagementFragment.this);
            this.latch = latch;
        }

        @Override
        public void handleResult(DuelListResponse result, ArmstrongTask<DuelListResponse> task) {
            onActiveDuels(result, task);
        }

        /**
         * Splits matchmaking duels by who sent the first invite: duels sent by the current user go
         * to outgoing and all others to incoming. Matchmaking duels with no invites and duels of
         * any other status are dropped. A null response keeps all three earlier lists and sets
         * loadFailed.
         */
        public void onActiveDuels(DuelListResponse duels, ArmstrongTask<DuelListResponse> task) {
            if (duels != null) {
                activeDuels.clear();
                outgoingDuels.clear();
                incomingDuels.clear();

                Log.d(TAG, "Got some duels from my DuelListRequest. Duel count: " + duels.items.length);

                for (Duel duel : duels.items) {
                    duel.sortPlayers();
                    switch (Duel.Status.fromCode(duel.status)) {
                        case ACTIVE:
                            activeDuels.add(duel);
                            break;
                        case MATCHMAKING:
                            if (duel.match_invites != null && duel.match_invites.size() > 0) {
                                final String initatorId = duel.match_invites.get(0).from_uid;
                                if (User.getCurrent().xid.equals(initatorId)) {
                                    outgoingDuels.add(duel);
                                } else {
                                    incomingDuels.add(duel);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                loadFailed = true;
            }
            latch.countDown();
        }
    }

    /**
     * Created by the accept click and dismissed by the accept handler.
     */
    private ProgressView inviteProgress;

    /**
     * Unlike the list handlers, this one is built with the activity rather than the fragment.
     */
    private class AcceptInviteResponseHandler extends TaskHandler<DuelInvite> {

        private final String duelId;

        public AcceptInviteResponseHandler(String duelId) {
            super(activity);
            this.duelId = duelId;
        }

        @Override
        public void handleResult(DuelInvite result, ArmstrongTask<DuelInvite> task) {
            onInviteAccepted(result, task);
        }

        /**
         * Dismisses the progress view first. A null invite leads to the retry dialog; otherwise
         * the detail screen opens by duel xid with its animation flag set.
         */
        public void onInviteAccepted(DuelInvite invite, ArmstrongTask<DuelInvite> task) {
            inviteProgress.dismiss();
            if (invite == null) {
                showRetryDialog();
            } else {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DuelDetailActivity.class);

                    DuelDetailActivity.putDuelXidWithAnimation(intent, duelId, true);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Sends an invitation status update, which addIncomingItems fixes to accepted, and shows a
     * progress view until the response handler runs.
     */
    private class OnInviteActionClick implements View.OnClickListener {

        private final String duelId;
        private final String inviteId;
        private final DuelInvite.Status status;

        public OnInviteActionClick(String duelId, String inviteId, DuelInvite.Status status) {
            this.duelId = duelId;
            this.inviteId = inviteId;
            this.status = status;
        }

        @Override
        public void onClick(View v) {
            inviteProgress = ProgressView.show(getActivity(), "", "", true);

            new DuelInvitationRequest.UpdateDuelInvitationRequest(activity, inviteId, status,
                new AcceptInviteResponseHandler(duelId))
                .enqueue();
        }

    }

}
