/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * The uri and bytes of a data item to put.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri uri;
    private byte[] data;

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    public static PutDataRequest create(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("An item's path must start with /: " + path);
        }
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
