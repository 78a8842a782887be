/*
 * Shows a row of event popovers along the bottom edge, plus a goal flag near the right edge.
 * showEvents rebuilds the children: it puts the goal flag back first at index 0, then adds one
 * animated popover per expanded event. setOffsets moves the anchor and the flag and asks for a new
 * layout. onLayout lays the popovers out right to left, centred on the anchor and kept inside the
 * view, and places the flag on its own. A click on a popover passes its event to the registered
 * listener.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.UserEvent;

import java.util.List;

public class LifelineOverlayView extends RelativeLayout {

    private static final String TAG = LifelineOverlayView.class.getSimpleName();

    /**
     * The popover anchor is originX minus scrollOffset. originY raises the goal flag's centre
     * above the bottom padding line. goalFlagMargin is the distance from the flag's left edge to
     * the right edge.
     */
    private int originX = 0, scrollOffset = 0, originY = 0, goalFlagMargin;
    private LifelineGoalFlag goalFlag;
    private OnPopupItemClickListener popupItemClickListener;


    public LifelineOverlayView(final Context context) {
        super(context);
        init();
    }

    public LifelineOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LifelineOverlayView(final Context context, final AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        if (!isInEditMode()) {
            // In edit mode no flag is created, and onLayout also does nothing.
            goalFlagMargin = (int) getResources().getDimension(R.dimen.au);
            goalFlag = new LifelineGoalFlag(getContext());
            addView(goalFlag);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
                            final int b) {

        if(!isInEditMode()) {

            final int width = getWidth();
            final int childCount = getChildCount();
            int x = originX-scrollOffset;

            final int y = getHeight()-getPaddingBottom();

            // Children after index 0 are popovers. The shift is half their total width, taken from
            // the first popover's width, so the row is centred on the anchor. With three popovers
            // 100 px wide, x moves right by 150, giving a row from anchor - 150 to anchor + 150.
            if ((childCount - 1) > 0){
                final int measureAdjust = ((childCount - 1) * getChildAt(1).getMeasuredWidth())/2;
                x += measureAdjust;

                // If originX - scrollOffset + measureAdjust is larger than the view width, the
                // right edge is pulled left by the excess.
                if(originX-scrollOffset+measureAdjust > width){
                    x -= ((originX - scrollOffset + measureAdjust) - width);
                }
            }

            // Walking backwards puts the last added popover rightmost. Each popover's bottom sits
            // on the padding line, and x moves left by its width so the popovers touch.
            for (int i = childCount - 1; i >= 0; i--) {
                final View v = getChildAt(i);
                if(v == goalFlag){
                    continue;
                }

                final int left = x - v.getMeasuredWidth();
                final int top = y - v.getMeasuredHeight();
                v.layout(left, top, x, y);
                x -= v.getMeasuredWidth();
            }

            final int goalX = width - goalFlagMargin;
            // The flag is vertically centred originY pixels above the bottom padding line.
            final int goalY = y - originY - goalFlag.getMeasuredHeight() / 2;
            goalFlag.layout(goalX, goalY, goalX + goalFlag.getMeasuredWidth(),
                    goalY + goalFlag.getMeasuredHeight());
        }
    }

    /**
     * Sets the layout origin and updates the goal flag.
     * @param originX the x position the popovers are laid out from.
     * @param originY not used.
     * @param goalData the goal value for the flag at index 0 and, when that is non-zero,
     *                 the flag's vertical offset at index 1.
     */
    public void setOffsets(final int originX, final int originY, final int[] goalData) {
        this.originX = originX;
        // A zero goal keeps the previous flag offset.
        if(goalData[0] != 0) {
            this.originY = goalData[1];
        }
        goalFlag.setGoal(goalData[0]);
        requestLayout();
    }

    public void setOnPopupItemClickListener(final OnPopupItemClickListener listener) {
        this.popupItemClickListener = listener;
    }

    public void showEvents(final LifelineListItem listItem, final boolean isEventsVisible, final int scrollX){
        removeAllViews();
        // This makes the anchor equal scrollX right now; a later setOffsets shifts it by the
        // change in originX. For originX 400 and scrollX 300, scrollOffset is 100 and the row
        // centres on 300; if originX then becomes 450, the row centres on 350.
        scrollOffset = originX-scrollX;
        // The flag must go back at index 0, because onLayout treats index 1 as the first popover.
        addView(goalFlag);
        final List<UserEvent> events = listItem.getExpandedEvents();
        // When events are null or hidden, only the flag remains.
        if(events != null & isEventsVisible) {
            for(final UserEvent event : events){
                final LifelinePopoverView eventView = new LifelinePopoverView(getContext());
                eventView.setEvent(event);
                eventView.setOnClickListener(onPopoverClickListener);
                addView(eventView);
                eventView.startAnimation(createScaleAnimation());
            }
        }
    }

    private AnimationSet createScaleAnimation(){
        final AnimationSet animSet = new AnimationSet(false);
        // Grows from nothing to full size in 100 ms, pivoting on the bottom centre, so each
        // popover rises out of its base.
        final ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f,
                ScaleAnimation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(100);
        animSet.addAnimation(anim);
        return animSet;
    }


    /**
     * This listener is attached only to popovers, so the cast holds. Clicks are dropped while no
     * listener is set.
     */
    private final OnClickListener onPopoverClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(popupItemClickListener != null) {
                popupItemClickListener.onPopupItemClick(LifelineOverlayView.this,
                        ((LifelinePopoverView)v).getEvent());
            }
        }
    };

    public interface OnPopupItemClickListener{
        void onPopupItemClick(LifelineOverlayView overlayView, UserEvent event);
    }
}
