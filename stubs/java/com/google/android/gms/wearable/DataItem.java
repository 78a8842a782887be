/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * A data item as delivered in a DataEvent: its wear:// uri and its bytes.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

public interface DataItem extends Freezable<DataItem> {

    Uri getUri();

    byte[] getData();
}
