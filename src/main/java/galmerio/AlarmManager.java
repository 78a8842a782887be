/*
 * Keeps the armed alarm windows and decides, minute by minute, whether one is about to start, is
 * in progress or fires. setAlarms and snooze fill the slots and switch the shared Notifications
 * timer between flags 0 and 0x20. On matching notifications AlarmTimerListener calls anySlotFires
 * and collectStatus and posts events from their results. A slot's active flag carries state
 * between ticks: checkSlot raises it on the start minute and drops it when the slot fires.
 */
package galmerio;

import com.telnonex.support.Logger;
import java.util.Calendar;

/**
 * Holds eight alarm slots plus one snooze slot, checked on each minute tick of a Notifications
 * timer. Times are minutes of the day (0–1439), and days are 0–6 starting Sunday. tag is a weekday
 * bitmask, where 0 means the slot is empty.
 */
class AlarmManager {

    static final Logger LOG = Logger.forClass(AlarmManager.class);
    private static final int POLLING_FLAGS_IDLE = 0x00;
    private static final int POLLING_FLAGS_RUNNING = 0x20;
    /**
     * Created by the first getInstance call; later calls return the same object.
     */
    private static AlarmManager instance;

    Notifications timer;

    private final AlarmSlot[] slots = new AlarmSlot[8];
    private final AlarmSlot snoozeSlot;
    /**
     * Field initializers run before the constructor body, so init's setListener receives this
     * listener, not null.
     */
    private final Notifications.Listener listener = new AlarmTimerListener(this);

    /**
     * Slots and snoozeSlot must exist before init, which clears them and writes the snooze tag.
     */
    private AlarmManager() {
        for(int j = 0; j < slots.length; j++)
            slots[j] = new AlarmSlot();

        snoozeSlot = new AlarmSlot();
        init();
    }

    private static synchronized AlarmManager createInstance() {
        return instance = new AlarmManager();
    }

    public static AlarmManager getInstance() {
        return instance == null ? createInstance() : instance;
    }

    /**
     * Leaves every slot and the snooze slot empty and the timer idle; setAlarms and snooze raise
     * the flags to 0x20 once something is armed.
     */
    void init() {
        LOG.debug("KIM DEBUG Alarm::init()");
        clearSlots();
        cancelSnooze();
        timer = new Notifications();
        timer.setListener(listener);
        timer.setFlags(POLLING_FLAGS_IDLE);
        Notifications.register(timer);
    }

    public boolean setAlarm(PackedPair alarm) {
        setAlarms(new PackedPair[]{
                alarm
        });
        return false;
    }

    public PackedPair getAlarm(int i) {
        return i >= 8 ? null : slots[i].window.copy();
    }

    /**
     * Returns a bitmask of the positions in alarms that had no identical slot (same tag, first and
     * second) before the call, matching each slot at most once. Example: the slots hold A and B
     * and alarms is [B, C]. B matches slot 1, so l becomes 0b10; C matches nothing, so bit 1 is
     * set and 2 is returned. A null entry counts as unmatched.
     */
    public int setAlarms(PackedPair alarms[]) {
        int i = 0;
        int j = alarms.length;
        int k = 0;
        int l = 0;
        do {
            if(k >= j)
                break;
            int i1 = findMatchingSlot(slots, alarms[k], l);
            if(i1 >= 0)
                l |= 1 << i1;
            else
                i |= 1 << k;
            k++;
        } while(true);
        // The comparison above must read the old contents, so clearing waits until it is done.
        clearSlots();
        k = 0;
        l = 0;
        do {
            // Stores at most eight entries and stops at the first null, so entries after a null
            // are not stored.
            if(l >= j || l >= 8 || alarms[l] == null)
                break;
            PackedPair alarm = alarms[l];
            slots[l].window.tag = alarm.tag;
            slots[l].window.first = alarm.first;
            slots[l].window.second = alarm.second;
            if(slots[l].window.tag != 0)
                k = 1;
            l++;
        } while(true);
        timer.setFlags(k == 0 ? POLLING_FLAGS_IDLE : POLLING_FLAGS_RUNNING);
        return i;
    }

    public void snooze(int minutes) {
        // Wraps past midnight: at 23:55 (1435), 10 minutes gives 1445 % 1440 = 5, which is 00:05.
        int enabled = (currentMinutes() + minutes) % 1440;
        // -1 sets every bit, so every weekday matches, and bit 0x80 makes checkSlot empty the slot
        // after it fires once.
        snoozeSlot.window.tag = -1;
        snoozeSlot.window.first = enabled;
        snoozeSlot.window.second = enabled;
        timer.setFlags(POLLING_FLAGS_RUNNING);
    }

    public void cancelSnooze() {
        snoozeSlot.window.tag = 0;
    }

    public boolean isSnoozing() {
        return snoozeSlot.window.tag != 0;
    }

    /**
     * Uses slotActive with offset 1, so a slot counts from one minute before its start through its
     * stop minute; the active flag plays no part.
     */
    public boolean isAlarmDue() {
        int day = currentDay();
        int currentTime = currentMinutes();
        int j = 0;

        for(; j < 8; j++)
            if(slotActive(slots[j], currentTime, day, 1))
                return true;

        return slotActive(snoozeSlot, currentTime, day, 1);
    }

    private int getStart(AlarmSlot slot) {
        return slot.window.getMaskedFirst();
    }

    private int getStop(AlarmSlot slot) {
        return slot.window.getMaskedSecond();
    }

    /**
     * Skips slots whose bit is set in counted, so one slot never matches two incoming alarms; a
     * null target gives -1.
     */
    private int findMatchingSlot(AlarmSlot slots[], PackedPair target, int counted) {
        int i = 0;
        do {
            if(i >= slots.length)
                break;
            if(target == null || slots[i] == null || slots[i].window == null)
                break;

            PackedPair given = slots[i].window;
            if((counted & 1 << i) == 0 && given.first == target.first && given.second == target.second
                    && given.tag == target.tag)
                return i;
            i++;
        } while(true);
        return -1;
    }

    private void clearSlots() {
        for(int i = 0; i < 8; i++) {
            slots[i].window.tag = 0;
            slots[i].window.first = 0;
            slots[i].window.second = 0;
        }
    }

    /**
     * The slot is armed only on its exact start minute when the day's tag bit is set. Once armed
     * it fires on its stop minute, or on any earlier tick inside the window while justWoke is
     * true; collectStatus passes MotionTask's isWorn() for that flag.
     */
    private boolean checkSlot(AlarmSlot slot, int day, int currentTime, boolean justWoke) {
        boolean fire = false;
        int start = getStart(slot);
        int stop = getStop(slot);
        int days = slot.window.tag;
        // For a window that crosses midnight, the next day's bit is tested: start 1410 and stop 30
        // on Saturday (6) test bit (6 + 1) % 7 = 0.
        if(start == currentTime && (days & 1 << (stop >= start ? day : (day + 1) % 7)) != 0)
            slot.active = true;

        boolean fireNow = false;
        // With justWoke set, the window bounds are inclusive; a wrapped window covers times at or
        // after start or at or before stop.
        if(slot.active) {
            if(currentTime == stop)
                fireNow = true;
            else if(!justWoke)
                fireNow = false;
            else if(start <= stop)
                if(currentTime >= start && currentTime <= stop)
                    fireNow = true;
                else
                    fireNow = false;
            else if(currentTime < start && currentTime > stop)
                fireNow = false;
            else
                fireNow = true;
            LOG.info("Test start:%d stop:%d cur:%d sleep=%s => fire:%b", Integer.valueOf(start), Integer.valueOf(stop), Integer.valueOf(currentTime), MotionTask.getInstance().getCurrentSleepState(), Boolean.valueOf(fireNow));
            if(fireNow) {
                slot.active = false;
                // Tags with bit 0x80 are one-shot: the slot is emptied after firing, so
                // collectStatus no longer counts it as pending.
                if((slot.window.tag & 0x80) != 0)
                    slot.window.tag = 0;
                fire = true;
            }
        }
        return fire;
    }

    /**
     * Sets pending to whether any slot, snooze included, still has a tag after this tick's checks.
     * Sets triggeredSnooze to whether the snooze slot fired. Both holders are set to false first,
     * so each holds a Boolean on return.
     */
    boolean collectStatus(int currentTime, int day, ValueHolder pending,
            ValueHolder triggeredSnooze) {
        boolean fired = false;
        boolean justWoke = MotionTask.getInstance().isWorn();
        pending.setValue(false);
        triggeredSnooze.setValue(false);
        if(checkSlot(snoozeSlot, day, currentTime, justWoke)) {
            fired = true;
            triggeredSnooze.setValue(true);
        }
        if(snoozeSlot.window.tag != 0)
            pending.setValue(true);

        // Every slot is checked even after one fires, so every active flag is updated on this
        // tick.
        for(int i = 0; i < 8; i++) {
            AlarmSlot slot = slots[i];
            if(checkSlot(slot, day, currentTime, justWoke))
                fired = true;
            if(slot.window.tag != 0)
                pending.setValue(true);
        }

        return fired;
    }

    /**
     * True only on the minute that lies offset minutes before the start; the shift wraps, so start
     * 0 with offset 1 gives 1439.
     */
    private boolean slotMatches(AlarmSlot slot, int currentTime, int day, int offset) {
        boolean retval = false;
        int start = (getStart(slot) - offset + 1440) % 1440;
        int stop = getStop(slot);
        int days = slot.window.tag;
        if((days & 1 << (stop < start && currentTime >= start ? (day + 1) % 7 : day)) != 0)
            retval = start == currentTime;
        return retval;
    }

    boolean anySlotFires(int currentTime, int day, int offset) {
        for(int i = 0; i < 8; i++)
            if(slotMatches(slots[i], currentTime, day, offset))
                return true;

        return slotMatches(snoozeSlot, currentTime, day, offset);
    }

    /**
     * Tests currentTime against the window with its start moved offset minutes earlier, bounds
     * inclusive. Example: start 0, stop 30 and offset 1 give start 1439 > 30, so the window is
     * treated as wrapping and matches 1439 and 0 to 30.
     */
    private boolean slotActive(AlarmSlot slot, int currentTime, int day, int offset) {
        boolean active = false;
        int start = (getStart(slot) - offset + 1440) % 1440;
        int stop = getStop(slot);
        // Past midnight in a wrapped window (currentTime <= stop), today's bit is used, which is
        // the same day the earlier minutes tested as "day + 1".
        boolean startsTomorrow = stop < start && currentTime >= start;
        int effectiveDay = startsTomorrow ? (day + 1) % 7 : day;
        if((slot.window.tag & 1 << effectiveDay) != 0)
            if(start <= stop)
                active = currentTime >= start && currentTime <= stop;
            else
                active = currentTime >= start || currentTime <= stop;
        return active;
    }

    /**
     * Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE in the default time zone, giving 0 to
     * 1439.
     */
    final int currentMinutes() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(11);
        int minutes = calendar.get(12);
        return hours * 60 + minutes;
    }

    /**
     * Field 7 is DAY_OF_WEEK with SUNDAY = 1, so subtracting 1 gives Sunday 0 through Saturday 6.
     */
    final int currentDay() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(7) - 1;
    }

    private class AlarmSlot {

        final PackedPair window;
        boolean active;

        private AlarmSlot() {
            window = new PackedPair();
        }
    }
}
