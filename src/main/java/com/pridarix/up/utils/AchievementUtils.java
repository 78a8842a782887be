package com.pridarix.up.utils;

import android.content.Context;

import com.pridarix.up.ArmstrongApplication;

import java.text.NumberFormat;
import java.util.Locale;

public class AchievementUtils {

    /** Number for formatting scores and goals given in achivements */
    private static final int ONE_MILLION = 1000000;

    /**
     * Format an integer value from an achievement as either an integer, or using a short representation for millions.
     *  If the value is a million or above, and the we are using US locale, the millions format is used with the
     *  number of millions (e.g. 1M, 2M, etc).
     *  Else, locale-dependent number formatting will be used (e.g. 1,234,567)
     * @param score
     * @param formatStringM String for showing the short numbers in millions. The format should use this abbreviation
     *                      with the initial number for the value in the position of the variable field
     * @param formatStringNoM String format to use for the score, with the one number format as input,
     *                        or a negative value to return the formatted number only
     * @return Formatted string for the achievement value
     */
    public static String formatAchievementValue (int score, int formatStringM, int formatStringNoM) {
        String displayScore = null;

        Context context = ArmstrongApplication.getInstance();

        // Integer division truncates, so 2,500,000 gives 2 and the remainder is not shown.
        int scoreInM = score/ONE_MILLION;

        // Only a US default locale gets the millions form. Every other locale always gets the full
        // grouped number.
        if (scoreInM >= 1 && Locale.getDefault().equals(Locale.US)) {
            displayScore = context.getString(formatStringM, scoreInM);
        } else {
            // Grouping follows the default locale, so 1234567 may come out as 1,234,567 or
            // 1.234.567.
            NumberFormat format = NumberFormat.getInstance();
            String scoreString = format.format(Integer.valueOf(score));
            if (formatStringNoM >= 0) {
                displayScore = context.getString(formatStringNoM, scoreString);
            } else {
                displayScore = String.valueOf(scoreString);
            }
        }

        return displayScore;
    }

}
