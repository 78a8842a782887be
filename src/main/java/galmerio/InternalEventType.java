/*
 * Event kinds posted through EventBus.post or postWithPayload and handed to each MessageHandler's
 * handle method.
 */
package galmerio;

/**
 * Types of event raised internally.
 */
public enum InternalEventType {
    TIMED_RECORDING_CALIBRATED,
    USER_RESET_CALIBRATION,
    APP_IN_FOREGROUND,
    APP_IN_BACKGROUND,
    IN_PROGRESS_RECORDING_START,
    IN_PROGRESS_RECORDING_STOP,
    GLOBAL_CONFIG_CHANGE,
    TERMINATING,
    TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED
}
