/*
 * Carries an array of duel invites with a size and an unacknowledged count; toString prints each
 * invite through Arrays.toString.
 */
package com.pridarix.up.datamodel.duel;

import java.util.Arrays;

public class DuelInviteList {

    public DuelInvite[] items;
    public int size;
    public int unacknowledged;

    @Override public String toString() {
        return "DuelListResponse{" + "items=" + Arrays.toString(items) + ", size=" + size
                + ", unacknowledged=" + unacknowledged + '}';
    }
}
