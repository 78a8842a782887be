/*
 * A LinearLayout that inflates the navigation menu layout into itself from every constructor, so
 * all its views exist before any other method runs. The host wires one click listener to all menu
 * items and can inflate an extra section once. Callers then push state in: which item is selected,
 * which items show according to Features flags and the current band, the avatar image, and badge
 * counts.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Left sliding navigation menu
 */
public class LeftSlidingMenuView extends LinearLayout {
    
    private static final String TAG = null;
    
    public LeftSlidingMenuView(Context context) {
        super(context);
        init();
    }
    
    public LeftSlidingMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LeftSlidingMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        // Passing this as the root attaches the inflated children directly to the menu view.
        inflate(getContext(), R.layout.hj, this);
    }
    
    /**
     * Inflates the extra menu section and hides optional items
     */
    public void showExtraViews() {
        // A ViewStub is replaced by its layout when inflated, so a second call finds no stub and
        // fails; call this at most once.
        View inflatedView = ((ViewStub) ButterKnife.findById(this, R.id.At)).inflate();
        WidgetUtil.applyDefaultTypeface(getContext(), inflatedView);
        // Hides the Md and Mk items; updateMenuVisibility and updateBandVisibility can show them
        // again later.
        findViewById(R.id.Md).setVisibility(View.GONE);
        findViewById(R.id.Mk).setVisibility(View.GONE);
        
        if (!Features.getFeatures().isEnabled("up_duel")) {
            findViewById(R.id.Mf).setVisibility(View.GONE);
        }
    }
    
    /**
     * The listener is not set on this view itself. It goes to ten menu items, and the host tells
     * them apart by view id. The same call also applies custom fonts and hides Mu.
     */
    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        findViewById(R.id.My).setOnClickListener(clickListener);
        findViewById(R.id.Mp).setOnClickListener(clickListener);
        findViewById(R.id.Mx).setOnClickListener(clickListener);
        findViewById(R.id.Mz).setOnClickListener(clickListener);
        findViewById(R.id.Mr).setOnClickListener(clickListener);
        findViewById(R.id.Mm).setOnClickListener(clickListener);
        findViewById(R.id.Mf).setOnClickListener(clickListener);
        findViewById(R.id.Mh).setOnClickListener(clickListener);
        findViewById(R.id.Md).setOnClickListener(clickListener);
        findViewById(R.id.Mk).setOnClickListener(clickListener);
        WidgetUtil.applyCustomFont(findViewById(R.id.Un));
        WidgetUtil.applyCustomFont(findViewById(R.id.Ul));
        WidgetUtil.applyCustomFont(findViewById(R.id.WF));
        WidgetUtil.applyCustomFont(findViewById(R.id.Ws));
        WidgetUtil.applyCustomFont(findViewById(R.id.aaj));
        WidgetUtil.applyCustomFont(findViewById(R.id.UF));
        WidgetUtil.applyCustomFont(findViewById(R.id.UO));
        WidgetUtil.applyCustomFont(findViewById(R.id.Um));
        WidgetUtil.applyCustomFont(findViewById(R.id.UW));
        WidgetUtil.applyCustomFont(findViewById(R.id.TY));
        findViewById(R.id.Mu).setVisibility(View.GONE);
    }
    
    /**
     * Clears the same ten items that receive the click listener.
     */
    private void clearSelection() {
        findViewById(R.id.My).setSelected(false);
        findViewById(R.id.Mp).setSelected(false);
        findViewById(R.id.Mx).setSelected(false);
        findViewById(R.id.Mz).setSelected(false);
        findViewById(R.id.Mr).setSelected(false);
        findViewById(R.id.Mm).setSelected(false);
        findViewById(R.id.Mh).setSelected(false);
        findViewById(R.id.Md).setSelected(false);
        findViewById(R.id.Mk).setSelected(false);
        findViewById(R.id.Mf).setSelected(false);
    }
    
    /**
     * An unknown id changes nothing and keeps the previous selection. A known id clears all ten
     * items, then sets this one, so passing false leaves nothing selected.
     */
    public void setSelectedItem(int itemId, boolean isSelected) {
        View v = findViewById(itemId);
        if (v != null) {
            clearSelection();
            v.setSelected(isSelected);
        }
    }
    
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.UW)).setText(title);
    }
    
    /**
     * Show menu item according to feature list
     */
    public void updateMenuVisibility() {
        // Md follows the "up_app_gallery" flag and Mf follows "up_duel"; both are shown or hidden
        // on every call.
        if (Features.getFeatures().isEnabled("up_app_gallery")) {
            findViewById(R.id.Md).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.Md).setVisibility(View.GONE);
        }
        
        if (Features.getFeatures().isEnabled("up_duel")) {
            findViewById(R.id.Mf).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.Mf).setVisibility(View.GONE);
        }
        requestLayout();
    }
    
    public void updateBandVisibility() {
        View bands = findViewById(R.id.Mk);
        if (bands != null) {
            JBand band = BandManager.getInstance().getCurrentBand();
            // The item shows when there is no current band or the band is not yet on the account
            // (no bid).
            if (band != null && band.hasBid()) {
                bands.setVisibility(View.GONE);
            } else {
                bands.setVisibility(View.VISIBLE);
            }
            requestLayout();
        }
    }
    
    public void loadAvatar() {
        User user = User.getCurrent();
        // Requests a 160×160 version of the avatar, with a placeholder drawable chosen by the
        // user's gender.
        String avatarUrl = user.image_mod(160, 160);
        ImageView avatar = (ImageView) findViewById(R.id.sU);
        if (user.basic_info().isFemale()) {
            ImageRequest.setImage(avatarUrl, avatar, R.drawable.EO);
        } else {
            ImageRequest.setImage(avatarUrl, avatar, R.drawable.EQ);
        }
    }
    
    public void setNotificationCount(int count) {
        setBadgeCount(R.id.UP, count);
    }
    
    public void setDuelCount(int count) {
        setBadgeCount(R.id.TZ, count);
    }
    
    /**
     * A count above zero shows the number. Zero or a negative count makes the badge INVISIBLE, so
     * its space in the layout is kept.
     */
    private void setBadgeCount(int textViewId, int count) {
        TextView textView = (TextView) findViewById(textViewId);
        
        if (textView != null) {
            if (count > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.valueOf(count));
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public void setNewFriendsCount(int count) {
        // The friends badge is looked up inside the Mx item, so Mx must exist.
        TextView textFriends = (TextView) findViewById(R.id.Mx).findViewById(R.id.Wt);
        if (count > 0) {
            JBLog.debug(TAG, "We have new friends = " + count);
            textFriends.setVisibility(View.VISIBLE);
            textFriends.setText(String.valueOf(count));
        } else {
            textFriends.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Type 0 hides the inbox badge and type 1 the friends badge; any other value does nothing.
     * setNotificationCount finds R.id.UP across the whole menu, while this looks for it inside Mm.
     */
    public void clearBadge(int type) {
        switch (type) {
            case 0:
                TextView inbox = (TextView) findViewById(R.id.Mm).findViewById(R.id.UP);
                inbox.setVisibility(View.INVISIBLE);
                break;
            case 1:
                TextView friend = (TextView) findViewById(R.id.Mx).findViewById(R.id.Wt);
                friend.setVisibility(View.INVISIBLE);
                break;
        }
        
    }
}
