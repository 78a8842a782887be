/*
 * Keeps an ordered, growable list of Schedule entries with three sort orders and equality checks;
 * sameAlarmsUnordered copies both lists, sorts the copies by id and then compares them position by
 * position with Schedule.isSameAs.
 */
package galmerio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AlarmList implements Iterable<Schedule> {
    private final ArrayList<Schedule> items;

    public AlarmList() {
        this.items = new ArrayList<>(8);
    }

    /**
     * Each entry is rebuilt through the Schedule copy constructor, so the new list holds different
     * Schedule objects from src.
     */
    public AlarmList(AlarmList src) {
        this();
        int count = src.size();
        for (int i = 0; i < count; i++) {
            Schedule alarm = src.get(i);
            add(new Schedule(alarm));
        }
    }

    public void add(Schedule alarm) {
        this.items.add(alarm);
    }

    public Schedule get(int i) {
        return this.items.get(i);
    }

    public AlarmList sortEnabledFirst() {
        Collections.sort(this.items, new AlarmEnabledComparator(this));
        return this;
    }

    AlarmList sortById() {
        Collections.sort(this.items, new AlarmIdComparator(this));
        return this;
    }

    /**
     * Collections.sort is stable, so alarms with nonzero ids keep their existing relative order,
     * as do those with id 0.
     */
    public AlarmList sortZeroIdLast() {
        Collections.sort(this.items, new ZeroIdLastComparator(this));
        return this;
    }

    public boolean sameAlarms(AlarmList other) {
        if (this.items.size() != other.items.size()) {
            return false;
        }
        // The sizes already match, so indexing other by i stays in range.
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean sameAlarmsUnordered(AlarmList other) {
        // Sorting copies leaves the order of both caller lists unchanged.
        AlarmList myClone = new AlarmList(this);
        AlarmList theirClone = new AlarmList(other);
        myClone.sortById();
        theirClone.sortById();
        return myClone.sameAlarms(theirClone);
    }

    public void clear() {
        this.items.clear();
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Matching entries are added by reference, so changes to them also show in this list.
     */
    public AlarmList filterByType(int type) {
        AlarmList result = new AlarmList();
        Iterator<Schedule> it = this.items.iterator();
        while (it.hasNext()) {
            Schedule item = it.next();
            if (item.type == type) {
                result.add(item);
            }
        }
        return result;
    }

    @Override // java.lang.Iterable
    public Iterator<Schedule> iterator() {
        return this.items.iterator();
    }
}
