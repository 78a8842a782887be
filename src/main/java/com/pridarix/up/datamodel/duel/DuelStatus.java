package com.pridarix.up.datamodel.duel;

/**
 * Lists four duel states as bare constants with no text codes.
 */
public enum DuelStatus {
    ACTIVE, MATCHMAKING, ENDED, CANCELLED;

}
