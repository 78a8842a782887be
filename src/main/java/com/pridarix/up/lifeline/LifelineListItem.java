/*
 * Groups the entries shown as one lifeline row: a primary payload and type passed to the base
 * item, plus moods, achievements and pledges in lists created on first add, and user events in a
 * list that exists from construction. The list view and item views read these lists, and they use
 * the expanded-event list and its offset to track which row has an open popup. removeByXid deletes
 * entries by identifier across the lists.
 */
package com.pridarix.up.lifeline;

import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.framework.utils.JBLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LifelineListItem extends ListViewItem {

    /**
     * Type codes passed to the base item; the list view draws a marker icon only for the
     * achievement and mood types.
     */
    public static final int TYPE_MOOD = 1;

    public static final int TYPE_ACHIEVEMENT = 2;

    public static final int TYPE_PLEDGE = 3;

    public static final int TYPE_EVENT = 4;

    private static final String LOG_TAG = "LifelineListItem";

    /**
     * Created lazily by addMood, so getMoods returns null until the first mood is added;
     * achievements and pledges follow the same rule.
     */
    private ArrayList<Mood> moods;

    private ArrayList<Achievement> achievements;

    private ArrayList<Pledge> pledges;

    private ArrayList<UserEvent> events;

    /**
     * Set together with expandedOffset by setExpandedEvents; null means the row has no expanded
     * events.
     */
    private ArrayList<UserEvent> expandedEvents;

    private int expandedOffset;

    public LifelineListItem(int type, Object data) {
        super(type, data);
        // Events, unlike the other lists, exist from construction, and addEvent drops null
        // entries.
        this.events = new ArrayList<UserEvent>();
    }

    public void addMood(Mood mood) {
        if (this.moods == null) {
            this.moods = new ArrayList<Mood>();
        }

        this.moods.add(mood);
    }

    public void addAchievement(Achievement achievement) {
        if (this.achievements == null) {
            this.achievements = new ArrayList<Achievement>();
        }
        this.achievements.add(achievement);

    }

    public void addPledge(Pledge pledge) {
        if (this.pledges == null) {
            this.pledges = new ArrayList<Pledge>();
        }
        this.pledges.add(pledge);

    }

    public void addEvent(UserEvent event) {
        if (event != null) {
            this.events.add(event);
        }
    }

    public ArrayList<UserEvent> getEvents() {
        return this.events;
    }

    public ArrayList<Mood> getMoods() {
        return this.moods;
    }

    public ArrayList<Achievement> getAchievements() {
        return this.achievements;
    }

    public ArrayList<Pledge> getPledges() {
        return this.pledges;
    }

    public void setExpandedEvents(ArrayList<UserEvent> expandedEvents, int expandedOffset) {
        this.expandedEvents = expandedEvents;
        this.expandedOffset = expandedOffset;
    }

    public List<UserEvent> getExpandedEvents() {
        return this.expandedEvents;
    }

    public int getExpandedOffset() {
        return this.expandedOffset;
    }

    /**
     * Removes at most one match from the expanded events, then at most one from moods,
     * achievements or events, searched in that order and stopping at the first hit. Returns true
     * only for a hit in those three lists; a null xid, a match only in the expanded list, or no
     * match gives false. Pledges are not searched.
     */
    public boolean removeByXid(String xid) {
        if (xid != null) {
            if (this.expandedEvents != null) {
                for (UserEvent event : this.expandedEvents) {
                    if (event.xid.equals(xid)) {
                        // Each removal inside a for-each is followed at once by break or return,
                        // so the iterator is never advanced after the list changes.
                        this.expandedEvents.remove(event);
                        JBLog.debug(LOG_TAG, "Removed an item from the expanded list : %s", xid);
                        break;
                    }
                }
            }
            if (this.moods != null) {
                for (Mood event : this.moods) {
                    if (event.xid.equals(xid)) {
                        this.moods.remove(event);
                        JBLog.debug(LOG_TAG, "Removed a mood with xid : %s", xid);
                        return true;
                    }
                }
            }

            if (this.achievements != null) {
                for (Achievement event : this.achievements) {
                    if (event.xid.equals(xid)) {
                        this.achievements.remove(event);
                        JBLog.debug(LOG_TAG, "Removed a achievement with xid : %s", xid);
                        return true;
                    }
                }
            }

            if (this.events != null) {
                for (UserEvent event : this.events) {
                    if (event.xid.equals(xid)) {
                        this.events.remove(event);
                        JBLog.debug(LOG_TAG, "Removed a Event with xid : %s and type %s", xid,
                                event.type);
                        return true;
                    }
                }
            }
        }
        return false;

    }

}
