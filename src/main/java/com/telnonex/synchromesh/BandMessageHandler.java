/*
 * Routes PayloadWrapper messages from a band to the owning BandSession according to their numeric
 * header. The recording start and stop headers update the session's recording type, schedule a
 * refresh, enqueue a band event and request a sync, in that order. Most other headers become an
 * ABBandEventCode with arguments passed to session.enqueueEvent. A few call a session method
 * directly, or hand work to the default TaskExecutor through a SessionCallbackTask. Headers not
 * handled fall through the switch and have no effect.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.ABDefs;
import com.telnonex.support.TaskExecutor;
import com.telnonex.support.Logger;

import galmerio.ModeRecord;
import galmerio.PayloadWrapper;
import galmerio.ProfileRecord;
import galmerio.TaggedValueRecord;
import galmerio.ThreeByteRecord;
import galmerio.ExtendedTimeRecord;

public class BandMessageHandler {
    private static final Logger log;

    static {
        log = Logger.forClass(BandMessageHandler.class);
    }

    /**
     * The session that receives every state change and queued event from this handler; it is set
     * once in the constructor.
     */
    final BandSession session;

    public BandMessageHandler(final BandSession session) {
        this.session = session;
    }

    /**
     * Each case casts item.item to the record class that its header carries, so the payload type
     * must match the header or the cast throws ClassCastException.
     */
    void dispatch(final PayloadWrapper item) {
        switch (item.header) {
            case 8205: {
                // The session's recording type is reset before the stop event is queued, and the
                // sync request comes last, matching the order used for headers 8204 and 8206.
                this.session.updateRecordingType(ABDefs.ABRecordingType.NONE);
                this.session.scheduleRefresh();
                // False here and true under header 8206 is the only difference between the two
                // stop headers; the flag becomes the second argument of the event.
                this.onRecordingStopped(((ModeRecord)item.item).mode, false);
                this.session.requestSync();
                break;
            }
            case 8195: {
                this.onMarker(((ModeRecord)item.item).mode);
                break;
            }
            case 8200: {
                this.onLiveStepData((ThreeByteRecord)item.item);
                break;
            }
            case 8199: {
                this.onAlarmDismissed(((ModeRecord)item.item).mode);
                break;
            }
            case 8201: {
                this.onButtonPress(((ModeRecord)item.item).mode);
                break;
            }
            case 8211: {
                this.onGesture(((TaggedValueRecord)item.item).value);
                break;
            }
            case 8203: {
                this.onBatteryState(((ModeRecord)item.item).mode);
                break;
            }
            case 8204: {
                // The mode sets the recording type here without a range check, while
                // onRecordingStarted queues an event only for modes 1 to 3.
                this.session.updateRecordingType(ABDefs.ABRecordingType.fromValue(((ModeRecord)item.item).mode));
                this.session.scheduleRefresh();
                this.onRecordingStarted(((ModeRecord)item.item).mode);
                this.session.requestSync();
                break;
            }
            case 8206: {
                this.session.updateRecordingType(ABDefs.ABRecordingType.NONE);
                this.session.scheduleRefresh();
                this.onRecordingStopped(((ModeRecord)item.item).mode, true);
                this.session.requestSync();
                break;
            }
            case 8210: {
                this.onSessionInfo((ProfileRecord)item.item);
                break;
            }
            case 8208: {
                this.onFatalFault(((ModeRecord)item.item).mode);
                break;
            }
            case 8212: {
                // The ExtendedTimeRecord may be null; onPartialMinuteData still queues an event in
                // that case.
                this.onPartialMinuteData((ExtendedTimeRecord)item.item);
                break;
            }
            case 8193: {
                this.session.onWakeRequest();
                break;
            }
            case 8202: {
                // disconnectBand runs on the default executor through SessionCallbackTask, not on
                // the thread that is dispatching.
                TaskExecutor.getDefault().submit(new SessionCallbackTask(this));
                break;
            }
            case 8194: {
                this.session.checkSyncNeeded();
                break;
            }
        }
    }

    /**
     * The gesture value goes to ABGesture.fromValue with no range filter, unlike the battery,
     * button and alarm handlers.
     */
    private void onGesture(final int n) {
        this.session.enqueueEvent(ABDefs.ABBandEventCode.GESTURE_DETECT, ABDefs.ABGesture.fromValue(n));
    }

    /**
     * Only four marker kinds produce an event, each with an empty argument array; every other
     * marker is ignored.
     */
    private void onMarker(final int n) {
        switch (ABDefs.ABMarker.fromValue(n)) {
            default: {
                break;
            }
            case SMART_ALARM_TRIGGER: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.SMART_ALARM_FIRED, new Object[0]);
                break;
            }
            case FULLPOWER_NAP_ALARM_TRIGGER: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.NAP_ALARM_FIRED, new Object[0]);
                break;
            }
            case SNOOZE_ALARM_TRIGGER: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.SNOOZE_ALARM_FIRED, new Object[0]);
                break;
            }
            case GET_ACTIVE_ALERT: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.GET_ACTIVE_ALERT_FIRED, new Object[0]);
                break;
            }
        }
    }

    private void onBatteryState(final int n) {
        // Only battery states 1 to 4 are forwarded; for example, n = 0 or n = 5 queues nothing.
        switch (n) {
            default: {
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.BATTERY_STATE, ABDefs.ABBatteryState.fromValue(n));
            }
        }
    }

    private void onAlarmDismissed(final int n) {
        // Only dismissal codes 0, 1 and 2 become ALARM_DISMISSED events.
        switch (n) {
            default: {
                break;
            }
            case 0:
            case 1:
            case 2: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.ALARM_DISMISSED, ABDefs.ABAlarmDismissedCode.fromValue(n));
            }
        }
    }

    private void onButtonPress(final int n) {
        // Only press types 1 and 2 are forwarded as BUTTON_PRESS events.
        switch (n) {
            default: {
                break;
            }
            case 1:
            case 2: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.BUTTON_PRESS, ABDefs.ABButtonPressType.fromValue(n));
            }
        }
    }

    private void onRecordingStarted(final int n) {
        switch (n) {
            default: {
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.session.enqueueEvent(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.fromValue(n));
            }
        }
    }

    /**
     * b records which header ended the recording: true for 8206 and false for 8205.
     */
    private void onRecordingStopped(final int n, final boolean b) {
        switch (n) {
            default: {
                break;
            }
            case 1:
            case 2:
            case 3: {
                final BandSession session = this.session;
                final ABDefs.ABBandEventCode eventCode = ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND;
                // The event carries [recording type, Boolean]; for example, mode 2 arriving under
                // header 8206 gives [ABRecordingType.fromValue(2), TRUE].
                final Object[] array = new Object[2];
                array[0] = ABDefs.ABRecordingType.fromValue(n);
                Boolean value;
                if (b) {
                    value = Boolean.TRUE;
                }
                else {
                    value = Boolean.FALSE;
                }
                array[1] = value;
                session.enqueueEvent(eventCode, array);
            }
        }
    }

    private void onLiveStepData(final ThreeByteRecord threeByteRecord) {
        // Copies the record's four values into a new ABLiveStepData: steps, distance, kcals and
        // active time.
        final ABDefs.ABLiveStepData abLiveStepData = new ABDefs.ABLiveStepData();
        abLiveStepData.steps = threeByteRecord.first;
        abLiveStepData.distM = threeByteRecord.second;
        abLiveStepData.kcals = threeByteRecord.third;
        abLiveStepData.activeTimeS = threeByteRecord.fourth;
        this.session.enqueueEvent(ABDefs.ABBandEventCode.LIVE_STEP_DATA, abLiveStepData);
    }

    private void onPartialMinuteData(final ExtendedTimeRecord extendedTimeRecord) {
        // Nothing is queued when the band record does not support partial-minute data.
        if (this.session.getBandRecord().supportsPartialMinuteData()) {
            final ABDefs.ABLiveStepData abLiveStepData = new ABDefs.ABLiveStepData();
            // With a null record the event still fires, carrying an ABLiveStepData that keeps its
            // default field values.
            if (extendedTimeRecord != null) {
                abLiveStepData.steps = extendedTimeRecord.first;
                abLiveStepData.distM = extendedTimeRecord.second;
                abLiveStepData.kcals = extendedTimeRecord.third;
                abLiveStepData.activeTimeS = extendedTimeRecord.fourth;
            }
            this.session.enqueueEvent(ABDefs.ABBandEventCode.PARTIAL_MINUTE_STEP_DATA, abLiveStepData);
        }
    }

    private void onFatalFault(final int n) {
        // The raw fault code is passed boxed as the single event argument.
        this.session.enqueueEvent(ABDefs.ABBandEventCode.BAND_FATAL_FAULT, new Integer(n));
    }

    private void onSessionInfo(final ProfileRecord profileRecord) {
        // Wraps the profile into a RecordingConfig and leaves it to the session to decide how the
        // firmware state applies.
        this.session.handleFirmwareState(new RecordingConfig(profileRecord));
    }
}
