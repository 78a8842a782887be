/*
 * Splits the slots read from a cursor into fixed-length intervals starting at start, summing each
 * activity slot's figures into the MotionState of the interval its zone time falls in. RMR slots
 * are set aside during that pass. Afterwards each one's kcals are shared out over the intervals
 * that overlap the hour it covers. Intervals that no slot reaches copy idleSecs and activity from
 * the interval before them.
 */
package galmerio;

import java.text.DateFormat;
import java.util.ArrayList;

public class IntervalSummarizer {
  public static IntervalSummary summarize(SlotCursor cursor,
      int secsPerInterval, long start, long end, ZoneKind zone) {
    if (start > end) return null;

    // Rounds up, so a partial last interval still counts: start 0, end 3600, 900 seconds each
    // gives (3600 + 899) / 900 = 4, while start equal to end gives 0 and returns null.
    int nums = ((int) (end - start) + secsPerInterval - 1) / secsPerInterval;
    if (nums == 0) return null;
    // Always move to the first slot
    final Slot firstSlot = (cursor.moveToFirst()) ? cursor.getSlot() :
      new SlotMonitorDetail(start, TimeUtil.offsetMillis());

    IntervalSummary result = new IntervalSummary(nums);
    // These values are replaced once all slots are read.
    result.end = result.start = firstSlot.getTimestamp();

    long scaledTime = start, nextScaledTime = start + secsPerInterval;
    result.intervals[0] = new MotionState();
    result.intervals[0].startTime = scaledTime;
    result.intervals[0].idleSecs = 0;
    if (firstSlot instanceof ActivityDetail) {
      result.intervals[0].activity = ((ActivityDetail) firstSlot).getActivityType();
    } else {
      result.intervals[0].activity = ActivityType.WALKING;
    }

    ArrayList<Slot> rmrSlots = new ArrayList<Slot>();

    int i = 0;
    // Partition all slots into corresponding intervals
    nextSlot:
    for(Slot slot; (slot = cursor.getSlot()) != null;) {
      if (slot.getSlotType() == SlotType.RMR) {
        rmrSlots.add(slot);
      } else {
        if (slot.timeFor(zone) < scaledTime)
          ;
        // Moves i forward to the interval whose window holds this slot, creating each interval on
        // the way. If i reaches nums, reading stops at once and any later slots, RMR ones
        // included, are left unread.
        if (slot.timeFor(zone) >= nextScaledTime) {
          scaledTime = nextScaledTime;
          // Fill the idle slots up to the interval holding this slot
          while (true) {
            nextScaledTime = scaledTime + secsPerInterval;
            if (++i >= nums)
              break nextSlot;
            result.intervals[i] = new MotionState();
            result.intervals[i].startTime = scaledTime;
            result.intervals[i].idleSecs = result.intervals[i - 1].idleSecs;
            // Handle the same slot again within its own interval
            if (slot.timeFor(zone) < nextScaledTime)
              continue nextSlot;
            result.intervals[i].activity = result.intervals[i - 1].activity;
            scaledTime = nextScaledTime;
          }
        }
        // Slots that are neither RMR nor activity only advance the interval and add nothing.
        if (!(slot instanceof ActivityDetail)) {
          if (!cursor.moveToNext()) {
            break;
          }
          continue;
        }
        ActivityDetail aslot = (ActivityDetail) slot;

        // The total counts steps only from aerobic slots.
        if (aslot.isAerobic())
          result.total += aslot.getSteps();

        result.intervals[i].idleSecs = 0;
        result.intervals[i].sourceId = aslot.getGeneratorId();
        result.intervals[i].averageSpeed += aslot.getDistanceM();
        result.intervals[i].sampleCount  += aslot.getSteps();
        result.intervals[i].distance += aslot.getKcals();
        result.intervals[i].peakSpeed += aslot.getActiveTime();
        result.intervals[i].moving = aslot.isAerobic();
        result.intervals[i].activity = aslot.getActivityType();
      }
      if (!cursor.moveToNext()) {
        break;
      }
    }


    // Creates the intervals after the last one the slots reached. None are created when the loop
    // stopped by running past nums.
    for(int j = i+1; j < nums; ++j) {
      result.intervals[j] = new MotionState();
      result.intervals[j].startTime = nextScaledTime;
      result.intervals[j].idleSecs = result.intervals[j - 1].idleSecs;
      result.intervals[j].activity = result.intervals[j - 1].activity;
      scaledTime = nextScaledTime;
      nextScaledTime += secsPerInterval;
    }

    result.start = firstSlot.timeFor(zone);
    // The end of the last interval, which can lie past the end passed in.
    result.end = nextScaledTime;

    final int nrmr = rmrSlots.size();

    // Spread the value of each rmr slot over the intervals it overlaps
    if (nrmr != 0) {
      // Each rmr slot covers one hour.
      int rmridx = 0, intervalIdx = 0;
      DateFormat.getTimeInstance(DateFormat.LONG);

      // The sweep only moves forward through both lists, so it needs the RMR slots and the
      // intervals in ascending time order.
      while (intervalIdx < nums && rmridx < nrmr) {
        SlotRmrDetail rmrSlot = (SlotRmrDetail) rmrSlots.get(rmridx);
        long slotStart = rmrSlot.getTimestamp();
        long sliceStart = result.intervals[intervalIdx].startTime;
        if (sliceStart >= slotStart + 3600) {
          rmridx ++;
          continue;
        }

        // An interval that ends exactly at slotStart is not skipped, and its share below works out
        // to 0.
        if (sliceStart + secsPerInterval < slotStart) {
          intervalIdx ++;
          continue;
        }

        // Takes the seconds of overlap as a fraction of the hour: interval 900 to 1800 against a
        // slot starting at 1000 gives 900 - 100 = 800, so 800 / 3600 of the slot's kcals.
        double ratio = secsPerInterval;
        if (sliceStart < slotStart)
          ratio -= slotStart - sliceStart;
        if (sliceStart + secsPerInterval > slotStart + 3600)
          ratio -= sliceStart + secsPerInterval -  (slotStart + 3600);
        ratio = ratio / 3600.0;

        result.intervals[intervalIdx].elapsed += ratio * rmrSlot.getKCals();
        // Moves past whichever ends first. An interval that spans two RMR hours stays current and
        // takes a share from each.
        if (sliceStart + secsPerInterval <= slotStart + 3600) {
          intervalIdx ++;
        } else {
          rmridx ++;
        }
      }
    }

    return result;
  }

  /**
   * Holds count intervals, each filled by summarize, together with the covered time range and the
   * aerobic step total.
   */
  public static class IntervalSummary {
    public IntervalSummary(int nums) {
      intervals = new MotionState[nums];
      count = nums;
    }
    public long start;
    public long end;
    public int total;
    final public MotionState[] intervals;
    final public int count;
  }
}
