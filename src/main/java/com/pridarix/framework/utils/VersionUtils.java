package com.pridarix.framework.utils;

/**
 * Utility class dealing with versions for the wearables
 *
 */
public class VersionUtils {

    private static final String TAG = VersionUtils.class.getSimpleName();

    public static final String VERSION_1_1_0 = "1.1.0";
    public static final String VERSION_1_2_0 = "1.2.0";
    public static final String VERSION_1_3_0 = "1.3.0";

    public static final String PREV_FW_VERSION_KEY = "PrevFwVersion";
    public static final String CURRENT_FW_VERSION_KEY = "CurrentFwVersion";

    /**
     * Compares two version strings and returns <code>true</code> if first string is greater.
     *
     * Note: Only numbers between ., - or "one or more alphabet characters" are compared.
     *
     * Limitations: Doesn't compare alphabetic strings.
     *
     * @param v1 Version string
     * @param v2 Version string
     * @return true if <code>v1</code> is a later version than <code>v2</code>; false otherwise
     */
    public static boolean isGreaterVersion(String v1, String v2) {
        boolean isGreater = false;
        // The class matches '-', '.' and ASCII letters, and a run of them is one separator.
        // "1.2-beta3" gives 1, 2, 3. "v1.2" gives an empty first part, and that empty part goes to
        // the catch below.
        String[] v1List = v1.split("[-.[a-z][A-Z]]+");
        String[] v2List = v2.split("[-.[a-z][A-Z]]+");
        // Only the shared leading parts are compared, so "1.2" against "1.2.1" is not greater.
        int minLength = v1List.length < v2List.length ? v1List.length : v2List.length;
        for (int i = 0; i < minLength; i++) {
            try {
                int v1Digit = Integer.parseInt(v1List[i]);
                int v2Digit = Integer.parseInt(v2List[i]);
                if (v1Digit > v2Digit) {
                    isGreater = true;
                    break;
                } else if (v1Digit < v2Digit) {
                    isGreater = false;
                    break;
                }
                // Digits are equal. Continue to next loop iteration.
            } catch (NumberFormatException exception) {
                // A version part is not a number.
                JBLog.warn(TAG, "Bad version number, assuming greater version.", exception);
                // This is also reached when only v2 has a part that is not a number.
                isGreater = true;
                break;
            }
        }
        return isGreater;
    }
}
