/*
 * Reacts to time notifications by sending a sync request through LocalBand. It does so only when
 * bit 0 of register 35 enables sync and the current minute fits the interval held in register 34.
 * Other categories, and a register that cannot be read, which counts as 0, do nothing.
 */
package galmerio;

final class SyncEventListener implements Notifications.Listener {
    @Override
    public void onNotify(int category, int code) {
        if (category == 32) {     //Time category
            Device.LOG.debug("in NotificationListener");

            int syncMode = Registers.readOr(35, 0);
            if ((syncMode & 1) == 0) return;

            boolean topHour = (code & 4) != 0;
            int syncEveryXMin = Registers.readOr(34, 0);

            if (((code & 1) != 0) && Device.isReady()) {
                // Reduces the minute of the day to the minute of the hour, so minute 605 of the
                // day becomes 5.
                int min = MinuteClock.minuteOfDay() % 60;
                Device.LOG.debug("top of the minute : %d min, topHour is %s", min, topHour + "");

                // An interval of 15 fires at minutes 0, 15, 30 and 45. An interval of 60 or more
                // also fires when the notification carries the top-hour bit. An interval of 0
                // never fires.
                if ((syncEveryXMin != 0 && min % syncEveryXMin == 0) ||
                        (topHour & (syncEveryXMin >= 60))) {
                    Device.LOG.debug("Send BLE Sync Me");
                    LocalBand.getInstance().sendStat(8194, new EmptyRecord());
                    return;
                }
            }
        }
    }
}
