/*
 * Hosts the duel-creation screen: it decides which DuelSetup the screen edits, keeps it across
 * recreation, and swaps fragments in the R.id.mM container. The setup comes from saved state
 * first, else from an opponent or setup extra in the launching intent, else a fresh one; the
 * static put* helpers fill the setup extra for callers. Fragments reach the same object through
 * getSetup(), so their edits land here and are written back in onSaveInstanceState. Up and back
 * unwind the fragment back stack before closing, and search intents go to whichever
 * SelectOpponentFragment registered itself.
 */
package com.pridarix.up.duel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelInvitedPlayer;
import com.pridarix.up.datamodel.duel.DuelOpponent;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.SignInActivity;

public class StartADuelActivity extends UpActivity implements UpHandler.IUpHandler {

    public static final String              TAG                     = StartADuelActivity.class.getSimpleName();

    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, so a caller can tell it apart from RESULT_OK (-1)
     * and RESULT_CANCELED (0); StartADuelFragment sets it after the invitation succeeds.
     */
    public static final int                 RESULT_DUEL_CREATED        = 1;

    public static final String              OPPONENT_EXTRA_KEY      = "OPPONENT_INTENT_EXTRA";

    public static final String              DUEL_SETUP_EXTRA_KEY    = "DUEL_SETUP_INTENT_EXTRA";

    public static final String              DUEL_SETUP_STATE_KEY    = "DUEL_SETUP_KEY";

    public static final int REQUEST_DUEL_SETUP = 1027;

    /**
     * Shared, mutable state: StartADuelFragment takes this same reference in onAttach, so its
     * changes are what gets saved here.
     */
    private DuelSetup                       setup;

    /**
     * Set only through setOpponentFragment; while it is null, search queries are dropped.
     */
    private SelectOpponentFragment opponentFragment;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	supportRequestWindowFeature(5);
        // Must run before super.onCreate: on recreation the framework re-attaches saved fragments
        // inside super.onCreate, and their onAttach calls getSetup(), which would otherwise still
        // return null.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cJ);

        setStatusBarColor(getResources().getColor(android.R.color.black));

        // if there is no token, send them to sign in
        if (User.getCurrent() == null || User.getCurrent().token == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        // Only on a first launch; on recreation the fragment manager restores the fragment itself,
        // so adding another would put a duplicate in the container.
        if (savedInstanceState == null) {
            JBLog.debug(TAG, "No saved instance.");
            StartADuelFragment fragment = new StartADuelFragment();
            if (getIntent() != null) {
                // Extra precedence: a bare opponent wins over a full setup, and with neither an
                // empty setup is used.
                if (getIntent().hasExtra(OPPONENT_EXTRA_KEY)) {
                    DuelOpponent opponent = getIntent().getParcelableExtra(OPPONENT_EXTRA_KEY);
                    setup = new DuelSetup();
                    setup.opponent = opponent;
                } else if (getIntent().hasExtra(DUEL_SETUP_EXTRA_KEY)) {
                    setup = getIntent().getParcelableExtra(DUEL_SETUP_EXTRA_KEY);
                } else {
                    setup = new DuelSetup();
                }
            }
            addFragment(fragment, StartADuelFragment.TAG);
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private void restoreState(final Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		if (savedInstanceState.containsKey(DUEL_SETUP_STATE_KEY)) {
    			setup = savedInstanceState.getParcelable(DUEL_SETUP_STATE_KEY);
    		} else {
    			setup = new DuelSetup();
    		}
    		JBLog.debug(TAG, "restored instance.");
    	}
    }

	/**
	 * The string is used only as the fragment tag; the transaction is not added to the back stack,
	 * so the first fragment leaves the back stack count at zero.
	 */
	private void addFragment(final Fragment fragment, final String addToBackStack) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.mM, fragment, addToBackStack);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        JBLog.debug(TAG, "Item clicked: " + item.getItemId());
        boolean handled = false;
        // Only the Up button is handled; every other item returns false so other handlers can take
        // it.
        if (item.getItemId() == android.R.id.home) {
            // When other activities lie below in the task, Up pops a fragment or closes; when this
            // is the task root, the home screen is started first so closing does not leave the
            // task with nothing to return to.
            if (!isTaskRoot()) {
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    this.finish();
                } else {
                    onBackPressed();
                }
            } else {
                startActivity(new Intent(this, HomeFragmentActivity.class));
                finish();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Rebuilds a setup from an existing duel: opponent fields are copied one by one, a private
     * duel becomes enabled == false, and the duel length is kept in minutes; ready is left at its
     * default.
     */
    public static void putSetupFromDuel(final Intent intent, final Duel duel) {
        DuelSetup duelSetup = new DuelSetup();
        DuelOpponent opponent = new DuelOpponent();
        opponent.xid = duel.getOpponent().uid;
        opponent.image = duel.getOpponent().image;
        opponent.gender = duel.getOpponent().gender;
        opponent.last = duel.getOpponent().last;
        opponent.first = duel.getOpponent().first;
        opponent.name = duel.getOpponent().name();
        duelSetup.opponent = opponent;
        duelSetup.enabled = !duel.isPrivate();
        duelSetup.durationMinutes = duel.length_minutes;
        intent.putExtra(StartADuelActivity.DUEL_SETUP_EXTRA_KEY, duelSetup);
    }

    /**
     * A missing invitee image becomes an empty string rather than null; enabled is always true,
     * ready mirrors fromInvite, and gender is not copied.
     */
    public static void putSetupFromInvite(final Intent intent, final DuelInvitedPlayer invite, final boolean fromInvite) {
        DuelSetup duelSetup = new DuelSetup();
        DuelOpponent opponent = new DuelOpponent();
        opponent.xid = invite.player.xid;
        opponent.name = invite.player.name;
        duelSetup.enabled = true;
        opponent.image = invite.player.image == null ? "" : invite.player.image;
        opponent.first = invite.player.first;
        opponent.last = invite.player.last;
        duelSetup.opponent = opponent;
        duelSetup.ready = fromInvite;

        intent.putExtra(StartADuelActivity.DUEL_SETUP_EXTRA_KEY, duelSetup);
    }

    /**
     * Stores the given opponent object itself in the setup, not a copy.
     */
    public static void putSetupFromOpponent(final Intent intent, final DuelOpponent opponent, final boolean fromFriendsList) {
        DuelSetup duelSetup = new DuelSetup();
        duelSetup.enabled = true;
        duelSetup.opponent = opponent;
        duelSetup.ready = fromFriendsList;
        intent.putExtra(StartADuelActivity.DUEL_SETUP_EXTRA_KEY, duelSetup);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Pairs with restoreState, which reads the same key when the activity is recreated.
    	outState.putParcelable(DUEL_SETUP_STATE_KEY, setup);
    }

	public DuelSetup getSetup() {
		return setup;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Only search intents are handled; setIntent is not called, so getIntent() still returns
		// the launching intent and extras read elsewhere keep their first values.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (opponentFragment != null) {
				opponentFragment.setQuery(query);
			}
		}
	}

	public void setOpponentFragment(final SelectOpponentFragment opponentFragment) {
		this.opponentFragment = opponentFragment;
	}

	@Override
	public void onBackPressed() {
        // Fragments pushed by StartADuelFragment are popped one at a time before the activity
        // itself closes.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
	}

}
