/*
 * Prepares a list of duel history items for display. For each item it decides whether the
 * timestamp, name, carrot background and top margin show, inserts day boundary rows, and attaches
 * a profile click to user comments. setupViews walks the list from the last index to the first,
 * comparing each item with the one before it. At the start of the list, or after a top filler, the
 * item is compared with a placeholder stamped at the current time instead. Items are changed in
 * place and the list may grow, so it must be modifiable.
 */
package com.pridarix.up.datamodel.duel;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.up.profile.ProfileFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DuelHistory {

    /**
     * Will always show the time above these items
     */
    public static final List<DuelHistoryItemType> ALWAYS_SHOW_TIME = Arrays.asList(DuelHistoryItemType.DUEL_ENDED, DuelHistoryItemType.DUEL_PENDING,
            DuelHistoryItemType.DUEL_STARTED);
    /**
     * The time difference that will cause a margin to appear above this item
     */
    private static final int MARGIN_SUPPRESS_SECONDS = (int) TimeUnit.MINUTES.toSeconds(20);
    /**
     * Time stamps for this item will be elided if the difference between them is less than this number
     */
    private static final int TIMESTAMP_SUPPRESS_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    @JsonProperty("duel_history")
    public List<DuelHistoryItem> duelHistory = new ArrayList<DuelHistoryItem>();

    public void setupViews(Context context, boolean simpleTimeStamps) {
        setupViews(context, duelHistory, simpleTimeStamps);
    }

    public static void setupViews(Context context, List<DuelHistoryItem> duelHistory, boolean simpleTimeStamps) {
        boolean hasDuelEvent = false;
        // Walks backwards so that inserting a day boundary at i shifts the current item to i+1,
        // which the loop has already passed. The new row is therefore never revisited.
        for (int i = duelHistory.size() - 1; i >= 0; --i) {
            DuelHistoryItem duelHistoryItem = duelHistory.get(i);

            // Filler rows get no time, margin, boundary or click handling.
            if (duelHistoryItem.type == DuelHistoryItemType.TOP_FILLER || duelHistoryItem.type == DuelHistoryItemType.BOTTOM_FILLER) {
                continue;
            }

            if (duelHistoryItem.type == DuelHistoryItemType.DUEL_ENDED || duelHistoryItem.type == DuelHistoryItemType.DUEL_PENDING
                    || duelHistoryItem.type == DuelHistoryItemType.DUEL_SURRENDERED) {
                // Stays set for the rest of the walk: once an ended, pending or surrendered item
                // is met, no day boundary is added for it or for any lower index.
                hasDuelEvent = true;
            }

            DuelHistoryItem prevDuelHistoryItem;
            if (i <= 0 || duelHistory.get(i - 1).type == DuelHistoryItemType.TOP_FILLER
                    || duelHistoryItem.type == DuelHistoryItemType.BOTTOM_FILLER) {
                // A PLACEHOLDER predecessor stamped with the current time in seconds. The first
                // item, or one right after a top filler, is therefore measured against now.
                prevDuelHistoryItem = new DuelHistoryItem(DuelHistoryItemType.PLACEHOLDER);
                prevDuelHistoryItem.time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            } else {
                prevDuelHistoryItem = duelHistory.get(i - 1);
            }

            if (ALWAYS_SHOW_TIME.contains(duelHistoryItem.type)) {
                duelHistoryItem.setTimeVisible(true);
            } else {
                long timeDifference = prevDuelHistoryItem.time - duelHistoryItem.time;
                // Example: a predecessor at 10000 s and an item at 6400 s differ by 3600, exactly
                // TIMESTAMP_SUPPRESS_SECONDS, so the time shows; a difference of 3599 would hide
                // it.
                duelHistoryItem.setTimeVisible(timeDifference >= TIMESTAMP_SUPPRESS_SECONDS);
            }

            if (duelHistoryItem.type == DuelHistoryItemType.PLAYER_COMMENT) {
                // Setup the top margin
                duelHistoryItem.setTopMarginVisible(
                        !duelHistoryItem.isTimeVisible() && prevDuelHistoryItem.time - duelHistoryItem.time >= MARGIN_SUPPRESS_SECONDS
                                || i == 0 && !duelHistoryItem.isTimeVisible());
                duelHistoryItem.setNameVisible(true);
                duelHistoryItem.setCarrotBackground(true);
                if (prevDuelHistoryItem.type == DuelHistoryItemType.PLAYER_COMMENT) {
                    // For consecutive comments by the same commenter, name and carrot show only
                    // when the time row shows, and then a top margin shows too.
                    if (prevDuelHistoryItem.commenter_xid.equals(duelHistoryItem.commenter_xid)) {
                        duelHistoryItem.setNameVisible(duelHistoryItem.isTimeVisible());
                        duelHistoryItem.setCarrotBackground(duelHistoryItem.isTimeVisible());
                        if (duelHistoryItem.isTimeVisible()) {
                            duelHistoryItem.setTopMarginVisible(true);
                        }
                    } else {
                        // A comment from a different commenter always gets name and carrot, and
                        // gets a margin only if no time row separates the two.
                        duelHistoryItem.setNameVisible(true);
                        duelHistoryItem.setCarrotBackground(true);
                        duelHistoryItem.setTopMarginVisible(!duelHistoryItem.isTimeVisible());
                    }
                }
                if (prevDuelHistoryItem.type == DuelHistoryItemType.PLACEHOLDER) {
                    // For the first item or one after a top filler, the margin is simply the
                    // inverse of time visibility.
                    duelHistoryItem.setTopMarginVisible(!duelHistoryItem.isTimeVisible());
                }
            }

            // This covers every non-filler type: a user comment leading the list gets no margin,
            // and any item following a user comment gets one.
            if (prevDuelHistoryItem.type == DuelHistoryItemType.PLACEHOLDER && duelHistoryItem.type == DuelHistoryItemType.USER_COMMENT) {
                duelHistoryItem.setTopMarginVisible(false);
            } else if (prevDuelHistoryItem.type == DuelHistoryItemType.USER_COMMENT) {
                duelHistoryItem.setTopMarginVisible(true);
            }

            // Seconds are scaled to milliseconds for DateTime, and both times are truncated to the
            // start of their day before comparing.
            DateTime duelHistoryItemTime = new DateTime(TimeUnit.SECONDS.toMillis(duelHistoryItem.time));
            DateTime prevDuelHistoryItemTime = new DateTime(TimeUnit.SECONDS.toMillis(prevDuelHistoryItem.time));
            // With simpleTimeStamps and no duel event seen yet, a DAY_BOUNDARY carrying this
            // item's time goes in ahead of it when the two times fall on different local dates.
            if (!hasDuelEvent && !duelHistoryItemTime.withTimeAtStartOfDay().isEqual(prevDuelHistoryItemTime.withTimeAtStartOfDay()) && simpleTimeStamps) {
                DuelHistoryItem dateBoundaryItem = new DuelHistoryItem(DuelHistoryItemType.DAY_BOUNDARY);
                dateBoundaryItem.time = duelHistoryItem.time;
                duelHistory.add(i, dateBoundaryItem);
            }

            if (duelHistoryItem.type == DuelHistoryItemType.USER_COMMENT) {
                // Each user comment gets its own listener, which opens the commenter's profile
                // using their xid and first name.
                duelHistoryItem.onClickListener = new OnProfileClickListener(context, duelHistoryItem.commenter_xid, duelHistoryItem.commenter_first);
            }
        }
    }

    private static class OnProfileClickListener implements View.OnClickListener {
        private final Context mContext;
        private final String mCommenterXid;
        private final String mFirstName;

        public OnProfileClickListener(Context context, String commenterXid, String firstName) {
            mContext = context;
            mCommenterXid = commenterXid;
            mFirstName = firstName;
        }

        @Override
        public void onClick(View view) {
            ProfileFragmentActivity.startProfile(mContext, mCommenterXid, mFirstName);
        }
    }
}
