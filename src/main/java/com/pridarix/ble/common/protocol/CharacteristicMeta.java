/*
 * Binds one Characteristic-annotated field to a BluetoothGattCharacteristic through reflection.
 * write() copies the field's value into the characteristic, read() copies the characteristic's
 * value back into the field, and describe() formats name, UUID and value for logs. Int and short
 * fields use signed 32-bit and 16-bit formats at offset 0, byte arrays are passed as raw bytes,
 * and Strings use the characteristic's own string conversion. Errors are caught and printed or
 * logged, and the boolean results report success.
 */
package com.pridarix.ble.common.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pridarix.ble.common.utils.HexBin;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class CharacteristicMeta {

    private static final String logTag = CharacteristicMeta.class.getSimpleName();

    protected final Field field;
    public final String uuid;

    /**
     * setAccessible allows private fields. Only int, short, String and byte[] are accepted, and
     * any other type throws IllegalArgumentException.
     */
    public CharacteristicMeta(Field field, Characteristic annotation) throws IllegalArgumentException {
        field.setAccessible(true);
        this.field = field;
        uuid = annotation.uuid();

        Class<?> type = field.getType();
        if (type != int.class && type != short.class && type != String.class && type != byte[].class) {
            throw new IllegalArgumentException("Field type not supported");
        }
    }

    public UUID getUuid() {
        // UUID.fromString throws IllegalArgumentException when the annotation's string is not a
        // valid UUID.
        return UUID.fromString(uuid);
    }

    public boolean matchesUuid(String uuid) {
        // Case-insensitive, so upper- and lower-case hex spellings of the same UUID match.
        return this.uuid.equalsIgnoreCase(uuid);
    }

    public String getName() {
        return field.getName();
    }

    /**
     * Returns setValue's result, or false when an exception was caught. A null byte[] field makes
     * ByteBuffer.wrap throw NullPointerException, so the method returns false without touching the
     * characteristic.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, Object object) {
        boolean res = false;
        Class<?> type = field.getType();
        try {
            if (type == int.class) {
                res = characteristic.setValue(field.getInt(object), BluetoothGattCharacteristic.FORMAT_SINT32, 0);
            } else if (type == short.class) {
                res = characteristic.setValue(field.getShort(object), BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            } else if (type == byte[].class) {
                // array() returns the wrapped array itself, so the bytes go out exactly as the
                // field holds them.
                ByteBuffer buffer = ByteBuffer.wrap((byte[]) field.get(object));
                buffer.order(ByteOrder.nativeOrder());
                res = characteristic.setValue(buffer.array());
            } else if (type == String.class) {
                res = characteristic.setValue((String) field.get(object));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            Log.w(logTag, "Write > " + field.getName() + " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns true whenever no exception was thrown. That includes a byte[] field with a null
     * characteristic value, where no branch matches and the field keeps its old contents. When the
     * value is too short for the format, getIntValue yields null, unboxing it throws
     * NullPointerException, and the method returns false.
     */
    public boolean read(BluetoothGattCharacteristic characteristic, Object object) {
        boolean res = false;
        Class<?> type = field.getType();
        try {
            if (type == int.class) {
                field.setInt(object, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0));
            } else if (type == String.class) {
                field.set(object, characteristic.getStringValue(0));
            } else if (type == byte[].class && (characteristic != null && characteristic.getValue() != null)) {
                ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
                buffer.order(ByteOrder.nativeOrder());
                field.set(object, buffer.array());
            } else if (type == short.class) {
                field.setShort(object, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0).shortValue());
            }
            res = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            Log.w(logTag, "Read > " + field.getName() + " >>> IndexOutOfBoundsException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The formatted line matches BitFieldMeta.describe, with the UUID in place of the bit range. A
     * null field value makes toString throw, which falls through to the "(null)" line.
     */
    public String describe(Object object) {
        try {
            String value;
            Class<?> type = field.getType();
            if (type == byte[].class) {
                value = HexBin.toHexString((byte[]) field.get(object));
            } else {
                value = field.get(object).toString();
            }
            return String.format("\r\t%s >> (%s) > %s", field.getName(), uuid, value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return String.format("\r\t%s >> (%s) > %s", field.getName(), uuid, "(null)");
    }
}
