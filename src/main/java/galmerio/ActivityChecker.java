/*
 * Scans the MONITOR slots of a time window for sustained stepping and asks the slot DAO to mark
 * each such run as aerobic. checkSleepWindow widens the window, loads the slots through the
 * session DAO and passes them to validateSamples. That method runs a three-state scan: a sample
 * above the step threshold opens a run, four qualifying samples in a row confirm it, and a gap, a
 * zero-step sample or two quiet samples close it with setAerobicInRange. The result is false when
 * the query yields no cursor or when any marking call returns false.
 */
package galmerio;

import java.util.ArrayList;

public class ActivityChecker
{
    /**
     * Returns false when the query gives no cursor, and otherwise the result of validateSamples.
     * The TimeSpan passed in is changed in place, so its start stays moved back after the call.
     */
    public static boolean checkSleepWindow(SleepDatabase sleepDatabase,
                                           TimeSpan timeSpan, long timestamp)
    {
        boolean isLikeToPassCriteria = false;

        // - move the start back by 20 minutes, clamped at zero
        timeSpan.start = Math.max(0L, timeSpan.start - 1200L);

        SlotDao dao = sleepDatabase.getSessionDao();

        // The filter list holds MONITOR alone, so the slots that come back are monitor details,
        // which validateSamples casts to SlotMonitorDetail.
        ArrayList slotTypes = new ArrayList(1);
        slotTypes.add(SlotType.MONITOR);

        SlotCursor cursor = dao.queryRangeFiltered(slotTypes, timeSpan.start, timeSpan.end,
                false, true);
        if (cursor != null) {
            ArrayList slots = cursor.getAllSlots();
            cursor.close();

            isLikeToPassCriteria = ActivityChecker.validateSamples(slots, dao);
        }

        return isLikeToPassCriteria;
    }

    /**
     * Time differences are taken between neighbouring list entries. The result starts true, so an
     * empty list returns true with nothing marked, and the loop condition stops the scan at the
     * first false from setAerobicInRange. Example with 70 steps every 60 s at t=0, 60, 120 and
     * 180: t=0 opens a run with count 1, t=180 brings the count to 4 and detects it, and a 0-step
     * sample at t=240 then marks 0 to 240.
     */
    private static boolean validateSamples(ArrayList slots,
                                           SlotDao slotDao)
    {
        boolean isLikeToPassCriteria = true;

        int numConsecutive = 0;
        long consecutiveStartTimestamp = 0;
        int numQuiet = 0;
        int numStepsInInterval = 0;
        int investigationState = INVESTIGATING;
        // Starts at 0, so the first timeDiff is large, but the first sample is always handled in
        // INVESTIGATING, which ignores timeDiff.
        long previousTimestamp = 0;

        SlotMonitorDetail sample = null;
        int numSamples = slots.size();

        for (int i = 0; isLikeToPassCriteria && i < numSamples; ++i)
        {
            sample = (SlotMonitorDetail) slots.get(i);
            long currentTimestamp = sample.getTimestamp();
            long timeDiff = currentTimestamp - previousTimestamp;

            switch (investigationState)
            {
                case INVESTIGATING:
                    // The count must be strictly above 60; a sample of exactly 60 steps does not
                    // open a run.
                    if (sample.getSteps() > AEROBIC_THRESHOLD)
                    {
                        numStepsInInterval = sample.getSteps();
                        consecutiveStartTimestamp = currentTimestamp;
                        numConsecutive = 1;
                        investigationState = IN_INTERVAL;
                    }
                    break;

                case IN_INTERVAL:
                    // - check if this interval is still continuous
                    // - if so, see if there are sufficient consecutive intervals
                    // - if not, return to INVESTIGATING
                    if ((timeDiff > AEROBIC_SLOT_PERIOD_SECS)
                            || (sample.getSteps() <= AEROBIC_THRESHOLD))
                    {
                        investigationState = INVESTIGATING;
                        numConsecutive = 0;
                        numStepsInInterval = 0;
                        // Only a gap revisits the sample, because it may open a new run; a
                        // low-step sample could not open one, so it is dropped.
                        if (timeDiff > AEROBIC_SLOT_PERIOD_SECS)
                        {
                            --i; // - look at the sample again when in INVESTIGATING
                        }
                    }
                    else
                    // - this interval qualifies
                    {
                        numStepsInInterval += sample.getSteps();
                        ++numConsecutive;
                        // The count includes the opening sample, so detection comes on the fourth
                        // qualifying sample, three periods after the start.
                        if (numConsecutive == NUM_CONSECUTIVE_INTERVALS)
                        {
                            investigationState = IN_AEROBIC_DETECTED;
                            numConsecutive = 0;
                            numQuiet = 0;
                        }
                    }
                    break;

                case IN_AEROBIC_DETECTED:
                    // - remain in aerobic
                    // - make mark and reset investigation if break in intervals
                    if (timeDiff > AEROBIC_SLOT_PERIOD_SECS)
                    {
                        --i; // - look at the sample again when in INVESTIGATING
                        investigationState = INVESTIGATING;
                        // After the decrement, i points at the sample before the gap, so the
                        // marked range ends at the last sample of the run, not at the one after
                        // the gap.
                        SlotMonitorDetail lastSlot = (SlotMonitorDetail) slots.get(i);
                        isLikeToPassCriteria = slotDao.setAerobicInRange(
                                consecutiveStartTimestamp,
                                lastSlot.getTimestamp());
                        numQuiet = 0;
                        numConsecutive = 0;
                    }
                    else if (sample.getSteps() == 0)
                    {
                        investigationState = INVESTIGATING;
                        // A zero-step sample ends the run at once and is included in the marked
                        // range.
                        isLikeToPassCriteria = slotDao.setAerobicInRange(
                                consecutiveStartTimestamp,
                                sample.getTimestamp());
                        numQuiet = 0;
                        numConsecutive = 0;
                    } // - if quiet, determine if multiple
                    else if (sample.getSteps() <= AEROBIC_THRESHOLD)
                    {
                        numStepsInInterval += sample.getSteps();
                        ++numQuiet;
                        // Any sample above the threshold clears numQuiet, so only two quiet
                        // samples in a row end the run, and the second one closes the range.
                        if (numQuiet > 1)
                        {
                            investigationState = INVESTIGATING;
                            isLikeToPassCriteria = slotDao.setAerobicInRange(
                                    consecutiveStartTimestamp,
                                    sample.getTimestamp());
                            numQuiet = 0;
                        }
                    }
                    else
                    {
                        numQuiet = 0;
                    }

                default:
                    break;
            }

            // This is set even when i was stepped back, so a revisited sample sees a timeDiff of
            // 0.
            previousTimestamp = currentTimestamp;
        }

        // A run still open when the list ends is marked up to the last sample. sample cannot be
        // null here, because reaching this state takes at least four samples.
        if (investigationState == IN_AEROBIC_DETECTED)
        {
            isLikeToPassCriteria = slotDao.setAerobicInRange(
                    consecutiveStartTimestamp, sample.getTimestamp());
        }

        return isLikeToPassCriteria;
    }

    /**
     * The states of the scan in validateSamples.
     */
    private static final int INVESTIGATING = 1;
    private static final int IN_INTERVAL = 2;
    private static final int IN_AEROBIC_DETECTED = 3;

    /**
     * The step count that a sample must exceed to count as active.
     */
    private static final int AEROBIC_THRESHOLD = 60;
    /**
     * The largest gap, in seconds between neighbouring samples, that still counts as continuous.
     */
    private static final int AEROBIC_SLOT_PERIOD_SECS = 60;
    /**
     * The number of qualifying samples, the opening one included, needed to confirm a run.
     */
    private static final int NUM_CONSECUTIVE_INTERVALS = 4;
}
