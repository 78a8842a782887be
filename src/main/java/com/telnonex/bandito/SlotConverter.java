/*
 * Converts stored activity and sleep data into slot arrays for the band API. Activity slots come
 * from summarizing a cursor over a time window in the requested time system. Sleep slots come from
 * sleep stage analysis of a recording in the current sleep database. Both methods return null when
 * there is no summary, and both can fill an optional props array with summary figures.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABActivitySlot;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSleepSlot;

import galmerio.ActivitySlot;
import galmerio.IntervalSummarizer;
import galmerio.SleepDatabase;
import galmerio.SleepRecording;
import galmerio.SleepSlotImpl;
import galmerio.SleepStageAnalyzer;
import galmerio.SlotCursor;
import galmerio.TimeSpan;
import galmerio.ZoneKind;

public abstract class SlotConverter
{
    public static ABActivitySlot[] getActivitySlots(SlotCursor cursor, int slotSize, TimeSpan window, ABDefs.ABTimeMode timeMode, int[] props)
    {
        ActivitySlot[] slotArray = null;
        // window must not be null; a timeMode outside the three known codes reaches summarize as a
        // null ZoneKind.
        IntervalSummarizer.IntervalSummary activitySlotSummary = IntervalSummarizer.summarize(cursor, slotSize, window.start, window.end, toTimeSystem(timeMode));
        if (null != activitySlotSummary) {
            int slotCount = activitySlotSummary.intervals.length;
            slotArray = new ActivitySlot[slotCount];
            for (int loopDex = 0; loopDex < slotCount; ++loopDex) {
               slotArray[loopDex] = new ActivitySlot(activitySlotSummary.intervals[loopDex]);
            }
            
            if (props != null) {
                // props[0] receives the inclusive span of the summary: start 100 and end 159 give
                // 60, and an end at or before start gives 0. A non-null props must have at least
                // one element.
                props[0] = (activitySlotSummary.end > activitySlotSummary.start) ? ((int) ((activitySlotSummary.end - activitySlotSummary.start) + 1)) : 0;
            }
        }
        
        return slotArray;
    }
    
    public static ABSleepSlot[] getSleepSlots(SlotCursor cursor, int slotSize, TimeSpan window, int[] noArg, int[] props, SleepRecording ref)
    {
        ABSleepSlot[] slotArray = null;
        SleepStageAnalyzer.StageResult sleepSummary = SleepStageAnalyzer.analyze(SleepDatabase.getCurrent(), ref);
        if (null != sleepSummary) {
            // Without epochs, null is returned even though a summary exists, and props are left
            // untouched.
            if (sleepSummary.hasEpochs()) {
                // Each figure is written only if props is long enough, so a shorter array receives
                // a prefix: an array of length 2 gets light and deep time only.
                if (null != props && props.length >= 1) props[0] = sleepSummary.lightTime;
                if (null != props && props.length >= 2) props[1] = sleepSummary.deepTime;
                if (null != props && props.length >= 3) props[2] = sleepSummary.awakeTime;
                if (null != props && props.length >= 4) props[3] = sleepSummary.onsetLatency;
                
                slotArray = new SleepSlotImpl[sleepSummary.epochs.length];
                for (int loopDex = 0; loopDex < sleepSummary.epochs.length; ++loopDex) {
                    slotArray[loopDex] = new SleepSlotImpl(sleepSummary.epochs[loopDex]);
                }
            }
        }
        
        return slotArray;
    }
    
    private static ZoneKind toTimeSystem(ABDefs.ABTimeMode nativeMode)
    {
        ZoneKind res = null;
        // Mode codes 0, 1 and 2 map to UTC, BLT and HLT, and any other code returns null.
        switch (nativeMode.getModeCode()) {
        case 0:
            res = ZoneKind.UTC;
            break;
        case 1:
            res = ZoneKind.BLT;
            break;
        case 2:
            res = ZoneKind.HLT;
            break;
        }
        return res;
    }
}
