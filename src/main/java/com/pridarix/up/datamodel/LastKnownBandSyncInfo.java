/*
 * Records when the bands last synced, stored per user as JSON in shared preferences under the
 * user's xid plus "_lastsyncinfo". With no user signed in, save and delete only log. load returns
 * an empty object when there is no user, no stored data or unreadable data, so callers never get
 * null. calculateSyncDaysDelta turns the stored time into how many days of data to request,
 * falling back to 15.
 */
package com.pridarix.up.datamodel;

import android.content.SharedPreferences;
import android.os.Build;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;

import java.io.IOException;

public class LastKnownBandSyncInfo
{
    private static final String TAG = "LastKnownBandSyncInfo";
    /**
     * Last sync time in epoch seconds, matching the seconds value calculateSyncDaysDelta compares
     * it with. 0 means unknown.
     */
    public long time;
    /**
     * Ids of the bands from that sync, checked by calculateSyncDaysDelta.
     */
    public String[] bandIds;

    /**
     * Cap applied by htc_s4_LimitHack to the listed device models.
     */
    private static final int MAX_HTC_S4_SYNC_DAYS = 20;

    public synchronized void save()
    {
        try
        {
            User currentUser = User.getCurrent();
            if (currentUser == null)
            {
                JBLog.debug(TAG, "User is null, probably not yet logged in");
            }
            else
            {
                ObjectMapper mapper = new ObjectMapper();
                // Serialization happens before the xid check, and a user with a null xid saves
                // nothing. Errors are printed and swallowed, so callers cannot tell whether the
                // save happened.
                String mappedUp = mapper.writeValueAsString(this);
                SharedPreferences sharedPreferences = ArmstrongApplication.getInstance().getPreferences();
                String userXid = currentUser.xid;
                if (userXid != null)
                {
                    String key = userXid + "_lastsyncinfo";
                    // commit writes synchronously, and its result is ignored.
                    sharedPreferences.edit().putString(key, mappedUp).commit();
                    JBLog.debug(TAG, "Last know sync info saved");
                }
            }
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static synchronized LastKnownBandSyncInfo load()
    {
        LastKnownBandSyncInfo lastKnownBandSyncInfo = null;
        User currentUser = User.getCurrent();
        if (currentUser == null)
        {
            JBLog.debug(TAG, "Load: User is null, probably not yet logged in, returning an empty class");
            lastKnownBandSyncInfo = new LastKnownBandSyncInfo();
        }
        else
        {
            String key = currentUser.xid + "_lastsyncinfo";
            String mappedUp = ArmstrongApplication.getInstance().getPreferences().getString(key, null);
            ObjectMapper mapper = new ObjectMapper();
            if (mappedUp != null)
            {
                try
                {
                    // Any parse failure falls through to the empty instance below instead of
                    // propagating.
                    return mapper.readValue(mappedUp, LastKnownBandSyncInfo.class);
                }
                catch (JsonParseException e)
                {
                    e.printStackTrace();
                }
                catch (JsonMappingException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (lastKnownBandSyncInfo == null)
            {
                JBLog.debug(TAG, "Load: Returning an empty class");
                lastKnownBandSyncInfo = new LastKnownBandSyncInfo();
            }
        }
        return lastKnownBandSyncInfo;
    }

    public static void delete()
    {
        User currentUser = User.getCurrent();
        if (currentUser == null)
        {
            JBLog.debug(TAG, "Delete: User is null, probably not yet logged in");
        }
        else
        {
            // Removes only the current user's entry; other users' keys stay.
            String key = currentUser.xid + "_lastsyncinfo";
            SharedPreferences sharedPreferences = ArmstrongApplication.getInstance().getPreferences();
            sharedPreferences.edit().remove(key).commit();
        }
    }

    /**
     * Returns 15 when time is 0, or when bandId is given but bandIds is null or lacks it. A null
     * bandId skips the band check.
     */
    public int calculateSyncDaysDelta(String bandId)
    {
        final int defaultdaysDelta = 15;
        long currentTimestamp = System.currentTimeMillis() / 1000;
        int daysDelta = defaultdaysDelta;

        if (time != 0)
        {
            if (bandId != null)
            {
                if (bandIds == null)
                {
                    JBLog.debug(TAG,
                            "CalculateSyncDaysDelta: There is no list of band ids, returning %d",
                            daysDelta);
                    return daysDelta;
                }

                boolean foundBand = false;
                for (int i = 0; i < bandIds.length; i++)
                {
                    if (bandIds[i].equals(bandId))
                    {
                        foundBand = true;
                        break;
                    }
                }
                if (!foundBand)
                {
                    JBLog.debug(TAG,
                            "CalculateSyncDaysDelta: Did not find any band in the list, returning %d",
                            daysDelta);
                    return daysDelta;
                }
            }

            // Whole days since the last sync, plus one for today: a sync 3 days ago gives 259200 /
            // 86400 = 3, then 4. A time up to a day ahead truncates to 0 and becomes 1; a time
            // further ahead goes below zero and is clamped to 0.
            daysDelta = (int) (currentTimestamp - time) / 86400;
            daysDelta = Math.max(daysDelta + 1,
                    0); // include the current day
            // 0 and anything above 15 become 15, so the result is always 1 to 15. For example, 20
            // days ago gives 21, which is returned as 15.
            if (daysDelta == 0 || daysDelta > 15)
            {
                daysDelta = 15;
            }
            JBLog.debug(TAG, "CalculateSyncDaysDelta: Days delta to sync is %d", daysDelta);
        }
        else
        {
            JBLog.debug(TAG, "CalculateSyncDaysDelta: Invalid time, returning %d", daysDelta);
        }
        return daysDelta;
    }

    /**
     * For the listed Build.MODEL values, replaces 0 or anything above MAX_HTC_S4_SYNC_DAYS with
     * that cap; other devices get daysDelta unchanged. The first model string must match exactly
     * after upper-casing, and the others match as substrings.
     */
    private int htc_s4_LimitHack(int daysDelta)
    {
        String deviceModel = Build.MODEL.toUpperCase();
        if (deviceModel.equals("HTC ONE") || deviceModel.contains("SGH-I337") || deviceModel.contains("SPH-L720")
                || deviceModel.contains("SCH-R970") || deviceModel.contains("SCH-I545"))
        {
            if (daysDelta == 0 || daysDelta > MAX_HTC_S4_SYNC_DAYS)
            {
                daysDelta = MAX_HTC_S4_SYNC_DAYS;
                JBLog.debug(TAG, "CalculateSyncDaysDelta: HTC/S4 limit hack applied!");
            }
        }
        return daysDelta;
    }
}
