package com.pridarix.up.utils;

public class VersionUtils {

    /**
     * Compare two string versions prefixes
     *
     * @param version1
     * @param version2
     * @param prefixLength number of leading characters to compare
     * @return the difference of the first differing characters,
     *  or 0 if the prefixes are equal or either version is null or empty
     */
    public static int compareVersionsPrefix(String version1, String version2, int prefixLength) {
        if ((version1 == null || version2 == null) || (version1.length() == 0 || version2.length() == 0)) {
            return 0;
        }

        int length = version1.length() > version2.length() ? version2.length() : version1.length();
        if (prefixLength < length) {
            length = prefixLength;
        }

        for (int i = 0; i < length; ++i) {
            char c1 = version1.charAt(i);
            char c2 = version2.charAt(i);
            if (c1 != c2) {
                return c1 - c2;
            }
        }
        return 0;
    }

    /**
     * Check if version 1 is newer than version2
     *
     * @param version1
     * @param version2
     * @return true: if version1 > version2
     * false : otherwise
     */
    public static boolean isNewerVersion(String version1, String version2, int prefix) {
        return compareVersionsPrefix(version1, version2, prefix) > 0;
    }

        /**
         * Compare two version by their first character.
         *
         * @param version1
         * @param version2
         * @return true if the first characters of both versions are equal.
         */
    public static boolean isSameVersion(String version1, String version2) {
        return compareCharAt(version1, version2, 0) == 0;
    }

    /**
     * Compare a character at the index between two strings
     * @param s1
     * @param s2
     * @param index
     * @return difference of characters
     */
    public static int compareCharAt(String s1, String s2, int index) {
        int diff = 0;
        if ((s1 == null || s2 == null)) {
            return diff;
        }
        String s1Trimmed = s1.trim();
        String s2Trimmed = s2.trim();
        if ((s1Trimmed.length() == 0 || s2Trimmed.length() == 0)) {
            return diff;
        }

        if (s1Trimmed.length() - 1 < index || s2Trimmed.length() - 1 < index) {
            return diff;
        }

        char c1 = s1Trimmed.charAt(index);
        char c2 = s2Trimmed.charAt(index);

        diff = c1 - c2;
        return diff;

    }
}
