/*
 * Sends custom analytics events through Crashlytics Answers: a disconnect reason, sent under the
 * "AppCONNECT" event as the enum constant's name, and several connection-timeout and
 * pedometer-failure events. Those events carry the phone's manufacturer, model and device strings.
 * All methods are static and keep no state.
 */
package com.pridarix.ble.common;

import android.os.Build;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class FabricLog {

    /**
     * Each constant's name() is the value sent, so renaming a constant changes the recorded data.
     */
    public enum DisconnectReason {
        NONE,

        GATT_DISCONNECTED_NULL_GATT,
        GATT_CALLBACK_STATUS_FAILED,
        GATT_DISCONNECTED_CONNECT_TIMEOUT,

        LESCAN_CALLBACK_DEVICE_CHANGED,

        FORGET_ALL_DEVICES,

        RESET,

        ENABLE_INDICATION_WRITE_DSC_FAILED,
        ENABLE_NOTIFICATION_WRITE_DSC_FAILED,
        READ_FAILED,
        WRITE_FAILED,

        AUTHENTICATE_NULL_KEYREQ,
        AUTHENTICATE_NOT_SUCCESS,
        CHALLENGE_NOT_SUCCESS,

        SWITCH_TO_FAST_CONNECTION,
        KEY_EXCHANGE_TIMEOUT,

        PROTOCOL_VER_REQ_FAILED,
        WRONG_PROTOCOL_VER,
        NOTIFICATION_PROTOCOL_VER_MISMATCH,
        SECURE_CHANNEL_REQ_FAILED,
        OTA_FW_INFO_REQ_FAILED,

        OTA_IO_EXCEPTION_1,
        OTA_IO_EXCEPTION_2,
        OTA_SET_FW_INFO_1,
        OTA_SET_FW_INFO_2,
        OTA_GET_PROGRESS,
        OTA_ERASE_FW,
        OTA_PAUSE_TIMEOUT,
        OTA_WRITE_TIMEOUT,

        FW_UPDATE_START,

        UNPAIR,
        STREAM_DISABLED_CONNECTION_TIMEOUT,
        PAIR_TIMEOUT,

        RELEASE_DEVICE,

        GATT_CONN_TIMEOUT,
        GATT_CONN_TERMINATE_PEER_USER,
        GATT_CONN_TERMINATE_LOCAL_HOST,
        GATT_ERROR,
    }

    public static void logDisconnect(DisconnectReason reason) {
        // Null and NONE are skipped, so callers can pass a reason unconditionally.
        if (reason != null && reason != DisconnectReason.NONE) {
            CustomEvent event = new CustomEvent("AppCONNECT");
            event.putCustomAttribute("Disconnect", reason.name());
            Answers.getInstance().logCustom(event);
        }
    }


    public static void logGattConnectTimeout() {
        // Joins the three Build strings with spaces, e.g. manufacturer, model and device name as
        // one attribute.
        String model = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
        CustomEvent event = new CustomEvent("GattConnectTimeout");
        event.putCustomAttribute("Model", model);
        Answers.getInstance().logCustom(event);
    }

    public static void logGattConnect15() {
        String model = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
        CustomEvent event = new CustomEvent("GattConnect15");
        event.putCustomAttribute("Model", model);
        Answers.getInstance().logCustom(event);
    }

    public static void logAppConnectTimeout() {
        String model = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
        CustomEvent event = new CustomEvent("AppConnectTimeout");
        event.putCustomAttribute("Model", model);
        Answers.getInstance().logCustom(event);
    }

    public static void logMotionPedometerException(Exception e) {
        String model = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
        CustomEvent event = new CustomEvent("MotionPedometer");
        event.putCustomAttribute("Model", model);
        // Sends the whole stack trace text as an attribute value.
        event.putCustomAttribute("Exception", Log.getStackTraceString(e));
        Answers.getInstance().logCustom(event);
    }
}
