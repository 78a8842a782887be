package com.pridarix.framework.wearlink;

/**
 * Defines the paths used within the data link.
 *
 */
public class DataPath {

    /** Data paths for ping and pong messaging */
    public static final String PING_PATH = "/WEAR/PING";
    public static final String PONG_PATH = "/WEAR/PONG";

    /** Data path for wearable settings */
    public static final String SETTINGS_PATH = "/settings";
    /**
     * This has the same value as SETTINGS_PATH. A receiver registered on either path replaces one
     * on the other in DataLinkManager's path map.
     */
    public static final String SETTINGS_ALT_PATH = "/settings";

    /** Data path for getting wearable information like imei and connection info */
    public static final String WEARABLE_INFO_REQUEST_PATH = "/WEAR/wearableInfoRequest";

    /** Data path for prompting the wearable to launch the wearable app */
    public static final String LAUNCH_REQUEST_PATH = "/WEAR/launchRequest";

    /** Data path for wearable info */
    public static final String WEARABLE_INFO_PATH = "/WEAR/WEARABLE_INFO";

    /** Data path that indicates to wearable that the app is in the foreground */
    public static final String FOREGROUND_PATH = "/FOREGROUND";

    /** Data path for meta data */
    public static final String META_DATA_PATH = "/META_DATA";

    /** Data path for step counts */
    public static final String STEPS_PATH = "/STEPS";
}
