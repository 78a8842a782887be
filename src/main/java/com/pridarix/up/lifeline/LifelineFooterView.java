/*
 * Horizontal strip of icons for the events of one lifeline item, placed along a timeline from the
 * item's creation time to its completion time. setItem rebuilds one ImageView per non-null event,
 * choosing icon and background by event type id. onLayout turns each event's time into an x
 * position. Tapping an icon collects it and every icon overlapping it, directly or through other
 * icons. It then stores them as the item's expanded events (or clears them on deselect), notifies
 * the listener and restyles the icons. setItem must run before layout, because onLayout reads the
 * item's data.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LifelineFooterView extends LinearLayout {
    protected static final String TAG = "armstrong.lifeline.LifelineMoveFooterView";
    public interface OnFooterItemClickListener {
        /**
         * Interface constants are implicitly public static final, so this is a shared null value.
         */
        AbstractLifelineItemView NONE = null;
        /**
         * This view always passes null as footerItemView, along with the item and whether the
         * tapped icon is now selected.
         */
        void onFooterItemClick(AbstractLifelineItemView footerItemView, LifelineListItem listItem, boolean state);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ArrayList<UserEvent> selectedEvents = new ArrayList<UserEvent>();
            int offset = selectRange(v, selectedEvents);
            // Read before updateSelection changes v, so this is the inverse of the tapped icon's
            // state at tap time.
            boolean newState = !v.isSelected();
            if (newState) {
                // The offset stored is the x value folded from icon centres by selectRange.
                listItem.setExpandedEvents(selectedEvents, offset);
            } else {
                listItem.setExpandedEvents(null, 0);
            }
            // The listener is told before the icons are restyled.
            if (clickListener != null) {
                clickListener.onFooterItemClick(null, listItem, newState);
            }
            // On deselect, every icon in the strip is cleared, not just the tapped cluster.
            updateSelection(selectedEvents, newState);
        }

    };

    /**
     * Set by setItem and read by onLayout and the click handler; it must be non-null before either
     * runs.
     */
    private LifelineListItem listItem;

    private OnFooterItemClickListener clickListener;

    public LifelineFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public LifelineFooterView(Context context) {
        super(context);
        initView();
    }

    public LifelineFooterView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setClipChildren(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isInEditMode()) {
            int count = getChildCount();

            UserEvent footerItem = (UserEvent) listItem.getData();
            // The item's data, cast to UserEvent, gives the timeline span. Clamping to at least 1
            // keeps the division below from dividing by zero, even when completion equals or
            // precedes creation.
            int totalTime = Math.max(1, (int) (footerItem.time_completed - footerItem.time_created));

            for (int i = 0; i < count; i++) {

                ImageView view = (ImageView) getChildAt(i);
                UserEvent event = (UserEvent) view.getTag();

                // Offset of the event from the item's start, in the same units as the event times.
                int left = (int) (event.time_created - footerItem.time_created);

                // workouts are placed at their midpoint
                if (Common.eventTypeToId(event.type) == 1) {
                    // Half the workout's duration is added, using integer division.
                    long eventTotalTime = event.time_completed - event.time_created;
                    long midTime = eventTotalTime /2;
                    left = (int) (left + midTime);
                }

                // Scales the time offset to pixels across the strip's width, then centres the icon
                // on that x. Example: width 600, totalTime 3600 and offset 1800 give x 300, so a
                // 40 px icon spans 280 to 320.
                left = (r - l) * left / totalTime;
                left = left - view.getMeasuredWidth() / 2;

                // All icons share one row at the top padding; only x varies.
                int top = getPaddingTop();
                view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());

            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            ImageView view = (ImageView) getChildAt(i);
            // Under UNSPECIFIED the size value is only a hint, so each icon measures to its
            // natural size, which onLayout uses for centring.
            int widthSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
        }

    }

    public void setOnFooterItemClickListener (OnFooterItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItem(final LifelineListItem item)  {
        this.listItem = item;
        // Replaces every icon. Each new icon carries its UserEvent as a tag, which layout,
        // selection and click code all rely on, and all icons share itemClickListener.
        removeAllViews();
        List<UserEvent> users = item.getEvents();
        if (users != null) {
            for (UserEvent event : users) {
                // Null entries are skipped, so the child count can be less than the size of the
                // event list.
                if (event != null) {
                    int type = Common.eventTypeToId(event.type);
                    ImageView v = new ImageView(getContext());
                    v.setScaleType(ImageView.ScaleType.CENTER);
                    setItemBackground(v, type, false);

                    v.setOnClickListener(itemClickListener);
                    v.setTag(event);
                    // Type 1 events are cast to Workout to pick a fallback sport icon. Types 11
                    // and 12 load the app logo with a fixed fallback, type 10 uses a fixed
                    // drawable, and any other type gets no image.
                    switch (type) {
                        case 1:
                            String logoUrl = getLogoUrl(event);
                            ImageRequest.setImage(logoUrl, v, getSportIcon((Workout) event));
                            break;
                        case 10:
                            v.setImageResource(R.drawable.jn);
                            break;
                        case 11:
                            ImageRequest.setImage(getLogoUrl(event), v, R.drawable.jo);
                            break;
                        case 12:
                            ImageRequest.setImage(getLogoUrl(event), v, R.drawable.jp);
                            break;
                        default:
                            break;
                    }
                    addView(v);

                }
            }

        }
        // Passing false deselects every icon whatever the expanded list holds, so a rebuilt strip
        // starts with nothing shown as selected.
        updateSelection(item.getExpandedEvents(), false);


    }

    private String getLogoUrl(UserEvent event) {
        String logoUrl = null;
        // Returns null when the event has no app or no logo. Otherwise it asks Utils for a form of
        // the logo URL sized to a square whose side is the R.dimen.as dimension.
        if (event.app != null && event.app.logo != null) {
            logoUrl = event.app.logo;

            int logoW = (int) getResources().getDimension(R.dimen.as);
            int logoH = logoW;
            logoUrl = Utils.getModdedImageUrl(logoUrl, logoW, logoH);
        }
        return logoUrl;
    }

    public void updateSelection(List<UserEvent> selectedEvents, boolean newState) {

        JBLog.debug(TAG, "Update State to %s",  newState ? "Select" : "deselect");
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ImageView) {
                ImageView v = (ImageView) child;

                UserEvent event = (UserEvent) v.getTag();

                // An icon is selected only when newState is true and its event is in
                // selectedEvents, matched by equals through indexOf. Every other icon gets the
                // unselected background.
                if (selectedEvents != null && selectedEvents.indexOf(event) !=-1 && newState) {
                    setItemBackground(v, Common.eventTypeToId(event.type), true);
                    v.setSelected(true);
                } else {
                    setItemBackground(v, Common.eventTypeToId(event.type), false);
                    v.setSelected(false);

                }
            }
        }
    }

    private void setItemBackground(ImageView v, int type, boolean selected) {

        if (selected) {
            // Types 10, 11 and 12 share one selected background, while unselected type 10 has its
            // own. Unlisted types keep whatever background they already had.
            switch (type) {
                case 2:
                    v.setBackgroundResource(R.drawable.jr);
                    break;
                case 12:
                case 11:
                case 10:
                    v.setBackgroundResource(R.drawable.jt);
                    break;
                case 1:
                    v.setBackgroundResource(R.drawable.jw);
                    break;
                default:
                    break;
            }
        } else {

            switch (type) {
                case 2:
                    v.setBackgroundResource(R.drawable.jq);
                    break;
                case 12:
                case 11:
                    v.setBackgroundResource(R.drawable.js);
                    break;
                case 10:
                    v.setBackgroundResource(R.drawable.ju);
                    break;
                case 1:
                    v.setBackgroundResource(R.drawable.jv);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Depth-first gathering of icons whose horizontal extents overlap v (v itself included), then
     * icons overlapping those, and so on; the selected list doubles as the visited set. Each new
     * match sets avg to the average of its centre and its recursion's result, or to its centre
     * when that result is 0. Later matches overwrite earlier ones. Example: v centred at 100
     * overlaps only B centred at 130. Recursing from v picks up B, returning 130, so the result is
     * (100 + 130) / 2 = 115.
     */
    private int selectRange(View v, ArrayList<UserEvent> selected) {
        int avg = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // Two icons overlap unless one ends before the other starts, so edges that only touch
            // still count.
            if (!((child.getRight() < v.getLeft()) || (child.getLeft() > v.getRight()))) {
                UserEvent event = (UserEvent) child.getTag();
                boolean contains = selected.indexOf(event) !=-1;

                if (!contains) {
                    int x = child.getLeft() + child.getWidth() / 2;
                    selected.add(event);
                    int r = selectRange(child, selected);
                    avg = r > 0 ? (x + r) / 2 : x;
                }
            }
        }
        return avg;
    }

    /**
     * Maps a workout sub_type to a drawable. A null or unlisted sub_type gives the default
     * R.drawable.jc.
     */
    private int getSportIcon(Workout event) {
        int sportIconId = R.drawable.jc;
        if (event.sub_type != null) {
            switch (event.sub_type) {
                case 1:
                    sportIconId = R.drawable.jk;
                    break;
                case 3:
                    sportIconId = R.drawable.jb;
                    break;
                case 13:
                    sportIconId = R.drawable.jh;
                    break;
                case 14:
                    sportIconId = R.drawable.iU;
                    break;
                case 15:
                    sportIconId = R.drawable.iY;
                    break;
                case 22:
                    sportIconId = R.drawable.jf;
                    break;
                case 26:
                    sportIconId = R.drawable.jg;
                    break;
                case 4:
                    sportIconId = R.drawable.iW;
                    break;
                case 18:
                    sportIconId = R.drawable.ji;
                    break;
                case 23:
                    sportIconId = R.drawable.iX;
                    break;
                case 2:
                    sportIconId = R.drawable.je;
                    break;
                case 6:
                    sportIconId = R.drawable.jl;
                    break;
                case 7:
                    sportIconId = R.drawable.jd;
                    break;
                case 19:
                    sportIconId = R.drawable.iT;
                    break;
                case 21:
                    sportIconId = R.drawable.iZ;
                    break;
                case 24:
                    sportIconId = R.drawable.ja;
                    break;
                case 11:
                    sportIconId = R.drawable.jm;
                    break;
                case 27:
                    sportIconId = R.drawable.iV;
                    break;
                case 28:
                    sportIconId = R.drawable.jj;
                    break;
            }

        }
        return sportIconId;
    }

}
