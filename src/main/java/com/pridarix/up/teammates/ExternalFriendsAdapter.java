/*
 * Backs a list that mixes headers, a footer and invite rows for users, each held as a ListViewItem
 * with a type. Invite rows use FriendInviteItemView with two click listeners: one opens the
 * profile, the other sends a team invite or an email invite depending on the row type. While a
 * request runs, the item's "show_progress" extra is true and the row is drawn in mode 3. The
 * result handler clears the flag, marks the user's friendship status as 3 on success, and
 * refreshes the list.
 */
package com.pridarix.up.teammates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ExternalFriendEmailInviteRequest;
import com.pridarix.up.api.TeamInvitationTask;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.listviewitem.AbstractListViewItemView;
import com.pridarix.up.ui.listviewitem.FriendInviteItemView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class ExternalFriendsAdapter extends BaseAdapter
{
    private static final String TAG = "ExternalFriendsAdapter";
    
    /**
     * These values are returned by getItemViewType, so they must stay within 0 to 3 to match
     * getViewTypeCount.
     */
    public static final int TYPE_FRIEND_INVITE = 0;
    public static final int TYPE_EMAIL_INVITE = 1;
    public static final int TYPE_HEADER = 2;
    public static final int TYPE_FOOTER = 3;

    Context context;

    /**
     * Rows in display order. addItem and clear change this list without calling
     * notifyDataSetChanged, so callers must refresh the list themselves.
     */
    ArrayList<ListViewItem> items = new ArrayList<ListViewItem>();

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    public ExternalFriendsAdapter(Context context)
    {
        this.context = context;
    }

    public void clear()
    {
        items.clear();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public ListViewItem getItemAt(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the four TYPE_ constants. ListView needs every type from getItemViewType to be
        // below this count.
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ListViewItem item = items.get(position);
        // The extra may be missing, in which case the cast gives null and the row is drawn in its
        // normal mode.
        Boolean showProgress = (Boolean) item.getExtra("show_progress");

        if (item.getType() == TYPE_FRIEND_INVITE || item.getType() == TYPE_EMAIL_INVITE) {
            FriendInviteItemView friendInvite;

            // A recycled view is cast by type. This works because ListView only passes back views
            // of the same view type, and both invite types share the same view class.
            if (convertView == null) {
                friendInvite = new FriendInviteItemView(context, 1);
                convertView = friendInvite;
            }
            else {
                friendInvite = (FriendInviteItemView) convertView;
                // A recycled row may still be in progress mode, so it is reset to mode 1 before
                // the flag is checked again.
                friendInvite.setMode(1);
            }

            if (showProgress != null && showProgress) {
                friendInvite.setMode(3);
            }

            friendInvite.setListViewItem(item);
            friendInvite.setAddClickListener(inviteClickListener);
            friendInvite.setPrimaryClickListener(profileClickListener);

            // The row position is stored on the view so that the shared click listeners can find
            // the item with getItemAt. This is refreshed on every bind, because a recycled view
            // can show a different position.
            friendInvite.putExtra("index", Integer.valueOf(position));
            friendInvite.setTag(item);

        }
        else if (item.getType() == TYPE_HEADER) {
            TeammatesListViewHeader header;

            if (convertView == null) {
                header = new TeammatesListViewHeader(context);
                convertView = header;
            }

            else {
                header = (TeammatesListViewHeader) convertView;
            }

            // The header item's data is expected to be a String.
            header.setHeaderText((String) item.getData());

        }
        else if (item.getType() == TYPE_FOOTER) {
            if (convertView == null) {
                convertView = WidgetUtil.inflateWithFont(context, R.layout.V, null);
            }
        }
        else {
            // Unknown types get no view.
            convertView = null;
        }

        return convertView;
    }

    /**
     * Receives the email invite result for one item. It always clears that item's progress flag
     * and redraws. On failure it shows a cancelable dialog with a single button.
     */
    private class EmailInviteTaskHandler extends TaskHandler<Boolean>
    {
        public EmailInviteTaskHandler(Context context, ListViewItem item)
        {
            super(context);
            this.item = item;
        }

        ListViewItem item;

        @Override
        public void handleResult(Boolean success, ArmstrongTask<Boolean> task)
        {
            onEmailInviteResult(success, task);
        }

        public void onEmailInviteResult(Boolean success, ArmstrongTask<Boolean> task)
        {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ExternalFriendsAdapter.this.context);

            item.setExtra("show_progress", Boolean.valueOf(false));
            notifyDataSetChanged();

            if (success != null && success) {
                User user = (User) item.getData();
                // Status 3 is the same value the team invite path sets on success.
                user.setFriendshipStatus(3);

                if (user.email != null) {
                    // Update model
                    AddressBookContact entry = AddressBookContact.getContact(user.email);
                    if (entry != null) {
                        entry.setInvited();
                    }
                }

                SystemEvent.contactEmailInvited(user.email);

            }
            else {
                builder.setMessage(R.string.zP).setCancelable(true)
                        .setPositiveButton(R.string.aY, null);
                builder.show();
            }
        }
    };

    private View.OnClickListener profileClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AbstractListViewItemView button = (AbstractListViewItemView) v;

            JBLog.debug(TAG, "Team mate profile clicked");
            JBLog.debug(TAG, "Position " + button.getExtra("index"));

            // Uses the position stored in getView, and assumes the row data is a User.
            ListViewItem item = getItemAt(((Integer) button.getExtra("index")).intValue());

            if (item != null) {

                User user = (User) item.getData();
                ProfileFragmentActivity.startProfile(context, user.xid, user.name);
            }
        }
    };

    private View.OnClickListener inviteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AbstractListViewItemView button = (AbstractListViewItemView) v;

            JBLog.debug(TAG, "Invite teammate");
            JBLog.debug(TAG, "Position " + button.getExtra("index"));

            final ListViewItem item = getItemAt(((Integer) button.getExtra("index")).intValue());

            if (item != null) {
                // A TYPE_FRIEND_INVITE row sends a team invitation by the user's xid. A
                // TYPE_EMAIL_INVITE row sends a TEAM email invite to the user's address. Any other
                // row type is ignored.
                if (item.getType() == TYPE_FRIEND_INVITE) {

                    // The progress flag is set before enqueueing, and the notifyDataSetChanged
                    // after enqueue redraws the row in mode 3 until the result arrives.
                    item.setExtra("show_progress", Boolean.valueOf(true));
                    TeamInvitationTask.RequestTeamInvitation invite;

                    User user = (User) item.getData();
                    String xid = user.xid;
                    invite = new TeamInvitationTask.RequestTeamInvitation(context, xid);
                    // The User is attached as the task tag, so the result handler can update that
                    // same object.
                    invite.setTag(user);

                    invite.setListener(new TaskHandler<String>(context)
                    {
                        @Override
                        public void handleResult(String result, ArmstrongTask<String> task)
                        {
                            onTeamInviteResult(result, task);
                        }

                        public void onTeamInviteResult(String result, ArmstrongTask<String> task)
                        {
                            // A non-null result counts as success. Only on success does the status
                            // change and the list redraw.
                            if (result != null) {
                                User user = (User) task.getTag();
                                user.setFriendshipStatus(3);
                                notifyDataSetChanged();
                            }

                            // The flag is cleared in every case. On failure, though, nothing
                            // redraws here, so the row keeps its progress look until the next
                            // refresh.
                            item.setExtra("show_progress", Boolean.valueOf(false));
                        }
                    });

                    invite.enqueue();

                    notifyDataSetChanged();
                }
                else if (item.getType() == TYPE_EMAIL_INVITE) {

                    ExternalFriendEmailInviteRequest invite;
                    User user = (User) item.getData();
                    item.setExtra("show_progress", Boolean.valueOf(true));
                    String email = user.email;
                    JBLog.debug(TAG, "Email invite to : %s", email);
                    invite = new ExternalFriendEmailInviteRequest(
                            ExternalFriendEmailInviteRequest.InviteType.TEAM);
                    invite.addEmail(email);
                    invite.setListener(new EmailInviteTaskHandler(context, item));
                    invite.enqueue();
                    notifyDataSetChanged();
                }
            }
        }
    };

    public void addItem(ListViewItem item)
    {
        // Adds without notifying, so a batch of items can be added before a single refresh.
        items.add(item);
    }
}
