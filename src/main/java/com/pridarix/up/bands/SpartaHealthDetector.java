/*
 * Records band connection events as a compact text trace and saves it as a SpartaBandEvents
 * record. Callers run start(), pass each event through onDeviceEvent, and call stop() to save the
 * trace and clear it. recordEvent folds repeated events into counts and trims long traces.
 * onDeviceEvent also returns PAIRED_BAND_NOT_FOUND to the caller. reset clears the trace state,
 * but notFoundCount keeps its value across resets.
 */
package com.pridarix.up.bands;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pridarix.ble.common.DeviceManager.DeviceEvent;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.SpartaBandEvents;

public class SpartaHealthDetector {

    private static final String TAG = "SpartaHealthDetector";
    /**
     * After this many not-found events, further not-found and discovery-started events are folded
     * into a single dot instead of being named.
     */
    private static final int NOT_FOUND_LIMIT = 3;

    Handler handler;
    StringBuilder sequence;
    DeviceEvent lastEvent;

    int repeatCount;
    boolean running = false;
    boolean syncStarted = false;
    boolean truncated = false;
    int notFoundCount = 0;

    private Context context;

    public SpartaHealthDetector(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        reset();
    }

    public DeviceEvent onDeviceEvent(DeviceEvent event, PridarixDevice device) {

        DeviceEvent result = null;

        // Events that arrive before start() or after stop() are ignored and yield null.
        if (running) {

            // Recorded before notFoundCount is updated, so recordEvent sees the count from earlier
            // events only.
            recordEvent(event);

            switch (event) {
                case PAIRED_BAND_NOT_FOUND:
                    notFoundCount++;

                    if (notFoundCount > 0) {
                        result = DeviceEvent.PAIRED_BAND_NOT_FOUND;
                    }

                    break;
                // A successful sync throws away the trace so far; notFoundCount is kept.
                case SYNC_SUCCEEDED:
                    reset();
                    break;
                case SYNC_PROGRESS:
                    syncStarted = true;
                    break;
                // A connection ends the not-found streak, which stops the dot folding in
                // recordEvent.
                case GATT_CONNECTED:
                    notFoundCount = 0;
            }

            if (result != null) {
                JBLog.debug(TAG, "Band connection Health %s", result.name());
            }
        }

        return result;
    }

    /**
     * Example from IDLE: events A, A, A, B give "IDLE|A[3]|B". The first A writes both names, the
     * repeats only raise repeatCount, and B writes the count as repeatCount + 1 before its own
     * name.
     */
    private void recordEvent(DeviceEvent event) {

        DeviceEvent lastEvent = this.lastEvent;

        if (lastEvent == DeviceEvent.IDLE) {
            if (sequence.length() == 0) {
                sequence.append(lastEvent.name());
            }
            sequence.append("|").append(event.name());
            this.lastEvent = event;

        } else if (lastEvent == event) {
            repeatCount++;

        } else if ((event == DeviceEvent.PAIRED_BAND_NOT_FOUND || event == DeviceEvent.DISCOVERY_STARTED) && notFoundCount >= NOT_FOUND_LIMIT) {
            if (notFoundCount == NOT_FOUND_LIMIT) {
                sequence.append(".");
            }

            this.lastEvent = event;
            repeatCount = 0;
            return;

        } else {

            if (repeatCount > 0) {
                sequence.append(String.format("[%d]", repeatCount + 1));
            }

            sequence.append("|");
            sequence.append(event.name());
            this.lastEvent = event;
            repeatCount = 0;
        }

        // Once the sequence grows past 600 characters, keep only the last 300
        if (sequence.length() > 600) {
            sequence = new StringBuilder(sequence.substring(sequence.length() - 300));
            truncated = true;
        }

        JBLog.debug(TAG, "RawEvent %s", event.name());
        JBLog.debug(TAG, "ESequence %s", sequence.toString());

    }

    /**
     * Writes any pending repeat count and adds a [truncated] prefix to a trimmed trace. It then
     * stores the trace, tagged with the current band's bid when there is one.
     */
    private void saveEvents() {
        if (repeatCount > 0) {
            sequence.append(String.format("[%d]", repeatCount + 1));
        }

        if (truncated) {
            sequence.insert(0, "[truncated]");
        }

        final String savedSequence = sequence.toString().trim();

        final JBand band = BandManager.getInstance().getCurrentBand();

        SpartaBandEvents events = new SpartaBandEvents(savedSequence);
        if (band != null) {
            events.setBid(band.getBid());
        }

        events.save();

        JBLog.debug(TAG, "Saving the events %s", savedSequence);

        reset();
    }

    public void start() {
        running = true;
        reset();
    }

    public void stop() {
        running = false;
        saveEvents();
        reset();
    }

    /**
     * Clears the trace state only; running and notFoundCount keep their values.
     */
    private void reset() {
        sequence = new StringBuilder();
        lastEvent = DeviceEvent.IDLE;
        repeatCount = 0;
        syncStarted = false;
        truncated = false;
    }
}
