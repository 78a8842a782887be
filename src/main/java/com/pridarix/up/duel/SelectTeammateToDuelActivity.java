/*
 * Shows the user's duel opponents in a list, and starts a duel invitation for whichever one is
 * tapped. Opponents are fetched again each time the activity starts. The handler replaces the list
 * contents in place, so the adapter, built on that same list, only needs notifyDataSetChanged. A
 * tap passes the opponent's details to SendDuelInvitationActivity and closes this screen.
 */
package com.pridarix.up.duel;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.api.DuelOpponentsRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.DuelOpponents;
import com.pridarix.up.jbframework.JBFragmentActivity;
import com.pridarix.up.utils.ActionbarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectTeammateToDuelActivity extends JBFragmentActivity {
    private TeammateViewAdapter adapter;

    /**
     * The adapter holds this same list, so it must be changed in place and never reassigned.
     */
    private final List<DuelOpponents.DuelOpponent> opponents = new ArrayList<DuelOpponents.DuelOpponent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bt);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            ActionbarUtils.setActionBarTitle(this, getResources().getString(R.string.wF));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ListView listView = (ListView) findViewById(R.id.IO);
        adapter = new TeammateViewAdapter(this, R.id.IO, opponents);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DuelOpponents.DuelOpponent opponent = adapter.getItem(i);

                final Intent intent = new Intent(SelectTeammateToDuelActivity.this,
                        SendDuelInvitationActivity.class);
                SendDuelInvitationActivity.putOpponentExtras(intent, User.getCurrent().xid,
                        opponent.xid, opponent.first, opponent.name, opponent.image);

                // FLAG_ACTIVITY_FORWARD_RESULT passes the invitation screen's result to whoever
                // started this activity, so this activity can finish right away.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading in onStart refreshes the list each time the screen becomes visible again, not
        // only on creation.
        loadOpponents();
    }

    private void loadOpponents() {
        setProgressBarIndeterminateVisibility(true);
        // The title-bar spinner stays on until the handler gets a result, whether it succeeds or
        // fails.
        new DuelOpponentsRequest(SelectTeammateToDuelActivity.this, new OpponentsTaskHandler(this)).enqueue();
    }

    private class OpponentsTaskHandler extends TaskHandler {
        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onOpponentsLoaded((DuelOpponents) result, task);
        }

        public OpponentsTaskHandler(Context context) {
            super(context);
        }

        public void onOpponentsLoaded(final DuelOpponents response, ArmstrongTask<DuelOpponents> task) {
            if (response != null) {
                // The old entries are cleared first, so repeated loads do not duplicate opponents.
                // The friends' items array is copied into the list.
                opponents.clear();
                opponents.addAll(Arrays.asList(response.friends.items));
                adapter.notifyDataSetChanged();
            } else {
                // A null response keeps the previous list and shows a short toast.
                Toast.makeText(SelectTeammateToDuelActivity.this, R.string.zA, Toast.LENGTH_SHORT).show();
            }

            setProgressBarIndeterminateVisibility(false);

            ListView listView = (ListView) findViewById(R.id.IO);
            // The empty view is attached only after a load finishes, so the empty message does not
            // show before any data has arrived.
            listView.setEmptyView(findViewById(R.id.hr));
        }
    }
}
