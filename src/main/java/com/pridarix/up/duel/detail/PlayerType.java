/*
 * Names the two sides of a duel: the player and the opponent.
 */
package com.pridarix.up.duel.detail;

public enum PlayerType
{
    PLAYER, OPPONENT;
}
