/*
 * Builds analytics events for app state, band sync and connection, battery, insights, onboarding,
 * social and food-logging actions, each keyed by a type string. Factory methods that return a
 * SystemEvent leave saving to the caller, while the void methods fill an event and call save()
 * themselves. Many events append the shared phoneInfo and commonBandInfo holders. setBandInfo
 * refreshes commonBandInfo and the matching Crashlytics keys, and resetBandInfo clears them, so
 * the band fields an event carries are whatever was last set. Other static state is the last
 * page-view title and band-usage counters, raised by getBandMarkersEvent and getBandFaultEvent and
 * zeroed by resetUsageCounters; some paths also log an Answers custom event at once, whether or
 * not the SystemEvent is saved.
 */
package com.pridarix.up.datamodel;

import android.location.Location;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABErrorLogEvent;
import com.telnonex.activeband.ABMarkerTime;
import com.telnonex.activeband.ABWirelessDeviceFinder;
import com.telnonex.activeband.Version;
import com.pridarix.ble.common.protocol.BatteryInfo;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.datamodel.ErrorRecord;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandPottier;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.utils.CrashlyticsUtils;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance is one event whose type string goes to the AnalyticsEvent constructor; the static
 * helpers below create, fill and sometimes save instances, and they share class-level state across
 * all calls.
 */
public class SystemEvent extends AnalyticsEvent {
    /**
     * Log tag passed to JBLog by wirelessBandEvent, wirelessBandFabricEvent, bandUnpairedEvent and
     * the BatteryInfo battery snapshot.
     */
    private static final String TAG = "SystemEvent";

    /**
     * Title of the last page view, read as prev_title by the next getPageViewEvent call and then
     * replaced. It is null until the first page view and again after resetLastPageView, which
     * makes the next event report the string NULL.
     */
    private static String previousScreenTitle = null;

    // Tracking Band Usage

    public static int singlePressesCounter = 0;
    /**
     * Raised once per DOUBLE_BUTTON_PRESS marker in getBandMarkersEvent. Like every counter here,
     * it keeps growing across calls until resetUsageCounters, and getBandUsageEvent reports it.
     */
    public static int doublePressCounter = 0;
    /**
     * Nothing in this class increments workoutsCounter; it is only read by getBandUsageEvent and
     * zeroed by resetUsageCounters.
     */
    public static int workoutsCounter = 0;
    /**
     * Counts SLEEP_MODE_START markers only; the stop and auto-stop markers leave it unchanged.
     */
    public static int sleepsCounter = 0;
    /**
     * Counts FULLPOWER_NAP_ALARM_TRIGGER markers, not nap-mode starts.
     */
    public static int napsCounter = 0;
    /**
     * Counts SMART_ALARM_TRIGGER markers; snooze triggers are not included.
     */
    public static int smartAlarmsCounter = 0;
    /**
     * As with workoutsCounter, no method here increments this value.
     */
    public static int idleAlertsCounter = 0;
    /**
     * Counts USB_PLUGGED markers, while bandUnPluggedCounter counts USB_UNPLUGGED. A plug-in and
     * an unplug within one marker window therefore raise each counter by one.
     */
    public static int bandPluggedInCounter = 0;
    public static int bandUnPluggedCounter = 0;
    /**
     * Counts BAND_RESTARTED markers.
     */
    public static int bandRestartedCounter = 0;
    /**
     * Counts CALIBRATION_UPDATED markers.
     */
    public static int calibrationsCounter = 0;
    /**
     * Raised by getBandFaultEvent on every call, whether or not its event is saved, rather than
     * from a marker.
     */
    public static int bandFaultsCounter = 0;

    // *********************************************************//
    // ****************** General App Events *******************//
    // *********************************************************//

    public static SystemEvent onAppForegrounded() {
        // Stamps the start in whole seconds, e.g. 1700000000123 ms becomes 1700000000. The current
        // band is looked up separately for each sync-time query. The false and true flags select
        // the values stored as foreground and background sync times.
        SystemEvent event = new SystemEvent("android.state.foregrounded");
        event.time_started = System.currentTimeMillis() / 1000L;
        event.addData("last_foreground_sync_time", Band.getLastSyncTime(BandManager.getInstance().getCurrentBand(), false));
        event.addData("last_background_sync_time", Band.getLastSyncTime(BandManager.getInstance().getCurrentBand(), true));
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    /**
     * Same fields as onAppForegrounded, differing only in the type string, so consumers tell the
     * two apart by type alone.
     */
    public static SystemEvent onAppBackgrounded() {
        SystemEvent event = new SystemEvent("android.state.backgrounded");
        event.time_started = System.currentTimeMillis() / 1000L;
        event.addData("last_foreground_sync_time", Band.getLastSyncTime(BandManager.getInstance().getCurrentBand(), false));
        event.addData("last_background_sync_time", Band.getLastSyncTime(BandManager.getInstance().getCurrentBand(), true));
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public SystemEvent(final String type) {
        super(type);

        // Every event, whichever factory built it, starts with dev set to 0 before any other data
        // is added.
        addData("dev", 0);
    }

    // *********************************************************//
    // ******************* Sync and Updates ********************//
    // *********************************************************//

    public static SystemEvent syncCacheGetTime(final int types, final long minDate, final long maxDate, final int limit, final Map<String, String> metadata, final boolean cacheHit) {

        // Records a cache lookup: the date range, type mask, limit and hit flag, then the caller's
        // metadata. Because putAll runs last, a metadata key that matches one of the fixed keys
        // replaces its value.
        final SystemEvent event = new SystemEvent("android.cache.get");

        event.addData("rangeStartDate", minDate);
        event.addData("eventTypes", types);
        event.addData("rangeEndDate", maxDate);
        event.addData("limit", limit);
        event.addData("cache_hit", cacheHit);
        event._data.putAll(metadata);

        return event;
    }

    public static AnalyticsEvent updateLocation(final AnalyticsEvent event) {
        // Uses the location that LocationUtils reports as last known. When there is none, both
        // keys get the literal string null, so the fields are present either way. The same event
        // is returned to allow chaining.
        final Location loc = LocationUtils.getLastLocation();

        if (loc != null) {
            event.addData("user_location_latitude", loc.getLatitude());
            event.addData("user_location_longitude", loc.getLongitude());
        } else {
            event.addData("user_location_latitude", "null");
            event.addData("user_location_longitude", "null");
        }

        return event;
    }

    public static SystemEvent wiredBandSyncEvent(final JBand band, final String syncSource) {
        // Start is the band's last step time as getLastStepTime returns it, and completion is now
        // in seconds.
        final SystemEvent event = new SystemEvent("android.band.sync");

        event.time_started = band.getLastStepTime();
        event.time_completed = Calendar.getInstance().getTimeInMillis() / 1000;

        event.addData("result", band.getDeviceName());
        event.addData("progress", band.getDistance());
        event.addData("fw", band.getVersion());
        event.addData("lib", Version.getVersionString());
        event.addData("sync_source", syncSource);
        event.addData("inaugural", band.isActive());
        event.addData("battery", band.getBattery());
        event.addData("bid", band.getBid());
        // band_type describes the band BandManager reports as current, which may differ from the
        // band passed in.
        event.addData("band_type", getBandTypeForAnalytics());

        // Add phone and common data
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        // Same last-location logic as updateLocation, written inline; a null location yields the
        // string null for both coordinates.
        final Location loc = LocationUtils.getLastLocation();
        if (loc != null) {
            event.addData("user_location_latitude", loc.getLatitude());
            event.addData("user_location_longitude", loc.getLongitude());
        } else {
            event.addData("user_location_latitude", "null");
            event.addData("user_location_longitude", "null");
        }

        return event;
    }

    public static SystemEvent wirelessBandSyncEvent(final JBand band, final long startTime, final boolean hasReplay, final boolean isBackground, final BandManager.BandEvent aResult, final boolean result) {
        // Refreshes commonBandInfo and the Crashlytics keys from the current band first, so the
        // commonBandInfo added further down reflects that band. If there is no current band, the
        // previous values stay.
        setBandInfoForAnalytics();

        final SystemEvent event = new SystemEvent("android.band.sync");

        // The clock is read in milliseconds and divided to seconds for time_completed, while
        // startTime is stored exactly as given.
        final long time = Calendar.getInstance().getTimeInMillis();
        event.time_completed = (time / 1000);
        event.time_started = startTime;
        // getRawOffset is in milliseconds and excludes daylight saving. For example, 19800000 ms
        // becomes 19800 seconds before formatting.
        event.time_tz = Utils.formatGmtOffset(TimeZone.getDefault().getRawOffset() / 1000);

        // Both branches set the same two keys. Only the success value differs, YES or NO, and
        // result holds the BandEvent as passed.
        if (result) {
            event.addData("success", "YES");
            event.addData("result", aResult);
        } else {
            event.addData("result", aResult);
            event.addData("success", "NO");
        }

        event.addData("has_replay", hasReplay ? "YES" : "NO");
        event.addData("wasBackground", isBackground ? "YES" : "NO");

        final Location loc = LocationUtils.getLastLocation();
        if (loc != null) {
            event.addData("user_location_latitude", loc.getLatitude());
            event.addData("user_location_longitude", loc.getLongitude());
        } else {
            event.addData("user_location_latitude", "null");
            event.addData("user_location_longitude", "null");
        }

        // Add phone and common data
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        // Adds the OTA transfer and install flags for the passed band, which may differ from the
        // current band used for commonBandInfo.
        addLatestFirmwareEvent(band, event);
        return event;
    }

    private static SystemEvent wirelessBandEvent(final String eventKey, final long startTime, final JBand band) {

        // Shared builder for the wireless connection and pairing events. It stamps completion now
        // in seconds and adds the library version, the fixed wireless source, band fields when a
        // band is given, phone data and OTA flags. It then logs a matching Answers event. It does
        // not add commonBandInfo.
        JBLog.error(TAG, "wirelessBandEvent >>> " + eventKey);

        final SystemEvent event = new SystemEvent(eventKey);

        event.time_started = startTime;
        event.time_completed = Calendar.getInstance().getTimeInMillis() / 1000;

        // wasBackground is the inverse of isForeground at the moment of the call.
        event.addData("wasBackground", ArmstrongApplication.getInstance().isForeground() ? "NO" : "YES");
        event.addData("lib", Version.getVersionString());
        event.addData("sync_source", "wireless");

        if (band != null) {
            event.addData("fw", band.getVersion());
            event.addData("inaugural", band.isActive());
            event.addData("battery", band.getBattery());
            event.addData("bid", band.getBid());
        }

        SystemEvent.phoneInfo.addToEvent(event);
        addLatestFirmwareEvent(band, event);

        // The Answers event is logged here immediately, while the returned SystemEvent still has
        // to be saved by the caller.
        wirelessBandFabricEvent(eventKey, startTime, band);

        return event;
    }

    private static void wirelessBandFabricEvent(final String eventKey, final long startTime, final JBand band) {

        // Strips a leading android. from the key, so android.band.wireless.paired is logged as
        // band.wireless.paired; a key without that prefix is used as is.
        String eventName = eventKey.startsWith("android.") ? eventKey.substring("android.".length()) : eventKey;
        JBLog.debug(TAG, "Fabric event for wireless - " + eventName);
        final CustomEvent fabricEvent = new CustomEvent(eventName);
        fabricEvent.putCustomAttribute("time_started", startTime);
        // Completion time is read again here, so it can be a fraction of a second later than the
        // SystemEvent's own completion time.
        fabricEvent.putCustomAttribute("time_completed", Calendar.getInstance().getTimeInMillis() / 1000);

        fabricEvent.putCustomAttribute("wasBackground", ArmstrongApplication.getInstance().isForeground() ? "NO" : "YES");

        // fw and bid are attached only when non-null, and inaugural is sent as 1 or 0 rather than
        // as a boolean.
        if (band != null) {
            if (band.getVersion() != null)
                fabricEvent.putCustomAttribute("fw", band.getVersion());
            fabricEvent.putCustomAttribute("inaugural", band.isActive() ? 1 : 0);
            fabricEvent.putCustomAttribute("battery", band.getBattery());
            if (band.getBid() != null)
                fabricEvent.putCustomAttribute("bid", band.getBid());
        }

        SystemEvent.phoneInfo.addToFabricEvent(fabricEvent);
        Answers.getInstance().logCustom(fabricEvent);
    }

    public static SystemEvent wirelessGattConnectEvent(final JBand band) {
        // Start and completion both come from now. The band's timing fields hold
        // System.currentTimeMillis values in milliseconds, unlike the second-based event times.
        // The lastDisconnectTime stamped here is what a later disconnect event reports as
        // timeConnected.
        final SystemEvent event = wirelessBandEvent("android.band.wireless.gatt_connect", Calendar.getInstance().getTimeInMillis() / 1000, band);
        if (band != null) {
            band.lastDisconnectTime = System.currentTimeMillis();
            event.addData("timeDisconnected", band.lastSyncAttemptTime);
            event.addData("band_type", band.getBandType().getLabel());
        }
        return event;
    }

    public static SystemEvent wirelessGattDisconnectEvent(final JBand band) {
        // Stamps lastPacketTime with the current milliseconds; wirelessBandConnectEvent reports
        // that field as timeDisconnected on the next connect.
        final SystemEvent event = wirelessBandEvent("android.band.wireless.gatt_disconnect", Calendar.getInstance().getTimeInMillis() / 1000, band);
        if (band != null) {
            band.lastPacketTime = System.currentTimeMillis();
            event.addData("timeConnected", band.totalBytes);
            event.addData("band_type", band.getBandType().getLabel());
        }
        return event;
    }

    public static SystemEvent wirelessBandConnectEvent(final JBand band) {
        // Pairs with wirelessBandDisconnectEvent. timeDisconnected is the millisecond stamp the
        // last disconnect event left in lastPacketTime, e.g. 1700000000000 if the band dropped
        // then. lastDisconnectTime is then restamped for the next disconnect to report.
        final SystemEvent event = wirelessBandEvent("android.band.wireless.connect", Calendar.getInstance().getTimeInMillis() / 1000, band);
        if (band != null) {
            band.lastDisconnectTime = System.currentTimeMillis();
            event.addData("timeDisconnected", band.lastPacketTime);
            event.addData("band_type", band.getBandType().getLabel());
        }
        return event;
    }

    public static SystemEvent wirelessBandDisconnectEvent(final JBand band) {
        // Mirror of wirelessBandConnectEvent. It restamps lastPacketTime and reports
        // lastDisconnectTime, the millisecond stamp left by the most recent connect event, under
        // timeConnected.
        final SystemEvent event = wirelessBandEvent("android.band.wireless.disconnect", Calendar.getInstance().getTimeInMillis() / 1000, band);
        if (band != null) {
            band.lastPacketTime = System.currentTimeMillis();
            event.addData("timeConnected", band.lastDisconnectTime);
            event.addData("band_type", band.getBandType().getLabel());
        }
        return event;
    }

    public static SystemEvent wirelessBandConnectionTimeout(final JBand band) {
        // Uses the shared builder with the troubleconnecting key. A null band still yields an
        // event, just without band fields or band_type.
        final SystemEvent event = wirelessBandEvent("android.band.wireless.troubleconnecting", Calendar.getInstance().getTimeInMillis() / 1000, band);
        if (band != null) {
            event.addData("band_type", band.getBandType().getLabel());
        }
        return event;
    }

    public static SystemEvent bandPairedEvent(final JBand band, final int numRescans) {

        // numRescans is recorded for any band, including null.
        final SystemEvent pairedEvent = wirelessBandEvent("android.band.wireless.paired", Calendar.getInstance().getTimeInMillis() / 1000, band);

        pairedEvent.addData("numRescans", numRescans);

        // Sensitivity is read from the device finder singleton only for BandPottier bands; other
        // band types omit the key.
        if (band instanceof BandPottier) {
            final int sensitivity = ABWirelessDeviceFinder.getWirelessDeviceFinder().getSensitivity();
            pairedEvent.addData("sensitivity", sensitivity);
        }

        if (band != null) {
            pairedEvent.addData("band_type", band.getBandType().getLabel());
        }

        return pairedEvent;
    }

    public static SystemEvent bandUnpairedEvent(final JBand band) {
        // Built directly rather than through wirelessBandEvent, so it logs no Answers event and
        // carries no phone data, wasBackground or OTA flags. Start and completion are the same
        // second.
        JBLog.error(TAG, "wirelessBandEvent >>> " + "android.band.wireless.unpaired");

        final SystemEvent event = new SystemEvent("android.band.wireless.unpaired");
        event.time_started = Calendar.getInstance().getTimeInMillis() / 1000;
        event.time_completed = event.time_started;

        event.addData("lib", Version.getVersionString());
        event.addData("sync_source", "wireless");

        if (band != null) {
            event.addData("inaugural", band.isActive());
            event.addData("battery", band.getBattery());
            event.addData("bid", band.getBid());
            event.addData("fw", band.getVersion());
            event.addData("band_type", band.getBandType().getLabel());
        }

        return event;
    }

    public static SystemEvent bandCouldNotPairEvent() {
        // With a null band, the event holds only the common wireless fields and phone data, and an
        // Answers event is logged as well.
        return wirelessBandEvent("android.band.wireless.unpairable", Calendar.getInstance().getTimeInMillis() / 1000, null);
    }

    public static SystemEvent bandSyncDisabledEvent() {
        // Same shape as bandCouldNotPairEvent, differing only in the event key.
        return wirelessBandEvent("android.band.wireless.sync_disabled", Calendar.getInstance().getTimeInMillis() / 1000, null);
    }

    public static SystemEvent batteryEvent(final ABBatteryInfo info, final String bid) {
        // info must be non-null. Its date is cast to long and used for both start and completion,
        // so the event is an instant at the reading's time. No phone or band data is added.
        final SystemEvent event = new SystemEvent("android.band.battery");
        event.time_started = (long) info.date;
        event.time_completed = event.time_started;

        event.addData("battery", info.percentCharge);
        event.addData("voltage", info.voltage);
        event.addData("bid", bid);

        return event;
    }

    public static SystemEvent bandFailedAutosyncEvent(final boolean launchInProgress, final boolean isSignInLatched, final int criticalActivityCount, final boolean isModalViewControllerPushed) {
        // Completion is copied from whatever time_started holds after construction; this method
        // does not stamp a time itself.
        final SystemEvent event = new SystemEvent("android.band.autosync.failed");
        event.time_completed = event.time_started;

        event.addData("lib", Version.getVersionString());
        event.addData("launch_in_progress", launchInProgress);
        event.addData("sign_in_showing", isSignInLatched);
        event.addData("critical_activity_count", criticalActivityCount);
        event.addData("modal_view_showing", isModalViewControllerPushed);

        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent transientNetworkErrorWithPath(final String path, final String method, final String responseData, final int responseStatus) {
        return null;
    }

    // *********************************************************//
    // *********************** Insights ************************//
    // *********************************************************//

    private static SystemEvent insightEvent(final String eventType, final Score.InsightItem item, final int position) {
        // Shared builder for insight interactions. It stamps now in seconds as an instant and
        // copies the item's display text, content keys, liked flag, list position and the device's
        // time-zone ID. item must be non-null, because its fields are read unconditionally.
        final SystemEvent event = new SystemEvent(eventType);
        event.time_started = Calendar.getInstance().getTimeInMillis() / 1000;
        event.time_completed = event.time_started;

        event.addData("xid", item.xid);
        event.addData("category", item.category);
        event.addData("group", item.group);
        event.addData("title", item.title);
        event.addData("head", item.head);
        event.addData("text", item.text);

        event.addData("group_key", item.group_key);
        event.addData("title_key", item.title_key);
        event.addData("head_key", item.head_key);
        event.addData("text_key", item.text_key);

        event.addData("liked", item.liked);
        event.addData("position", position);

        // This is the zone ID string, e.g. America/New_York, not a numeric offset.
        event.addData("client_tz", TimeZone.getDefault().getID());

        // Pledge fields are added only when the insight carries a pledge; otherwise those keys are
        // absent.
        if (item.pledge != null) {
            event.addData("pledge_xid", item.pledge.xid);
            event.addData("pledge_type", item.pledge.type);
            event.addData("pledge_goal", item.pledge.goal);
            event.addData("pledge_value", item.pledge.value);
            event.addData("pledge_date", item.pledge.date);
            event.addData("pledge_status", item.pledge.status);
            event.addData("pledge_category", item.pledge.category);
            event.addData("pledge_pledge_content_key", item.pledge.content_key);
        }

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent insightDisplayed(final Score.InsightItem item, final Score score, int daysBackSelectedIntheUI, final int position) {

        // count is the length of the score's insight items, e.g. 5, or -1 when the score, its
        // insights or their items is null.
        final SystemEvent event = insightEvent("android.insights.display", item, position);

        if (score != null && score.insights != null && score.insights.items != null) {
            event.addData("count", score.insights.items.length);
        } else {
            event.addData("count", -1);
        }
        event.addData("daysBack", daysBackSelectedIntheUI);

        // Also logs an Answers insights.display event with the item's category, immediately and
        // whether or not the event is saved.
        insightDisplayedFabricEvent(item);
        return event;
    }

    public static SystemEvent insightLikeTapped(final Score.InsightItem item, final int position) {
        // This and the following one-line wrappers differ only in the event key they pass to
        // insightEvent.
        return insightEvent("android.insights.like_tapped", item, position);
    }

    public static SystemEvent insightFlagTapped(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.flag_tapped", item, position);
    }

    public static SystemEvent insightActionTapped(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.action_tapped", item, position);
    }

    public static SystemEvent insightSourceTapped(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.source_tapped", item, position);
    }

    public static SystemEvent insightDetailViewed(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.view_detail", item, position);
    }

    public static SystemEvent insightShared(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.shared", item, position);
    }

    public static SystemEvent insightSwiped(final Score.InsightItem item, final int position) {
        return insightEvent("android.insights.swiped", item, position);
    }

    public static SystemEvent getCCEmailSentEvent(final String bandSerial) {

        // bandSerial is stored as passed, alongside the common band data, which carries its own
        // serial field.
        final SystemEvent event = new SystemEvent("android.up.ccemailsent");
        event.addData("band_serial", bandSerial);

        // Add phone and common data
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    private static void setBandInfoForAnalytics() {
        // Reads the current band from BandManager. A null result leaves the shared band info as it
        // was, because setBandInfo ignores null.
        final JBand band = BandManager.getInstance().getCurrentBand();
        setBandInfo(band);
    }

    public static void resetBandInfo() {
        // Clears both shared holders and blanks the Crashlytics keys, so later events carry no
        // band data until setBandInfo runs again.
        SystemEvent.commonBandInfo.reset();
        SystemEvent.firmwareInfo.reset();
        resetBandInfoInCrashlytics();
    }

    private static void setBandInfoToCrashlytics() {
        // Copies fields out of commonBandInfo, so it must run after commonBandInfo.set. It also
        // records whether protocol metadata was cached at startup.
        Crashlytics.setString(CrashlyticsUtils.KEY_FIRMWARE_VERSION, commonBandInfo.firmware);
        Crashlytics.setString(CrashlyticsUtils.KEY_MXLIB_VERSION, commonBandInfo.fpLibraryVersion);
        Crashlytics.setInt(CrashlyticsUtils.KEY_BAND_BATTERY, commonBandInfo.currentBatteryLevel);
        Crashlytics.setString(CrashlyticsUtils.KEY_BAND_SERIAL, commonBandInfo.bandSerialNumber);
        Crashlytics.setString(CrashlyticsUtils.KEY_BAND_TYPE, commonBandInfo.bandType);
        Crashlytics.setBool(CrashlyticsUtils.KEY_PROTOCOLMETA_CACHED, SpartaLibrary.isProtocolMetaCachedAtStartup(ArmstrongApplication.getInstance()));
    }

    private static void resetBandInfoInCrashlytics() {
        // Blanks each key that setBandInfoToCrashlytics writes.
        Crashlytics.setString(CrashlyticsUtils.KEY_FIRMWARE_VERSION, null);
        Crashlytics.setString(CrashlyticsUtils.KEY_MXLIB_VERSION, null);
        Crashlytics.setString(CrashlyticsUtils.KEY_BAND_BATTERY, null);
        Crashlytics.setString(CrashlyticsUtils.KEY_BAND_SERIAL, null);
        Crashlytics.setString(CrashlyticsUtils.KEY_BAND_TYPE, null);
        Crashlytics.setString(CrashlyticsUtils.KEY_PROTOCOLMETA_CACHED, null);
    }

    public static void setBandInfo(final JBand band) {
        // A null band is ignored, so neither commonBandInfo nor Crashlytics changes and stale
        // values remain until resetBandInfo. The values are passed in this order: firmware,
        // library version, active flag, battery, bid and band type label.
        if (band != null) {
            SystemEvent.commonBandInfo.set(band.getVersion(), Version.getVersionString(), band.isActive(), band.getBattery(), band.getBid(), getBandTypeForAnalytics(band));
            setBandInfoToCrashlytics();
        }
    }

    public static String getBandTypeForAnalytics() {
        // Label for the band BandManager reports as current, or NOBAND when there is none.
        final JBand band = BandManager.getInstance().getCurrentBand();
        return getBandTypeForAnalytics(band);
    }

    public static String getBandTypeForAnalytics(final JBand band) {
        // Delegates to the BandType overload; a null band maps to NOBAND before getBandType is
        // called.
        if (band == null)
            return "NOBAND";
        else
            return getBandTypeForAnalytics(band.getBandType());
    }

    public static String getBandTypeForAnalytics(final BandManager.BandType bandType) {
        // A null type gives NOBAND. When the label is null or empty, it falls back to the
        // upper-cased enum name, e.g. a constant named Android_wear with an empty label would give
        // ANDROID_WEAR.
        String bt;
        if (bandType == null)
            bt = "NOBAND";
        else {
            bt = bandType.getLabel();
            if (bt == null || bt.length() == 0)
                bt = bandType.name().toUpperCase();
        }
        return bt;
    }

    public static SystemEvent getFirstStepsImportEvent(String bid, int daysBackImported, String oldLibVersion, String newLibVersion, boolean newlyPaired) {

        // Completion is copied from time_started as construction left it. The import fields are
        // stored as passed, with newlyPaired under newInstall.
        final SystemEvent event = new SystemEvent("android.band.sync.initial_import");
        event.time_completed = event.time_started;

        event.addData("bid", bid);
        event.addData("daysBack", daysBackImported);
        event.addData("oldVersion", oldLibVersion);
        event.addData("newVersion", newLibVersion);
        event.addData("newInstall", newlyPaired);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandBatterySnapshotEvent(ABBatteryInfo info, String bid) {
        final SystemEvent event = new SystemEvent("android.band.battery");
        // time_completed is copied before time_started is replaced by the reading's date, so the
        // two differ when info is given. With null info, only bid and the shared data are added.
        event.time_completed = event.time_started;

        if (info != null) {
            event.time_started = (long) info.date;
            event.addData("battery", info.percentCharge);
            event.addData("voltage", info.voltage);
        }
        event.addData("bid", bid);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    // Sparta battery
    public static SystemEvent getBandBatterySnapshotEvent(BatteryInfo info, String bid) {
        // Same flow as the ABBatteryInfo overload, but it reads level and timestamp from
        // BatteryInfo, and the timestamp is assigned without a cast.
        JBLog.debug(TAG, "Sparta getBandBatterySnapshotEvent");

        final SystemEvent event = new SystemEvent("android.band.battery");
        event.time_completed = event.time_started;

        if (info != null) {
            event.time_started = info.timestamp;
            event.addData("battery", info.level);
            event.addData("voltage", info.voltage);
        }
        event.addData("bid", bid);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent getBandLowBatterWarningEvent(JBand band) {
        // Start and completion are the same second. Band fields are added only for a non-null
        // band, and addLatestFirmwareEvent adds nothing for null either.
        final SystemEvent event = new SystemEvent("android.band.batterywarning");
        event.time_started = System.currentTimeMillis() / 1000L;
        event.time_completed = event.time_started;

        if (band != null) {
            event.addData("remainingDays", band.getBandModel());
            event.addData("bid", band.getBid());
        }

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        addLatestFirmwareEvent(band, event);
        return event;
    }

    public static SystemEvent getBandBatteryHardwareErrorEvent(int code, float voltage, String firmware, int hardware) {
        // Records the code, voltage, firmware and hardware values as passed; type is the current
        // band's label and is not derived from these arguments.
        final SystemEvent event = new SystemEvent("android.band.battery.screwed");

        event.addData("code", code);
        event.addData("voltage", voltage);
        event.addData("firmware", firmware);
        event.addData("hardware", hardware);
        event.addData("type", getBandTypeForAnalytics());

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandBatteryStateChangedEvent(ABDefs.ABBatteryState state, String bid) {

        final SystemEvent event = new SystemEvent("android.band.charge");

        // Only CHARGED and OFF_CHARGER count as not charging; every other state reports YES. state
        // must be non-null because its name is read below.
        String charging = "YES";
        if (state == ABDefs.ABBatteryState.CHARGED || state == ABDefs.ABBatteryState.OFF_CHARGER) {
            charging = "NO";
        }
        event.addData("batteryEvent", state.name());
        event.addData("charging", charging);
        event.addData("bid", bid);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent getBandBatteryStateChangedEvent(boolean aCharging, String bid) {

        final SystemEvent event = new SystemEvent("android.band.charge");

        // This overload takes the charging flag directly and records a fixed batteryEvent label
        // instead of a state name.
        final String charging = (aCharging) ? "YES" : "NO";
        event.addData("batteryEvent", "SpartaBatteryState");
        event.addData("charging", charging);
        event.addData("bid", bid);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static void resetLastPageView() {
        // Makes the next page view report prev_title as NULL, the same as before the first view.
        previousScreenTitle = null;
    }

    public static SystemEvent getPageViewEvent(String title) {
        final SystemEvent event = new SystemEvent("android.app.page_view");
        // The title is stored only after prev_title is added. For example, viewing home then sleep
        // gives prev_title NULL and then home.
        if (previousScreenTitle == null) {
            event.addData("prev_title", "NULL");
        } else {
            event.addData("prev_title", previousScreenTitle);
        }
        event.addData("title", title);
        previousScreenTitle = title;

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        // Besides the returned event, the title goes to Crashlytics and to an Answers page_view
        // right away, whether or not the caller saves.
        CrashlyticsUtils.logViewEvent(title);
        pageViewFabricEvent(title);
        return event;
    }

    public static SystemEvent getWhatsNewViewEvent(String cardShownForTheClick, int cardNumberShownForTheClick, int totalNumberOfCards) {

        // Records which card was showing when it was dismissed and its number out of the total,
        // all as passed by the caller.
        final SystemEvent event = new SystemEvent("android.whats_new_cards");

        event.addData("card_number_where_X_is_clicked", cardNumberShownForTheClick);
        event.addData("card_where_X_is_clicked", cardShownForTheClick);
        event.addData("total_number_of_cards", totalNumberOfCards);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandMarkersEvent(ABDevice device, int minDate) {
        SystemEvent event = new SystemEvent("android.band.marker");

        // Reads markers of the first marker group only, from minDate up to now in whole seconds;
        // device must be non-null.
        ABMarkerTime[] times = device.getMarkersWithTime(BandUtils.MARKER_GROUPS[0], minDate, (int) (System.currentTimeMillis() / 1000));
        if (times != null && times.length > 0) {
            // Each marker adds its numeric value and a name, and some also raise a usage counter.
            // Markers not listed in the switch get no markerString and change no counter.
            for (int i = 0; i < times.length; i++) {
                event.addData("marker", times[i].marker.value());
                switch (times[i].marker) {
                    // Only a sleep start counts as a sleep, so a start followed by its stop raises
                    // sleepsCounter once.
                    case SLEEP_MODE_START:
                        SystemEvent.sleepsCounter++;
                        event.addData("markerString", "sleepModeStart");
                        break;

                    case SLEEP_MODE_AUTO_STOP:
                        event.addData("markerString", "sleepModeAutoStop");
                        break;

                    case SLEEP_MODE_STOP:
                        event.addData("markerString", "sleepModeStop");
                        break;

                    case SMART_ALARM_TRIGGER:
                        SystemEvent.smartAlarmsCounter++;
                        event.addData("markerString", "smartAlarmTrigger");
                        break;

                    case SNOOZE_ALARM_TRIGGER:
                        event.addData("markerString", "snoozeAlarmTrigger");
                        break;

                    case TIMED_RECORDING_START:
                        event.addData("markerString", "timedRecordingStart");
                        break;

                    case TIMED_RECORDING_AUTO_STOP:
                        event.addData("markerString", "timedRecordingAutoStop");
                        break;

                    case TIMED_RECORDING_STOP:
                        event.addData("markerString", "timedRecordingStop");
                        break;

                    case DELETE_LAST_RECORDING:
                        event.addData("markerString", "deleteLastRecording");
                        break;

                    case STOP_AND_TRASH_ACTIVE_REC:
                        event.addData("markerString", "stopAndTrashActiveRecording");
                        break;

                    case FULLPOWER_NAP_MODE_START:
                        event.addData("markerString", "napModeStart");
                        break;

                    case FULLPOWER_NAP_MODE_AUTO_STOP:
                        event.addData("markerString", "napModeAutoStop");
                        break;

                    case FULLPOWER_NAP_MODE_STOP:
                        event.addData("markerString", "napModeStop");
                        break;

                    // Naps are counted on the nap alarm trigger rather than on nap-mode start.
                    case FULLPOWER_NAP_ALARM_TRIGGER:
                        SystemEvent.napsCounter++;
                        event.addData("markerString", "napAlarmTrigger");
                        break;

                    case GET_ACTIVE_ALERT:
                        event.addData("markerString", "activeAlert");
                        break;

                    case BATTERY_CHARGE_COMPLETE:
                        event.addData("markerString", "batteryChargeComplete");
                        break;

                    case CALIBRATION_UPDATED:
                        SystemEvent.calibrationsCounter++;
                        event.addData("markerString", "calibrationUpdated");
                        break;

                    case BAND_RESTARTED:
                        SystemEvent.bandRestartedCounter++;
                        event.addData("markerString", "bandRestarted");
                        break;

                    case SINGLE_BUTTON_PRESS:
                        SystemEvent.singlePressesCounter++;
                        event.addData("markerString", "singleButtonPress");
                        break;

                    case DOUBLE_BUTTON_PRESS:
                        SystemEvent.doublePressCounter++;
                        event.addData("markerString", "doubleButtonPress");
                        break;

                    case USB_PLUGGED:
                        SystemEvent.bandPluggedInCounter++;
                        event.addData("markerString", "usbPlugged");
                        break;

                    case USB_UNPLUGGED:
                        SystemEvent.bandUnPluggedCounter++;
                        event.addData("markerString", "usbUnplugged");
                        break;
                }
            }
        }

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandErrorLogsEvent(ABDevice device, int minDate) {

        SystemEvent event = new SystemEvent("android.band.error_log");

        // Fetches error log entries from minDate to now in seconds. For each entry, the numeric
        // code and the enum constant name are added.
        ArrayList<ABErrorLogEvent> errorLogEvents = device.getErrorLogEventsFromTime(minDate, (int) (System.currentTimeMillis() / 1000));
        if (errorLogEvents != null && errorLogEvents.size() > 0) {
            for (ABErrorLogEvent error : errorLogEvents) {
                event.addData("code", error.code.value());
                event.addData("codeString", error.code.name());
            }
        }

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandFaultEvent(int code) {
        SystemEvent.bandFaultsCounter++;//Since we have the band fault we are incrementing the faultCounter here.

        SystemEvent event = new SystemEvent("android.band.fault");

        event.addData("code", code);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandCalibrateEvent(double original_distance, double calibrated_distance, double delta_distance) {
        // delta_distance is stored as passed and is not computed here from the other two values.
        SystemEvent event = new SystemEvent("android.band.calibrate");

        event.addData("original_distance", original_distance);
        event.addData("calibrated_distance", calibrated_distance);
        event.addData("delta_distance", delta_distance);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getSignUpEvent() {
        // The sign-up, sign-in and sign-out events carry only their type and the shared phone and
        // band data.
        SystemEvent event = new SystemEvent("android.app.user.signup");

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getSignInEvent() {
        SystemEvent event = new SystemEvent("android.app.user.signin");

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getSignOutEvent() {
        SystemEvent event = new SystemEvent("android.app.user.signout");

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getPushNotificationsEvent(String type) {

        // The caller supplies the full event type, so no android. prefix is added here.
        SystemEvent event = new SystemEvent(type);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandSmartAlarmSavedEvent(Alarm alarm, boolean enable, boolean needBandSync) {
        // alarm must be non-null; its day mask, start and stop fields and its order are copied as
        // stored on the Alarm.
        SystemEvent event = new SystemEvent("android.band.smartalarm.save");

        event.addData("enable", enable);
        event.addData("dayMask", alarm.dayMask);
        event.addData("startTime", alarm.startTimeMinsPastMidnight);
        event.addData("stopTime", alarm.stopTimeMinsPastMidnight);
        event.addData("index", alarm.alarmOrder);
        event.addData("needBandSync", needBandSync);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandReminderSavedEvent(Alarm alarm, boolean enable, boolean needBandSync) {
        // Same fields as the smart-alarm event, plus reminderType.
        SystemEvent event = new SystemEvent("android.band.reminder.save");

        event.addData("enable", enable);
        event.addData("dayMask", alarm.dayMask);
        event.addData("startTime", alarm.startTimeMinsPastMidnight);
        event.addData("stopTime", alarm.stopTimeMinsPastMidnight);
        event.addData("reminderType", alarm.reminderType);
        event.addData("index", alarm.alarmOrder);
        event.addData("needBandSync", needBandSync);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandIdleAlertSavedEvent(int interval, int startTime, int stopTime) {
        // enable is fixed to true, so this event has no disabled form.
        SystemEvent event = new SystemEvent("android.band.idlealert.save");

        event.addData("enable", true);
        event.addData("interval", interval);
        event.addData("startTime", startTime);
        event.addData("stopTime", stopTime);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandErasedEvent(boolean success) {
        SystemEvent event = new SystemEvent("android.band.erase");

        event.addData("success", success);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getThirdPartyAppAuthorizationEvent(final String providerName) {
        final SystemEvent event = new SystemEvent("android.app.app_gallery.begin_auth");
        event.addData("name", providerName);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static SystemEvent getBandUsageEvent() {
        // Counters are not cleared here; their totals keep growing across events until
        // resetUsageCounters runs.
        SystemEvent event = new SystemEvent("android.band.usage");

        event.addData("singlePresses", singlePressesCounter);
        event.addData("doublePresses", doublePressCounter);
        event.addData("workouts", workoutsCounter);
        event.addData("sleeps", sleepsCounter);
        event.addData("naps", napsCounter);
        event.addData("smartAlarms", smartAlarmsCounter);
        event.addData("idleAlerts", idleAlertsCounter);
        event.addData("pluggedIn", bandPluggedInCounter);
        event.addData("unplugged", bandUnPluggedCounter);
        event.addData("bandRestart", bandRestartedCounter);
        event.addData("calibrated", calibrationsCounter);
        event.addData("bandFaults", bandFaultsCounter);

        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        return event;
    }

    public static void resetUsageCounters() {
        // Zeroes all twelve counters, including workouts and idle alerts, which this class never
        // raises.
        singlePressesCounter = 0;
        doublePressCounter = 0;
        workoutsCounter = 0;
        sleepsCounter = 0;
        napsCounter = 0;
        smartAlarmsCounter = 0;
        idleAlertsCounter = 0;
        bandPluggedInCounter = 0;
        bandUnPluggedCounter = 0;
        bandRestartedCounter = 0;
        calibrationsCounter = 0;
        bandFaultsCounter = 0;
    }

    public static SystemEvent wirelessErrorReportEvent(final JBand band, final ErrorRecord errorRecord) {
        // errorRecord must be non-null, and its time becomes time_started. Its context map is
        // merged after code and name, so a context key of the same name replaces them.
        final SystemEvent event = new SystemEvent("android.band.device_error");
        event.time_started = errorRecord.time;

        event.addData("errorCode", errorRecord.code);
        event.addData("errorName", errorRecord.name());
        event._data.putAll(errorRecord.getContext());

        event.data = Builder.generateJson(event._data);

        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        addLatestFirmwareEvent(band, event);

        return event;
    }

    public static void didStartFirmwareDownload(final FirmwareDescriptor descriptor) {
        // Updates firmwareInfo from the descriptor only when one is given; otherwise the earlier
        // version and URL are reported. The event is saved right away.
        final SystemEvent event = new SystemEvent("android.band.ota.download_started");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        if (descriptor != null) {
            SystemEvent.firmwareInfo.setFirmwareVersion(descriptor.version);
            SystemEvent.firmwareInfo.setImageUrl(descriptor.image_url);
        }

        SystemEvent.firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void didCompleteFirmwareDownload(final FirmwareDescriptor descriptor) {
        // Same flow as didStartFirmwareDownload, under the completion key.
        final SystemEvent event = new SystemEvent("android.band.ota.download_complete");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        if (descriptor != null) {
            SystemEvent.firmwareInfo.setFirmwareVersion(descriptor.version);
            SystemEvent.firmwareInfo.setImageUrl(descriptor.image_url);
        }

        SystemEvent.firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void didFailFirmwareDownload(String aErrorSource) {

        final SystemEvent event = new SystemEvent("android.band.ota.download_failed");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);

        // The download start is overwritten with the failure time in seconds before firmwareInfo
        // is added to this event.
        final long startTime = System.currentTimeMillis() / 1000L;
        SystemEvent.firmwareInfo.setDownloadStart(startTime);
        SystemEvent.firmwareInfo.addToEvent(event);

        event.addData("error_source", aErrorSource);
        event.save();
    }

    public static SystemEvent appCrashed() {

        SystemEvent event = new SystemEvent("android.app.crashlog");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        // pid is this process's ID as reported by the Android Process class.
        event.addData("pid", android.os.Process.myPid());
        return event;
    }

    public static SystemEvent appRestarted() {

        SystemEvent event = new SystemEvent("android.app.restart");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        event.addData("pid", android.os.Process.myPid());
        return event;
    }

    public static CustomEvent appRestartedFabricEvent() {

        // Only builds the Answers event; the caller has to log it.
        final CustomEvent fabricEvent = new CustomEvent("app.restart");
        SystemEvent.phoneInfo.addToFabricEvent(fabricEvent);
        SystemEvent.commonBandInfo.addToFabricEvent(fabricEvent);
        fabricEvent.putCustomAttribute("pid", android.os.Process.myPid());

        return fabricEvent;
    }

    public static SystemEvent appIsStubUpgrade() {

        // Carries the device ID but no band data.
        SystemEvent event = new SystemEvent("android.app.stub_upgrade");
        SystemEvent.phoneInfo.addToEvent(event);
        event.addData("unique_device_id", Utils.getDeviceId());
        return event;
    }

    public static SystemEvent duelDetailEvent(String duelXid) {

        // Built as a page view titled duel.details, so it also updates previousScreenTitle and
        // logs the Crashlytics and Answers page views.
        SystemEvent event = getPageViewEvent("duel.details");
        event.addData("duelXid", duelXid);
        return event;
    }

    public static SystemEvent duelManagementEvent(boolean hasDuelInfo) {

        // Same page-view side effects as duelDetailEvent.
        SystemEvent event = getPageViewEvent("duel.management");
        event.addData("hasDuelInfo", hasDuelInfo);
        return event;
    }

    public static void setFirmwareInfo(JBand band, Firmware firmware) {

        // Does nothing for a null band. A null firmware, or null minimum or latest entries, pass
        // the matching versions as null. The order given to setUp is current, newest, minimum.
        if (band != null) {
            final String currentFirmwareVersion = band.getVersion();

            String minimumFirmwareVersion = null;

            String newestFirmwareVersion = null;

            if (firmware != null) {
                if (firmware.minimum_firmware != null) {
                    minimumFirmwareVersion = firmware.minimum_firmware.version;
                }

                if (firmware.latest_firmware != null) {
                    newestFirmwareVersion = firmware.latest_firmware.version;
                }
            }
            SystemEvent.firmwareInfo.setUp(currentFirmwareVersion, newestFirmwareVersion, minimumFirmwareVersion);
        }
    }

    private static void addLatestFirmwareEvent(JBand band, SystemEvent event) {

        // Maps the band's OTA stage to two 0/1 flags: start or progress means transferring,
        // upgrade start means installing, and any other stage clears both. A null band adds
        // neither key.
        if (band != null) {
            switch (band.getOtaStage()) {
                case OTA_STAGE_START:
                case OTA_STAGE_PROGRESS:
                    event.addData("is_fw_transferring", 1);
                    event.addData("is_fw_installing", 0);
                    break;
                case OTA_UPGRADE_START:
                    event.addData("is_fw_transferring", 0);
                    event.addData("is_fw_installing", 1);
                    break;
                default:
                    event.addData("is_fw_transferring", 0);
                    event.addData("is_fw_installing", 0);
                    break;
            }
        }
    }

    // *********************************************************//
    // ********************* OOBE Events ************************//
    // *********************************************************//

    public static SystemEvent oobeWelcome() {

        // The early onboarding steps add only phone data; the sign-up steps further down also add
        // band data.
        SystemEvent event = new SystemEvent("android.oobe.welcome");
        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeBandSelectBand() {

        SystemEvent event = new SystemEvent("android.oobe.pairing.selectband");
        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSpartaOrOther() {

        SystemEvent event = new SystemEvent("android.oobe.pairing.sparta_or_other");
        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSelectBand(BandManager.BandType bandType) {

        SystemEvent event = new SystemEvent("android.oobe.select_band");
        SystemEvent.phoneInfo.addToEvent(event);
        // band_type is the label of the chosen type, or its upper-cased name when the label is
        // empty.
        event.addData("band_type", getBandTypeForAnalytics(bandType));
        return event;
    }

    public static SystemEvent oobeSelectOtherDevices() {

        SystemEvent event = new SystemEvent("android.oobe.other_devices");
        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSelectAndroidWear() {

        SystemEvent event = new SystemEvent("android.oobe.other_androidwear");
        SystemEvent.phoneInfo.addToEvent(event);
        // Uses the fixed Android_wear type rather than the current band.
        event.addData("band_type", getBandTypeForAnalytics(BandManager.BandType.Android_wear));
        return event;
    }

    public static SystemEvent oobeGoClassic() {

        SystemEvent event = new SystemEvent("android.oobe.goclassic");
        SystemEvent.phoneInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSignUpUserMetrics() {

        SystemEvent event = new SystemEvent("android.oobe.sign_up.user_metrics");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSignUpGoalsExtended() {

        SystemEvent event = new SystemEvent("android.oobe.sign_up.goals.extended");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobePostSignUpPromptWeightGoal() {

        SystemEvent event = new SystemEvent("android.oobe.post_signup.prompt_weight_goal");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static SystemEvent oobeSignUpUsernamePassword() {

        SystemEvent event = new SystemEvent("android.oobe.sign_up.username_password");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        return event;
    }

    public static void oobeSliderViewed(String sliderName) {

        // Saved here, so the caller gets nothing back.
        SystemEvent event = new SystemEvent("android.oobe.slider_view");
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        event.addData("sliderName", sliderName);
        event.save();
    }

    public static void newOdhrReading(int hr, long time, String estimates) {

        SystemEvent odhrReading = new SystemEvent("android.heartrate.newodhrreading");
        SystemEvent.phoneInfo.addToEvent(odhrReading);
        SystemEvent.commonBandInfo.addToEvent(odhrReading);
        odhrReading.addData("hr", hr);
        odhrReading.addData("timestamp", time);
        // estimates is wrapped in brackets as given, e.g. 72,75 becomes [72,75]; its content is
        // not checked.
        odhrReading.addData("estimates", "[" + estimates + "]");
        odhrReading.save();
    }

    public static void getOdhrRequestData(boolean hasHr, int hr, long timeElapsed, long firstEstimateTime, String errorMessage, int statusCode, String responseStringCut) {

        SystemEvent odhrReading = new SystemEvent("android.heart_health.on_demand_request");
        SystemEvent.phoneInfo.addToEvent(odhrReading);
        SystemEvent.commonBandInfo.addToEvent(odhrReading);
        // errorMessage goes under type. error is added only for a non-zero status code, and hr
        // with successSeconds only when hasHr is true.
        odhrReading.addData("firstEstimateSeconds", firstEstimateTime);
        odhrReading.addData("type", errorMessage);
        if (statusCode != 0) {
            odhrReading.addData("error", statusCode);
        }
        odhrReading.addData("history", responseStringCut);
        if (hasHr) {
            odhrReading.addData("hr", hr);
            odhrReading.addData("successSeconds", timeElapsed);
        }
        odhrReading.save();
    }

    public static void getOdhrCancelData(boolean isCancelSuccess, long timeElapsed) {

        SystemEvent odhrCancel = new SystemEvent("android.heart_health.odhr_cancel_call");
        SystemEvent.phoneInfo.addToEvent(odhrCancel);
        SystemEvent.commonBandInfo.addToEvent(odhrCancel);
        // Records how long the cancel took and whether it succeeded, then saves.
        odhrCancel.addData("cancelSeconds", timeElapsed);
        odhrCancel.addData("successfulCancelRequest", isCancelSuccess);
        odhrCancel.save();
    }

    public static void duelSharedClicked() {

        SystemEvent duel = new SystemEvent("android.duel.share_tapped");
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        duel.save();
    }

    public static void userEventSharedClicked(final String eventType, final String eventXid) {
        SystemEvent duel = new SystemEvent("android.social.share_tapped");
        duel.addData("event_type", eventType);
        duel.addData("event_xid", eventXid);
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        duel.save();
    }

    public static void duelEmailContactInvited(String email) {

        SystemEvent duel = new SystemEvent("android.duel.invited");
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        duel.addData("emailAddress", email);
        duel.save();
    }

    public static void duelInviteClicked() {

        SystemEvent duel = new SystemEvent("android.duel.invite_tapped");
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        duel.save();
    }

    public static void duelStartFromInvite(String opponentUserXid) {

        // Unlike the other duel events, the two invite-start events also carry firmwareInfo.
        SystemEvent duel = new SystemEvent("android.duel.invite.start");
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        SystemEvent.firmwareInfo.addToEvent(duel);
        duel.addData("opponent_user_xid", opponentUserXid);
        duel.save();
    }

    public static void duelStartFromFriendsScreen(String opponentUserXid) {

        SystemEvent duel = new SystemEvent("android.duel.invite.friends_screen");
        SystemEvent.phoneInfo.addToEvent(duel);
        SystemEvent.commonBandInfo.addToEvent(duel);
        SystemEvent.firmwareInfo.addToEvent(duel);
        duel.addData("opponent_user_xid", opponentUserXid);
        duel.save();
    }

    public static void homeTabDwellEvent(String filter, float dwellTime) {

        // Home tab events carry only their own fields, with no phone or band data.
        SystemEvent homeEvent = new SystemEvent("android.moments.home.filter.dwell");
        homeEvent.addData("filter", filter);
        homeEvent.addData("dwell_time", dwellTime);
        homeEvent.save();

    }

    public static void homeTabAddFriendsEvent() {


        SystemEvent addFriends = new SystemEvent("android.moments.home.add_friends_tapped");
        addFriends.save();

    }

    public static void sleepArrowEventing(long limboStarted, long limboEnded, String disposition) {

        SystemEvent limboEvent = new SystemEvent("android.sleeparrow.limbo");
        SystemEvent.phoneInfo.addToEvent(limboEvent);
        SystemEvent.commonBandInfo.addToEvent(limboEvent);
        limboEvent.addData("limboStarted", limboStarted);
        limboEvent.addData("limboEnded", limboEnded);
        limboEvent.addData("disposition", disposition);
        limboEvent.save();

    }

    public static void bandGap(long lastStepTime, long curStepTime) {

        SystemEvent eventBandGap = new SystemEvent("android.band.gap");
        SystemEvent.phoneInfo.addToEvent(eventBandGap);
        SystemEvent.commonBandInfo.addToEvent(eventBandGap);
        SystemEvent.firmwareInfo.addToEvent(eventBandGap);
        // Both step times are divided by 1000, so millisecond inputs are stored as seconds, e.g.
        // 1700000000000 becomes 1700000000.
        eventBandGap.addData("lastTickDate", lastStepTime / 1000);
        eventBandGap.addData("currentTickDate", curStepTime / 1000);
        eventBandGap.save();

    }

    public static void contactEmailInvited(String email) {

        SystemEvent contactInvited = new SystemEvent("android.contact.email.invited");
        SystemEvent.phoneInfo.addToEvent(contactInvited);
        SystemEvent.commonBandInfo.addToEvent(contactInvited);
        contactInvited.addData("emailAddress", email);
        contactInvited.save();

    }

    public static void moveStreakDisplay(final String pledgeXid) {

        SystemEvent moveStreakDisplay = new SystemEvent("android.move.streak.display");
        // xid is added only when the pledge ID is non-null.
        if (pledgeXid != null) {
            moveStreakDisplay.addData("xid", pledgeXid);
        }
        moveStreakDisplay.save();
    }

    public static void overlayShown(final String overlayType) {
        SystemEvent overlay = new SystemEvent("android.overlay.shown");
        if (overlayType != null) {
            // The overlay type is stored under the xid key.
            overlay.addData("xid", overlayType);
        }
        overlay.save();
    }

    // Advertising Attribution Campaign Tracking
    public static void campaignEvent(final String ut_source, final String ut_medium, final String ut_term, final String ut_content, final String ut_campaign) {
        SystemEvent event = new SystemEvent("android.app.campaign");
        // The flag turns true when any parameter is non-empty, and the event is saved only then;
        // isEmpty treats null and the empty string alike. For example, only a source of ads gives
        // an event with utm_source alone, and all five empty saves nothing.
        boolean isUtmParseCameWithEvent = false;

        // Common information
        SystemEvent.phoneInfo.addToEvent(event);

        // Variable analytics tracking properties
        if (!TextUtils.isEmpty(ut_source)) {
            event.addData("utm_source", ut_source);
            isUtmParseCameWithEvent = true;
        }
        if (!TextUtils.isEmpty(ut_medium)) {
            event.addData("utm_medium", ut_medium);
            isUtmParseCameWithEvent = true;
        }
        if (!TextUtils.isEmpty(ut_term)) {
            event.addData("utm_term", ut_term);
            isUtmParseCameWithEvent = true;
        }
        if (!TextUtils.isEmpty(ut_content)) {
            event.addData("utm_content", ut_content);
            isUtmParseCameWithEvent = true;
        }
        if (!TextUtils.isEmpty(ut_campaign)) {
            event.addData("utm_campaign", ut_campaign);
            isUtmParseCameWithEvent = true;
        }
        if (isUtmParseCameWithEvent)
            event.save();
    }

    public static void navigateWebURLEvent(String source, String url) {
        SystemEvent event = new SystemEvent("android.navigation.user_tapped_url");
        event.addData("referrer ", source);
        event.addData("url ", url);
        event.addData("time_started ", System.currentTimeMillis() / 1000);
        SystemEvent.phoneInfo.addToEvent(event);
        SystemEvent.commonBandInfo.addToEvent(event);
        event.save();
    }

    public static void scChevronHighlightExpEvent(boolean isHighlighted) {
        SystemEvent event = new SystemEvent("android.smart_coach.experiment.chevron_highlight");
        // test_side is the experiment name plus _treatment or _control, e.g.
        // up_experiment_chevron_highlight_treatment when highlighted.
        StringBuilder sbTestSide = new StringBuilder("up_experiment_chevron_highlight");
        if (isHighlighted) {
            sbTestSide.append("_treatment");
        } else {
            sbTestSide.append("_control");
        }
        event.addData("test_side", sbTestSide.toString());
        event.save();
    }

    public static void bandConnectionTrouble(String traceStringBuffer) {
        SystemEvent eventBandConnectionTrouble = new SystemEvent("android.sparta.connectionevent");
        SystemEvent.phoneInfo.addToEvent(eventBandConnectionTrouble);
        SystemEvent.commonBandInfo.addToEvent(eventBandConnectionTrouble);
        // The whole trace string is stored under events.
        eventBandConnectionTrouble.addData("events", traceStringBuffer);
        eventBandConnectionTrouble.save();
    }

    public static void scSleepReframingExpEvent(long countdownTimeDisplay, long countdownTimeDismissed, int overlayStateType) {
        SystemEvent event = new SystemEvent("android.smart_coach.experiment.sleep_reframing");
        event.addData("countdown_time_display", countdownTimeDisplay);
        event.addData("countdown_time_dismissed", countdownTimeDismissed);
        event.addData("overlay_state_type", overlayStateType);
        event.save();
    }

    // water experiment
    public static void scWaterPledgeEligibilityEvent(String testSide) {
        SystemEvent event = new SystemEvent("android.pledges.sky_popup_water_eligible");
        event.addData("test_side", testSide);
        event.save();
    }

    public static void scWaterPledgeDisplayEvent(String testSide, int pledge_goal, int pledge_progress) {
        SystemEvent event = new SystemEvent("android.pledges.sky_popup_water_display");
        event.addData("test_side", testSide);
        // The display and dismiss events add their own timestamp entry in seconds.
        event.addData("timestamp", System.currentTimeMillis() / 1000);
        event.addData("pledge_goal", pledge_goal);
        event.addData("pledge_progress", pledge_progress);
        event.save();
    }

    public static void scWaterPledgeDismissEvent(String testSide, int pledge_goal, int pledge_progress) {
        SystemEvent event = new SystemEvent("android.pledges.sky_popup_water_dismiss");
        event.addData("test_side", testSide);
        event.addData("timestamp", System.currentTimeMillis() / 1000);
        event.addData("pledge_goal", pledge_goal);
        event.addData("pledge_progress", pledge_progress);
        event.save();
    }

    // by Fabric monitoring
    public static void pageViewFabricEvent(String titlePage) {
        // A null title skips the Answers event; otherwise it is logged immediately with phone
        // data.
        if (titlePage != null) {
            final CustomEvent fabricEvent = new CustomEvent("app.page_view");
            fabricEvent.putCustomAttribute("title", titlePage);
            SystemEvent.phoneInfo.addToFabricEvent(fabricEvent);
            Answers.getInstance().logCustom(fabricEvent);
        }
    }

    public static void insightDisplayedFabricEvent(Score.InsightItem item) {
        // A null item skips logging; otherwise only the category is sent.
        if (item != null) {
            final CustomEvent fabricEvent = new CustomEvent("insights.display");
            fabricEvent.putCustomAttribute("category", item.category);
            SystemEvent.phoneInfo.addToFabricEvent(fabricEvent);
            Answers.getInstance().logCustom(fabricEvent);
        }
    }

    // FOOD LOGGING
    public static void floatingButtonExpandEvent() {
        // The food-logging events carry no phone or band data.
        SystemEvent event = new SystemEvent("android.manual_capture.open_tapped");
        event.save();
    }

    public static void floatingButtonActionEvent(String dataLogType) {
        SystemEvent event = new SystemEvent("android.manual_capture.log_tapped");
        event.addData("data_log_type", dataLogType);
        event.save();
    }

    private static SystemEvent getNonWaterMealTypeEvent(String event_key, String mealType, String portionSize, String veggieSize, boolean hasPhoto) {
        // Null meal, portion or veggie values are left out of the event, while photo_taken is
        // always present.
        SystemEvent event = new SystemEvent(event_key);
        if (mealType != null) {
            event.addData("meal_type", mealType);
        }
        if (portionSize != null) {
            event.addData("portion_size", portionSize);
        }
        if (veggieSize != null) {
            event.addData("veggie_size", veggieSize);
        }
        event.addData("photo_taken", hasPhoto);
        return event;
    }

    public static SystemEvent getWaterMealTypeEvent(String event_key, int glassCount, boolean useKeyboard, boolean tappedSelectContainer) {
        // Each food action key is shared by the meal and water overloads, which are told apart by
        // their fields, e.g. glass_count appears only on water entries.
        SystemEvent event = new SystemEvent(event_key);
        event.addData("glass_count", glassCount);
        event.addData("plus_minus_tapped", useKeyboard);
        event.addData("containers_tapped", tappedSelectContainer);
        return event;
    }

    public static void logLightWeightFoodEvent(String mealType, String portionSize, String veggieSize, boolean hasPhoto) {
        SystemEvent event = getNonWaterMealTypeEvent("android.dishdash.meal_log", mealType, portionSize, veggieSize, hasPhoto);
        event.save();
    }

    public static void logLightWeightFoodEvent(int glassCount, boolean useKeyboard, boolean tappedSelectContainer) {
        SystemEvent event = getWaterMealTypeEvent("android.dishdash.meal_log", glassCount, useKeyboard, tappedSelectContainer);
        event.save();
    }

    public static void lightWeightFoodExitEvent(String mealType, String portionSize, String veggieSize, boolean hasPhoto) {
        SystemEvent event = getNonWaterMealTypeEvent("android.dishdash.exit_log", mealType, portionSize, veggieSize, hasPhoto);
        event.save();
    }

    public static void lightWeightFoodExitEvent(int glassCount, boolean useKeyboard, boolean tappedSelectContainer) {
        SystemEvent event = getWaterMealTypeEvent("android.dishdash.exit_log", glassCount, useKeyboard, tappedSelectContainer);
        event.save();
    }

    public static void advancedFoodLoggingEvent(String mealType, String portionSize, String veggieSize, boolean hasPhoto) {
        SystemEvent event = getNonWaterMealTypeEvent("android.dishdash.advanced_log", mealType, portionSize, veggieSize, hasPhoto);
        event.save();
    }

    public static void advancedFoodLoggingEvent(int glassCount, boolean useKeyboard, boolean tappedSelectContainer) {
        SystemEvent event = getWaterMealTypeEvent("android.dishdash.advanced_log", glassCount, useKeyboard, tappedSelectContainer);
        event.save();
    }

    public static void pledgePageViewEvent(String titlePage, Pledge pledge) {
        // Goes through getPageViewEvent, so it updates previousScreenTitle and logs Crashlytics
        // and Answers views. Pledge fields are added only for a non-null pledge, and then the
        // event is saved.
        SystemEvent pledgePageView = getPageViewEvent(titlePage);
        if (pledge != null) {
            pledgePageView.addData("pledge_type", pledge.type);
            pledgePageView.addData("goal", pledge.goal);
            pledgePageView.addData("value", pledge.value);
            pledgePageView.addData("date", pledge.date);
            pledgePageView.addData("status", pledge.status);
            pledgePageView.addData("category", pledge.category);
            pledgePageView.addData("content_key", pledge.content_key);
        }
        pledgePageView.save();
    }

    public static void caloriePledgeAddMealEvent() {
        SystemEvent event = new SystemEvent("android.pledges.detail_add_pressed");
        event.save();
    }
}
