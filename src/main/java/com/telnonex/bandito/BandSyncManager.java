/*
 * Runs band syncs for one shared manager on a background SyncThread and reports their progress to
 * one SyncListener. runSync, syncFromBytes, startSync and uploadRecords check bandName and check
 * that no other worker is alive, configure a fresh worker and start it. They then either return
 * NOERR at once or join the worker and return lastResult. The worker opens a SyncSession on the
 * channel from BandConnectionManager with this manager as its step gate, so the session calls
 * proceed() at each phase, which turns phases into progress percentages and listener calls. The
 * session field is set and cleared under the manager's monitor so cancelSync can close a run from
 * another thread, while lastResult, stats and payload pass between caller and worker through start
 * and join.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.BandStats;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandCommander;
import com.telnonex.synchromesh.DeviceLink;
import com.telnonex.synchromesh.ResultCode;
import com.telnonex.synchromesh.SyncSession;

import galmerio.GeoPoint;
import galmerio.Generator;
import galmerio.TimeSpan;

import static com.telnonex.synchromesh.ResultCode.FILE_NOT_FOUND;
import static com.telnonex.synchromesh.ResultCode.PARAM_ERR;
import static com.telnonex.synchromesh.ResultCode.NOERR;
import static com.telnonex.synchromesh.ResultCode.NOMEM;
import static com.telnonex.synchromesh.ResultCode.NO_BANDS_FOUND;
import static com.telnonex.synchromesh.ResultCode.SYNC_THREAD_EXCEPTION;

public class BandSyncManager implements SyncControllerListener, SyncSession.StepGate
{
    private static final Logger log = Logger.forClass( BandSyncManager.class );

    private SyncListener listener;
    /**
     * Days of history requested in phase 3; 0 makes that phase empty the buffer instead of setting
     * a start index.
     */
    private int historyDays = 30;
    /**
     * Cleared at the start of each runSync and each mode-0 run, and incremented once per phase-8
     * step. After a send it is replaced by the session's own stats, with the timing fields
     * measured here copied in.
     */
    private BandStats stats = new BandStats();
    /**
     * Kept non-null by setSettings and passed to every new SyncSession.
     */
    private GeoPoint settings = new GeoPoint();
    /**
     * Non-null only while a worker is inside its try block. Guarded by this manager's monitor so
     * cancelSync sees the current session.
     */
    private SyncSession session;
    private String bandName;
    private SyncThread syncThread;
    /**
     * Written by the worker and read by blocking callers after join, which makes the worker's
     * writes visible to them.
     */
    private ResultCode lastResult;
    /**
     * Non-null only during syncFromBytes; a mode-0 worker passes it to session.send.
     */
    private byte[] payload;

    private static BandSyncManager instance;

    private BandSyncManager()
    {
        super();
    }

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still get the
     * same object. The private constructor leaves this as the only way to obtain one.
     */
    public static synchronized BandSyncManager getInstance()
    {
        if ( instance == null )
        {
            instance = new BandSyncManager();
        }

        return instance;
    }

    public void setListener( SyncListener listener )
    {
        this.listener = listener;
    }

    public void setBandName( String name )
    {
        bandName = name;
    }

    public void setHistoryDays( int days )
    {
        historyDays = days;
    }

    /**
     * Rejecting null keeps settings non-null for getSettings and for the sessions built from it.
     */
    public void setSettings( GeoPoint settings )
    {
        if ( settings == null )
            throw new NullPointerException();

        this.settings = settings;
    }

    public GeoPoint getSettings()
    {
        return settings;
    }

    /**
     * Starts a mode-0 send. Only the exact Boolean.TRUE object, compared by reference, sets
     * fullSync; null or any other object leaves it false. With sameThread false this returns NOERR
     * at once and the listener gets onCompleteWithDetails later. With sameThread true no
     * completion callback fires and the worker's lastResult is returned.
     */
    public ResultCode runSync( int syncType, Object options, boolean sameThread )
    {
        ResultCode result = NOERR;

        // The checks run in order. A missing bandName gives FILE_NOT_FOUND even if a worker is
        // still alive, and a live worker gives SYNC_THREAD_EXCEPTION.
        if ( bandName == null )
        {
            result = FILE_NOT_FOUND;
        }
        else if ( isSyncRunning() )
        {
            result = SYNC_THREAD_EXCEPTION;
        }
        else
        {
            stats.clear();
            syncThread = new SyncThread();
            syncThread.mode = 0;
            syncThread.syncType = syncType;
            syncThread.connectionType = BandCommander.Mode.FOUR;
            syncThread.notifyListener = !sameThread;
            syncThread.fullSync = options == Boolean.TRUE;
            syncThread.start();

            if ( !sameThread )
            {
                result = NOERR;
            }
            else
            {
                try
                {
                    syncThread.join();
                    result = lastResult;
                }
                catch ( InterruptedException e )
                {
                    // An interrupt while waiting returns SYNC_THREAD_EXCEPTION while the worker
                    // keeps running. That worker still counts as running for later calls until it
                    // ends.
                    result = SYNC_THREAD_EXCEPTION;

                    StackTraceElement[] elems = e.getStackTrace();

                    for ( int inx = 0; inx < elems.length; ++inx )
                    {
                    }
                }
            }
        }

        return result;
    }

    /**
     * A full sync on the caller's thread that hands data (a firmware package) to the session.
     */
    public ResultCode syncFromBytes( byte[] data )
    {
        // payload is set before the blocking run so the worker can pass it to send, and it is
        // cleared afterwards. syncType 0 and null options mean fullSync stays false.
        payload = data;
        ResultCode result = runSync( 0, null, true );
        payload = null;

        return result;
    }

    /**
     * Starts a mode-1 run with no records, so the worker calls session.flush(). Unlike runSync,
     * this leaves stats as they were.
     */
    public ResultCode startSync( boolean sameThread )
    {
        ResultCode result = NOERR;

        if ( bandName == null )
        {
            result = FILE_NOT_FOUND;
        }
        else if ( isSyncRunning() )
        {
            result = SYNC_THREAD_EXCEPTION;
        }
        else
        {
            syncThread = new SyncThread();
            syncThread.mode = 1;
            syncThread.connectionType = BandCommander.Mode.FOUR;
            syncThread.notifyListener = !sameThread;
            syncThread.start();

            if ( !sameThread )
            {
                result = NOERR;
            }
            else
            {
                try
                {
                    syncThread.join();
                    result = lastResult;
                }
                catch ( InterruptedException e )
                {
                    result = SYNC_THREAD_EXCEPTION;
                }
            }
        }

        return result;
    }

    /**
     * Flush into a record set (worker mode 1). A null genRecords gives PARAM_ERR, and that
     * check runs before the bandName check.
     */
    public ResultCode uploadRecords( Generator genRecords, boolean sameThread )
    {
        ResultCode result = NOERR;

        if ( genRecords == null )
        {
            result = PARAM_ERR;
        }
        else if ( bandName == null )
        {
            result = FILE_NOT_FOUND;
        }
        else if ( isSyncRunning() )
        {
            result = SYNC_THREAD_EXCEPTION;
        }
        else
        {
            syncThread = new SyncThread();
            syncThread.mode = 1;
            syncThread.connectionType = BandCommander.Mode.FOUR;
            syncThread.notifyListener = !sameThread;
            // A blocking run works on its own Generator built from genRecords and copies it back
            // after the join; an asynchronous run writes into the caller's object itself.
            syncThread.records = sameThread ? new Generator( genRecords ) : genRecords;
            syncThread.start();

            if ( !sameThread )
            {
                result = NOERR;
            }
            else
            {
                try
                {
                    syncThread.join();
                    result = lastResult;
                }
                catch ( InterruptedException e )
                {
                    result = SYNC_THREAD_EXCEPTION;
                }

                // The blocking path copies the worker's records back to the caller.
                genRecords.copyFrom( syncThread.records );
            }
        }

        return result;
    }

    /**
     * Closes the current session under the monitor and returns true whether or not a run was
     * active. It does not wait for the worker, whose finally block still reports the outcome.
     */
    public boolean cancelSync()
    {
        synchronized ( this )
        {
            if ( session != null )
            {
                session.close();
            }
        }

        return true;
    }

    /**
     * Does nothing without a listener. The worker and proceed supply the values, from 0 at the
     * start to 100 on success.
     */
    private void reportProgress( float pct )
    {
        if ( listener != null )
        {
            listener.onProgress( pct );
        }
    }

    /**
     * Fills a SyncDeviceInfo from the session frame and hands it to the listener. If the listener
     * sets syncReady, this returns false, and proceed() passes that back to the session. With no
     * listener it always returns true.
     */
    private boolean handleSessionInfo( SyncSession.StepContext context )
    {
        boolean proceed = true;

        if ( listener != null )
        {
            SyncDeviceInfo info = new SyncDeviceInfo();
            info.paired = context.hasIndex;
            info.secure = ( context.frame.flags & 0x00010000 ) != 0;
            info.firmwareVersion = context.retries;
            info.deviceName = new String( context.frame.serialNumber );
            info.batteryLevel = context.frame.batteryPercent;
            info.hardwareVersion = context.frame.hardwareVersion;
            info.firmwareMajor = context.frame.firmwareMajor;
            info.firmwareMinor = context.frame.firmwareMinor;
            info.buildNumber = context.frame.buildNumber;
            info.offset = context.frame.epochSecs;

            listener.onRecordInfo( info );

            if ( info.syncReady )
            {
                proceed = false;
            }
        }

        return proceed;
    }

    /**
     * Used for mode-0 runs. syncThread is cleared only when the worker calls this for itself, so a
     * newer worker stored in the field is left alone. The listener then gets the result and the
     * details saved in phase 10.
     */
    private void finishSyncWithDetails( ResultCode code, TimeSpan ts )
    {
        if ( syncThread == Thread.currentThread() )
        {
            syncThread = null;
        }

        if ( listener != null )
        {
            listener.onCompleteWithDetails( code, ts );
        }
    }

    /**
     * Mode-1 counterpart of finishSyncWithDetails, with the same rule for clearing syncThread and
     * no details.
     */
    private void finishSync( ResultCode code )
    {
        if ( syncThread == Thread.currentThread() )
        {
            syncThread = null;
        }

        if ( listener != null )
        {
            listener.onComplete( code );
        }
    }

    /**
     * Reads syncThread once so all three tests see one object. The calling worker never counts as
     * running itself. A blocking run's worker is never cleared from the field, and it stops
     * counting once isAlive turns false.
     */
    private boolean isSyncRunning()
    {
        SyncThread running = syncThread;
        return ( running != null ) && ( running != Thread.currentThread() ) && running.isAlive();
    }

    /**
     * The SyncControllerListener callbacks pass straight through to the listener and do nothing
     * when none is set.
     */
    @Override
    public void onAttempt()
    {
        if ( listener != null )
        {
            listener.onStart();
        }
    }

    @Override
    public void onSuccess()
    {
        if ( listener != null )
        {
            listener.onFinish();
        }
    }

    @Override
    public void onEvent( int theEvent )
    {
        if ( listener != null )
        {
            listener.onStateChange( theEvent );
        }
    }

    /**
     * Called by the session at each step. Only phase 2 can return false, through
     * handleSessionInfo; phases outside 1 to 10 fall through and return true.
     */
    @Override
    public boolean proceed( SyncSession.StepContext context )
    {
        boolean proceed = true;

        // Phase codes reported by the sync session, in the order they run
        switch ( context.phase.getValue() )
        {
            case 1:
            {
                reportProgress( 0 );
                context.pairs = new int[] { 26, 1 };
                break;
            }

            case 2:
            {
                proceed = handleSessionInfo( context );

                if ( proceed )
                {
                    reportProgress( 1 );
                }

                break;
            }

            case 3:
            {
                reportProgress( 2 );

                // A band clock of 0 or a historyDays of 0 empties the buffer. Otherwise the start
                // index goes back (historyDays + 1) days from the band clock (epochSecs). For example, 30
                // days gives 31 * 86400 = 2,678,400 seconds before offset.
                if ( ( context.frame.epochSecs == 0 ) || ( historyDays == 0 ) )
                {
                    context.buffer.kind = 0;
                }
                else
                {
                    // The product uses int arithmetic, so a historyDays of 24855 or more overflows
                    // it (24856 * 86400 exceeds Integer.MAX_VALUE). A historyDays below -1 moves
                    // the index after epochSecs instead of before it.
                    int lastSeconds = ( historyDays + 1 ) * 86400;
                    context.index = context.frame.epochSecs - lastSeconds;
                }

                break;
            }

            case 4:
            {
                reportProgress( 3 );
                break;
            }

            case 5:
            {
                reportProgress( 4 );
                break;
            }

            case 6:
            {
                reportProgress( 5 );
                break;
            }

            case 7:
            {
                reportProgress( 6 );
                break;
            }

            case 8:
            {
                // Each phase-8 step counts one record for the worker's rate figures.
                // context.progress 0 gives 6, 50 gives 51 and 100 gives 96, which lies between
                // phase 7's 6 and phase 9's 98.
                ++stats.totalRecords;
                float factor = context.progress * 0.9F + 6.0F;
                reportProgress( factor );
                break;
            }

            case 9:
            {
                reportProgress( 98 );
                break;
            }

            case 10:
            {
                // Stores the session's response on the worker, which passes it to
                // onCompleteWithDetails from its finally block in mode 0. The store is skipped
                // when no worker is recorded.
                if ( syncThread != null )
                {
                    syncThread.details = context.response;
                }

                reportProgress( 100 );
                break;
            }
        }

        return proceed;
    }

    /**
     * The starting method sets these fields before start(), which makes them visible to run().
     * Mode 0 sends, mode 1 flushes, and any other mode fails.
     */
    private class SyncThread extends Thread
    {
        int                  mode;
        BandCommander.Mode   connectionType;
        boolean              notifyListener;
        Generator            records;
        TimeSpan             details;
        int                  syncType;
        boolean              fullSync;

        @Override
        public void run()
        {
            // Starts as a failure code, so a path that never assigns a result, or that throws,
            // reports SYNC_THREAD_EXCEPTION.
            lastResult = SYNC_THREAD_EXCEPTION;
            // Fetched before the try so the catch block can call connect() on it.
            DeviceLink channel = BandConnectionManager.getInstance().getActiveChannel();

            try
            {
                if ( channel == null )
                {
                    stats.clear();
                    lastResult = NO_BANDS_FOUND;
                }
                else if ( mode == 0 )
                {
                    // Only a Modem transport gets the fullSync flag; the cast depends on this type
                    // check.
                    if ( channel.getTransportType() == DeviceLink.TransportType.Modem )
                    {
                        ModemHandler modem = (ModemHandler)channel;
                        modem.setReady( fullSync );
                    }

                    double startTime = System.currentTimeMillis() / 1000.0;
                    stats.clear();
                    reportProgress( 0 );
                    // Assigned under the monitor so cancelSync, which locks the same object,
                    // closes this session.
                    synchronized ( BandSyncManager.this )
                    {
                        session =
                                new SyncSession
                                        (
                                                channel,
                                                bandName,
                                                connectionType,
                                                settings
                                        );
                    }

                    if ( session != null )
                    {
                        lastResult = session.send( syncType, -1, BandSyncManager.getInstance(), payload );
                        stats.deltaSecs = ( System.currentTimeMillis() / 1000.0 ) - startTime;
                        // The rates use double division, so a zero count throws no exception. For
                        // example, 120 records in 4.0 seconds give 30 records per second and about
                        // 0.033 seconds per record. Zero records make secPerRec infinite, or NaN
                        // if deltaSecs is also 0.
                        stats.recPerSec = stats.totalRecords / stats.deltaSecs;
                        stats.secPerRec = stats.deltaSecs / stats.totalRecords;
                        // The session's stats replace the local ones. When both objects exist, the
                        // timing and record count measured here are copied over the session's
                        // values.
                        BandStats temp = stats;
                        stats = session.getStats();

                        if ( ( stats != null ) && ( temp != null ) )
                        {
                            stats.deltaSecs = temp.deltaSecs;
                            stats.totalRecords = temp.totalRecords;
                            stats.recPerSec = temp.recPerSec;
                            stats.secPerRec = temp.secPerRec;
                        }

                        // 100 is reported only on NOERR; a failed send leaves progress where
                        // proceed left it.
                        if ( lastResult == NOERR )
                        {
                            reportProgress( 100 );
                        }
                    }
                    else
                    {
                        lastResult = NOMEM;
                    }
                }
                else if ( mode == 1 )
                {
                    reportProgress( 0 );
                    synchronized ( BandSyncManager.this )
                    {
                        session =
                                new SyncSession
                                        (
                                                channel,
                                                bandName,
                                                connectionType,
                                                settings
                                        );
                    }

                    if ( session != null )
                    {
                        // A record set from uploadRecords is flushed into; without one, the
                        // session's own flush is used.
                        if ( records != null )
                        {
                            lastResult = session.flushTo( records );
                        }
                        else
                        {
                            lastResult = session.flush();
                        }

                        if ( lastResult == NOERR )
                        {
                            reportProgress( 100 );
                        }
                    }
                    else
                    {
                        lastResult = NOMEM;
                    }
                }
                else
                {
                    lastResult = SYNC_THREAD_EXCEPTION;
                }
            }
            catch ( Exception x )
            {
                // Any Exception becomes SYNC_THREAD_EXCEPTION and calls connect() on the channel
                // before the finally block runs.
                String msg = x.toString();

                if ( msg.length() > 3500 )
                {
                    StackTraceElement [] elems =
                    x.getStackTrace();

                    for ( int inx = 0; inx < elems.length; ++inx )
                    {
                    }
                }

                lastResult = SYNC_THREAD_EXCEPTION;
                channel.connect();
            }
            finally
            {
                // Runs on every path. session is cleared under the monitor, and only asynchronous
                // runs notify the listener, mode 0 with the phase-10 details.
                synchronized ( BandSyncManager.this )
                {
                    session = null;
                }

                if ( notifyListener )
                {
                    if ( mode == 0 )
                    {
                        finishSyncWithDetails( lastResult, details );
                    }
                    else
                    {
                        finishSync( lastResult );
                    }
                }
            }
        }
    }
}
