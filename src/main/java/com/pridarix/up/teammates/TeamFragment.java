/*
 * Hosts the teammates screen by creating a TeammatesView, padding it below the action bar and
 * showing it with the logged-in teammate. The action bar title follows the current sort key (1, 3,
 * 4 or 5). At start that key comes from the stored sort order, and after that from options-menu
 * choices, which re-sort the list through showTab. Another menu item opens NewTeamMatesActivity,
 * and a result for request 1 with result code 3 reloads the list. onResume logs a page-view event
 * and turns the menu on, and onDestroyView clears the title.
 */
package com.pridarix.up.teammates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class TeamFragment extends UpFragment {

    protected final static String TAG = "armstrong.main.TeamFragment";
    protected TeammatesView teammatesView;
    private Context activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        JBLog.debug(TAG, "onCreateView");

        activity = getActivity();
        // The view lives in a field, so it survives view destruction and is reused on later
        // onCreateView calls. Padding is applied only at creation because applyListTopPadding adds
        // to the current top padding, and it would grow again each time.
        if (teammatesView == null) {
            teammatesView = new TeammatesView(activity, getActivity());
            applyListTopPadding();
        }

        // This runs on every view creation, including reuse, so the logged-in teammate is shown
        // again whenever the fragment returns.
        teammatesView.showTeammatesWithLoginTeammate();

        selectInitialTab();

        WidgetUtil.applyDefaultTypeface(teammatesView);

        return teammatesView;
    }

    @Override
    public void onResume() {
        super.onResume();

        SystemEvent.getPageViewEvent("team").save();

        setHasOptionsMenu(true);
    }

    private void selectInitialTab() {

        int sortCodeInt = Utils.getSortOrder(this.getActivity());
        // Fall back to the first tab when no sort order is stored
        if (sortCodeInt <= 0)
            sortCodeInt = 1;

        // Example: a stored value of 0 becomes 1, so the title is set from R.string.Vl.
        updateActionBarTitle (sortCodeInt);
    }

    /**
     * Only keys 1, 3, 4 and 5 set a title. Any other key, such as 2, leaves the current title
     * unchanged.
     */
    protected void updateActionBarTitle (int key) {
        switch (key) {
        case 3:
            getUpActivity().getSupportActionBar().setTitle (getString(R.string.Vo));
            break;

        case 4:
            getUpActivity().getSupportActionBar().setTitle (getString(R.string.Vn));
            break;

        case 5:
            getUpActivity().getSupportActionBar().setTitle (getString(R.string.Vp));
            break;

        case 1:
            getUpActivity().getSupportActionBar().setTitle (getString(R.string.Vl));
        }
    }


    protected void applyListTopPadding () {
        int height = getUpActivity().getActionBarHeight();
        // The action bar height is added to the existing top padding, so the list starts below the
        // bar. For example, padding 8 and bar height 56 give a top padding of 64.
        teammatesView.setPadding(teammatesView.getPaddingLeft(), height + teammatesView.getPaddingTop(), teammatesView.getPaddingRight(), teammatesView.getPaddingBottom());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with result code 3 triggers a reload, with both flags true. Any
        // other result leaves the list as it is.
        if (requestCode == 1) {
            JBLog.debug(TAG, "Result from profile viewing ");
            if (resultCode == 3) {
                teammatesView.loadTeammates(true, true);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The title is cleared so it does not stay on the activity's action bar after this view is
        // gone.
        getUpActivity().getSupportActionBar().setTitle ((CharSequence)null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.z, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true. Unknown items defer to the superclass, which decides the
        // return value.
        boolean rc = true;

        switch (item.getItemId()) {
        case R.id.Nj:
            showTab (1);
            break;

        case R.id.Nl:
            showTab (3);
            break;

        case R.id.Nk:
            showTab (4);
            break;

        case R.id.Nm:
            showTab (5);
            break;

        case R.id.ba:
            startActivity (new Intent(this.getActivity().getApplicationContext(), NewTeamMatesActivity.class));
            break;

        default:
            JBLog.debug(TAG, "onOptionsItemSelected");
            rc = super.onOptionsItemSelected(item);
            break;
        }

        return rc;
    }

    public void showTab (int key) {
        // The view is null before the first onCreateView, so calls made before then do nothing,
        // including the title update.
        if (teammatesView != null) {
            teammatesView.sortTeammates(key);
            updateActionBarTitle (key);
        }
    }

    public void refreshLoginTeammate() {
        if (teammatesView != null) {
            JBLog.debug(TAG, "refreshLoginTeammate()");
            teammatesView.refreshLoginTeammate();
        }
    }

    /**
     * This returns null until onCreateView has run once.
     */
    public TeammatesView getTeammatesView () {
        return teammatesView;
    }
}
