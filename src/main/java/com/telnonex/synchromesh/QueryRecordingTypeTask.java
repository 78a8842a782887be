/*
 * Reads the band's current recording pattern through sendPattern and stores the matching recording
 * type in the session. A failed call sets UNKNOWN, and a missing bandSession leaves everything
 * unchanged.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;

class QueryRecordingTypeTask implements Runnable {
    final BandSession session;

    QueryRecordingTypeTask(final BandSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (this.session.bandSession == null) {
            return;
        }

        // One-slot out parameter that sendPattern fills with the band's pattern code.
        final int[] values = new int[1];
        ABDefs.ABRecordingType type;

        if (this.session.bandSession.sendPattern(values) != ResultCode.NOERR) {
            this.session.updateRecordingType(ABDefs.ABRecordingType.UNKNOWN);
        }
        else {
            // Codes 1, 2 and 3 map to SLEEP, TIMED_STEP and POWER_NAP; any other code, for example
            // 0, maps to NONE.
            if (1 == values[0]) {
                type = ABDefs.ABRecordingType.SLEEP;
            }
            else if (2 == values[0]) {
                type = ABDefs.ABRecordingType.TIMED_STEP;
            }
            else if (3 == values[0]) {
                type = ABDefs.ABRecordingType.POWER_NAP;
            }
            else {
                type = ABDefs.ABRecordingType.NONE;
            }

            this.session.updateRecordingType(type);
        }
    }
}
