/*
 * Defines the shared constants and small data holders for talking to a band: many enums that each
 * pair a constant with a fixed int code, plus plain classes for ranges, dates, live step data,
 * locations and sleep and activity rollups. Every enum implements ValueCarrier by returning its
 * code from value(), and turns an int back into a constant through fromValue. fromValue fills a
 * per-enum cachedValues array from values() on its first call and passes that array to
 * ValueLookup.findByValue. ABResult also translates a ResultCode, falling back to INTERNAL_ERROR
 * when the code has no constant. The two rollup classes print their fields through the shared
 * formatDate helper.
 */
package com.telnonex.activeband;

import com.telnonex.support.Logger;
import com.telnonex.synchromesh.ResultCode;

import galmerio.ValueCarrier;
import galmerio.ValueLookup;

import java.text.SimpleDateFormat;

/**
 * Serves only as a namespace: every nested type is either declared static or is an enum (nested
 * enums are implicitly static), so none of them needs an ABDefs instance.
 */
public class ABDefs {

	private static final Logger log = Logger.forClass(ABDefs.class);
	private static SimpleDateFormat dateFormat = null;

	/**
	 * Mutable pair of public ints; a newly constructed ABRange has location 0 and length 0,
	 * because Java zero-fills int fields.
	 */
	public static class ABRange {

				/**
				 * Static constant shared by the class, not a per-object default, so a new ABRange
				 * does not start with location set to this value; callers must assign it
				 * explicitly to mark "not found".
				 */
				public static final int ABNotFound = Integer.MAX_VALUE; // 2147483647
				public int location;
				public int length;

	}

	/**
	 * Codes start at 1, so fromValue(0) matches no constant. cachedValues is filled on the first
	 * fromValue call and reused afterwards, because values() builds a fresh array on every call.
	 * The check-then-assign is not synchronized, so two first calls at once may each store a new
	 * array; both arrays list the same constants in declaration order.
	 */
	public enum ABButtonPressType implements ValueCarrier {	 PRESS_SINGLE (1),  	 PRESS_DOUBLE (2);	 private static ABButtonPressType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABButtonPressType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABButtonPressType enum having a particular value	  * @param code	  * @return the found ABButtonPressType, else null	  */	 public static ABButtonPressType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABButtonPressType.values(); }	   return (ABButtonPressType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Uses the same lazy lookup as ABButtonPressType; codes run from 0 to 2 with no gaps, so any
	 * int outside 0..2 finds no constant.
	 */
	public enum ABAlarmDismissedCode implements ValueCarrier {	 BY_USER (0),  	 BY_USER_WITH_SNOOZE (1),  	 BY_TIMEOUT (2);	 private static ABAlarmDismissedCode[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABAlarmDismissedCode(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABAlarmDismissedCode enum having a particular value	  * @param code	  * @return the found ABAlarmDismissedCode, else null	  */	 public static ABAlarmDismissedCode fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABAlarmDismissedCode.values(); }	   return (ABAlarmDismissedCode) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes are not contiguous: 3, 6 and 7 have no constant, so fromValue(3) finds nothing even
	 * though it lies between USB (2) and WIRELESS (4). getDeviceTypeCode is just another name for
	 * value().
	 */
	public enum ABDeviceType implements ValueCarrier {	 WIRED (0),  	 UNDEFINED (1),  	 USB (2),  	 WIRELESS (4),  	 LOCAL (5),  	 STATION (8),  	 WATCH (9);	 private static ABDeviceType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABDeviceType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }	 public int getDeviceTypeCode() {	   return value();	 }    /**	  * finds an ABDeviceType enum having a particular value	  * @param code	  * @return the found ABDeviceType, else null	  */	 public static ABDeviceType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABDeviceType.values(); }	   return (ABDeviceType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes run from 0 (STATE_UNKNOWN) to 4 (READY) with no gaps; getDeviceFinderStateCode returns
	 * the same number as value().
	 */
	public enum ABDeviceFinderState implements ValueCarrier {	 STATE_UNKNOWN (0),  	 UNSUPPORTED (1),  	 POWERED_OFF (2),  	 NOT_AUTHORIZED (3),  	 READY (4);	 private static ABDeviceFinderState[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABDeviceFinderState(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }	 public int getDeviceFinderStateCode() {	   return value();	 }    /**	  * finds an ABDeviceFinderState enum having a particular value	  * @param code	  * @return the found ABDeviceFinderState, else null	  */	 public static ABDeviceFinderState fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABDeviceFinderState.values(); }	   return (ABDeviceFinderState) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * The *_INT fields repeat each constant's code as a compile-time int, which int switch labels
	 * need and enum constants cannot provide. They, MAX and MAX_INT are kept in step with the
	 * constants only by hand: adding a member with code 4 would leave MAX at DISTANCE and MAX_INT
	 * at 3 unless both were edited. There is no UNDEF constant for a matching UNDEF_INT mismatch;
	 * UNDEF_INT equals UNDEF's code 0.
	 */
	public enum ABGoalType implements ValueCarrier { 	 UNDEF (0),  	 STEPS (1),  	 CALORIES (2),  	 DISTANCE (3);	 public static final int STEPS_INT = 1;	 public static final int CALORIES_INT = 2;	 public static final int DISTANCE_INT = 3;	 public static final ABGoalType MAX = ABGoalType.DISTANCE;	 public static final int MAX_INT = 3;	 public static final int UNDEF_INT = 0;   	 private static ABGoalType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABGoalType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }	 public int getGoalCode() {	   return value();	 }    /**	  * finds an ABGoalType enum having a particular value	  * @param code	  * @return the found ABGoalType, else null	  */	 public static ABGoalType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABGoalType.values(); }	   return (ABGoalType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Declares the same four names and codes as ABGoalType but as a separate type, so an
	 * ABGoalType cannot be passed where an ABAlertType is expected; only the ints match, e.g. both
	 * STEPS constants carry 1.
	 */
	public enum ABAlertType implements ValueCarrier { 	 UNDEF (0),  	 STEPS (1),  	 CALORIES (2),  	 DISTANCE (3);	 public static final int STEPS_INT = 1;	 public static final int CALORIES_INT = 2;	 public static final int DISTANCE_INT = 3;	 public static final ABAlertType MAX = ABAlertType.DISTANCE;	 public static final int MAX_INT = 3;	 public static final int UNDEF_INT = 0;   	 private static ABAlertType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABAlertType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }	 public int getAlertCode() {	   return value();	 }    /**	  * finds an ABAlertType enum having a particular value	  * @param code	  * @return the found ABAlertType, else null	  */	 public static ABAlertType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABAlertType.values(); }	   return (ABAlertType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * As with ABGoalType, MAX (DEEP) and MAX_INT (3) are maintained by hand and must change if a
	 * higher sleep code is added; getSleepCode returns value().
	 */
	public enum ABSleepType implements ValueCarrier { 	 UNDEF (0),  	 AWAKE (1),  	 LIGHT (2),  	 DEEP (3);	 public static final int  AWAKE_INT  = 1;	 public static final int  LIGHT_INT  = 2;	 public static final int  DEEP_INT   = 3;   	 public static final ABSleepType MAX    = ABSleepType.DEEP;	 public static final int  MAX_INT    = 3;       public static final int  UNDEF_INT  = 0;       	 private static ABSleepType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABSleepType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    public int getSleepCode() {      return value();    }	 /**	  * finds an ABSleepType enum having a particular value	  * @param code	  * @return the found ABSleepType, else null	  */	 public static ABSleepType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABSleepType.values(); }	   return (ABSleepType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * NO_INT, YES_INT and ONLY_INT mirror the codes 0, 1 and 2 for use where a constant int is
	 * required; getNapInclusionCode returns value().
	 */
	public enum ABNapInclusionType implements ValueCarrier { 	 NO (0),  	 YES (1),  	 ONLY (2);	 public static final int  NO_INT   = 0;	 public static final int  YES_INT  = 1;	 public static final int  ONLY_INT = 2;   	 private static ABNapInclusionType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABNapInclusionType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    public int getNapInclusionCode() {      return value();    }	 /**	  * finds an ABNapInclusionType enum having a particular value	  * @param code	  * @return the found ABNapInclusionType, else null	  */	 public static ABNapInclusionType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABNapInclusionType.values(); }	   return (ABNapInclusionType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Each *_INT field equals the code of the constant with the same prefix, from UNDEFINED_INT 0
	 * to SYNC_TIME_INT 5; getSortCode returns value().
	 */
	public enum ABDeviceSortType implements ValueCarrier { 	 UNDEFINED (0),  	 CREATE_TIME (1),  	 PRIORITY (2),  	 NAME (3),  	 SERIAL (4),  	 SYNC_TIME (5);	 public static final int UNDEFINED_INT    = 0;	 public static final int CREATE_TIME_INT  = 1;	 public static final int PRIORITY_INT     = 2;	 public static final int NAME_INT         = 3;	 public static final int SERIAL_INT       = 4;	 public static final int SYNC_TIME_INT    = 5;       	 private static ABDeviceSortType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABDeviceSortType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    public int getSortCode() {      return value();    }	 /**	  * finds an ABDeviceSortType enum having a particular value	  * @param code	  * @return the found ABDeviceSortType, else null	  */	 public static ABDeviceSortType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABDeviceSortType.values(); }	   return (ABDeviceSortType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes 0 to 2 with matching *_INT fields; getModeCode returns value(), so
	 * fromValue(getModeCode()) returns the same constant.
	 */
	public enum ABTimeMode implements ValueCarrier { 	 UTC (0),  	 BAND_LOCAL (1),  	 HOST_LOCAL (2);	 public static final int  UTC_INT        = 0;	 public static final int  BAND_LOCAL_INT = 1;	 public static final int  HOST_LOCAL_INT = 2;   	 private static ABTimeMode[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABTimeMode(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    public int getModeCode() {      return value();    }	 /**	  * finds an ABTimeMode enum having a particular value	  * @param code	  * @return the found ABTimeMode, else null	  */	 public static ABTimeMode fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABTimeMode.values(); }	   return (ABTimeMode) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes start at 1 with no constant for 0, so fromValue(0) finds nothing; each *_INT field
	 * repeats one constant's code, and getSelectorCode returns value().
	 */
	public enum ABSingleDatumSelector implements ValueCarrier { 	 TOTAL_WORKOUT_DISTANCE_M (1),  	 FARTHEST_WORKOUT_DISTANCE_M (2),  	 TOTAL_STEPS_IN_WORKOUTS (3),  	 TOTAL_TIME_IN_WORKOUTS_SECS (4);	 public static final int  TOTAL_WORKOUT_DISTANCE_M_INT    = 1;	 public static final int  FARTHEST_WORKOUT_DISTANCE_M_INT = 2;	 public static final int  TOTAL_STEPS_IN_WORKOUTS_INT     = 3;	 public static final int  TOTAL_TIME_IN_WORKOUTS_SECS_INT = 4;       	 private static ABSingleDatumSelector[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABSingleDatumSelector(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    public int getSelectorCode() {      return value();    }	 /**	  * finds an ABSingleDatumSelector enum having a particular value	  * @param code	  * @return the found ABSingleDatumSelector, else null	  */	 public static ABSingleDatumSelector fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABSingleDatumSelector.values(); }	   return (ABSingleDatumSelector) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Constants are listed from 200 down to -559 rather than in code order, so the cachedValues
	 * array filled by fromValue follows this order too. Codes are sparse: -11, -13, -17 to -24,
	 * -26 and others have no constant. HW_VER_DIFFER, VALIDATE_FAIL and ACTIVATE_FAIL have no
	 * *_INT counterpart below.
	 */
	public enum ABResult implements ValueCarrier {    SYNC_THREAD_EXCEPTION (200),
        VOLUME_OVERRIDE (150),
    /** user should unplug the device and then retry the operation */
        REPLUG_DEVICE (104),
        BAD_CHAN_ID (103),

    BAD_CHAN_PROTOCOL (102),
    /** Volume level on device is too low */
    LOW_AUDIO (101),
        NOAUDIO (100),
    /** No error */
    OK (0),
    /** General failure */
    GENERAL_ERROR (-1),
    /** Operation cancelled */
    CANCEL (-2),
    /** Time-out waiting for a response or connection */
    TIMEOUT (-3),
    IOERR (-4),
    INTERRUPT (-5),
    /** Invalid parameter passed to function */
    PARAM_ERR (-6),
    UN_INIT_ERR (-7),
    /** Not enough memory to perform operation */
    NOMEM (-8),
    CHAN_OPEN_FAIL (-9),
    /** Attempt to read a file that cannot be found */
    FILE_NOT_FOUND (-10),
    /** Resource or data requested was not found */
    NOT_FOUND (-12),
    /** Error was encountered attempting to use a resource that is locked */
    BUSY_ERROR (-14),
    /** The operation failed due to some internal error */
    INTERNAL_ERROR (-15),
    /** No band could be found */
    NO_BANDS_FOUND (-16),

    /** The hardware version differs */
    HW_VER_DIFFER (-25),
    TEST_FAILED (-27),
    OVERLAPPING (-28),
    NO_DATA (-29),
    /** attempt to use an unsupported device */
    UNSUPPORTED_DEVICE (-30),
    /** device did not acknowledge a command */
    NAK (-100),

    /** a host time is somehow bogus */
    BAD_HOST_TIME (-105),
    /** Incorrect communication handling from device, protocol handling or specifications */
    BAD_PROTOCOL (-200),
    /** Communications with device lost mid process */
    LOST_COMM (-201),
        NOCOMM (-202),

        DB_ERROR (-203),

        /** validation failed */
                VALIDATE_FAIL (-558),
        /** failed to activate */
                ACTIVATE_FAIL (-559),

    /**
     * Ends the constant list; the semicolon is needed because fields and methods follow, and the
     * trailing comma on the line before it is allowed by Java.
     */
    ;

    /**
     * Simple forwarding call to {@link #getResultForValue(int value)}
     * @param error
     * @return the result, internal error if no result is found
     */
    public static ABResult getResultForError(ResultCode error) {
      // Looks up the ResultCode's numeric code among the constants; error must not be null, since
      // getCode() is called on it directly and would throw NullPointerException.
      ABResult result = getResultForValue(error.getCode());
      // A code with no constant, for example -11, comes back from getResultForValue as null, and
      // this branch turns it into INTERNAL_ERROR, so callers of this method never receive null.
      if (result == null) {
        return INTERNAL_ERROR;
      }
      return result;
    }

    /**
     * Returns the same number as value(); for example OK gives 0 and NAK gives -100.
     */
    public int getResultCode() {
        return value();
    }


    /**
     * Compile-time int copies of the constants' codes, usable as int switch labels; each must
     * equal its constant's code, e.g. NOAUDIO_INT 100 matches NOAUDIO (100), and nothing checks
     * this automatically.
     */
    public static final int
            NOAUDIO_INT =                100,
            LOW_AUDIO_INT =              101,
            BAD_CHAN_PROTOCOL_INT =      102,
            BAD_CHAN_ID_INT =            103,
            REPLUG_DEVICE_INT =          104,
            VOLUME_OVERRIDE_INT =        150,

            /**
             * Zero is the only non-error code; positive copies above cover the 100 to 150 group
             * and negative ones below cover the error codes.
             */
            OK_INT =                     0,
            GENERAL_ERROR_INT =         -1,
            CANCEL_INT =                -2,
            TIMEOUT_INT =               -3,
            IOERR_INT =                 -4,
            INTERRUPT_INT =             -5,
            PARAM_ERR_INT =             -6,
            UN_INIT_ERR_INT =           -7,
            NOMEM_INT =                 -8,
            CHAN_OPEN_FAIL_INT =        -9,
            FILE_NOT_FOUND_INT =       -10,
            NOT_FOUND_INT =            -12,
            BUSY_ERROR_INT =           -14,
            INTERNAL_ERROR_INT =       -15,
            NO_BANDS_FOUND_INT =       -16,
            /**
             * Jumps from -16 to -27 because HW_VER_DIFFER (-25) is the only constant in between
             * and it has no int copy.
             */
            TEST_FAILED_INT =          -27,
            OVERLAPPING_INT =          -28,
            NO_DATA_INT =              -29,
            UNSUPPORTED_DEVICE_INT =   -30,
            /** device did not acknowledge a command */
            NAK_INT =                 -100,
            BAD_HOST_TIME_INT =       -105,


            /** Incorrect communication handling from device, protocol handling or specifications */
    BAD_PROTOCOL_INT =        -200,
            LOST_COMM_INT =           -201,
            NOCOMM_INT =              -202,
            /**
             * The value is split across two lines, but it is still the single constant -203,
             * matching DB_ERROR.
             */
            DB_ERROR_INT =
                    -203,


    /**
     * Closes the multi-constant declaration; 200 matches SYNC_THREAD_EXCEPTION, the first enum
     * constant.
     */
    SYNC_THREAD_EXCEPTION_INT = 200;

    /**
     * Filled lazily by fromValue; stays null until the first lookup.
     */
    private static ABResult[] cachedValues = null;
    /**
     * Fixed per constant at construction and returned unchanged by value().
     */
    private final int code;

    /** * private, internal constuctor */
    private ABResult(int code) {  this.code = code; }

    /**
     * Implements ValueCarrier; ValueLookup.findByValue is handed ABResult instances and matches
     * them against the requested int.
     */
    public int value() {	   return code;	 }

        /**
         * finds an ABResult enum having a particular value
         * @param ec
         * @return the found ABResult, else null
         */
           public static ABResult fromValue(int ec) {
             // Fills the array once so later lookups reuse it instead of cloning values() on every
             // call.
             if (cachedValues == null) { cachedValues = ABResult.values(); }
             // The cast is needed because findByValue is handed the array and returns a result
             // that must be narrowed back to ABResult.
             return (ABResult) ValueLookup.findByValue(cachedValues, ec);
           }

    /**
     * Passes the int straight to fromValue and returns its result unchanged, including any null
     * for an unmatched code; only getResultForError replaces null with INTERNAL_ERROR.
     */
    public static ABResult getResultForValue(int value) {
      ABResult result = fromValue(value);
      if (result == INTERNAL_ERROR) {
      }
      return result;
    }

}

	/**
	 * Codes run 0 to 40 without gaps, then 60 to 64, 100, 101 and 900; values in the gaps, such as
	 * 50 or 200, find no constant.
	 */
	public enum ABBandEventCode implements ValueCarrier {	 UNDEFINED (0),  	 ABDF_CANCELED (1),  	 ABDF_CONNECTING (2),  	 ABDF_FIRMWARE_UPDATE_REQUIRED (3),  	 ABDF_PAIRING_FAILED (4),  	 ABDF_PAIRING_START (5),  	 ABDF_PAIRING_SUCCESSFUL (6),  	 ABDF_STATE_CHANGE (7),  	 ABDF_MAX_BANDS_PAIRED (8),  	 ALARM_DISMISSED (9),  	 BAND_FATAL_FAULT (10),  	 BAND_RESET_FAIL (11),  	 BAND_RESET_OK (12),  	 BATTERY_STATE (13),  	 BUTTON_PRESS (14),  	 CONNECTED (15),  	 CONNECTING (16),  	 DISCONNECTED (17),  	 FIRMWARE_ACTIVATED (18),  	 FIRMWARE_DOWNLOAD_COMPLETE (19),  	 FIRMWARE_DOWNLOAD_FAIL (20),  	 FIRMWARE_DOWNLOAD_PROGRESS (21),  	 FIRMWARE_UPDATE_REQUIRED (22),  	 GET_ACTIVE_ALERT_FIRED (23),  	 LIVE_STEP_DATA (24),  	 NAP_ALARM_FIRED (25),  	 PAIR_BAND_AGAIN (26),  	 RECORDING_START_SEEN_BY_HOST (27),  	 RECORDING_START_SEEN_BY_BAND (28),  	 RECORDING_STOP_SEEN_BY_HOST (29),  	 RECORDING_STOP_SEEN_BY_BAND (30),  	 SMART_ALARM_FIRED (31),  	 SNOOZE_ALARM_FIRED (32),  	 SYNC_DISABLED (33),  	 SYNC_ENABLED (34),  	 SYNC_END_FAIL (35),  	 SYNC_END_OK (36),  	 SYNC_PROGRESS (37),  	 SYNC_START (38),  	 SYNC_USER_CONFIG_SENT (39),  	 UNRECOVERABLE_CONNECT_ERROR (40),  	 BAND_DELETE_COMPLETE (60),  	 ENABLE_LIVE_STEPS_RESULT (61),  	 START_RECORDING_RESULT (62),  	 STOP_RECORDING_RESULT (63),  	 DISMISS_ALARM_RESULT (64),  	 GESTURE_DETECT (100),  	 PARTIAL_MINUTE_STEP_DATA (101),  	 SET_ADVERTISED_NAME_RESULT (900);	 private static ABBandEventCode[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABBandEventCode(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABBandEventCode enum having a particular value	  * @param code	  * @return the found ABBandEventCode, else null	  */	 public static ABBandEventCode fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABBandEventCode.values(); }	   return (ABBandEventCode) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Placeholder UNKNOWN_n constants fill 20 to 99 and 117 to 127 so most codes from 0 to 127
	 * have a constant, but 113 has none: the boot-reason list goes from 112 to 114, so
	 * fromValue(113) finds nothing. BOOT_REASON_CODE_BASE is an alias for
	 * BOOT_REASON_CODE_BROWNOUT_BOR, whose value() is 100, the lowest boot-reason code;
	 * subtracting it gives 0 for the brownout code and 16 for BOOT_REASON_CODE_UNKOWN.
	 */
	public enum ABBandFaultCode implements ValueCarrier {  	 UNDEFINED (0),  	 DCO_OSCILLATOR_FAULT (1),  	 ACCEL_COMM_FAULT (2),  	 SERIAL_FLASH_WRITE_FAULT (3),  	 SERIAL_FLASH_COMM_FAULT (4),  	 XT1_OSCILLATOR_FAULT (5),  	 XT2_OSCILLATOR_FAULT (6),  	 BLE_COMM_FAULT (7),  	 ACCEL_RANGE_FAULT (8),  	 VIBRATOR_FAULT (9),  	 BATTERY_DISCHARGING_FAULT (10),  	 BATTERY_CHARGE_COMPLETE_FAULT (11),  	 FACTORY_RESET_FAULT (12),  	 BLE_DEVICE_NOT_DETECTED_FAULT (13),  	 BLE_DEVICE_SETUP_FAILED_FAULT (14),  	 BLE_DEVICE_SETUP_FAULT (15),  	 BATTERY_MEASUREMENT_FAULT (16),  	 ACCEL_MISSING_SAMPLES (17),  	 BLE_DEVICE_NOT_RESPONDING_FAULT (18),  	 FP_BAND_ERROR_BETA_FIRMWARE_EXPIRED (19),  	 UNKNOWN_20 (20),  	 UNKNOWN_21 (21),  	 UNKNOWN_22 (22),  	 UNKNOWN_23 (23),  	 UNKNOWN_24 (24),  	 UNKNOWN_25 (25),  	 UNKNOWN_26 (26),  	 UNKNOWN_27 (27),  	 UNKNOWN_28 (28),  	 UNKNOWN_29 (29),  	 UNKNOWN_30 (30),  	 UNKNOWN_31 (31),  	 UNKNOWN_32 (32),  	 UNKNOWN_33 (33),  	 UNKNOWN_34 (34),  	 UNKNOWN_35 (35),  	 UNKNOWN_36 (36),  	 UNKNOWN_37 (37),  	 UNKNOWN_38 (38),  	 UNKNOWN_39 (39),  	 UNKNOWN_40 (40),  	 UNKNOWN_41 (41),  	 UNKNOWN_42 (42),  	 UNKNOWN_43 (43),  	 UNKNOWN_44 (44),  	 UNKNOWN_45 (45),  	 UNKNOWN_46 (46),  	 UNKNOWN_47 (47),  	 UNKNOWN_48 (48),  	 UNKNOWN_49 (49),  	 UNKNOWN_50 (50),  	 UNKNOWN_51 (51),  	 UNKNOWN_52 (52),  	 UNKNOWN_53 (53),  	 UNKNOWN_54 (54),  	 UNKNOWN_55 (55),  	 UNKNOWN_56 (56),  	 UNKNOWN_57 (57),  	 UNKNOWN_58 (58),  	 UNKNOWN_59 (59),  	 UNKNOWN_60 (60),  	 UNKNOWN_61 (61),  	 UNKNOWN_62 (62),  	 UNKNOWN_63 (63),  	 UNKNOWN_64 (64),  	 UNKNOWN_65 (65),  	 UNKNOWN_66 (66),  	 UNKNOWN_67 (67),  	 UNKNOWN_68 (68),  	 UNKNOWN_69 (69),  	 UNKNOWN_70 (70),  	 UNKNOWN_71 (71),  	 UNKNOWN_72 (72),  	 UNKNOWN_73 (73),  	 UNKNOWN_74 (74),  	 UNKNOWN_75 (75),  	 UNKNOWN_76 (76),  	 UNKNOWN_77 (77),  	 UNKNOWN_78 (78),  	 UNKNOWN_79 (79),  	 UNKNOWN_80 (80),  	 UNKNOWN_81 (81),  	 UNKNOWN_82 (82),  	 UNKNOWN_83 (83),  	 UNKNOWN_84 (84),  	 UNKNOWN_85 (85),  	 UNKNOWN_86 (86),  	 UNKNOWN_87 (87),  	 UNKNOWN_88 (88),  	 UNKNOWN_89 (89),  	 UNKNOWN_90 (90),  	 UNKNOWN_91 (91),  	 UNKNOWN_92 (92),  	 UNKNOWN_93 (93),  	 UNKNOWN_94 (94),  	 UNKNOWN_95 (95),  	 UNKNOWN_96 (96),  	 UNKNOWN_97 (97),  	 UNKNOWN_98 (98),  	 UNKNOWN_99 (99),  	 BOOT_REASON_CODE_BROWNOUT_BOR (100),  	 BOOT_REASON_CODE_HW_RESET_BOR (101),  	 BOOT_REASON_CODE_SOFTWARE_BOR (102),  	 BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR (103),  	 BOOT_REASON_CODE_SECURITY_VIOLATION_BOR (104),  	 BOOT_REASON_CODE_LOWSIDE_VOLTAGE_POR (105),  	 BOOT_REASON_CODE_HIGHSIDE_VOLTAGE_POR (106),  	 BOOT_REASON_CODE_LOWSIDE_OVP_POR (107),  	 BOOT_REASON_CODE_HIGHSIDE_OVP_POR (108),  	 BOOT_REASON_CODE_SOFTWARE_POR (109),  	 BOOT_REASON_CODE_WD_TIMEOUT_PUC (110),  	 BOOT_REASON_CODE_WD_PASSWORD_PUC (111),  	 BOOT_REASON_CODE_FLASH_PASSWORD_PUC (112),  	 BOOT_REASON_CODE_PERIPH_VIOLATION_PUC (114),  	 BOOT_REASON_CODE_PMM_PASSWORD_PUC (115),  	 BOOT_REASON_CODE_UNKOWN (116),  	 UNKNOWN_117 (117),  	 UNKNOWN_118 (118),  	 UNKNOWN_119 (119),  	 UNKNOWN_120 (120),  	 UNKNOWN_121 (121),  	 UNKNOWN_122 (122),  	 UNKNOWN_123 (123),  	 UNKNOWN_124 (124),  	 UNKNOWN_125 (125),  	 UNKNOWN_126 (126),  	 UNKNOWN_127 (127);	 public static final ABBandFaultCode BOOT_REASON_CODE_BASE = ABBandFaultCode.BOOT_REASON_CODE_BROWNOUT_BOR;  	private static ABBandFaultCode[] cachedValues = null;	private final int code;	/** * private, internal constuctor */	private ABBandFaultCode(int code) {	   this.code = code;	 }	public int value() {	   return code;	 }       /**	  * finds an ABBandFaultCode enum having a particular value	  * @param code	  * @return the found ABBandFaultCode, else null	  */	 public static ABBandFaultCode fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABBandFaultCode.values(); }	   return (ABBandFaultCode) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes 0 to 6 with no gaps, starting from UNSUPPORTED at 0.
	 */
	public enum ABSleepMeasurementSite implements ValueCarrier { 	 UNSUPPORTED (0),  	 WRIST_BAND (1),  	 MATTRESS (2),  	 CHEST (3),  	 POCKET (4),  	 PAJAMA_CLIP (5),  	 PILLOW_CLIP (6);	 private static ABSleepMeasurementSite[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABSleepMeasurementSite(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABSleepMeasurementSite enum having a particular value	  * @param code	  * @return the found ABSleepMeasurementSite, else null	  */	 public static ABSleepMeasurementSite fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABSleepMeasurementSite.values(); }	   return (ABSleepMeasurementSite) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes are 0 and then 10 to 13; values 1 to 9 find no constant.
	 */
	public enum ABRecordingState implements ValueCarrier { 	 IN_PROGRESS (0),  	 STOPPED_BY_USER (10),  	 STOPPED_BY_SYSTEM (11),  	 USER_CREATED (12),  	 USER_EDITED (13);	 private static ABRecordingState[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABRecordingState(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABRecordingState enum having a particular value	  * @param code	  * @return the found ABRecordingState, else null	  */	 public static ABRecordingState fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABRecordingState.values(); }	   return (ABRecordingState) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes 1 to 64 are all covered, using UNKNOWN_n placeholders for 23 and 25 to 64, plus
	 * BAND_RESTARTED at -1; there is no constant for 0, so fromValue(0) finds nothing.
	 */
	public enum ABMarker implements ValueCarrier { 	 TIMED_RECORDING_START (1),  	 SLEEP_MODE_START (2),  	 SLEEP_MODE_STOP (3),  	 USB_PLUGGED (4),  	 USB_UNPLUGGED (5),  	 SMART_ALARM_TRIGGER (6),  	 CALIBRATION_UPDATED (7),  	 FULLPOWER_NAP_MODE_START (8),  	 FULLPOWER_NAP_MODE_STOP (9),  	 FULLPOWER_NAP_ALARM_TRIGGER (10),  	 GET_ACTIVE_ALERT (11),  	 STOP_AND_TRASH_ACTIVE_REC (12),  	 DELETE_LAST_RECORDING (13),  /** No-op */	 NOP (14),  	 SINGLE_BUTTON_PRESS (15),  	 DOUBLE_BUTTON_PRESS (16),  	 SLEEP_MODE_AUTO_STOP (17),  	 FULLPOWER_NAP_MODE_AUTO_STOP (18),  	 BATTERY_CHARGE_COMPLETE (19),  	 TIMED_RECORDING_STOP (20),  	 TIMED_RECORDING_AUTO_STOP (21),  	 SNOOZE_ALARM_TRIGGER (22),  	 UNKNOWN_23 (23),  	 BATTERY_CRITICALLY_LOW (24),  	 UNKNOWN_25 (25),  	 UNKNOWN_26 (26),  	 UNKNOWN_27 (27),  	 UNKNOWN_28 (28),  	 UNKNOWN_29 (29),  	 UNKNOWN_30 (30),  	 UNKNOWN_31 (31),  	 UNKNOWN_32 (32),  	 UNKNOWN_33 (33),  	 UNKNOWN_34 (34),  	 UNKNOWN_35 (35),  	 UNKNOWN_36 (36),  	 UNKNOWN_37 (37),  	 UNKNOWN_38 (38),  	 UNKNOWN_39 (39),  	 UNKNOWN_40 (40),  	 UNKNOWN_41 (41),  	 UNKNOWN_42 (42),  	 UNKNOWN_43 (43),  	 UNKNOWN_44 (44),  	 UNKNOWN_45 (45),  	 UNKNOWN_46 (46),  	 UNKNOWN_47 (47),  	 UNKNOWN_48 (48),  	 UNKNOWN_49 (49),  	 UNKNOWN_50 (50),  	 UNKNOWN_51 (51),  	 UNKNOWN_52 (52),  	 UNKNOWN_53 (53),  	 UNKNOWN_54 (54),  	 UNKNOWN_55 (55),  	 UNKNOWN_56 (56),  	 UNKNOWN_57 (57),  	 UNKNOWN_58 (58),  	 UNKNOWN_59 (59),  	 UNKNOWN_60 (60),  	 UNKNOWN_61 (61),  	 UNKNOWN_62 (62),  	 UNKNOWN_63 (63),  	 UNKNOWN_64 (64),  	 BAND_RESTARTED (-1);	 private static ABMarker[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABMarker(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABMarker enum having a particular value	  * @param code	  * @return the found ABMarker, else null	  */	 public static ABMarker fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABMarker.values(); }	   return (ABMarker) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes 0 (NONE) to 42 (ONE_MINUTE_TICK) with no gaps.
	 */
	public enum ABGesture implements ValueCarrier { /** no gesture*/	 NONE (0),  	 TAP_LEFT (1),  	 TAP_RIGHT (2),  	 SHAKE_SHAKE (3),  	 SHAKE_MULTI (4),  	 IDLE (5),  	 ACTIVE (6),  	 STEP (7),  	 STEP_MODE_IDLE (8),  	 STEP_MODE_ACTIVE (9),  	 STEP_MODE_EXIT_MODE (10),  	 ORIENT_X_UP (11),  	 ORIENT_X_DOWN (12),  	 ORIENT_Y_UP (13),  	 ORIENT_Y_DOWN (14),  	 ORIENT_Z_UP (15),  	 ORIENT_Z_DOWN (16),  	 TAP_TOP (17),  	 TAP_BOTTOM (18),  	 TAP_FRONT (19),  	 TAP_BACK (20),  	 FLIP (21),  	 IDLE_SHORT (22),  	 AMBIENT_LIGHT_PRESENT (23),  	 AMBIENT_LIGHT_ABSENT (24),  	 TAP_TRIPLE_LEFT (25),  	 TAP_TRIPLE_RIGHT (26),  	 TAP_TRIPLE_TOP (27),  	 TAP_TRIPLE_BOTTOM (28),  	 TAP_TRIPLE_FRONT (29),  	 TAP_TRIPLE_BACK (30),  	 STEP_MODE_DETECTING (31),  	 STEP_MODE_FORCED_IDLE (32),  	 ORIENT_ON_TABLE (33),  	 ORIENT_ON_EAR (34),  	 ORIENT_OTHER (35),  	 SHAKE_OTHER (36),  	 ORIENT_PENDING_CHANGE (37),  	 SLEEP_AWAKE (38),  	 SLEEP_LIGHT (39),  	 SLEEP_DEEP (40),  	 SLEEP_CALIBRATION_DETECT (41),  	 ONE_MINUTE_TICK (42);	 private static ABGesture[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABGesture(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABGesture enum having a particular value	  * @param code	  * @return the found ABGesture, else null	  */	 public static ABGesture fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABGesture.values(); }	   return (ABGesture) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes start at 1, so 0 finds no constant.
	 */
	public enum ABBatteryState implements ValueCarrier {	 CHARGED (1),  	 LOW (2),  	 ON_CHARGER (3),  	 OFF_CHARGER (4);	 private static ABBatteryState[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABBatteryState(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABBatteryState enum having a particular value	  * @param code	  * @return the found ABBatteryState, else null	  */	 public static ABBatteryState fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABBatteryState.values(); }	   return (ABBatteryState) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Codes 1 to 6; this NO_BANDS_FOUND (1) is a different constant from ABResult.NO_BANDS_FOUND
	 * (-16) despite the shared name.
	 */
	public enum ABPairFailCode implements ValueCarrier {	 NO_BANDS_FOUND (1),  	 TOO_MANY_BANDS_FOUND (2),  	 NEED_SIMULTANEOUS_SHAKE (3),  	 CONNECT_TIMEOUT (4),  	 PAIR_TIMEOUT (5),  	 ABRESULT_ERROR (6);	 private static ABPairFailCode[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABPairFailCode(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABPairFailCode enum having a particular value	  * @param code	  * @return the found ABPairFailCode, else null	  */	 public static ABPairFailCode fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABPairFailCode.values(); }	   return (ABPairFailCode) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Holder of public int fields with no validation; toString prints them in declaration order,
	 * one per indented line.
	 */
	public static class ABSleepRollup {
		public int daysWithData;
		public int earliestDataGmt;
		public int mostRecentDataGmt;

		/* SLEEP TIMES */
		public int timeToSleepAvg;
		public int timeToSleepMin;
		public int timeToSleepMax;
		public int lightAvg;
		public int lightTotal;
		public int deepAvg;
		public int deepTotal;
		public int awakeAvg;
		public int awakeTotal;

		/* TIME IN BED AND ASLEEP */
		public int inBedAvg;
		public int inBedMin;
		public int inBedMax;
		public int inBedTotal;
		public int sleepAvg;
		public int sleepMin;
		public int sleepMax;
		public int sleepTotal;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Begins with Object's default text, the class name and hash code, because only this
			// class overrides toString and the parent is Object.
			sb.append(super.toString());
			sb.append(" with:");
			final String lineStart = "\n    ";
			sb.append(lineStart + "daysWithData = " + daysWithData);
			// The int field is widened to long for formatDate, which prints it as a plain decimal
			// number; an earliestDataGmt of 0 appears as "earliestDataGmt = 0".
			sb.append(lineStart + "earliestDataGmt = " + formatDate(earliestDataGmt));
			sb.append(lineStart + "mostRecentDataGmt = "
					+ formatDate(mostRecentDataGmt));
			sb.append(lineStart + "timeToSleepAvg = " + timeToSleepAvg);
			sb.append(lineStart + "timeToSleepMin = " + timeToSleepMin);
			sb.append(lineStart + "timeToSleepMax = " + timeToSleepMax);
			sb.append(lineStart + "lightAvg = " + lightAvg);
			sb.append(lineStart + "lightTotal = " + lightTotal);
			sb.append(lineStart + "deepAvg = " + deepAvg);
			sb.append(lineStart + "deepTotal = " + deepTotal);
			sb.append(lineStart + "awakeAvg = " + awakeAvg);
			sb.append(lineStart + "awakeTotal = " + awakeTotal);
			sb.append(lineStart + "inBedAvg = " + inBedAvg);
			sb.append(lineStart + "inBedMin = " + inBedMin);
			sb.append(lineStart + "inBedMax = " + inBedMax);
			sb.append(lineStart + "inBedTotal = " + inBedTotal);
			sb.append(lineStart + "sleepAvg = " + sleepAvg);
			sb.append(lineStart + "sleepMin = " + sleepMin);
			sb.append(lineStart + "sleepMax = " + sleepMax);
			sb.append(lineStart + "sleepTotal = " + sleepTotal);
			return sb.toString();
		}
	}

	/**
	 * fromValue matches the code carried by each constant, while fromOrdinal matches its position
	 * in declaration order, and the two differ. For example fromValue(5) returns FIVE_MIN but
	 * fromOrdinal(5) returns SIXTY_MIN, and fromOrdinal(3) returns FIVE_MIN. fromValue(3) finds
	 * nothing, since no constant has code 3. fromOrdinal indexes the array directly, so an ordinal
	 * outside 0..5 throws ArrayIndexOutOfBoundsException. Reordering the constants changes what
	 * every fromOrdinal call returns.
	 */
	public enum ABSyncInterval implements ValueCarrier {
		NEVER(-1), RARELY(0), ONE_MIN(1), FIVE_MIN(5), TWENTY_MIN(20), SIXTY_MIN(
				60);	 private static ABSyncInterval[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABSyncInterval(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABSyncInterval enum having a particular value	  * @param code	  * @return the found ABSyncInterval, else null	  */	 public static ABSyncInterval fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABSyncInterval.values(); }	   return (ABSyncInterval) ValueLookup.findByValue(cachedValues, code);	 }	 /**	  * finds an ABSyncInterval enum from its ordinal.	  * @param oridnal the *ordinal()*	  * @return the ABSyncInterval at that ordinal	  */	 public static ABSyncInterval fromOrdinal(int oridnal) {	   if (cachedValues == null) { cachedValues = ABSyncInterval.values(); }	   return cachedValues[oridnal];	 }}

	/**
	 * TIMED_STEP is a second name for WORKOUT, not a separate constant: values() holds only the
	 * six declared constants, so fromValue(1) yields the WORKOUT object, which is the same object
	 * TIMED_STEP refers to.
	 */
	public enum ABRecordingType implements ValueCarrier {	 NONE (0),  	 WORKOUT (1),  	 SLEEP (2),  	 POWER_NAP (3),  	 PENDING (98),  	 UNKNOWN (99);	 public static final ABRecordingType TIMED_STEP = WORKOUT;	 private static ABRecordingType[] cachedValues = null;	 private final int code;	 /** * private, internal constuctor */	 private ABRecordingType(int code) {	   this.code = code;	 }	 public int value() {	   return code;	 }    /**	  * finds an ABRecordingType enum having a particular value	  * @param code	  * @return the found ABRecordingType, else null	  */	 public static ABRecordingType fromValue(int code) {	   if (cachedValues == null) { cachedValues = ABRecordingType.values(); }	   return (ABRecordingType) ValueLookup.findByValue(cachedValues, code);	 }	}

	/**
	 * Implements the raw Comparable type, so the Object overload below is the one called by
	 * sorting utilities and forwards to the typed overload.
	 */
	public static class ABDate implements Comparable {
		public int month;
		public int day;
		public int year;

		@Override
		public int compareTo(Object obj) {
			// Casting fails with ClassCastException for a non-ABDate argument; a null argument
			// passes the cast and then throws NullPointerException in the typed overload.
			return compareTo((ABDate) obj);
		}

		/**
		 * Orders by year, then month, then day, returning the first non-zero difference. For
		 * example, year 7 against year 6 gives 1 without looking at month or day; equal years and
		 * months with days 5 and 9 give -4.
		 */
		public int compareTo(final ABDate abDate) {
			if (this.year != abDate.year) {
				return this.year - abDate.year;
			}

			if (this.month != abDate.month) {
				return this.month - abDate.month;
			}

			return this.day - abDate.day;
		}

		@Override
		public String toString() {
			// Prints month first, then day, then year; month 3, day 5, year 7 gives "ABDate:
			// 3/5/7".
			return "ABDate: " + String.valueOf(this.month) + "/"
					+ String.valueOf(this.day) + "/"
					+ String.valueOf(this.year);
		}

	}

	/**
	 * Plain holder with public mutable fields and no methods; its numbers are stored exactly as
	 * assigned.
	 */
	public static class ABLiveStepData {
		public int steps;
		public double distM;
		public double kcals;
		public int activeTimeS;

	}

	/**
	 * Plain holder of public fields; the double fields are zero until assigned, and no range
	 * checks are applied.
	 */
	public static class ABLocation {
		public double latitudeDegrees;
		public double longitudeDegrees;
		public double altitudeMeters;
		public double horizontalAccuracy;
		public double verticalAccuracy;
		public int timestamp;
	}

	/**
	 * Holder of int and double fields with no validation; toString lists them in declaration
	 * order, and the two data-time fields pass through formatDate.
	 */
	public static class ABActivityRollup {
		public int daysWithData;
		public int earliestDataGmt;
		public int mostRecentDataGmt;

		/* STEPS */
		public int stepsTotal;
		public int avgStepsDay;
		public int maxStepsDay;
		public int minStepsDay;

		/* DISTANCE */
		public double dist;
		public double avgDistDay;
		public double maxDistDay;
		public double minDistDay;

		/* CALORIES */
		public double KCals;
		public double avgKCalsDay;
		public double maxKCalsDay;
		public double minKCalsDay;
		public double RMRCals;
		public double avgRMRCalsDay;
		public double maxKRMRCalsDay;
		public double minKRMRCalsDay;

		/* ACTIVE TIME */
		public int activeTimeTotal;
		public int avgActiveTimeDay;
		public int maxActiveTimeDay;
		public int minActiveTimeDay;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Starts with Object's default class-name-and-hash text, since the parent is Object.
			sb.append(super.toString());
			sb.append(" with:");
			final String lineStart = "\n    ";
			sb.append(lineStart + "daysWithData = " + daysWithData);
			sb.append(lineStart + "earliestDataGmt = " + formatDate(earliestDataGmt));
			sb.append(lineStart + "mostRecentDataGmt = "
					+ formatDate(mostRecentDataGmt));
			sb.append(lineStart + "stepsTotal = " + stepsTotal);
			sb.append(lineStart + "avgStepsDay = " + avgStepsDay);
			sb.append(lineStart + "maxStepsDay = " + maxStepsDay);
			sb.append(lineStart + "minStepsDay = " + minStepsDay);
			// Double fields print through string concatenation, so a dist of 2 appears as "dist =
			// 2.0".
			sb.append(lineStart + "dist = " + dist);
			sb.append(lineStart + "avgDistDay = " + avgDistDay);
			sb.append(lineStart + "maxDistDay = " + maxDistDay);
			sb.append(lineStart + "minDistDay = " + minDistDay);
			sb.append(lineStart + "KCals = " + KCals);
			sb.append(lineStart + "avgKCalsDay = " + avgKCalsDay);
			sb.append(lineStart + "maxKCalsDay = " + maxKCalsDay);
			sb.append(lineStart + "minKCalsDay = " + minKCalsDay);
			sb.append(lineStart + "RMRCals = " + RMRCals);
			sb.append(lineStart + "avgRMRCalsDay = " + avgRMRCalsDay);
			sb.append(lineStart + "maxKRMRCalsDay = " + maxKRMRCalsDay);
			sb.append(lineStart + "minKRMRCalsDay = " + minKRMRCalsDay);
			sb.append(lineStart + "activeTimeTotal = " + activeTimeTotal);
			sb.append(lineStart + "avgActiveTimeDay = " + avgActiveTimeDay);
			sb.append(lineStart + "maxActiveTimeDay = " + maxActiveTimeDay);
			sb.append(lineStart + "minActiveTimeDay = " + minActiveTimeDay);
			return sb.toString();
		}
	}

    /**
     * Does no calendar formatting: it returns the number's decimal text, so formatDate(1500)
     * returns "1500" and a negative input keeps its minus sign.
     */
    public static String formatDate(long epochMillis) {
		 return "" + epochMillis;
    }

}
