/*
 * Runs AlarmManager's checks when a notification has source 32 and status bit 0 set. It turns the
 * results into EventQueue events and sets the timer's flags to 0 once no slot holds a tag.
 */
package galmerio;

class AlarmTimerListener implements Notifications.Listener {

    final AlarmManager owner;

    AlarmTimerListener(AlarmManager owner) {
        this.owner = owner;
    }

    @Override
    public void onNotify(int source, int status) {
        if(source == 32 && (status & 1) != 0) {
            ValueHolder enabledHolder = new ValueHolder();
            ValueHolder alarmHolder = new ValueHolder();
            int currentDay = owner.currentDay();
            int currentTime = owner.currentMinutes();
            // Posts the pre-window event one minute before any slot's start.
            if(owner.anySlotFires(currentTime, currentDay, 1))
                EventQueue.post(EventType2.ALARM_PRE_WINDOW_OPEN);
            // Snooze takes precedence: if the snooze slot and a regular slot fire on the same
            // tick, only the snooze event is posted.
            if(owner.collectStatus(currentTime, currentDay, enabledHolder, alarmHolder))
                if(((Boolean)alarmHolder.getValue()).booleanValue())
                    EventQueue.post(EventType2.SNOOZE_ALARM_TRIGGER);
                else
                    EventQueue.post(EventType2.SMART_ALARM_TRIGGER);
            // Read after collectStatus, so one-shot slots emptied on this tick no longer keep the
            // timer running.
            if(!((Boolean)enabledHolder.getValue()).booleanValue()) {
                AlarmManager.LOG.info("No more alarms pending, disabling monitor");
                owner.timer.setFlags(0);
            }
        }
    }
}
