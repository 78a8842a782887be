package com.pridarix.up.duel;

import android.view.View;

import com.pridarix.up.ui.listviewitem.ListViewItem;

/**
 * One row of a duel list. The type picks the row layout (see DuelManagementViewAdapter):
 * 1 invites header, 2 active header, 3 ended header, 4 active duel, 5 ended duel, 6 incoming
 * invite, 7 outgoing invite, 8 suggested player, 9 loading footer, 10 rules, 11 view all.
 * The data is a Duel for 4 to 7 and a DuelInvitedPlayer for 8; the other rows carry none.
 */
public class DuelListViewItem extends ListViewItem {

    private boolean highlighted;
    private boolean lastInSection;

    public View.OnClickListener clickListener;
    public View.OnClickListener actionClickListener;
    public View.OnClickListener profileClickListener;
    public View.OnClickListener rematchClickListener;

    public DuelListViewItem(int type) {
        super(type);
    }

    public DuelListViewItem(int type, Object data) {
        super(type, data);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setLastInSection(boolean lastInSection) {
        this.lastInSection = lastInSection;
    }
}
