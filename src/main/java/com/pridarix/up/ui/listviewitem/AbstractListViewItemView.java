/*
 * Base LinearLayout for list rows that holds the ListViewItem a row shows plus a free-form map of
 * extras, so adapter code can attach data to a row and read it back later. The generic extra is
 * just an entry under a reserved key in that same map.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;

public abstract class AbstractListViewItemView extends LinearLayout {

    public AbstractListViewItemView(Context context) {
        super(context);
    }

    public AbstractListViewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ListViewItem listViewItem;

    public void setListViewItem(ListViewItem listViewItem) {
        this.listViewItem = listViewItem;
    }

    public ListViewItem getListViewItem() {
        return listViewItem;
    }

    private HashMap<String, Object> extras = new HashMap<String, Object>();

    public void putExtra(String key, Object obj) {
        extras.put(key, obj);
    }

    public void setGenericExtra(Object obj) {
        // This shares the map with putExtra, so calling putExtra with the key "__generic__"
        // replaces the generic extra, and the reverse also holds.
        extras.put("__generic__", obj);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public Object getGenericExtra() {
        return extras.get("__generic__");
    }
}
