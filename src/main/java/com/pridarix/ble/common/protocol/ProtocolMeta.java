/*
 * Maps a subclass's BitField-annotated fields onto a byte array by reflection. On first use, an
 * instance fetches its per-class array of BitFieldMeta entries through getMetas. That array is
 * built from the class and its superclasses and sorted by offset. decode, encode, getLength and
 * toString then walk the array in order, handing each field to its entry. The per-class arrays
 * live in a static cache that all instances share and that is guarded by synchronizing on it.
 */
package com.pridarix.ble.common.protocol;

import android.util.Log;

import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The base class for protocol classes. Derived classes declare BitField annotated fields,
 * which are decoded, encoded and measured in offset order.
 */
public class ProtocolMeta {
    private static final String TAG = ProtocolMeta.class.getSimpleName();

    /**
     * Keyed by concrete class; entries are created once and never removed, so every instance of a
     * class reuses the same array.
     */
    private static final HashMap<Class<?>, BitFieldMeta[]> metaCache = new HashMap<Class<?>, BitFieldMeta[]>();
    protected Class<?>        type;
    /**
     * Filled lazily by ensureMetas; stays null until the first decode, encode, length or toString
     * call.
     */
    protected BitFieldMeta[]  metas;
    protected String          typeName;


    /**
     * Subclasses pass their own class, which decides which fields are processed.
     */
    protected ProtocolMeta(Class<?> type) {
        this.type = type;
        this.typeName = type.getSimpleName();
    }

    public void decode(byte[] data) {
        // A null array is ignored and leaves the fields as they were.
        if (data != null) {
            ensureMetas();
            for (BitFieldMeta meta : metas) {
                meta.read(data, this);
            }
        }
    }

    public void encode(byte[] data) {
        if (data != null) {
            ensureMetas();
            for (BitFieldMeta meta : metas) {
                meta.write(data, this);
            }
        }
    }

    private int computeLength() {
        int length = 0;
        ensureMetas();
        for (BitFieldMeta meta : metas) {
            try {
                // A field whose size throws IllegalArgumentException adds nothing, so the total
                // can come out short instead of failing.
                length += meta.size(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    public int getLength() {
        return this.computeLength();
    }

    @Override
    public String toString() {
        ensureMetas();
        StringBuilder builder = new StringBuilder();
        builder.append(typeName + " > ");
        for (BitFieldMeta meta : metas) {
            builder.append(meta.describe(this));
        }
        return builder.toString();
    }

    private void ensureMetas() {
        if (metas == null) {
            metas = getMetas(type);
        }
    }

    protected static Collection<BitFieldMeta> collectMetas(Field field) {
        Collection<BitFieldMeta> annotations = new ArrayList<BitFieldMeta>();
        BitField annotation = field.getAnnotation(BitField.class);
        if (annotation != null) {
            try {
                // A field whose BitFieldMeta constructor rejects it is skipped after printing the
                // stack trace.
                annotations.add(new BitFieldMeta(field, annotation));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return annotations;
    }

    // the result is cached per class
    public static <T> BitFieldMeta[] getMetas(Class<T> klass) throws IllegalArgumentException {
        BitFieldMeta[] metas;
        if (klass == null) {
            // Null yields an empty array, and that array is not cached.
            metas = new BitFieldMeta[0];
        } else synchronized (metaCache) {
            metas = metaCache.get(klass);
            if (metas == null) {
                JBLog.debug(TAG, "Adding new BitFieldMeta[] for " + klass.getSimpleName() + " class");
                List<BitFieldMeta> newmetas = buildMetas(klass);
                metas = newmetas.toArray(new BitFieldMeta[newmetas.size()]);
                // put in cache so next time can be retrieved immediately
                metaCache.put(klass, metas);
            }
        }
        return metas;
    }

    protected static <T> List<BitFieldMeta> buildMetas(Class<T> klass) throws IllegalArgumentException {
        List<BitFieldMeta> metas = new ArrayList<BitFieldMeta>();
        Field[] fields;
        Class<?> c = klass;
        // Subclass fields are gathered before superclass fields; the walk ends after Object.
        while (c != null) { // add fields from superclasses
            fields = c.getDeclaredFields();
            for (Field field : fields) {
                metas.addAll(ProtocolMeta.collectMetas(field));
            }
            c = c.getSuperclass();
        }

        if (metas.size() == 0) {
            Log.w(TAG, "No fields have a " + BitField.class.getSimpleName() + " annotation in " + klass.getName());
        }

        // sort the metas in offset order
        Collections.sort(metas, new Comparator<BitFieldMeta>() {
            @Override
            public int compare(BitFieldMeta lhs, BitFieldMeta rhs) {
                return compareByOffset(lhs, rhs);
            }

            public int compareByOffset(BitFieldMeta lhs, BitFieldMeta rhs) {
                return lhs.offset - rhs.offset;
            }
        });
        return metas;
    }
}
