/*
 * A tappable day marker that inflates its layout into itself and opens the sleep review for the
 * stored day when clicked. setDayInfo supplies the day key and index that the click hands on.
 * setHighlighted switches icon tint and background together between two looks.
 */
package com.pridarix.up.heartrates;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Marker for one day. Tapping it opens SleepReviewActivity for the day set by setDayInfo.
 */
public class HeartRatesAnnotationView extends LinearLayout {

    private RelativeLayout containerLayout;
    private ImageView iconView;

    private String dateKey;
    private int dayIndex;

    public HeartRatesAnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();

    }

    public HeartRatesAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

    }

    public HeartRatesAnnotationView(Context context) {
        super(context);

        initView();

    }

    private void initView() {
        // Inflates with this view as parent, so the two findViewById lookups search its own
        // children.
        WidgetUtil.inflateWithFont(getContext(), R.layout.db, this);

        containerLayout = (RelativeLayout) findViewById(R.id.bp);
        iconView = (ImageView) findViewById(R.id.px);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The context must be an Activity, or the cast throws. Before setDayInfo is
                // called, dateKey is null and dayIndex is 0.
                SleepReviewActivity.launchWithDaysBack((Activity) getContext(), dateKey, dayIndex);
            }
        });

        // Starts with the same background that setHighlighted(false) uses.
        containerLayout.setBackground(getResources().getDrawable(R.drawable.ck));

    }

    public void setDayInfo(String dateKey, int dayIdx) {
        this.dateKey = dateKey;
        this.dayIndex = dayIdx;
    }

    public void setHighlighted(boolean isHighlighted) {
        // Resets the icon image on every call, then sets tint and background as a pair so they
        // always match the requested state.
        iconView.setImageResource(R.drawable.nU);
        if (isHighlighted) {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.gs));
            containerLayout.setBackground(getResources().getDrawable(R.drawable.cj));
        } else {
            iconView.setColorFilter(ContextCompat.getColor(getContext(), R.color.hH));
            containerLayout.setBackground(getResources().getDrawable(R.drawable.ck));
        }
    }
}
