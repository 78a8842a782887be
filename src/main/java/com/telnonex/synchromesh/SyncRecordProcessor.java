/*
 * Turns band data records into stored activity slots and into sleep, timed and nap recordings, on
 * a consumer thread that takes tokens deposited by the public request methods. process routes each
 * token. A prepare token resets the cached sessions and reloads the ids of in-progress recordings.
 * A record token goes through handleRecord to dispatchRecord, which builds slots and starts or
 * stops sessions. A save token applies the accumulated SessionState span, stretches open sessions
 * and posts start or stop events for recordings whose in-progress state changed. saveRecord and
 * stopSession read inProgressIds, which only prepare loads, so a prepare token is expected before
 * them.
 */
package com.telnonex.synchromesh;

import android.database.sqlite.SQLiteConstraintException;

import com.telnonex.activeband.ABDefs;
import com.telnonex.support.ConsumerThread;
import com.telnonex.support.Logger;

import galmerio.ActivityDetail;
import galmerio.ActivityType;
import galmerio.BatteryRecord;
import galmerio.CalStepHistoryRecord;
import galmerio.CalibrationMode;
import galmerio.ConnectionType;
import galmerio.DataRecord;
import galmerio.EpochRecord;
import galmerio.EventBus;
import galmerio.EventRecord;
import galmerio.EventType;
import galmerio.InternalEventType;
import galmerio.Flags;
import galmerio.Generator;
import galmerio.GeneratorRepository;
import galmerio.GeoPoint;
import galmerio.GmtOffsetRecord;
import galmerio.InfoBattery;
import galmerio.InfoBleStatExtended;
import galmerio.InfoHostNote;
import galmerio.InfoLocation;
import galmerio.InfoLocationFix;
import galmerio.InfoRecord;
import galmerio.InfoSleepMetadata;
import galmerio.InfoVersion;
import galmerio.IntervalStats;
import galmerio.NapRecording;
import galmerio.Recording;
import galmerio.RecordingCursor;
import galmerio.RecordingDao;
import galmerio.RecordingMode;
import galmerio.RecordingState;
import galmerio.SessionState;
import galmerio.SleepDatabase;
import galmerio.SleepRecord;
import galmerio.SleepRecording;
import galmerio.SleepState;
import galmerio.Slot;
import galmerio.SlotActivityDetail;
import galmerio.SlotLogDetail;
import galmerio.SlotMarkerDetail;
import galmerio.SlotMonitorDetail;
import galmerio.SlotRmrDetail;
import galmerio.SlotSleepDetail;
import galmerio.SlotType;
import galmerio.StatsRecord;
import galmerio.StepHistogram;
import galmerio.StepRecord;
import galmerio.SummaryRecord;
import galmerio.TimeRange;
import galmerio.TimeUtil;
import galmerio.TimedRecording;
import galmerio.TimelineManager;
import galmerio.WearPosition;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Queues tokens from caller threads and handles them in deposit order on the consumer thread. The
 * request methods return at once, and failures are reported only through getResult(). state is
 * never set back to NOERR here, so after an error, poll, start, finish and record tokens are
 * ignored, while prepare and save still run.
 */
public class SyncRecordProcessor extends ConsumerThread
{
    private static final Logger LOG = Logger.forClass( SyncRecordProcessor.class );
    /**
     * Volatile so that getResult, called on caller threads, sees an error code written on the
     * consumer thread.
     */
    private volatile ResultCode		state;
    private SleepDatabase	 dataStore;
    private BandSync	 calibration;
    private TimelineManager activityStore;
    private SessionState syncState;
    /**
     * Generator id taken from the constructor's context; it tags every slot and session and keys
     * the lookup of active sessions.
     */
    private long				subjectId;
    /**
     * Written by submitRecord on the caller's thread, not the consumer thread: an epoch record
     * sets it to the record's timestamp, and any other record adds one.
     */
    private long				lastSeq;
    private final Generator accountContext;
    /**
     * Last known position, stamped onto every new slot and session; updateLocation replaces it
     * only when a fix differs.
     */
    private GeoPoint				location;
    /**
     * Cached open sessions, one per mode; getSession reloads each from the timeline store when it
     * is null or has no type.
     */
    private SleepRecording sleepSession;
    private TimedRecording timedSession;
    private NapRecording napSession;
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );

    // maximum session length in seconds, per entry of activityKinds
    private static final int[] activityTimeouts = new int[]
	{
		72000,
		43200,
		72000
	};

    /**
     * Index i pairs with activityTimeouts[i]: a TIMED session whose start counter is 1000 is
     * closed by closeStaleSessions once a record arrives with a counter above 44200.
     */
    private static final RecordingMode[] activityKinds = new RecordingMode[]
	{
			RecordingMode.SLEEP,
			RecordingMode.TIMED,
			RecordingMode.NAP
	};

    /**
     * Stamps every record that has a payload; on a poll token, nextSequence() minus one is stored
     * as the generator's last unique record id.
     */
    private PacketSequencer rateTracker;

    /**
     * Offset last pushed to the store, seeded from getCurrentOffset on prepare, so setBandOffset
     * runs only when a GmtOffsetRecord brings a different offset.
     */
    private int lastSegment;

    /**
     * Shared marker instances that process matches by identity; each deposit of one counts as a
     * separate request.
     */
    private static final MarkerToken prepareToken = new MarkerToken();
    private static final MarkerToken pollToken    = new MarkerToken();
    private static final MarkerToken startToken   = new MarkerToken();
    private static final MarkerToken finishToken  = new MarkerToken();

    /**
     * Ids of recordings that were paused, auto-paused or in progress at prepare time; a save
     * compares them with a fresh load to post events, and stopSession uses them to choose how a
     * session is archived.
     */
    private ArrayList inProgressIds;


    /**
     * Empty base type, so the marker singletons and the request objects share one token type.
     */
    private static class MarkerToken {}

    /**
     * Carries a record and the flag given to submitRecord through to handleRecord on the consumer
     * thread.
     */
    private static class RecordRequest extends MarkerToken
    {
		final DataRecord record;
		final boolean persist;

		public RecordRequest( DataRecord r, boolean p )
		    {
	            record = r;
	            persist = p;
		    }
	}

    /**
     * overwrite becomes saveRecord's save flag, finalFlag its commit flag, and syncState is the
     * caller's object that receives a copy of the processor's state.
     */
    private static class SaveRequest extends MarkerToken
    {
        public final boolean overwrite;
        public final boolean finalFlag;
        public final SessionState syncState;

        public SaveRequest( boolean f, boolean e, SessionState s )
            {
                this.overwrite = f;
                this.finalFlag = e;
                this.syncState = s;
            }
    }

    /**
     * Null store or calibration is rejected at once; a null baseCtx also throws, through the getId
     * call.
     */
    public SyncRecordProcessor( SleepDatabase store, Generator baseCtx, BandSync cal )
	{
		super( false, 128, null );

		if ( store == null )
			throw new NullPointerException();

		if ( cal == null )
		    throw new NullPointerException();

		state			= ResultCode.NOERR;

		dataStore			= store;
		subjectId  = baseCtx.getId();
		calibration = cal;

		accountContext = baseCtx;
		location       = baseCtx.getLocation();
		activityStore  = new TimelineManager( store );
		syncState      = new SessionState();

		rateTracker    = new PacketSequencer();
	}


	/**
	 * Always returns true, because the work happens later; a failure shows only as DB_ERROR from
	 * getResult.
	 */
	public boolean requestPrepare()
	{
		deposit( prepareToken );
		return true;
	}


    /**
     * finalRec decides whether in-progress changes are announced, and morePackets lets
     * flushPending stretch open sessions up to the current time.
     */
    public boolean requestSave( boolean finalRec, boolean morePackets, SessionState syncState )
        {
            deposit( new SaveRequest( finalRec, morePackets, syncState ) );
            return true;
        }


    /**
     * Returns NOERR whatever happens later; a failed start shows up only through getResult.
     */
    public ResultCode requestStart( long waitTime )
	{
		deposit( startToken );
		return ResultCode.NOERR;
	}


	public ResultCode requestFinish()
	{
		deposit( finishToken );
		return ResultCode.NOERR;
	}


	/**
	 * lastSeq is updated here, before the token is processed. Example: with lastSeq 0, an epoch
	 * record with timestamp 500 sets it to 500, a following non-epoch record sets it to 501, and
	 * 501 is written to timestampPtr[0].
	 */
	public ResultCode submitRecord(DataRecord r, boolean waitTime, long[] timestampPtr)
	{
		deposit( new RecordRequest( r, waitTime ) );

		if (r instanceof  EpochRecord)
		{
			EpochRecord er = (EpochRecord) r;

			if( lastSeq != 0 && (lastSeq+1 != er.timestamp ) )
			{
				// gap in the sequence; nothing is done about it
			}

			lastSeq = er.timestamp;
		}
		else
            lastSeq++;

		if (timestampPtr != null)
			timestampPtr[0] = lastSeq;

		return ResultCode.NOERR;
	}


	/**
	 * Runs on the consumer thread, one token at a time in deposit order. Error codes are written
	 * under the object's lock, and a token of any other type throws IllegalArgumentException.
	 */
	@Override
	protected void process(Object token, int clientId)
	{
		if ( token == prepareToken )
		{
			if ( !resetSessions() )
			{
				synchronized (this)
				{
					state = ResultCode.DB_ERROR;
				}
			}
		}
		else if ( token == pollToken )
		{
			if ( state == ResultCode.NOERR )
			{
				// A result of zero or less means no record has been stamped yet, so the generator
				// is not saved.
				long lr = rateTracker.nextSequence() - 1;

				if ( lr > 0 )
				{
					long tm = System.currentTimeMillis();
					int ts = (int) (tm / 1000L);
					GeneratorRepository gr = dataStore.getGeneratorRepository();
					accountContext.setLastUniqueRecordId( lr );

					long c = gr.save( accountContext );

					if ( c <= 0 )
					{
						synchronized( this )
						{
							state = ResultCode.DB_ERROR;
						}
					}
				}
			}
		}
		else if (token == startToken)
		{
			if (state == ResultCode.NOERR)
			{
				ResultCode rc = startSession();

				if( rc != ResultCode.NOERR )
				{
					synchronized (this)
					{
						state = rc;
					}
				}
			}
		}
		else if (token == finishToken)
		{
			if (state == ResultCode.NOERR)
			{
				ResultCode rc = resumeSession();

				if( rc != ResultCode.NOERR )
				{
					synchronized (this)
					{
						state = rc;
					}
				}
			}
		}
        else if ( token instanceof SaveRequest )
            {
                SaveRequest r = (SaveRequest) token;
                // Unlike the start, finish and record branches, a save runs even after an earlier
                // error.
                if( !saveRecord( r.overwrite, r.finalFlag, r.syncState ) )
                {
                    synchronized( this )
                    {
                        state = ResultCode.DB_ERROR;
                    }
                }
            }
		else if ( token instanceof RecordRequest )
		    {
            if( state == ResultCode.NOERR )
			{
				RecordRequest r = (RecordRequest) token;
				ResultCode rc = handleRecord( r.record, r.persist, null );

				if( rc != ResultCode.NOERR )
				{
					synchronized( this )
					{
						state = rc;
					}
				}
			}
		}
		else
			throw new IllegalArgumentException();
	}


	public ResultCode getResult()
	{
		return state;
	}


	/**
	 * Clearing the cached sessions makes getSession reload them from the store on next use; this
	 * method returns true in every case.
	 */
	private boolean resetSessions()
	{
	    timedSession = null;
	    sleepSession = null;
        napSession = null;
        inProgressIds = loadInProgressIds();
	    syncState.reset();
	    lastSegment = dataStore.getCurrentOffset();

	    return true;
	}


	/**
	 * applySync runs first, then flushPending, and both always run; ok is false if either fails.
	 * The caller's SessionState receives the copy only after both have updated this.syncState.
	 */
	private boolean saveRecord( boolean save, boolean commit, SessionState syncState )
    {
        boolean ok;

        this.syncState.lastTime = TimeUtil.nowSeconds();
        this.syncState.flags = TimeUtil.offsetSeconds();
        ok        = activityStore.applySync( save, accountContext, this.syncState );

        ok = ( flushPending(commit) == ResultCode.NOERR ) && ok;

        if (syncState != null)
            syncState.copyFrom( this.syncState );

        if ( save )
        {
            // With save set, ids that appeared since prepare are posted as starts and ids that
            // left are posted as stops.
            ArrayList ids = loadInProgressIds();
            notifyRecordingChanges( inProgressIds, ids );
        }

        // Emptied after each save; only the next prepare token loads it again.
        inProgressIds.clear();

        return ok;
    }


	/**
	 * Stamps the current time and offset into syncState and merges them into the generator context
	 * before that context is saved.
	 */
	private ResultCode startSession()
	{
	    syncState.lastTime = TimeUtil.nowSeconds();
        syncState.flags = TimeUtil.offsetSeconds();
        accountContext.mergeSyncInfo( syncState );
	    long c;

	    // The transaction work here pairs with resumeSession, which calls beginTransaction when
	    // isHealthy() is false. The transaction is marked successful only if the save returns a
	    // positive row id, and it is ended on both paths.
	    if ( dataStore.isHealthy() )
		{
		    GeneratorRepository gr = dataStore.getGeneratorRepository();
		    c = gr.save( accountContext );

		    if ( c <= 0 )
		    {
		        dataStore.endTransaction();
		        return ResultCode.DB_ERROR;
		    }
		    else
		    {
                dataStore.setTransactionSuccessful();
		    }

		    dataStore.endTransaction();
		}

		return ResultCode.NOERR;
	}


	/**
	 * On success, leaves the transaction open on return. It is ended by the next start token.
	 */
	private ResultCode resumeSession()
	{
		if ( !dataStore.isHealthy() )
		    dataStore.beginTransaction();

		// Reloads the stored generator by id. If it is missing or undefined, the transaction is
		// ended and DB_ERROR returned; otherwise the in-memory context is refreshed from it.
		GeneratorRepository gr = dataStore.getGeneratorRepository();
		long id = accountContext.getId();
		Generator baseCtx = gr.findById( id );
		ResultCode result;

		if ( baseCtx == null || !baseCtx.isDefined() )
		{
		    dataStore.endTransaction();
		    result = ResultCode.DB_ERROR;
		}
		else
		{
            accountContext.copyFrom( baseCtx );
            result = ResultCode.NOERR;
		}

		return result;
	}


	/**
	 * An empty payload gives BAD_CONTENT, which process stores, and later record tokens are then
	 * skipped. Any other record is stamped, and unless it is a GMT offset record its timestamp
	 * becomes the last unique record id, even when the date check below then skips it.
	 */
	private ResultCode handleRecord( DataRecord r, boolean lastPacket, long[] timestampPtr )
	{
		ResultCode result;

		if ( r.getPayloadSize() <= 0 )
		{
			result = ResultCode.BAD_CONTENT;
		}
		else
		{
			rateTracker.stamp( r );

		    if ( !(r instanceof GmtOffsetRecord) )
			    accountContext.setLastUniqueRecordId( r.timestamp );

		    // records before 2010-01-01 UTC are skipped
		    if ( r.counter < 1262304000 )
            {
                result = ResultCode.NOERR;
            }
            else
            {
		// The first accepted record after a reset opens the sync span at its counter and takes its
		// offset as both count and kind.
		if ( syncState.isEmpty() )
		{
			syncState.span.start = syncState.span.end = r.counter;
			syncState.count = syncState.kind = r.sequence;
		}

		if ( r.sequence != lastSegment && r instanceof GmtOffsetRecord )
		{
			dataStore.setBandOffset( r.counter, r.sequence );
			lastSegment = r.sequence;
		}

		// process passes null here, so this step runs only when a caller supplies an array.
		if (timestampPtr != null)
		{
			long c = rateTracker.nextSequence();

			if (c > 0)
				c--;

			timestampPtr[0] = c;
		}

        // Set before the try so that, when a constraint exception is caught, the result stays
        // NOERR and the stale-session check still runs.
        result = ResultCode.NOERR;

        try
        {
            result = dispatchRecord( r );

            // A failed database write for one record is logged and downgraded, so it does not stop
            // the records queued after it.
            if (result == ResultCode.DB_ERROR)
            {
                dataStore.logError( System.currentTimeMillis(), "Got DB_ERROR", r.toString() );
                result = ResultCode.NOERR;
            }
        }
        catch( SQLiteConstraintException x )
        {
            dataStore.logError( System.currentTimeMillis(), x.toString(), r.toString() );
        }

			if ( result == ResultCode.NOERR )
			    result = closeStaleSessions( r );

		    // The span end and kind advance only when the record and the stale-session check both
		    // succeeded.
		    if( result == ResultCode.NOERR )
			{
				syncState.span.end = r.counter;
				syncState.kind = r.sequence;
			}
            }
		}

		return result;
	}


	/**
	 * Routes a record by its numeric type to slot builders and session helpers. A case that breaks
	 * ends with NOERR, and only the explicit returns report an error.
	 */
	ResultCode dispatchRecord( DataRecord r )
	{
		ResultCode result;
		switch ( r.getRecordType() )
		{
		case 3: // step record
			// createStepSample makes a monitor slot for step type 0 and an activity slot for step
			// type 1.
			Slot sample = createStepSample( (StepRecord) r );
			if ( sample.getSlotType() == SlotType.MONITOR )
			{
				if ( !activityStore.resolveMonitorSlot( sample ) )
					return ResultCode.DB_ERROR;
				break;
			}
			// A RECORDING slot is saved only while a timed session is open, and it is attached to
			// that session's id.
			if ( sample.getSlotType() == SlotType.RECORDING )
		    {
                Recording task = getSession( RecordingMode.TIMED );
                if (task != null && task.hasType())
                {
                    SlotActivityDetail activityDetail = (SlotActivityDetail) sample;
                    activityDetail.setRecordingId( task.getId() );

                    long l = dataStore.getSessionDao().saveSlot( activityDetail );

                    if (l <= 0)
                        return ResultCode.DB_ERROR;
                }
		    }
			break;
		case 4: // sleep record
			SleepRecord s = (SleepRecord) r;
			// A sleep slot goes to the open sleep session, else to the open nap session, else it
			// is saved with recording id 0.
			Recording task = getSession( RecordingMode.SLEEP );
			if ( task == null || !task.hasType() )
			    task = getSession( RecordingMode.NAP );

			long recordingId = ( task != null && task.hasType() ) ? task.getId() : 0;

			SlotSleepDetail summary = createSummary( s, recordingId );
			if ( dataStore.getSessionDao().saveSlot( summary ) <= 0 )
				return ResultCode.DB_ERROR;
			break;
		case 5: // summary record
			SummaryRecord summ = (SummaryRecord) r;
			// Only summary types 2 to 5 are handled, the ones stopSession maps to calibration
			// modes.
			if ( summ.type != 2 && summ.type != 3 && summ.type != 4 && summ.type != 5 )
				break;
			result = stopSession( RecordingMode.TIMED, summ );
			if ( result != ResultCode.NOERR )
				return result;
			break;
		case 6: // event record
			EventRecord evt = (EventRecord) r;

			// Event code 14 skips slot creation but still reaches the start/stop switch below.
			if ( evt.eventCode != 14 )
			{
				// high bit marks a fault code
				if ( ( evt.eventCode & 0x80 ) != 0 )
				{
					SlotLogDetail logDetail = createFaultRecord( evt );
					if ( dataStore.getSessionDao().saveSlot( logDetail ) <= 0 )
						return ResultCode.DB_ERROR;

					// A fault whose log type is at or above the boot-reason base closes every open
					// session; fault events then break without reaching the start/stop switch.
					if ( logDetail.getLogType() >= ABDefs.ABBandFaultCode.BOOT_REASON_CODE_BASE.value() )
					{
						result = stopAllSessions();
						if ( result != ResultCode.NOERR )
							return result;
					}
					break;
				}

				SlotMarkerDetail marker = createEvent( evt );
				if ( dataStore.getSessionDao().saveSlot( marker ) <= 0 )
					return ResultCode.DB_ERROR;
			}

			// Start markers replace any open session of the same mode, stop and auto-stop markers
			// close it, and every other marker is left as a slot only.
			ABDefs.ABMarker marker = ABDefs.ABMarker.fromValue( evt.eventCode );
            switch ( marker )
			{
			case TIMED_RECORDING_START:		result = restartSession( RecordingMode.TIMED, evt );         if ( result != ResultCode.NOERR ) return result;		break;
			case SLEEP_MODE_START:			result = restartSession( RecordingMode.SLEEP, evt );         if ( result != ResultCode.NOERR ) return result; 		break;
			case FULLPOWER_NAP_MODE_START:	result = restartSession( RecordingMode.NAP,   evt );         if ( result != ResultCode.NOERR ) return result; 		break;
			case SLEEP_MODE_STOP:
            case SLEEP_MODE_AUTO_STOP:		result = stopSession( RecordingMode.SLEEP, evt ); 		if ( result != ResultCode.NOERR ) return result;		break;
			case FULLPOWER_NAP_MODE_STOP:
            case FULLPOWER_NAP_MODE_AUTO_STOP:     result = stopSession( RecordingMode.NAP,   evt ); 		if ( result != ResultCode.NOERR ) return result;		break;
			default: break;
			}
			break;
		case 7: // stats record
			StatsRecord stats = (StatsRecord) r;

			double distance = ScoreCalculator.estimate( dataStore, stats, location, accountContext );

			// A distance-derived slot is added only for a positive estimate, while the interval
			// stats below are saved for every stats record.
			if ( distance > 0 )
			{
			    SlotRmrDetail rmr = createDistanceRecord( stats, distance );
			    activityStore.resolveMonitorSlot( rmr );
			}

            IntervalStats intervalStats = new IntervalStats();
            // The startTime field carries the generator id, and endTime carries the record's
            // counter.
            intervalStats.startTime = accountContext.getId();
            intervalStats.endTime = stats.counter;
            intervalStats.count = stats.activeSeconds;
            intervalStats.lowMins = stats.restSeconds;
            intervalStats.highMins = stats.idleSeconds;
            dataStore.saveStatRecord( intervalStats );

			break;
		case 9: // info record family
			switch ( ( (InfoRecord) r ).subtype )
			{
			case 1: { // version
                InfoVersion field = (InfoVersion) r;

				// Example: major 2, minor 5 and build 17 give "2.5.17".
				String version = String.format( "%d.%d.%d", field.major, field.minor, field.build );

				activityStore.recordGeneratorVersion( subjectId, version, r.counter );

				break;
			}
			case 5: { // battery
                InfoBattery m = (InfoBattery) r;
                BatteryRecord battery = new BatteryRecord();
                battery.generatorId = subjectId;
                battery.timestamp = r.counter;
                battery.percent = m.percent;
                // Cast to float first, so the division is not an integer division: an adcReading
                // of 3700 with adcScaling 1000 gives 3.7, not 3.
                battery.voltage = (float) m.adcReading / m.adcScaling;

                dataStore.saveBatteryRecord( battery );
                break;
            }
			case 7: { // host note
                InfoHostNote i = (InfoHostNote) r;

				// A host note of type 1 deletes the recording whose unique id is held in slot 0.
				if ( i.type == 1 )
				{
					long target = i.getSlot( 0 ) & ~0L;
					activityStore.deleteRecordingByUniqueId(subjectId, target);
				}
				break;
			}
			case 9: { // location
				InfoLocation f = (InfoLocation) r;
				result = updateLocation( f.location );
				if ( result != ResultCode.NOERR )
					return result;
				break;
			}
			case 12: { // extended BLE statistics
                InfoBleStatExtended rssiRecord = (InfoBleStatExtended) r;

				TimeRange timeRange = new TimeRange();
				// counter plus offset gives local time, and the modulo gives seconds past local
				// midnight. Example: counter 90000 and offset 3600 give 7200, so end is 82800;
				// within the first 5 seconds after midnight, end moves back another 86400.
				int secsPastMidnight = (r.counter + r.sequence) % 86400;
				timeRange.end = r.counter - secsPastMidnight;
				if (secsPastMidnight < 5)
					timeRange.end -= 86400;

				timeRange.slotType = dataStore.getLocalOffset( timeRange.end, false );
				timeRange.start = accountContext.getId();
				timeRange.count = rssiRecord.rssi;
				timeRange.flags = rssiRecord.channel;

				if (!dataStore.saveHardwareStats( timeRange )) return ResultCode.DB_ERROR;

				break;
			}
			case 13: { // sleep metadata
                InfoSleepMetadata m = (InfoSleepMetadata) r;

				// Metadata goes to the open sleep session or, failing that, the open nap session,
				// and is written through discardTask.
				task = getSession( RecordingMode.SLEEP );
				if ( task == null  || !task.hasType() )
				    task = getSession( RecordingMode.NAP );

				if ( task != null  && task.hasType() )
				{
					SleepRecording sr = ((SleepRecording)task);
					sr.setMeasurementSite( WearPosition.fromCode( m.location ) );
					sr.setMeasurementSensitivity( m.sensitivity );
					sr.setMeasurementType( m.type );
					if (!activityStore.discardTask( sr )) return ResultCode.DB_ERROR;
				}

				break;
			}
			default:
				break;
			}
			break;
		case 10: // step histogram record
			TimedRecording dt = (TimedRecording) getSession( RecordingMode.TIMED );

			// Histogram entries are kept only while a timed session is open.
			if ( dt != null && dt.hasType() )
			{
			    CalStepHistoryRecord cr = (CalStepHistoryRecord) r;
				if (!dt.addSlot( new StepHistogram(cr.cadence, cr.stepCount), dataStore ) )
					return ResultCode.DB_ERROR;
			}
			break;
		case 11: // location fix
			result = updateLocation( (InfoLocationFix) r );
			if ( result != ResultCode.NOERR )
				return result;
			break;
		default:
			break;
		}

		return ResultCode.NOERR;
	}


    /**
     * Each session older than its mode's timeout is finalized, written through discardTask, folded
     * into syncState and reset. The first write failure returns at once, leaving later modes
     * unchecked.
     */
    private ResultCode closeStaleSessions( DataRecord r )
    {
        for ( int i = 0; i < activityKinds.length; ++i )
        {
            Recording task = getSession( activityKinds[ i ] );

            if ( task != null && task.hasType() && task.getTimeStart() + activityTimeouts[ i ] < r.counter )
            {
                finalizeSession( task );

                if ( !activityStore.discardTask( task ) )
                    return ResultCode.DB_ERROR;

                updateSyncState( task );
                task.reset();
            }
        }
        return ResultCode.NOERR;
    }


    /**
     * An open session of the same mode is closed first, as a stale one would be. The new session
     * then replaces the cache and succeeds only if saveRecording returns a positive row id.
     */
    private ResultCode restartSession( RecordingMode mode, EventRecord evt )
	{
		Recording task = getSession( mode );
		if ( task != null && task.hasType() )
		{
			finalizeSession( task );

			if ( !activityStore.discardTask( task ) )
				return ResultCode.DB_ERROR;

			updateSyncState( task );
			task.reset();
		}

		if ( mode == RecordingMode.SLEEP )
		{
		    sleepSession = createSleepSession( evt );
		    task = sleepSession;
		}
		else if ( mode == RecordingMode.TIMED )
		{
		    timedSession = createTimedSession( evt );
		    task = timedSession;
		}
        else if ( mode == RecordingMode.NAP )
        {
            napSession = createNapSession( evt );
            task = napSession;
        }

        long c = dataStore.getRecordingDao().saveRecording( task );
        return c > 0 ? ResultCode.NOERR : ResultCode.DB_ERROR;
	}


    private ResultCode  stopSession( RecordingMode kind, DataRecord r )
	{
		boolean ok;
		ResultCode code;
		boolean isLive;

		Recording task = getSession( kind );
		if ( task == null || !task.hasType() )
		    return ResultCode.NOERR;

		// A session is treated as live unless the link is BLE and its id was among the in-progress
		// ids loaded at prepare; archiveTask and the failure path below both use this choice.
		if ( accountContext.getChannelType() != ConnectionType.BLE || !inProgressIds.contains( task.getId() ) )
		    isLive = true;
		else
		    isLive = false;

		ok = false;

		switch ( task.getType() )
		{
		case TIMED:
            TimedRecording dt = (TimedRecording) task;
			SummaryRecord summ = (SummaryRecord) r;
			CalibrationMode calMode = null;

			// Summary types map to calibration modes; dispatchRecord passes only types 2 to 5, so
			// calMode is set before saveWithTotals.
			switch ( summ.type )
			{
			case 2:		calMode = CalibrationMode.UNDEFINED;		break;
			case 3:		calMode = CalibrationMode.NO_CAL;			break;
			case 4:		calMode = CalibrationMode.DEFAULT_CAL;		break;
			case 5:		calMode = CalibrationMode.ADJUSTED_CAL;		break;
			}

            double ratio = calibration.computeRatio( summ.distM, summ.timeS );
            dt.setKiloCalories( ratio / 1000.0 );

			ok = dt.saveWithTotals( dataStore, r.counter, r.sequence, summ.distM, summ.timeS, summ.steps, summ.highBit, calMode );

            if ( ok )
			{
                double calDist = calibration.verifyRecord( dataStore, dataStore.getDefaultUserId(), dt );
				dt.setCalibratedDistanceM( calDist );
			}
			break;
        case SLEEP:
        case NAP:
            SleepRecording sleepRecord = (SleepRecording) task;
			// The cast to EventRecord holds because SLEEP and NAP stops come only from the
			// event-record case in dispatchRecord.
			ABDefs.ABMarker marker = ABDefs.ABMarker.fromValue( ((EventRecord) r).eventCode );
			boolean autoStop = ( marker == ABDefs.ABMarker.FULLPOWER_NAP_MODE_AUTO_STOP ||
			                     marker == ABDefs.ABMarker.SLEEP_MODE_AUTO_STOP );

			ok = sleepRecord.recalculate( dataStore, r.counter, r.sequence, autoStop );
			break;
		default:
			break;
		}

		// When recalculation or saving fails, a live session is deleted, while any other session
		// is flagged and kept. Either way the session is reset and NOERR returned, so the sync
		// continues.
		if ( !ok )
		{
		    if ( isLive )
		    {
            	dataStore.getRecordingDao().deleteRecording( task );
		    }
		    else
		    {
                task.setFlag8();
		        dataStore.getRecordingDao().saveRecording( task );
		    }

			task.reset();
			return ResultCode.NOERR;
		}


		// Only a timed stop adds a marker slot, recording whether the stop was automatic.
		if ( kind == RecordingMode.TIMED )
		{
			SlotMarkerDetail evt = new SlotMarkerDetail();
			applyCommonFields( evt, r );
			if ( task.isFlag4Set() )
			    evt.setMarkerType( EventType.TIMED_AUTO_STOP );
			else
			    evt.setMarkerType( EventType.TIMED_STOP );
			if ( dataStore.getSessionDao().saveSlot( evt ) <= 0 )
				return ResultCode.DB_ERROR;
		}

		if ( !activityStore.archiveTask( task, isLive ) )
		{
		    code = ResultCode.DB_ERROR;
		}
		else
		{
		    updateSyncState( task );
		    task.reset();
		    code = ResultCode.NOERR;
		}

		return code;
	}


    /**
     * Sessions are closed in the order sleep, timed, nap, with the same live rule as stopSession;
     * an archive failure returns at once and leaves later sessions open.
     */
    private ResultCode stopAllSessions()
	{
		ResultCode result = ResultCode.NOERR;

		Recording[] tasks = new Recording[] {
		                                     getSession( RecordingMode.SLEEP ),
		                                     getSession( RecordingMode.TIMED ),
                                             getSession( RecordingMode.NAP )
        };

		for ( int i = 0; i< tasks.length; i += 1 )
		{
		    Recording task = tasks[i];
			if ( task == null || !task.hasType() )
			    continue;

			finalizeSession( task );

			boolean isLive;

			if ( accountContext.getChannelType() == ConnectionType.BLE && inProgressIds.contains( task.getId() ) )
			    isLive = false;
			else
			    isLive = true;

			if ( !activityStore.archiveTask( task, isLive ) )
			    return ResultCode.DB_ERROR;

            updateSyncState( task );
            task.reset();
		}
		return result;
	}


	private void updateSyncState( Recording task )
	{
		// An empty span, or a session that started earlier, restarts the span at that session.
		// Example: span 1000 to 2000 and a session from 900 to 1500 give a span of 900 to 1500; a
		// session starting at 1200 keeps start 1000 and moves end to its own end.
		if ( syncState.isEmpty() || (task.hasType() && task.getTimeStart() < syncState.span.start) )
		{
			syncState.span.start = syncState.span.end = task.getTimeStart();
			syncState.count = task.getOffsetStart();
		}

        syncState.span.end = task.getTimeEnd();
        syncState.kind = task.getOffsetEnd();
	}


	/**
	 * Example: with span end 5000 and lastPacket set, at current time 6000 each active session
	 * ends at 6000; without lastPacket it ends at 5001.
	 */
	private ResultCode flushPending(boolean lastPacket)
	{
		ResultCode code;
		long b = syncState.span.end;

		if ( b == 0 )
		{
			code = ResultCode.NOERR; // nothing has been recorded
		}
		else
		{
			long timeStart = b + 1;
			long timeEnd = timeStart;

			if ( lastPacket )
			{
				long now = System.currentTimeMillis() / 1000;
			    if ( now > timeStart )
			    {
			        timeEnd = now;
			    }
			}

            for ( int i = 0; i< activityKinds.length; i += 1 )
            {
                Recording task = getSession( activityKinds[ i ] );

        		if ( task != null && task.hasType() && task.isActive() )
        		{
        			task.setTimeEnd( timeEnd );
        			if ( !activityStore.discardTask( task ) )
        				return ResultCode.DB_ERROR;
        		}
            }

			code = ResultCode.NOERR;
		}

		return code;
	}


	private ResultCode updateLocation( InfoLocationFix src )
	{
		// Scales the raw fix fields before comparison; the generator is saved only when the
		// position changed, so repeated identical fixes cost no write.
		GeoPoint v = new GeoPoint( src.latitude / 100.0, src.longitude / 100.0, src.altitude * 10.0, src.counter );

		if ( !location.samePosition( v ) )
		{
			location = v;
			accountContext.setLocation( v );
			long c = dataStore.getGeneratorRepository().save( accountContext );
			if ( c <= 0 )
				return ResultCode.DB_ERROR;
		}

		return ResultCode.NOERR;
	}


    /**
     * Returns null for any mode other than sleep, timed or nap; a returned session may still have
     * no type, so callers check hasType.
     */
    private Recording getSession( RecordingMode kind )
	{
        Recording session;

		if ( kind == RecordingMode.SLEEP )
		{
		    if ( sleepSession == null || !sleepSession.hasType() )
		        sleepSession = (SleepRecording) activityStore.findActiveTask( kind, subjectId );

		    session = sleepSession;
		}
		else if ( kind == RecordingMode.TIMED )
		{
		    if ( timedSession == null || !timedSession.hasType() )
		        timedSession = (TimedRecording) activityStore.findActiveTask( kind, subjectId );

		    session = timedSession;

		}
		else if ( kind == RecordingMode.NAP )
        {
            if ( napSession == null || !napSession.hasType() )
                napSession = (NapRecording) activityStore.findActiveTask( kind, subjectId );

            session = napSession;
        }
		else
		{
		    session = null;
		}

		return session;
	}


    /**
     * Returns null when the query gives no cursor; recordings without a type are not included.
     */
    private ArrayList loadInProgressIds()
    {
        ArrayList inProgressIds = null;
        RecordingDao recordingDao = dataStore.getRecordingDao();
        ArrayList stateArray = new ArrayList( 3 );
        stateArray.add( RecordingState.PAUSED );
        stateArray.add( RecordingState.AUTO_PAUSED );
        stateArray.add( RecordingState.IN_PROGRESS );
        RecordingCursor cursor = recordingDao.queryRecordingsAfter( null, 0, 0, Integer.MAX_VALUE, 0, false, false, Flags.DEFAULT, stateArray, subjectId );

        if ( cursor != null )
        {
            inProgressIds = new ArrayList( cursor.getCount() );

            while ( cursor.moveToNext() )
            {
                Recording recording = cursor.getRecording();
                if ( recording != null && recording.hasType() )
                    inProgressIds.add( recording.getId() );
            }
            cursor.close();
        }
        return inProgressIds;
    }


    /**
     * Example: previous ids {1, 2} and current ids {2, 3} post a start for 3 and a stop for 1.
     */
    private void notifyRecordingChanges( ArrayList previousTaskIds, ArrayList currentTaskIds )
    {
        for ( Long id : (ArrayList<Long>) currentTaskIds )
        {
            if ( !previousTaskIds.contains( id ) )
                 EventBus.getInstance().postWithPayload( InternalEventType.IN_PROGRESS_RECORDING_START, id );
        }

        for ( Long id : (ArrayList<Long>) previousTaskIds )
        {
            if ( !currentTaskIds.contains( id ) )
                 EventBus.getInstance().postWithPayload( InternalEventType.IN_PROGRESS_RECORDING_STOP, id );
        }
    }


    /**
     * Kilocalories are set before finishIfInProgress and the calibrated distance after it, the
     * same order stopSession uses for a timed stop.
     */
    private void finalizeSession( Recording session )
	{
        if ( session instanceof TimedRecording )
		{
        	TimedRecording dt = (TimedRecording) session;
		    double ratio = calibration.computeRatio( dt.getDistanceM(), dt.getActiveTimeS() );
		    dt.setKiloCalories( ratio / 1000.0 );
		}

		session.finishIfInProgress();

		if ( session instanceof TimedRecording )
		{
            TimedRecording dt = (TimedRecording) session;

            double rect = calibration.verifyRecord( dataStore, dataStore.getDefaultUserId(), dt );
            dt.setCalibratedDistanceM( rect );
		}
	}


    private ActivityDetail createStepSample( StepRecord s )
	{
		ActivityDetail ad = null;

		if ( s.stepType == 0 )
		{
			ad = new SlotMonitorDetail();
			ad.setActivityType( ActivityType.WALKING );
		}
		else if ( s.stepType == 1 )
		{
			ad = new SlotActivityDetail();
			ad.setActivityType( ActivityType.RUNNING );
		}

		// Other step types leave ad null at this point.
		applyCommonFields( ad, s );

		ad.setDistanceM( s.distanceM );

		ad.setSteps( s.steps );

		// computeRatio's result is divided by 1000 to give kilocalories, as in stopSession and
		// finalizeSession.
		double kcals = calibration.computeRatio( s.distanceM, s.timeS );
		ad.setKcals( kcals / 1000.0 );
		ad.setActiveTime( s.timeS );

		return ad;
	}


	private SlotMarkerDetail createEvent( EventRecord e )
	{
		SlotMarkerDetail sample = new SlotMarkerDetail();

		applyCommonFields( sample, e );

		sample.setMarkerType( EventType.fromCode( e.eventCode ) );

		return sample;
	}


	private SlotSleepDetail createSummary( SleepRecord summary, long recordingId )
	{
		SlotSleepDetail sample = new SlotSleepDetail();

		applyCommonFields( sample, summary );

        sample.setSleepType( SleepState.fromCode( summary.activity ) );
		sample.setSleepMetric( summary.sleepMetric );

        sample.setRecordingId( recordingId );

		return sample;
	}


	private SlotRmrDetail createDistanceRecord( StatsRecord stats, double kcals )
	{
		SlotRmrDetail sample = new SlotRmrDetail();

		applyCommonFields( sample, stats );

		// start of the previous full hour
		sample.setTimestamp( (stats.counter / 3600 * 3600) - 3600L );
        sample.setKCals( kcals );

		return sample;
	}


	private SlotLogDetail createFaultRecord( EventRecord e )
	{
		SlotLogDetail record = new SlotLogDetail();

		applyCommonFields( record, e );

		// Drops the fault bit. Example: event code 0x85 gives log type 5.
		record.setLogType( e.eventCode & 0x7F );

		return record;
	}


    /**
     * Maps the record's counter to the slot timestamp, its timestamp to the unique record id and
     * its sequence to the GMT offset, and adds the current location and user priority.
     */
    private void applyCommonFields( Slot slot, DataRecord src )
	{
		slot.setTimestamp( src.counter );
		slot.setGeneratorId( subjectId );
		slot.setUniqueRecId( src.timestamp );
		slot.setGmtOffsetSecs( src.sequence );
		slot.setLocation( location );
		slot.setUserPriority( accountContext.getUserPriority() );
	}


	private SleepRecording createSleepSession( EventRecord event )
    {
        SleepRecording sleep = new SleepRecording();
        initSession( sleep, event );
        return sleep;
    }


    private TimedRecording createTimedSession( EventRecord event )
    {
        TimedRecording timed = new TimedRecording();
        initSession( timed, event );
        return timed;
    }


    private NapRecording createNapSession( EventRecord event )
    {
        NapRecording nap = new NapRecording();
        initSession( nap, event );
        return nap;
    }


    /**
     * Starts the session at the event's counter and offset with state IN_PROGRESS and a
     * placeholder name, which stopSession or finalizeSession later replace.
     */
    private void initSession( Recording session, EventRecord event )
    {
        session.setGeneratorId( subjectId );
        session.setTimeStart( event.counter );
        session.setOffsetStart( event.sequence );
        session.setUniqueRecId( event.timestamp );
        session.setLocation( location );
        session.setRecordingName( "In Progress" );
        session.setState( RecordingState.IN_PROGRESS );
    }
}
