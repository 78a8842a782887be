package com.pridarix.up.ui.listviewitem;

import java.util.HashMap;

/**
 * Holds a type tag and a map of extras. The data object is just the extra stored under
 * "__generic__", so setExtra with that key replaces it.
 */
public class ListViewItem {

    private HashMap<String, Object> extras = new HashMap<>();
    private int type;

    public ListViewItem(int type) {
        this.type = type;
    }

    /**
     * Create a new ListViewItem with a type and its single data object.
     *
     * @param type The item type.
     * @param data The data object.
     */
    public ListViewItem(int type, Object data) {
        this.type = type;
        setData(data);
    }

    public int getType() {
        return type;
    }

    public void setExtra(String key, Object object) {
        extras.put(key, object);
    }

    public void setData(Object object) {
        extras.put("__generic__", object);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    /**
     * Returns null when no data was set.
     */
    public Object getData() {
        return extras.get("__generic__");
    }
}
