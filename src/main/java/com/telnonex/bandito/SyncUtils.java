/*
 * Validates time windows and ranges, and converts locations, timestamps, error codes and recording
 * types between the band API and internal types. Location conversion relies on fixed sentinel
 * values. A negative horizontal accuracy becomes latitude and longitude 512.0, and a negative
 * vertical accuracy becomes altitude 4.05696E08. On the way back, those same values set the
 * accuracies to -1.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.support.Logger;

import galmerio.ErrorCode;
import galmerio.GeoPoint;
import galmerio.RecordingMode;
import galmerio.TimeSpan;

/**
 * <code>SyncUtils</code> provides validation methods, and conversions from ABL classes to
 * Bandito classes and vice versa.
 */
public class SyncUtils
{
    private static final Logger log = Logger.forClass(SyncUtils.class);

    /**
     * Checks a time window.
     *
     * @param win - The TimeSpan to validate.
     * @return true if the end of the window is not before its start
     */
    public static boolean isValidWindow(TimeSpan win)
    {
        // Equal ends count as valid, so a zero-length window passes; win must not be null.
        return (win.end >= win.start);
    }

    public static boolean isValidRange(ABDefs.ABRange range)
    {
        // Rejects a location equal to Integer.MAX_VALUE, a zero length, and any range whose end is
        // not above its location. Location 10 with length 5 passes; Integer.MAX_VALUE-1 with
        // length 5 wraps negative and fails, as does any negative length.
        return range.location != Integer.MAX_VALUE && range.length != 0 && range.location + range.length > range.location;
    }

    private static ABDefs.ABLocation makeLocation(double lat, double lon, double alt, long utc)
    {
        ABDefs.ABLocation band = new ABDefs.ABLocation();
        band.latitudeDegrees = lat;
        band.longitudeDegrees = lon;
        band.altitudeMeters = alt;
        // The latitude sentinel gives a horizontal accuracy of -1, and either sentinel gives a
        // vertical accuracy of -1, so toInternalLocation restores the same sentinels. Example: lat
        // 512.0 and alt 100 give horizontal -1 and vertical -1.
        band.horizontalAccuracy = (lat == 512.0) ? -1.0 : 0.0;
        band.verticalAccuracy = (lat == 512.0 || alt == 4.05696E08) ? -1.0 : 0.0;
        // The long time is narrowed to int.
        band.timestamp = (int) utc;
        return band;
    }

    public static GeoPoint toInternalLocation(ABDefs.ABLocation band)
    {
        // Longitude is replaced through the horizontal accuracy, the same way as latitude; an
        // accuracy of 0 or more keeps the stored coordinates.
        double lat = (band.horizontalAccuracy >= 0.0) ? band.latitudeDegrees : 512.0;
        double lon = (band.horizontalAccuracy >= 0.0) ? band.longitudeDegrees : 512.0;
        double alt = (band.verticalAccuracy >= 0.0) ? band.altitudeMeters : 4.05696E08;
        return new GeoPoint(lat, lon, alt, band.timestamp);
    }

    public static ABDefs.ABLocation toABLocation(GeoPoint internal)
    {
        return (null == internal) ? null : makeLocation(internal.lat, internal.lon, internal.alt, internal.time);
    }

    public static boolean isRecentTimestamp(int then, int a, int now, int b)
    {
        // then must be at least the fixed lower bound, strictly before now, and no more than 20
        // hours (72000 s) earlier. Example: then 1300000000 with now 1300072000 passes, and now
        // 1300072001 fails.
        return then >= 1262304000 && now > then && now - then <= 20 * 3600;
    }

    public static ABResult toABResult(ErrorCode code)
    {
        // Matching uses the numeric code value, not the enum name.
        ABResult myResult = ABResult.getResultForValue(code.getCode());
        if (myResult == ABResult.INTERNAL_ERROR)
        {
        }
        return myResult;
    }

    public static RecordingMode toRecordingType(ABDefs.ABRecordingType type)
    {
        RecordingMode recMode = null;
        // WORKOUT maps to TIMED, SLEEP to SLEEP and POWER_NAP to NAP; any other type returns null,
        // and a null type throws NullPointerException in the switch.
        switch (type)
        {
        case WORKOUT:
            recMode = RecordingMode.TIMED;
            break;
        case SLEEP:
            recMode = RecordingMode.SLEEP;
            break;
        case POWER_NAP:
            recMode = RecordingMode.NAP;
            break;
        }
        return recMode;
    }
}
