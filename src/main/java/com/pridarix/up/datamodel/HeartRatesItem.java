/*
 * Stores one heart-rate record per row. Scalar stats go in columns, while the tick arrays, sleep
 * ranges and activities are kept as JSON text in the double-underscore columns. save serializes
 * the arrays into those strings before writing, and loadFromJson or the lazy getters turn the
 * strings back into arrays after a query, so the two forms only agree after one of those calls.
 * Static queries read the current user's newest record for a date, or a time-bounded list for
 * graphing. The nested types are plain JSON shapes held inside the arrays.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.heartrates.HeartHealthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(name = "heartratesitem")
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeartRatesItem extends UserEvent implements Comparable<HeartRatesItem>
{
    private static final String TAG = HeartRatesItem.class.getSimpleName();
    /**
     * Shared ORM builder for the heartratesitem table, used by save, delete and every static query
     * here.
     */
    public static final DatabaseTableBuilder<HeartRatesItem> builder = new DatabaseTableBuilder<HeartRatesItem>(
            HeartRatesItem.class);

    /**
     * The Jackson type tokens keep the element types, so createFromJson can rebuild typed arrays
     * from the stored strings.
     */
    private static final Builder<HrTick[]> hrBuilder = new Builder<HrTick[]>(new TypeReference<HrTick[]>()
    {
    });

    private static final Builder<long[][]> sleepRangesBuilder = new Builder<long[][]>(new TypeReference<long[][]>()
    {
    });

    private static final Builder<ActivityType[]> activitiesBuilder = new Builder<ActivityType[]>(
            new TypeReference<ActivityType[]>()
            {
            });



    @DatabaseField(nested = true)
    public BackgroundHrStats background_hr_stats = new BackgroundHrStats();
    /**
     * These arrays have no DatabaseField and are persisted only through their JSON twins below.
     */
    public HrTick[] ondemand_hr_ticks;
    public HrTick[] bg_move_day_hr_ticks;
    public HrTick[] bg_sleep_day_hr_ticks;
    public long[][] sleep_ranges;
    public ActivityType[] activities;
    @DatabaseField
    public int resting_heartrate;
    @DatabaseField(nested = true)
    public Details details = new Details();


    /**
     * Written by save and read by loadFromJson, and hidden from JSON so the API form carries only
     * the arrays.
     */
    @JsonIgnore
    @DatabaseField
    public String __ondemand_hr_ticks;
    @JsonIgnore
    @DatabaseField
    public String __bg_move_day_hr_ticks;
    @JsonIgnore
    @DatabaseField
    public String __bg_sleep_day_hr_ticks;
    @JsonIgnore
    @DatabaseField
    public String __sleep_ranges;
    @JsonIgnore
    @DatabaseField
    public String __activities;

    public HeartRatesItem()
    {
    }

    /**
     * Builds an item holding a single activity, with every other field left at its default.
     */
    public HeartRatesItem(ActivityType activityType)
    {
        activities = new ActivityType[]
        { activityType };
    }

    @Override
    public int compareTo(HeartRatesItem heartRatesItem)
    {
        // Orders items by ascending time_created: 100 against 160 gives -60.
        return (int) (time_created - heartRatesItem.time_created);
    }

    @Override
    public boolean save()
    {
        boolean success = true;
        // Serializes every array first, so the row written below matches the in-memory arrays.
        __ondemand_hr_ticks = Builder.generateJson(ondemand_hr_ticks);
        __bg_move_day_hr_ticks = Builder.generateJson(bg_move_day_hr_ticks);
        __bg_sleep_day_hr_ticks = Builder.generateJson(bg_sleep_day_hr_ticks);
        __sleep_ranges = Builder.generateJson(sleep_ranges);
        __activities = Builder.generateJson(activities);

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // time_completed is forced equal to time_created on every save.
        time_completed = time_created;
        db.beginTransaction();
        try
        {
            // Updates the row whose xid matches, and inserts a new row only when nothing was
            // updated.
            if (!builder.updateWhereEquals(db, this, "xid"))
            {
                // An insert that fails without throwing is only logged: the transaction still
                // commits and save returns true.
                if (builder.insert(db, this))
                {
                    JBLog.debug(TAG, "heartrate event added to the db");
                }
                else
                {
                    JBLog.debug(TAG, "Failed to add heartrate event the db");
                }
            }
            else
            {
                JBLog.debug(TAG, "heartrate event with xid %s updated", xid);
            }
            // Marks the transaction for commit. An SQLiteException skips this line, so
            // endTransaction in finally rolls back and save returns false.
            db.setTransactionSuccessful();
        }
        catch (SQLiteException err)
        {
            JBLog.error(TAG, err.getMessage());
            success = false;
        }
        finally
        {
            db.endTransaction();
        }

        return success;
    }

    @Override
    public boolean delete()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Deletes by xid and reports true only if at least one row was removed.
        int deletedCount = builder.delete(db, xid);
        boolean hasDeleted = deletedCount > 0;
        return hasDeleted;
    }

    public static List<HeartRatesItem> queryHeartRatesForGraphData()
    {
        // The cached array is copied into an ArrayList so callers can add or remove items.
        HeartRatesItem[] daysRateRange = HeartHealthUtils.getCachedHeartRates(30);

        return new ArrayList<HeartRatesItem>(Arrays.asList(daysRateRange));
    }

    /**
     * The current user's stored heart-rate item for the date (yyyyMMdd), or null.
     */
    private static HeartRatesItem queryForDate(String date)
    {
        // Returns null both when no user is signed in and when date is null, so both callers turn
        // either case into 0.
        User user = User.getCurrent();
        if (user == null || date == null)
        {
            return null;
        }
        // Skips rows with a null xid and sorts newest time_created first, so the first result is
        // the latest item for that date.
        HeartRatesItem[] items = builder.query(ArmstrongProvider.getDatabase(), null,
                "user_xid = ? and date = ? and xid is not null", new String[] { user.xid, date },
                "time_created DESC", "1");
        return items == null || items.length == 0 ? null : items[0];
    }

    /**
     * Resting heart rate for the date, 0 when there is none.
     */
    public static int queryHeartRateForDate(String date)
    {
        HeartRatesItem item = queryForDate(date);
        return item == null ? 0 : item.resting_heartrate;
    }

    /**
     * Average background heart rate for the date, 0 when there is none.
     */
    public static int queryAverageBhrForDate(String date)
    {
        HeartRatesItem item = queryForDate(date);
        // 0 also covers a null background_hr_stats.
        return item == null || item.background_hr_stats == null ? 0 : item.background_hr_stats.avg;
    }

    /**
     * Background ticks of the waking day; read from the stored JSON when not loaded yet.
     */
    @JsonIgnore
    public HrTick[] getBackgroundHrTicks()
    {
        // Loads only when the array is unset but stored JSON exists; loadFromJson then rebuilds
        // all five arrays, not just this one.
        if (bg_move_day_hr_ticks == null && __bg_move_day_hr_ticks != null)
        {
            loadFromJson();
        }
        return bg_move_day_hr_ticks;
    }

    /**
     * Background ticks taken during sleep, from which the resting rate comes.
     */
    @JsonIgnore
    public HrTick[] getRestingHrTicks()
    {
        if (bg_sleep_day_hr_ticks == null && __bg_sleep_day_hr_ticks != null)
        {
            loadFromJson();
        }
        return bg_sleep_day_hr_ticks;
    }

    /**
     * Overwrites every array from its JSON column, which replaces any in-memory change not yet
     * passed through save. Call it after a query and before reading the arrays.
     */
    public void loadFromJson()
    {
        ondemand_hr_ticks = hrBuilder.createFromJson(__ondemand_hr_ticks);
        bg_move_day_hr_ticks = hrBuilder.createFromJson(__bg_move_day_hr_ticks);
        bg_sleep_day_hr_ticks = hrBuilder.createFromJson(__bg_sleep_day_hr_ticks);
        sleep_ranges = sleepRangesBuilder.createFromJson(__sleep_ranges);
        activities = activitiesBuilder.createFromJson(__activities);
    }

    public static class Details
    {
        @DatabaseField
        public String tz;
    }

    /**
     * JSON shape of one activity inside activities, ordered by time_created.
     */
    public static class ActivityType implements Comparable<ActivityType>
    {
        public String activity_xid;
        public long time_completed;
        public long time_created;
        public String type;
        public int sub_type;

        public long getTimeCreated()
        {
            return time_created;
        }

        public void setTimeCreated(long timeCreated)
        {
            this.time_created = timeCreated;
        }

        @Override
        public int compareTo(ActivityType another)
        {
            long anotherTimeCreated = another.getTimeCreated();
            long difference = time_created - anotherTimeCreated;
            // Difference of creation times narrowed to int: 50 against 20 gives 30, so earlier
            // activities sort first.
            return (int) difference;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ActivityType that = (ActivityType) o;

            // Compares the primitives first, then activity_xid, which must be non-null because it
            // is dereferenced directly. type may be null on both sides.
            if (time_created != that.time_created || time_completed != that.time_completed
                    || sub_type != that.sub_type)
            {
                return false;
            }
            if (!activity_xid.equals(that.activity_xid))
            {
                return false;
            }
            return type != null ? type.equals(that.type) : that.type == null;

        }

        @Override
        public int hashCode()
        {
            // Uses the same five fields as equals, so equal activities hash alike. Each long is
            // folded into an int by XOR of its high and low 32 bits.
            int result = activity_xid.hashCode();
            result = 31 * result + (int) (time_created ^ (time_created >>> 32));
            result = 31 * result + (int) (time_completed ^ (time_completed >>> 32));
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + sub_type;
            return result;
        }
    }

    /**
     * JSON shape of one heart-rate sample, separate from the hr_ticks table class. Sorts by time,
     * earlier first.
     */
    public static class HrTick implements Comparable<HrTick>
    {
        public long time;
        public int hr;
        public String band_type;

        @Override
        public int compareTo(HrTick another)
        {
            return (int) (time - another.time);
        }

    }

    /**
     * avg is the value queryAverageBhrForDate returns.
     */
    public static class BackgroundHrStats
    {
        @DatabaseField
        public int avg;
        @DatabaseField
        public int max;
        @DatabaseField
        public int min;
    }

    /**
     * Returns the given user's rows with a non-null xid and time_created at or before timeCreated,
     * oldest first. timeCreated is bound as a string argument.
     */
    public static List<HeartRatesItem> queryHeartRatesForGraphData(long timeCreated, String userId)
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String userIdSelection = "user_xid = ?";
        String nonDeletedSelection = "xid is not null";
        String selection = userIdSelection + " and " + nonDeletedSelection + " and time_created <= ?";

        String[] selArgs =
        { userId, String.valueOf(timeCreated) };

        List<HeartRatesItem> heartRateEvents = builder.queryAsList(db, null, selection, selArgs,
                "time_created", null);
        return heartRateEvents;
    }

}
