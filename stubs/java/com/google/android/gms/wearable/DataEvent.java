/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * A change to a data item, as delivered to DataApi.DataListener.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {

    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
