/*
 * Orders alarms so that those with everyDay set come first, and within each group by ascending
 * next trigger time.
 */
package galmerio;

import java.util.Comparator;

class AlarmEnabledComparator implements Comparator {
    final AlarmList owner;

    AlarmEnabledComparator(AlarmList owner) {
        this.owner = owner;
    }

    @Override // java.util.Comparator
    public int compare(Object object1, Object object2) {
        return compareAlarms((Schedule) object1, (Schedule) object2);
    }

    public int compareAlarms(Schedule first, Schedule second) {
        int rc = -1;
        if (first.everyDay == second.everyDay) {
            long t1 = first.getNextTriggerTime();
            long t2 = second.getNextTriggerTime();
            if (t2 > t1) {
                rc = -1;
            } else if (t2 < t1) {
                rc = 1;
            } else if (t2 == t1) {
                rc = 0;
            }
        } else if (!first.everyDay) {
            rc = 1;
        }
        return rc;
    }
}
