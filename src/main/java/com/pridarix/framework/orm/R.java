package com.pridarix.framework.orm;

public final class R {
    public static final class attr {
        public static final int outerColor = 2130772208;
        public static final int pressedRingWidth = 2130772210;
        public static final int ringWidth = 2130772209;
    }
    public static final class color {
        public static final int ActionBarBGDefault = 2131689547;
        public static final int ActionBarBGMan = 2131689548;
        public static final int ActionBarBGWoman = 2131689549;
        public static final int ActionBarBtnPressed = 2131689550;
        public static final int ActionBarText = 2131689551;
        public static final int ActionBarTextPressed = 2131689552;
        public static final int ActionBarTextWhite = 2131689553;
        public static final int ActionBarTitleMan = 2131689554;
        public static final int ActionBarTitleWoman = 2131689555;
        public static final int Black = 2131689556;
        public static final int TrendsBarBGDefault = 2131689927;
        public static final int TrendsBarBGMan = 2131689928;
    }
    public static final class drawable {
        public static final int drawable_7f020127 = 2130837799;
        public static final int drawable_7f020128 = 2130837800;
        public static final int drawable_7f020129 = 2130837801;
        public static final int drawable_7f02012a = 2130837802;
        public static final int drawable_7f02012b = 2130837803;
        public static final int drawable_7f02012c = 2130837804;
        public static final int drawable_7f02012d = 2130837805;
        public static final int drawable_7f02012e = 2130837806;
        public static final int drawable_7f02012f = 2130837807;
        public static final int drawable_7f020130 = 2130837808;
        public static final int drawable_7f020131 = 2130837809;
        public static final int drawable_7f020132 = 2130837810;
        public static final int drawable_7f020133 = 2130837811;
        public static final int drawable_7f020134 = 2130837812;
        public static final int drawable_7f020135 = 2130837813;
        public static final int drawable_7f020136 = 2130837814;
        public static final int drawable_7f020137 = 2130837815;
        public static final int drawable_7f020138 = 2130837816;
        public static final int drawable_7f020139 = 2130837817;
        public static final int drawable_7f02013a = 2130837818;
        public static final int drawable_7f02013b = 2130837819;
        public static final int drawable_7f02013c = 2130837820;
        public static final int drawable_7f02013d = 2130837821;
        public static final int drawable_7f02013e = 2130837822;
        public static final int drawable_7f02013f = 2130837823;
        public static final int drawable_7f020140 = 2130837824;
        public static final int drawable_7f0202ca = 2130838218;
        public static final int drawable_7f0202cb = 2130838219;
        public static final int drawable_7f0202cc = 2130838220;
        public static final int drawable_7f0202cd = 2130838221;
    }
    public static final class id {
        public static final int pressedRing = 2131755111;
        public static final int pressedRingText = 2131755112;
        public static final int rssText = 2131755070;
    }
    public static final class integer {
        public static final int pressedRingDelay = 2131558406;
    }
    public static final class string {
        public static final int string_7f090024 = 2131296292;
        public static final int string_7f090025 = 2131296293;
        public static final int string_7f090026 = 2131296294;
        public static final int string_7f090027 = 2131296295;
        public static final int string_7f090028 = 2131296296;
        public static final int string_7f090029 = 2131296297;
        public static final int string_7f09002a = 2131296298;
        public static final int string_7f09002b = 2131296299;
        public static final int string_7f09002c = 2131296300;
        public static final int string_7f09002d = 2131296301;
        public static final int string_7f09002e = 2131296302;
        public static final int string_7f09002f = 2131296303;
        public static final int string_7f090030 = 2131296304;
        public static final int string_7f090031 = 2131296305;
        public static final int string_7f090032 = 2131296306;
        public static final int string_7f090033 = 2131296307;
        public static final int string_7f090034 = 2131296308;
        public static final int string_7f090035 = 2131296309;
        public static final int string_7f090036 = 2131296310;
        public static final int string_7f090037 = 2131296311;
        public static final int string_7f090038 = 2131296312;
        public static final int string_7f090039 = 2131296313;
        public static final int string_7f09003a = 2131296314;
        public static final int string_7f09003b = 2131296315;
        public static final int string_7f09003c = 2131296316;
        public static final int string_7f09003d = 2131296317;
        public static final int string_7f09003e = 2131296318;
        public static final int string_7f09003f = 2131296319;
        public static final int string_7f090040 = 2131296320;
        public static final int string_7f090041 = 2131296321;
        public static final int string_7f090042 = 2131296322;
        public static final int string_7f090043 = 2131296323;
        public static final int string_7f0909a3 = 2131298723;
        public static final int string_7f0909a4 = 2131298724;
    }
    public static final class styleable {
        public static final int[] PressedRing = {2130772208, 2130772209, 2130772210};
        public static final int PressedRing_outerColor = 0;
        public static final int PressedRing_pressedRingWidth = 2;
        public static final int PressedRing_ringWidth = 1;
    }
}
