package com.pridarix.up.datamodel.duel;

/**
 * Names five duel outcomes: each side winning or surrendering, or a tie.
 */
public enum WinStatus {
    PLAYER_WON,
    PLAYER_SURRENDERED,
    OPPONENT_WON,
    OPPONENT_SURRENDERED,
    TIE
}
