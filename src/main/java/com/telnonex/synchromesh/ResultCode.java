/*
 * Defines a closed set of numeric result codes as shared constant objects, with lookup from an int
 * and a readable string form. The constructor is private and equals is not overridden, so the
 * constants declared here are the only instances, and callers compare them by reference, as
 * SyncSession does with NOERR. fromCode maps a raw int back to its constant, and toString maps a
 * constant to its name plus number. Both switches list the same codes, so a new code needs a field
 * and a case in each switch.
 */
package com.telnonex.synchromesh;

/**
 * Result codes reported by synchromesh operations.
 */
@SuppressWarnings("unused")
public final class ResultCode {
    /**
     * Codes above zero form their own group, from 100 to 225. Nothing in this class treats them
     * differently from negative codes, and neither switch ranks them.
     */
    public static final ResultCode MACOSX_USB_WRITE_HANG = new ResultCode(225);
    public static final ResultCode SYNC_THREAD_EXCEPTION = new ResultCode(200);
    public static final ResultCode VOLUME_OVERRIDE = new ResultCode(150);
    public static final ResultCode BAD_CHAN_IO = new ResultCode(103);
    public static final ResultCode BAD_CHANPROT = new ResultCode(102);
    public static final ResultCode LOW_AUDIO = new ResultCode(101);
    /**
     * Codes 100 to 103 are consecutive, while 150, 200 and 225 stand apart, so fromCode(104) or
     * fromCode(151) falls back to GENERAL_ERR.
     */
    public static final ResultCode NOAUDIO = new ResultCode(100);

    /**
     * NOERR, zero, is the value that SyncSession accepts by identity in requireOk and in its
     * status check; any other instance, positive codes included, is treated there as a failure.
     */
    public static final ResultCode NOERR = new ResultCode(0);
    /**
     * GENERAL_ERR doubles as the fallback of fromCode, so a raw -1 and any unlisted number both
     * come back as this same instance.
     */
    public static final ResultCode GENERAL_ERR = new ResultCode(-1);

    /**
     * Codes -2 to -32 run without gaps, and each has one case in toString and one in fromCode.
     * CANCEL is also the starting result of every SyncSession step context and of each
     * received-record step, so a gate that vetoes without setting a result reports this code.
     */
    public static final ResultCode CANCEL = new ResultCode(-2);
    public static final ResultCode TIMEOUT = new ResultCode(-3);
    public static final ResultCode IOERR = new ResultCode(-4);
    public static final ResultCode INTERRUPT = new ResultCode(-5);
    public static final ResultCode PARAM_ERR = new ResultCode(-6);
    public static final ResultCode UN_INIT_ERR = new ResultCode(-7);
    public static final ResultCode NOMEM = new ResultCode(-8);
    public static final ResultCode CHAN_OPEN_FAIL = new ResultCode(-9);
    public static final ResultCode FILE_NOT_FOUND = new ResultCode(-10);
    public static final ResultCode SYNTAX_ERR = new ResultCode(-11);
    public static final ResultCode NOT_FOUND = new ResultCode(-12);
    public static final ResultCode USAGE_ERROR = new ResultCode(-13);
    public static final ResultCode BUSY_ERROR = new ResultCode(-14);
    public static final ResultCode INTERNAL_ERROR = new ResultCode(-15);
    public static final ResultCode NO_BANDS_FOUND = new ResultCode(-16);
    public static final ResultCode MON_CONNECT_FAIL = new ResultCode(-17);
    public static final ResultCode MON_XFER_FAIL = new ResultCode(-18);
    public static final ResultCode LOST_ON_REBOOT = new ResultCode(-19);
    public static final ResultCode FP_BOOT_TIMEOUT = new ResultCode(-20);
    public static final ResultCode NOMON_NOTPROG = new ResultCode(-21);
    public static final ResultCode OLD_FIRMWARE = new ResultCode(-22);
    public static final ResultCode COMM_FAILED = new ResultCode(-23);
    public static final ResultCode CMD_ERROR = new ResultCode(-24);
    public static final ResultCode HW_VER_DIFFER = new ResultCode(-25);
    /**
     * EXCEPTION is an ordinary code here; a SyncException can carry it like any other constant.
     */
    public static final ResultCode EXCEPTION = new ResultCode(-26);
    public static final ResultCode TEST_FAILED = new ResultCode(-27);
    public static final ResultCode OVERLAPPING = new ResultCode(-28);
    public static final ResultCode NO_DATA = new ResultCode(-29);
    public static final ResultCode UNSUPPORTED_DEVICE = new ResultCode(-30);
    public static final ResultCode UNSUPPORTED_OPERATION = new ResultCode(-31);
    public static final ResultCode PARSE_ERROR = new ResultCode(-32);

    /**
     * -100 to -105 form a contiguous block. For example, fromCode(-103) returns BAD_RSP, whose
     * toString gives "BAD_RSP (-103)".
     */
    public static final ResultCode NAK = new ResultCode(-100);
    public static final ResultCode BAD_CONTENT = new ResultCode(-101);
    public static final ResultCode AB_SVC_ERROR = new ResultCode(-102);
    public static final ResultCode BAD_RSP = new ResultCode(-103);
    public static final ResultCode CHECKSUM = new ResultCode(-104);
    public static final ResultCode BAD_HOST_TIME = new ResultCode(-105);

    /**
     * BAD_PROTOCOL at -200 starts a block that continues with -201 to -203, and all four numbers
     * are mapped in both switches.
     */
    public static final ResultCode BAD_PROTOCOL = new ResultCode(-200);

    public static final ResultCode LOST_COMM = new ResultCode(-201);
    public static final ResultCode NOCOMM = new ResultCode(-202);
    public static final ResultCode DB_ERROR = new ResultCode(-203);

    /**
     * A single code in the -300 range; fromCode(-301) finds no case and falls back to GENERAL_ERR.
     */
    public static final ResultCode BAD_USER_CAL_STATE = new ResultCode(-300);

    // Database failures.
    public static final ResultCode OPEN_FAIL = new ResultCode(-400);
    /**
     * The -400 block, -400 to -407, has one constant per number. DB_ERROR at -203 lies outside it,
     * and that is the code SyncSession uses when saving a generator fails.
     */
    public static final ResultCode CLOSE_FAIL = new ResultCode(-401);
    public static final ResultCode DELETE_FAIL = new ResultCode(-402);
    public static final ResultCode WRITE_FAIL = new ResultCode(-403);
    public static final ResultCode READ_FAIL = new ResultCode(-404);
    public static final ResultCode CURSOR_FAIL = new ResultCode(-405);
    public static final ResultCode QUERY_FAIL = new ResultCode(-406);
    public static final ResultCode UPDATE_FAIL = new ResultCode(-407);

    // Errors related to the DFU process.
    public static final ResultCode DFU_FP_PACKAGE_INCOMPLETE = new ResultCode(-500);
    /**
     * The DFU codes come in three blocks with gaps between them: -500 to -508, -525 to -533 and
     * -550 to -559. Numbers in the gaps, such as -510, map to GENERAL_ERR.
     */
    public static final ResultCode DFU_FP_UNKNOWN_COMMAND = new ResultCode(-501);
    public static final ResultCode DFU_FP_BAD_RESET_VECTOR = new ResultCode(-502);
    public static final ResultCode DFU_FP_CRC_FAIL = new ResultCode(-503);
    public static final ResultCode DFU_FP_MEMCMP_FAIL = new ResultCode(-504);
    public static final ResultCode DFU_FP_EXPECTED_SIGN_ON = new ResultCode(-505);
    public static final ResultCode DFU_FP_NO_BSL_SIGN_ON = new ResultCode(-506);
    public static final ResultCode DFU_FP_NO_APP_SIGN_ON = new ResultCode(-507);
    public static final ResultCode DFU_FP_UNEXPECTED_APP_SIGN_ON = new ResultCode(-508);

    /**
     * This block uses -525 to -533, nine codes, each listed in both switches.
     */
    public static final ResultCode DFU_TI_TOO_BIG_FOR_BUFF = new ResultCode(-525);
    public static final ResultCode DFU_TI_UNKNOWN_COMMAND = new ResultCode(-526);
    public static final ResultCode DFU_TI_WRITE_FORBIDDEN = new ResultCode(-527);
    public static final ResultCode DFU_TI_PASSWORD_ERROR = new ResultCode(-528);
    public static final ResultCode DFU_TI_BSL_LOCKED = new ResultCode(-529);
    public static final ResultCode DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM = new ResultCode(-530);
    public static final ResultCode DFU_TI_FLASH_FAIL_BIT_SET = new ResultCode(-531);
    public static final ResultCode DFU_TI_FLASH_WRITE_CHECK_FAIL = new ResultCode(-532);
    public static final ResultCode DFU_TI_EXPECTED_SIGN_ON = new ResultCode(-533);

    /**
     * The FPBOOT block spans -550 to -559, ten codes and the lowest numbers defined, so
     * fromCode(-560) or anything lower falls back to GENERAL_ERR.
     */
    public static final ResultCode FPBOOT_WRITE_DATA_FAIL = new ResultCode(-550);
    public static final ResultCode FPBOOT_READ_DATA_FAIL = new ResultCode(-551);
    public static final ResultCode FPBOOT_STORE_SET_FAIL = new ResultCode(-552);
    public static final ResultCode FPBOOT_STORE_OPEN_FAIL = new ResultCode(-553);
    public static final ResultCode FPBOOT_STORE_RESET_FAIL = new ResultCode(-554);
    public static final ResultCode FPBOOT_STORE_TELL_FAIL = new ResultCode(-555);
    public static final ResultCode FPBOOT_STORE_SEEK_FAIL = new ResultCode(-556);
    public static final ResultCode FPBOOT_STORE_CLOSE_FAIL = new ResultCode(-557);
    public static final ResultCode FPBOOT_VALIDATE_FAIL = new ResultCode(-558);
    public static final ResultCode FPBOOT_ACTIVATE_FAIL = new ResultCode(-559);

    /**
     * The code is fixed at construction and is the only state; both switches use it as their key.
     */
    private final int code;

    /**
     * Returns the raw number, the inverse of fromCode for every declared constant:
     * fromCode(x.getCode()) yields x itself.
     */
    public int getCode() {
        return code;
    }

    /**
     * Looks the name up from the number with a switch instead of storing it. The number is always
     * appended in parentheses, so the raw code stays visible even when the name part is "???".
     */
    @Override public String toString() {
        final String errString;

        // The switch assigns the final local errString once on every branch, default included,
        // which Java requires before the return can read it.
        switch (getCode()) {
            // Cases follow the field declarations: positive codes first, then zero, then
            // descending negatives. The order has no effect on the result, since each case matches
            // exactly one number.
            case 100:
                errString = "NOAUDIO";
                break;
            case 101:
                errString = "LOW_AUDIO";
                break;
            case 102:
                errString = "BAD_CHANPROT";
                break;
            case 103:
                errString = "BAD_CHAN_IO";
                break;
            case 150:
                errString = "VOLUME_OVERRIDE";
                break;
            case 200:
                errString = "SYNC_THREAD_EXCEPTION";
                break;
            case 225:
                errString = "MACOSX_USB_WRITE_HANG";
                break;
            case 0:
                errString = "NOERR";
                break;
            case -1:
                errString = "GENERAL_ERR";
                break;
            case -2:
                errString = "CANCEL";
                break;
            case -3:
                errString = "TIMEOUT";
                break;
            case -4:
                errString = "IOERR";
                break;
            case -5:
                errString = "INTERRUPT";
                break;
            case -6:
                errString = "PARAM_ERR";
                break;
            case -7:
                errString = "UN_INIT_ERR";
                break;
            case -8:
                errString = "NOMEM";
                break;
            case -9:
                errString = "CHAN_OPEN_FAIL";
                break;
            case -10:
                errString = "FILE_NOT_FOUND";
                break;
            case -11:
                errString = "SYNTAX_ERR";
                break;
            case -12:
                errString = "NOT_FOUND";
                break;
            case -13:
                errString = "USAGE_ERROR";
                break;
            case -14:
                errString = "BUSY_ERROR";
                break;
            case -15:
                errString = "INTERNAL_ERROR";
                break;
            case -16:
                errString = "NO_BANDS_FOUND";
                break;
            case -17:
                errString = "MON_CONNECT_FAIL";
                break;
            case -18:
                errString = "MON_XFER_FAIL";
                break;
            case -19:
                errString = "LOST_ON_REBOOT";
                break;
            case -20:
                errString = "FP_BOOT_TIMEOUT";
                break;
            case -21:
                errString = "NOMON_NOTPROG";
                break;
            case -22:
                errString = "OLD_FIRMWARE";
                break;
            case -23:
                errString = "COMM_FAILED";
                break;
            case -24:
                errString = "CMD_ERROR";
                break;
            case -25:
                errString = "HW_VER_DIFFER";
                break;
            case -26:
                errString = "EXCEPTION";
                break;
            case -27:
                errString = "TEST_FAILED";
                break;
            case -28:
                errString = "OVERLAPPING";
                break;
            case -29:
                errString = "NO_DATA";
                break;
            case -30:
                errString = "UNSUPPORTED_DEVICE";
                break;
            case -31:
                errString = "UNSUPPORTED_OPERATION";
                break;
            case -32:
                errString = "PARSE_ERROR";
                break;
            case -100:
                errString = "NAK";
                break;
            case -101:
                errString = "BAD_CONTENT";
                break;
            case -102:
                errString = "AB_SVC_ERROR";
                break;
            case -103:
                errString = "BAD_RSP";
                break;
            case -104:
                errString = "CHECKSUM";
                break;
            case -105:
                errString = "BAD_HOST_TIME";
                break;
            case -200:
                errString = "BAD_PROTOCOL";
                break;
            case -201:
                errString = "LOST_COMM";
                break;
            case -202:
                errString = "NOCOMM";
                break;
            case -203:
                errString = "DB_ERROR";
                break;
            case -300:
                errString = "BAD_USER_CAL_STATE";
                break;
            case -400:
                errString = "OPEN_FAIL";
                break;
            case -401:
                errString = "CLOSE_FAIL";
                break;
            case -402:
                errString = "DELETE_FAIL";
                break;
            case -403:
                errString = "WRITE_FAIL";
                break;
            case -404:
                errString = "READ_FAIL";
                break;
            case -405:
                errString = "CURSOR_FAIL";
                break;
            case -406:
                errString = "QUERY_FAIL";
                break;
            case -407:
                errString = "UPDATE_FAIL";
                break;
            case -500:
                errString = "DFU_FP_PACKAGE_INCOMPLETE";
                break;
            case -501:
                errString = "DFU_FP_UNKOWN_COMMAND";
                break;
            case -502:
                errString = "DFU_FP_BAD_RESET_VECTOR";
                break;
            case -503:
                errString = "DFU_FP_CRC_FAIL";
                break;
            case -504:
                errString = "DFU_FP_MEMCMP_FAIL";
                break;
            case -505:
                errString = "DFU_FP_EXPECTED_SIGN_ON";
                break;
            case -506:
                errString = "DFU_FP_NO_BSL_SIGN_ON";
                break;
            case -507:
                errString = "DFU_FP_NO_APP_SIGN_ON";
                break;
            case -508:
                errString = "DFU_FP_UNEXPECTED_APP_SIGN_ON";
                break;
            case -525:
                errString = "DFU_TI_TOO_BIG_FOR_BUFF";
                break;
            case -526:
                errString = "DFU_TI_UNKNOWN_COMMAND";
                break;
            case -527:
                errString = "DFU_TI_WRITE_FORBIDDEN";
                break;
            case -528:
                errString = "DFU_TI_PASSWORD_ERROR";
                break;
            case -529:
                errString = "DFU_TI_BSL_LOCKED";
                break;
            case -530:
                errString = "DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM";
                break;
            case -531:
                errString = "DFU_TI_FLASH_FAIL_BIT_SET";
                break;
            case -532:
                errString = "DFU_TI_FLASH_WRITE_CHECK_FAIL";
                break;
            case -533:
                errString = "DFU_TI_EXPECTED_SIGN_ON";
                break;
            case -550:
                errString = "FPBOOT_WRITE_DATA_FAIL";
                break;
            case -551:
                errString = "FPBOOT_READ_DATA_FAIL";
                break;
            case -552:
                errString = "FPBOOT_STORE_SET_FAIL";
                break;
            case -553:
                errString = "FPBOOT_STORE_OPEN_FAIL";
                break;
            case -554:
                errString = "FPBOOT_STORE_RESET_FAIL";
                break;
            case -555:
                errString = "FPBOOT_STORE_TELL_FAIL";
                break;
            case -556:
                errString = "FPBOOT_STORE_SEEK_FAIL";
                break;
            case -557:
                errString = "FPBOOT_STORE_CLOSE_FAIL";
                break;
            case -558:
                errString = "FPBOOT_VALIDATE_FAIL";
                break;
            case -559:
                errString = "FPBOOT_ACTIVATE_FAIL";
                break;
            // Every constant declared above has a case, so "???" appears only for an instance
            // whose number lacks one, such as a constant added without extending this switch; code
            // -600 would print "??? (-600)".
            default:
                errString = "???";
                break;
        }

        // Example: TIMEOUT yields "TIMEOUT (-3)" and NOERR yields "NOERR (0)".
        return errString + " (" + getCode() + ")";
    }

    /**
     * Turns a raw int back into the shared constant, so the result can be compared by reference
     * against fields like NOERR. It never returns null and never throws: unmapped numbers yield
     * GENERAL_ERR.
     */
    public static ResultCode fromCode(final int code) {
        // Example: fromCode(-20) returns FP_BOOT_TIMEOUT, and fromCode(0) returns NOERR, which
        // requireOk in SyncSession then accepts.
        switch (code) {
            case 100:
                return NOAUDIO;
            case 101:
                return LOW_AUDIO;
            case 102:
                return BAD_CHANPROT;
            case 103:
                return BAD_CHAN_IO;
            case 150:
                return VOLUME_OVERRIDE;
            case 200:
                return SYNC_THREAD_EXCEPTION;
            case 225:
                return MACOSX_USB_WRITE_HANG;
            case 0:
                return NOERR;
            case -1:
                return GENERAL_ERR;
            case -2:
                return CANCEL;
            case -3:
                return TIMEOUT;
            case -4:
                return IOERR;
            case -5:
                return INTERRUPT;
            case -6:
                return PARAM_ERR;
            case -7:
                return UN_INIT_ERR;
            case -8:
                return NOMEM;
            case -9:
                return CHAN_OPEN_FAIL;
            case -10:
                return FILE_NOT_FOUND;
            case -11:
                return SYNTAX_ERR;
            case -12:
                return NOT_FOUND;
            case -13:
                return USAGE_ERROR;
            case -14:
                return BUSY_ERROR;
            case -15:
                return INTERNAL_ERROR;
            case -16:
                return NO_BANDS_FOUND;
            case -17:
                return MON_CONNECT_FAIL;
            case -18:
                return MON_XFER_FAIL;
            case -19:
                return LOST_ON_REBOOT;
            case -20:
                return FP_BOOT_TIMEOUT;
            case -21:
                return NOMON_NOTPROG;
            case -22:
                return OLD_FIRMWARE;
            case -23:
                return COMM_FAILED;
            case -24:
                return CMD_ERROR;
            case -25:
                return HW_VER_DIFFER;
            case -26:
                return EXCEPTION;
            case -27:
                return TEST_FAILED;
            case -28:
                return OVERLAPPING;
            case -29:
                return NO_DATA;
            case -30:
                return UNSUPPORTED_DEVICE;
            case -31:
                return UNSUPPORTED_OPERATION;
            case -32:
                return PARSE_ERROR;
            case -100:
                return NAK;
            case -101:
                return BAD_CONTENT;
            case -102:
                return AB_SVC_ERROR;
            case -103:
                return BAD_RSP;
            case -104:
                return CHECKSUM;
            case -105:
                return BAD_HOST_TIME;
            case -200:
                return BAD_PROTOCOL;
            case -201:
                return LOST_COMM;
            case -202:
                return NOCOMM;
            case -203:
                return DB_ERROR;
            case -300:
                return BAD_USER_CAL_STATE;
            case -400:
                return OPEN_FAIL;
            case -401:
                return CLOSE_FAIL;
            case -402:
                return DELETE_FAIL;
            case -403:
                return WRITE_FAIL;
            case -404:
                return READ_FAIL;
            case -405:
                return CURSOR_FAIL;
            case -406:
                return QUERY_FAIL;
            case -407:
                return UPDATE_FAIL;
            case -500:
                return DFU_FP_PACKAGE_INCOMPLETE;
            case -501:
                return DFU_FP_UNKNOWN_COMMAND;
            case -502:
                return DFU_FP_BAD_RESET_VECTOR;
            case -503:
                return DFU_FP_CRC_FAIL;
            case -504:
                return DFU_FP_MEMCMP_FAIL;
            case -505:
                return DFU_FP_EXPECTED_SIGN_ON;
            case -506:
                return DFU_FP_NO_BSL_SIGN_ON;
            case -507:
                return DFU_FP_NO_APP_SIGN_ON;
            case -508:
                return DFU_FP_UNEXPECTED_APP_SIGN_ON;
            case -525:
                return DFU_TI_TOO_BIG_FOR_BUFF;
            case -526:
                return DFU_TI_UNKNOWN_COMMAND;
            case -527:
                return DFU_TI_WRITE_FORBIDDEN;
            case -528:
                return DFU_TI_PASSWORD_ERROR;
            case -529:
                return DFU_TI_BSL_LOCKED;
            case -530:
                return DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM;
            case -531:
                return DFU_TI_FLASH_FAIL_BIT_SET;
            case -532:
                return DFU_TI_FLASH_WRITE_CHECK_FAIL;
            case -533:
                return DFU_TI_EXPECTED_SIGN_ON;
            case -550:
                return FPBOOT_WRITE_DATA_FAIL;
            case -551:
                return FPBOOT_READ_DATA_FAIL;
            case -552:
                return FPBOOT_STORE_SET_FAIL;
            case -553:
                return FPBOOT_STORE_OPEN_FAIL;
            case -554:
                return FPBOOT_STORE_RESET_FAIL;
            case -555:
                return FPBOOT_STORE_TELL_FAIL;
            case -556:
                return FPBOOT_STORE_SEEK_FAIL;
            case -557:
                return FPBOOT_STORE_CLOSE_FAIL;
            case -558:
                return FPBOOT_VALIDATE_FAIL;
            case -559:
                return FPBOOT_ACTIVATE_FAIL;
            // Unknown codes collapse into GENERAL_ERR and lose the original number: fromCode(42)
            // returns an object whose getCode is -1 and whose toString is "GENERAL_ERR (-1)". A
            // caller that needs the raw value must keep it itself.
            default:
                return GENERAL_ERR;
        }
    }

    /**
     * Because the constructor is private, instances exist only as the static fields above, which
     * keeps reference comparison and both switch lookups complete.
     */
    private ResultCode(final int code) {
        this.code = code;
    }
}
