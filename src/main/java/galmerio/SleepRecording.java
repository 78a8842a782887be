package galmerio;

import com.telnonex.activeband.ABDefs;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * sleep recording
 */
public class SleepRecording extends Recording 
{
    
    //record members 
    private int timeToSleep;
    private int totalSecsLight;
    private int totalSecsDeep;
    private int totalSecsAwake;
    private int deepToLightTransitions;
    private int lightToDeepTransitions;
    private int sleepToAwakeTransitions;
    private int awakeToSleepTransitions;
    private WearPosition measurementSite;
    private int measurementSensitivity;
    private int measurementType;
    
    //constant database information
    private static ArrayList columns;
    private static HashMap tableJoins;
    private static ArrayList sortColumns;
    
    /**
     * default SleepRecording constructor
     */
    public SleepRecording()
    { 
        super(); 
        setType(RecordingMode.SLEEP);
        // Site and measurement settings start unset; reset() restores the same defaults.
        measurementSite = WearPosition.UNSUPPORTED;
        measurementSensitivity = 0;
        measurementType = 0;
    }
    
    /**
     * SleepRecording copy constructor
     */
    public SleepRecording(SleepRecording sRec) 
    { 
        super();
        copyFrom(sRec); 
    }
    
    /**
     * constructor created when starting new SleepRecording session
     * 
     * @param generatorId       unique id of Generator 
     * @param timeStart         start time of new Recording
     * @param loc               location at which start of new Recording occurred
     * @param timeEnd           end time of Recording
     * @param offsetEnd         offset from GMT as of end time of Recording
     * @param timeBltEnd        pseudo time of end time of recording
     * @param offsetStart       start offset passed on to Recording
     * @param flag2             true to set flag 2 on the new Recording
     */
    public SleepRecording(long generatorId, long timeStart, GeoPoint loc,
                          long timeEnd, int offsetEnd, long timeBltEnd, int offsetStart, boolean flag2)
    {
        super(generatorId, timeStart, loc, timeEnd, offsetEnd, timeBltEnd, offsetStart);
        setType(RecordingMode.SLEEP);
        
        if (flag2)
        {
        	setFlag2();
        }
        
        measurementSite = WearPosition.UNSUPPORTED;
        measurementSensitivity = 0;
        measurementType = 0;
    }
    
    public SleepRecording(long generatorId, long timeStart, GeoPoint loc,
            				long timeEnd, int offsetEnd, long timeBltEnd, int offsetStart)
    {
    	// Same as the full constructor with flag 2 left clear.
    	this(generatorId, timeStart, loc, timeEnd, offsetEnd, timeBltEnd, offsetStart, false);
    }
    
    /**
     * constructor use to recreate SleepRecording from database
     * 
     * @param cursor points to current row with records to access
     */
    public SleepRecording(Cursor cursor)
    {
        super(cursor);
        setType(RecordingMode.SLEEP);
        
        // Aliases must match those added in initProjection, so the cursor must come from a query
        // built with getColumns().
        timeToSleep = cursor.getInt(cursor.getColumnIndex("tts_RS"));
        totalSecsLight = cursor.getInt(cursor.getColumnIndex("tsl_RS"));
        totalSecsDeep = cursor.getInt(cursor.getColumnIndex("tsd_RS"));
        totalSecsAwake = cursor.getInt(cursor.getColumnIndex("tsa_RS"));
        deepToLightTransitions = cursor.getInt(cursor.getColumnIndex("td2l_RS"));
        lightToDeepTransitions = cursor.getInt(cursor.getColumnIndex("tl2d_RS"));
        sleepToAwakeTransitions = cursor.getInt(cursor.getColumnIndex("ts2a_RS"));
        awakeToSleepTransitions = cursor.getInt(cursor.getColumnIndex("ta2s_RS"));
        measurementSite = WearPosition.fromCode(cursor.getInt(cursor.getColumnIndex("msite_RS")));
        measurementSensitivity = cursor.getInt(cursor.getColumnIndex("msen_RS"));
        measurementType = cursor.getInt(cursor.getColumnIndex("mtype_RS"));
    }
    
    /**
     * loads cached array of record from sleep data associated with Recording 
     * 
     * @return  array of records with sleep data
     */
    ArrayList loadRecordList()
    {
        SlotCursor samples = getSamples();
        // null when the recording has no samples.
        return (samples != null) ? samples.getAllSleeps() : null;
    }
        
    //getters
    
    /**
     * returns time taken to get to first sleep after start of recording
     * 
     * @return time to sleep after start of recording (s)
     */
    public int getTimeToSleep() 
    { 
        return timeToSleep; 
    }
    
    /**
     * returns total secs sleeping after first sleep
     * 
     * @return time spent sleeping after first sleep (s)
     */
    public int getTotalSecsSleep() 
    { 
        // Awake time is excluded: 3600 s light plus 1800 s deep gives 5400.
        return totalSecsLight + totalSecsDeep; 
    }
    
    /**
     * returns total secs in light sleep after first sleep
     * 
     * @return time spent sleeping in light sleep after first sleep (s)
     */
    public int getTotalSecsLight() 
    { 
        return totalSecsLight; 
    }
    
    /**
     * returns total secs in deep sleep after first sleep
     * 
     * @return time spent sleeping in deep sleep after first sleep (s)
     */
    public int getTotalSecsDeep() 
    {
        return totalSecsDeep; 
    }
    
    /**
     * returns total secs awake after first sleep
     * 
     * @return  time spent sleeping awake after first sleep (s)
     */
    public int getTotalSecsAwake()
    {  
        return totalSecsAwake; 
    }
    
    /**
     * returns total number of deep to light sleep transitions after first sleep
     * 
     * @return  number of deep to light sleep transitions after first sleep
     */
    public int getDeepToLightTransitions() 
    { 
        return deepToLightTransitions; 
    }
    
    /**
     * returns total number of light to deep sleep transitions after first sleep
     * 
     * @return  number of light to deep sleep transitions after first sleep
     */
    public int getLightToDeepTransitions()
    {  
        return lightToDeepTransitions; 
    }
    
    /**
     * returns total number of transitions from sleep to awake after first sleep
     * 
     * @return  number of transitions from sleep to awake after first sleep
     */
    public int getSleepToAwakeTransitions() 
    { 
        return sleepToAwakeTransitions; 
    }
    
    /**
     * returns total number of transitions from awake to sleep after first sleep
     * 
     * @return  number of transitions from awake to sleep after first sleep
     */
    public int getAwakeToSleepTransitions() 
    { 
        return awakeToSleepTransitions; 
    }
    
    /**
     * returns position of measurement device at time of Recording
     * 
     * @return  position of measurement device at time of Recording
     */
    public WearPosition getMeasurementSite() 
    { 
        return measurementSite; 
    }
    
    /**
     * returns setting of measurement sensitivity at time of Recording
     * 
     * @return  setting of measurement sensitivity at time of Recording
     */
    public int getMeasurementSensitivity() 
    { 
        return measurementSensitivity; 
    }
    
    /**
     * returns setting of measurement type at time of Recording
     * 
     * @return  setting of measurement type at time of Recording
     */
    public int getMeasurementType() 
    { 
        return measurementType; 
    }

    //setters
    
    /**
     * sets position of measurement device at time of Recording 
     * 
     * @param measurementSite   position of measurement device at time of Recording 
     */
    public void setMeasurementSite(WearPosition measurementSite) 
    { 
        this.measurementSite = measurementSite; 
    }
    
    /**
     * sets measurement sensitivity at time of Recording
     * 
     * @param measurementSensitivity    measurement sensitivity at time of Recording 
     */
    public void setMeasurementSensitivity(int measurementSensitivity) 
    {
        this.measurementSensitivity = measurementSensitivity; 
    }
    
    /**
     * sets type of measurement at time of Recording
     * 
     * @param measurementType    type of measurement at time of Recording 
     */
    public void setMeasurementType(int measurementType) 
    { 
        this.measurementType = measurementType; 
    }
        
    /**
     * returns timestamps of alarm triggers for Recording (smart & snooze)
     * 
     * @return          time stamp array of alarm triggers for Recording
     */
    public long[] getAlarmTriggers()
    {
    	ArrayList eventTypes = new ArrayList();
		
		// Nap recordings look up nap alarm triggers instead of smart ones; snooze triggers are
		// included for both.
		if (getType() == RecordingMode.NAP)
		{
			eventTypes.add(EventType.NAP_ALARM_TRIGGER);
		}
		else
		{
			eventTypes.add(EventType.SMART_ALARM_TRIGGER);
		}
		
		eventTypes.add(EventType.SNOOZE_ALARM_TRIGGER);
                
		// When any flag is set, 0 is passed instead of this recording's generator id.
		long generatorId = (isAnyFlagSet()) ? 0L : this.generatorId;
                
        return SleepDatabase.getCurrent().getSessionDao().queryMarkerTimestamps(getTimeStart(), getTimeEnd(), eventTypes, generatorId);
            
    }

    /**
     * recalculates Recording properties after editing timeEnd
     *
     * @param db            database handler
     * @param newTimeEnd    new end time of Recording
     * @param newOffsetEnd  new offset from GMT as of end time of Recording
     * @param resetDone		true to set flag 4 on the Recording
     */
    public boolean recalculate(SleepDatabase db, long newTimeEnd, int newOffsetEnd, boolean resetDone)
    {
        boolean success = endAt(db, newTimeEnd, newOffsetEnd);
        
        if (success)
        {
        	// Flag 4 is set before the sleep data is reloaded, so it stays set even if loading
        	// fails. Nothing is changed here when endAt fails.
        	if (resetDone)
        	{
        		setFlag4();
        	}
            
        	success = loadSleepData(db);
        }
        
        return (success);
    }

    /**
     * end recording 
     */
    @Override
    public void finishIfInProgress()
    {
        if (isActive())
        {
            super.finishIfInProgress();
            
            ArrayList sleepList = loadRecordList();
            
            if ((sleepList == null) || (sleepList.size() == 0))
            {
                // With no samples the recording becomes zero-length and keeps its start offset.
                timeEnd = timeStart;
                offsetEnd = offsetStart;
            }
            else
            {
                SlotSleepDetail lastRec = (SlotSleepDetail)sleepList.get(sleepList.size() - 1);
                // One second past the last sample so that sample lies inside the recording; a last
                // sample at 5000 gives timeEnd 5001.
                timeEnd = lastRec.getTimestamp() + 1;
                offsetEnd = lastRec.getGmtOffsetSecs();
            }
            
            // limit recording duration to 20 hours
            if ((timeEnd - timeStart) > (20 * 60 * 60))
            {
                timeEnd = timeStart + (20 * 60 * 60);
            }
            
            timeBltEnd = timeEnd + offsetEnd;
            duration = (int)(timeEnd - timeStart);
            
            // Statistics are recalculated only when samples exist; otherwise the previous values
            // stay.
            if ((sleepList != null) && (sleepList.size() != 0)) 
            {
                refreshFromSession();
            }
        }
    }   
    
    /**
     * resets discovered counters, stats, etc..
     */
    @Override
    public void reset()
    {
        super.reset();
        
        timeToSleep = 0;
        totalSecsLight = 0;
        totalSecsDeep = 0;
        totalSecsAwake = 0;
        deepToLightTransitions = 0;
        lightToDeepTransitions = 0;
        sleepToAwakeTransitions = 0;
        awakeToSleepTransitions = 0;
        measurementSite = WearPosition.UNSUPPORTED;
        measurementSensitivity = 0;
        measurementType = 0;          
    }
    
    /**
     * enforces integrity of Recording
     * @return  true if the Recording is valid, else false
     */
    @Override
    public boolean isValid()
    {
    	boolean isValid = true;

        // Only active recordings are repaired and re-analysed; any other recording is reported
        // valid without checks.
        if (isActive())
        {
            Generator generator = getGenerator();
        	
        	// if timeEnd == 0 the sleep session hasn't been finished properly 
        	if (timeEnd == 0)
        	{
        	    SlotCursor samples = getSamples();
        	    
        	    // The last sample's time is used only when a generator is known; otherwise the end
        	    // falls back to the generator's last sync time, or to now without a generator.
        	    if ((samples != null) && (samples.moveToLast()) && (generator != null))
        		{        	    	
        			Slot lastSample = samples.getSlot();
        		    
        			timeEnd = lastSample.getTimestamp() + 1;
        			offsetEnd = lastSample.getGmtOffsetSecs();
        		}
        	    else
        	    {
                    if (generator != null)
        	    	{
        	    		timeEnd = generator.getLastSyncTime();
        	    	}
        	    	else
        	    	{
        	    		timeEnd = TimeUtil.nowSeconds();
        	    	}
        	    	
        	    	// Without a sample there is no end offset, so the start offset is reused.
        	    	offsetEnd = offsetStart;
        	    }
            	
        	    // The sample cursor is closed on both paths.
        	    if (samples != null)
        	    {
        	        samples.close();
        	    }
            }
            
        	// An end before the start is replaced by the current time; if that is still not after
        	// the start, the next check forces one second.
        	if (timeEnd < timeStart)
        	{
        		timeEnd = TimeUtil.nowSeconds();
        	}
        	
        	// Guarantees a duration of at least 1 s; start 1000 with end 1000 becomes end 1001.
        	if (timeEnd <= timeStart)
    		{
    			timeEnd = timeStart + 1;
    		}
            
            // limit recording duration to 20 hours
        	if ((timeEnd - timeStart) > (20 * 60 * 60))
    		{
        		timeEnd = timeStart + (20 * 60 * 60);
    		} 
        	
            // The pseudo end time is end plus GMT offset; end 1000000 with offset 3600 gives
            // 1003600. The BLT night-totals query groups on this value.
            timeBltEnd = timeEnd + offsetEnd;
            duration = (int)(timeEnd - timeStart);
            
            //recalc any statistics
            isValid = refreshFromSession();
        }    	 
        
    	return isValid;    	 
    }
    
    /**
     * to calculate real-time statistics for Recording
     */
    public boolean refreshFromSession()
    {
        return loadSleepData(SleepDatabase.getCurrent());
    }

    boolean loadSleepData(SleepDatabase db)
    {
    	boolean success = true;

        SleepStageAnalyzer.StageResult summary = SleepStageAnalyzer.analyze(db, this);

        // On failure the stored statistics are left as they were.
        if ((summary == null) || (!summary.hasEpochs()))
        {
        	success = false;
        }

        if (success)
        {
            timeToSleep = summary.onsetLatency;
            totalSecsLight = summary.lightTime;
            totalSecsDeep = summary.deepTime;
            totalSecsAwake = summary.awakeTime;
            deepToLightTransitions = summary.deepToLightCount;
            lightToDeepTransitions = summary.lightToDeepCount;
            sleepToAwakeTransitions = summary.awakeTransitions;
            awakeToSleepTransitions = summary.wakeFromSleepCount;
        }

        return success;
    }

    /**
     * returns name of table corresponding to this record
     *
     * @return          name of table corresponding to this record
     */
    @Override
    String getTypeName()
    {
        return "TRecordingSleep";
    }

    /**
     * Method for creating sub-class record
     *
     * @return content values of sub-class created record
     */
    @Override
    ContentValues buildSubtypeValues()
    {
        ContentValues values = new ContentValues();

        // These column names are the source columns aliased in initProjection; renaming one needs
        // both places changed.
        values.put("nTimeToSleep", timeToSleep);
        values.put("nTotalSecsLight", totalSecsLight);
        values.put("nTotalSecsDeep", totalSecsDeep);
        values.put("nTotalSecsAwake", totalSecsAwake);
        values.put("nTotalDeepToLightTransitions", deepToLightTransitions);
        values.put("nTotalLightToDeepTransitions", lightToDeepTransitions);
        values.put("nTotalSleepToAwakeTransitions", sleepToAwakeTransitions);
        values.put("nTotalAwakeToSleepTransitions", awakeToSleepTransitions);
        // measurementSite must not be null here, because getCode() is called on it;
        // setMeasurementSite accepts any value.
        values.put("eMeasurementSite", measurementSite.getCode());
        values.put("nMeasurementSensitivity", measurementSensitivity);
        values.put("nMeasurementType", measurementType);

        return values;
    }
    
    /**
     * Method for purging Recording of slots
     * deletes the sleep slots if flag 16 is set, else detaches them from the Recording
     * 
     * @param db    local database handler
     * @return      always true
     */
    @Override
    boolean accept(SqlDatabase db)
    {
        String [] recParam = new String[1];
        recParam[0] = String.valueOf(getId());

        if (isFlag16Set())
        {
            // TSlot rows are deleted first because this subquery finds them through
            // TSlotSleepDetail; deleting the detail rows first would leave those slots unmatched
            // and kept.
            String whereClause = "_id IN (SELECT _slotId FROM TSlotSleepDetail WHERE _recordingId=?)";
            db.delete("TSlot", whereClause, recParam);
            
            db.delete("TSlotSleepDetail", "_recordingId=?", recParam);          
        }
        else
        {
            ContentValues recUpdate = new ContentValues();
            // Setting _recordingId to 0 detaches the slots but keeps them.
            recUpdate.put("_recordingId", 0);
            db.update("TSlotSleepDetail", recUpdate, "_recordingId=?", recParam);
        }
        
        // Always true; neither branch reports how many rows were affected.
        return true;
    }
    
	/************************************** QUERY ********************************************************/

    /**********************************************************************************
     * return column, join table and sort column projections
     * (ready for rawquery)
     **********************************************************************************/
    static ArrayList getColumns()
    {
        // null until initProjection() has run; the same holds for tableJoins and sortColumns.
        return columns;
    }
    
    static HashMap getTableJoins()
    {
        return tableJoins;
    }
    
    static ArrayList getSortColumns()
    {
        return sortColumns;
    }
    
    /**********************************************************************************
     * adds no clauses to query logic for sleep recordings
     * 
     * @param selections		selection list
     * @param options			query options
     **********************************************************************************/
    static void addClauses(ArrayList selections, Flags options)
    {
    }
	
    /**
	 * reads nothing from the row for sleep recordings
	 *
	 * @param cursor	cursor pointing to current row
	 */
	static void readRow(Cursor cursor, RecordingTotals totals, RecordingQuery options)
	{
	}
	
	/**********************************************************************************
     * initialise column, join table and sort column projections
     * (ready for rawquery)
     **********************************************************************************/
    static void initProjection()
    {
        // Base lists are cloned so the added sleep columns never enter Recording's own projection;
        // each call rebuilds the lists from scratch, so repeated calls add no duplicates.
        columns = (ArrayList)Recording.getProjection().clone();
        columns.add("TRecordingSleep.nTimeToSleep AS tts_RS");
        columns.add("TRecordingSleep.nTotalSecsLight AS tsl_RS");
        columns.add("TRecordingSleep.nTotalSecsDeep AS tsd_RS");
        columns.add("TRecordingSleep.nTotalSecsAwake AS tsa_RS");
        columns.add("TRecordingSleep.nTotalDeepToLightTransitions AS td2l_RS");
        columns.add("TRecordingSleep.nTotalLightToDeepTransitions AS tl2d_RS");
        columns.add("TRecordingSleep.nTotalSleepToAwakeTransitions AS ts2a_RS");
        columns.add("TRecordingSleep.nTotalAwakeToSleepTransitions AS ta2s_RS");
        columns.add("TRecordingSleep.eMeasurementSite AS msite_RS");
        columns.add("TRecordingSleep.nMeasurementSensitivity AS msen_RS");
        columns.add("TRecordingSleep.nMeasurementType AS mtype_RS");
        
        tableJoins = (HashMap)Recording.getJoinTables().clone();
        tableJoins.put("TRecordingSleep", "TRecording._id=TRecordingSleep._recordingId");
        
        // No sleep-specific sort columns; sorting uses the base aggregate columns only.
        sortColumns = (ArrayList)Recording.getAggregateColumns().clone();
    }
    
    /**
     * Synchronized because every call creates and drops the same temp table TNightTotals, so two
     * overlapping calls through this method would collide on CREATE.
     */
    static synchronized boolean queryNightTotals(SqlDatabase db, ZoneKind zone, TriState isNap, long fromTime, long toTime, ABDefs.ABSleepRollup totals)
    {
    	String sql = null;
    	boolean success = false;
    	
    	switch(zone)
    	{
	    	case HLT: //NIGHTS
	    		// Groups recordings by the local calendar day (year plus day of year) of their end
	    		// time, so each row of TNightTotals holds one day's totals.
	    		sql = "CREATE TEMP TABLE TNightTotals AS " +
		    		"SELECT strftime('%Y%j',TRecording.tTimeEnd,'unixepoch', 'localtime') as YD," +
		    		"min(TRecording.tTimeEnd) as tEarly," +
		    		"max(TRecording.tTimeEnd) as tLate," +
		    		"total(TRecording.nDurationS) nDur," +
		    		"total(TRecordingSleep.nTimeToSleep) as TTS," +
		    		"total(TRecordingSleep.nTotalSecsLight) as nLight," +
		    		"total(TRecordingSleep.nTotalSecsDeep) as nDeep," +
		    		"total(TRecordingSleep.nTotalSecsAwake) as nAwake," +
		    		"total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep " +
		    		"FROM TRecording JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId " +
		    		"WHERE TRecording.tTimeEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND bDeletePend=0 AND bRedundantForTime=0 GROUP BY YD";
	    		// HLT compares raw tTimeEnd, so both bounds are shifted by
	    		// TimeUtil.offsetSeconds(); BLT compares tTimeBLTEnd, which already holds end time
	    		// plus offset, and takes the bounds unchanged.
	    		fromTime-=TimeUtil.offsetSeconds();
	    		toTime-=TimeUtil.offsetSeconds();
    		break;
	    	case BLT: //PERIODS
	    		// No 'localtime' modifier here: tTimeBLTEnd already has the GMT offset added, so
	    		// the day is taken from it directly.
	    		sql = "CREATE TEMP TABLE TNightTotals AS " +
		    		"SELECT strftime('%Y%j',TRecording.tTimeBLTEnd,'unixepoch') as YD," +
		    		"min(TRecording.tTimeEnd) as tEarly," +
		    		"max(TRecording.tTimeEnd) as tLate," +
		    		"total(TRecording.nDurationS) nDur," +
		    		"total(TRecordingSleep.nTimeToSleep) as TTS," +
		    		"total(TRecordingSleep.nTotalSecsLight) as nLight," +
		    		"total(TRecordingSleep.nTotalSecsDeep) as nDeep," +
		    		"total(TRecordingSleep.nTotalSecsAwake) as nAwake," +
		    		"total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep " +
		    		"FROM TRecording JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId " +
		    		"WHERE TRecording.tTimeBLTEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND bDeletePend=0 AND bRedundantForTime=0 GROUP BY YD";
    		break;
    	}
    	
    	// These aggregates run over the per-day rows, so averages and min/max are per day, not per
    	// recording, and count(*) is the number of days.
    	String selects = "SELECT count(*),min(tEarly),max(tLate),avg(TTS),min(TTS),max(TTS),avg(nLight),total(nLight),avg(nDeep),total(nDeep),avg(nAwake),total(nAwake),avg(nSleep),min(nSleep),max(nSleep),total(nSleep),avg(nDur),min(nDur),max(nDur),total(nDur) FROM TNightTotals";
    	Object[] objs = new Object[4];
    	objs[0] = new Long(fromTime);
    	// BETWEEN is inclusive, so the upper bound is toTime - 1 to make the range half-open; from
    	// 0 to 86400 matches end times 0 through 86399.
    	objs[1] = new Long(toTime-1);
    	
    	// Both placeholders of "eType IN (?,?)" are always filled; repeating one code matches a
    	// single type only.
    	switch(isNap)
    	{
    		case NO:
        		objs[2] = objs[3] = new Integer(RecordingMode.SLEEP.getCode());
    			break;
    		case YES:
	    		objs[2] = new Integer(RecordingMode.SLEEP.getCode());
	    		objs[3] = new Integer(RecordingMode.NAP.getCode());
    			break;
    		case ONLY:
        		objs[2] = objs[3] = new Integer(RecordingMode.NAP.getCode());
    			break;
    	}    	
    		
    	db.execSqlWithArgs(sql, objs);
    	
    	// Every value is read with getInt, so averages are truncated to whole seconds.
    	Cursor c = db.rawQuery(selects, (String[])null);
    	if (c.moveToFirst())
    	{
    		totals.daysWithData=c.getInt(0);
    		
    		totals.earliestDataGmt=c.getInt(1);
    		totals.mostRecentDataGmt=c.getInt(2);
    		totals.timeToSleepAvg=c.getInt(3);
    		totals.timeToSleepMin=c.getInt(4);
    		totals.timeToSleepMax=c.getInt(5);
    		
    		totals.lightAvg=c.getInt(6);
    		totals.lightTotal=c.getInt(7);
    		
    		totals.deepAvg=c.getInt(8);
    		totals.deepTotal=c.getInt(9);
    		totals.awakeAvg=c.getInt(10);
    		totals.awakeTotal=c.getInt(11);
    		
    		totals.sleepAvg=c.getInt(12);
    		totals.sleepMin=c.getInt(13);
    		totals.sleepMax=c.getInt(14);
    		totals.sleepTotal=c.getInt(15);
    		
    		totals.inBedAvg=c.getInt(16);
    		totals.inBedMin=c.getInt(17);
    		totals.inBedMax=c.getInt(18);
    		totals.inBedTotal=c.getInt(19);
    		
    		success=true;
    	}
    	c.close();
    	
    	// Dropped on this path so the next call can create the table again.
    	db.execSql("DROP TABLE TNightTotals");
    	
    	return success;
    }
    
    /**
     * copy values into recording from passed source
     * 
     * @param source    source of recording values
     */
    private void copyFrom(SleepRecording source)
    {
        super.copyFrom(source);
    
        // Every subtype field is copied; a new field also needs handling in reset(),
        // buildSubtypeValues(), the Cursor constructor and initProjection().
        timeToSleep = source.timeToSleep;
        totalSecsLight = source.totalSecsLight;
        totalSecsDeep = source.totalSecsDeep;
        totalSecsAwake = source.totalSecsAwake;
        deepToLightTransitions = source.deepToLightTransitions;
        lightToDeepTransitions = source.lightToDeepTransitions;
        sleepToAwakeTransitions = source.sleepToAwakeTransitions;
        awakeToSleepTransitions = source.awakeToSleepTransitions;
        measurementSite = source.measurementSite;
        measurementSensitivity = source.measurementSensitivity;
        measurementType = source.measurementType;
    }
    
   
}
