/*
 * Static settings page that fills itself with a fixed layout on a solid background and hides two
 * of that layout's views.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class RegulatoryView extends AbstractSettingsView {

    public RegulatoryView(Context context) {
        super(context);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(getResources().getColor(R.color.db));

        WidgetUtil.inflateWithFont(context, R.layout.dn, this);
        // These two views are hidden each time the page is built, whatever the layout sets.
        findViewById(R.id.aca).setVisibility(View.GONE);
        findViewById(R.id.abT).setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.fr);
    }

    /**
     * Returns null, so this page has no help id.
     */
    @Override
    public String getHelpId() {
        return null;
    }
}
