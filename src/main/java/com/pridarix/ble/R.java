package com.pridarix.ble;

public final class R {
    public static final class attr {
        public static final int ATTR_0 /* 2130772210 */ = 2130772210;
        public static final int ATTR_1 /* 2130772209 */ = 2130772209;
        public static final int ATTR_2 /* 2130772208 */ = 2130772208;
    }

    public static final class color {
        public static final int COLOR_0 /* 2131689547 */ = 2131689547;
        public static final int COLOR_1 /* 2131689548 */ = 2131689548;
        public static final int COLOR_2 /* 2131689549 */ = 2131689549;
        public static final int COLOR_3 /* 2131689550 */ = 2131689550;
        public static final int COLOR_4 /* 2131689551 */ = 2131689551;
        public static final int COLOR_5 /* 2131689552 */ = 2131689552;
        public static final int COLOR_6 /* 2131689553 */ = 2131689553;
        public static final int COLOR_7 /* 2131689554 */ = 2131689554;
        public static final int COLOR_8 /* 2131689555 */ = 2131689555;
        public static final int COLOR_9 /* 2131689556 */ = 2131689556;
        public static final int COLOR_10 /* 2131689927 */ = 2131689927;
        public static final int COLOR_11 /* 2131689928 */ = 2131689928;
    }

    public static final class drawable {
        public static final int DRAWABLE_0 /* 2130837799 */ = 2130837799;
        public static final int DRAWABLE_1 /* 2130837800 */ = 2130837800;
        public static final int DRAWABLE_10 /* 2130837809 */ = 2130837809;
        public static final int DRAWABLE_11 /* 2130837810 */ = 2130837810;
        public static final int DRAWABLE_12 /* 2130837811 */ = 2130837811;
        public static final int DRAWABLE_13 /* 2130837812 */ = 2130837812;
        public static final int DRAWABLE_14 /* 2130837813 */ = 2130837813;
        public static final int DRAWABLE_15 /* 2130837814 */ = 2130837814;
        public static final int DRAWABLE_16 /* 2130837815 */ = 2130837815;
        public static final int DRAWABLE_17 /* 2130837816 */ = 2130837816;
        public static final int DRAWABLE_18 /* 2130837817 */ = 2130837817;
        public static final int DRAWABLE_19 /* 2130837818 */ = 2130837818;
        public static final int DRAWABLE_2 /* 2130837801 */ = 2130837801;
        public static final int DRAWABLE_20 /* 2130837819 */ = 2130837819;
        public static final int DRAWABLE_21 /* 2130837820 */ = 2130837820;
        public static final int DRAWABLE_22 /* 2130837821 */ = 2130837821;
        public static final int DRAWABLE_23 /* 2130837822 */ = 2130837822;
        public static final int DRAWABLE_24 /* 2130837823 */ = 2130837823;
        public static final int DRAWABLE_25 /* 2130837824 */ = 2130837824;
        public static final int DRAWABLE_26 /* 2130838218 */ = 2130838218;
        public static final int DRAWABLE_27 /* 2130838219 */ = 2130838219;
        public static final int DRAWABLE_28 /* 2130838220 */ = 2130838220;
        public static final int DRAWABLE_29 /* 2130838221 */ = 2130838221;
        public static final int DRAWABLE_3 /* 2130837802 */ = 2130837802;
        public static final int DRAWABLE_4 /* 2130837803 */ = 2130837803;
        public static final int DRAWABLE_5 /* 2130837804 */ = 2130837804;
        public static final int DRAWABLE_6 /* 2130837805 */ = 2130837805;
        public static final int DRAWABLE_7 /* 2130837806 */ = 2130837806;
        public static final int DRAWABLE_8 /* 2130837807 */ = 2130837807;
        public static final int DRAWABLE_9 /* 2130837808 */ = 2130837808;
    }

    public static final class id {
        public static final int ID_0 /* 2131755111 */ = 2131755111;
        public static final int ID_1 /* 2131755112 */ = 2131755112;
        public static final int ID_2 /* 2131755070 */ = 2131755070;
    }

    public static final class integer {
        public static final int INTEGER_0 /* 2131558406 */ = 2131558406;
    }

    public static final class string {
        public static final int STRING_0 /* 2131298723 */ = 2131298723;
        public static final int STRING_1 /* 2131298724 */ = 2131298724;
        public static final int STRING_10 /* 2131296300 */ = 2131296300;
        public static final int STRING_11 /* 2131296301 */ = 2131296301;
        public static final int STRING_12 /* 2131296302 */ = 2131296302;
        public static final int STRING_13 /* 2131296303 */ = 2131296303;
        public static final int STRING_14 /* 2131296304 */ = 2131296304;
        public static final int STRING_15 /* 2131296305 */ = 2131296305;
        public static final int STRING_16 /* 2131296306 */ = 2131296306;
        public static final int STRING_17 /* 2131296307 */ = 2131296307;
        public static final int STRING_18 /* 2131296308 */ = 2131296308;
        public static final int STRING_19 /* 2131296309 */ = 2131296309;
        public static final int STRING_2 /* 2131296292 */ = 2131296292;
        public static final int STRING_20 /* 2131296310 */ = 2131296310;
        public static final int STRING_21 /* 2131296311 */ = 2131296311;
        public static final int STRING_22 /* 2131296312 */ = 2131296312;
        public static final int STRING_23 /* 2131296313 */ = 2131296313;
        public static final int STRING_24 /* 2131296314 */ = 2131296314;
        public static final int STRING_25 /* 2131296315 */ = 2131296315;
        public static final int STRING_26 /* 2131296316 */ = 2131296316;
        public static final int STRING_27 /* 2131296317 */ = 2131296317;
        public static final int STRING_28 /* 2131296318 */ = 2131296318;
        public static final int STRING_29 /* 2131296319 */ = 2131296319;
        public static final int STRING_3 /* 2131296293 */ = 2131296293;
        public static final int STRING_30 /* 2131296320 */ = 2131296320;
        public static final int STRING_31 /* 2131296321 */ = 2131296321;
        public static final int STRING_32 /* 2131296322 */ = 2131296322;
        public static final int STRING_33 /* 2131296323 */ = 2131296323;
        public static final int STRING_4 /* 2131296294 */ = 2131296294;
        public static final int STRING_5 /* 2131296295 */ = 2131296295;
        public static final int STRING_6 /* 2131296296 */ = 2131296296;
        public static final int STRING_7 /* 2131296297 */ = 2131296297;
        public static final int STRING_8 /* 2131296298 */ = 2131296298;
        public static final int STRING_9 /* 2131296299 */ = 2131296299;
    }

    public static final class styleable {
        public static final int INDEX_0 /* 0 */ = 0;
        public static final int[] ATTRS = {2130772208, 2130772209, 2130772210};
        public static final int INDEX_1 /* 1 */ = 1;
        public static final int INDEX_2 /* 2 */ = 2;
    }
}
