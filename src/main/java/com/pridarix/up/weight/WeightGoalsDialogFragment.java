/*
 * Dialog for choosing a weight goal type, given the previous choice through setPreviousGoal before
 * its view is created. onCreateView hides the radio option that matches the previous goal, and
 * checks the maintain option when that goal was lose. onClick sends the checked option to the
 * target fragment, which must be a GoalsSettingFragment, then dismisses the dialog.
 */
package com.pridarix.up.weight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.settings.GoalsSettingFragment;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class WeightGoalsDialogFragment extends UpDialogFragment implements View.OnClickListener
{
    private static final String TAG = WeightGoalsDialogFragment.class.getSimpleName();

    /**
     * Defaults to NEVERMIND, which falls to the else branch in onCreateView and hides the no-goal
     * option.
     */
    private int previousGoal = Utils.WeightGoalType.NEVERMIND.ordinal();

    RadioGroup goalRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        JBLog.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Frameless dialog style with theme cf.
        setStyle(STYLE_NO_FRAME, R.style.cf);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        JBLog.debug(TAG, "Previous weight goal choice = " + previousGoal + "prevOrdinal=" + getTargetRequestCode());

        View view = WidgetUtil.inflateWithFont(getActivity(), R.layout.ih, null);
        // Each branch hides the option matching the previous goal; for example, a previous
        // LOSE_WEIGHT hides Hb and checks Hc. Any other value, including DISABLE_GOAL, hides He.
        if (previousGoal ==  Utils.WeightGoalType.LOSE_WEIGHT.ordinal())
        {
            view.findViewById(R.id.Hb).setVisibility(View.GONE);
            RadioButton button = (RadioButton)view.findViewById(R.id.Hc);
            button.setChecked(true);
        }
        else if (previousGoal ==  Utils.WeightGoalType.MAINTAIN_WEIGHT.ordinal())
        {
            view.findViewById(R.id.Hc).setVisibility(View.GONE);
        }
        else if (previousGoal ==  Utils.WeightGoalType.GAIN_WEIGHT.ordinal())
        {
            view.findViewById(R.id.GZ).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.He).setVisibility(View.GONE);
        }

        // TO and Td both route to onClick, but only Td applies a choice.
        view.findViewById(R.id.TO).setOnClickListener(this);
        view.findViewById(R.id.Td).setOnClickListener(this);
        goalRadioGroup = (RadioGroup)view.findViewById(R.id.HW);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.Td)
        {
            // With nothing checked the id is -1, no case matches, and nothing is sent; the dialog
            // still closes.
            switch (goalRadioGroup.getCheckedRadioButtonId())
            {
                case R.id.Hb:
                    // LOSE_WEIGHT
                    ((GoalsSettingFragment)getTargetFragment()).setWeightGoalType(Utils.WeightGoalType.LOSE_WEIGHT, false, true);
                    break;
                case R.id.Hc:
                    // MAINTAIN WEIGHT
                    ((GoalsSettingFragment)getTargetFragment()).setWeightGoalType(Utils.WeightGoalType.MAINTAIN_WEIGHT,false, true);
                    break;
                case R.id.GZ:
                    // GAIN WEIGHT
                    ((GoalsSettingFragment)getTargetFragment()).setWeightGoalType(Utils.WeightGoalType.GAIN_WEIGHT, false, true);
                    break;
                case R.id.He:
                    // NO GOAL
                    ((GoalsSettingFragment)getTargetFragment()).setWeightGoalType(Utils.WeightGoalType.DISABLE_GOAL, false, true);
                    break;
            }

       }
       // Dismisses on every click, whether or not a goal was sent.
       dismiss();
    }

    /**
     * Takes effect only if called before the view is created, since onCreateView reads it to
     * choose the hidden option.
     */
    public void setPreviousGoal(int goalIntent)
    {
        previousGoal = goalIntent;
    };


}
