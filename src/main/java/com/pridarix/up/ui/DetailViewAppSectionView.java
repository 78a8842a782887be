/*
 * Shows a partner app's icon and a formatted name line on an event detail screen, and opens
 * AppLaunchActivity with the app's xid when tapped. Every constructor inflates the layout, then
 * callers fill it through setPartnerApp, which also decides visibility, or setPartnerAppDetails,
 * which supplies the image URL and text directly. The click handler reads the partnerApp field at
 * tap time, so whichever setter ran last decides the launched xid.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.apps.AppLaunchActivity;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.utils.WidgetUtil;

public class DetailViewAppSectionView extends LinearLayout {

    protected static final String TAG = "DetailViewAppSectionView";
    private ImageView appIcon;
    private TextView appName;

    private UserEvent.PartnerApp partnerApp;

    public DetailViewAppSectionView(Context context) {
        super(context);
        initView();
    }

    public DetailViewAppSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DetailViewAppSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.aU, this);

        appIcon = (ImageView) findViewById(R.id.bE);
        appName = (TextView) findViewById(R.id.bZ);

        setOrientation(LinearLayout.VERTICAL);
        
        // Layout editor preview only: the cyan background makes the empty section visible.
        if(this.isInEditMode()) {
            setBackgroundColor(Color.CYAN);
        }
        
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any setter has run, or after one was given null, does nothing.
                if (partnerApp != null) {
                    Intent intent = new Intent(getContext(), AppLaunchActivity.class);
                    intent.putExtra("xid", partnerApp.xid);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public void setPartnerApp(UserEvent.PartnerApp partnerApp) {
        this.partnerApp = partnerApp;
        // Hides the whole section when the app, its name or its image is missing; the field is
        // still updated first.
        if ((partnerApp == null) || !(partnerApp.name != null) || !(partnerApp.image != null)) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        ImageRequest.setImage(partnerApp.image, appIcon);
        appName.setText(getResources().getString(R.string.WB, partnerApp.name));
    }

    /**
     * Uses the given URL and mention instead of the app's own fields, and leaves visibility
     * unchanged; partnerApp is stored only for the click's xid.
     */
    public void setPartnerAppDetails(UserEvent.PartnerApp partnerApp, String imageUrl, String mention) {
        this.partnerApp = partnerApp;
        ImageRequest.setImage(imageUrl, appIcon);
        appName.setText(getResources().getString(R.string.WB, mention));
    }
}
