/*
 * Lists the kinds of duel history rows, each with an isEmpty flag. The flag is true only for
 * PLACEHOLDER, TOP_FILLER, BOTTOM_FILLER, USER_COMMENT and UNKNOWN.
 */
package com.pridarix.up.datamodel.duel;

/** An enum for duel history item types */
public enum DuelHistoryItemType {

    PLACEHOLDER(true), TOP_FILLER(true), BOTTOM_FILLER(true), DUEL_STARTED, INITIAL_LEAD, SCORE, USER_COMMENT(
            true), PLAYER_COMMENT, LEAD_CHANGE, SCORE_CLOSE, DUEL_PENDING, DUEL_ENDED, DUEL_SURRENDERED, BIG_MOVE, LOADING, UNKNOWN(true), DAY_BOUNDARY, ERROR;

    private final boolean mIsEmpty;

    DuelHistoryItemType() {
        mIsEmpty = false;
    }

    DuelHistoryItemType(boolean isEmpty) {
        mIsEmpty = isEmpty;
    }

    /**
     * Matches constant names case-insensitively; null or unmatched text returns UNKNOWN.
     */
    public static DuelHistoryItemType fromString(String str) {
        for (DuelHistoryItemType type : DuelHistoryItemType.values()) {
            if (type.name().equalsIgnoreCase(str)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }
}
