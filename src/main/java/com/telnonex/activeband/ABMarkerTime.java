package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABMarker;

/**
 * One band marker and the GMT second it was logged at.
 */
public class ABMarkerTime {

    public final ABMarker marker;
    public final int timestamp;

    public ABMarkerTime(ABMarker marker, int timestamp) {
        this.marker = marker;
        this.timestamp = timestamp;
    }
}
