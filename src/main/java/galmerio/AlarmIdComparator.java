/*
 * Orders alarms by ascending id; AlarmList.sortById uses it.
 */
package galmerio;

import java.util.Comparator;

class AlarmIdComparator implements Comparator {
    final AlarmList owner;

    AlarmIdComparator(AlarmList owner) {
        this.owner = owner;
    }

    @Override // java.util.Comparator
    public int compare(Object object1, Object object2) {
        return compareIds((Schedule) object1, (Schedule) object2);
    }

    public int compareIds(Schedule first, Schedule second) {
        // Returning the sign of the difference keeps the result at -1, 0 or 1 instead of narrowing
        // a long to int.
        long delta = first.id - second.id;
        if (delta > 0) {
            return 1;
        }
        return delta < 0 ? -1 : 0;
    }
}
