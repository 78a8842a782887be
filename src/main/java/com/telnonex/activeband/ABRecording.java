/*
 * One recording, read only: GMT start and end with the band time zone at each, duration in
 * seconds, name, location, heart rate at begin and end, the device and the state.
 */
package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABRecordingState;

/**
 * Public view of a Recording; implemented by galmerio.RecordingAdapter.
 */
public interface ABRecording {

    long dbid();
    int startDateGMT();
    int endDateGMT();
    int bandTimeZone();
    int bandTimeZoneEnd();
    int durationSecs();
    String name();
    ABLocation location();
    int heartRateBegin();
    int heartRateEnd();
    ABDevice device();
    ABRecordingState state();
    boolean inProgress();
    boolean finished();
    boolean isManuallyCreated();
}
