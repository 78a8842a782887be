/*
 * Header view for the apps list: a LinearLayout that, from either constructor, inflates the
 * apps_list_view_header layout into itself through WidgetUtil.inflateWithFont, so creation from
 * code or from XML gives the same content.
 */
package com.pridarix.up.apps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class AppsListViewHeader extends LinearLayout {


    public AppsListViewHeader(Context context){
        super(context);
        inflateLayout();
    }

    public AppsListViewHeader(Context context, AttributeSet attrs){
        super(context,attrs);
        inflateLayout();
    }


    private void inflateLayout(){
        WidgetUtil.inflateWithFont(getContext(), R.layout.apps_list_view_header,this);
    }
}
