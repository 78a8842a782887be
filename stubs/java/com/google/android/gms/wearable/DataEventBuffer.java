/*
 * Stand-in for Play services Wearable (com.google.android.gms.wearable): not the library; no registry serves it.
 * The events of one onDataChanged call; release() frees them as in the library.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent>, Result, Releasable {

    private final Status status;
    private List<DataEvent> events;

    public DataEventBuffer(Status status, List<DataEvent> events) {
        this.status = status;
        this.events = new ArrayList<>(events);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    @Override
    public void release() {
        events = new ArrayList<>();
    }
}
