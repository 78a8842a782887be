/*
 * List adapter for the lifeline. It keeps an ordered list of LifelineListItem entries and, for
 * each position, builds a fresh row view chosen by the item's type code. Items are appended,
 * inserted or cleared directly, and no method here calls notifyDataSetChanged. Lookups scan the
 * list either for a sleep item by session xid or for the first item that removeByXid accepts.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pridarix.up.datamodel.SleepSession;

import java.util.ArrayList;

public class LifelineAdapter extends BaseAdapter {

    private static final String TAG = "lifeline.LifelineAdapter";

    private Context context;
    private ArrayList<LifelineListItem> items = new ArrayList<>();

    public LifelineAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getListItem(position);
    }

    public LifelineListItem getListItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids follow positions, so addItemAt shifts the ids of every later item.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is built on every call; the recycled view argument is ignored.
        AbstractLifelineItemView itemView = null;
        LifelineListItem listItem = getListItem(i);
        switch (listItem.getType()) {
            case 1:
                itemView = new LifelineSleepItemView(getContext());
                itemView.setListViewItem(getListItem(i));
                break;
            case 2:
                itemView = new LifelineMoveItemView(getContext());
                itemView.setListViewItem(getListItem(i));
                break;
            case 3:
                itemView = new LifelineFirstTimeView(getContext());
                itemView.setListViewItem(getListItem(i));
                break;
            // Type 4 reuses the move row view with its label blanked.
            case 4:
                LifelineMoveItemView moveFooterView = new LifelineMoveItemView(getContext());
                itemView = moveFooterView;
                itemView.setListViewItem(getListItem(i));
                moveFooterView.setLabel("");
                break;
        }
        // Stores the current position in the item's extras and tags the view with the item, so
        // code holding the view can recover both.
        listItem.setExtra("position", Integer.valueOf(i));
        itemView.setTag(listItem);
        return itemView;
    }

    private Context getContext() {
        return context;
    }

    public void addItem(LifelineListItem item) {
        items.add(item);
    }
    public void addItemAt(int i, LifelineListItem item) {
        items.add(i, item);
    }

    public LifelineListItem getLastItem() {
        // Returns null on an empty list.
        return getCount() > 0 ? getListItem(getCount()-1) : null;
    }
    public void clearItems() {
        items.clear();
    }

    public LifelineListItem findSleepItem(String sleepId) {
        LifelineListItem item = null;
        for ( LifelineListItem it : items) {
            // Only type 1 items are checked, and their data is cast to SleepSession. The first
            // item whose xid equals sleepId is returned, otherwise null.
            if (it.getType() == 1 && ((SleepSession) it.getData()).xid.equals(sleepId)) {
                item = it;
                break;
            }

        }
        return item;

    }
    public LifelineListItem findItemById(String id) {
        LifelineListItem item = null;
        for ( LifelineListItem it : items) {
            // Matching is delegated to removeByXid on type 1 and type 2 items only. The scan stops
            // at the first item that returns true, so items after it are never called.
            if ((it.getType() == 1 || it.getType() == 2) && it.removeByXid(id)) {
                item = it;
                break;
            }

        }
        return item;
    }
}
