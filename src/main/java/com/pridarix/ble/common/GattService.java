/*
 * Base for one BLE GATT service tied to a PridarixDevice: the subclass passes its class, and its
 * @Characteristic-annotated fields (inherited ones included) are gathered by reflection into metas
 * keyed by UUID string. Subclasses start reads, writes and descriptor configuration by UUID string
 * through the device; if the device refuses, the helper disconnects it with a reason code. As the
 * BluetoothGattCallback, the final callback overrides map each incoming characteristic back to its
 * meta, let the meta read the value, and then invoke the abstract hooks onServiceReady,
 * onValueReceived and onWriteComplete. The constructor registers the service with the device under
 * its UUID.
 */
package com.pridarix.ble.common;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.pridarix.ble.common.protocol.Characteristic;
import com.pridarix.ble.common.protocol.CharacteristicMeta;
import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class GattService extends BluetoothGattCallback {

    /**
     * Computed per instance from getClass, so log lines carry the concrete subclass name rather
     * than GattService.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor UUID, handed to the device
     * as the descriptor to write when switching indications or notifications on or off.
     */
    public static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    protected final String serviceUuid;
    /**
     * Keyed by the annotation's uuid text, while callbacks look up with UUID.toString(), which is
     * lowercase, so only annotations written in that exact form are matched by callbacks.
     */
    protected final Map<String, CharacteristicMeta> characteristicMetas;
    protected final String serviceName;
    protected final PridarixDevice device;

    /**
     * The service is put into the device before the subclass constructor body runs, so the device
     * holds it while subclass fields are still unset. UUID.fromString throws
     * IllegalArgumentException here if serviceUUID is malformed.
     */
    protected GattService(Class<?> serviceClass, String serviceUUID, PridarixDevice device) {
        JBLog.info(TAG, "New service created!");

        this.serviceUuid = serviceUUID;
        this.characteristicMetas = GattService.collectCharacteristics(serviceClass);
        this.serviceName = serviceClass.getSimpleName();

        this.device = device;
        this.device.putService(getServiceUuid(), this);
    }

    /**
     * Invoked via DeviceManager.post once discovery finds this service's UUID on the remote
     * device.
     */
    protected abstract void onServiceReady();

    protected abstract void onWriteComplete(CharacteristicMeta characteristicMeta, int status);

    /**
     * For reads, status is always success because failed reads return earlier; for changes it is
     * GATT_SUCCESS. Called inline from the callback, unlike the other two hooks, which go through
     * DeviceManager.post.
     */
    protected abstract void onValueReceived(CharacteristicMeta characteristicMeta, int status);

    public UUID getServiceUuid() {
        return UUID.fromString(this.serviceUuid);
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Compares UUIDs only; a null service never matches.
     */
    public boolean matchesService(BluetoothGattService service) {
        if (service == null) {
            return false;
        }

        if (getServiceUuid().equals(service.getUuid())) {
            return true;
        }

        return false;
    }

    /**
     * Walks gatt, then this service, then the characteristic, logging and returning null at the
     * first missing level, so callers must handle null.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID characteristicUUID) {
        if (gatt == null) {
            JBLog.warn(TAG, "getCharacteristic > BluetoothGatt is null");
            return null;
        }
        BluetoothGattService gattService = gatt.getService(getServiceUuid());
        if (gattService == null) {
            JBLog.warn(TAG, "getCharacteristic > BluetoothGattService is null > " + getServiceUuid().toString());
            return null;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            JBLog.error(TAG, "getCharacteristic > BluetoothGattCharacteristic is null > " + characteristicUUID.toString());
            return null;
        }
        return characteristic;
    }

    /**
     * Same lookup chain as getCharacteristic, one level deeper to the descriptor; the
     * characteristic UUID comes from the meta rather than being passed in raw.
     */
    protected BluetoothGattDescriptor getDescriptor(BluetoothGatt gatt, CharacteristicMeta characteristicMeta,
            UUID clientCharacteristicConfig) {
        if (gatt == null) {
            JBLog.warn(TAG, "getDescriptor > BluetoothGatt is null");
            return null;
        }
        BluetoothGattService gattService = gatt.getService(getServiceUuid());
        if (gattService == null) {
            JBLog.warn(TAG, "getDescriptor > BluetoothGattService is null");
            return null;
        }
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicMeta.getUuid());
        if (characteristic == null) {
            JBLog.error(TAG, "getDescriptor > BluetoothGattCharacteristic is null");
            return null;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientCharacteristicConfig);
        if (descriptor == null) {
            JBLog.warn(TAG, "getDescriptor > BluetoothGattDescriptor is null");
            return null;
        }
        return descriptor;
    }

    /**
     * An unknown UUID returns false without touching the connection, but a request the device
     * refuses disconnects with READ_FAILED before returning false. The value itself arrives later
     * through onCharacteristicRead.
     */
    protected boolean readCharacteristic(String characteristicUuid) {
        CharacteristicMeta characteristicMeta = getMeta(characteristicUuid, CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "read > CharacteristicMeta is null");
            return false;
        }
        if (!device.readCharacteristic(this, characteristicMeta)) {
            device.disconnect(FabricLog.DisconnectReason.READ_FAILED);
            return false;
        }
        return true;
    }

    /**
     * noResponse selects WRITE_TYPE_NO_RESPONSE, otherwise WRITE_TYPE_DEFAULT. Completion is
     * reported later through onWriteComplete, and a refused request disconnects with WRITE_FAILED.
     */
    protected boolean writeCharacteristic(String characteristicUuid, boolean noResponse) {
        CharacteristicMeta characteristicMeta = getMeta(characteristicUuid, CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "write > CharacteristicMeta is null");
            return false;
        }
        if (!device.writeCharacteristic(this, characteristicMeta, noResponse ?
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            device.disconnect(FabricLog.DisconnectReason.WRITE_FAILED);
            return false;
        }
        return true;
    }

    /**
     * enable is forwarded unchanged, so disabling also goes through the device, and a refusal
     * still disconnects.
     */
    protected boolean enableIndication(String characteristicUuid, boolean enable) {
        CharacteristicMeta characteristicMeta = getMeta(characteristicUuid, CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "enableIndication > CharacteristicMeta is null");
            return false;
        }
        if (!device.setIndication(this, characteristicMeta, CLIENT_CONFIG_DESCRIPTOR_UUID, enable)) {
            device.disconnect(FabricLog.DisconnectReason.ENABLE_INDICATION_WRITE_DSC_FAILED);
            return false;
        }
        return true;
    }

    protected boolean enableNotification(String characteristicUuid, boolean enable) {
        CharacteristicMeta characteristicMeta = getMeta(characteristicUuid, CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "enableNotification > CharacteristicMeta is null");
            return false;
        }
        if (!device.setNotification(this, characteristicMeta, CLIENT_CONFIG_DESCRIPTOR_UUID, enable)) {
            device.disconnect(FabricLog.DisconnectReason.ENABLE_NOTIFICATION_WRITE_DSC_FAILED);
            return false;
        }
        return true;
    }

    /**
     * i and n are forwarded as separate indication and notification flags in one device call; a
     * refusal disconnects with the notification failure reason.
     */
    protected boolean enableIndicationAndNotification(String characteristicUuid, boolean i, boolean n) {
        CharacteristicMeta characteristicMeta = getMeta(characteristicUuid, CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "enableIndicationAndNotification > CharacteristicMeta is null");
            return false;
        }
        if (!device.configureIndicationAndNotification(this, characteristicMeta, CLIENT_CONFIG_DESCRIPTOR_UUID, i, n)) {
            device.disconnect(FabricLog.DisconnectReason.ENABLE_NOTIFICATION_WRITE_DSC_FAILED);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Appends each meta's describe output after the service name with no separator; HashMap
        // iteration order is unspecified.
        StringBuilder builder = new StringBuilder();
        builder.append(serviceName + " > ");
        for (CharacteristicMeta characteristicMeta : characteristicMetas.values()) {
            builder.append(characteristicMeta.describe(this));
        }
        return builder.toString();
    }

    /**
     * isInstance is false for null, so an unknown UUID and a meta of the wrong type both give null
     * rather than throwing.
     */
    public <T> T getMeta(String characteristicUuid, Class<T> clazz) {
        CharacteristicMeta characteristicMeta = characteristicMetas.get(characteristicUuid);
        if (clazz.isInstance(characteristicMeta)) {
            return clazz.cast(characteristicMeta);
        }
        return null;
    }

    /**
     * Example: READ|NOTIFY gives "READ, NOTIFY, "; every flag except EXTENDED_PROPS leaves a
     * trailing ", ", and 0 gives an empty string.
     */
    public static String propertiesToString(int properties) {
        StringBuilder builder = new StringBuilder();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            builder.append("BROADCAST, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            builder.append("READ, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            builder.append("WRITE_NO_RESPONSE, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            builder.append("WRITE, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            builder.append("NOTIFY, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            builder.append("INDICATE, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            builder.append("SIGNED_WRITE, ");
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            builder.append("EXTENDED_PROPS");
        }
        return builder.toString();
    }

    /**
     * status is not checked; only whether this service's UUID is present decides whether
     * onServiceReady is posted. The loop only logs each characteristic, using the meta name when
     * one is known.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        JBLog.debug(TAG, "onServicesDiscovered > service: " + GattService.this.getClass().getSimpleName());
        BluetoothGattService gattService = gatt.getService(getServiceUuid());
        if (gattService == null) {
            JBLog.warn(TAG, "onServicesDiscovered > BluetoothGattService is null > " + getServiceUuid().toString());
            return;
        }
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            CharacteristicMeta characteristicMeta = getMeta(characteristic.getUuid().toString(), CharacteristicMeta.class);
            if (characteristicMeta != null) {
                JBLog.debug(TAG, "\tonServicesDiscovered > characteristic: " + characteristicMeta.getName());
            } else {
                JBLog.debug(TAG, "\tonServicesDiscovered > characteristic: " + characteristic.getUuid().toString());
            }
            JBLog.debug(TAG, "\tonServicesDiscovered > properties: " + propertiesToString(characteristic.getProperties
                        ()));
        }
        // Handed to DeviceManager.post instead of being called inline from the GATT callback.
        DeviceManager.getInstance().post(new Runnable() {
                public void run() {
                    onServiceReady();
                }
            });
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
        // Failed reads stop here, so onValueReceived never sees a non-success status from this
        // path.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            JBLog.debug(TAG, "onCharacteristicRead > Failed : " + status);
            return;
        }
        CharacteristicMeta characteristicMeta = getMeta(characteristic.getUuid().toString(), CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "onCharacteristicRead > CharacteristicMeta is null");
            return;
        }

        // The meta pulls the value out of the characteristic before the hook fires, so
        // onValueReceived sees the updated state.
        characteristicMeta.read(characteristic, this);
        JBLog.debug(TAG, "onCharacteristicRead > " + characteristicMeta.describe(this));
        onValueReceived(characteristicMeta, status);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
            final int status) {
        // The write status is passed on unchecked, so onWriteComplete also receives failures and
        // must inspect status itself.
        final CharacteristicMeta characteristicMeta = getMeta(characteristic.getUuid().toString(),
                CharacteristicMeta.class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "onCharacteristicWrite > CharacteristicMeta is null");
            return;
        }

        JBLog.debug(TAG, "onCharacteristicWrite > " + characteristicMeta.describe(this));
        // status and the meta are final so the anonymous Runnable can capture them.
        DeviceManager.getInstance().post(new Runnable() {
                public void run() {
                    onWriteComplete(characteristicMeta, status);
                }
            });
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final CharacteristicMeta characteristicMeta = getMeta(characteristic.getUuid().toString(), CharacteristicMeta
                .class);
        if (characteristicMeta == null) {
            JBLog.warn(TAG, "onCharacteristicChanged > CharacteristicMeta is null");
            return;
        }

        characteristicMeta.read(characteristic, this);
        JBLog.debug(TAG, "onCharacteristicChanged > " + characteristicMeta.describe(this));
        // Change callbacks carry no status, so GATT_SUCCESS is supplied to share one hook
        // signature with reads.
        onValueReceived(characteristicMeta, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Returns a map with at most one entry. A field without the annotation, or whose
     * CharacteristicMeta constructor throws IllegalArgumentException, yields an empty map, and the
     * exception is only printed.
     */
    protected static Map<String, CharacteristicMeta> fieldToMetaMap(Field field) {
        Map<String, CharacteristicMeta> map = new HashMap<String, CharacteristicMeta>();
        Characteristic annotation = field.getAnnotation(Characteristic.class);
        if (annotation != null) {
            try {
                map.put(annotation.uuid(), new CharacteristicMeta(field, annotation));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Walks from cls up through every superclass to Object. Subclass fields are merged first, so a
     * superclass field with the same uuid overwrites them through putAll. An empty result is only
     * logged, so a service with no annotated fields still constructs.
     */
    protected static <T> Map<String, CharacteristicMeta> collectCharacteristics(Class<T> cls) throws
            IllegalArgumentException {
        Map<String, CharacteristicMeta> map = new HashMap<String, CharacteristicMeta>();
        Class<?> tmpCls = cls;
        while (tmpCls != null) {
            for (Field field : tmpCls.getDeclaredFields()) {
                map.putAll(fieldToMetaMap(field));
            }
            tmpCls = tmpCls.getSuperclass();
        }
        if (map.size() == 0) {
            JBLog.warn(
                    "GattService",
                    "No fields have a " + Characteristic.class.getSimpleName() + " annotation in "
                            + cls.getName());
        }
        return map;
    }
}
