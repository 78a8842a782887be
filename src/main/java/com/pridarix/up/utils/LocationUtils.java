/*
 * Keeps a process-wide cached location and refreshes it on request with a one-shot GPS and network
 * fix. refreshLocation starts a background thread with its own Looper only when the cache is stale
 * or the call is forced and no request is already running. The static locationManager field
 * doubles as the marker of a running request. MyLocationListener stores the first fix, tears the
 * request down and runs the caller's callback. getLastLocation returns the newest of the cached
 * fix and each provider's last known fix, and passes a newer provider fix to saveLocation, which
 * stores at most once per fifteen minutes.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.GpsLocation;
import com.pridarix.up.datamodel.User;

import java.util.TimeZone;

public class LocationUtils {
    public static final double MIN_LATITUDE = -90;
    public static final double MAX_LATITUDE = 90;
    public static final double MIN_LONGITUDE = -180;
    public static final double MAX_LONGITUDE = 180;
    private static final String TAG = "LocationUtils";
    private static final int REFRESH_TIMEOUT_SECONDS = 5*60;
    private static LocationManager locationManager;
    private static Thread locationThread;
    private static Location lastLocation = null;
    /**
     * Both fall just outside the valid ranges, so isValidCoordinate returns false for them.
     */
    public static double UNKNOWN_LATITUDE = -91;
    public static double UNKNOWN_LONGITUDE = -181;
    private static long lastFixTime = 0;
    /**
     * Seconds since the epoch of the last fix saved by saveLocation; 0 means none has been saved
     * in this process.
     */
    private static long lastSaveTime = 0;

    private LocationUtils() {

    }

    public static void refreshLocation(final Runnable callback) {
        refreshLocation(callback, false);
    }

    public static void refreshLocation(final Runnable callback, boolean force) {
        JBLog.debug(TAG, "RefreshLocation - force : " + force );
        // Ages are compared in whole seconds against 5*60 = 300. For example, a fix 120 seconds
        // old gives 120 < 300, so no request is made and the callback runs at once.
        if (force || lastLocation == null || (System.currentTimeMillis() / 1000L) - lastLocation.getTime() / 1000L >= REFRESH_TIMEOUT_SECONDS) {

            // A non-null locationManager means a request is still pending. A call arriving then
            // starts nothing and never runs its own callback, because only the listener created
            // for the first call is registered.
            if (locationManager == null) {
                JBLog.debug(TAG, "Refreshing location");
                locationManager = (LocationManager) ArmstrongApplication.getInstance()
                        .getApplicationContext()
                        .getSystemService(
                                Context.LOCATION_SERVICE);

                final MyLocationListener listener = new MyLocationListener(callback);
                locationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The thread needs its own Looper so both single-update requests can
                            // deliver to the listener on this thread. Looper.loop below then
                            // blocks until finishAndNotify quits it.
                            Looper.prepare();

                            locationManager.requestSingleUpdate(
                                    LocationManager.GPS_PROVIDER, listener,
                                    Looper.myLooper());
                            locationManager.requestSingleUpdate(
                                    LocationManager.NETWORK_PROVIDER, listener,
                                    Looper.myLooper());
                        } catch (Exception e) {
                            // Resetting this lets a later refresh try again. The thread ends
                            // without looping, and the callback is still run.
                            if (locationManager != null)
                                locationManager.removeUpdates(listener);
                            locationManager = null;
                            e.printStackTrace();
                            if (callback != null)
                                callback.run();
                            return;
                        }

                        Looper.loop();
                    }

                });
                locationThread.start();
            }
        } else {

            JBLog.debug(TAG, "Requesting GPS within %d seconds range - not fetching", REFRESH_TIMEOUT_SECONDS);

            if (callback != null)
                callback.run();
        }
    }

    private static void saveLocation(Location loc) {
        if (loc != null) {
            // Nothing is saved unless the up_user_location feature is enabled, and in that case
            // the throttle time is left unchanged.
            if (!Features.getFeatures().isEnabled("up_user_location")) {
                JBLog.debug(TAG, "Passive location is disabled");
                return;
            }

            User user = User.getCurrent();
            if (user != null && user.xid != null) {
                // Throttle: more than 15*60 = 900 seconds must pass between saves. For example, a
                // fix saved with time 1000 blocks further saves until the clock passes 1900
                // seconds. lastSaveTime is taken from the fix time, not the clock, so an old fix
                // moves the window back.
                if (lastSaveTime == 0 || (System.currentTimeMillis() / 1000) - lastSaveTime > 15 * 60) {
                    GpsLocation saveLoc = new GpsLocation();
                    saveLoc.xid = user.xid;
                    saveLoc.time = loc.getTime() / 1000;
                    saveLoc.tz = TimeZone.getDefault().getID();
                    saveLoc.lat = loc.getLatitude();
                    saveLoc.lon = loc.getLongitude();
                    if (loc.hasAltitude())
                        saveLoc.alt = loc.getAltitude();
                    if (loc.hasAccuracy())
                        saveLoc.accuracy = loc.getAccuracy();

                    lastSaveTime = saveLoc.time;
                    saveLoc.save();
                }
            }
        }
    }

    public static Location getLastLocation() {
        Location gpsLocation = null;
        Location networkLocation = null;
        Location returnedLocation = null;
        long maxTime = 0;
        boolean isGPS = false;

        // A manager fetched here is kept only in a local variable, so the shared field that marks
        // a running request stays untouched.
        LocationManager manager = locationManager;
        if (manager == null) {
            manager = (LocationManager) ArmstrongApplication.getInstance()
                    .getApplicationContext()
                    .getSystemService(
                            Context.LOCATION_SERVICE);
        }
        if (manager != null) {
            gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (manager != null) {
            networkLocation = manager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (lastLocation != null && lastLocation.getTime() > 0) {
            maxTime = lastLocation.getTime();
            returnedLocation = lastLocation;
        }
        // The comparisons are strict, so on equal times the earlier candidate wins: the cached fix
        // first, then GPS, then network.
        if (gpsLocation != null && gpsLocation.getTime() > maxTime) {
            maxTime = gpsLocation.getTime();
            returnedLocation = gpsLocation;
            isGPS = true;
        }
        if (networkLocation != null && networkLocation.getTime() > maxTime) {
            maxTime = networkLocation.getTime();
            returnedLocation = networkLocation;
            // isGPS is set for the network fix too. A save is therefore attempted whenever either
            // provider's fix is newer than the cached one, and skipped when the cached fix wins.
            isGPS = true;
        }

        // The cache becomes null if all three candidates are missing, or if the cached fix has
        // time 0 and no provider has a fix.
        lastLocation = returnedLocation;
        if (isGPS && lastLocation != null) {
            saveLocation(lastLocation);
        }

        return lastLocation;
    }

    /**
     * Bounds are inclusive: (90, 180) is valid, while the UNKNOWN_ pair (-91, -181) fails both
     * checks.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
      return (latitude >= LocationUtils.MIN_LATITUDE) && (latitude <= LocationUtils.MAX_LATITUDE) &&
             (longitude >= LocationUtils.MIN_LONGITUDE) && (longitude <= LocationUtils.MAX_LONGITUDE);
    }


    /**
     * One instance is registered for both providers. Whichever arrives first (a fix, a status
     * change or a disabled provider) ends the request for both.
     */
    public static class MyLocationListener implements
            LocationListener {
        Runnable callback;

        public MyLocationListener(Runnable runnable) {
            callback = runnable;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            JBLog.debug(TAG, "onStatusChanged bailing - %s", provider);
            finishAndNotify();
        }

        @Override
        public void onProviderEnabled(String provider) {
            JBLog.debug(TAG, "onProviderEnabled - %s", provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            JBLog.debug(TAG, "onProviderDisabled - %s", provider);
            finishAndNotify();
        }

        @Override
        public void onLocationChanged(Location location) {
            JBLog.debug(TAG, "onLocationChanged bailing - %s ", location.getProvider());
            // Only the in-memory cache is updated here; the listener never calls saveLocation.
            LocationUtils.lastLocation = location;

            lastFixTime = System.currentTimeMillis() / 1000L;

            finishAndNotify();
        }

        /**
         * Clearing locationManager first lets the next refreshLocation start a new request.
         * Quitting the Looper lets the background thread's loop return and the thread end. The
         * callback still runs afterwards, on that same background thread rather than the caller's
         * thread.
         */
        private void finishAndNotify() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }

            if (Looper.myLooper() != null)
                Looper.myLooper().quit();

            if (callback != null)
                callback.run();
        }

    }
}
