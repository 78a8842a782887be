/*
 * Feeds a ListView from an in-memory list of ListViewItem, drawing event items as recycled
 * FeedNuggetView rows and any other item as a fresh text row. Items are appended with
 * addItems/addItem and later patched in place or removed by matching event identifiers. Updates
 * and removals call notifyDataSetChanged themselves, while adding and clear leave that to the
 * caller. For each event row, getView compares its update time with the row above to decide
 * whether to show a day header. Whether that header carries a timestamp depends on which activity
 * hosts the adapter.
 */
package com.pridarix.up.social;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.feed.Conversation;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseAdapter {

    private static final String LOG_TAG = "armstrong.social.FeedAdapter";

    protected Context                               context;
    protected ListView                              listView;

    public FeedAdapter(final Context context,final ListView listView)
    {
        this.context = context;
        this.listView = listView;
    }

    /**
     * Backing list in display order; every position passed to getView, getItem and getItemViewType
     * is an index into it.
     */
    private ArrayList<ListViewItem>                 items = new ArrayList<ListViewItem>();

    public boolean                                  hasMore   = false;

    /**
     * Stays null until setListeners is called, and getView passes whatever value it holds at the
     * moment a row view is built.
     */
    private FeedListeners.FeedListenersImpl         listeners = null;

    public void setListeners(FeedListeners.FeedListenersImpl listeners)
    {
        this.listeners = listeners;
    }

    /**
     * Item type that marks event rows; items of any other type fall to the plain text branch of
     * getView.
     */
    public static final int EVENT_TYPE              = 23;

    public Context getContext() { return context; }

    /**
     * The ListView keeps this many recycle heaps, so ids returned by getItemViewType are expected
     * to stay below it.
     */
    public static final int  VIEW_TYPE_COUNT        = 24;
    public static final int  VIEW_TYPE_OTHER        = 24;

    @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }

    @Override
        public int getItemViewType(int position)
        {
            ListViewItem item = (ListViewItem)getItem(position);
            if (item.getType() == EVENT_TYPE)
            {
                // Rows get a view type from their event's type, so a recycled view is only handed
                // back for an event of the same type.
                return (Common.eventTypeToId(((Event)item.getData()).type));
            }
            else
            {
                // -1 is the value AdapterView treats as "ignore", so these rows are never
                // recycled, which fits getView building a new TextView for them each time.
                return -1;
            }
        }

    @Override
        public View getView(int position, View inView, ViewGroup parent)
        {


            View outView;

            ListViewItem item = (ListViewItem)getItem(position);

            if (item.getType() == EVENT_TYPE)
            {

                FeedNuggetView nuggetView;

                if (null == inView)
                {

                    // The same listeners object goes into all six listener parameters, and a
                    // recycled view keeps the one it was built with, so a later setListeners only
                    // reaches newly created rows.
                    nuggetView = new FeedNuggetView(getContext(), listeners, listeners, listeners, listeners, listeners, listeners);
                    outView = nuggetView;

                }
                else
                {
                    // Recycled views come only from rows of the same view type, so inView here was
                    // built by the branch above.
                    nuggetView = (FeedNuggetView) inView;
                    outView = inView;
                }

                nuggetView.setListViewItem(item);

                // A day header is shown for the first item and whenever the day changes from the previous item
                Event currentEvent = (Event) (item.getData());
                // days stays 0 at positions 0 and 1, because there is no earlier row to compare
                // with there.
                int days = 0;
                if (position > 1)
                {
                    // Despite its name, nextEvent holds the row above this one, at position-1.
                    Event nextEvent   = (Event) (((ListViewItem)getItem(position-1)).getData());
                    days = Utils.getDaysBetween(nextEvent.time_updated,currentEvent.time_updated);
                }

                // Example: at position 3 a header appears only if getDaysBetween gives a nonzero
                // count between rows 2 and 3; position 1 always gets one and position 0 never
                // does.
                if (position == 1 || days != 0) {
                    nuggetView.setSpinnerVisible(true);
                    // The timestamp flag turns true from position 2 on in HomeFragmentActivity but
                    // only from position 3 on in ProfileFragmentActivity; any other host leaves
                    // showTimestamp uncalled on header rows.
                    if (context instanceof HomeFragmentActivity) {
                        if (position > 1) {
                            nuggetView.showTimestamp(true, currentEvent.time_created, currentEvent.tz);
                        } else {
                            nuggetView.showTimestamp(false, currentEvent.time_created, currentEvent.tz);
                        }
                    } else if (context instanceof ProfileFragmentActivity) {
                        if (position > 2) {
                            nuggetView.showTimestamp(true, currentEvent.time_created, currentEvent.tz);
                        } else {
                            nuggetView.showTimestamp(false, currentEvent.time_created, currentEvent.tz);
                        }
                    }
                } else {
                    nuggetView.setSpinnerVisible(false);
                    nuggetView.showTimestamp(false, currentEvent.time_created, currentEvent.tz);
                }

                // Tagging the view with its item lets click handlers get the item back from the
                // view.
                outView.setTag(item);
            }
            else
            {
                outView = new TextView(getContext());
                ((TextView) outView).setText(R.string.cL);
            }

            return outView;
        }

    /**
     * Appends in list order without notifying, so the ListView only shows the new rows after
     * notifyDataSetChanged.
     */
    public void addItems(List<ListViewItem> eventses)
    {
        for (int i = 0, count = eventses.size(); i < count; i++)
        {
            addItem(eventses.get(i));
        }
    }

    public void addItem(ListViewItem listViewItem)
    {
        items.add(listViewItem);

        if (EVENT_TYPE == listViewItem.getType()) {
            onEventItemAdded(listViewItem);
        }
    }

    // Hook for newly added event items; currently does nothing.
    private void onEventItemAdded(ListViewItem newItem) {
    }

    @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();

            int size = items.size();

            if (size == 1) {
            }
        }

    /**
     * Does not notify, and hasMore is left unchanged.
     */
    public void clear()
    {
        items.clear();
    }

    @Override
        public int getCount()
        {
            return items.size();
        }

    @Override
        public Object getItem(int position)
        {
            // Out-of-range positions give null instead of throwing.
            if (position >= 0 && position < items.size())
            {
                return items.get(position);
            }
            else
            {
                return null;
            }
        }

    @Override
        public long getItemId(int position)
        {
            // Ids follow position, so they shift for every row below a removed item.
            return position;
        }

    /**
     * Replaces the data of the first item of the given type whose event has the same activity_xid,
     * and redraws only if some item was replaced.
     */
    public void updateItem(Event event, int type) {

        if (null != event) {
            boolean itemUpdated = false;
            for (ListViewItem item : items) {
                // Check type
                if (item.getType() == type) {
                    // Every item of the given type is cast to Event here, and an incoming event
                    // with a null activity_xid never matches.
                    if (event.activity_xid != null && event.activity_xid.equals(((Event) item.getData()).activity_xid)) {
                        item.setData(event);
                        itemUpdated = true;
                        break;
                    }
                }
            }

            if (itemUpdated) {
                notifyDataSetChanged();
            }
        }  else {
            JBLog.debug(LOG_TAG, "Rejecting Updateitem with null event - Most probably the UI will not be updated with lateset data");
        }

    }

    public void updateEventDetails(String xid, String activity_xid, Comment.Comments comments, Boolean isPrivate) {

        // With both ids null nothing could match, so the loop is skipped.
        if (xid == null && activity_xid == null) {
            return;
        }

        for (ListViewItem item: items) {
            if(item != null && item.getType() == EVENT_TYPE) {
                final Event event = (Event) item.getData();

                if (event != null) {

                    // A match on either xid or activity_xid is enough.
                    if ((event.xid != null && event.xid.equals(xid)) || (event.activity_xid != null && event.activity_xid.equals(activity_xid))) {

                        // A null comments or isPrivate argument leaves that field unchanged, so
                        // callers can update one field alone.
                        if (comments != null) {
                            event.comments = comments;
                        }

                        if(isPrivate != null) {
                            event.is_private = isPrivate;
                        }

                        notifyDataSetChanged();
                        // Only the first matching event is changed; later duplicates keep their
                        // old details.
                        return;

                    } else {
                        System.out.println(event.xid + " " + xid + " acitivity xid "+ event.activity_xid + " " + activity_xid);
                    }
                }
            }
        }

    }

    public void removeItem(final String eventId) {
        if (eventId == null) {
            return;
        }
        
        for (ListViewItem item: items) {
            if(item != null && item.getType() == EVENT_TYPE) {
                Event event = (Event) item.getData();
                String xid = null;
                if (event != null) {
                    // Conversation events are matched by their nested conversation's xid; other
                    // events are matched by their own xid.
                    if (event.type != null && event.type.equals("conversation")) {
                        Conversation conversationEvent = (Conversation)item.getData();
                        if (conversationEvent != null && conversationEvent.conversation != null) {
                            xid = conversationEvent.conversation.xid;
                        }
                    } else {
                        xid = event.xid;
                    }

                    if (xid != null && xid.equals(eventId)) {
                        // Returning right after the removal ends the for-each before its iterator
                        // advances again, which would otherwise throw
                        // ConcurrentModificationException.
                        items.remove(item);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }
}
