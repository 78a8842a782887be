/*
 * Fetches the user's activity log feed with a GET request and mirrors it into the local database.
 * isProviderAvailable builds the request URL from either a paging cursor or a since-time.
 * parseBody then turns the JSON into an ActivityLogFeed, removes the rows the server lists as
 * deleted, stores the new items and hands the feed to setResult. setCursor and setSinceTime must
 * be called before the request runs, because isProviderAvailable reads them when it builds the
 * URL. A null cursor, when the response has items, also clears recent sleep recovery entries
 * before anything is written.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.ActivityLogFeed;
import com.pridarix.up.datamodel.ActivityLogFeedItem;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.Iterator;

public class ActivityLogRequest
{
    private final static String TAG = "armstrong.up.api.ActivityLogRequest";

    public static class GetActivityLogFeed extends ArmstrongRequest<ActivityLogFeed> {
        private final boolean forceRefresh;
        /**
         * A non-null cursor replaces the activities URL as the request target and also stops
         * parseBody from clearing sleep recovery entries; the field is package-private, so code in
         * the same package can also set it directly.
         */
        String cursor;
        /**
         * May stay null; it is passed unchanged to NudgeUrl.getActivitiesUrl when no cursor is
         * set, and is ignored when one is.
         */
        private Long sinceTime;
        private SharedPreferences preferences;
        private Context context;

        public GetActivityLogFeed(Context context, boolean forceRefresh, ArmstrongTask.OnTaskResultListener<ActivityLogFeed> callback)
        {
            super(context, 0, callback);
            this.forceRefresh = forceRefresh;
            this.context = context;
        }

        public void setSinceTime(Long sinceTime)
        {
            this.sinceTime = sinceTime;
        }

        @Override
        protected boolean isProviderAvailable()
        {
            boolean available = true;
            // When the parent check fails, false is returned and the URL and method are left
            // unset, so no request setup happens.
            if (!super.isProviderAvailable())
            {
                available = false;
            } else
            {
                if (this.cursor != null)
                {
                    // description is inherited state that holds the full request URL; the cursor
                    // is appended unchanged to the base URL, so it must carry everything that
                    // follows the base.
                    description = NudgeUrl.getBaseUrl() + this.cursor;

                } else
                {
                    description = NudgeUrl.getActivitiesUrl(this.sinceTime);
                }


                JBLog.debug("Armstrong", "ActivityLog Request Uri = " + description);
                // Retries are turned off for this request, so a failed fetch is not repeated here.
                apiRequest.withUrl(description).disableRetry();
                apiRequest.withMethod("GET");
            }
            return available;
        }


        /**
         * <p>parses the response and persists the ActivityLogFeed received in response to disk</p>
         * <p>if the cursor is null then the stored sleep recovery entries are cleared first</p>
         */
        @Override
        protected boolean parseBody(String response)
        {
            boolean retVal;
            Response<ActivityLogFeed> responseObj = Response.getBuilder(ActivityLogFeed.class).createFromJson(response);
            // A null response, missing data, or an empty item list with no deletions returns false.
            // Deletions listed in the response are applied even when the item list is empty.
            boolean hasItems = responseObj != null && responseObj.data != null && responseObj.data.items != null
                    && responseObj.data.items.size() != 0;
            // Example: if items is empty but deleted is present, hasItems is false and this branch
            // is still entered. Deletions run, nothing is saved, sleep recovery entries are left
            // alone, and the feed still reaches setResult.
            if (hasItems || (responseObj != null && responseObj.data != null && responseObj.data.deleted != null))
            {
                if (hasItems && this.cursor == null)
                {
                    JBLog.debug("Armstrong", "activityLog initial Request");
                    // The value from Utils.getStartOfDayDaysAgo(1) is divided by 1000 before use,
                    // so 86400000 would become 86400 when it is passed to
                    // deleteSleepRecoveryEntries.
                    long timestamp = Utils.getStartOfDayDaysAgo(1) / 1000L;
                    // The clearing runs before removeDeletedItems and saveItems, so sleep recovery
                    // items saved from this same response are not wiped afterwards.
                    ActivityLogFeedItem.deleteSleepRecoveryEntries(timestamp);
                }
                // Deletions run before saving, so an xid that appears both in the deleted lists
                // and among the items is stored at the end.
                removeDeletedItems(responseObj.data);
                if (hasItems)
                {
                    saveItems(responseObj.data);
                }
                // setResult receives the parsed feed even when only deletions were applied, so
                // listeners can get a feed whose item list is null or empty.
                setResult(responseObj.data);
                retVal = true;
            } else
            {
                retVal = false;
            }
            return retVal;
        }


        public void setCursor(String cursor)
        {
            this.cursor = cursor;
        }

        /**
         * Removes the items that have been deleted on the server
         */
        private void removeDeletedItems(ActivityLogFeed data)
        {
            // Each category is handled the same way. Every listed xid deletes rows whose event_xid
            // matches it and whose user_xid is the current user's, and a debug line is logged only
            // when the delete count is non-zero. Only ActivityLogFeedItem rows are touched, and
            // null or empty category arrays are skipped.
            if (data.deleted != null)
            {

                // The user xid is read once and shared by every delete below, so rows that belong
                // to other users with the same event_xid are kept.
                String userXid = User.getCurrent().xid;
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                int count;
                String bodyXid;
                int index;

                if (!(data.deleted.meal == null || data.deleted.meal.length <= 0))
                {
                    for (String deletedXid : data.deleted.meal)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Meal Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.mood == null || data.deleted.mood.length <= 0))
                {
                    for (String deletedXid : data.deleted.mood)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Mood Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.move == null || data.deleted.move.length <= 0))
                {
                    for (String deletedXid : data.deleted.move)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Move Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.sleep == null || data.deleted.sleep.length <= 0))
                {
                    for (String deletedXid : data.deleted.sleep)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Sleep Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.workout == null || data.deleted.workout.length <= 0))
                {
                    for (String deletedXid : data.deleted.workout)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Workout Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.achievement == null || data.deleted.achievement.length <= 0))
                {
                    for (String deletedXid : data.deleted.achievement)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Achievement Deleted from Database =%s", deletedXid);
                        }
                    }
                }
                if (!(data.deleted.pledge == null || data.deleted.pledge.length <= 0))
                {
                    for (String deletedXid : data.deleted.pledge)
                    {
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                deletedXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Pledge Deleted from Database xid =%s", deletedXid);
                        }
                    }
                }
                // body is walked with an index loop instead of for-each, but each xid is handled
                // the same way as in the other categories.
                if (data.deleted.body != null && data.deleted.body.length > 0)
                {
                    String[] bodyXids = data.deleted.body;
                    count = bodyXids.length;
                    for (index = 0; index < count; ++index)
                    {
                        bodyXid = bodyXids[index];
                        if (ActivityLogFeedItem.builder.delete(db, "event_xid = ? and user_xid = ?", new String[]{
                                bodyXid, userXid
                        }) != 0)
                        {
                            JBLog.debug("Armstrong", "Pledge Deleted from Database xid =%s", bodyXid);
                        }
                    }
                }
            }

        }

        private void saveItems(ActivityLogFeed data)
        {
            JBLog.debug("Armstrong", "ActivityLogFeedItem size =" + data.items.size());
            ArmstrongProvider.getDatabase();
            String userXid = User.getCurrent().xid;
            // The raw Iterator needs the cast to ActivityLogFeedItem below; a list element of any
            // other type would throw ClassCastException.
            Iterator iterator = data.items.iterator();

            while (iterator.hasNext())
            {
                ActivityLogFeedItem item = (ActivityLogFeedItem) iterator.next();
                // items without an event or of an unknown type are not stored
                switch (Common.eventTypeToId(item.type))
                {
                // continue moves on to the next item without saving the feed row, while break
                // leaves the switch and reaches the shared user_xid assignment and item.save(); id
                // 0 and any unlisted id take the continue path.
                case 0:
                default:
                    JBLog.debug("Armstrong", "unknown TYPE");
                    continue;
                case 1:
                    // The nested record is saved first so its xid can be copied into event_xid,
                    // which is the column removeDeletedItems matches on; a null workout skips the
                    // whole item.
                    if (item.workout != null)
                    {
                        item.workout.save();
                        item.event_xid = item.workout.xid;
                        break;
                    }
                    continue;

                case 2:
                    if (item.meal != null)
                    {
                        item.meal.save();
                        item.event_xid = item.meal.xid;
                        break;
                    }
                    continue;
                case 3:
                    if (item.sleep != null)
                    {
                        item.sleep.save();
                        item.event_xid = item.sleep.xid;
                        break;
                    }
                    continue;

                case 4:
                    if (item.move != null)
                    {
                        item.move.save();
                        item.event_xid = item.move.xid;
                        break;
                    }
                    continue;
                case 8:
                    if (item.mood != null)
                    {
                        item.mood.save();
                        item.event_xid = item.mood.xid;
                        break;
                    }
                    continue;
                case 9:
                    // A user-joined item has no nested record to save, so it is stored with
                    // whatever event_xid and xid it was parsed with.
                    JBLog.debug("Armstrong", "TYPE_USER_JOINED : timeStamp = " + item.timestamp);
                    break;
                case 10:
                    if (item.body != null)
                    {
                        JBLog.debug("Armstrong", "Type Body: adding for time =" + item.timestamp);
                        item.body.save();
                        item.event_xid = item.body.xid;
                        // Body items also overwrite the feed item's own xid with the body record's
                        // xid, so xid and event_xid end up equal.
                        item.xid = item.body.xid;
                        break;
                    }
                    continue;

                case 13:
                    if (item.achievement != null)
                    {
                        item.achievement.save();
                        item.event_xid = item.achievement.xid;
                        break;
                    }
                    continue;

                case 14:
                    if (item.pledge != null)
                    {
                        JBLog.debug("Armstrong", "Saving Pledge");
                        // If the locally stored pledge has repeatTomorrowDeclined set, the
                        // incoming copy is forced to true before it is saved, so a server copy can
                        // never clear that flag here.
                        Pledge pledge = Pledge.getPledge(item.pledge.xid);
                        if (pledge != null && pledge.repeatTomorrowDeclined)
                        {
                            JBLog.debug("Armstrong", "saving repeatTomorrowDeclined value");
                            item.pledge.repeatTomorrowDeclined = true;
                        }
                        item.pledge.save();
                        item.event_xid = item.pledge.xid;
                        break;
                    }
                    continue;

                case 22:
                    if (item.sleep_recovery != null)
                    {
                        JBLog.debug("Armstrong", "Sleep Recovery: adding for time =" + item.timestamp);
                        // setLocalXid is called before save, and the xid is read only after both
                        // calls, so event_xid and xid take whatever value those calls leave.
                        item.sleep_recovery.setLocalXid();
                        item.sleep_recovery.save();
                        item.event_xid = item.sleep_recovery.xid;
                        item.xid = item.sleep_recovery.xid;
                        break;
                    }
                    continue;
                }

                // Only items that reached a break get here; user_xid is overwritten with the
                // current user's xid, which ties the feed row to the same user that the deletions
                // filter on.
                item.user_xid = userXid;
                item.save();
            }
        }

        /**
         * Logs the count and each stored feed row's xid, type and timestamp for the current user,
         * or "NO DATA" when the query returns null or an empty array.
         */
        @SuppressWarnings("unused")
        private void logDatabaseItems(ActivityLogFeed data)
        {
            String userXid = User.getCurrent().xid;
            JBLog.debug("Armstrong", "user_xid = " + userXid);
            ActivityLogFeedItem[] items = ActivityLogFeedItem.builder.query(
                    ArmstrongProvider.getDatabase(), null, "user_xid = ?", new String[]{userXid}, null, null);
            if (items == null || items.length == 0)
            {
                JBLog.debug("Armstrong", "NO DATA");
            } else
            {
                JBLog.debug("Armstrong", "print database size = %d", Integer.valueOf(items.length));

                for (ActivityLogFeedItem item : items)
                {
                    JBLog.debug("Armstrong",
                            "xid =%s  type = %s, timestamp =%d", item.xid, item.type,
                            Long.valueOf(item.timestamp));
                }

            }
        }
    }
}
