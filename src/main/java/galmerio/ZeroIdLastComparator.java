/*
 * Moves alarms with id 0 after all others.
 */
package galmerio;

import java.util.Comparator;

class ZeroIdLastComparator implements Comparator {
    final AlarmList owner;

    ZeroIdLastComparator(AlarmList owner) {
        this.owner = owner;
    }

    @Override // java.util.Comparator
    public int compare(Object object1, Object object2) {
        return compareZeroLast((Schedule) object1, (Schedule) object2);
    }

    public int compareZeroLast(Schedule first, Schedule second) {
        if (first.id == 0) {
            return second.id == 0 ? 0 : 1;
        }
        if (second.id == 0) {
            return -1;
        }
        // Two nonzero ids compare equal, so a stable sort keeps them in their existing order.
        return 0;
    }
}
