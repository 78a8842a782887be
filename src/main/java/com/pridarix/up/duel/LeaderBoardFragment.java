/*
 * Shows the user's team leaderboard in a pull-to-refresh list sorted by step total, and on the
 * first load scrolls so the current user's row sits near the middle of the screen. onCreateView
 * binds the views and starts a TeamLeaderboardRequest. Its result arrives in leaderboardHandler,
 * which refills the entries list in place, sorts it, notifies the adapter and stops the refresh
 * spinner. A swipe runs the same request again. The activity field is set on attach and in
 * onCreateView and cleared on detach and on view destruction, and requests use it as their
 * context.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.TeamLeaderboardRequest;
import com.pridarix.up.datamodel.TeamLeaderboard;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.teammates.LeaderboardArrayAdapter;
import com.pridarix.up.teammates.NewTeamMatesActivity;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LeaderBoardFragment extends UpFragment implements AdapterView.OnItemClickListener {
    protected static final String LOG_TAG = "armstrong.duel.LeaderBoardFragment";

    private Activity activity;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;

    private TeamLeaderboardRequest leaderboardRequest;

    private LeaderboardArrayAdapter adapter;
    /**
     * The adapter holds this list by reference, so after onCreateView it is only cleared and
     * refilled.
     */
    private ArrayList<TeamLeaderboard.LeaderboardEntry> entries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        JBLog.debug(LOG_TAG, "onCreateView");

        // inflate the screen
        final View view = inflater.inflate(R.layout.fragment_leader_board, container, false);

        // initialize list adapter
        entries = new ArrayList<TeamLeaderboard.LeaderboardEntry>();
        adapter = new LeaderboardArrayAdapter(getActivity(), entries);

        // set a listener for the swipe gesture
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.leader_board_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);

        // initialize ListView
        listView = (ListView)view.findViewById(R.id.leader_board_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDivider(null);

        // loadLeaderboard uses the activity field, stored again here because onDestroyView clears it,
        // and refreshLayout, which must already be bound above.
        activity = getActivity();
        loadLeaderboard(true);

        WidgetUtil.applyDefaultTypeface( view );

        WidgetUtil.applyDefaultTypeface( view.findViewById(R.id.leader_board_content) );

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The options menu is turned on at every resume, so the add-teammates item appears once
        // the fragment is visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.leader_board, menu); // inflate the menu for this screen
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        // True marks the add-teammates item as handled; any other item is passed to the
        // superclass.
        boolean result = true;
        switch(item.getItemId()) {

            case R.id.menu_add_teammates:
                // launch the add teammates screen
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        NewTeamMatesActivity.class);
                startActivity(intent);
                break;

            default:
                JBLog.debug(LOG_TAG, "onOptionsItemSelected");
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Shows the spinner before enqueuing; only leaderboardHandler turns it off, once a result
     * arrives. Each call replaces leaderboardRequest with a new request.
     */
    private void loadLeaderboard(boolean initialLoading) {
        refreshLayout.setRefreshing(true);

        // pull down leaderboard
        leaderboardRequest = new TeamLeaderboardRequest(activity,leaderboardHandler);
        leaderboardRequest.enqueue();
    }

    /**
     * Receives the request result on a TaskHandler bound to this fragment, casts it to
     * TeamLeaderboard and passes it to onResult.
     */
    private TaskHandler<TeamLeaderboard> leaderboardHandler = new TaskHandler(this) {
        /**
         * converts the result to the leaderboard model
         */
        @Override
        public void handleResult(Object data, ArmstrongTask task) {
            final TeamLeaderboard leaderboard = (TeamLeaderboard) data;
            onResult(leaderboard, task);
        }

        // event handler
        public void onResult(final TeamLeaderboard leaderboard, final ArmstrongTask<TeamLeaderboard> task) {
            JBLog.debug(LOG_TAG, "Received a leaderboard response: " + leaderboard);

            // Only the first load, while the list is still empty, scrolls to the current user; a
            // refresh leaves the scroll position alone.
            final boolean scrollListToCurrentUser = entries.size() <= 0;

            entries.clear();


            String currentUserXid = User.getCurrent().xid;
            for (final TeamLeaderboard.LeaderboardEntry lleader : leaderboard.friends.items) {

                // The current user's own row, matched by xid ignoring case, is relabelled with a
                // localized string.
                if (lleader.xid.equalsIgnoreCase(currentUserXid)) {

                    lleader.name = getResources().getString(R.string.leader_board_current_user);
                }
                entries.add(lleader);
            }

            Collections.sort(entries, new LeaderboardEntryComparator());

            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing( false );

            if (scrollListToCurrentUser) {
                String xid = User.getCurrent().xid;
                int index = 0;

                // Stops at the current user's index, or at entries.size() if the user is not in
                // the list.
                while (index < entries.size() && !entries.get(index).xid.equalsIgnoreCase(xid))
                {
                    index++;
                }

                // Puts the user's row about half a screen below the top. With density 2 a row is
                // 110 px; an 880 px list holds 8 rows, so 4 are kept above. A user at index 10
                // gives a scroll of 110 * 6 = 660 px, while a user in the first 4 rows gives 0
                // because of Math.max.
                final float density = getActivity().getResources().getDisplayMetrics().density;
                final int rowHeight = (int)(55 * density); // 55 is the row height in dp (density-independent pixels)
                final int rowsOnScreen = listView.getHeight() / rowHeight;
                final int numberOfRowsToMoveUp = rowsOnScreen / 2;

                final int userRow = index;
                final int scrollDistance = Math.max(rowHeight * (userRow - numberOfRowsToMoveUp), 0);

                // Posted so the smooth scroll, lasting 1000 ms, runs on a later pass of the UI
                // thread, after this handler returns.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollBy(scrollDistance, 1000);
                    }
                });
            }
        }
    };

    /**
     * A swipe-down reloads the whole leaderboard through the same request and handler.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadLeaderboard(false);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here as well as in onDetach; onCreateView sets it again when the view is
        // rebuilt.
        activity = null;
    }

    /**
     * Item click listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only looks up the tapped entry and logs its xid.
        final TeamLeaderboard.LeaderboardEntry entry = (TeamLeaderboard.LeaderboardEntry)adapter.getItem(position);
        JBLog.debug(LOG_TAG, "Showing profile screen for user with xid = " + entry.xid);
    }

    /**
     * A raw Comparator that casts both arguments to LeaderboardEntry, so the list it sorts must
     * hold only entries.
     */
    class LeaderboardEntryComparator implements Comparator {
        @Override
        public int compare(Object entry1, Object entry2) {
            return compareEntries((TeamLeaderboard.LeaderboardEntry)entry1,(TeamLeaderboard.LeaderboardEntry)entry2);
        }

        // compare entries
        public int compareEntries(TeamLeaderboard.LeaderboardEntry entry1, TeamLeaderboard.LeaderboardEntry entry2) {
            int rank = 0;

            // first, by steps
            rank = entry2.aggregates.step_total - entry1.aggregates.step_total;
            if (rank == 0) {
                // second, by name case insensitive
                rank = entry1.name.compareToIgnoreCase(entry2.name);
                if (rank == 0) {
                    // third, by xid case sensitive
                    rank = entry1.xid.compareTo(entry2.xid);
                }
            }

            return rank;

        }


    }

}
