/*
 * Models one BLE band as an abstract base: subclasses supply the band's identity, battery and
 * sensor values, while this code owns the GATT connection, a two-state connection machine and
 * blocking GATT operations. Public connect, disconnect, pair and unpair calls only post work onto
 * DeviceManager, where the current DeviceState decides what happens. GattDisconnected starts
 * connectGatt with a 30 s timeout and moves to GattConnected once the callback reports a
 * connection; GattConnected's disconnect returns to a fresh GattDisconnected and asks
 * DeviceManager to reconnect. One BluetoothGattCallback stores the live handle, maps failure
 * status codes to DisconnectReason, and routes discovery, read, write, descriptor and change
 * events to the GattService registered under the affected service UUID. The read, write and
 * descriptor helpers hold gattLock for their whole run, issue one request, then wait on readLock
 * or writeLock until the callback stores a status and notifies.
 */
package com.pridarix.ble.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pridarix.ble.common.DeviceManager.DeviceEvent;
import com.pridarix.ble.common.FabricLog.DisconnectReason;
import com.pridarix.ble.common.protocol.BatteryInfo;
import com.pridarix.ble.common.protocol.CharacteristicMeta;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.datamodel.EventLog;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class that encapsulates a BLE band device.
 */
@TargetApi(18)
public abstract class PridarixDevice {
    public static final String LOG_TAG = PridarixDevice.class.getSimpleName();

    /**
     * Each constant carries a fixed numeric id, returned by getBandId; Default carries -1.
     */
    public enum BandType {
        Default(-1),
        Spitz(14),
        Thorpe(13),
        Phelps(12),
        Sky(19),
        Deion(22);

        private final int bandId;

        private BandType(final int bandId) {
            this.bandId = bandId;
        }

        public int getBandId() {
            return this.bandId;
        }
    }

    public abstract String getName();
    public abstract String getDisplayName();
    protected abstract String getPairingKey();

    public abstract int getBatteryLevel();
    public abstract float getBatteryVoltage();
    public abstract boolean isCharging();

    public abstract float getTemperature();
    public abstract boolean isWorn();
    public abstract String getSerialNumber();
    public abstract String getFirmwareVersion();
    public abstract String getHardwareVersion();
    public abstract String getSoftwareVersion();
    public abstract String getModelName();
    public abstract String getColor();
    public abstract BandType getBandType();

    protected abstract void setAlertFlags(boolean alertMorning, boolean alertAway);

    /**
     * Clean up any cached state.
     */
    public abstract void clearCachedData();

    public abstract void reset();

    public abstract void startSync();
    public abstract void logEvent(EventLog.EventName eventName);

    /**
     * Bytewise OR of the two standard client-configuration values, so one descriptor write asks
     * for both indications and notifications. configureIndicationAndNotification writes it only
     * when both flags are true.
     */
    public static final byte[] ENABLE_INDICATION_AND_NOTIFICATION_VALUE = {
            (byte) (BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0] |
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]),
            (byte) (BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[1] |
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1])
    };

    // GATT status codes reported on disconnection:
    public static final int GATT_CONN_TIMEOUT_STATUS = 8;
    public static final int GATT_CONN_TERMINATE_PEER_USER_STATUS = 19;
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST_STATUS = 22;
    /**
     * onConnectionStateChange maps these four codes to their own DisconnectReason; any other
     * failing status becomes GATT_CALLBACK_STATUS_FAILED.
     */
    public static final int GATT_ERROR_STATUS = 133;

    /**
     * Holds the application context taken in the constructor, so keeping it does not keep a
     * caller's Activity alive.
     */
    final protected Context context;
    final protected BluetoothDevice device;
    final protected SystemInfo systemInfo;

    /**
     * Starts as GATT_DISCONNECTED and is what getCurrentEvent returns.
     */
    DeviceEvent currentEvent = DeviceEvent.GATT_DISCONNECTED;
    DeviceEvent idleEvent = DeviceEvent.IDLE;
    protected BatteryInfo batteryInfo;

    /**
     * Written by the constructor, by setRssi (which raises SIGNAL_STRENGTH_CHANGED on a change)
     * and by onReadRemoteRssi (which does not).
     */
    protected int rssi;

    /**
     * Current connection state, starting disconnected; the state classes below replace it through
     * setState, and every posted command and callback calls into whatever object it holds at that
     * moment.
     */
    protected DeviceState state = new GattDisconnected();

    /**
     * Held by closeGatt, by the callback's failure branch and for the whole of every read, write
     * and descriptor operation. Only one blocking GATT operation runs at a time, and closing the
     * handle waits until any running operation returns.
     */
    private Object gattLock = new Object();

    /**
     * readLock and writeLock pair a waiting operation with its callback: the operation resets the
     * status to -1, issues the request and waits; the callback stores the real status and
     * notifies. writeLock is shared by characteristic and descriptor writes, each with its own
     * status field.
     */
    private Object readLock = new Object();
    private Object writeLock = new Object();

    // cached status after one asynchronous call
    private int lastReadStatus;
    /**
     * A value of -1 left after a wait means no callback arrived before the timeout, which the
     * waiting method reports as false.
     */
    private int lastWriteStatus;
    private int lastDescriptorWriteStatus;

    /**
     * Both flags are public atomics exposed through isConnecting and isEnabled; this class only
     * reads them.
     */
    public AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicBoolean enabled = new AtomicBoolean(true);


    /**
     * A state of the connection state machine.
     */
    public abstract class DeviceState {

        /**
         * Every new state object logs its class name, so each transition shows in the log.
         */
        protected DeviceState() {
            JBLog.info(LOG_TAG, "New device state > " + getClass().getSimpleName());
        }

        protected void onConnect() {
        }

        protected void onDisconnect(final DisconnectReason reason) {
        }

        protected void onPair() {
        }

        /**
         * Default for every state, since neither state here overrides it: clears the stored
         * pairing key, drops this product's DeviceManager entry and removes the Android bond.
         */
        protected void onUnpair() {
            DeviceInfo.updatePairingKey(null, PridarixDevice.this);
            DeviceManager.getInstance().removeDeviceEntry(getProductId());
            removeBond(device);
        }

        protected void onGattConnected() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        /**
         * Neither state here overrides this, so it reports false in both.
         */
        public boolean isBusy() {
            return false;
        }

        public void onDestroy() {
        }
    }

    protected class GattDisconnected extends DeviceState {

        /**
         * While a connection attempt is in progress, further onConnect calls return early;
         * onDisconnect clears the flag.
         * GattConnected.onDisconnect installs a new GattDisconnected, which gives a fresh flag.
         */
        AtomicBoolean connectInProgress = new AtomicBoolean();
        /**
         * Seconds since the epoch when onConnect started, used by onGattConnected to measure how
         * long the connection took.
         */
        long connectStartTime = 0;

        /**
         * Posted 30 s after onConnect starts and cancelled by onGattConnected or onDisconnect. If
         * it fires, it raises the timeout event and runs this state's onDisconnect, which clears
         * connectInProgress so a later connect can try again.
         */
        private Runnable connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                JBLog.debug(LOG_TAG, "AppCONNECT: GattDisconnected>>connectTimeout");
                DeviceManager.dispatchEvent(DeviceEvent.GATT_CONNECT_TIMEOUT, PridarixDevice.this);
                onDisconnect(DisconnectReason.GATT_DISCONNECTED_CONNECT_TIMEOUT);
                FabricLog.logGattConnectTimeout();
                AnalyticsEvent.logAnalyticGattConnectTimeout();
            }

        };

        @Override
        protected void onConnect() {
            // getAndSet checks and claims the flag in one atomic step, so two posted connect calls
            // cannot both reach connectGatt.
            if (connectInProgress.getAndSet(true)) {
                JBLog.debug(LOG_TAG, "AppCONNECT: GattDisconnected > Already connecting.");
                return;
            }

            JBLog.debug(LOG_TAG, "AppCONNECT: GattDisconnected>>connect before stopDiscovery");
            // Scanning is stopped before connectGatt. The 500 ms sleep blocks whichever thread
            // runs this posted task, and an interrupt during it is swallowed.
            DeviceManager.getInstance().stopScanning();

            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }

            DeviceManager.dispatchEvent(DeviceEvent.GATT_CONNECTING, PridarixDevice.this);
            connectStartTime = System.currentTimeMillis() / 1000;

            // The timeout runs through DeviceManager's queue; its cancellation in onGattConnected
            // and onDisconnect goes through the same queue.
            DeviceManager.getInstance().postDelayed(connectTimeoutTask, 30000L);

            // An old handle is closed and replaced with an autoConnect=true connection, which
            // Android completes when the band becomes reachable. The first attempt uses
            // autoConnect=false, a single direct attempt.
            if (bluetoothGatt != null) {
                JBLog.debug(LOG_TAG, "AppCONNECT: Previous GattDisconnected>>bluetoothGatt closed");
                bluetoothGatt.close();
                bluetoothGatt = device.connectGatt(context, true, gattCallback);
            } else {
                JBLog.info(LOG_TAG, "AppCONNECT: Before connectGatt");
                bluetoothGatt = device.connectGatt(context, false, gattCallback);
                JBLog.info(LOG_TAG, "After connectGatt");
            }

            // Clears Android's cached service table for the new handle so later discovery reads
            // the band's services afresh; a null handle is ignored.
            refreshGattServices(bluetoothGatt);
        }

        @Override
        protected void onGattConnected() {
            JBLog.debug(LOG_TAG, "AppCONNECT: GattDisconnected>>onGattConnected");
            // Whole seconds, e.g. started at 1000 and connected at 1017 gives 17, which exceeds 15
            // and logs the slow-connect event; exactly 15 does not.
            long connectingTime = (System.currentTimeMillis() / 1000) - connectStartTime;
            DeviceManager.getInstance().removeCallbacks(connectTimeoutTask);
            DeviceManager.getInstance().stopScanning();

            // The callback assigns a non-null gatt before calling here, so null is only possible
            // when the callback reported no handle and none was stored.
            if (bluetoothGatt == null) {
                JBLog.debug(LOG_TAG, "AppCONNECT: GattDisconnected>>onConnect: calling onDisconnect");
                onDisconnect(DisconnectReason.GATT_DISCONNECTED_NULL_GATT);
            } else {
                String id = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE;

                if (connectingTime > 15) {
                    FabricLog.logGattConnect15();
                    AnalyticsEvent.logAnalyticGattConnect15();
                }

                JBLog.debug(LOG_TAG, "AppCONNECT: Attempting to start service discovery");
                // Discovery starts 3 s later on DeviceManager's queue. The runnable checks the
                // handle again because a disconnect in the meantime may have closed and cleared
                // it.
                DeviceManager.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (bluetoothGatt != null) {
                            bluetoothGatt.discoverServices();
                        }
                    }
                }, 3000);
                // The state changes before GATT_CONNECTED goes out, so listeners that query
                // isGattConnected see true, provided the handle is still set.
                setState(new GattConnected());
                DeviceManager.dispatchEvent(DeviceEvent.GATT_CONNECTED, PridarixDevice.this);
            }
        }

        @Override
        protected void onDisconnect(final DisconnectReason reason) {
            // Only the listed connection-failure reasons are logged as errors and sent to
            // FabricLog; any other reason goes straight to cleanup.
            switch (reason) {
                case GATT_CALLBACK_STATUS_FAILED:
                case GATT_CONN_TERMINATE_LOCAL_HOST:
                case GATT_CONN_TERMINATE_PEER_USER:
                case GATT_CONN_TIMEOUT:
                case GATT_DISCONNECTED_NULL_GATT:
                case GATT_DISCONNECTED_CONNECT_TIMEOUT:
                case GATT_ERROR:
                    JBLog.error(LOG_TAG, "AppCONNECT: Disconnect Reason - GattDisconnected - %s", reason.name());
                    FabricLog.logDisconnect(reason);
                    break;
                default:
                    break;
            }

            // Cleanup cancels the timeout, frees connectInProgress for the next connect, then
            // closes the handle, clears caches and drops the device entry. The state stays
            // GattDisconnected and, unlike GattConnected, no reconnect is requested.
            DeviceManager.getInstance().removeCallbacks(connectTimeoutTask);
            connectInProgress.set(false);
            closeGatt();
            clearCachedData();

            DeviceManager.getInstance().removeDeviceEntry(getProductId());
        }
    }

    /**
     * Overrides only onDisconnect, so connect, pair and further connection callbacks are no-ops
     * while connected.
     */
    public class GattConnected extends DeviceState {

        protected GattConnected() {
        }

        @Override
        protected void onDisconnect(final DisconnectReason reason) {
            // Unlike GattDisconnected, every reason is sent to FabricLog here.
            JBLog.debug(LOG_TAG, "AppCONNECT: Disconnect Reason - GattConnected - %s", reason.name());
            FabricLog.logDisconnect(reason);

            closeGatt();
            clearCachedData();

            // A new GattDisconnected brings a cleared connectInProgress flag and its own timeout
            // task. It is installed before the event and the reconnect request, so tryReconnect's
            // connect lands in the disconnected state.
            setState(new GattDisconnected());
            DeviceManager.dispatchEvent(DeviceEvent.GATT_DISCONNECTED, PridarixDevice.this);
            DeviceManager.getInstance().removeDeviceEntry(getProductId());
            DeviceManager.getInstance().tryReconnect(PridarixDevice.this);
        }
    }

    /**
     * Fields are assigned before the systemInfo check, which throws for null because getProductId
     * and hasSystemFeature dereference it. device is not checked, which is why getAddress
     * tolerates null.
     */
    protected PridarixDevice(final BluetoothDevice device, final SystemInfo systemInfo,
                            final int rssi, final Context context) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.systemInfo = systemInfo;
        this.rssi = rssi;
        if (null == this.systemInfo) {
            throw new RuntimeException("SystemInfo is null");
        }
    }

    /**
     * Live GATT handle: set by onConnect from connectGatt and by every connection callback that
     * carries a non-null gatt, and cleared by closeGatt and by the callback's failure branch.
     */
    protected BluetoothGatt bluetoothGatt;
    /**
     * Registered GattService objects keyed by Bluetooth service UUID. Lookups run on GATT callback
     * threads and on posted tasks, hence a concurrent map.
     */
    private Map<UUID, GattService> services = new ConcurrentHashMap<>();
    /**
     * The single callback passed to every connectGatt call; it feeds the state machine and the
     * waiting read and write methods.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            JBLog.info(LOG_TAG, "onConnectionStateChange > status: " + status + ", newState: " + newState);

            // Keeps the handle the stack reports, so later operations use the one the event
            // belongs to.
            if (gatt != null) {
                bluetoothGatt = gatt;
            }

            // Only success together with STATE_CONNECTED counts as connected. Anything else fails,
            // including a clean disconnect (status 0 with STATE_DISCONNECTED), which falls to the
            // default reason below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                JBLog.debug(LOG_TAG, "AppCONNECT: Connected to device.");
                state.onGattConnected();
            } else {
                JBLog.debug(LOG_TAG, "AppCONNECT: Disconnect Reason - Gatt status not success or state not connected");

                // The handle is closed and cleared under gattLock before the state hears of it, so
                // the state's later closeGatt finds nothing left to close.
                synchronized (gattLock) {
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }

                    bluetoothGatt = null;
                    gattLock.notify();
                }

                final DisconnectReason reason;
                // E.g. status 8 gives GATT_CONN_TIMEOUT, 19 GATT_CONN_TERMINATE_PEER_USER, 22
                // GATT_CONN_TERMINATE_LOCAL_HOST, 133 GATT_ERROR; 0 or any other value gives
                // GATT_CALLBACK_STATUS_FAILED.
                switch (status) {
                    case GATT_CONN_TIMEOUT_STATUS:
                        reason = DisconnectReason.GATT_CONN_TIMEOUT;
                        break;
                    case GATT_CONN_TERMINATE_LOCAL_HOST_STATUS:
                        reason = DisconnectReason.GATT_CONN_TERMINATE_LOCAL_HOST;
                        break;
                    case GATT_CONN_TERMINATE_PEER_USER_STATUS:
                        reason = DisconnectReason.GATT_CONN_TERMINATE_PEER_USER;
                        break;
                    case GATT_ERROR_STATUS:
                        reason = DisconnectReason.GATT_ERROR;
                        break;
                    default:
                        reason = DisconnectReason.GATT_CALLBACK_STATUS_FAILED;
                        break;
                }

                // The current state decides: GattConnected moves to a new GattDisconnected and
                // asks for a reconnect, while GattDisconnected only cleans up.
                state.onDisconnect(reason);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            JBLog.info(LOG_TAG, "onServicesDiscovered > status: " + status);

            // A failed discovery is only logged; nothing here retries it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                JBLog.debug(LOG_TAG, "Services discovered");

                // Routing runs on DeviceManager's queue rather than the callback thread. Each
                // discovered service whose UUID is registered gets the callback; others are logged
                // and skipped.
                DeviceManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        GattService service;
                        for (final BluetoothGattService gattService : gatt.getServices()) {
                            service = findServiceOf(gattService);

                            if (service != null) {
                                service.onServicesDiscovered(gatt, status);
                            } else {
                                JBLog.debug(LOG_TAG, "onServicesDiscovered > not registered: " + gattService.getUuid().toString());
                            }
                        }
                    }
                });
            } else {
                JBLog.error(LOG_TAG, "onServicesDiscovered > Failed: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // Routed by the UUID of the service that owns the characteristic.
            GattService service = findServiceOfCharacteristic(characteristic);

            if (service != null) {
                service.onCharacteristicRead(gatt, characteristic, status);
            } else {
                JBLog.debug(LOG_TAG, "onCharacteristicRead > " + characteristic.getUuid().toString());
            }

            // Stored and notified even when no registered service handled the read, so a waiting
            // readCharacteristic wakes either way. gattLock allows at most one waiter, so notify
            // is enough.
            synchronized (readLock) {
                lastReadStatus = status;
                JBLog.error(LOG_TAG, "lastReadStatus 2 > " + lastReadStatus);
                readLock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Change notifications carry no status and have no waiter, so no lock is taken.
            GattService service = findServiceOfCharacteristic(characteristic);

            if (service != null) {
                service.onCharacteristicChanged(gatt, characteristic);
            } else {
                JBLog.debug(LOG_TAG, "onCharacteristicChanged > " + characteristic.getUuid().toString());
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {
            GattService service = findServiceOfCharacteristic(descriptor.getCharacteristic());

            if (service != null) {
                service.onDescriptorWrite(gatt, descriptor, status);
            } else {
                JBLog.debug(LOG_TAG, "onDescriptorWrite > " + descriptor.getUuid().toString());
            }

            // Descriptor results use writeLock, like characteristic writes, but their own status
            // field, so the two waits read separate values.
            synchronized (writeLock) {
                lastDescriptorWriteStatus = status;
                JBLog.error(LOG_TAG, "lastDescriptorWriteStatus 2 > " + lastDescriptorWriteStatus);
                writeLock.notify();
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            GattService service = findServiceOfCharacteristic(characteristic);

            if (service != null) {
                service.onCharacteristicWrite(gatt, characteristic, status);
            } else {
                JBLog.debug(LOG_TAG, "onCharacteristicWrite > " + characteristic.getUuid().toString());
            }

            // only characteristics without write-no-response wake the waiting writer:
            if ((characteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                // Write-without-response callbacks skip this because writeCharacteristic never
                // waits for them.
                synchronized (writeLock) {
                    lastWriteStatus = status;
                    JBLog.error(LOG_TAG, "lastWriteStatus 2 > " + lastWriteStatus);
                    writeLock.notify();
                }
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            JBLog.debug(LOG_TAG, "onReadRemoteRssi > " + rssi + "db");
            // Writes the field directly rather than through setRssi, so no SIGNAL_STRENGTH_CHANGED
            // event is raised.
            PridarixDevice.this.rssi = rssi;
        }

    };

    private GattService findService(final UUID uuid) {
        return services.get(uuid);
    }

    /**
     * Replaces any service already registered under the UUID and returns the one replaced, or
     * null.
     */
    protected GattService putService(final UUID uuid, final GattService service) {
        return services.put(uuid, service);
    }

    public GattService findServiceOf(final BluetoothGattService btService) {
        return (btService == null) ? null : findService(btService.getUuid());
    }

    /**
     * Lookup chain: characteristic, then its owning Bluetooth service, then that service's UUID in
     * the map; a null at any step gives null.
     */
    public GattService findServiceOfCharacteristic(final BluetoothGattCharacteristic characteristic) {
        return (characteristic == null) ? null : findServiceOf(characteristic.getService());
    }

    /**
     * Deletes the stored DeviceInfo for the current user and this product id. Returns false when
     * there is no record or the delete reports false; the connection and bond are left alone.
     */
    public final boolean forget() {
        boolean result = false;
        DeviceInfo ent = DeviceInfo.fromDb(getUserXid(), getProductId());

        if (ent != null) {
            result = ent.delete();
        }

        return result;
    }

    /**
     * Null when the device passed to the constructor was null.
     */
    public String getAddress() {
        String address = null;

        if (device != null) {
            address = device.getAddress();
        }

        return address;
    }

    public boolean hasSystemFeature() {
        return systemInfo.isPaired();
    }

    /**
     * systemInfo.count is the product id used as the key for DeviceInfo records and DeviceManager
     * entries.
     */
    public int getProductId() {
        return systemInfo.count;
    }

    public DeviceEvent getCurrentEvent() {
        return currentEvent;
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public boolean isConnecting() {
        return connecting.get();
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void eraseKey() {
        DeviceInfo.eraseKey(getUserXid(), getProductId());
    }

    /**
     * An event goes out only on a change: setting 60 twice raises one SIGNAL_STRENGTH_CHANGED.
     */
    public final void setRssi(final int rssi) {
        if (rssi != this.rssi) {
            this.rssi = rssi;
            DeviceManager.getInstance().onDeviceEvent(DeviceEvent.SIGNAL_STRENGTH_CHANGED, this);
        }
    }

    public final int getRssi() {
        return this.rssi;
    }

    /**
     * Both checks are needed because the callback's failure branch clears the handle before the
     * state has switched to GattDisconnected.
     */
    public boolean isGattConnected() {
        return !(state instanceof GattDisconnected) && (bluetoothGatt != null);
    }

    /**
     * Initiates the Bluetooth LE connection on the current device.
     */
    public synchronized void connect() {
        // The synchronized method only posts; the state's onConnect runs later on DeviceManager's
        // queue, using whatever state is current then.
        JBLog.debug(LOG_TAG, "AppCONNECT: connect() out");
        DeviceManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(LOG_TAG, "AppCONNECT: connect() in");
                state.onConnect();
            }
        });
    }

    /**
     * Terminates the Bluetooth LE connection on the current device.
     *
     * @param reason The reason for disconnection
     */
    public synchronized void disconnect(final DisconnectReason reason) {
        JBLog.debug(LOG_TAG, "AppCONNECT: Disconnect Reason - %s", reason.name());
        // Prints the caller's stack to standard error so the origin of each disconnect request is
        // recorded.
        Thread.dumpStack();
        // Posted at the front of the queue so it runs before connect or pair tasks already
        // waiting.
        DeviceManager.getInstance().postAtFront(new Runnable() {
            @Override
            public void run() {
                state.onDisconnect(reason);
            }
        });
    }

    /**
     * Asks the current state to pair with the device.
     */
    public synchronized void pair() {
        // Both states defined here leave onPair empty, so this has an effect only in states that
        // override it.
        JBLog.debug(LOG_TAG, "AppCONNECT: pair");
        DeviceManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                state.onPair();
            }
        });
    }

    /**
     * Remove a bond between the Android device and the current device.
     */
    public synchronized void unpair() {
        // Runs DeviceState.onUnpair, which applies in every state here.
        JBLog.debug(LOG_TAG, "AppCONNECT: unpair");
        DeviceManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                state.onUnpair();
            }
        });
    }

    /**
     * Synchronized on this device, the same monitor as connect, disconnect, pair and unpair.
     */
    protected synchronized void setState(final DeviceState newState) {
        // Uses the same monitor as connect, disconnect, pair and unpair, but the posted tasks read
        // state without it.
        state = newState;
    }

    /**
     * disconnect comes before close; each is guarded separately so a failure in one still lets the
     * other run, and the field is cleared in every case. Holding gattLock makes this wait for any
     * running read or write.
     */
    private void closeGatt() {
        synchronized (gattLock) {
            if (bluetoothGatt != null) {
                try {
                    bluetoothGatt.disconnect();
                } catch (final NullPointerException e) {
                    e.printStackTrace();
                }

                try {
                    bluetoothGatt.close();
                } catch (final NullPointerException e) {
                    e.printStackTrace();
                }
            }

            bluetoothGatt = null;
        }
    }


    /**
     * Gets the Near-Field Communication id.
     */
    public String getNfcId() {
        // Null when no DeviceInfo is stored for the current user and product id.
        String result = null;
        DeviceInfo ent = DeviceInfo.fromDb(getUserXid(), getProductId());

        if (ent != null) {
            result = ent.nfcId;
        }

        return result;
    }

    /**
     * Returns false when the characteristic is missing or lacks the read property, when there is
     * no handle, or when the stack refuses the request. Otherwise it waits up to 25 s and is true
     * only if the callback reported GATT_SUCCESS; a timeout leaves -1 and an interrupt leaves
     * false.
     */
    final boolean readCharacteristic(final GattService service, final CharacteristicMeta meta) {
        synchronized (gattLock) {
            final BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(bluetoothGatt, meta.getUuid());
            boolean result = false;

            if (characteristic == null) {
                JBLog.error(LOG_TAG, "read > BluetoothGattCharacteristic is null { "
                        + service.getServiceName() + " | " + meta.getName() + " }");
            } else if ((characteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                JBLog.warn(LOG_TAG, "read > BluetoothGattCharacteristic is not readable { "
                        + service.getServiceName() + " | " + meta.getName() + " }");
            } else if (bluetoothGatt == null) {
                JBLog.warn(LOG_TAG, "read > BluetoothGatt is null");
            } else {
                synchronized (readLock) {
                    // The request is issued while holding readLock, so the callback cannot store
                    // its status until wait releases the lock. Resetting the status to -1 after
                    // the call is therefore still ahead of the callback.
                    if (!bluetoothGatt.readCharacteristic(characteristic)) {
                        JBLog.warn(LOG_TAG, "read > Failed to read characteristic { "
                                + service.getServiceName() + " | " + meta.getName() + " }");
                    } else {
                        lastReadStatus = -1;
                        JBLog.error(LOG_TAG, meta.getName() + " - lastReadStatus 1 > " + lastReadStatus);

                        try {
                            readLock.wait(25000L);
                            JBLog.error(LOG_TAG, meta.getName() + " - lastReadStatus 3 > " + lastReadStatus);
                            result = (lastReadStatus == BluetoothGatt.GATT_SUCCESS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * meta.write must first load the value into the characteristic; a false result stops before
     * anything is sent. The same false results apply as for reads, with writability meaning either
     * write property.
     */
    final boolean writeCharacteristic(final GattService service,
                                      final CharacteristicMeta meta,
                                      final int writeType) {
        synchronized (gattLock) {
            final BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(bluetoothGatt, meta.getUuid());
            boolean result = false;

            if (characteristic == null) {
                JBLog.warn(LOG_TAG, "write > BluetoothGattCharacteristic is null { "
                        + service.getServiceName() + " | " + meta.getName() + " }");
            } else if ((characteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                    && (characteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                JBLog.warn(LOG_TAG, "write > BluetoothGattCharacteristic is not writable { "
                        + service.getServiceName() + " | " + meta.getName() + " }");
            } else if (!meta.write(characteristic, service)) {
                JBLog.warn(LOG_TAG, "write > Failed to set characteristic value { "
                        + service.getServiceName() + " | " + meta.getName() + " }");
            } else if (bluetoothGatt == null) {
                JBLog.warn(LOG_TAG, "write > BluetoothGatt is null");
            } else {
                synchronized (writeLock) {
                    lastWriteStatus = -1;
                    JBLog.error(LOG_TAG, meta.getName() + " - lastWriteStatus 1 > " + lastWriteStatus);
                    // writeType only sets how Android sends the value. Whether to wait is decided
                    // by the characteristic's properties: one that advertises
                    // write-without-response returns true once queued, whatever writeType was
                    // passed.
                    characteristic.setWriteType(writeType);

                    if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                        JBLog.warn(LOG_TAG, "write > Failed to write characteristic { "
                                + service.getServiceName() + " | " + meta.getName() + " }");
                    } else {
                        if ((characteristic.getProperties() &
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                            try {
                                // Same 25 s limit as reads; the status was reset under writeLock
                                // before the request, so the callback's value cannot be
                                // overwritten.
                                writeLock.wait(25000L);
                                JBLog.error(LOG_TAG, meta.getName() + " - lastWriteStatus 3 > " + lastWriteStatus);
                                result = (lastWriteStatus == BluetoothGatt.GATT_SUCCESS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            result = true;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Indication is passed as false, so setNotification(…, false) writes the disable value and
     * switches both off.
     */
    final boolean setNotification(final GattService service, final CharacteristicMeta meta,
                                  final String descriptorUuid, final boolean enableNotification) {
        return configureIndicationAndNotification(service, meta, descriptorUuid, false, enableNotification);
    }

    /**
     * Notification is passed as false, so setIndication(…, false) also writes the disable value.
     */
    final boolean setIndication(
            final GattService service,
            final CharacteristicMeta meta,
            final String descriptorUuid,
            final boolean enableIndication) {
        return configureIndicationAndNotification(service, meta, descriptorUuid, enableIndication, false);
    }

    /**
     * Local delivery is switched on if either flag is set, then the descriptor named by
     * descriptorUuid is written. UUID.fromString throws IllegalArgumentException for a malformed
     * string. The result is true only when the write callback reports GATT_SUCCESS within 5 s.
     */
    final boolean configureIndicationAndNotification(
            final GattService service,
            final CharacteristicMeta meta,
            final String descriptorUuid,
            final boolean enableIndication,
            final boolean enableNotification) {
        synchronized (gattLock) {
            final BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(bluetoothGatt, meta.getUuid());
            boolean result = false;

            if (characteristic == null) {
                JBLog.warn(LOG_TAG, "enableIndicationAndNotification > BluetoothGattCharacteristic is null");
            } else if (!bluetoothGatt.setCharacteristicNotification(
                    characteristic, enableIndication || enableNotification)) {
                JBLog.warn(LOG_TAG, "enableIndicationAndNotification > setCharacteristicNotification failed"
                        + " with enableIndication = " + enableIndication
                        + " | enableNotification = " + enableNotification);
            } else {
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(UUID.fromString(descriptorUuid));

                if (descriptor == null) {
                    JBLog.warn(LOG_TAG, "enableIndicationAndNotification > BluetoothGattDescriptor is null");
                } else {
                    // Value chosen from the flags: (true,true) writes both bits, (true,false) the
                    // indication value, (false,true) the notification value, and (false,false)
                    // keeps the disable value.
                    byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

                    if (enableIndication && enableNotification) {
                        value = ENABLE_INDICATION_AND_NOTIFICATION_VALUE;
                    } else if (enableIndication) {
                        value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                    } else if (enableNotification) {
                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    }

                    if (!descriptor.setValue(value)) {
                        JBLog.warn(LOG_TAG, "enableIndicationAndNotification > Failed to set descriptor value");
                    } else if (bluetoothGatt == null) {
                        JBLog.warn(LOG_TAG, "enableIndicationAndNotification > BluetoothGatt is null");
                    } else {
                        synchronized (writeLock) {
                            lastDescriptorWriteStatus = -1;
                            JBLog.error(LOG_TAG, "lastDescriptorWriteStatus 1 > " + lastDescriptorWriteStatus);

                            if (!bluetoothGatt.writeDescriptor(descriptor)) {
                                JBLog.warn(LOG_TAG, "enableIndicationAndNotification > Failed to write descriptor");
                            } else {
                                try {
                                    // A shorter limit than the 25 s used for characteristic reads
                                    // and writes.
                                    writeLock.wait(5000L);
                                    JBLog.error(LOG_TAG, "lastDescriptorWriteStatus 3 > " + lastDescriptorWriteStatus);
                                    result = (lastDescriptorWriteStatus == BluetoothGatt.GATT_SUCCESS);

                                    if (result) {
                                        JBLog.info(LOG_TAG,
                                                "enableIndicationAndNotification > Success with enableIndication = "
                                                        + enableIndication + " | enableNotification = "
                                                        + enableNotification);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Calls BluetoothDevice's non-public removeBond by reflection. Any failure, including a
     * missing method, is only logged and never thrown.
     */
    protected static void removeBond(final BluetoothDevice d) {
        try {
            JBLog.debug(LOG_TAG, "Removing bond ...");
            Method m = d.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(d, (Object[]) null);
            JBLog.debug(LOG_TAG, "Bond removed!");
        } catch (final Exception e) {
            JBLog.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh by reflection. A false result is reported as a
     * custom Answers event, and an exception is sent to Crashlytics and logged; a null handle does
     * nothing.
     */
    protected static void refreshGattServices(final BluetoothGatt g) {
        if (g != null) {
            try {
                JBLog.debug(LOG_TAG, "Refreshing Gatt services ...");
                Method m = g.getClass().getMethod("refresh");
                boolean result = (Boolean) m.invoke(g);

                if (result) {
                    JBLog.debug(LOG_TAG, "Gatt services refreshed!");
                } else {
                    CustomEvent customEvent = new CustomEvent("BluetoothGattServicesRefreshFailed");
                    Answers.getInstance().logCustom(customEvent);
                }
            } catch (final Exception e) {
                Crashlytics.logException(e);
                JBLog.error(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Together with getProductId, this forms the key for every DeviceInfo lookup here.
     */
    public String getUserXid() {
        return DeviceManager.getInstance().getUserXid();
    }
}
