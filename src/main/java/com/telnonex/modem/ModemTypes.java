/*
 * Defines three constant-class types, each wrapping an int code behind a private constructor, so
 * every code has a single instance and == comparison works. ModemMode names the modulation modes
 * and maps codes back through fromCode. ModeAlias repeats the same seven modes without an unknown
 * entry or a lookup. ErrorCode lists the results passed to ErrorListener. Each toString switches
 * on the code to return the constant's name.
 */
package com.telnonex.modem;

public class ModemTypes
{
    public static class ModemMode
    {
        /**
         * Codes 0 to 4 are the 2-ary FSK modes in the order of their number suffix, which
         * ModemSettings relies on when it takes the minimum of two codes or steps one code down;
         * 32 and 33 sit outside that run, so those steps never reach them.
         */
        public static final ModemMode MODE_2_ARY_FSK_1470 = new ModemMode(0);
        public static final ModemMode MODE_2_ARY_FSK_2940 = new ModemMode(1);
        public static final ModemMode MODE_2_ARY_FSK_4410 = new ModemMode(2);
        public static final ModemMode MODE_2_ARY_FSK_6300 = new ModemMode(3);
        public static final ModemMode MODE_2_ARY_FSK_7350 = new ModemMode(4);
        public static final ModemMode MODE_4_ARY_FSK_2940 = new ModemMode(32);
        public static final ModemMode MODE_2_ARY_OOK_1470 = new ModemMode(33);
        public static final ModemMode MODE_UNKNOWN = new ModemMode(-1);

        private final int code;

        private ModemMode(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        /**
         * No declared constant reaches the empty default, since every code has a case.
         */
        @Override
        public String toString()
        {
            String str = "";
            switch (this.code)
            {
                default:
                    break;
                case -1:
                    str = "MODE_UNKNOWN";
                    break;
                case 0:
                    str = "MODE_2_ARY_FSK_1470";
                    break;
                case 1:
                    str = "MODE_2_ARY_FSK_2940";
                    break;
                case 2:
                    str = "MODE_2_ARY_FSK_4410";
                    break;
                case 3:
                    str = "MODE_2_ARY_FSK_6300";
                    break;
                case 4:
                    str = "MODE_2_ARY_FSK_7350";
                    break;
                case 32:
                    str = "MODE_4_ARY_FSK_2940";
                    break;
                case 33:
                    str = "MODE_2_ARY_OOK_1470";
                    break;
            }
            return str;
        }

        /**
         * Any code without a constant, -1 included, yields MODE_UNKNOWN, so code arithmetic such
         * as code - 1 still returns a non-null mode.
         */
        public static ModemMode fromCode(int code)
        {
            ModemMode mode;
            switch (code)
            {
                default:
                    mode = MODE_UNKNOWN;
                    break;
                case 0:
                    mode = MODE_2_ARY_FSK_1470;
                    break;
                case 1:
                    mode = MODE_2_ARY_FSK_2940;
                    break;
                case 2:
                    mode = MODE_2_ARY_FSK_4410;
                    break;
                case 3:
                    mode = MODE_2_ARY_FSK_6300;
                    break;
                case 4:
                    mode = MODE_2_ARY_FSK_7350;
                    break;
                case 32:
                    mode = MODE_4_ARY_FSK_2940;
                    break;
                case 33:
                    mode = MODE_2_ARY_OOK_1470;
                    break;
            }
            return mode;
        }
    }

    /**
     * Uses the same codes and names as ModemMode minus MODE_UNKNOWN; with no fromCode, its
     * instances come only from these constants.
     */
    static class ModeAlias
    {
        static final ModeAlias MODE_2_ARY_FSK_1470 = new ModeAlias(0);
        static final ModeAlias MODE_2_ARY_FSK_2940 = new ModeAlias(1);
        static final ModeAlias MODE_2_ARY_FSK_4410 = new ModeAlias(2);
        static final ModeAlias MODE_2_ARY_FSK_6300 = new ModeAlias(3);
        static final ModeAlias MODE_2_ARY_FSK_7350 = new ModeAlias(4);
        static final ModeAlias MODE_4_ARY_FSK_2940 = new ModeAlias(32);
        static final ModeAlias MODE_2_ARY_OOK_1470 = new ModeAlias(33);

        private final int code;

        private ModeAlias(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        @Override
        public String toString()
        {
            String modeName = "";
            switch (this.code)
            {
                default:
                    break;
                case 0:
                    modeName = "MODE_2_ARY_FSK_1470";
                    break;
                case 1:
                    modeName = "MODE_2_ARY_FSK_2940";
                    break;
                case 2:
                    modeName = "MODE_2_ARY_FSK_4410";
                    break;
                case 3:
                    modeName = "MODE_2_ARY_FSK_6300";
                    break;
                case 4:
                    modeName = "MODE_2_ARY_FSK_7350";
                    break;
                case 32:
                    modeName = "MODE_4_ARY_FSK_2940";
                    break;
                case 33:
                    modeName = "MODE_2_ARY_OOK_1470";
                    break;
            }
            return modeName;
        }
    }

    public static class ErrorCode
    {
        /**
         * Code 0 marks success; ModemReceiver sends it with the received length, while its errors
         * carry -1.
         */
        public static final ErrorCode NOERR = new ErrorCode(0);
        public static final ErrorCode ROUTE_NOT_COMPATIBLE = new ErrorCode(1);
        public static final ErrorCode VOLUME_LOW = new ErrorCode(2);
        public static final ErrorCode NO_AUDIO_INPUT = new ErrorCode(3);
        public static final ErrorCode AUDIO_SERVER_DIED = new ErrorCode(4);
        public static final ErrorCode INTERRUPTED = new ErrorCode(5);
        public static final ErrorCode IOERR = new ErrorCode(6);
        /**
         * Codes do not follow declaration order: SYSTEM_VOLUME_OVERRIDE is 21, while TX_TIMEOUT
         * onward continue from 7 to 12.
         */
        public static final ErrorCode SYSTEM_VOLUME_OVERRIDE = new ErrorCode(21);
        public static final ErrorCode TX_TIMEOUT = new ErrorCode(7);
        public static final ErrorCode TX_INTERRUPTED = new ErrorCode(8);
        /**
         * ModemReceiver uses this both when the receive timer expires and when the recorder fails
         * to start.
         */
        public static final ErrorCode RX_TIMEOUT = new ErrorCode(9);
        public static final ErrorCode RX_INVALID_DATA = new ErrorCode(10);
        public static final ErrorCode RX_BUFFER_OVERFLOW = new ErrorCode(11);
        public static final ErrorCode RX_INTERRUPTED = new ErrorCode(12);

        private final int code;

        private ErrorCode(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        /**
         * Case 21 comes last; codes with no case give the empty string, which no declared constant
         * hits.
         */
        @Override
        public String toString()
        {
            String errName = "";
            switch (this.code)
            {
                default:
                    break;
                case 0:
                    errName = "NOERR";
                    break;
                case 1:
                    errName = "ROUTE_NOT_COMPATIBLE";
                    break;
                case 2:
                    errName = "VOLUME_LOW";
                    break;
                case 3:
                    errName = "NO_AUDIO_INPUT";
                    break;
                case 4:
                    errName = "AUDIO_SERVER_DIED";
                    break;
                case 5:
                    errName = "INTERRUPTED";
                    break;
                case 6:
                    errName = "IOERR";
                    break;
                case 7:
                    errName = "TX_TIMEOUT";
                    break;
                case 8:
                    errName = "TX_INTERRUPTED";
                    break;
                case 9:
                    errName = "RX_TIMEOUT";
                    break;
                case 10:
                    errName = "RX_INVALID_DATA";
                    break;
                case 11:
                    errName = "RX_BUFFER_OVERFLOW";
                    break;
                case 12:
                    errName = "RX_INTERRUPTED";
                    break;
                case 21:
                    errName = "SYSTEM_VOLUME_OVERRIDE";
                    break;
            }
            return errName;
        }
    }
}
