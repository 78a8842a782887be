/*
 * A BandSession for a band that supports only raw command sending. Recording, live steps, sync
 * mode, alarms, firmware download, resync and the emulator all return the UNSUPPORTED_OPERATION
 * result, and the scan, sync-request and disconnect hooks do nothing. The constructor fills
 * inherited BandSession fields in a fixed order. sendCommand forwards bytes over bandSession and
 * starts a FirmwareDownloadThread when the bytes are accepted. abortSync tears the session down at
 * most once, guarded by the closed flag.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandMessageHandler;
import com.telnonex.synchromesh.ResultCode;
import com.telnonex.synchromesh.BandSession;

import galmerio.BandConnection;
import galmerio.Generator;
import galmerio.SleepDatabase;

import static com.telnonex.synchromesh.ResultCode.NOERR;
import static com.telnonex.synchromesh.ResultCode.UNSUPPORTED_OPERATION;

public class BandDevice extends BandSession
{
    private static final Logger log = Logger.forClass( BandDevice.class );

    /**
     * Set once by abortSync and never cleared, so a second abortSync call on the same instance
     * does nothing.
     */
    private boolean closed;

    /**
     * Delegates with a null device record, so setDevice receives null.
     */
    public BandDevice( Generator bandRecord )
    {
        this( bandRecord, null );
    }

    /**
     * The message handler is created before setDevice() and createProgressTracker() run.
     * backoffSeconds is assigned last, so 15 is the value in effect.
     */
    public BandDevice( Generator bandRecord, BandConnection deviceRecord )
    {
        this.bandRecord = bandRecord;
        database = SleepDatabase.getCurrent();
        messageHandler = new BandMessageHandler( this );
        setDevice( deviceRecord );
        createProgressTracker();
        backoffSeconds = 15;
    }

    @Override
    public boolean isHsmBusy()
    {
        // Reports busy unconditionally; nothing in this class changes the answer.
        return true;
    }

    @Override
    public void runSyncCycle()
    {
        // Sets bits 0x16 in stateFlags. These bits do not overlap the 0x60 mask that abortSync
        // tests, so this call alone does not make abortSync close bandSession.
        stateFlags |= 0x16;
    }

    @Override
    public void requestSync()
    {
    }

    @Override
    public void checkSyncNeeded()
    {
    }

    @Override
    public ABResult commitRecord()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult checkCommReady()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public void disconnectBand()
    {
    }

    @Override
    public void startScan()
    {
    }

    /**
     * The method is synchronized together with the closed check, so concurrent or repeated calls
     * run the teardown only once. statusListener.removeSession runs even when bandSession is null
     * or no bit of 0x60 is set.
     */
    protected synchronized void abortSync()
    {
        if ( !closed )
        {
            closed = true;

            if ( ( bandSession != null ) && ( ( stateFlags & 0x60 ) != 0 ) )
            {
                bandSession.close();
            }

            statusListener.removeSession( this, false );
        }
    }

    @Override
    public ABResult startRecording( ABRecordingType type )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult stopRecording()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult enableLiveSteps( boolean yesNo )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult setLiveStepsEnabled( boolean yesNo )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult setSyncMode( int mode )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult scheduleAlarm( int alarmTime )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult dismissAlarm( boolean clear )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult downloadFirmware( byte[] bits )
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public void abortFirmwareUpdate()
    {
    }

    @Override
    public ABResult resyncNow()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    /**
     * With no bandSession this returns UN_INIT_ERR and touches nothing else. Otherwise
     * getResultForError maps the sendData code, and only NOERR also starts a
     * FirmwareDownloadThread for this device, which this method does not wait for.
     */
    @Override
    public ABResult sendCommand( byte[] command )
    {
        ABResult result;

        if ( bandSession == null )
        {
            result = ABResult.UN_INIT_ERR;
        }
        else
        {
            ResultCode code = bandSession.sendData( bandRecord, command );

            if ( code == NOERR )
            {
                FirmwareDownloadThread thread = new FirmwareDownloadThread( this );
                thread.start();
            }

            result = ABResult.getResultForError( code );
        }

        return result;
    }

    @Override
    public ABResult startEmulator()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    @Override
    public ABResult stopEmulator()
    {
        return ABResult.getResultForError( UNSUPPORTED_OPERATION );
    }

    /**
     * Package-private; releases the progress tracker created in the constructor and does not call
     * abortSync.
     */
    void stop()
    {
        releaseProgressTracker();
    }
}
