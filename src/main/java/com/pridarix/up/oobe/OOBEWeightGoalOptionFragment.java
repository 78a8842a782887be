/*
 * Picker for the maintain, lose or gain goal. Choosing lose when BMI is under 18.5 shows a
 * blocking dialog instead. Otherwise each choice swaps its image and opens the config screen with
 * the option code in its arguments. Moving on without choosing stores DISABLE_GOAL with 0, as on
 * the info screen.
 */
package com.pridarix.up.oobe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.WeightUtils;

public class OOBEWeightGoalOptionFragment extends OOBESettingsFragment {

    /**
     * A static nested class, so the framework can recreate it without an outer fragment. Its only
     * button cancels it, and since the builder is not cancelable, back or outside taps do not
     * close it.
     */
    public static class AlreadyUnderweightDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.DN))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.aY), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            return builder.create();
        }
    }

    @InjectView(R.id.DA)
    TextView mHeaderText;

    @InjectView(R.id.DK)
    TextView mSubtext;

    @InjectView(R.id.Dw)
    ImageView mLoseWeightImage;

    @InjectView(R.id.Dx)
    ImageView mMaintainWeightImage;

    @InjectView(R.id.Dv)
    ImageView mGainWeightImage;

    @Override
    protected int getLayoutResId() {
        return R.layout.fK;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mHeaderText.setText(R.string.MU);
        // INVISIBLE keeps the subtext's layout space, unlike GONE.
        mSubtext.setVisibility(View.INVISIBLE);

        // Starting drawables. Each click handler swaps its own image to another drawable before
        // opening the config screen.
        mLoseWeightImage.setImageResource(R.drawable.wz);
        mMaintainWeightImage.setImageResource(R.drawable.wB);
        mGainWeightImage.setImageResource(R.drawable.wx);

    }

    @Override
    public void onResume() {
        super.onResume();

        SystemEvent.getPageViewEvent("OOBEWeightGoalOption").save();

    }

    @OnClick(R.id.ys)
    public void onLoseWeightClicked() {
        final User.BasicInfo basicInfo = User.getCurrent().basic_info();
        // BMI comes from the stored weight and height. A value of 18.4 shows the dialog, while
        // 18.5 goes on to the config screen.
        final float bmi = WeightUtils.bmi(basicInfo.weight.floatValue(), basicInfo.height.floatValue());
        if(bmi < 18.5f) {
            final DialogFragment dialog  = new AlreadyUnderweightDialog();
            // A null tag means the dialog cannot be found again by tag later.
            dialog.show(getFragmentManager(), null);
            // Also applied to the DialogFragment, so the wrapper is not cancelable either.
            dialog.setCancelable(false);
        } else {
            // The image changes only on the allowed path; a blocked choice leaves the starting
            // drawable.
            mLoseWeightImage.setImageResource(R.drawable.wA);
            showGoalConfig(OOBEWeightGoalConfigFragment.OPTION_LOSE_WEIGHT);
        }
    }

    @OnClick(R.id.yy)
    public void onMaintainWeightClicked() {
        mMaintainWeightImage.setImageResource(R.drawable.wC);
        showGoalConfig(OOBEWeightGoalConfigFragment.OPTION_MAINTAIN_WEIGHT);
    }

    @OnClick(R.id.mQ)
    public void onGainWeightClicked() {
        mGainWeightImage.setImageResource(R.drawable.wy);
        showGoalConfig(OOBEWeightGoalConfigFragment.OPTION_GAIN_WEIGHT);
    }

    @Override
    public WizardFragment getNextFragment() {

        // Skipping from here replaces any goal saved by an earlier visit to the config screen.
        clearWeightGoal();

        WizardFragment fragment = null;

        if (getWizardArguments().getBoolean("user_no_settings")) {
            onAccountReady(User.getCurrent());
        } else {
            fragment = new OOBECreateAccountFragment();
        }

        return fragment;
    }

    /**
     * The option travels as an int under EXTRA_WEIGHT_GOAL, which the config screen reads in
     * applyGoalOption. Each call builds a new instance.
     */
    private void showGoalConfig(int option) {
        WizardFragment configGoal = new OOBEWeightGoalConfigFragment();
        Bundle args = new Bundle();
        args.putInt(OOBEWeightGoalConfigFragment.EXTRA_WEIGHT_GOAL, option);
        configGoal.setArguments(args);
        getWizard().showFragment(configGoal);
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.KU);
    }

    private void clearWeightGoal() {
        final UserProfileSelection upSelection = UserProfileSelection.getInstance();

        if (upSelection != null) {
            upSelection.setWeightGoal(Utils.WeightGoalType.DISABLE_GOAL, 0);
        }
    }
}
