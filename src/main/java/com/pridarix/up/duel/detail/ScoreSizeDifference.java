/*
 * Maps the gap between two scores to one of four size levels, ignoring which side leads.
 */
package com.pridarix.up.duel.detail;

public enum ScoreSizeDifference
{
    EQUAL, SMALL, MEDIUM, LARGE;

    // Buckets the absolute score difference in steps of 500
    public static ScoreSizeDifference fromScoreDifference(int scoreDifference)
    {
        ScoreSizeDifference difference;

        // Example: -1250 gives 2.5, floored to 2, so MEDIUM; 499 gives 0, EQUAL; any gap of 1500
        // or more, of either sign, is LARGE.
        switch (Math.abs(
                (int)Math.round(
                        Math.floor(Math.abs(scoreDifference / 500.0)))))
        {
            case 0:
                difference = EQUAL;
                break;

            case 1:
                difference = SMALL;
                break;

            case 2:
                difference = MEDIUM;
                break;

            case 3:
                difference = LARGE;
                break;

            default:
                difference = LARGE;
                break;
        }

        return difference;
    }
}
