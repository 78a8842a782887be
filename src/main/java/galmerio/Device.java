/*
 * start builds and registers a Notifications timer with flags 32 and a SyncEventListener.
 * setDeviceName writes the given name to PStore under a fixed key. The other methods do nothing or
 * return fixed values, so the device reports ready, every capability allowed, level 0 and state
 * NORMAL.
 */
package galmerio;

import com.telnonex.support.Logger;

class Device {

    static final Logger LOG = Logger.forClass(Device.class);
    private static String deviceName = "UP24";
    private static Notifications timer;
    private static final Notifications.Listener listener = new SyncEventListener();

    public static void start() {
        timer = new Notifications();
        timer.setListener(listener);
        // Flag 32 is the same value AlarmManager uses to keep polling running.
        timer.setFlags(32);
        Notifications.register(timer);
    }

    public static void applyState(DeviceState state) {
        return;
    }

    public static void release() {
    }

    private static DeviceState getState() {
        return DeviceState.NORMAL;
    }

    public static void reset() {

    }

    public static void pause() {
        return;
    }

    public static boolean isAllowed(int capability) {
        return true;
    }

    public static int getLevel() {
        return 0;
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * getState returns NORMAL, so this is false.
     */
    public static boolean isSleeping() {
        return getState() == DeviceState.SLEEP;
    }

    /**
     * Returns true once putString returns; the deviceName field is left unchanged.
     */
    public static boolean setDeviceName(String name) {
        PStore.putString("FP_PSID_BLE_DEVICE_NAME", name);
        return true;
    }

    public static enum DeviceState {

        INIT, NORMAL, SLEEP, TEST
    }

}
