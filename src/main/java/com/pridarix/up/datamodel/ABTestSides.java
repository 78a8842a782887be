/*
 * Reads experiment assignments from a JSON object into string fields and answers yes/no or numeric
 * questions about them. The JSON constructor copies each known key with optString, so a missing
 * key becomes an empty string, while the no-argument constructor leaves every field null. The
 * query methods then compare those strings with the treatment and control constants declared here,
 * and each one treats null as off or 0.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.utils.JBLog;

import org.json.JSONObject;

/**
 * Holds the AB test sides read from a JSON sides node.
 */
public class ABTestSides {

    /**
     * Key in the sides JSON whose value is copied into changexClientTest.
     */
    public static final String SMARTCOACH_CLIENT_TEST = "changex_test_11_android_client";
    public static final String SMARTCOACH_CLIENT_TEST_TREATMENT = "changex_test_11_treatmeant";

    /**
     * Key whose value fills smartCoachActiveTimeExp and is checked against the treatment constant
     * below.
     */
    public static final String SMARTCOACH_ACTIVE_TIME_EXP = "android_client_show_active_time";
    public static final String SMARTCOACH_ACTIVE_TIME_EXP_TREATMENT = "android_client_show_active_time_treatment";
    public static final long SMARTCOACH_ACTIVE_TIME_EXP_THREE_START_TIME = 1463529600L; //May 18, 2016

    /**
     * Key whose value fills smartCoachOobeExplicitGoalSetExp; only the control value is named, and
     * any other non-empty value counts as on.
     */
    public static final String SMARTCOACH_OOBE_EXPLICIT_GOAL_SET_EXP = "android_client_no_default_oobe_goal";
    public static final String SMARTCOACH_OOBE_EXPLICIT_GOAL_SET_EXP_CONTROL = "android_client_no_default_oobe_goal_control";

    private final static String TAG = "ABTestSides";
    public String changexClientTest;
    public String smartCoachActiveTimeExp;
    public String smartCoachOobeExplicitGoalSetExp;
    /**
     * variable that determines duel buttons placement on invite friends screen : "btn_at_top" places them at the top
     */
    private String inviteFriendDuelsButtonPlacement;

    public ABTestSides() {
    }

    /**
     * A null sidesObject leaves every field null, so all the query methods report off or 0.
     */
    public ABTestSides(final JSONObject sidesObject) {
        if (sidesObject != null) {
            this.inviteFriendDuelsButtonPlacement = sidesObject.optString("invite_friend_duels_btn_placement");
            this.changexClientTest = sidesObject.optString(SMARTCOACH_CLIENT_TEST);
            this.smartCoachActiveTimeExp = sidesObject.optString(SMARTCOACH_ACTIVE_TIME_EXP);
            this.smartCoachOobeExplicitGoalSetExp = sidesObject.optString(SMARTCOACH_OOBE_EXPLICIT_GOAL_SET_EXP);
        }
    }

    public boolean isDuelsBtlPlacementTop (){
        // Matching ignores case, so "BTN_AT_TOP" also gives true, while null, "" or any other
        // value gives false.
        boolean topPlacement =  this.inviteFriendDuelsButtonPlacement != null && this.inviteFriendDuelsButtonPlacement.equalsIgnoreCase("btn_at_top");
        JBLog.debug(TAG, "Duel Button placement at the top : %s", String.valueOf(topPlacement));
        return topPlacement;
    }

    public boolean isSCActiveTimeExpOn() {
        // Only an exact, case-sensitive match with the treatment constant turns this on; null, ""
        // or any other arm name gives false.
        return this.smartCoachActiveTimeExp != null && !this.smartCoachActiveTimeExp.isEmpty() && this.smartCoachActiveTimeExp.equals(SMARTCOACH_ACTIVE_TIME_EXP_TREATMENT);
    }

    public boolean isSCOobeExplicitGoalSetExpOn() {
        // Unlike the check above, this tests against control, so any non-empty value other than
        // the control constant returns true, including an unknown arm name.
        return this.smartCoachOobeExplicitGoalSetExp != null && !this.smartCoachOobeExplicitGoalSetExp.isEmpty() && !this.smartCoachOobeExplicitGoalSetExp.equals(SMARTCOACH_OOBE_EXPLICIT_GOAL_SET_EXP_CONTROL);
    }

    public int getSCOobeExplicitGoalSetExpValue() {
        // Defaults to 0 for null or non-numeric values: "3" gives 3, while "" or the control
        // string fails to parse, prints the stack trace and leaves 0.
        int value = 0;
        if (this.smartCoachOobeExplicitGoalSetExp != null) {
            try {
                value = Integer.parseInt(this.smartCoachOobeExplicitGoalSetExp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }


}
