/*
 * Wires up the three duration option views of SelectADuelFragment. Each required view is stored in
 * its field and given a click listener that calls the matching handler, and reset drops the three
 * field references.
 */
package com.pridarix.up.duel;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class SelectADuelFragment$$ViewInjector<T extends SelectADuelFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws if the layout lacks this id; the text argument names the field
        // and method in that error.
        view = finder.findRequiredView(source, R.id.twenty_four_hour_option, "field 'mTwentyFourHourSelected' and method 'onClick24Hours'");
        target.mTwentyFourHourSelected = view;
        // DebouncingOnClickListener drops clicks that follow too closely, so one tap calls
        // onClick24Hours once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clicked) {
                target.onClick24Hours();
            }
        });
        view = finder.findRequiredView(source, R.id.three_day_option, "field 'mThreeDaySelected' and method 'onClick3Days'");
        target.mThreeDaySelected = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clicked) {
                target.onClick3Days();
            }
        });
        view = finder.findRequiredView(source, R.id.one_week_option, "field 'mOneWeekSelected' and method 'onClick1Week'");
        target.mOneWeekSelected = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clicked) {
                target.onClick1Week();
            }
        });
    }

    /**
     * The listeners stay on the views; only the fragment's field references are cleared.
     */
    @Override public void reset(T target) {
        target.mTwentyFourHourSelected = null;
        target.mThreeDaySelected = null;
        target.mOneWeekSelected = null;
    }
}
