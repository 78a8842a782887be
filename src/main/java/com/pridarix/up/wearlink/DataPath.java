/*
 * Constant paths, each starting with a slash, used as keys for data and messages; DataLinkManager
 * dispatches by matching such a path against a receiver's getPath.
 */
package com.pridarix.up.wearlink;

public class DataPath {
    public static final String ECHO_PATH = "/echo";
    public static final String PING_PATH = "/PING";
    public static final String STEPS_PATH = "/STEPS";
    public static final String SETTINGS_PATH = "/settings";
    public static final String META_DATA_PATH = "/META_DATA";
    public static final String WEARABLE_INFO_REQUEST_PATH = "/wearableInfoRequest";
    public static final String LAUNCH_REQUEST_PATH = "/launchRequest";
    public static final String WEARABLE_INFO_PATH = "/WEARABLE_INFO";

}
