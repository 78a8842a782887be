/*
 * Turns a flat list of ListViewItem entries into RecyclerView rows for a social feed. Items typed
 * TYPE_EVENT become FeedNuggetView rows, while the negative sentinel types and TYPE_HEADER become
 * the spacer, header, progress and end views that callers supply. The list is laid out as a spacer
 * at index 0 (addHeaderSpacer), then a header at index 1 (setHeaderView), then data items, with an
 * optional progress or end row last. Binding uses the view mode and the FeedRecyclerView's read
 * state to show read banners or footers, and uses the day gap to the previous item to set spinner
 * and timestamp visibility. Changes edit the list in place, and most of them then call
 * notifyDataSetChanged to refresh everything.
 */
package com.pridarix.up.social;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Feed;
import com.pridarix.up.datamodel.feed.Conversation;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeedRecyclerViewAdapter extends RecyclerView.Adapter<FeedRecyclerViewAdapter.FeedViewHolder> {

    /**
     * Negative values are data-less row kinds. TYPE_EVENT marks a data item in
     * ListViewItem.getType, and getItemViewType swaps it for an id from Common.eventTypeToId.
     */
    public static final int TYPE_PROGRESS = -1;
    public static final int TYPE_SPACER = -2;
    public static final int TYPE_END = -3;
    /**
     * Equals the upper bound of the nugget range in createFeedViewHolder, so this value also gets
     * a nugget view if it is ever returned as a view type.
     */
    public static final int TYPE_EVENT = 23;
    public static final int TYPE_HEADER = 24;

    private static final String TAG = "armstrong.social.FeedRecyclerViewAdapter";

    protected Context context;
    protected RecyclerView recyclerView;
    private ArrayList<ListViewItem> items = new ArrayList<>();
    public boolean hasMore = false;
    private View headerView;
    private View progressView;
    private View endView;
    private FeedListeners.FeedListenersImpl listeners = null;
    private FeedFragment fragment;
    private FeedRecyclerView feedRecyclerView;
    /**
     * Set by addHeaderSpacer and used as the minimum height of each spacer row.
     */
    private int headerHeight;
    /**
     * Only compared against FeedRecyclerView.MODE_MAIN_FEED; it stays 0 until setViewMode is
     * called.
     */
    private int viewMode;

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        bindFeedViewHolder(holder, position);
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    public FeedRecyclerViewAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    public void setListeners(FeedListeners.FeedListenersImpl listeners) {
        this.listeners = listeners;
    }

    public Context getContext() {
        return context;
    }

    public void setFragment(FeedFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * View types 1 to 23 get a fresh nugget view. A header row needs headerView to be set,
     * otherwise it falls through to the "unsupported" TextView. Progress and end rows wrap the
     * single stored view, so setProgressView and setEndView must be called before those rows
     * appear, because RecyclerView.ViewHolder rejects a null itemView.
     */
    public FeedViewHolder createFeedViewHolder(ViewGroup parent, int viewType) {
        View view;
        FeedViewHolder holder = null;

        if(viewType > 0 && viewType <= 23) {
            // The same listeners object fills all six listener parameters.
            view = new FeedNuggetView(getContext(), listeners, listeners, listeners, listeners, listeners, listeners);
            holder = new FeedViewHolder(view);
        } else {
            if (null != headerView && viewType == TYPE_HEADER) {
                view = headerView;
                holder = new FeedViewHolder(view);
            } else if (viewType == TYPE_PROGRESS) {
                holder = new FeedViewHolder(progressView);
            } else if(viewType == TYPE_SPACER) {
                View spacer = new LinearLayout(context);

                // With addHeaderSpacer(200) in main-feed mode, this is 200 plus 35dp converted to
                // pixels.
                spacer.setMinimumHeight(this.headerHeight);
                holder = new FeedViewHolder(spacer);
            } else if(viewType == TYPE_END) {
                holder = new FeedViewHolder(this.endView);
            } else{

                view = new TextView(getContext());
                TextView tv = (TextView) view;
                tv.setText(R.string.unsupported_feed_item);
                holder = new FeedViewHolder(view);
            }
        }


        return holder;
    }

    /**
     * Only TYPE_EVENT items shown in a FeedNuggetView are bound. Spacer, header, progress and end
     * rows keep their views unchanged.
     */
    public void bindFeedViewHolder(FeedViewHolder viewHolder, int position) {
        FeedNuggetView nugget;
        Event event;
        int daysBetween = 0;

        // Guards against a position past the end of the list, which leaves the holder untouched.
        if (items.size() > position) {
            ListViewItem listViewItem = getItem(position);
            if (listViewItem.getType() == TYPE_EVENT && viewHolder.view instanceof FeedNuggetView) {
                nugget = (FeedNuggetView)viewHolder.view;
                nugget.setListViewItem(listViewItem);
                event = (Event)listViewItem.getData();

                // Indexes 0 and 1 are the spacer and header, whose data is null. At position 2 the
                // previous data is therefore null, and daysBetween stays 0.
                if (position > 1) {
                    ListViewItem prevListViewItem = getItem(position - 1);
                    Event prevEvent = (Event) prevListViewItem.getData();
                    if (prevEvent != null && event != null) {
                        // Any non-zero result is treated below as a day boundary between this row
                        // and the previous one.
                        daysBetween = Utils.getDaysBetween(prevEvent.time_updated, event.time_updated);
                    }
                }

                // For events with xid or recovery, the shadow is hidden unless an insight is
                // present. Other events keep whatever shadow state the recycled view already had.
                if(event.xid != null || event.recovery != null) {
                    nugget.hideShadow();
                    if(event.insight != null) {
                        nugget.showShadow();
                    }
                }

                if(this.viewMode == FeedRecyclerView.MODE_MAIN_FEED) {
                    long currentTimeMillis = TimeUtils.currentTimeMillis();
                    // time_updated is in seconds and is scaled to milliseconds; for example,
                    // 1,500,000,000 becomes 1,500,000,000,000 ms. Events dated in the future, or
                    // any event when feedRecyclerView is unset, get no read markers.
                    if ((event.time_updated * 1000l) <= currentTimeMillis && feedRecyclerView != null) {

                        // Only one of the xid, user_joined or conversation branches runs.
                        // Conversations check Feed.isRead with the nested conversation xid rather
                        // than feedRecyclerView.
                        if (event.xid != null) {
                            // Add Read banner
                            if (!feedRecyclerView.isFeedRead(event.xid)) {
                                nugget.showBanner(event.xid);
                            } else {
                                nugget.hideBannerAnimated();
                            }
                        } else if (event.type.equals("user_joined")) {
                            // Add Read banner for user joined
                            if (!feedRecyclerView.isFeedRead(event.activity_xid)) {
                                nugget.showBanner(event.activity_xid);
                            } else {
                                nugget.hideBannerAnimated();
                            }
                        } else if(event.type.equals("conversation")) {
                            Conversation conv = (Conversation) event;
                            if(conv != null && conv.conversation != null) {
                                if (!Feed.isRead(conv.conversation.xid)) {
                                    nugget.showFooter(conv.conversation.xid);
                                } else {
                                    nugget.hideFooterAnimated();
                                }
                            }
                        }
                        // Add Read banner for recovery
                        if(event.recovery != null) {
                            if(!feedRecyclerView.isFeedRead(event.recovery.xid)){
                                nugget.showBanner(event.recovery.xid);
                            } else {
                                nugget.hideBannerAnimated();
                            }
                        }

                        // Add Read footer for insights
                        if(event.insight != null) {
                            if(!feedRecyclerView.isFeedRead(event.insight.xid)){
                                nugget.showFooter(event.insight.xid);
                            } else{
                                nugget.hideFooterAnimated();
                            }
                        }
                    }
                }
                // A day change always shows the spinner. The timestamp is only changed when the
                // context is a HomeFragmentActivity; otherwise it keeps the recycled view's state.
                if (daysBetween != 0) {
                    nugget.setSpinnerVisible(true);
                    if (context instanceof HomeFragmentActivity) {
                        if(position > 2) {
                            nugget.showTimestamp(true, event.time_created, event.tz);
                            nugget.setSpinnerVisible(true);
                        } else {
                            nugget.showTimestamp(false, event.time_created, event.tz);
                        }
                    }
                } else {

                    // For same-day rows, positions 0 and 1 show the spinner. Position 2 shows it
                    // only when index 1 is the header, which makes it the first data row.
                    if (position == 0 || position == 1) {
                        nugget.setSpinnerVisible(true);
                    } else if(position == 2) {
                        if(getItemViewType(1) == TYPE_HEADER) {
                            nugget.setSpinnerVisible(true);
                        } else{
                            nugget.setSpinnerVisible(false);
                        }
                    } else {
                        nugget.setSpinnerVisible(false);
                    }

                    // Same-day rows always have their timestamp hidden.
                    nugget.showTimestamp(false, event.time_created, event.tz);
                }
            }
        }
    }

    /**
     * Event items map their string type to a view-type id. Every other item returns its own
     * sentinel type directly.
     */
    @Override
    public int getItemViewType(int position) {
        ListViewItem listViewItem = getItem(position);

        if (listViewItem.getType() == TYPE_EVENT) {
            return Common.eventTypeToId(((Event) listViewItem.getData()).type);
        }

        return listViewItem.getType();
    }

    /**
     * Appends without notifying, so the caller must refresh the adapter. Remove any progress or
     * end row first, because removeProgressView and removeEndView only check the last item.
     */
    public void addItems(List<ListViewItem> listViewItems) {
        int s = listViewItems.size();
        for (int i = 0; i < s; i++) {
            addItem(listViewItems.get(i));
        }
    }

    public void addItem(ListViewItem listViewItem) {
        this.items.add(listViewItem);
    }

    // Keeps only the first two items (spacer and header).
    public void trimItems() {
        if(this.items.size() > 2) {
            // Clearing the subList removes indexes 2 onward from items in place. No notification
            // is sent.
            this.items.subList(2, this.items.size()).clear();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Item count without the spacer and header items.
    public int getDataCount() {
        // Also counts a trailing progress or end row. With fewer than two items the result is
        // negative; for example, one item gives -1.
        return items.size() - 2;
    }

    /**
     * Returns null for any index outside 0 to size-1 instead of throwing.
     */
    public ListViewItem getItem(int i) {
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same item gets a different id once rows are inserted or
        // removed before it.
        return position;
    }

    public void setFeedRecyclerView(FeedRecyclerView view) {
        feedRecyclerView = view;
    }

    /**
     * Each call inserts another spacer at index 0. Call setViewMode first, because the extra 35dp
     * is only added in main-feed mode.
     */
    public void addHeaderSpacer(int height) {
        this.headerHeight = height;
        if(this.viewMode == FeedRecyclerView.MODE_MAIN_FEED) {
            this.headerHeight += (int) Utils.dpToPx(35.0f, getContext());
        }
        items.add(0, new ListViewItem(TYPE_SPACER, null));
        notifyDataSetChanged();
    }

    public void addEndView() {
        items.add(new ListViewItem(TYPE_END,null));
        notifyDataSetChanged();
    }

    public void setEndView(View endView) {
        this.endView = endView;
    }

    /**
     * Inserts at index 1, so the spacer must already be at index 0. On an empty list, add(1, ...)
     * throws IndexOutOfBoundsException.
     */
    public void setHeaderView(View header) {
        headerView = header;

        items.add(1, new ListViewItem(TYPE_HEADER, null));
        notifyDataSetChanged();
    }

    /**
     * Expects the header layout to contain header_container with a header_loading child. Nothing
     * happens until setHeaderView has been called.
     */
    public void showHeaderLoading() {
        if (headerView != null) {
            RelativeLayout ftv = (RelativeLayout) headerView.findViewById(R.id.header_container);
            ftv.findViewById(R.id.header_loading).setVisibility(View.VISIBLE);
        }
    }

    public void hideHeaderLoading() {
        if (headerView != null) {
            RelativeLayout ftv = (RelativeLayout) headerView.findViewById(R.id.header_container);
            ftv.findViewById(R.id.header_loading).setVisibility(View.GONE);
        }
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    public void setProgressView (View progressView) {
        this.progressView = progressView;
    }

    public void addProgressView() {
        items.add(new ListViewItem(TYPE_PROGRESS,null));
        notifyDataSetChanged();
    }

    /**
     * Removes the progress row only when it is the last item. A progress row that is no longer
     * last stays in the list.
     */
    public void removeProgressView() {
        int s = items.size();
        if(s > 0) {
            ListViewItem lastItem = items.get(s - 1);
            if(lastItem.getType() == TYPE_PROGRESS) {
                items.remove(s - 1);
                notifyDataSetChanged();
            }
        }
    }

    public void removeEndView() {
        int s = items.size();
        if(s > 0) {
            ListViewItem lastItem = items.get(s - 1);
            if(lastItem.getType() == TYPE_END) {
                items.remove(s - 1);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the data of the first item whose type equals listItemType and whose activity_xid
     * matches. It casts each such item's data to Event.
     */
    public void updateEvent(Event eventItem, int listItemType) {
        if (eventItem != null) {
            boolean eventUdpated = false;
            for (ListViewItem feedItem : items) {
                // A stored event with a null activity_xid is skipped. An eventItem with a null
                // activity_xid never matches, because equals(null) is false.
                if (feedItem.getType() == listItemType && ((Event)feedItem.getData()).activity_xid != null && ((Event)feedItem.getData()).activity_xid.equals(eventItem.activity_xid)) {
                    feedItem.setData(eventItem);
                    eventUdpated = true;
                    break;
                }
            }
            if (eventUdpated) {
               notifyDataSetChanged();
            }
        }else{
            JBLog.debug(TAG,"Rejecting Updateitem with null event - Most probably the UI will not be updated with lateset data");
        }
    }

    // Updates comments and visibility of the matching event in place and refreshes the list.
    public void updateEventDetails(String eventXid,String activityXid,Comment.Comments comments,Boolean visibility) {
       // Either id may be null, but not both. Only the first matching event is updated, and
       // notification happens only when a match is found.
       if(eventXid == null && activityXid == null) {
           return;
       }
       for (ListViewItem item : items) {
           if(item != null) {
               if(item.getType() == TYPE_EVENT) {
                   Event event = ((Event)item.getData());
                   if(event != null) {
                       // && binds tighter than ||, so this reads as (xid matches) or (activity_xid
                       // matches).
                       if(event.xid != null && event.xid.equals(eventXid) || event.activity_xid != null && event.activity_xid.equals(activityXid)) {
                           if(comments != null) {
                               event.comments = comments;
                           }
                           if(visibility != null) {
                               event.is_private = visibility;
                           }
                           notifyDataSetChanged();
                           break;
                       }else{
                           // Prints both id pairs to standard output for every non-matching event
                           // scanned before a match.
                           System.out.println(event.xid + " " + eventXid + " acitivity xid " + event.activity_xid +" " + activityXid);
                       }
                   }
               }
           }
       }
    }

    /**
     * Conversation events match on their nested conversation xid, and other events match on their
     * own xid. Only the first match is removed.
     */
    public void removeEvent(String eventXid) {
        if (eventXid == null) {
            return;
        }
        boolean isItemRemoved = false;
        for (ListViewItem item : items) {
            if (item != null) {
                if (item.getType() == TYPE_EVENT) {
                    Event event = ((Event) item.getData());
                    if (event != null) {
                        String tmpXid = null;
                        if (event.type != null && event.type.equals("conversation")) {
                            Conversation conv = ((Conversation) item.getData());
                            if (conv != null && conv.conversation != null) {
                                tmpXid = conv.conversation.xid;
                            }
                        } else {
                            tmpXid = event.xid;
                        }
                        if (tmpXid !=null && tmpXid.equals(eventXid)) {
                            // The loop breaks right after the removal, so the iterator never
                            // advances over the modified list and no
                            // ConcurrentModificationException is thrown.
                            items.remove(item);
                            isItemRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        if (isItemRemoved) {
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the item view so bindFeedViewHolder can check whether it is a FeedNuggetView before
     * casting.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        View view;

        public FeedViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
