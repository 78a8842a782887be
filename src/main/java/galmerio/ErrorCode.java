/*
 * Defines a closed set of error code constants, each wrapping one int, and maps each back to its
 * constant name for display. The constructor is private, so the only instances are the constants
 * declared here. equals is not overridden, so two codes match by reference, and OK and SUCCESS are
 * the very same object as NOERR. getCode exposes the raw int, and toString turns an instance back
 * into the name of the constant holding it, with the aliases reported as NOERR. CodedException
 * carries one of these instances in its error field.
 */
package galmerio;

/**
 * Error codes.
 */
public class ErrorCode {

    // @formatter:off
    public static final ErrorCode CX_CURL_FORM           = new ErrorCode(312);
    /**
     * Positive codes from 300 upward form a contiguous band from 300 to 312, declared from highest
     * to lowest; a code added to this band needs both a fresh value and a matching case in
     * toString, or toString will throw for it.
     */
    public static final ErrorCode CX_RESET_FAIL          = new ErrorCode(311);
    public static final ErrorCode CX_SERIAL_MISMATCH     = new ErrorCode(310);
    public static final ErrorCode CX_CURL_PERFORM        = new ErrorCode(309);
    public static final ErrorCode CX_PARSE_ERROR         = new ErrorCode(308);
    public static final ErrorCode CX_NO_POST_BODY        = new ErrorCode(307);
    public static final ErrorCode CX_CURL_SETOPT         = new ErrorCode(306);
    public static final ErrorCode CX_CURL_INIT           = new ErrorCode(305);
    public static final ErrorCode CX_CONNECTOR_EXCEPTION = new ErrorCode(304);
    public static final ErrorCode CX_DEVICE_REMOVED      = new ErrorCode(303);
    public static final ErrorCode CX_WORKER_EXCEPTION    = new ErrorCode(302);
    public static final ErrorCode CX_WORKER_KILLED       = new ErrorCode(301);
    public static final ErrorCode CX_WX_ERROR            = new ErrorCode(300);


    /**
     * These two sit alone at 225 and 200; no constant here takes values 201 to 224 or 226 to 299.
     */
    public static final ErrorCode MACOSX_USB_WRITE_HANG  = new ErrorCode(225);
    public static final ErrorCode SYNC_THREAD_EXCEPTION  = new ErrorCode(200);
    /**
     * Codes 100 through 108 form a contiguous band, declared from highest to lowest.
     */
    public static final ErrorCode NO_AUDIO_TONE          = new ErrorCode(108);
    public static final ErrorCode NO_AUDIO_DEVICE        = new ErrorCode(107);
    public static final ErrorCode AUDIO_CONFIG_FAIL      = new ErrorCode(106);
    public static final ErrorCode NOT_CONFIGURED         = new ErrorCode(105);
    public static final ErrorCode REPLUG_DEVICE          = new ErrorCode(104);
    public static final ErrorCode BAD_CHAN_ID            = new ErrorCode(103);
    public static final ErrorCode BAD_CHANPROT           = new ErrorCode(102);
    public static final ErrorCode LOW_AUDIO              = new ErrorCode(101);
    public static final ErrorCode NOAUDIO                = new ErrorCode(100);
    /**
     * Zero is the only non-error value, and NOERR is the single instance that OK and SUCCESS
     * alias.
     */
    public static final ErrorCode NOERR                  = new ErrorCode(0);
    /**
     * The aliases must stay below NOERR: the qualified reference ErrorCode.NOERR still compiles as
     * a forward reference, but static fields initialize in textual order, so moved above NOERR the
     * alias would be null.
     */
    public static final ErrorCode OK                     = ErrorCode.NOERR;
    public static final ErrorCode SUCCESS                = ErrorCode.NOERR;
    /**
     * Negative codes are grouped in bands by hundreds: -1 to -31, -100 to -105, -200 to -204,
     * -300, -400 to -409 and -1000 to -1004, each counting down from its band start.
     */
    public static final ErrorCode GENERAL_ERR            = new ErrorCode(-1);
    public static final ErrorCode CANCEL                 = new ErrorCode(-2);
    public static final ErrorCode TIMEOUT                = new ErrorCode(-3);
    public static final ErrorCode IOERR                  = new ErrorCode(-4);
    public static final ErrorCode INTERRUPT              = new ErrorCode(-5);
    public static final ErrorCode PARAM_ERR              = new ErrorCode(-6);
    public static final ErrorCode UN_INIT_ERR            = new ErrorCode(-7);
    public static final ErrorCode NOMEM                  = new ErrorCode(-8);
    public static final ErrorCode CHAN_OPEN_FAIL         = new ErrorCode(-9);
    public static final ErrorCode FILE_NOT_FOUND         = new ErrorCode(-10);
    public static final ErrorCode SYNTAX_ERR             = new ErrorCode(-11);
    public static final ErrorCode NOT_FOUND              = new ErrorCode(-12);
    public static final ErrorCode USAGE_ERROR            = new ErrorCode(-13);
    public static final ErrorCode BUSY_ERROR             = new ErrorCode(-14);
    public static final ErrorCode INTERNAL_ERROR         = new ErrorCode(-15);
    public static final ErrorCode NO_BANDS_FOUND         = new ErrorCode(-16);
    public static final ErrorCode MON_CONNECT_FAIL       = new ErrorCode(-17);
    public static final ErrorCode MON_XFER_FAIL          = new ErrorCode(-18);
    public static final ErrorCode LOST_ON_REBOOT         = new ErrorCode(-19);
    public static final ErrorCode FP_BOOT_TIMEOUT        = new ErrorCode(-20);
    public static final ErrorCode NOMON_NOTPROG          = new ErrorCode(-21);
    public static final ErrorCode OLD_FIRMWARE           = new ErrorCode(-22);
    public static final ErrorCode COMM_FAILED            = new ErrorCode(-23);
    public static final ErrorCode CMD_ERROR              = new ErrorCode(-24);
    public static final ErrorCode HW_VER_DIFFER          = new ErrorCode(-25);
    /**
     * EXCEPTION at -26 is one of the codes, distinct from the CodedException class that carries
     * codes.
     */
    public static final ErrorCode EXCEPTION              = new ErrorCode(-26);
    public static final ErrorCode PERMISSION_ERR         = new ErrorCode(-27);
    public static final ErrorCode OVERLAPPING            = new ErrorCode(-28);
    public static final ErrorCode NO_DATA                = new ErrorCode(-29);
    public static final ErrorCode UNSUPPORTED_DEVICE     = new ErrorCode(-30);
    public static final ErrorCode UNSUPPORTED_OPERATION  = new ErrorCode(-31);
    /**
     * The -100 band runs from -100 to -105.
     */
    public static final ErrorCode NAK                    = new ErrorCode(-100);
    public static final ErrorCode BAD_CONTENT            = new ErrorCode(-101);
    public static final ErrorCode AB_SVC_ERROR           = new ErrorCode(-102);
    public static final ErrorCode BAD_RSP                = new ErrorCode(-103);
    public static final ErrorCode CHECKSUM               = new ErrorCode(-104);
    public static final ErrorCode BAD_HOST_TIME          = new ErrorCode(-105);
    /**
     * The -200 band holds -200 to -204.
     */
    public static final ErrorCode BAD_PROTOCOL           = new ErrorCode(-200);
    public static final ErrorCode LOST_COMM              = new ErrorCode(-201);
    public static final ErrorCode NOCOMM                 = new ErrorCode(-202);
    public static final ErrorCode DB_ERROR               = new ErrorCode(-203);
    public static final ErrorCode DB_ACCESS              = new ErrorCode(-204);
    /**
     * -300 is the only code in its band.
     */
    public static final ErrorCode BAD_USER_CAL_STATE     = new ErrorCode(-300);
    /**
     * The -400 band runs from -400 to -409.
     */
    public static final ErrorCode OPEN_FAIL              = new ErrorCode(-400);
    public static final ErrorCode CLOSE_FAIL             = new ErrorCode(-401);
    public static final ErrorCode DELETE_FAIL            = new ErrorCode(-402);
    public static final ErrorCode WRITE_FAIL             = new ErrorCode(-403);
    public static final ErrorCode READ_FAIL              = new ErrorCode(-404);
    public static final ErrorCode CURSOR_FAIL            = new ErrorCode(-405);
    public static final ErrorCode QUERY_FAIL             = new ErrorCode(-406);
    public static final ErrorCode UPDATE_FAIL            = new ErrorCode(-407);
    public static final ErrorCode FILE_CORRUPT           = new ErrorCode(-408);
    public static final ErrorCode DATABASE_FULL          = new ErrorCode(-409);
    /**
     * The -1000 band runs from -1000 down to -1004.
     */
    public static final ErrorCode REGISTER_INVALID       = new ErrorCode(-1000);
    public static final ErrorCode REGISTER_WRITE_ONLY    = new ErrorCode(-1001);
    public static final ErrorCode REGISTER_READ_ONLY     = new ErrorCode(-1002);
    public static final ErrorCode REGISTER_BAD_KEY       = new ErrorCode(-1003);
    public static final ErrorCode REGISTER_COMMAND_FAILED= new ErrorCode(-1004);
    // @formatter:on

    private final int code;

    /**
     * Maps the wrapped int back to the name of the constant that holds it. For example, TIMEOUT
     * prints as TIMEOUT, while OK and SUCCESS print as NOERR because they share its instance and
     * its value 0.
     */
    @Override
    public String toString() {
        // Every constant declared above has a case here. Since the constructor is private, the
        // default branch is reached only if a constant is added without a matching case.
        switch (code) {
            // Zero comes first, then positive codes in ascending order, then negative codes from
            // -1 downward; the order does not change the result, since each case returns directly.
            case 0:
                return "NOERR";
            case 100:
                return "NOAUDIO";
            case 101:
                return "LOW_AUDIO";
            case 102:
                return "BAD_CHANPROT";
            case 103:
                return "BAD_CHAN_ID";
            case 104:
                return "REPLUG_DEVICE";
            case 105:
                return "NOT_CONFIGURED";
            case 106:
                return "AUDIO_CONFIG_FAIL";
            case 107:
                return "NO_AUDIO_DEVICE";
            case 108:
                return "NO_AUDIO_TONE";
            case 200:
                return "SYNC_THREAD_EXCEPTION";
            case 225:
                return "MACOSX_USB_WRITE_HANG";
            case 300:
                return "CX_WX_ERROR";
            case 301:
                return "CX_WORKER_KILLED";
            case 302:
                return "CX_WORKER_EXCEPTION";
            case 303:
                return "CX_DEVICE_REMOVED";
            case 304:
                return "CX_CONNECTOR_EXCEPTION";
            case 305:
                return "CX_CURL_INIT";
            case 306:
                return "CX_CURL_SETOPT";
            case 307:
                return "CX_NO_POST_BODY";
            case 308:
                return "CX_PARSE_ERROR";
            case 309:
                return "CX_CURL_PERFORM";
            case 310:
                return "CX_SERIAL_MISMATCH";
            case 311:
                return "CX_RESET_FAIL";
            case 312:
                return "CX_CURL_FORM";
            // Negative cases start here and follow the same bands as the constants.
            case -1:
                return "GENERAL_ERR";
            case -2:
                return "CANCEL";
            case -3:
                return "TIMEOUT";
            case -4:
                return "IOERR";
            case -5:
                return "INTERRUPT";
            case -6:
                return "PARAM_ERR";
            case -7:
                return "UN_INIT_ERR";
            case -8:
                return "NOMEM";
            case -9:
                return "CHAN_OPEN_FAIL";
            case -10:
                return "FILE_NOT_FOUND";
            case -11:
                return "SYNTAX_ERR";
            case -12:
                return "NOT_FOUND";
            case -13:
                return "USAGE_ERROR";
            case -14:
                return "BUSY_ERROR";
            case -15:
                return "INTERNAL_ERROR";
            case -16:
                return "NO_BANDS_FOUND";
            case -17:
                return "MON_CONNECT_FAIL";
            case -18:
                return "MON_XFER_FAIL";
            case -19:
                return "LOST_ON_REBOOT";
            case -20:
                return "FP_BOOT_TIMEOUT";
            case -21:
                return "NOMON_NOTPROG";
            case -22:
                return "OLD_FIRMWARE";
            case -23:
                return "COMM_FAILED";
            case -24:
                return "CMD_ERROR";
            case -25:
                return "HW_VER_DIFFER";
            case -26:
                return "EXCEPTION";
            case -27:
                return "PERMISSION_ERR";
            case -28:
                return "OVERLAPPING";
            case -29:
                return "NO_DATA";
            case -30:
                return "UNSUPPORTED_DEVICE";
            case -31:
                return "UNSUPPORTED_OPERATION";
            case -100:
                return "NAK";
            case -101:
                return "BAD_CONTENT";
            case -102:
                return "AB_SVC_ERROR";
            case -103:
                return "BAD_RSP";
            case -104:
                return "CHECKSUM";
            case -105:
                return "BAD_HOST_TIME";
            case -200:
                return "BAD_PROTOCOL";
            case -201:
                return "LOST_COMM";
            case -202:
                return "NOCOMM";
            case -203:
                return "DB_ERROR";
            case -204:
                return "DB_ACCESS";
            case -300:
                return "BAD_USER_CAL_STATE";
            case -400:
                return "OPEN_FAIL";
            case -401:
                return "CLOSE_FAIL";
            case -402:
                return "DELETE_FAIL";
            case -403:
                return "WRITE_FAIL";
            case -404:
                return "READ_FAIL";
            case -405:
                return "CURSOR_FAIL";
            case -406:
                return "QUERY_FAIL";
            case -407:
                return "UPDATE_FAIL";
            case -408:
                return "FILE_CORRUPT";
            case -409:
                return "DATABASE_FULL";
            case -1000:
                return "REGISTER_INVALID";
            case -1001:
                return "REGISTER_WRITE_ONLY";
            case -1002:
                return "REGISTER_READ_ONLY";
            case -1003:
                return "REGISTER_BAD_KEY";
            case -1004:
                return "REGISTER_COMMAND_FAILED";
            default:
                // The thrown object is java.lang.Error rather than an Exception, so a catch of
                // Exception around logging will not stop it; string concatenation of such a code
                // would throw as well.
                throw new Error("Unknown error code!");
        }
    }

    /**
     * Returns the raw int, for example -3 for TIMEOUT and 0 for NOERR, OK and SUCCESS; use this
     * form where a code must be stored, compared numerically or passed as a plain int.
     */
    public int getCode() {
        return code;
    }

    /**
     * Private, so instances can only be made here; that is what keeps reference comparison between
     * codes meaningful.
     */
    private ErrorCode(final int code) {
        this.code = code;
    }
}
