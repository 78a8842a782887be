/*
 * Adapts the teammates list for the duel screens: it keeps the parent's behavior but skips the
 * list's top padding and the action bar title update, calls sortTeammates(1) on each start, and
 * removes the R.id.Ni menu item.
 */
package com.pridarix.up.duel;

import android.view.Menu;
import android.view.MenuInflater;

import com.pridarix.up.R;

public class TeamFragment extends com.pridarix.up.teammates.TeamFragment {

    protected static final String TAG5 = TeamFragment.class.getSimpleName();

    @Override
    protected void applyListTopPadding() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skips sorting while teammatesView is still null.
        if (teammatesView != null) {
            teammatesView.sortTeammates(1);
        }
    }

    @Override
    protected void updateActionBarTitle(final int memberCount) {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after super has built the parent's menu; removeItem does nothing when the id is
        // absent.
        menu.removeItem(R.id.Ni);
    }

}
