/*
 * Adapts a galmerio SleepDatabase to the ABDatabase API. It turns AB-side dates, ranges, time
 * modes and nap choices into DAO, cursor, query and TimelineManager calls, and wraps the results
 * in adapters or AB value objects. One static instance is created by open and handed out by
 * getInstance; it owns a SleepDatabase opened on a single path, and close clears it so a later
 * open can build another. Day summaries pass through the shared RecordIndex caches. Each new
 * heart-rate or weight slot is tied to the USER generator, whose unique record counter is saved in
 * the same transaction as the slot.
 */
package com.telnonex.bandito;

import com.telnonex.activeband.ABActivitySummary;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABActivityRollup;
import com.telnonex.activeband.ABDefs.ABDate;
import com.telnonex.activeband.ABDefs.ABDeviceSortType;
import com.telnonex.activeband.ABDefs.ABDeviceType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABNapInclusionType;
import com.telnonex.activeband.ABDefs.ABRange;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSingleDatumSelector;
import com.telnonex.activeband.ABDefs.ABSleepRollup;
import com.telnonex.activeband.ABDefs.ABTimeMode;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABExportedData;
import com.telnonex.activeband.ABHeartRate;
import com.telnonex.activeband.ABHeartRateSummary;
import com.telnonex.activeband.ABMarkerTime;
import com.telnonex.activeband.ABRecording;
import com.telnonex.activeband.ABRecordingSummary;
import com.telnonex.activeband.ABSleepRecording;
import com.telnonex.activeband.ABSleepSummary;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABWeight;
import com.telnonex.activeband.ABWeightSummary;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.activeband.ABWorkoutRecording;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandSessionManager;
import com.telnonex.synchromesh.BandSync;

import galmerio.GeoPoint;
import galmerio.SleepDatabase;
import galmerio.RecordIndex;
import galmerio.DailySummary;
import galmerio.TimelineManager;
import galmerio.CsvExporter;
import galmerio.ConnectionType;
import galmerio.CodedException;
import galmerio.RecordFilter;
import galmerio.SortField;
import galmerio.GeneratorRepository;
import galmerio.GeneratorType;
import galmerio.Generator;
import galmerio.GeneratorCursor;
import galmerio.WearLocation;
import galmerio.SensorType;
import galmerio.EventType;
import galmerio.TriState;
import galmerio.SleepSummary;
import galmerio.Recording;
import galmerio.RecordingCursor;
import galmerio.SleepRecording;
import galmerio.RecordingDao;
import galmerio.TimedRecording;
import galmerio.RecordingTotals;
import galmerio.RecordingMode;
import galmerio.DayQuery;
import galmerio.DayRecordingQuery;
import galmerio.SlotCursor;
import galmerio.HeartRateSlot;
import galmerio.SlotMarkerDetail;
import galmerio.SlotType;
import galmerio.WeightSlot;
import galmerio.TimeUtil;
import galmerio.ZoneKind;
import galmerio.TimeSpan;
import galmerio.UserState;
import galmerio.DailyActivitySummary;
import galmerio.DeviceAdapter;
import galmerio.ExportedDataAdapter;
import galmerio.RecordingAdapter;
import galmerio.SleepRecordingAdapter;
import galmerio.SleepRecordingSummaryAdapter;
import galmerio.SleepSummaryImpl;
import galmerio.UserConfigImpl;
import galmerio.BandDevice;
import galmerio.WorkoutSummary;
import galmerio.EventBus;
import galmerio.InternalEventType;
import galmerio.ErrorCode;
import galmerio.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Extends ABDatabase and overrides its query and update methods. Each instance keeps the path it
 * was built with and the SleepDatabase made from that path.
 */
public class ActiveBandDatabaseImpl extends ABDatabase
{
	/**
	 * Opened once in the constructor from the path. Many methods check it for null and then return
	 * an error code, null or -1 instead of touching it.
	 */
	final SleepDatabase database;
	/**
	 * Shared singleton, set only by a successful open and cleared by close.
	 */
	private static ActiveBandDatabaseImpl instance = null;
	private final String path;
	private static final Logger log = Logger.forClass( ActiveBandDatabaseImpl.class );

	// We're a Singleton
	public synchronized static ActiveBandDatabaseImpl open( String path , boolean arg, boolean usedIfEmpty )
	{
		// Returns the existing instance without looking at path, so a second open with a different
		// path still yields the first database.
		if( instance != null )
		{
			return instance;
		}

		// Prepare sample data if necessary
		boolean dbExists = fileExists( path );

		// isInitialized is true only after sample data was prepared. It stays false when the file
		// already exists. It also stays false when the file is missing, arg is true and
		// usedIfEmpty is false; in that case the constructor opens the path with no sample step.
		boolean isInitialized = false;
		if( !dbExists )
		{
			// With arg false, a missing file is not created: open returns null and leaves instance
			// unset.
			if( !arg )
			{
				return null;
			}

			ABResult result;
			if( usedIfEmpty )
			{
				// Reached only for a missing file with usedIfEmpty true. Any result other than OK
				// makes open return null.
				result = prepareSampleData( path, usedIfEmpty );
				if( result == ABResult.OK )
				{
					isInitialized = true;
				}
				else
				{
					return null;
				}
			}
		}

		// Open the database and see if it is okay
		ActiveBandDatabaseImpl db = new ActiveBandDatabaseImpl( path );

		SleepDatabase dbImpl = null;
		if( isInitialized )
		{
			dbImpl = db.getDatabase();
			if( dbImpl != null )
			{
				throw new Error( "TODO: PORT ME (sample data"  );
			}
		}

		// The new instance is kept only when its SleepDatabase is non-null. Otherwise DB_ERROR
		// leaves instance null, so the next open starts over.
		ABResult result = ABResult.OK;
		if( db != null )
		{
			if( dbImpl == null )
			{
				result = ( db.getDatabase() != null ) ? ABResult.OK : ABResult.DB_ERROR;
			}
		}
		else
		{
			result = ABResult.DB_ERROR;
		}

		instance = ( result == ABResult.OK ) ? db : null;
		return instance;
	}

	/**
	 * Walks every generator on the BLE channel and hands each to BandDevice.find. It reads the
	 * database through getInstance, so open must have succeeded first. A null or undefined
	 * generator stops the walk at once with DB_ERROR, after the cursor is closed. A null cursor
	 * also gives DB_ERROR.
	 */
	public static ABResult checkBleDevices()
	{
		boolean needsUpgrade = false;
		ABResult result = ABResult.OK;

		ArrayList<ConnectionType> channels = new ArrayList<ConnectionType>();
		channels.add( ConnectionType.BLE);

		GeneratorRepository bandDao = getInstance().database.getGeneratorRepository();
		GeneratorCursor c = bandDao.queryGenerators(null, channels);
		if( c != null )
		{
			while (c.moveToNext())
			{
				Generator generator = c.getGenerator();
				if( generator == null || !generator.isDefined() )
				{
					c.close();
					return ABResult.DB_ERROR;
				}

				// A generator whose BLE MAC address equals this fixed string sets needsUpgrade and
				// is skipped. When FeatureFlags.debugEnabled is on, it is still passed to
				// BandDevice.find.
				if (generator.getBleMacAddress().equals("FF:FF:FF:00:00:00"))
				{
					needsUpgrade = true;
					if (!FeatureFlags.debugEnabled )
					{
						continue;
					}
				}

				BandDevice.find(generator);
			}
			c.close();

			if (!needsUpgrade && FeatureFlags.debugEnabled) {
			}

		}
		else
		{
			result = ABResult.DB_ERROR;
		}

		return result;
	}

	/**
	 * Returns the current singleton, which is null before a successful open and after close.
	 */
	public static synchronized ActiveBandDatabaseImpl getInstance()
	{
		if( instance == null )
		{
		}
		return instance;
	}

	/**
	 * Closes this object's SleepDatabase and clears the singleton, so the next open builds a fresh
	 * instance. Does nothing when no instance is set.
	 */
	public void close()
	{
		if( instance != null )
		{
			getDatabase().closeDatabase();
			instance = null;
		}
	}

	/**
	 * Checks only that something exists at the path, using java.io.File.exists.
	 */
	public static boolean fileExists( String path )
	{
		File file = new File( path );
		return file.exists();
	}

	/**
	 * Stores the path for databaseName and gets the SleepDatabase from
	 * SleepDatabase.sumRecordingColumn. open checks afterwards whether this gave null.
	 */
	public ActiveBandDatabaseImpl( String path )
	{
		this.path = path;
		database = SleepDatabase.sumRecordingColumn( path );
	}

	public SleepDatabase getDatabase()
	{
		return database;
	}

	/**
	 * Passes no array and returns the long result of the same database call that
	 * getLastSyncTimeSeconds uses.
	 */
	public long getLastSyncTime()
	{
		return getDatabase().getLastSyncTime( ( int[] )null );
	}

	/**
	 * Returns the value that getLastSyncTime leaves in the first slot of a one-element array, and
	 * ignores that call's own return value.
	 */
	public int getLastSyncTimeSeconds() {
		int[] error = new int[1];
		database.getLastSyncTime(error);
		return error[0];
	}

	/**
	 * Shuts down BandSessionManager before checking storage. When storage is ready it reruns
	 * checkBleDevices, whose result does not change the OK returned.
	 */
	@Override
	public ABResult reset()
	{
		ABResult result;
		BandSessionManager.shutdown();
		if( database != null && database.isStorageReady() )
		{
			checkBleDevices();
			result = ABResult.OK;
		}
		else
		{
			result = ABResult.DB_ERROR;
		}
		return result;
	}

	@Override
	public String databaseName()
	{
		return path;
	}

	/**
	 * Looks the day up in the PRIMARY RecordIndex, keyed by date, zone kind and TriState.NO. On a
	 * miss it loads the day's stats through the DayQuery, caches them and wraps them. The query is
	 * built even on a cache hit because the wrapper keeps it. Returns null when loadDayStats
	 * reports anything but NOERR.
	 */
	@Override
	public ABActivitySummary activitySummaryForYearMonthDay(
		int inYear, int inMonth, int inMonthDay, ABTimeMode inMode )
	{
		DailyActivitySummary ds = null;
		ZoneKind zoneKind = toZoneKind( inMode );
		RecordIndex recIndex = RecordIndex.PRIMARY;
		DayQuery query = DayQuery.forDate(
			this.getDatabase(), inYear, inMonth, inMonthDay, zoneKind );
		DailySummary summary
			= ( DailySummary )recIndex.find( inYear, inMonth, inMonthDay, zoneKind, TriState.NO );
		if( summary != null )
		{
			ds = new DailyActivitySummary( summary, this, query );
		}
		else
		{
			summary = new DailySummary(  );
			ErrorCode error = query.loadDayStats( summary );
			if( error == ErrorCode.NOERR )
			{
				recIndex.put( summary, zoneKind, TriState.NO );
				ds = new DailyActivitySummary( summary, this, query );
			}
			else
			{
				ds = null;
			}
		}
		return ds;
	}

	/**
	 * Uses startDate's own summary as the base, then folds in each later day strictly before
	 * endDate with accumulate. The caller's startDate object is advanced in place. When startDate
	 * is not before endDate, only the first day's summary comes back.
	 */
	@Override
	public ABActivitySummary activitySummaryForDates(
		ABDate startDate, ABDate endDate, ABTimeMode mode )
	{
		DailyActivitySummary summary
			= (DailyActivitySummary)activitySummaryForYearMonthDay(
				startDate.year, startDate.month, startDate.day, mode );
		// Clears the PRIMARY cache after the base day is fetched, so the days in this loop are
		// loaded fresh instead of coming from earlier cached entries.
		RecordIndex.PRIMARY.clear();

		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.YEAR, startDate.year );
		// Calendar months start at 0, so the AB month is lowered by one here and raised by one
		// when read back. Adding one DATE rolls over months and years: month 12 day 31 becomes
		// month 1 day 1 of the next year.
		calendar.set( Calendar.MONTH, startDate.month - 1 );
		calendar.set( Calendar.DAY_OF_MONTH, startDate.day );
		calendar.add( Calendar.DATE, 1 );
		startDate.year = calendar.get( Calendar.YEAR );
		startDate.month = calendar.get( Calendar.MONTH ) + 1;
		startDate.day = calendar.get( Calendar.DAY_OF_MONTH );

		List<ABActivitySummary> summaries = new ArrayList<ABActivitySummary>();
		// compareTo below zero keeps endDate itself out. A start on day 1 with an end on day 4
		// puts days 2 and 3 in the list, added onto day 1 as the base.
		while( startDate.compareTo( endDate ) < 0 )
		{
			summaries.add( activitySummaryForYearMonthDay(
				startDate.year, startDate.month, startDate.day, mode ) );
			calendar.add( Calendar.DATE, 1 );
			startDate.year = calendar.get( Calendar.YEAR );
			startDate.month = calendar.get( Calendar.MONTH ) + 1;
			startDate.day = calendar.get( Calendar.DAY_OF_MONTH );
		}

		summary.accumulate( summaries );
		return summary;
	}

	/**
	 * Defaults to including naps.
	 */
	@Override
	public ABSleepSummary sleepSummaryForYearMonthDay(
		int inYear, int inMonth, int inMonthDay, ABTimeMode inMode )
	{
		return sleepSummaryForYearMonthDay(
			inYear, inMonth, inMonthDay, inMode, ABNapInclusionType.YES );
	}

	/**
	 * Same cache-then-load pattern as the activity lookup, but on the SECONDARY RecordIndex with
	 * the nap choice as part of the key. YES, NO and ONLY results for one day are therefore cached
	 * separately. Returns null when fillSummary fails.
	 */
	@Override
	public ABSleepSummary sleepSummaryForYearMonthDay(
		int inYear,
		int inMonth,
		int inMonthDay,
		ABTimeMode inMode,
		ABNapInclusionType inNapInclusionType )
	{
		ZoneKind zoneKind = toZoneKind( inMode );

		ABSleepSummary dss = null;
		RecordIndex recIndex = RecordIndex.SECONDARY;
		TriState naps = toTriState( inNapInclusionType );
		DayRecordingQuery query = DayRecordingQuery.createFor(
			this.getDatabase(), inYear, inMonth, inMonthDay, zoneKind, naps );
		SleepSummary summary
			= ( SleepSummary )recIndex.find( inYear, inMonth, inMonthDay, zoneKind, naps );
		if( summary != null )
		{
			dss = new SleepSummaryImpl( summary, this, query );
		}
		else
		{
			summary = new SleepSummary();
			ErrorCode error = query.fillSummary( summary );
			if( error == ErrorCode.NOERR )
			{
				recIndex.put( summary, zoneKind, naps );
				dss = new SleepSummaryImpl( summary, this, query );
			}
			else
			{
				dss = null;
			}
		}
		return dss;
	}

	/**
	 * Mirrors activitySummaryForDates for sleep. The first day is the base, later days before
	 * endDate are merged with addSummaries, SECONDARY is cleared after the first fetch, and the
	 * caller's startDate is advanced in place.
	 */
	@Override
	public ABSleepSummary sleepSummaryForDates(
		ABDate startDate, ABDate endDate, ABTimeMode mode, ABNapInclusionType inNapInclusionType )
	{
		SleepSummaryImpl summary
			= (SleepSummaryImpl)sleepSummaryForYearMonthDay(
				startDate.year, startDate.month, startDate.day, mode, inNapInclusionType );

		List<ABSleepSummary> summaries = new ArrayList<ABSleepSummary>();

		RecordIndex.SECONDARY.clear();
		Calendar calendar = Calendar.getInstance();
		calendar.set( Calendar.YEAR, startDate.year );
		calendar.set( Calendar.MONTH, startDate.month - 1 );
		calendar.set( Calendar.DAY_OF_MONTH, startDate.day );
		calendar.add( Calendar.DATE, 1 );
		startDate.year = calendar.get( Calendar.YEAR );
		startDate.month = calendar.get( Calendar.MONTH ) + 1;
		startDate.day = calendar.get( Calendar.DAY_OF_MONTH );

		while( startDate.compareTo( endDate ) < 0 )
		{
			summaries.add(
					sleepSummaryForYearMonthDay( startDate.year, startDate.month, startDate.day, mode, inNapInclusionType ) );
			calendar.add( Calendar.DATE, 1 );
			startDate.year = calendar.get( Calendar.YEAR );
			startDate.month = calendar.get( Calendar.MONTH ) + 1;
			startDate.day = calendar.get( Calendar.DAY_OF_MONTH );
		}

		summary.addSummaries( summaries );

		return summary;
	}

	/**
	 * Fills inoutOldest from the year, month and day that fetchStartTime writes into a
	 * three-element array. On any error the caller's date is left unchanged, and the ErrorCode is
	 * mapped to an ABResult.
	 */
	@Override
	public ABResult oldestActivityDate( ABDate inoutOldest, ABTimeMode inMode )
	{
		ZoneKind zoneKind = toZoneKind( inMode );
		DayQuery query = DayQuery.forToday( getDatabase() );
		int[] outDate = new int[ 3 ];
		ErrorCode error = query.fetchStartTime( zoneKind, outDate );
		if( error == ErrorCode.NOERR )
		{
			inoutOldest.year = outDate[ 0 ];
			inoutOldest.month = outDate[ 1 ];
			inoutOldest.day = outDate[ 2 ];
		}
		ABResult result = SyncUtils.toABResult( error );
		return result;
	}

	/**
	 * Same as oldestActivityDate, but reads the date through fetchEndTime.
	 */
	@Override
	public ABResult mostRecentActivityDate( ABDate inoutMostRecent, ABTimeMode inMode )
	{
		ZoneKind zoneKind = toZoneKind( inMode );
		DayQuery query = DayQuery.forToday( getDatabase() );
		int[] outDate = new int[ 3 ];
		ErrorCode error = query.fetchEndTime( zoneKind, outDate );
		if( error == ErrorCode.NOERR )
		{
			inoutMostRecent.year = outDate[ 0 ];
			inoutMostRecent.month = outDate[ 1 ];
			inoutMostRecent.day = outDate[ 2 ];
		}
		ABResult result = SyncUtils.toABResult( error );
		return result;
	}

	/**
	 * Defaults to including naps.
	 */
	@Override
	public ABResult oldestSleepDate(
		ABDate inoutOldest, ABTimeMode inMode )
	{
		return oldestSleepDate( inoutOldest, inMode, ABNapInclusionType.YES );
	}

	/**
	 * Like oldestActivityDate, but uses a DayRecordingQuery with the nap choice, so the oldest
	 * date can differ between NO, YES and ONLY.
	 */
	@Override
	public ABResult oldestSleepDate(
		ABDate inoutOldest,
		ABTimeMode inMode,
		ABNapInclusionType inNapInclusionType )
	{
		ZoneKind zoneKind = toZoneKind( inMode );
		TriState naps = toTriState( inNapInclusionType );
		DayRecordingQuery query = DayRecordingQuery.create( getDatabase() );
		int[] outDate = new int[ 3 ];
		ErrorCode error = query.queryStart( zoneKind, naps, outDate );
		if( error == ErrorCode.NOERR )
		{
			inoutOldest.year = outDate[ 0 ];
			inoutOldest.month = outDate[ 1 ];
			inoutOldest.day = outDate[ 2 ];
		}
		ABResult result = SyncUtils.toABResult( error );
		return result;
	}

	/**
	 * Defaults to including naps.
	 */
	@Override
	public ABResult mostRecentSleepDate(
		ABDate inoutMostRecent, ABTimeMode inMode )
	{
		return mostRecentSleepDate(
			inoutMostRecent, inMode, ABNapInclusionType.YES );
	}

	/**
	 * Same as the nap-aware oldestSleepDate, but reads the last date through queryEnd.
	 */
	@Override
	public ABResult mostRecentSleepDate(
		ABDate inoutMostRecent,
		ABTimeMode inMode,
		ABNapInclusionType inNapInclusionType )
	{
		ZoneKind zoneKind = toZoneKind( inMode );
		TriState naps = toTriState( inNapInclusionType );
		DayRecordingQuery query = DayRecordingQuery.create( getDatabase() );
		int[] outDate = new int[ 3 ];
		ErrorCode error = query.queryEnd( zoneKind, naps, outDate );
		if( error == ErrorCode.NOERR )
		{
			inoutMostRecent.year = outDate[ 0 ];
			inoutMostRecent.month = outDate[ 1 ];
			inoutMostRecent.day = outDate[ 2 ];
		}
		ABResult result = SyncUtils.toABResult( error );
		return result;
	}

	/**
	 * Counts only TIMED recordings, and returns 0 when there is no database.
	 */
	@Override
	public int workoutRecordingCount()
	{
		int outCount = 0;
		if( database == null )
		{
			return outCount;
		}

		ArrayList<RecordingMode> wrecordTypes
			= new ArrayList<RecordingMode>( 1 );
		wrecordTypes.add( RecordingMode.TIMED );
		RecordingDao dao = database.getRecordingDao();
		outCount = dao.queryCount(wrecordTypes);
		return outCount;
	}

	/**
	 * Returns null for a missing database, an invalid range or a null cursor. Both time bounds are
	 * passed as zero together with the range's location and length. The array is sized from the
	 * cursor count, and each row is adapted and cast to ABWorkoutRecording, so the adapter must
	 * return that type for TIMED rows.
	 */
	@Override
	public ABWorkoutRecording[] workoutRecordingsForRange( ABRange inRange )
	{
		ABWorkoutRecording[] outRecordings = null;
		if( database == null || !SyncUtils.isValidRange( inRange  ) )
		{
			return outRecordings;
		}

		ArrayList<RecordingMode> wrecordTypes
			= new ArrayList<RecordingMode>( 1 );
		wrecordTypes.add( RecordingMode.TIMED );
		RecordingDao dao = database.getRecordingDao();
		RecordingCursor cursor = dao.queryRecordingsBetween(
				wrecordTypes, 0L, 0L, inRange.location, inRange.length );
		int index = 0;
		if( cursor != null )
		{
			outRecordings = new ABWorkoutRecording[ cursor.getCount() ];
			while( cursor.moveToNext() )
			{
				ABRecording rec = RecordingAdapter.create(
						cursor.getRecording(), this );
				outRecordings[ index++ ] = ( ABWorkoutRecording )rec;
			}
			cursor.close();
		}

		return outRecordings;
	}

	/**
	 * Builds a one-item range at inIndex and returns the first element of the result, or null when
	 * the range call returns null.
	 */
	@Override
	public ABWorkoutRecording workoutRecordingForIndex( int inIndex )
	{
		ABRange range = new ABRange();
		range.location = inIndex;
		range.length = 1;
		ABWorkoutRecording[] recordings
			= workoutRecordingsForRange( range );
		ABWorkoutRecording recording
			= ( recordings == null ) ? null : recordings[ 0 ];
		return recording;
	}

	/**
	 * The record types come from recordTypesFor: YES counts sleep and naps, NO counts only sleep,
	 * and any other choice counts only naps.
	 */
	@Override
	public int sleepRecordingCountIncludeNaps( ABNapInclusionType inNapInclusionType )
	{
		int outCount = database.getRecordingDao().queryCount(
				recordTypesFor( inNapInclusionType ) );
		return outCount;
	}

	/**
	 * Always counts sleep and nap recordings together, and passes inMinDuration through to
	 * countLongRecordings.
	 */
	@Override
	public int sleepRecordingCountOfMinimumDuration( int inMinDuration )
	{
		int outCount = database.getRecordingDao().countLongRecordings(
				recordTypesFor( ABNapInclusionType.YES ), inMinDuration );
		return outCount;
	}

	/**
	 * Same flow as workoutRecordingsForRange, except that recordTypesFor picks the modes and each
	 * row is cast to ABSleepRecording.
	 */
	@Override
	public ABSleepRecording[] sleepRecordingsForRangeIncludeNaps(
		ABRange inRange, ABNapInclusionType inNapInclusionType )
	{
		ABSleepRecording[] outRecordings = null;
		if( database == null || !SyncUtils.isValidRange( inRange ) )
		{
			return outRecordings;
		}

		ArrayList<RecordingMode> recordTypes
			= recordTypesFor( inNapInclusionType );
		RecordingDao dao = database.getRecordingDao();
		RecordingCursor cursor = dao.queryRecordingsBetween(
			recordTypes, 0L, 0L, inRange.location, inRange.length );
		int index = 0;
		if( cursor != null )
		{
			outRecordings = new ABSleepRecording[ cursor.getCount() ];
			while( cursor.moveToNext() )
			{
				ABRecording rec = RecordingAdapter.create(
						cursor.getRecording(), this );
				outRecordings[ index++ ] = ( ABSleepRecording )rec;
			}
			cursor.close();
		}

		return outRecordings;
	}

	/**
	 * Builds a one-item range at inIndex and returns the first element, or null when the range
	 * call returns null.
	 */
	@Override
	public ABSleepRecording sleepRecordingForIndexIncludeNaps(
		int inIndex, ABNapInclusionType inNapInclusionType )
	{
		ABRange range = new ABRange();
		range.location = inIndex;
		range.length = 1;

		ABSleepRecording[] recordings
				= sleepRecordingsForRangeIncludeNaps( range, inNapInclusionType );
		ABSleepRecording recording = ( recordings == null )
				? null : recordings[ 0 ];
		return recording;
	}

	/**
	 * Returns null when there is no database, no row with that id, or a row without a type.
	 * Otherwise RecordingAdapter.create wraps the row.
	 */
	@Override
	public ABRecording recordingRecForId(long inRecId)
	{
		ABRecording recording = null;
		if( database == null )
		{
			return recording;
		}

		RecordingDao dao = database.getRecordingDao();
		Recording rec = dao.findRecordingById( inRecId );
		if( rec != null && rec.hasType() )
		{
			recording = RecordingAdapter.create( rec, this );
		}
		return recording;
	}

	/**
	 * Returns UN_INIT_ERR without a database and NOT_FOUND for a missing or typeless row. Active
	 * recordings on generators of any type other than BLE are deleted like inactive ones, through
	 * TimelineManager.deleteTask. A false result from deleteTask becomes DB_ERROR.
	 */
	@Override
	public ABResult deleteRecording( long inRecordingId )
	{
		ABResult res = ABResult.OK;
		if( database == null )
		{
			res = ABResult.UN_INIT_ERR;
		}
		else
		{
			RecordingDao dao = database.getRecordingDao();
			Recording rec = dao.findRecordingById( inRecordingId );
			if( rec != null && rec.hasType() )
			{
				// An active recording on a BLE band cannot be deleted
				if ( rec.isActive() )
				{
					GeneratorRepository generatorDao = database.getGeneratorRepository();
					long generatorId = rec.getGeneratorId();
					Generator generator = generatorDao.findById( generatorId );
					if( generator.getType() == GeneratorType.BLE )
					{
						res = ABResult.BUSY_ERROR;
						return res;
					}
				}

				TimelineManager timeKeeper = new TimelineManager( database );
				boolean ok = timeKeeper.deleteTask( rec );
				res = ok ? ABResult.OK : ABResult.DB_ERROR;
			}
			else
			{
				res = ABResult.NOT_FOUND;
			}
		}
		return res;
	}

	/**
	 * Sets the name on the loaded row and saves it. A returned id of zero or less counts as
	 * DB_ERROR.
	 */
	@Override
	public ABResult setRecordingName( String inName, long inRecordingId )
	{
		ABResult result = ABResult.OK;
		if( database == null )
		{
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			RecordingDao dao = database.getRecordingDao();
			Recording rec = dao.findRecordingById( inRecordingId );
			if( rec != null && rec.hasType() )
			{
				rec.setRecordingName( inName );
				long id = dao.saveRecording( rec );
				result = ( id <= 0 ) ? ABResult.DB_ERROR : ABResult.OK;
			}
			else
			{
				result = ABResult.NOT_FOUND;
			}
		}
		return result;
	}

	/**
	 * Only TIMED recordings can be marked; other types give PARAM_ERR. The distance is stored as a
	 * double, so 400 becomes 400.0. The TIMED_RECORDING_CALIBRATED event is posted only after the
	 * save returns a positive id.
	 */
	@Override
	public ABResult markForCalibrationRecordingWithId(long inRecordingId, int inDistance)
	{
		ABResult result = ABResult.OK;
		if (database == null)
		{
			result = ABResult.UN_INIT_ERR;
		}
		else
		{
			RecordingDao dao = database.getRecordingDao();
			Recording rec = dao.findRecordingById( inRecordingId );
			if( rec == null || !rec.hasType() )
			{
				result = ABResult.NOT_FOUND;
			}
			else if( rec.getType() != RecordingMode.TIMED )
			{
				result = ABResult.PARAM_ERR;
			}
			else
			{
				TimedRecording workout = ( TimedRecording )rec;
				workout.setCalibratedDistanceM( ( double )inDistance );

				long id = dao.saveRecording( workout );
				if( id <= 0 )
				{
					result = ABResult.DB_ERROR;
				}
				else
				{
					EventBus.getInstance().post( InternalEventType.TIMED_RECORDING_CALIBRATED );
				}
			}
		}
		return result;
	}

	/**
	 * Returns false without a database, for a missing or typeless row, and for any type other than
	 * TIMED. Only TIMED rows report isCalibrationPending.
	 */
	@Override
	public boolean isMarkedForCalibrationRecordingWithId(long inRecordingId)
	{
		boolean isMarked = false;
		if( database != null )
		{
			Recording recording = database.getRecordingDao().findRecordingById( inRecordingId );
			if( recording != null && recording.hasType() )
			{
				if (recording.getType() == RecordingMode.TIMED )
				{
					TimedRecording t = ( TimedRecording )recording;
					isMarked = t.isCalibrationPending();
				}
			}
		}
		return isMarked;
	}

	/**
	 * Passes a null root name.
	 */
	@Override
	public ABResult autoNameNewWorkoutRecordings( boolean inEnableAutoNaming )
	{
		return autoNameNewWorkoutRecordings( inEnableAutoNaming, null );
	}

	/**
	 * Acts only when naming is being turned on while it is off. A request to turn it off, or to
	 * turn it on again, returns OK and changes nothing. checkWorkouts returns OK, so the outcome
	 * depends on setDefaultRecordingNameEnabled.
	 */
	@Override
	public ABResult autoNameNewWorkoutRecordings( boolean inEnableAutoNaming, String inRootName )
	{
		ABResult result = ABResult.OK;
		if( database == null )
		{
			result = ABResult.INTERNAL_ERROR;
		}
		else
		{
			boolean previousAutoNaming = database.isDefaultRecordingNameEnabled();
			if( inEnableAutoNaming && !previousAutoNaming )
			{
				result = checkWorkouts();
				if( result == ABResult.OK )
				{
					if( !database.setDefaultRecordingNameEnabled(
							inEnableAutoNaming, inRootName ))
					{
						result = ABResult.DB_ERROR;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Starts from PARAM_ERR. It needs a database, an output array with at least one slot, and a
	 * time that SyncUtils.isRecentTimestamp accepts. A CodedException from createSleepSession is
	 * mapped through SyncUtils.toABResult. The new row is wrapped into outRecording[0] only on OK,
	 * so the slot is untouched on failure.
	 */
	@Override
	public ABResult createSleepRecording(
		ABSleepRecording[] outRecording,
		int inMinute,
		int inDay,
		int inMonth,
		int inYear )
	{
		ABResult result = ABResult.PARAM_ERR;
		if( database == null)
		{
			result = ABResult.DB_ERROR;
		}
		else if( outRecording == null || outRecording.length < 1 ||
			!SyncUtils.isRecentTimestamp( inMinute, inDay, inMonth, inYear ) )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			SleepRecording sleepRecord = null;
			try
			{
				TimelineManager timeKeeper = new TimelineManager( database );
				sleepRecord = timeKeeper.createSleepSession(
					inMinute, inDay, inMonth, inYear );
				boolean ok = ( sleepRecord != null && sleepRecord.hasType() );
				result = ok ? ABResult.OK : ABResult.DB_ERROR;
			}
			catch( CodedException e )
			{
				result = SyncUtils.toABResult( e.error );
			}

			if( result == ABResult.OK )
			{
				ABSleepRecording asr = ( ABSleepRecording )RecordingAdapter.create(
					sleepRecord, this );
				outRecording[ 0 ] = asr;
			}
		}

		return result;
	}

	/**
	 * Checks in order: the database, the arguments, then whether the recording is still in
	 * progress, which gives BUSY_ERROR. The input must be a SleepRecordingAdapter because it is
	 * cast to reach the stored row. The row returned by splitSleepSession is wrapped into
	 * outRecording[0] only on OK.
	 */
	@Override
	public ABResult changeSleepRecordingTimes(
		ABSleepRecording inRecording,
		int inMinute,
		int inDay,
		int inMonth,
		int inYear,
		ABSleepRecording[] outRecording )
	{
		ABResult result = ABResult.OK;
		if( database == null )
		{
			result = ABResult.DB_ERROR;
		}
		else if( inRecording == null || outRecording == null ||
			outRecording.length < 1 ||
			!SyncUtils.isRecentTimestamp( inMinute, inDay, inMonth, inYear ))
		{
			result = ABResult.PARAM_ERR;
		}
		else if( inRecording.inProgress() )
		{
			result = ABResult.BUSY_ERROR;
		}
		else
		{
			SleepRecording sleep = ( ( SleepRecordingAdapter )inRecording ).
					getSleepRecord();
			SleepRecording newSleep = null;

			try
			{
				TimelineManager timeKeeper = new TimelineManager( database );
				newSleep = timeKeeper.splitSleepSession(
					sleep, inMinute, inDay, inMonth, inYear );
				result = ( newSleep != null && newSleep.hasType() )
						? ABResult.OK : ABResult.DB_ERROR;
			}
			catch( CodedException e )
			{
				result = SyncUtils.toABResult( e.error );
			}

			if( result == ABResult.OK )
			{
				outRecording[ 0]
					= ( ABSleepRecording )RecordingAdapter.create( newSleep, this );
			}
		}

		return result;
	}

	/**
	 * The config must be a UserConfigImpl, because it is cast to reach toData. updateUserProfile
	 * is called with the band-cache flag false and sets isNewer[0]; only when that is true are all
	 * band sessions recalibrated. A null UserState or a failed update gives DB_ERROR.
	 */
	@Override
	public ABResult setUserConfig( ABUserConfig inConfig )
	{
		ABResult result;
		TimelineManager timeKeeper = new TimelineManager( database );
		boolean[] isNewer = new boolean[ 1 ];
		AvailabilityCheck check = new AvailabilityCheck( this );
		if( database != null )
		{
			UserConfigImpl userConfig = ( UserConfigImpl )inConfig;
			UserState user = userConfig.toData();
			boolean flushBandCache = false;
			boolean ok = user != null && timeKeeper.updateUserProfile( user, flushBandCache, check, isNewer );
			if( ok )
			{
				if ( isNewer[ 0 ] )
				{
					BandSessionManager.getInstance().calibrateAll();
				}
				result = ABResult.OK;
			}
			else
			{
				result = ABResult.DB_ERROR;
			}
		}
		else
		{
			result = ABResult.DB_ERROR;
		}
		return result;
	}

	/**
	 * Returns null when there is no database or loadUser fails to fill the new UserState.
	 */
	@Override
	public ABUserConfig userConfig()
	{
		ABUserConfig result = null;
		UserState user = new UserState();
		if( database != null && database.loadUser( user ) )
		{
			result = UserConfigImpl.create( user );
		}
		return result;
	}

	/**
	 * The short-circuit skips resetCalibration when there is no database. DB_ERROR covers both
	 * that case and a failed reset.
	 */
	@Override
	public ABResult resetUserCalibration()
	{
		ABResult result;
		TimelineManager timeKeeper = new TimelineManager( database );
		if( database != null && timeKeeper.resetCalibration() )
		{
			result = ABResult.OK;
		}
		else
		{
			result = ABResult.DB_ERROR;
		}
		return result;
	}

	/**
	 * Reports a custom calibration only when the default user has calibration data, its timestamp
	 * is non-zero, and BandSync.fitsIn16Bits rejects that timestamp. Every other case, including a
	 * missing database, counts as default.
	 */
	@Override
	public boolean isUsingDefaultCalibration()
	{
		boolean isDefault = true;
		if( database != null )
		{
			long userId = database.getDefaultUserId();
			long calibrationTime = 0;
			if( database.getCalibrationDataLength( userId ) != 0 )
			{
				calibrationTime = database.getCalibrationTimestamp( userId );
			}
			if( calibrationTime != 0 &&
				!BandSync.fitsIn16Bits( calibrationTime ) )
			{
				isDefault = false;
			}
		}
		return isDefault;
	}

	/**
	 * Does nothing when there is no database or the threshold is unchanged. Otherwise it hands the
	 * new value to TimelineManager.hasDayData and then recalibrates all band sessions.
	 */
	@Override
	public void setSleepStopStepThreshold( int inThreshold )
	{
		if( database != null && inThreshold != database.getSleepStopStepThreshold() )
		{
			TimelineManager timeKeeper = new TimelineManager( database );
			timeKeeper.hasDayData( inThreshold );
			BandSessionManager.getInstance().calibrateAll();
		}
	}

	@Override
	public int sleepStopStepThreshold()
	{
		int result = database.getSleepStopStepThreshold();
		return result;
	}

	/**
	 * Maps sort codes 1 to 5 onto creation time, priority, name, identifier and sync time. Any
	 * other code gives null, as do a missing database and a null cursor. ascending is inverted
	 * into the descending flag that the query takes. Generators flagged by isFlagTwo, and those
	 * with a null or USER type, are left out, so the array can be shorter than the cursor count.
	 */
	@Override
	public ABDevice[] deviceListSortedBy(ABDeviceSortType deviceSortType, boolean ascending)
	{
		ABDevice[] result;
		if (database == null)
			result = null;
		else {
			SortField sort;
			switch (deviceSortType.getSortCode()) {
			case 1:
				sort = SortField.CREATE_TIME;
				break;
			case 2:
				sort = SortField.PRIORITY;
				break;
			case 3:
				sort = SortField.NAME;
				break;
			case 4:
				sort = SortField.IDENTIFIER;
				break;
			case 5:
				sort = SortField.SYNC_TIME;
				break;
			default:
				sort = SortField.UNDEFINED;
				break;
			}

			GeneratorRepository bandDao = database.getGeneratorRepository();
			if (sort != SortField.UNDEFINED) {
				GeneratorCursor c = bandDao.queryGenerators(null, null, 0L, null, RecordFilter.NOT_INVALID, sort,
						!ascending);
				if (c != null) {
					ArrayList<ABDevice> devices = new ArrayList<ABDevice>(c
							.getCount());
					while (c.moveToNext()) {
						Generator generator = c.getGenerator();
						// A null or undefined row stops the listing with an Error after the cursor
						// is closed, so no partial list is returned.
						if( generator == null || !generator.isDefined() )
						{
							c.close();
							throw new Error( "Got null back from cursor" );
						}
						if (generator.isFlagTwo())
							continue;

						// exclude the user generator
						if ( generator.getType() == null ||
							 generator.getType() == GeneratorType.USER )
						{
							continue;
						}

						ABDevice device = DeviceAdapter.create(generator, this);
						if (device == null) {
							c.close();
							throw new Error("BCPP: ABDatabaseImpl.deviceListSortedBy(%d, %d) failed to get devicePtr");
						}

						devices.add(device);
					}
					c.close();
					ABDevice[] deviceArray = new ABDevice[devices.size()];
					devices.toArray(deviceArray);
					result = deviceArray;
				} else
					result = null;
			} else
				result = null;
		}
		return result;
	}

	/**
	 * Looks up the EMU_LOCAL generator and casts its adapter to ABWirelessDevice. Returns null
	 * when none is found or the one found is undefined.
	 */
	@Override
	public ABWirelessDevice emulatedLocalBand()
	{
		GeneratorRepository dao = database.getGeneratorRepository();
		Generator record = dao.findByType( GeneratorType.EMU_LOCAL );
		ABWirelessDevice band = ( record == null || !record.isDefined() )
			? null : ( ABWirelessDevice )DeviceAdapter.create( record, this );
		return band;
	}

	/**
	 * A USER generator is not returned here even when its identifier matches serial.
	 */
	@Override
	public ABDevice deviceForSerial( String serial )
	{
		ABDevice device = null;
		if( database != null )
		{
			GeneratorRepository dao = database.getGeneratorRepository();
			Generator record = dao.findByIdentifier( serial );
			if( record != null && record.getType() != GeneratorType.USER )
			{
				device = DeviceAdapter.create( record, this );
			}
		}
		return device;
	}

	/**
	 * The device must be a DeviceAdapter that holds a band record. A save id of zero or less is
	 * reported as PARAM_ERR, not DB_ERROR.
	 */
	@Override
	public ABResult saveDevice(ABDevice device)
	{
		ABResult result;

		if( database == null || device == null || device.type() == ABDeviceType.UNDEFINED )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			DeviceAdapter adapter = ( DeviceAdapter )device;
			Generator gen = adapter.getBandRecord();
			if( gen == null )
			{
				result = ABResult.PARAM_ERR;
			}
			else
			{
				GeneratorRepository dao = database.getGeneratorRepository();
				long id = dao.save( gen );
				result = (id > 0) ? ABResult.OK : ABResult.PARAM_ERR;
			}
		}
		return result;
	}

	/**
	 * A wireless device is only asked to disconnect through BandSessionManager, and OK is returned
	 * at once. Any other device has its generator tasks removed through TimelineManager.
	 */
	@Override
	public ABResult deleteDevice( ABDevice device )
	{
		ABResult result;

		if( database == null || device == null || device.type() == ABDeviceType.UNDEFINED )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			DeviceAdapter adapter = ( DeviceAdapter )device;
			Generator gen = adapter.getBandRecord();
			if( device instanceof ABWirelessDevice )
			{
				BandSessionManager.getInstance().requestDisconnect( gen );
				result = ABResult.OK;
			}
			else
			{
				TimelineManager timeKeeper = new TimelineManager( database );
				boolean ok = timeKeeper.removeGeneratorTasks( gen );
				result = ok ? ABResult.OK : ABResult.DB_ERROR;
			}
		}
		return result;
	}

	/**
	 * Passes a null root name.
	 */
	@Override
	public ABResult autoNameNewABDevices( boolean inEnableAutoNaming )
	{
		return autoNameNewABDevices( inEnableAutoNaming, null );
	}

	/**
	 * Same enable-only rule as autoNameNewWorkoutRecordings, applied to band names after
	 * checkDevices, which returns OK.
	 */
	@Override
	public ABResult autoNameNewABDevices( boolean inEnableAutoNaming, String inRootName )
	{
		ABResult result = ABResult.OK;
		if( database == null )
		{
			result = ABResult.INTERNAL_ERROR;
		}
		else
		{
			boolean previousAutoNaming = database.isDefaultBandNameEnabled();
			if( inEnableAutoNaming && !previousAutoNaming )
			{
				result = checkDevices();
				if( result == ABResult.OK )
				{
					if( !database.setDefaultBandNameEnabled(
							inEnableAutoNaming, inRootName ))
					{
						result = ABResult.DB_ERROR;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Codes 1 to 4 select total distance, maximum distance, total steps and total duration. Other
	 * codes and a missing database give -1.
	 */
	@Override
	public double singleDatumQuery( ABSingleDatumSelector selector )
	{
		double result = -1;
		if( database != null )
		{
			switch( selector.getSelectorCode() )
			{
				case 1:
					result = database.getTotalDistance();
					break;
				case 2:
					result = database.getMaxDistance();
					break;
				case 3:
					result = database.getTotalSteps();
					break;
				case 4:
					result = database.getTotalDuration();
					break;
				default:
					break;
			}
		}
		return result;
	}

	/**
	 * Reads active-alert marker times through getTimesOfMarker, which uses user id 0.
	 */
	@Override
	public int[] getActiveAlertTimes( int inStartTime, int inEndTime )
	{
		ABMarker active = ABMarker.GET_ACTIVE_ALERT;
		int[] times = getTimesOfMarker( active, inStartTime, inEndTime );
		return times;
	}

	@Override
	public int[] getTimesOfMarker(
		ABMarker marker, int inStartTime, int inEndTime )
	{
		int[] times = getMarkerTimes( marker, inStartTime, inEndTime, 0L );
		return times;
	}

	/**
	 * Passes user id 0 to getMarkersTimes.
	 */
	@Override
	public ABMarkerTime[] getMarkersWithTime( ABMarker[] markers, int startTime, int endTime )
	{
		ABMarkerTime[] markersWithTime
			= getMarkersTimes( markers, startTime, endTime, 0L );
		return markersWithTime;
	}

	/**
	 * The first entry of recordTypes decides the result type, so the list must not be empty. TIMED
	 * yields a WorkoutSummary, and SLEEP or NAP yields a SleepRecordingSummaryAdapter. Returns
	 * null without a database, for an invalid span, a null cursor or no rows, or when the first
	 * type is none of these. Each adapted row must match the array's element type, or the store
	 * throws ArrayStoreException.
	 */
	public ABRecordingSummary getRecordingSummary(
		TimeSpan span, ArrayList<RecordingMode> recordTypes )
	{
		ABRecordingSummary summary = null;
		if( database == null || !SyncUtils.isValidWindow( span ) )
		{
			return summary;
		}

		RecordingDao dao = database.getRecordingDao();
		RecordingCursor c = dao.queryRecordingsInSpan(
				recordTypes, span.start, span.end );
		if( c != null )
		{
			RecordingTotals totals = c.getSummary();
			boolean workouts = recordTypes.get( 0 ) == RecordingMode.TIMED;
			ABRecording[] recordings;
			if( workouts )
			{
				if( recordTypes.size() > 1 )
				{
				}
				recordings = new ABWorkoutRecording[ c.getCount() ];
			}
			else
			{
				if( recordTypes.size() > 2 )
				{
				}
				if( recordTypes.get( 0 ) != RecordingMode.SLEEP &&
					recordTypes.get( 0 ) != RecordingMode.NAP )
				{
				}
				recordings = new ABSleepRecording[ c.getCount() ];
			}

			int index = 0;
			while( c.moveToNext() )
			{
				ABRecording rec = RecordingAdapter.create( c.getRecording(), this );
				recordings[ index++ ] = rec;
			}

			if( recordings.length > 0 )
			{
				if( recordTypes.get( 0 ) == RecordingMode.TIMED )
				{
					summary = new WorkoutSummary(
							( ABWorkoutRecording[] )recordings, totals );
				}
				else if( recordTypes.get( 0 ) == RecordingMode.SLEEP ||
					recordTypes.get( 0 ) == RecordingMode.NAP )
				{
					summary = new SleepRecordingSummaryAdapter(
						( ABSleepRecording[] )recordings, totals );
				}
			}

			c.close();
		}

		return summary;
	}

	/**
	 * Rejects an end before the start, and any rate of 256 or more steps per second by integer
	 * division. For example, 60000 steps over 200 seconds gives 300 and fails, while over 300
	 * seconds it gives 200 and passes. When start equals end, the rate check is skipped.
	 */
	@Override
	public ABResult manuallyEnterSteps(
		int inSteps,
		int inStartTime,
		int inEndTime,
		int inGmtOffsetSeconds,
		ABLocation inLocation,
		boolean inTrainingAlgorithms,
		ABWorkoutRecording[] outWorkoutRecording)
	{
		ABResult result;

		try
		{
			if( inEndTime < inStartTime ||
				( inEndTime > inStartTime &&
				  ( inSteps / ( inEndTime  - inStartTime ) ) >= 256 ) )
			{
				result = ABResult.PARAM_ERR;
			}
			else
			{
				// A missing location becomes an empty GeoPoint.
				GeoPoint geoPoint;
				if( inLocation != null )
				{
					geoPoint = SyncUtils.toInternalLocation( inLocation );
				}
				else
				{
					geoPoint = new GeoPoint();
				}
				TimelineManager timeKeeper = new TimelineManager( database );
				ActivityWriter writer
					= new ActivityWriter( timeKeeper, database );
				// Walking data is written first. With inTrainingAlgorithms set, a stopwatch
				// recording over the same span is also written and, when outWorkoutRecording is
				// given, wrapped into its first slot. A CodedException from either call is turned
				// into an ABResult by its numeric code.
				boolean ok = writer.recordWalking(
					inStartTime, inGmtOffsetSeconds, inEndTime,
					geoPoint, inSteps );
				if( !ok )
				{
					result = ABResult.DB_ERROR;
					return result;
				}

				if( inTrainingAlgorithms )
				{
					Recording rec = writer.recordStopWatch(
						inStartTime, inGmtOffsetSeconds, inEndTime,
						geoPoint, inSteps );
					if( outWorkoutRecording != null )
					{
						outWorkoutRecording[ 0 ]
							= ( ABWorkoutRecording )RecordingAdapter.create( rec, this );
					}
				}
				result = ABResult.OK;
			}
		}
		catch( CodedException e )
		{
			result = ABResult.fromValue( e.error.getCode() );
		}

		return result;
	}

	/**
	 * An end before the start is raised as a CodedException with PARAM_ERR, so it takes the same
	 * mapping path as writer failures. The single offset is used for both the start and the end.
	 */
	@Override
	public ABResult manuallyEnterSleep(
		int inStartTime,
		int inEndTime,
		int inOffestSeconds,
		ABLocation inLocation,
		ABSleepRecording[] outSleepRecord )
	{
		ABResult result;

		try
		{
			if( inEndTime < inStartTime )
			{
				throw new	CodedException( ErrorCode.PARAM_ERR );
			}

			GeoPoint geoPoint;
			if( inLocation != null )
			{
				geoPoint = SyncUtils.toInternalLocation( inLocation );
			}
			else
			{
				geoPoint = new GeoPoint();
			}
			TimelineManager timeKeeper = new TimelineManager( database );
			ActivityWriter writer
				= new ActivityWriter( timeKeeper, database );
			SleepRecording sr = writer.recordSleep(
				inStartTime, inOffestSeconds, inEndTime, inOffestSeconds,
				geoPoint );
			if( outSleepRecord != null )
			{
				ABRecording rec = RecordingAdapter.create( sr, this );
				outSleepRecord[ 0 ] = ( ABSleepRecording )rec;
			}

			result = ABResult.OK;
		}
		catch( CodedException e )
		{
			result = ABResult.fromValue( e.error.getCode() );
		}

		return result;
	}

	/**
	 * Passes the four values and the byte array straight to saveHardwarePersonality, with no
	 * checks.
	 */
	@Override
	public void setHardwarePersonality(
			int value0,
			int value1,
			int value2,
			int value3,
			byte[] arr )
	{
		database.saveHardwarePersonality(
				value0,
				value1,
				value2,
				value3,
				arr );
	}

	/**
	 * includeWorkout writes the activity CSV, includeDaily the timed CSV and
	 * includeActivityDetails the sleep CSV, in that order and into one output string.
	 * includeWorkoutDetails only turns details on or off. A daysWanted of -1 sets no date bounds
	 * at all.
	 */
	@Override
	public String exportCSVFile(
			boolean includeWorkout,
			boolean includeDaily,
			boolean includeActivityDetails,
			boolean includeWorkoutDetails,
			int daysWanted)
	{
		CsvExporter exporter = new CsvExporter(database);
		exporter.useDefaultMode();

		if (includeWorkoutDetails == true)
			exporter.enableDetails();
		else
			exporter.disableDetails();

		// If we're doing a specific range, determine appropriate date range
		if( daysWanted != -1 )
		{
			// With no sleep record found below, the range runs from now minus daysWanted days up
			// to now.
			exporter.setEndOfDay( Calendar.getInstance() );

			// Adjust start date
			Calendar calendar = Calendar.getInstance();
			calendar.add( Calendar.DAY_OF_YEAR, -daysWanted );
			exporter.setStartOfDay(calendar);


			// Align the range with the most recent sleep record
			DayRecordingQuery query = DayRecordingQuery.create( database );
			int[] outDate = new int[ 3 ];
			ErrorCode error = query.queryEnd(
				ZoneKind.BLT, TriState.YES, outDate );
			// With a latest sleep day D (band-local, naps included), the end becomes D at 23:59:59
			// plus one day, and the monitor start is D at midnight minus daysWanted-1 days. With
			// daysWanted 7 that covers D-6 at 00:00 through D+1 at 23:59:59. setStartOfDay keeps
			// its earlier value based on now.
			if( error == ErrorCode.NOERR )
			{
				calendar = new GregorianCalendar(
					outDate[ 0 ], outDate[ 1 ] - 1, outDate[ 2 ], 23, 59, 59 );

				// Move forward one day so that all of the last day is
				// included, and make that the end of the range
				calendar.add( Calendar.DAY_OF_YEAR, 1 );
				exporter.setEndOfDay( calendar );

				// Subtract one from daysWanted because we want to include a
				// range of EXACTLY daysWanted days
				calendar = new GregorianCalendar(
					outDate[ 0 ], outDate[ 1 ] - 1, outDate[ 2 ], 0, 0, 0 );
				calendar.add( Calendar.DAY_OF_YEAR, -daysWanted + 1 );
				exporter.setMonitorStart(calendar);
			}
		}

		if( includeWorkout )
		{
			exporter.writeActivityCsv();
		}
		if( includeDaily )
		{
			exporter.writeTimedCsv();
		}
		if( includeActivityDetails )
		{
			exporter.writeSleepCsv();
		}

		exporter.isValid();
		String result = exporter.getOutput();
		return result;
	}


	@Override
	public ABResult setHeartRateForStartOfRecording(
		ABHeartRate heartRate, long inRecordID )
	{
		ABResult result = setHeartRate( heartRate, inRecordID, true );
		return result;
	}

	@Override
	public ABResult setHeartRateForEndOfRecording(
		ABHeartRate heartRate, long inRecordID)
	{
		ABResult result = setHeartRate( heartRate, inRecordID, false );
		return result;
	}

	/**
	 * Rejects record id 0 and a null rate. The USER generator's unique record counter is raised by
	 * one in memory, and the new value tags the slot stored on the recording. The recording and
	 * the generator are then saved in one transaction. Only when both saves return non-zero is the
	 * transaction marked successful and the stored slot copied back into heartRate. endTransaction
	 * runs on every path once the transaction has begun.
	 */
	private ABResult setHeartRate(
		ABHeartRate heartRate,
		long inRecordID,
		boolean inStartOfRecording )
	{
		ABResult result;

		if( inRecordID == 0 || heartRate == null )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			RecordingDao dao = database.getRecordingDao();
			Recording record = dao.findRecordingById( inRecordID );
			if( record == null || !record.hasType() )
			{
				result = ABResult.NOT_FOUND;
			}
			else
			{
				GeneratorRepository generatorDao
					= database.getGeneratorRepository();
				Generator userGen
					= generatorDao.findByType( GeneratorType.USER );
				if( userGen == null || !userGen.isDefined() )
				{
					result = ABResult.DB_ERROR;
				}
				else
				{
					userGen.setLastUniqueRecordId(
						userGen.getLastUniqueRecordId() + 1 );
					HeartRateSlot hrs = toHeartSlot(
						heartRate,
						userGen.getLocation(),
						userGen.getId(),
						userGen.getLastUniqueRecordId() );
					record.setHeartRate( hrs, inStartOfRecording );
					database.beginTransaction();

					long count = dao.saveRecording( record );
					if( count == 0 )
					{
						result = ABResult.DB_ERROR;
					}
					else
					{
						count = generatorDao.save( userGen );
						if( count == 0 )
						{
							result = ABResult.DB_ERROR;
						}
						else
						{
							database.setTransactionSuccessful();
							result = ABResult.OK;
							copyHeartRate(
								heartRate,
								record.getHeartRate( inStartOfRecording ) );
						}
					}
					database.endTransaction();
				}
			}
		}
		return result;
	}

	/**
	 * Sensor and wear location are fixed to PULSOCS and FINGER for every slot built here.
	 */
	private HeartRateSlot toHeartSlot(
		ABHeartRate rate,
		GeoPoint location,
		long generatorId,
		long uniqueId )
	{
		HeartRateSlot slot = new HeartRateSlot(
			rate.dbid,
			rate.timestamp,
			rate.offset,
			rate.value,
			generatorId,
			uniqueId,
			location,
			SensorType.PULSOCS,
			WearLocation.FINGER );
		return slot;
	}

	/**
	 * Writes the slot's row id, bpm, timestamp and offset back into the caller's object. The
	 * timestamp is narrowed from long to int by a cast.
	 */
	private void copyHeartRate( ABHeartRate rate, HeartRateSlot slot )
	{
		rate.dbid = slot.getRowId();
		rate.value = slot.getBpm();
		rate.timestamp = ( int)slot.getTimestamp();
		rate.offset = slot.getGmtOffsetSecs();
	}

	/**
	 * Same field mapping as copyHeartRate, but into a new ABHeartRate.
	 */
	private ABHeartRate toHeartRate( HeartRateSlot slot )
	{
		ABHeartRate rate = new ABHeartRate();
		rate.dbid = slot.getRowId();
		rate.value = slot.getBpm();
		rate.timestamp = ( int )slot.getTimestamp();
		rate.offset = slot.getGmtOffsetSecs();
		return rate;
	}

	/**
	 * UTC and BAND_LOCAL use the 86400-second day that starts at the date's epoch seconds.
	 * BAND_LOCAL also records the band offsets at the first and last second, and asks the query
	 * for local times. HOST_LOCAL shifts both ends back by the host offset, so an offset of 3600
	 * gives start-3600 to start+82800. Any other mode returns null.
	 */
	@Override
	public ABHeartRateSummary heartRateSummaryForYearMonthDay(
		int inYear,
		int inMonth,
		int inMonthDay,
		ABTimeMode inMode )
	{
		ABHeartRateSummary summary = new ABHeartRateSummary();
		int startTime = TimeUtil.dateToEpochSeconds(
			inYear, inMonth, inMonthDay );
		int endTime;
		boolean local = false;
		if( inMode == ABTimeMode.UTC || inMode == ABTimeMode.BAND_LOCAL )
		{
			endTime = startTime + 86400;
			if( inMode == ABTimeMode.BAND_LOCAL )
			{
				summary.offsetStart = database.getBandOffset( startTime );
				int endOffset = database.getBandOffset( endTime - 1 );
				summary.offsetEnd = endOffset;
				local = true;
			}
		}
		else if( inMode == ABTimeMode.HOST_LOCAL )
		{
			int hostOffset = TimeUtil.offsetSeconds();
			summary.offsetStart = hostOffset;
			summary.offsetEnd = hostOffset;
			endTime = startTime - hostOffset;
			startTime -= hostOffset;
			endTime += 86400;
		}
		else
		{
			return null;
		}

		summary.startDateGMT = startTime;
		// endDateGMT is inclusive, one second before the exclusive query end.
		summary.endDateGMT = endTime - 1;

		ArrayList<SlotType> types = new ArrayList<SlotType>( 1 );
		types.add( SlotType.HEART_RATE );
		SlotCursor cursor = database.getSessionDao().queryRangeOrdered(
			types, startTime, endTime, local );
		int rows = cursor.getCount();
		summary.heartRateObjectArray = new ABHeartRate[ rows ];

		if( rows > 0 )
		{
			// minBPM starts at Integer.MAX_VALUE only when rows exist, so an empty day keeps the
			// summary's initial minimum.
			summary.minBPM = Integer.MAX_VALUE;
		}

		int bpmSum = 0;
		int validCount = 0;
		int index = 0;
		while( cursor.moveToNext() )
		{
			HeartRateSlot slot = cursor.getHeartRate();
			if( slot != null && slot.hasSlotType() )
			{
				int bpm = slot.getBpm();
				bpmSum += bpm;
				if( bpm < summary.minBPM )
				{
					summary.minBPM = bpm;
				}
				if( bpm > summary.maxBPM )
				{
					summary.maxBPM = bpm;
				}

				ABHeartRate hrRecord = toHeartRate( slot );
				summary.heartRateObjectArray[ index ] = hrRecord;
				validCount++;
			}
			// index advances even past skipped slots, so those positions stay null and the array
			// keeps the cursor's row order.
			index++;
		}
		cursor.close();

		// An integer average over valid slots only: 60 and 61 bpm give 121/2 = 60.
		summary.avgBPM = ( validCount > 0 ) ? ( bpmSum / validCount ) : 0;

		return summary;
	}


	/**
	 * Passes 0 for both the start and end bounds.
	 */
	@Override
	public ABHeartRate[] getUserHeartRateEntries()
	{
		ABHeartRate[] records
			= getUserHeartRateEntriesFromDateToDate( 0, 0 );
		return records;
	}

	/**
	 * Returns null when the USER generator is missing or undefined. Otherwise it lists that
	 * generator's heart-rate slots in the range, leaving null where a row has no heart rate.
	 */
	@Override
	public ABHeartRate[] getUserHeartRateEntriesFromDateToDate(
		int startTime, int endTime )
	{
		ABHeartRate[] hearts = null;
		GeneratorRepository generatorDao = database.getGeneratorRepository();
		Generator userGen = generatorDao.findByType( GeneratorType.USER );
		if( userGen == null || !userGen.isDefined() )
		{
			return hearts;
		}

		ArrayList<SlotType> types = new ArrayList<SlotType>( 1 );
		types.add( SlotType.HEART_RATE );
		SlotCursor cursor = database.getSessionDao().queryRangeByGenerator(
			types, startTime, endTime, false, true, userGen.getId() );
		hearts = new ABHeartRate[ cursor.getCount() ];
		int index = 0;
		while( cursor.moveToNext() )
		{
			HeartRateSlot rate = cursor.getHeartRate();
			if( rate != null )
			{
				hearts[ index ] = toHeartRate( rate );
			}
			index++;
		}
		cursor.close();
		return hearts;
	}


	/**
	 * The new slot is tagged with the counter's next value, the last id plus one. The counter is
	 * raised only after the slot saves, inside the same transaction as the generator save. The
	 * result stays DB_ERROR unless both saves succeed; the slot's values are copied back into
	 * inMeasurement after the slot save succeeds.
	 */
	@Override
	public ABResult saveUserHeartRateMeasurement(
		ABHeartRate inMeasurement, ABLocation inLocation )
	{
		ABResult result = ABResult.PARAM_ERR;
		if( inMeasurement == null )
		{
			return result;
		}

		result = ABResult.DB_ERROR;
		GeoPoint geoPoint;
		if( inLocation != null )
		{
			geoPoint = SyncUtils.toInternalLocation( inLocation );
		}
		else
		{
			geoPoint = new GeoPoint();
		}

		GeneratorRepository generatorDao = database.getGeneratorRepository();
		Generator userGen = generatorDao.findByType( GeneratorType.USER );
		if( userGen == null || !userGen.isDefined() )
		{
			return ABResult.DB_ERROR;
		}

		long lastRecordId = userGen.getLastUniqueRecordId();
		HeartRateSlot slot = toHeartSlot(
			inMeasurement,
			geoPoint,
			userGen.getId(),
			lastRecordId + 1 );
		if( slot != null && slot.hasSlotType() )
		{
			database.beginTransaction();
			long id = database.getSessionDao().saveSlot( slot );
			if( id != 0 )
			{
				copyHeartRate( inMeasurement, slot );
				userGen.setLastUniqueRecordId( userGen.getLastUniqueRecordId() + 1 );
				id = generatorDao.save( userGen  );
				if( id > 0 )
				{
					database.setTransactionSuccessful();
					result = ABResult.OK;
				}
			}
			database.endTransaction();
			return result;
		}
		else
		{
			return ABResult.DB_ERROR;
		}
	}

	/**
	 * Uses the current time and the host's GMT offset.
	 */
	@Override
	public ABHeartRate heartRateWithValue(int inValue)
	{
		int timestamp = ( int )TimeUtil.nowSeconds();
		int gmtOffset = TimeUtil.offsetSeconds();
		ABHeartRate rate = heartRateWithValue(
			inValue, timestamp, gmtOffset );
		return rate;
	}

	/**
	 * Builds a detached ABHeartRate through a slot with row id 0; nothing is stored.
	 */
	@Override
	public ABHeartRate heartRateWithValue(
		int inValue, int inTimestamp, int inGmtOffsetSeconds)
	{
		HeartRateSlot slot = new HeartRateSlot(
			0L, inTimestamp, inGmtOffsetSeconds, inValue );
		ABHeartRate rate = toHeartRate( slot );
		return rate;
	}

	/**
	 * The slot is rebuilt from the measurement with no location and zero generator and unique ids,
	 * so only the measurement's own fields reach deleteSlot. On success the slot's fields are
	 * copied back.
	 */
	@Override
	public ABResult deleteUserHeartRateMeasurement(ABHeartRate inMeasurement)
	{
		ABResult result;
		if( inMeasurement == null )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			HeartRateSlot slot = toHeartSlot(
				inMeasurement, null, 0L, 0L );
			boolean ok = database.getSessionDao().deleteSlot( slot );
			if( ok )
			{
				copyHeartRate( inMeasurement, slot );
				result = ABResult.OK;
			}
			else
			{
				result = ABResult.DB_ERROR;
			}
		}
		return result;
	}

	/**
	 * Same window rules as the heart-rate summary, applied to WEIGHT slots. The average here is a
	 * double division, so 70.0 and 71.0 kg give 70.5.
	 */
	@Override
	public ABWeightSummary weightSummaryForYearMonthDay(
		int inYear, int inMonth, int inMonthDay, ABTimeMode inMode )
	{
		ABWeightSummary summary = new ABWeightSummary();
		int startTime = TimeUtil.dateToEpochSeconds(
			inYear, inMonth, inMonthDay );
		int endTime;
		boolean local = false;
		if( inMode == ABTimeMode.UTC || inMode == ABTimeMode.BAND_LOCAL )
		{
			endTime = startTime + 86400;
			if( inMode == ABTimeMode.BAND_LOCAL )
			{
				local = true;
				summary.offsetStart = database.getBandOffset( startTime );
				summary.offsetEnd = database.getBandOffset( endTime - 1);
			}
		}
		else if( inMode == ABTimeMode.HOST_LOCAL )
		{
			int hostOffset = TimeUtil.offsetSeconds();
			summary.offsetStart = hostOffset;
			summary.offsetEnd = hostOffset;
			endTime = startTime - hostOffset;
			startTime -= hostOffset;
			endTime += 86400;
		}
		else
		{
			return null;
		}

		summary.startDateGMT = startTime;
		summary.endDateGMT = endTime - 1;

		ArrayList<SlotType> types = new ArrayList<SlotType>( 1 );
		types.add( SlotType.WEIGHT );
		SlotCursor cursor = database.getSessionDao().queryRangeOrdered(
			types, startTime, endTime, local );
		int rows = cursor.getCount();
		summary.weightObjectArray = new ABWeight[ rows ];

		if( rows > 0 )
		{
			// As with heart rate, Double.MAX_VALUE seeds the minimum only when rows exist, and
			// null entries mark skipped rows.
			summary.minWeight = Double.MAX_VALUE;
		}

		double weightSum = 0;
		int index = 0;
		int validCount = 0;
		while( cursor.moveToNext() )
		{
			WeightSlot slot = cursor.getWeight();
			if( slot != null && slot.hasSlotType() )
			{
				double weight = slot.getWeightKg();
				weightSum += weight;
				if( weight < summary.minWeight )
				{
					summary.minWeight = weight;
				}
				if( weight > summary.maxWeight )
				{
					summary.maxWeight = weight;
				}

				ABWeight hrRecord = toWeight( slot );
				summary.weightObjectArray[ index ] = hrRecord;
				validCount++;
			}
			index++;
		}
		cursor.close();

		summary.avgWeight = ( validCount > 0 ) ? ( weightSum / validCount ) : 0;

		return summary;
	}

	/**
	 * Passes 0 for both the start and end bounds.
	 */
	@Override
	public ABWeight[] getUserWeightEntries()
	{
		ABWeight[] records
			= getUserWeightEntriesFromDateToDate( 0, 0 );
		return records;
	}

	/**
	 * Returns null when the USER generator is missing or undefined. Otherwise it lists that
	 * generator's weight slots in the range, leaving null where a row has no weight.
	 */
	@Override
	public ABWeight[] getUserWeightEntriesFromDateToDate(
		int startTime, int endTime )
	{
		ABWeight[] weights = null;
		GeneratorRepository generatorDao = database.getGeneratorRepository();
		Generator userGen = generatorDao.findByType( GeneratorType.USER );
		if( userGen == null || !userGen.isDefined() )
		{
			return weights;
		}

		ArrayList<SlotType> types = new ArrayList<SlotType>( 1 );
		types.add( SlotType.WEIGHT );
		SlotCursor cursor = database.getSessionDao().queryRangeByGenerator(
			types, startTime, endTime, false, true, userGen.getId() );
		weights = new ABWeight[ cursor.getCount() ];
		int index = 0;
		while( cursor.moveToNext() )
		{
			WeightSlot slot = cursor.getWeight();
			if( slot != null )
			{
				weights[ index ] = toWeight( slot );
			}
			index++;
		}
		cursor.close();
		return weights;
	}

	/**
	 * Same counter and transaction pattern as saveUserHeartRateMeasurement, applied to a weight
	 * slot.
	 */
	@Override
	public ABResult saveUserWeightMeasurement(
		ABWeight inMeasurement, ABLocation inLocation )
	{
		ABResult result = ABResult.PARAM_ERR;
		if( inMeasurement == null )
		{
			return result;
		}

		result = ABResult.DB_ERROR;
		GeoPoint geoPoint;
		if( inLocation != null )
		{
			geoPoint = SyncUtils.toInternalLocation( inLocation );
		}
		else
		{
			geoPoint = new GeoPoint();
		}

		GeneratorRepository generatorDao = database.getGeneratorRepository();
		Generator userGen = generatorDao.findByType( GeneratorType.USER );
		if( userGen == null || !userGen.isDefined() )
		{
			return ABResult.DB_ERROR;
		}

		long lastRecordId = userGen.getLastUniqueRecordId();
		WeightSlot slot = toWeightSlot(
			inMeasurement,
			geoPoint,
			userGen.getId(),
			lastRecordId + 1 );
		if( slot != null && slot.hasSlotType() )
		{
			database.beginTransaction();
			long id = database.getSessionDao().saveSlot( slot );
			if( id != 0 )
			{
				copyWeight( inMeasurement, slot );
				userGen.setLastUniqueRecordId(
					userGen.getLastUniqueRecordId() + 1 );
				id = generatorDao.save( userGen  );
				if( id > 0 )
				{
					database.setTransactionSuccessful();
					result = ABResult.OK;
				}
			}
			database.endTransaction();
			return result;
		}
		else
		{
			return ABResult.DB_ERROR;
		}
	}

	/**
	 * Uses the current time and the host's GMT offset.
	 */
	@Override
	public ABWeight weightWithValue( double inValue )
	{
		int timestamp = ( int )TimeUtil.nowSeconds();
		int gmtOffset = TimeUtil.offsetSeconds();
		ABWeight rate = weightWithValue( inValue, timestamp, gmtOffset );
		return rate;
	}

	/**
	 * Builds a detached ABWeight through a slot with row id 0; nothing is stored.
	 */
	@Override
	public ABWeight weightWithValue(
		double inValue, int inTimestamp, int inGmtOffsetSeconds )
	{
		WeightSlot slot = new WeightSlot(
			0L, inTimestamp, inGmtOffsetSeconds, inValue );
		ABWeight rate = toWeight( slot );
		return rate;
	}

	/**
	 * Same rebuild-and-delete flow as deleteUserHeartRateMeasurement, applied to a weight slot.
	 */
	@Override
	public ABResult deleteUserWeightMeasurement( ABWeight inMeasurement)
	{
		ABResult result;
		if( inMeasurement == null )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			WeightSlot slot = toWeightSlot( inMeasurement, null, 0L, 0L );
			boolean ok = database.getSessionDao().deleteSlot( slot );
			if( ok )
			{
				copyWeight( inMeasurement, slot );
				result = ABResult.OK;
			}
			else
			{
				result = ABResult.DB_ERROR;
			}
		}
		return result;
	}

	/**
	 * Passes 0.0 as the pound value; only weightKg comes from the input.
	 */
	private WeightSlot toWeightSlot(
		ABWeight weight,
		GeoPoint location,
		long generatorId,
		long uniqueId )
	{
		double lbs = 0.0;
		WeightSlot slot = new WeightSlot(
			weight.dbid,
			weight.timestamp,
			weight.offset,
			weight.weightKg,
			lbs,
			generatorId,
			uniqueId,
			location );
		return slot;
	}

	/**
	 * Copies the slot's row id, kilograms, timestamp and offset back into the caller's object,
	 * narrowing the timestamp to int.
	 */
	private void copyWeight( ABWeight weight, WeightSlot slot )
	{
		weight.dbid = slot.getRowId();
		weight.weightKg = slot.getWeightKg();
		weight.timestamp = ( int)slot.getTimestamp();
		weight.offset = slot.getGmtOffsetSecs();
	}

	/**
	 * Same field mapping as copyWeight, but into a new ABWeight.
	 */
	private ABWeight toWeight( WeightSlot slot )
	{
		ABWeight weight = new ABWeight();
		weight.dbid = slot.getRowId();
		weight.weightKg = slot.getWeightKg();
		weight.timestamp = ( int )slot.getTimestamp();
		weight.offset = slot.getGmtOffsetSecs();
		return weight;
	}

	//
	// Rollups
	//

	@Override
	public ABResult rollupSleepFromStartDateToEndDateExclusive(
		ABDate inStartDate,
		ABDate inEndDate,
		ABNapInclusionType inNapInclusionType,
		ABSleepRollup outRollup )
	{
		// Needs a non-null outRollup and a start strictly before the end; the end day is excluded.
		// The joda LocalDate values are built before that check, so an impossible month or day
		// throws IllegalFieldValueException instead of giving PARAM_ERR. The filter fills a
		// scratch rollup, and its fields are copied into outRollup only on success.
		ABResult result;

		LocalDate startDate = new LocalDate(
			inStartDate.year, inStartDate.month, inStartDate.day );
		LocalDate endDate = new LocalDate(
			inEndDate.year, inEndDate.month, inEndDate.day );

		if( outRollup == null || inStartDate.compareTo( inEndDate ) >= 0 )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			ABSleepRollup rule = new ABSleepRollup();
			TimelineManager timeKeeper = new TimelineManager( database );
			TriState nap = toTriState( inNapInclusionType );
			boolean ok = timeKeeper.applyRangeFilter(
				startDate, endDate, nap, rule );
			if( !ok )
			{
				result = ABResult.DB_ERROR;
			}
			else
			{
				outRollup.daysWithData = rule.daysWithData;
				outRollup.earliestDataGmt = rule.earliestDataGmt;
				outRollup.mostRecentDataGmt = rule.mostRecentDataGmt;
				outRollup.timeToSleepAvg = rule.timeToSleepAvg;
				outRollup.timeToSleepMin = rule.timeToSleepMin;
				outRollup.timeToSleepMax = rule.timeToSleepMax;
				outRollup.lightAvg = rule.lightAvg;
				outRollup.lightTotal = rule.lightTotal;
				outRollup.deepAvg = rule.deepAvg;
				outRollup.deepTotal = rule.deepTotal;
				outRollup.awakeAvg = rule.awakeAvg;
				outRollup.awakeTotal = rule.awakeTotal;
				outRollup.inBedAvg = rule.inBedAvg;
				outRollup.inBedMin = rule.inBedMin;
				outRollup.inBedMax = rule.inBedMax;
				outRollup.inBedTotal = rule.inBedTotal;
				outRollup.sleepAvg = rule.sleepAvg;
				outRollup.sleepMin = rule.sleepMin;
				outRollup.sleepMax = rule.sleepMax;
				outRollup.sleepTotal = rule.sleepTotal;

				result = ABResult.OK;
			}
		}
		return result;
	}

	@Override
	public ABResult rollupActivityFromStartDateToEndDateExclusive(
		ABDate inStartDate,
		ABDate inEndDate,
		ABActivityRollup outRollup)
	{
		// Same argument rules and LocalDate building as the sleep rollup. Success or failure comes
		// only from applyRangeQuery's boolean.
		ABResult result;

		LocalDate startDate = new LocalDate(
			inStartDate.year, inStartDate.month, inStartDate.day );
		LocalDate endDate = new LocalDate(
			inEndDate.year, inEndDate.month, inEndDate.day );

		if( outRollup == null || inStartDate.compareTo( inEndDate ) >= 0 )
		{
			result = ABResult.PARAM_ERR;
		}
		else
		{
			TimelineManager timeKeeper = new TimelineManager( database );
			// The manager fills the rollup directly.
			boolean ok = timeKeeper.applyRangeQuery(
				startDate, endDate, outRollup );
			if( !ok )
			{
				result = ABResult.DB_ERROR;
			}
			else
			{
				result = ABResult.OK;
			}
		}

		return result;
	}

	/**
	 * Wraps the current SleepDatabase in a new adapter on each call.
	 */
	@Override
	public ABExportedData getDataExport()
	{
		ABExportedData dataExport
			= new ExportedDataAdapter( this.database );
		return dataExport;
	}

	/**
	 * Returns INTERNAL_ERROR whenever the file already exists or arg is false.
	 */
	private static ABResult prepareSampleData( String path, boolean arg )
	{
		ABResult result = ABResult.OK;
		if( !fileExists( path ) && arg )
		{
			throw new Error( "TODO: PORT ME (sample data)" );
		}
		else
		{
			result = ABResult.INTERNAL_ERROR;
		}
		return result;
	}

	/**
	 * Returns OK on every call.
	 */
	private ABResult checkWorkouts()
	{
		return ABResult.OK;
	}

	private ABResult checkDevices()
	{
		return ABResult.OK;
	}

	/**
	 * YES gives SLEEP then NAP, NO gives SLEEP alone, and every other value, ONLY included, gives
	 * NAP alone.
	 */
	private ArrayList<RecordingMode> recordTypesFor(
			ABNapInclusionType inNapInclusionType )
	{
		ArrayList<RecordingMode> recordTypes
			= new ArrayList<RecordingMode>( 2 );
		if( inNapInclusionType == ABNapInclusionType.YES )
		{
			recordTypes.add( RecordingMode.SLEEP );
			recordTypes.add( RecordingMode.NAP );
		}
		else if( inNapInclusionType == ABNapInclusionType.NO )
		{
			recordTypes.add( RecordingMode.SLEEP );
		}
		else
		{
			recordTypes.add( RecordingMode.NAP );
		}
		return recordTypes;
	}

	/**
	 * Mode codes 0, 1 and 2 map to UTC, BLT and HLT; any other code yields null.
	 */
	private galmerio.ZoneKind toZoneKind( ABDefs.ABTimeMode inMode )
	{
		ZoneKind outZoneKind;
		switch( inMode.getModeCode() )
		{
			case 0:
				outZoneKind = ZoneKind.UTC;
				break;

			case 1:
				outZoneKind = ZoneKind.BLT;
				break;

			case 2:
				outZoneKind = ZoneKind.HLT;
				break;

			default:
				outZoneKind = null;
				break;
		}

		return outZoneKind;
	}

	/**
	 * Nap codes 0, 1 and 2 map to NO, YES and ONLY; other codes give null.
	 */
	private TriState toTriState(  ABNapInclusionType inNapInclusionType )
	{
		TriState outTriState;
		switch( inNapInclusionType.getNapInclusionCode() )
		{
			case 0:
				outTriState = TriState.NO;
				break;

			case 1:
				outTriState = TriState.YES;
				break;

			case 2:
				outTriState = TriState.ONLY;
				break;

			default:
				outTriState = null;
				break;
		}

		return outTriState;
	 }

	/**
	 * BAND_RESTARTED times come from the generator repository's update times. Every other marker
	 * is turned into an EventType by its value and read from the session marker timestamps, each
	 * narrowed from long to int. Returns null without a database.
	 */
	public int[] getMarkerTimes( ABMarker marker, int inStartTime, int inEndTime, long inUserId )
	{
		int[] times;
		if( database == null )
		{
			times = null;
		}
		else if( marker == ABMarker.BAND_RESTARTED )
		{
			GeneratorRepository generatorDao = database.getGeneratorRepository();
			times = generatorDao.getUpdateTimes(
				inStartTime, inEndTime, inUserId );
		}
		else
		{
			ArrayList<EventType> types = new ArrayList<EventType>( 1 );
			types.add( EventType.fromCode( marker.value() ) );
			long[] result64 = database.getSessionDao().queryMarkerTimestamps(
					inStartTime, inEndTime, types, inUserId );
			int count = result64.length;
			times = new int[ count ];
			for( int i = 0; i < times.length; i++ )
			{
				times[ i ] = ( int )result64[ i ];
			}
		}
		return times;
	}

	/**
	 * Reads the markers of the given types from the session DAO, never sending BAND_RESTARTED
	 * itself to queryMarkers. Band restart times are merged in as well when markers is null or
	 * empty, or when it lists BAND_RESTARTED.
	 */
	public ABMarkerTime[] getMarkersTimes(
		ABMarker[] markers, int inStartTime, int inEndTime, long inUserId )
	{
		ABMarkerTime[] result = null;

		boolean needSortedEvents = markers == null || markers.length == 0;
		// types stays null when markers is null or empty, and that null is passed on to
		// queryMarkers as is.
		ArrayList<EventType> types = null;
		if( markers != null && markers.length > 0 )
		{
			types = new ArrayList<EventType>( markers.length );
			for( ABMarker marker : markers )
			{
				if( marker != ABMarker.BAND_RESTARTED )
				{
					types.add( EventType.fromCode( marker.value() ) );
				}
				else
				{
					needSortedEvents = true;
				}
			}
		}

		ArrayList<SlotMarkerDetail> markerRetvals
			= database.getSessionDao().queryMarkers(
				types, inStartTime, inEndTime, inUserId );

		int rows = markerRetvals.size();
		ABMarkerTime[] markerTimes = new ABMarkerTime[ rows ];
		for( int i = 0; i < rows; i++ )
		{
			SlotMarkerDetail detail = markerRetvals.get( i );
			ABMarkerTime mt = new ABMarkerTime(
				ABMarker.fromValue( detail.getMarkerType().getCode() ),
				( int )detail.getTimestamp() );
			markerTimes[ i ] = mt;
		}

		result = markerTimes;
		if( needSortedEvents )
		{
			// if we are using BAND_RESTARTED, then we need to add the restarts
			//  in order.
			int[] restarts = getMarkerTimes(
				ABMarker.BAND_RESTARTED, inStartTime, inEndTime, inUserId );

			ABMarkerTime[] restartEntries = new ABMarkerTime[ restarts.length ];
			int markerCount = markerTimes.length;
			int restartCount = restartEntries.length;

			for( int j = 0; j < restartCount; j++ )
			{
				restartEntries[ j ] = new ABMarkerTime(
					ABMarker.BAND_RESTARTED, restarts[ j ] );
			}
			// A two-way merge into one array, which keeps time order only when both inputs are
			// ascending. On equal timestamps the restart goes first, so markers at 10 and 20 with
			// a restart at 20 come out as 10, restart 20, marker 20.
			result = new ABMarkerTime[ markerCount + restartCount ] ;

			int i  = 0;
			int j = 0;
			int k = 0;
			while( i< markerCount && j < restartCount )
			{
				if( markerTimes[ i ].timestamp < restartEntries[ j ].timestamp )
				{
					result[ k++ ] = markerTimes[ i++ ];
				}
				else if( markerTimes[ i ].timestamp >= restartEntries[ j ].timestamp )
				{
					result[ k ++ ] = restartEntries[ j++ ];
				}
			}
			// Once either side runs out, the rest of the other side is copied as it is.
			while( i < markerCount )
			{
				result[ k ++ ] = markerTimes[ i++ ];
			}
			while( j < restartCount )
			{
				result[ k ++] = restartEntries[ j++ ];
			}
		}
		return result;
	}
}
