package com.telnonex.activeband;

import com.telnonex.activeband.ABDefs.ABBandFaultCode;

/**
 * One entry of a band's error log: GMT seconds and the fault code (null when unknown).
 */
public class ABErrorLogEvent {

    public int timestamp;
    public ABBandFaultCode code;
}
