/*
 * Pairs a duel, or no duel at all, with a row kind, so one list can mix headers, duel rows,
 * confirmations, a loading row and buttons. Per-row state sits beside the duel fields: a checked
 * flag and up to three click listeners, set by whoever builds the list.
 */
package com.pridarix.up.duel;

import android.view.View;

import com.pridarix.up.datamodel.duel.Duel;

public class TypedDuel extends Duel {

    public enum ViewType {

        // Header rows
        PENDING_INVITES_HEADER,
        ACTIVE_DUELS_HEADER,
        ENDED_DUELS_HEADER,

        // Duel rows
        ACTIVE_DUEL,
        ENDED_DUEL,

        // Confirmation rows
        CONFIRM_INVITE,
        INVITE_SENT,

        // Loading
        LOADING,

        HOW_TO_PLAY_BUTTON,

        SEE_ALL_BUTTON;
    }

    private final ViewType viewType;

    public ViewType getViewType() {
        return viewType;
    }

    private boolean checked;

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public TypedDuel(ViewType viewType) {
        this.viewType = viewType;
    }

    /**
     * Copies the source duel's fields and current user. The one-argument constructor leaves them
     * unset, for rows with no duel behind them.
     */
    public TypedDuel(ViewType viewType, Duel duel) {
        this.viewType = viewType;
        this.xid = duel.xid;
        this.status = duel.status;
        this.type = duel.type;
        this.privacy = duel.privacy;
        this.length_minutes = duel.length_minutes;
        this.players = duel.players;
        this.match_invites = duel.match_invites;
        this.setCurrentUser(duel.mCurrentUser);
    }

    public View.OnClickListener firstClickListener;
    public View.OnClickListener secondClickListener;
    public View.OnClickListener thirdClickListener;
}
