/*
 * Models a repeating schedule whose type picks one sub-rule: 1 keeps a DayRule, 2 an IntervalRule
 * and 3 a TimeRule. setType allocates the matching rule and drops the others. isSameAs,
 * applyEvent, getNextTriggerTime and copyFrom all read the rule for the current type, so type and
 * rule must stay in step. The next trigger time comes from computeNextTime, which returns a
 * non-zero cachedNextTime unchanged or else walks forward from today to the first enabled weekday
 * whose stop time is still ahead.
 */
package galmerio;

import java.util.Calendar;

public class Schedule {

    public int type;
    public long id;
    public long interval;
    public int dayMask;
    public boolean everyDay;
    public int stopTimeMins;
    public byte[] data;
    private long cacheStamp;
    private long cachedNextTime;
    public TimeRule timeRule;
    public DayRule dayRule;
    public IntervalRule intervalRule;

    public class TimeRule {
        public int startMins;
        public int endMins;
        public boolean armed;
        public boolean triggered;
    }

    public class DayRule {
        public int timeMins;
        public boolean started;
    }

    public class IntervalRule {
        public int intervalMins;
        public int startTime;
    }

    public class Event {
        public Event() {
            reset();
        }

        public void reset() {
            code = 1;
            value = 0;
        }

        public int code;
        public int value;
    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        // Only values 1 to 3 swap rules, and an existing rule of the matching kind keeps its
        // values. Any other value is still stored as type but leaves the current rules in place.
        if (value == 1) {
            if (dayRule == null) {
                dayRule = new DayRule();
            }
            intervalRule = null;
            timeRule = null;
        } else if (value == 2) {
            if (intervalRule == null) {
                intervalRule = new IntervalRule();
            }
            dayRule = null;
            timeRule = null;
        } else if (value == 3) {
            if (timeRule == null) {
                timeRule = new TimeRule();
            }
            dayRule = null;
            intervalRule = null;
        }
        type = value;
        // Applies a default event at the current second. A day rule becomes started. A time rule
        // becomes triggered and is armed only if startMins is 0 or less. An interval rule is
        // unchanged, since code 1 does not start it.
        Event event = new Event();
        event.code = 1;
        applyEvent(event, (int) TimeUtil.nowSeconds());
    }

    public boolean isSameAs(Schedule other) {
        boolean result = false;
        if (this == other) {
            result = true;
        } else {
            // other must be non-null unless it is this object. When a shared field differs, result
            // is false and the && chains below stop before reading other's sub-rule, so a type
            // mismatch never dereferences a rule other lacks.
            result = getType() == other.getType() &&
                    dayMask == other.dayMask &&
                    stopTimeMins == other.stopTimeMins &&
                    everyDay == other.everyDay &&
                    interval == other.interval;
            switch (getType()) {
                case 3:
                    result = result &&
                            timeRule.startMins == other.timeRule.startMins &&
                            timeRule.endMins == other.timeRule.endMins;
                    break;
                case 2:
                    result = result &&
                            intervalRule.intervalMins == other.intervalRule.intervalMins;
                    break;
                case 1:
                    result = result &&
                            dayRule.timeMins == other.dayRule.timeMins;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    void applyEvent(Event event, int time) {
        switch (getType()) {
            case 3:
                timeRule.triggered = event.code == 1 || event.code == 2;
                timeRule.armed = event.value >= timeRule.startMins;
                break;
            case 2:
                // A startTime of 0 means not started; the first event with code 2 or 3 stamps the
                // given time and later events leave it.
                if (intervalRule.startTime == 0 && (event.code == 2 ||
                        event.code == 3)) {
                    intervalRule.startTime = time;
                }
                break;
            case 1:
                dayRule.started = event.code == 1 || event.code == 2;
                break;
            default:
                break;
        }
    }

    public long getNextTriggerTime() {
        long timeInSeconds = 0;
        // For type 2 the earlier of the weekday stop time and the interval deadline wins. The
        // deadline counts only once startTime is set and nothing is cached. Example: startTime
        // 1000 with intervalMins 15 gives 1000 + 900 = 1900.
        if (getType() == 2) {
            long nextTime = computeNextTime();
            long intervalTime = Integer.MAX_VALUE;
            if (intervalRule.startTime != 0 && cachedNextTime == 0) {
                intervalTime = intervalRule.startTime + intervalRule.intervalMins * 60;
            }
            timeInSeconds = Math.min(intervalTime, nextTime);
        } else {
            timeInSeconds = computeNextTime();
        }
        return timeInSeconds;
    }

    // Next stop time on an enabled weekday that lies in the future
    private long computeNextTime() {
        long nextTime = Integer.MAX_VALUE;
        if (cachedNextTime != 0) {
            return cachedNextTime;
        }
        // A non-zero dayMask is used as is; otherwise everyDay selects all bits and a cleared
        // everyDay gives 0. Only bits 0 to 6 count, so a mask without them returns
        // Integer.MAX_VALUE.
        int mask = dayMask != 0 ? dayMask : (everyDay ? 255 : 0);
        if ((mask & 127) != 0) {
            int now = (int) TimeUtil.nowSeconds();
            Calendar calendar = Calendar.getInstance();
            // Subtraction binds tighter than the shift, so DAY_OF_WEEK 1 (Sunday) gives bit value
            // 1 and 7 (Saturday) gives 64.
            int dayBit = 1 << calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int day = TimeUtil.alignToDayWithOffset(now, TimeUtil.offsetSeconds());
            // The loop ends because at least one of the seven low bits is set, so within a week
            // some enabled day's stop time lies ahead. Example: stopTimeMins 450 gives day + 27000
            // seconds, and if that has passed the walk moves to the next enabled day.
            while (true) {
                if ((mask & dayBit) != 0) {
                    nextTime = day + (stopTimeMins * 60);
                    if (nextTime > TimeUtil.nowSeconds()) {
                        break;
                    }
                }
                day += 86400;
                dayBit = (dayBit << 1);
                // Shifting past Saturday's 64 gives 128, which wraps to Sunday's 1 in step with
                // day advancing.
                if (dayBit == 128) {
                    dayBit = 1;
                }
            }
        }
        return nextTime;
    }

    /**
     * Drops every sub-rule, so setType must run before any rule-dependent method.
     */
    void reset() {
        type = 0;
        id = 0L;
        interval = 1L;
        everyDay = false;
        cachedNextTime = 0L;
        cacheStamp = 0L;
        stopTimeMins = 0;
        dayMask = 127;
        data = null;
        timeRule = null;
        dayRule = null;
        intervalRule = null;
    }

    public Schedule() {
        // setType(1) guarantees a dayRule before timeMins is written. dayMask is then cleared, so
        // with everyDay false computeNextTime finds no enabled day.
        reset();
        setType(1);
        dayRule.timeMins = 0;
        stopTimeMins = 0;
        everyDay = false;
        dayMask = 0;
    }

    Schedule(Schedule obj) {
        super();
        copyFrom(obj);
    }

    @Override
    public String toString() {
        return super.toString() +
                " with id=" + id +
                ", dayMask=" + dayMask +
                ", stopTimeMins=" + stopTimeMins +
                ", type=" + type;
    }
    /**
     * Scalars copy by value, but data shares the same array reference. For types 1 to 3 the
     * matching sub-rule's fields are copied into this object's own rule, so other must hold that
     * rule; other types touch no rule.
     */
    private void copyFrom(Schedule other) {
        type = other.type;
        id = other.id;
        interval = other.interval;
        everyDay = other.everyDay;
        cachedNextTime = other.cachedNextTime;
        cacheStamp = other.cacheStamp;
        stopTimeMins = other.stopTimeMins;
        dayMask = other.dayMask;
        data = other.data;
        switch (type) {
            case 1:
                if (dayRule == null) {
                    dayRule = new DayRule();
                }
                timeRule = null;
                dayRule.timeMins = other.dayRule.timeMins;
                dayRule.started = other.dayRule.started;
                intervalRule = null;
                break;
            case 2:
                if (intervalRule == null) {
                    intervalRule = new IntervalRule();
                }
                dayRule = null;
                timeRule = null;
                intervalRule.intervalMins = other.intervalRule.intervalMins;
                intervalRule.startTime = other.intervalRule.startTime;
                break;
            case 3:
                if (timeRule == null) {
                    timeRule = new TimeRule();
                }
                dayRule = null;
                intervalRule = null;
                timeRule.startMins = other.timeRule.startMins;
                timeRule.endMins = other.timeRule.endMins;
                timeRule.armed = other.timeRule.armed;
                timeRule.triggered = other.timeRule.triggered;
                break;
        }
    }
}
