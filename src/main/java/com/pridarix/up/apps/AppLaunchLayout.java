/*
 * Builds one page of the app detail pager. Page 0 shows the app's logo, long description and an
 * optional learn-more link. Every later page shows one screenshot. Page n displays
 * gallery.getScreenShots()[n - 1], which matches the activity's page count of screenshots plus
 * one.
 */
package com.pridarix.up.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.utils.WidgetUtil;

public class AppLaunchLayout extends LinearLayout {

    private final static String LOG_TAG = AppLaunchLayout.class.getName();

    ImageView screenShotView;
    AppGallery gallery;
    int position;
    Context context;

    /**
     * screenShotIndex is the pager position, not a screenshot index; 0 selects the description
     * page.
     */
    public AppLaunchLayout(Context context, AppGallery gallery, int screenShotIndex) {
        super(context);
        this.context = context;
        this.gallery = gallery;
        this.position = screenShotIndex;
        setGravity(Gravity.CENTER);
        init();
    }

    private void init() {

        JBLog.debug(LOG_TAG, "init()");

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this layout as the parent attaches the inflated views directly to it.
        li.inflate(R.layout.Z, this);

        screenShotView = (ImageView) findViewById(R.id.uZ);
        if (position == 0) {
            screenShotView.setVisibility(View.GONE);
            findViewById(R.id.bM).setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) findViewById(R.id.bD);
            TextView desc = (TextView) findViewById(R.id.bz);
            desc.setText(gallery.long_description);
            WidgetUtil.applyDefaultTypeface(context, desc);
            ImageRequest.setImage(gallery.logo, icon);

            TextView learnMore = (TextView) findViewById(R.id.xd);
            // A null or empty URL hides the link with INVISIBLE, so its space is kept.
            if( gallery.learn_more_url == null || gallery.learn_more_url.length() == 0 ) {
                learnMore.setVisibility(INVISIBLE);
            } else {
                WidgetUtil.applyDefaultTypeface(context, learnMore);
                learnMore.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (gallery.learn_more_url != null && gallery.learn_more_url.length() > 0) {
                            Uri uri = Uri.parse(gallery.learn_more_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // The context here is the activity that created the page, so this
                            // starts the viewer from that activity.
                            getContext().startActivity(intent);
                        }
                    }
                });
            }

        } else {
            screenShotView.setVisibility(View.VISIBLE);
            findViewById(R.id.bM).setVisibility(View.GONE);

            // The position is shifted down by one, so position 3 shows index 2. This needs a
            // non-null screenshot array, which the activity guarantees by creating later pages
            // only when that array exists.
            String image_url = gallery.getScreenShots()[position - 1];
            ImageRequest.setImage(image_url, screenShotView);
        }
    }
}
