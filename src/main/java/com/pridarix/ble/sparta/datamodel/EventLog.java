/*
 * Records connection, sync and app-state events as rows of a diagnostic log. Each constructor call
 * stamps the event with the current time and a formatted date, and rotates class-wide static state
 * (the current and previous event name, app state and time). Because save reads that state, the
 * order in which events are constructed decides what it sees. save uses the state to fold runs of
 * SYNC or REPLAY events less than 30 seconds apart into a count, which is written to
 * previousBatchCount on the next stored row.
 */
package com.pridarix.ble.sparta.datamodel;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@DatabaseTable(name = "event_log")
public class EventLog extends Table
{
    public enum EventName
    {
        CONNECTED,
        DISCONNECTED,
        SYNC,
        REPLAY,
        UNKNOWN,
        BAND,
        PROCESSOR
    };
    public enum AppState {FG, BG, UNKNOWN};
    private static final String TAG = EventLog.class.getSimpleName();

    public static DatabaseTableBuilder<EventLog> builder = new DatabaseTableBuilder<EventLog>(EventLog.class);

    /**
     * Static state shared by all instances: the constructor moves current into previous and save
     * reads both, so they describe the most recently constructed event, not necessarily the one
     * being saved.
     */
    static AppState currentAppState = AppState.UNKNOWN;
    static AppState previousAppState = AppState.UNKNOWN;
    static EventName currentEventName = EventName.UNKNOWN;
    static EventName previousEventName = EventName.UNKNOWN;
    static long lastEventTime = 0;
    static long currentEventTime = 0;
    /**
     * Size of the current run of folded events, counting the event that was stored; it starts at
     * 1.
     */
    static long recordBatchCount = 1;

    @DatabaseField
	public String deviceAddress;

    @DatabaseField
	public int deviceSerialHash;

    @DatabaseField
	public int deviceBattery;

    @DatabaseField
	public String eventName;

    @DatabaseField
	public String appState;

    @DatabaseField
	public long eventTime;

    @DatabaseField
	public String eventDate;

    @DatabaseField
	public String lastRecDate;

    @DatabaseField
	public String timeSinceLastEvent;

    @DatabaseField
    public String previousBatchCount;

    @DatabaseField
    public int steps;

	public EventLog()
	{

	}

    public EventLog(PridarixDevice device, EventName name, AppState state, int stepCount, Long lastRecDate)
    {
        this(device, name, state, lastRecDate);
        this.steps = stepCount;
    }

	public EventLog(PridarixDevice device, EventName name, AppState state, Long lastRecDate)
	{
        this.eventName = name.toString();
        // A process-id suffix such as FG_1234 tells events from different processes apart.
        this.appState = state.toString() + "_" + android.os.Process.myPid();

        Calendar cal = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss,a");
        // Whole seconds, the unit that save's 30-second window uses.
        this.eventTime = cal.getTimeInMillis() / 1000;
        this.eventDate = sdf.format(cal.getTime());

        if(lastRecDate != null) {
            // lastRecDate arrives in seconds and is multiplied up to milliseconds for the
            // formatter.
            this.lastRecDate = sdf.format((long) lastRecDate * 1000);
        } else {
            this.lastRecDate = "NONE";
        }

        // Gap in seconds since the previously constructed event, or NONE for the first event since
        // the static fields were initialised.
        this.timeSinceLastEvent = (currentEventTime > 0) ? "" + (this.eventTime - currentEventTime) : "NONE";
        // The old current time has to be saved into lastEventTime before currentEventTime is
        // overwritten below, because save measures the gap between the two.
        lastEventTime = currentEventTime;

        previousAppState = currentAppState;
        previousEventName = currentEventName;
        currentEventTime = eventTime;
        currentAppState = state;
        currentEventName = name;

        // With no device, the address stays null and the serial hash and battery stay 0.
        if (device != null)
        {
            this.deviceAddress = device.getAddress();
            this.deviceSerialHash = device.getProductId();
            this.deviceBattery = device.getBatteryLevel();
        }
	}

	public boolean save()
	{
        // Repeated SYNC/REPLAY events within 30 seconds are counted instead of stored
        if (currentAppState == previousAppState && currentEventName == previousEventName &&
                (eventName.equalsIgnoreCase(EventName.SYNC.toString()) || eventName.equalsIgnoreCase(EventName.REPLAY.toString())) )
        {
            JBLog.debug(TAG, "EVENTLOG current event SYNC or REPLAY");
            // Example: SYNC events constructed at times 100, 110 and 120 in the same app state
            // give gaps of 10, so the second and third are not stored and the count reaches 3.
            if (lastEventTime > 0 && ((currentEventTime - lastEventTime) < 30))
            {
                recordBatchCount++;
                return false;
            }
        }
        // Continuing the example: a CONNECTED event at time 200 skips the check above, takes
        // previousBatchCount 3, resets the count to 1, and is inserted.
        if (recordBatchCount > 1)
        {
            previousBatchCount = "" + recordBatchCount;
            recordBatchCount = 1;
        }

        return builder.insert(PridarixDatabase.getDatabase(), this);
	}
}
