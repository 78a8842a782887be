/*
 * First weight-goal step of the wizard. The set-goal button opens the option picker. Moving on
 * through getNextFragment stores DISABLE_GOAL with 0 before ending setup or going to account
 * creation.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.utils.Utils;

public class OOBEWeightGoalInfoFragment extends OOBESettingsFragment {

    private UserProfileSelection profileSelection;

    @InjectView(R.id.DA)
    TextView mHeaderText;

    @InjectView(R.id.DK)
    TextView mSubtext;

    @Override
    protected int getLayoutResId() {
        return R.layout.fM;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mHeaderText.setText(R.string.MU);
        mSubtext.setText(R.string.OB);

        // Only assigned here. clearWeightGoal fetches the singleton again on its own.
        profileSelection = UserProfileSelection.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Two events are saved on every resume: the sign-up prompt event and a page view.
        SystemEvent.oobePostSignUpPromptWeightGoal().save();
        SystemEvent.getPageViewEvent("OOBEWeightGoalInfo").save();
    }

    @OnClick(R.id.DI)
    public void onSetWeightGoalClicked() {
        // A new option picker is created on each click, without arguments.
        getWizard().showFragment(new OOBEWeightGoalOptionFragment());
    }

    @Override
    public WizardFragment getNextFragment() {

        // Clearing first means that moving on from here replaces any goal stored earlier with a
        // disabled goal.
        clearWeightGoal();

        WizardFragment fragment = null;

        // Same branching as the other weight-goal steps: onAccountReady and null when
        // "user_no_settings" is set, otherwise account creation.
        if (getWizardArguments().getBoolean("user_no_settings")) {
            onAccountReady(User.getCurrent());
        } else {
            fragment = new OOBECreateAccountFragment();
        }

        return fragment;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KU);
    }

    private void clearWeightGoal() {
        final UserProfileSelection upSelection = UserProfileSelection.getInstance();

        // When getInstance returns null, nothing is stored.
        if (upSelection != null) {
            upSelection.setWeightGoal(Utils.WeightGoalType.DISABLE_GOAL, 0);
        }
    }
}
