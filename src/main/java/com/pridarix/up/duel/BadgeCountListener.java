/*
 * Callback for a new count of a given badge type.
 */
package com.pridarix.up.duel;

public interface BadgeCountListener {

    public static enum BadgeType {
        PENDING_DUELS
    }

    public void onCountChanged(int count, BadgeType type);
}
