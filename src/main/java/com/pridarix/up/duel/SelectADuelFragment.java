/*
 * A screen for picking a duel length of one, three or seven days. It edits the DuelSetup obtained
 * from the host StartADuelActivity in place: a tap stores the minutes and leaves through
 * onBackPressed. onResume highlights whichever option matches the current duration.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;

public class SelectADuelFragment extends AbstractDuelFragment {

    public static final String TAG = SelectADuelFragment.class.toString();

    @InjectView(R.id.twenty_four_hour_option)
    View mTwentyFourHourSelected;
    @InjectView(R.id.three_day_option)
    View mThreeDaySelected;
    @InjectView(R.id.one_week_option)
    View mOneWeekSelected;

    private DuelSetup duelSetup;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a StartADuelActivity, or this cast throws ClassCastException.
        duelSetup = ((StartADuelActivity)activity).getSetup();
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("duel.selectType");
        // All three options are reset to the unselected color first, then at most one is turned
        // white; a duration such as 2880 minutes matches no case and leaves none highlighted.
        mTwentyFourHourSelected.setBackgroundColor(getResources().getColor(R.color.duel_option_unselected));
        mThreeDaySelected.setBackgroundColor(getResources().getColor(R.color.duel_option_unselected));
        mOneWeekSelected.setBackgroundColor(getResources().getColor(R.color.duel_option_unselected));
        switch (duelSetup.durationMinutes) {
            case 24 * 60:
                mTwentyFourHourSelected.setBackgroundColor(Color.WHITE);
                break;
            case 3 * 24 * 60:
                mThreeDaySelected.setBackgroundColor(Color.WHITE);
                break;
            case 7 * 24 * 60:
                mOneWeekSelected.setBackgroundColor(Color.WHITE);
                break;
        }
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.select_duel_title);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_select_duel;
    }

    @OnClick(R.id.twenty_four_hour_option)
    void onClick24Hours() {
        // Writes 1440 minutes into the setup taken from the activity, then leaves this screen
        // through onBackPressed.
        duelSetup.durationMinutes = 24 * 60;
        getActivity().onBackPressed();
    }

    @OnClick(R.id.three_day_option)
    void onClick3Days() {
        duelSetup.durationMinutes = 3 * 24 * 60;
        getActivity().onBackPressed();
    }

    @OnClick(R.id.one_week_option)
    void onClick1Week() {
        duelSetup.durationMinutes = 7 * 24 * 60;
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Injection must follow the base class's inflation so the three option views exist before
        // onResume colors them.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view references once the view is gone.
        ButterKnife.reset(this);
    }
}
