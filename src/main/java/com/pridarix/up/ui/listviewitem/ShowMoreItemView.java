/*
 * Summary row with up to three small images, a title, a subtitle and a count. showFriends,
 * showUsers and showPlans each load one image per slot through loadAvatar, hide the slots left
 * over and set the texts. onMeasure then gives up images for width when the texts wrap, and
 * loadAvatar makes a slot visible again on the next fill.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.Plan;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

public class ShowMoreItemView extends LinearLayout{

    /**
     * avatarViews and avatarSlots hold the same three image views in the same order; the show
     * methods go through avatarViews and onMeasure through avatarSlots.
     */
    private ImageView[] avatarViews;
    private ImageView[] avatarSlots;
    /**
     * Root returned by inflateWithFont; setPaddingDp pads this view rather than the layout itself.
     */
    private View paddedView;

    public ShowMoreItemView(Context context) {
        super(context);
        init();
    }

    public ShowMoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paddedView = WidgetUtil.inflateWithFont(getContext(), R.layout.dR, this);
        avatarViews = new ImageView[] {
                (ImageView)findViewById(R.id.Lo),
                (ImageView)findViewById(R.id.Lu),
                (ImageView)findViewById(R.id.Lq)};
        avatarSlots = new ImageView[] {
                (ImageView)findViewById(R.id.Lo),
                (ImageView)findViewById(R.id.Lu),
                (ImageView)findViewById(R.id.Lq)};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // While the title or subtitle wraps onto more than one line, hide the
        // avatars one at a time, starting from the last, and measure again.
        TextView title = (TextView)findViewById(R.id.Lr);
        TextView subtitle = (TextView)findViewById(R.id.Lp);
        if(title != null && subtitle != null) {
           // Each hide is followed by a new measure so the next line-count check sees the freed
           // width; if the text fits after slot 2 is hidden, slots 1 and 0 stay visible.
           for(int i = 2 ; i >= 0 ; i--) {
               if (title.getLineCount() > 1 || subtitle.getLineCount() > 1) {
                    avatarSlots[i].setVisibility(View.GONE);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
               }
           }
        }
    }

    public void setPaddingDp(int left, int top, int right, int bottom) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each side is converted from dp to pixels and truncated by the int cast, e.g. 3 dp at
        // density 1.5 gives 4.5 and becomes 4.
        int leftPixel =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, metrics);
        int rightPixel =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, metrics);
        int topPixel =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, metrics);
        int bottomPixel =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, metrics);
        paddedView.setPadding(leftPixel, topPixel, rightPixel, bottomPixel);
    }

    public void showFriends(Friendship.Friend[] friends) {
        if (friends != null) {
            int slot = 0;
            // The slot counter grows for every friend and loadAvatar ignores slots from 3 up, so
            // five friends fill slots 0 to 2, while two friends fill 0 and 1 and hide slot 2; a
            // null array changes nothing.
            for (Friendship.Friend user : friends) {
                String avatar = user.image_mod(160, 160);
                loadAvatar(avatar, slot++);
            }
            for (; slot < avatarViews.length; slot++) {
                avatarViews[slot].setVisibility(View.GONE);
            }

            ((TextView)findViewById(R.id.Lr)).setText(getContext().getString(R.string.od, friends.length));
            ((TextView)findViewById(R.id.Lp)).setText(getContext().getString(R.string.RB));
            ((TextView)findViewById(R.id.Lt)).setText(String.valueOf(friends.length));
        }
    }

    public void showUsers(final Friendship.Users users, int total) {
        if (users != null) {
            int slot = 0;
            for (User user : users.items) {
                String avatar = user.image_mod(160, 160);
                loadAvatar(avatar, slot++);
            }
            for (; slot < avatarViews.length; slot++) {
                avatarViews[slot].setVisibility(View.GONE);
            }

            TextView cta = (TextView)findViewById(R.id.Lp);
            // A total of 0 hides the subtitle, and a non-zero total shows it again. The count
            // shows users.size, not the number of items.
            if (total == 0) {
                cta.setVisibility(View.GONE);
            } else {
                cta.setVisibility(View.VISIBLE);
                cta.setText(getContext().getString(R.string.od, total));
            }

            ((TextView)findViewById(R.id.Lr)).setText(R.string.RB);
            ((TextView)findViewById(R.id.Lt)).setText(String.valueOf(users.size));
        }
    }

    public void showPlans(Plan[] plans) {
        // Only the images, the hidden subtitle and the oj title change; the Lt count keeps
        // whatever an earlier call set.
        if (plans != null) {
            int slot = 0;
            for (Plan plan : plans) {
                String avatar = plan.image_mod(160, 160);
                loadAvatar(avatar, slot++);
            }
            for (; slot < avatarViews.length; slot++) {
                avatarViews[slot].setVisibility(View.GONE);
            }

            ((TextView)findViewById(R.id.Lp)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.Lr)).setText(getContext().getText(R.string.oj));
        }
    }

    private void loadAvatar(String avatar, int slot) {
        // Slots past the three image views are dropped; setting VISIBLE here undoes both a hide
        // from an earlier fill and a hide done by onMeasure.
        if (slot < avatarViews.length) {
            ImageRequest.setImage(avatar, avatarViews[slot], R.drawable.EQ);
            avatarViews[slot].setVisibility(View.VISIBLE);
        }
    }
}
