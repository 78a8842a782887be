/*
 * Shows the user's inbox notifications in a paged list with pull-to-refresh, lets the user select
 * and delete several at once, and opens a matching screen when a row is tapped. Loading goes
 * through fetchNotifications, whose asynchronous result reaches GetNotificationsResult; that
 * handler fills NotificationsAdapter and installs an infinite-scroll listener that asks for the
 * next page through nextLink. Rows are bound by bindItemView, which reads shared fragment state
 * such as inSelectionMode and the selected and animateNext flags on each NotificationItem. The
 * menu's select item starts an action mode whose ModeCallback sends a delete request and removes
 * the chosen items only when the server reports success. Tapping an unread row also sends a
 * read-status update, and the row is rebound once that update is confirmed.
 */
package com.pridarix.up.main;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.NotificationsRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.datamodel.Notifications;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.ui.CircularImageView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.InfiniteScrollListener;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightEventReviewActivity;
import com.pridarix.up.wellness.WellnessReviewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Implements RecyclerListener so that rows leaving the screen drop their avatar bitmaps.
 */
public class NotificationsFragment extends UpFragment implements AbsListView.RecyclerListener {
    protected static final String TAG = "armstrong.main.NotificationsFragment";
    ActionMode actionMode;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView assigns a new
     * adapter whenever it inflates a new root view.
     */
    private static NotificationsAdapter adapter;
    /**
     * Holds the size of the last fetched page, and after action mode ends it holds the adapter
     * count, which is 1 when only the placeholder row shows.
     */
    private static int itemCount = 0;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    GetNotificationsResult notificationsResult;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * URL of the next page from the last response; null means there is no further page, so
     * next-page fetches are skipped.
     */
    String nextLink = null;
    /**
     * Read by bindItemView to show checkboxes and turn off avatar clicks, and by onRowClick to
     * toggle selection instead of opening the notification.
     */
    boolean inSelectionMode = false;
    /**
     * Single placeholder row that the adapter returns when there is no data; its "empty" tag lets
     * isEmptyView tell it apart from item rows.
     */
    View emptyView = null;
    /**
     * Kept across view recreation so onCreateView inflates only once; onDestroy treats a non-null
     * value as the sign that views need releasing.
     */
    View rootView = null;

    // ------------------------------------------------------------------------
    // Fragment life cycle
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked, and the
        // select menu item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JBLog.debug(TAG, "onDestroy");
        // Runs only when onCreateView has built the views; each view is recycled first, and the
        // references are dropped afterwards.
        if (rootView != null) {
            WidgetUtil.recycleView(listView);
            WidgetUtil.recycleView(emptyView);
            WidgetUtil.recycleView(refreshLayout);
            WidgetUtil.recycleView(rootView);
            listView = null;
            nextLink = null;
            // An open action mode is finished before the field is cleared.
            if (actionMode != null) {
                actionMode.finish();
            }
            actionMode = null;
            emptyView = null;
            refreshLayout = null;
            rootView = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call; later calls return the same hierarchy,
        // together with its adapter and loaded items.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dB, null);
            toolbar = (Toolbar) rootView.findViewById(R.id.RX);
            progressBar = (ProgressBar) rootView.findViewById(R.id.qv);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.qw);
            // The list is looked up inside the refresh layout, which wraps it.
            listView = (ListView) refreshLayout.findViewById(R.id.qu);
            adapter = new NotificationsAdapter(getActivity());
            int dividerColor = getResources().getColor(R.color.hb);
            listView.setDivider(null);
            // Lets onMovedToScrapHeap clear the avatar of each row that scrolls away.
            listView.setRecyclerListener(this);
            adapter = new NotificationsAdapter(getActivity());
            listView.setAdapter(adapter);

            // create the empty view from the layout
            emptyView = inflater.inflate(R.layout.ce, null);
            // The tag marks this view so isEmptyView and onMovedToScrapHeap skip it; the check
            // uses equals, so a new String instance still matches.
            emptyView.setTag(new String("empty"));
            WidgetUtil.applyDefaultTypeface(getActivity(), emptyView);
            refreshLayout.setOnRefreshListener(refreshListener);
            // One handler serves every page fetch, including the infinite-scroll loads.
            notificationsResult = new GetNotificationsResult();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inflates the placeholder here if none exists; otherwise it restores the image that
        // onPause cleared.
        if (emptyView == null) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.ce, null);
            emptyView.setTag(new String("empty"));
        } else {
            ImageView iv = (ImageView) emptyView.findViewById(R.id.jk);
            iv.setImageResource(R.drawable.cZ);
        }

        // Every resume reloads the first page and replaces the list contents, because refresh is
        // true.
        fetchNotifications(false, true);
        if (toolbar != null) {
            getUpActivity().applyToolbarStyle(toolbar, R.string.gV, R.color.Q, R.drawable.sO, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (emptyView != null) {
            ImageView iv = (ImageView) emptyView.findViewById(R.id.jk);
            // Drops the drawable while the fragment is paused; onResume sets it back.
            iv.setImageDrawable(null);
        }
    }

    // ------------------------------------------------------------------------
    // Internal methods
    // ------------------------------------------------------------------------

    /**
     * Fetches inbox notifications
     * @param getMore Whether to load the next page
     * @param refresh Whether the list is cleared before the results are added
     */
    private void fetchNotifications(boolean getMore, boolean refresh) {
        JBLog.debug(TAG, "fetchNotifications >> getMore = " + getMore + " refresh = " + refresh);
        // A next-page request with no nextLink does nothing, so once a response arrives without
        // links, scrolling stops fetching.
        if ((getMore && nextLink == null)) {
            return;
        }
        // For a refresh the url stays null; only next-page loads pass the stored nextLink.
        String url = null;
        if (getMore) {
            url = nextLink;
        }
        NotificationsRequest.GetNotifications getNotifications =
                new NotificationsRequest.GetNotifications(getActivity(), url, notificationsResult);
        // The refresh flag travels with the request as its tag, and onNotificationsLoaded reads it
        // back to decide whether to clear the adapter first.
        getNotifications.setTag(refresh);
        if (refresh) {
            getNotifications.detach();
        }
        getNotifications.enqueue();
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // The spinner is stopped again at the start of onNotificationsLoaded.
                    refreshLayout.setRefreshing(true);
                    fetchNotifications(false, true);
                }

            };

    /**
     * Returns true only for a view whose tag is a String equal to "empty", as set on emptyView;
     * bound item rows carry a NotificationItem tag instead.
     */
    private boolean isEmptyView(View view) {
        Object tag = view.getTag();
        if (tag != null && tag instanceof String && ((String) tag).equals("empty")) {
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // List item recycling
    // ------------------------------------------------------------------------

    @Override
    public void onMovedToScrapHeap(View view) {
        // Recycled item rows lose their avatar bitmap and their own item tag, so a reused row
        // starts with no image from the previous item.
        if (!isEmptyView(view)) {
            CircularImageView iv = (CircularImageView) view.findViewById(R.id.Cw);
            iv.setImageBitmap(null);
            view.setTag(null);
        }
    }

    // ------------------------------------------------------------------------
    // Option menu handling
    // ------------------------------------------------------------------------

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.iB);
        // The select item shows only when real rows exist; isEmpty reports the empty flag, not
        // getCount, which is 1 for the placeholder.
        if (adapter == null || adapter.isEmpty()) {
            item.setEnabled(false);
            item.setVisible(false);
        } else {
            item.setEnabled(true);
            item.setVisible(true);
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu before inflating, so only this fragment's items
        // remain.
        menu.clear();
        JBLog.debug(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.r, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        ModeCallback callback = new ModeCallback();
        System.out.println("adapter in on" + adapter.getCount());
        switch (item.getItemId()) {
            case R.id.iB:
                // The flag is set before notifyDataSetChanged so the rebind shows checkboxes;
                // markVisibleItems runs before the resulting layout pass, so visible rows animate
                // the change.
                inSelectionMode = true;
                // Started from the toolbar; a new callback is made on each click, so its delete
                // state starts empty.
                actionMode = toolbar.startActionMode(callback);
                adapter.notifyDataSetChanged();
                markVisibleItems();
                break;

            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * Marks the visible items for animation on the next layout event
     */

    private void markVisibleItems() {
        // Skipped when only the placeholder row exists, because getItemAt would then index an
        // empty list.
        if (adapter.empty == true || listView == null) {
            return;
        }

        int first = listView.getFirstVisiblePosition();
        // The last position is capped at getCount() - 1; for example, with 25 items and a last
        // visible position of 30, the loop stops at 24.
        int last = Math.min(listView.getLastVisiblePosition(), adapter.getCount() - 1);

        for (int i = first; i <= last; i++) {
            NotificationItem item = adapter.getItemAt(i);
            item.animateNext = true;
        }

    }

    /**
     * Sets the subtitle from a selection count: none for 0, a fixed string for 1, and a formatted
     * string with the count otherwise. It uses the fragment's actionMode field, so it runs only
     * while an action mode is active.
     */
    private void updateSubtitle(int numSelected) {
        switch (numSelected) {
            case 0:
                actionMode.setSubtitle(null);
                break;
            case 1:
                actionMode.setSubtitle(getString(R.string.Vx));
                break;
            default:
                actionMode.setSubtitle(getString(R.string.Vy, numSelected));
                break;
        }
    }

    /**
     * Drives the contextual action bar used for deleting; selection itself is kept in each
     * NotificationItem's selected flag, which the row checkboxes toggle.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        ActionMode actionMode;
        /**
         * Non-null while a delete is pending; a second delete click shows a toast instead of
         * sending another request.
         */
        NotificationsRequest.DeleteNotifications deleteRequest = null;
        DeletePostHandler deleteHandler = null;
        /**
         * The items sent in the pending delete; they are removed from the adapter only when the
         * server reports success.
         */
        ArrayList<NotificationItem> itemsToRemove = new ArrayList<>();

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            JBLog.debug(TAG, "onCreateActionMode");
            actionMode.getMenuInflater().inflate(R.menu.p, menu);
            actionMode.setTitle(getString(R.string.VK));
            // This inner updateSubtitle reads the ListView's checked count.
            updateSubtitle(actionMode);
            // Kept so the delete handler can finish this mode when the result arrives.
            this.actionMode = actionMode;
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            JBLog.debug(TAG, "onPrepareActionMode");
             return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            JBLog.debug(TAG, "onActionItemClicked");
            boolean processed = false;
            switch (item.getItemId()) {
                case R.id.hn:
                    if (deleteRequest != null) {
                        Toast.makeText(getActivity(), R.string.gR, Toast.LENGTH_LONG).show();
                    } else {
                        //collect the xids of the selected notifications
                        ArrayList<String> xids_to_remove = new ArrayList<>();
                        itemsToRemove = new ArrayList<>();
                        // Walks every item and gathers the xid of each one whose selected flag is
                        // set, keeping the item list and the xid list in the same order.
                        int numItems = adapter.getCount();
                        for (int i = 0; i < numItems; i++) {
                            NotificationItem itemdata = adapter.getItemAt(i);
                            if (itemdata.selected) {
                                Notifications.InboxNotification inbox =
                                        (Notifications.InboxNotification) itemdata.getData();
                                xids_to_remove.add(inbox.xid);
                                itemsToRemove.add(itemdata);
                            }
                        }

                        //send request to server
                        JBLog.debug(TAG, "Deleting these - " + xids_to_remove.toString());
                        // A fresh handler is made for each request; it clears deleteRequest when
                        // the result comes back, which allows another delete.
                        deleteHandler = new DeletePostHandler();
                        deleteRequest = new NotificationsRequest.DeleteNotifications(getActivity(), deleteHandler);
                        deleteRequest.setXids(xids_to_remove);
                        deleteRequest.enqueue();
                        processed = true;
                    }
                    break;
                default:
                    // Other items are reported as handled without any action.
                    processed = true;
                    break;
            }
            return processed;

        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            JBLog.debug(TAG, "onDestroyActionMode");

            // Leaving selection mode resets every selected flag and rebinds the rows, so the
            // checkboxes hide; invalidating the menu re-checks whether the select item should
            // still show.
            inSelectionMode = false;
            adapter.clearSelection();
            adapter.notifyDataSetChanged();

            itemCount = adapter.getCount();
            getFragmentManager().invalidateOptionsMenu();
            // Flags the visible rows so that the checkboxes disappearing is animated.
            markVisibleItems();

        }



        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            JBLog.debug(TAG, "onItemCheckedStateChanged");
            updateSubtitle(actionMode);
        }

        private void updateSubtitle(ActionMode actionMode) {
            // Counts the ListView's checked items, not the selected flags that onCheckClick
            // counts.
            int numSelected = listView.getCheckedItemCount();
            switch (numSelected) {
                case 0:
                    actionMode.setSubtitle(null);
                    break;
                case 1:
                    actionMode.setSubtitle(getString(R.string.Vx));
                    break;
                default:
                    actionMode.setSubtitle(getString(R.string.Vy, numSelected));
                    break;
            }
        }

        /**
         * Receives the delete outcome; the task result is cast to Boolean, and null counts as
         * failure.
         */
        private class DeletePostHandler extends TaskHandler {
            public DeletePostHandler() {
                super(NotificationsFragment.this);
            }

            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onDeleteResult((Boolean) result, (ArmstrongTask<Boolean>) task);
            }

            public void onDeleteResult(Boolean result, ArmstrongTask<Boolean> task) {
                // Cleared first, so that either outcome allows a new delete.
                deleteRequest = null;
                if (result != null && result.booleanValue()) {
                    JBLog.debug(TAG, "Delete succeeded");
                    // Removes the items collected at click time; the overridden
                    // notifyDataSetChanged then recomputes the empty flag, so removing every item
                    // brings back the placeholder.
                    adapter.items.removeAll(itemsToRemove);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), R.string.gE, Toast.LENGTH_LONG).show();
                }
                // Finishing runs onDestroyActionMode in both the success and failure cases, which
                // clears the selection.
                actionMode.finish(); // Action picked, so close the CAB
            }
        }

    }

    /**
     * Handles every page load, both refreshes and infinite-scroll pages, and appends items in the
     * order the server sent them.
     */
    private class GetNotificationsResult extends TaskHandler {
        public GetNotificationsResult() {
            super(NotificationsFragment.this);
        }

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onNotificationsLoaded((Notifications) result, (ArmstrongTask<Notifications>) task);
        }

        public void onNotificationsLoaded(Notifications result,
                                          ArmstrongTask<Notifications> task) {
            refreshLayout.setRefreshing(false);
            // Reset before reading the result, so a null result or a response without links ends
            // paging.
            nextLink = null;
            if (result != null) {
                // itemCount is the number of entries in this page only, not the adapter total.
                itemCount = result.inbox.length;
                Boolean refresh = (Boolean) task.getTag();
                // Only refresh requests carry a true tag, so only they replace the list; next-page
                // loads append.
                if (refresh != null && refresh == true) {
                    adapter.clearItems();
                }

                if (itemCount > 0) {
                    // A non-empty page removes the list's background.
                    listView.setBackgroundDrawable(null);
                }

                JBLog.debug(TAG, "fetch notifications result" + " - "
                        + "size = " + itemCount + " adapter count = " + adapter.getCount());
                for (int i = 0; i < itemCount; i++) {
                    // Each entry is wrapped in a NotificationItem with the adapter's single view
                    // type; the InboxNotification is kept as its data for bindItemView and the
                    // click handlers.
                    NotificationItem item = new NotificationItem(NotificationsAdapter.viewType);
                    item.setData(result.inbox[i]);
                    adapter.addItem(item);
                }

                if (result.links != null) {
                    nextLink = result.links.next;
                }
                // This recomputes the empty flag from the new item count before the list rebinds.
                adapter.notifyDataSetChanged();
                // A new listener replaces the previous one on each load, with 10 passed as the
                // visible threshold; its onLoadMore requests the next page.
                listView.setOnScrollListener(new InboxInfiniteScrollListener(10));
            } else {
                JBLog.debug(TAG, " fetch notifications result = null");
            }
            // Runs even for a null result, so the select menu item is always re-evaluated after a
            // load.
            getFragmentManager().invalidateOptionsMenu();
        }

    }

    /**
     * Backs the list with NotificationItems and shows emptyView as a single row while the empty
     * flag is set. The flag is recomputed in notifyDataSetChanged and set directly in clearItems
     * and removeSelected.
     */
    private class NotificationsAdapter extends BaseAdapter {
        public static final int viewType = 1;
        UpdateNotificationHandler updateHandler;
        private Context context;
        private ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
        /**
         * Starts true so that a new adapter shows the placeholder.
         */
        private boolean empty = true;
        /**
         * Handler for resource loads; it rebinds the row whose item is the task's tag.
         */
        ResourceResponse resourceHandler;



        public NotificationsAdapter(Context context) {
            this.context = context;
            resourceHandler = new ResourceResponse();
        }

        @Override
        public int getCount() {
            // Example: with the flag set and no items the count is 1, so the ListView asks for
            // position 0 and gets emptyView; after items arrive and a notify clears the flag, the
            // count equals items.size().
            if (empty && items.size() == 0) {
                return 1; // we return a single item (the empty) view when we have no data
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public NotificationItem getItemAt(int pos) {
            // Indexes the data list directly, so in the placeholder state there is no item at
            // position 0.
            return items.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JBLog.debug(TAG, "NotificationAdapter >> getView");

            // Position 0 in the empty state returns the shared placeholder view and ignores
            // convertView.
            if (empty && position == 0) {
                return emptyView;
            } else {
                NotificationItem itemData = getItemAt(position);
                View view = convertView;

                // A recycled placeholder cannot hold an item layout, so a new row is inflated in
                // that case as well as when there is nothing to recycle.
                if (view == null || isEmptyView(view)) {
                    view = WidgetUtil.inflateWithFont(context, R.layout.ew, null);

                }

                WidgetUtil.applyCustomFont(view.findViewById(R.id.Cz));

                bindItemView(view, itemData);

                return view;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The flag is recomputed from the list on every call, so callers only change items and
            // then notify.
            empty = (items.size() == 0);
            super.notifyDataSetChanged();
        }


        public void addItem(NotificationItem item) {
            // Does not notify; callers call notifyDataSetChanged after a batch of adds.
            items.add(item);
        }

        /**
         * Returns true when there are no notifications to show.
         */
        @Override
        public boolean isEmpty() {
            return empty;
        }

        public void clearItems() {
            // Also sets the empty flag at once, so getCount reports the placeholder row even
            // before the next notify.
            items.clear();
            empty = true;
        }

        /**
         * Removes every item whose selected flag is set, using the iterator so that removal during
         * the loop is allowed, then notifies.
         */
        public void removeSelected() {

            Iterator<NotificationItem> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                NotificationItem item = itemIterator.next();
                if (item.selected) {
                    itemIterator.remove();
                }
            }
            if (items.size() == 0) {
                empty = true;
            }
            notifyDataSetChanged();
        }

        public void clearSelection() {
            Iterator<NotificationItem> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                NotificationItem item = itemIterator.next();
                item.selected = false;
            }
        }

        /**
         * Counts the items with selected set; onCheckClick uses the result for the subtitle.
         */
        public int countSelected() {
            int count = 0;
            for (NotificationItem item : items) {
                if (item.selected) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Binds a notification to its list row.
         */

        private void bindItemView(View convertView, final NotificationItem itemData) {

            // The item's data is cast to InboxNotification, as set in onNotificationsLoaded.
            final Notifications.InboxNotification data = (Notifications.InboxNotification) itemData.getData();

            TextView name;
            // Type 16 shows the sender's name and, below, gets a different placeholder avatar;
            // other types show the sender's first name.
            if (data.getNotificationType() == 16) {
                name = (TextView) convertView.findViewById(R.id.Cz);
                name.setText(data.sender.name);
            } else {
                name = (TextView) convertView.findViewById(R.id.Cz);
                name.setText(data.sender.first);
            }

            // Set the message text
            TextView message = (TextView) convertView.findViewById(R.id.Cy);
            message.setText(getMessageText(data));
            // Set the date/time
            TextView date = (TextView) convertView.findViewById(R.id.Cx);
            date.setText(formatTime(data));

            // Tagging the row with its item lets ResourceResponse and UpdateNotificationHandler
            // find it with findViewWithTag.
            convertView.setTag(itemData);
            // Asks for an avatar URL sized 160 by 160.
            String avatarUrl = data.sender.image_mod(160, 160);
            CircularImageView iv = (CircularImageView) convertView.findViewById(R.id.Cw);
            if (data.getNotificationType() == 16) {
                ImageRequest.setImage(avatarUrl, iv, R.drawable.Fp);
            } else {
                ImageRequest.setImage(avatarUrl, iv, R.drawable.EQ);
            }

            ViewGroup container = (ViewGroup) convertView.findViewById(R.id.wY);
            JBLog.debug(TAG, "In updateListItemView - " + String.valueOf(inSelectionMode));
            convertView.findViewById(R.id.Cw).setTag(itemData);
            // In selection mode the avatar has no click listener, so tapping it does not open a
            // profile.
            convertView.findViewById(R.id.Cw).setOnClickListener(inSelectionMode ? null : onSenderClick);
            container.setTag(itemData);
            // The row container always gets onRowClick, which itself branches on inSelectionMode.
            container.setOnClickListener(onRowClick);

            // animateNext is consumed once: the container animates on this bind only, then the
            // flag is cleared so later rebinds are static.
            if (itemData.animateNext) {
                container.setLayoutTransition(new LayoutTransition());
            } else {
                container.setLayoutTransition(null);
            }
            itemData.animateNext = false;

            CheckBox check = (CheckBox) convertView.findViewById(R.id.fg);
            // The checkbox carries the item only in selection mode, and onCheckClick reads it
            // back; outside selection mode the tag is null and no listener is set.
            check.setTag(inSelectionMode ? itemData : null);
            check.setVisibility(inSelectionMode ? View.VISIBLE : View.GONE);
            check.setOnClickListener(inSelectionMode ? onCheckClick : null);
            // The checked state comes from the item, so a recycled row never keeps another item's
            // check.
            check.setChecked(itemData.selected);
            // An is_read value of 0 gets one background colour; any other value, such as the 2
            // written after a successful read update, gets the other.
            if (data.is_read == 0) {
                container.setBackgroundColor(context.getResources().getColor(R.color.dr));
            } else {
                container.setBackgroundColor(context.getResources().getColor(R.color.dq));
            }

        }

        private class ResourceResponse extends TaskHandler {
            public ResourceResponse() {
                super(NotificationsFragment.this);
            }

            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onResourceLoaded((String) result, (ArmstrongTask<String>) task);
            }

            /**
             * Rebinds the row of the item the request was made for.
             */
            public void onResourceLoaded(String result, ArmstrongTask<String> task) {
                // The task's tag must be the NotificationItem; the view is rebound only if its own
                // tag is still that same item, so a row recycled for another item is left alone.
                NotificationItem itemdata = (NotificationItem) task.getTag();
                View view = listView.findViewWithTag(itemdata);
                if (view != null && view.getTag() == itemdata) {
                    bindItemView(view, itemdata);
                }
            }
        }

        /**
         * Opens the sender's profile when clicking on the avatar
         */
        private View.OnClickListener onSenderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar's tag is set in bindItemView; a null tag skips the profile launch.
                NotificationItem item = (NotificationItem)v.getTag();
                if (item != null) {
                    Notifications.InboxNotification data =
                            (Notifications.InboxNotification) item.getData();
                    ProfileFragmentActivity.startProfile(getActivity(), data.sender.xid, data.sender.name);
                }
            }
        };

        /**
         * Toggles the selection in selection mode, otherwise opens the notification
         */
        private View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationItem item = (NotificationItem)v.getTag();
                // In selection mode a row tap toggles the checkbox and then runs the same handler
                // as a direct checkbox click, so both paths update the selected flag and the
                // subtitle in the same way.
                if (inSelectionMode) {
                    CheckBox cb = ((CheckBox) v.findViewById(R.id.fg));
                    cb.toggle();
                    onCheckClick.onClick(cb);
                } else if (item != null) {
                    Notifications.InboxNotification data =
                            (Notifications.InboxNotification) item.getData();
                    // Only unread notifications send a read-status update, and the target screen
                    // opens at once without waiting for it.
                    if (data.is_read == 0) {
                        // Stored in updateHandler, so a newer click replaces the reference to the
                        // previous handler.
                        updateHandler = new UpdateNotificationHandler(data, item);
                        NotificationsRequest.UpdateNotificationReadStatusRequest updateRequest =
                                new NotificationsRequest.UpdateNotificationReadStatusRequest(
                                        getActivity(), data.xid, updateHandler);
                        updateRequest.enqueue();
                    }
                    handleNotificationClick(data);
                }
            }
        };

        /**
         * Updates the item's selection and the action mode subtitle
         */
        private View.OnClickListener onCheckClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationItem item = (NotificationItem)v.getTag();
                // Takes the checkbox's current state, which is already toggled by the time the
                // click runs.
                item.selected = ((CheckBox)v).isChecked();


                // Recounts over all items on each click; updateSubtitle then writes to the
                // fragment's actionMode.
                int selectedItems = adapter.countSelected();

                updateSubtitle(selectedItems);
            }
        };

        /**
         * Holds the notification and the list item that a read update was sent for.
         */
        private class UpdateNotificationHandler extends TaskHandler {

            final Notifications.InboxNotification notification;
            final NotificationItem item;

            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onUpdateResult((Boolean) result, (ArmstrongTask<Boolean>) task);
            }

            UpdateNotificationHandler(Notifications.InboxNotification notif, NotificationItem listItem) {
                super(NotificationsFragment.this);
                notification = notif;
                item = listItem;
            }

            public void onUpdateResult(Boolean result,
                                       ArmstrongTask<Boolean> task) {
                // On success, if the row is on screen, the local copy gets is_read 2 and the row
                // is rebound so its background switches; if the row is off screen nothing changes
                // locally.
                if (result != null && result) {
                    final View view = listView.findViewWithTag(item);
                    if (view != null) {
                        notification.is_read = 2;
                        bindItemView(view, item);
                        view.invalidate();
                    }
                }

            }
        }

        /**
         * Chooses a screen from the notification type. Types 3, 6 and 10 branch further on the
         * user event type to pick a review screen. Types 7 to 9 open a pledge from the local copy
         * or load it first, and types 13 to 16 open the wellness review. Unmatched types are only
         * logged.
         */
        private void handleNotificationClick(Notifications.InboxNotification notification) {
            int notificationType = notification.getNotificationType();
            // Example: types 11 and 2 both open the conversation for activity_xid.
            if (notificationType == 1) {
                ProfileFragmentActivity.startProfile(getActivity(), notification.sender.xid, notification.sender.name);
            } else if (notificationType == 11) {
                ConversationActivity.startFromActivity(getActivity(), notification.activity_xid);
            } else if (notificationType == 3
                    || notificationType == 6
                    || notificationType == 10) {
                int userEventType = notification.getUserEventType();
                switch(userEventType) {
                    case 1:
                        JBLog.debug(TAG, "WORKOUT notification click");
                        WorkoutReviewActivity.start(getActivity(), notification.activity_xid);
                        break;
                    case 2:
                        JBLog.debug(TAG, "SLEEP notification click");
                        SleepReviewActivity.launch(getActivity(), notification.activity_xid);
                        break;
                    case 3:
                        JBLog.debug(TAG, "MOVE notification click");
                        MoveReviewActivity.launchForEvent(getActivity(), notification.activity_xid);
                        break;
                    case 4:
                        JBLog.debug(TAG, "MEAL notification click");
                        FoodReviewActivity.start(getActivity(), notification.activity_xid);
                        break;
                    case 5:
                        JBLog.debug(TAG, "Mood notification click");
                        MoodReviewActivity.launchFromContext(getActivity(), notification.activity_xid);
                        break;
                    case 6:
                        JBLog.debug(TAG, "Body Event notification click");
                        WeightEventReviewActivity.launchFromContext(getActivity(), notification.activity_xid);
                        break;
                    case 7:
                        JBLog.debug(TAG, "App post notification click");
                        GenericEventReviewActivity.launch(getActivity(), notification.activity_xid);
                        break;
                    case 8:
                        JBLog.debug(TAG, "App post notification click");
                        CardiacReviewActivity.startFromContext(getActivity(), notification.activity_xid);
                        break;
                    case 9:
                        JBLog.debug(TAG, "App post notification click");
                        AchievementReviewActivity.startFromContext(getActivity(), notification.activity_xid);
                        break;
                    default:
                        JBLog.debug(TAG, "userEventType = " + userEventType);
                        JBLog.debug(TAG, "notificationType = " + notification.getNotificationType());
                        JBLog.debug(TAG, "UNHANDELED notification click");
                        break;
                }
            } else if (notificationType == 2) {
                ConversationActivity.startFromActivity(getActivity(), notification.activity_xid);
            } else if (notificationType == 7
                    || notificationType == 8
                    || notificationType == 9) {
                JBLog.debug(TAG, "Pledge comment/emotion/mention notification click, xid = " + notification.activity_xid);
                if (notification.activity_xid != null) {
                    // Uses the pledge held locally when one is found; otherwise it fetches the
                    // pledge and opens it once loaded.
                    Pledge pledge = Pledge.getPledge(notification.activity_xid);
                    if (pledge != null) {
                        openPledge(pledge);
                    } else {
                        loadPledge(notification.activity_xid);
                    }
                }
            } else if (notificationType == 13
                    || notificationType == 14
                    || notificationType == 16
                    || notificationType == 15) {
                JBLog.debug(TAG, "Wellness comment/emotion/mention notification click, xid = " + notification.activity_xid);
                // Without an activity xid nothing opens.
                if (notification.activity_xid != null) {
                    WellnessReviewActivity.launch(getActivity(), notification.activity_xid);
                }
            } else {
                JBLog.debug(TAG, "notificationType = " + notification.type);
                JBLog.debug(TAG, "UNHANDELED notification click");
            }
        }

        /**
         * Shows the progress bar while the pledge request runs. The handler hides it, stops if
         * Utils.handleInvalidToken returns true, and opens the pledge only for a non-null result.
         */
        private void loadPledge(String pledgeXid) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            new PledgeRequest.GetPledgeRequest(getActivity(), pledgeXid, new TaskHandler(getActivity()) {

                @Override
                public void handleResult(Object result, ArmstrongTask task) {
                    onPledgeLoaded((Pledge) result, (ArmstrongTask<Pledge>)task);
                }

                public void onPledgeLoaded(Pledge result, ArmstrongTask<Pledge> task) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (Utils.handleInvalidToken(getActivity(), task)) {
                        return;
                    }
                    if (result != null) {
                        openPledge(result);
                    }
                }

            }).enqueue();
        }

        /**
         * Calorie pledges open the progress screen with their category; every other pledge opens
         * the review screen.
         */
        private void openPledge(Pledge pledge) {
            if (PledgeUtils.isCaloriePledge(pledge)) {
                PledgeProgressActivity.start(getActivity(), pledge.xid, pledge.category);
            } else {
                PledgeReviewActivity.start(getActivity(), pledge.xid);
            }
        }

        /**
         * Maps the notification type to display text. Types 2, 3 and 7 include the comment and,
         * when the event type is recognised, its label, while 6 and 8 use only the label. Example:
         * type 3 with user_event_type "sleep" formats the sleep label and the comment; an
         * unrecognised event type falls back to the comment-only string.
         */
        private String getMessageText(Notifications.InboxNotification notification) {
            String uiMessage;
            switch (notification.getNotificationType()) {

                case 1:
                    uiMessage = getString(R.string.gL);
                    break;
                case 4:
                    uiMessage = getString(R.string.nW);
                    break;
                case 5:
                    uiMessage = getString(R.string.inbox_wall_post);
                    break;
                case 2:
                case 3:
                case 7:
                    String eventLabel = getEventLabel(notification.user_event_type);
                    if (eventLabel != null) {
                        uiMessage = getString(R.string.gN, eventLabel, notification.comment);
                    } else {
                        uiMessage = getString(R.string.gM, notification.comment);
                    }
                    break;
                case 6:
                case 8:
                    eventLabel = getEventLabel(notification.user_event_type);
                    if (eventLabel != null) {
                        uiMessage = getString(R.string.gO, eventLabel);
                    } else {
                        uiMessage = getString(R.string.gP);
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 15:
                    uiMessage = getString(R.string.gQ, notification.mention);
                    break;
                case 12:
                    uiMessage = getString(R.string.Ab);
                    break;
                case 13:
                    uiMessage = getString(R.string.gD, notification.comment);
                    break;
                case 14:
                    uiMessage = getString(R.string.gJ, notification.comment);
                    break;
                case 16:
                    uiMessage = getString(R.string.gT);
                    break;
                default:
                    // Unlisted types show a fixed text instead of a string resource.
                    uiMessage = "Unknown Message";
                    break;
            }
            return uiMessage;
        }

        /**
         * Returns a label only for the five recognised event names; null input or any other name
         * yields null, which callers treat as having no label.
         */
        private String getEventLabel(String userEvent) {
            String eventLabel = null;
            if (userEvent != null) {
                if (userEvent.equals("workout")) {
                    eventLabel = getString(R.string.gK);
                } else if (userEvent.equals("move")) {
                    eventLabel = getString(R.string.gH);
                } else if (userEvent.equals("sleep")) {
                    eventLabel = getString(R.string.gI);
                } else if (userEvent.equals("meal")) {
                    eventLabel = getString(R.string.gF);
                } else if (userEvent.equals("mood")) {
                    eventLabel = getString(R.string.gG);
                }
            }
            return eventLabel;
        }

        private String formatTime(Notifications.InboxNotification notification) {
            // Full date for earlier years, "today"/"yesterday" labels for recent days
            String timeStr;
            Calendar cal = Calendar.getInstance();
            // time_created is in seconds; multiplying by 1000L in long arithmetic gives
            // milliseconds.
            cal.setTimeInMillis(notification.time_created*1000L);
            Calendar currentCal = Calendar.getInstance();
            // Any earlier calendar year uses the full format, which includes the year.
            if (currentCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR) > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d yyyy h:mm a");
                timeStr = sdf.format(cal.getTime());
            } else {
                // Within the same year, days are compared by day of year. Example: created on day
                // 40 and now day 41 gives 1, so the one-day label is used with the time; 0 uses
                // the same-day label; larger gaps use a date without the year.
                int daysSince = currentCal.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
                if (daysSince == 0) {
                    timeStr = getString(R.string.gS) + " "
                            + (new SimpleDateFormat("h:mm a")).format(cal.getTime());
                } else if (daysSince == 1){
                    timeStr = getString(R.string.gU) + " "
                            + (new SimpleDateFormat("h:mm a")).format(cal.getTime());
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mm a");
                    timeStr = sdf.format(cal.getTime());
                }
            }
            return timeStr;
        }
    }

    /**
     * Row model: selected is the delete-selection flag read by bindItemView and the delete loop,
     * and animateNext asks the next bind to animate the row's container.
     */
    public class NotificationItem extends ListViewItem {

        public boolean selected;
        public boolean animateNext = false;

        public NotificationItem(int viewType) {
            super(viewType);
        }
    }


    /**
     * Requests the next page through fetchNotifications(true, false), which appends and does
     * nothing when nextLink is null; the page and count arguments are only logged.
     */
    private class InboxInfiniteScrollListener extends InfiniteScrollListener {
        public InboxInfiniteScrollListener(int visibleThreshold) {
            super(visibleThreshold);
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            JBLog.debug(TAG, " loadMore >>> page = " +page +" totalItemsCount = " +totalItemsCount);
            fetchNotifications(true, false);
        }
    }


}
