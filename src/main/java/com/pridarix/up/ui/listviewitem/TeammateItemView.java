/*
 * Shows one teammate as a list row: name, user image, an optional mood line, and a mode-specific
 * part that is status icons with network badges, a detail view, or a health score view.
 * setListViewItem binds only User data; bindUser hides every optional view first and then shows
 * what the mode and user need, keeping the user for the jG click handler. Health scores come from
 * ScoreCalculator.Overall built on the friend's score. suppressMood must be called before a bind
 * to keep that bind from touching the mood text.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.ScoreCalculator;
import com.pridarix.up.utils.WidgetUtil;

public class TeammateItemView extends AbstractListViewItemView {
    public static final int MODE_NONE = 0;
    public static final int MODE_STATUS = 1;
    public static final int MODE_HEALTH = 2;
    public static final int MODE_DETAIL = 3;

    private int mode;
    private User user;
    private View.OnClickListener primaryClickListener;
    private View.OnClickListener addClickListener;
    private View.OnClickListener cancelClickListener;
    /**
     * Only set by suppressMood and never cleared, so once set every later bind leaves the QF text
     * as it was.
     */
    private boolean moodSuppressed = false;

    public TeammateItemView(Context context, int mode) {
        super(context);
        this.mode = mode;
        init();
    }

    public TeammateItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.hI, this);
        ((TextView)findViewById(R.id.QH)).setSingleLine();
        WidgetUtil.applyCustomFont(findViewById(R.id.QH));
        // Relies on a bound user; status 2 calls the add listener, status 4 the cancel listener,
        // and other statuses nothing.
        findViewById(R.id.jG).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user.friendShipStatus() == 2) {
                    if(addClickListener != null)
                        addClickListener.onClick(TeammateItemView.this);
                } else if(user.friendShipStatus() == 4) {
                    if(cancelClickListener != null)
                        cancelClickListener.onClick(TeammateItemView.this);
                }
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPrimaryClickListener(View.OnClickListener listener) {
        // Unlike the jG handler this one needs no bound user; it reads primaryClickListener when
        // clicked, so assigning the field after installing the handler works.
        findViewById(R.id.QX).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(primaryClickListener != null)
                    primaryClickListener.onClick(TeammateItemView.this);
            }
        });
        primaryClickListener = listener;
    }

    public void setAddClickListener(View.OnClickListener listener) {
        addClickListener = listener;
    }

    public void setCancelClickListener(OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    public void setListViewItem(ListViewItem item) {
        super.setListViewItem(item);
        // Items whose data is not a User leave the views and the stored user from the previous
        // bind.
        if(item != null && item.getData() instanceof User) {
            bindUser();
        }
    }

    private void bindUser() {
        user = (User) listViewItem.getData();
        // The health view and the three network badges are hidden here so that each mode and
        // showNetworks only have to turn on what applies to this user.
        findViewById(R.id.QE).setVisibility(View.GONE);
        findViewById(R.id.jG).setVisibility(View.GONE);
        findViewById(R.id.Ro).setVisibility(View.GONE);
        findViewById(R.id.QL).setVisibility(View.GONE);
        findViewById(R.id.wc).setVisibility(View.GONE);
        findViewById(R.id.wd).setVisibility(View.GONE);
        findViewById(R.id.we).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.QH)).setText(user.name);

        ImageView imageView = (ImageView)findViewById(R.id.QK);
        String image = user.image_mod(160, 160);

        int defaultRes = R.drawable.EQ;
        if (user instanceof Friendship.Friend) {
            Friendship.Friend friend = (Friendship.Friend) user;
            if ((friend.score != null) && (friend.score.user_metrics != null)) {
                defaultRes = (friend.score.user_metrics.isFemale()) ?
                        R.drawable.EO : R.drawable.EQ;
            }
        }
        ImageRequest.setImage(image, imageView, defaultRes);

        // Unless suppressed, the mood text is cleared first so a friend without a score or mood
        // shows no text left from an earlier user.
        if (!moodSuppressed) {
            ((TextView) findViewById(R.id.QF)).setText("");
            if (user instanceof Friendship.Friend) {
                Friendship.Friend friend = (Friendship.Friend) user;
                if ((friend.score != null) && (friend.score.mood != null)) {
                    ((TextView) findViewById(R.id.QF)).setText(friend.score.mood.title);
                }
            }
        }

        if(mode == MODE_STATUS) {
            showNetworks();
            switch(user.friendShipStatus()) {
                case 1: {
                    ImageView addIcon = (ImageView)findViewById(R.id.jG);
                    addIcon.setVisibility(View.VISIBLE);
                    addIcon.setImageResource(R.drawable.lD);
                    // Alpha 1.0 undoes the 0.24 that an earlier status-2 bind may have left on the
                    // same icon view.
                    addIcon.setAlpha(1.0f);
                    break;
                }
                case 2:
                    ImageView pendingIcon = (ImageView)findViewById(R.id.jG);
                    pendingIcon.setVisibility(View.VISIBLE);
                    pendingIcon.setImageResource(R.drawable.ls);
                    pendingIcon.setAlpha(0.24f);
                    break;
                // Status 3 only shows Ro with the text it already has; statuses other than 1 to 3
                // add nothing beyond the network badges.
                case 3:
                    findViewById(R.id.Ro).setVisibility(View.VISIBLE);
                    break;
            }
        } else if(mode == MODE_DETAIL) {
            findViewById(R.id.QL).setVisibility(View.VISIBLE);
        } else if (mode == MODE_HEALTH){
            // The health view is shown for every user, but scores are only set for Friend
            // instances; for other users it keeps the scores it already had until resetHealthScore
            // is called.
            TeammatesHealthScoreView healthScore = (TeammatesHealthScoreView)findViewById(R.id.QE);
            healthScore.setVisibility(View.VISIBLE);

            if (user instanceof Friendship.Friend) {
                Friendship.Friend friend = (Friendship.Friend) user;

                ScoreCalculator.Overall overall = new ScoreCalculator.Overall(friend.score);
                // Sleep passes getTotal, while eat and move pass getScore.
                healthScore.setScores(overall.meal.getScore(), overall.move.getScore(), overall.sleep.getTotal());
            }
        }
    }

    private void showNetworks () {
        ImageView networkAB = (ImageView)findViewById(R.id.wc);
        ImageView networkFB = (ImageView)findViewById(R.id.wd);
        ImageView networkTW = (ImageView)findViewById(R.id.we);
        // A null user or network list leaves all three badges hidden from bindUser; unknown names
        // are ignored, and a repeated name just sets the same badge again.
        if(this.user != null && this.user.networks != null) {
            for (String net : this.user.networks) {
                if(net.equals("addressbook")) {
                    networkAB.setImageResource(R.drawable.oM);
                    networkAB.setVisibility(View.VISIBLE);
                }
                if(net.equals("facebook")) {
                    networkFB.setImageResource(R.drawable.fu);
                    networkFB.setVisibility(View.VISIBLE);
                }
                if(net.equals("twitter")) {
                    networkTW.setImageResource(R.drawable.fC);
                    networkTW.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Delegates to the health score view's reset; binding never calls this.
     */
    public void resetHealthScore() {
        ((TeammatesHealthScoreView)findViewById(R.id.QE)).reset();
    }

    /**
     * Takes effect from the next setListViewItem on.
     */
    public void suppressMood() {
        moodSuppressed = true;
    }
}
