/*
 * Row view that inflates its layout with the app font when constructed, then fills it from a Plan:
 * the title, an author line made of a string resource followed by the author's name, and a
 * background colour picked by the plan's milestone type.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Plan;
import com.pridarix.up.utils.WidgetUtil;

/**
 * UI view for a Challenge ListViewItem
 */
public class ChallengeItemView extends LinearLayout {

    public ChallengeItemView(Context context) {
        super(context);
        inflateLayout();
    }

    public ChallengeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.av, this);
    }

    /**
     * A null model leaves the row exactly as it was. Child views are looked up by id on each call,
     * so the inflated layout must contain all three ids.
     */
    public void bindPlan(Plan model) {
        if (model != null) {
            TextView title = (TextView) findViewById(R.id.eZ);
            title.setText(model.title);
            TextView author = (TextView) findViewById(R.id.eX);
            author.setText(String.format("%s %s", getContext().getText(R.string.iR), model.author_name));

            // change color accordingly
            int color = Color.WHITE;
            // milestones_type must be non-null because equals is called on it. Any type other than
            // meal, workout, mixed or sleep keeps the white default, for example "steps" gives
            // white.
            String type = model.milestones_type;
            if (type.equals("meal")) {
                color = getContext().getResources().getColor(R.color.eq);
            } else if (type.equals("workout") || type.equals("mixed")) {
                // Workout and mixed plans share one colour.
                color = getContext().getResources().getColor(R.color.hP);
            } else if (type.equals("sleep")) {
                color = getContext().getResources().getColor(R.color.gr);
            }
            findViewById(R.id.fa).setBackgroundColor(color);
        }
    }
}
