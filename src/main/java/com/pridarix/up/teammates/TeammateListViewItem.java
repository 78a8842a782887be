package com.pridarix.up.teammates;

import com.pridarix.up.ui.listviewitem.ListViewItem;

/**
 * A row of the teammates list. For a request row the menu mode follows the answer: 0 shows the
 * accept and decline buttons, 1 accepting, 2 accepted, 3 declined (TeammateRequestItemView).
 */
public class TeammateListViewItem extends ListViewItem {

	private int menuMode;

	public TeammateListViewItem(int type) {
		super(type);
	}

	public int getMenuMode() {
		return menuMode;
	}

	public void setMenuMode(int menuMode) {
		this.menuMode = menuMode;
	}
}
