/*
 * Header row for the teammates list that inflates its layout with the app typeface. It offers a
 * loading indicator that can be shown or hidden and a text setter. Both constructors inflate the
 * layout, so it works whether built in code or from XML.
 */
package com.pridarix.up.teammates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class TeammatesListViewHeader extends LinearLayout {

    public TeammatesListViewHeader(Context context) {
        super(context);
        initView();
    }

    public TeammatesListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView ();
    }

    private void initView () {
        WidgetUtil.inflateWithFont(getContext(), R.layout.cp, this);
    }

    public void showLoading () {
        findViewById(R.id.nS).setVisibility(View.VISIBLE);
    }

    /**
     * GONE, rather than INVISIBLE, removes the indicator from layout so it takes no space.
     */
    public void hideLoading () {
        findViewById(R.id.nS).setVisibility(View.GONE);
    }

    public void setHeaderText (String text) {
        ((TextView)findViewById(R.id.nO)).setText(text);
    }
}
