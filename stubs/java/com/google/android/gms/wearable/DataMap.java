/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * A real map of typed values keyed by String, like the library's DataMap; toByteArray/fromByteArray carry
 * it as a marshalled Bundle.
 */
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only these six value types can be put here; the library's DataMap also holds doubles, floats,
 * byte arrays, string arrays, nested DataMaps and Assets, among other types.
 */
public class DataMap {

    private final HashMap<String, Object> map = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        map.put(key, value);
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final Object o = map.get(key);
        return o instanceof Boolean ? (Boolean) o : defaultValue;
    }

    public int getInt(String key) {
        final Object o = map.get(key);
        return o instanceof Integer ? (Integer) o : 0;
    }

    public long getLong(String key) {
        final Object o = map.get(key);
        return o instanceof Long ? (Long) o : 0L;
    }

    public String getString(String key) {
        final Object o = map.get(key);
        return o instanceof String ? (String) o : null;
    }

    public long[] getLongArray(String key) {
        final Object o = map.get(key);
        return o instanceof long[] ? (long[]) o : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayList(String key) {
        final Object o = map.get(key);
        return o instanceof ArrayList ? (ArrayList<Integer>) o : null;
    }

    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            final Object o = map.get(key);
            if (o instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) o);
            } else if (o instanceof Integer) {
                bundle.putInt(key, (Integer) o);
            } else if (o instanceof Long) {
                bundle.putLong(key, (Long) o);
            } else if (o instanceof String) {
                bundle.putString(key, (String) o);
            } else if (o instanceof long[]) {
                bundle.putLongArray(key, (long[]) o);
            } else if (o instanceof ArrayList) {
                bundle.putIntegerArrayList(key, (ArrayList<Integer>) o);
            }
        }
        return bundle;
    }

    public static DataMap fromBundle(Bundle bundle) {
        final DataMap dataMap = new DataMap();
        for (String key : bundle.keySet()) {
            final Object o = bundle.get(key);
            if (o != null) {
                dataMap.map.put(key, o);
            }
        }
        return dataMap;
    }

    /**
     * The library encodes a DataMap in its own compact format rather than as a marshalled Parcel,
     * so these bytes do not match what a real Wear peer sends or what the library's fromByteArray
     * reads.
     */
    public byte[] toByteArray() {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(toBundle());
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            final Bundle bundle = parcel.readBundle(DataMap.class.getClassLoader());
            return fromBundle(bundle != null ? bundle : new Bundle());
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
