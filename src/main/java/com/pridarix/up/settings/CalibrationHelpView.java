/*
 * Shows a static calibration help page by inflating one layout full size over a fixed background
 * color, with no items to count and nothing to refresh.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

public class CalibrationHelpView extends AbstractSettingsView {

    public CalibrationHelpView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(getResources().getColor(R.color.db));
        WidgetUtil.inflateWithFont(context, R.layout.gE, this);
    }

    @Override
    public void refresh() {
        // Nothing
    }

    /**
     * Returns 0 for any user, since the page holds only static content.
     */
    @Override
    public int getItemCount(User user) {
        return 0;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.bO);
    }

    @Override
    public String getHelpId() {
        return "calibration_help";
    }
}
