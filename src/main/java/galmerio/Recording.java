/*
 * Holds one row of the TRecording table in memory, with its joined location and blob, and converts
 * it to and from the database. initColumnLists builds the static column aliases, join conditions
 * and aggregate columns that a query selects; the Cursor constructor reads those aliases back, and
 * buildContentValues writes the plain column names for storage. Start and end times each keep a
 * GMT time, a GMT offset and their sum, and the setters recompute the sum and the duration
 * together. Subclasses supply validity, a type name and their own subtype columns, which
 * buildValuesWithRecordingId links to the recording through _recordingId.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/** Base class for recordings stored in the TRecording table. */
public abstract class Recording
	{	
	// The id in the database
	long recordingId;
	
	/** Generator database id */
	long generatorId;
	
	// DB ids of related records
	private long locationId, blobId;
	/**
	 * Ids of the heart-rate slots at start and end; 0 means none, and the getters then skip the
	 * database lookup.
	 */
	private long heartRateStartId, heartRateEndId;
	
	// The recording type
	private RecordingMode type = RecordingMode.UNDEFINED;
	/**
	 * Drives isActive and finishIfInProgress; setTimeEnd refuses any change once this is FINISHED.
	 */
	private RecordingState state = RecordingState.UNDEFINED;
	
	private long uniqueRecId;
	long timeStart; // time relative to GMT
	int offsetStart; // offset of local time to GMT in seconds
	private long timeBltStart; // start time plus offset
	long timeEnd;
	int offsetEnd;
	long timeBltEnd; // end time plus offset
	int duration; // in seconds
	private GeoPoint location;
	private boolean deletePending;
	private String recordingName;
	private boolean redundantForTime;
	private HeartRateSlot heartRateStartSample, heartRateEndSample;
	private int autoName; // cleared when the name is set
	private byte[] blob;
	private int flags;
	
	/**
	 * Filled by initColumnLists; the three static getters return null until it has run.
	 */
	private static ArrayList projection; // list of table columns
	private static HashMap joinTables;
	private static ArrayList aggregateColumns;
	
	/**
	 * Leaves every field at its default, with type and state UNDEFINED, the same values reset
	 * restores.
	 */
	Recording()
		{
		}
	
	/** Create a new recording. */
	Recording(long generatorId, long uniqueRecId, GeoPoint loc,
			long timeStart, int offsetFromGmtSecsStart, long timeEnd, int bltOffsetEnd)
		{
		this.generatorId = generatorId;
		this.uniqueRecId = uniqueRecId;
		this.timeStart = timeStart;
		this.offsetStart = offsetFromGmtSecsStart;
		// Derived local times: start 1000 with offset 3600 gives timeBltStart 4600, and the end
		// pair is computed the same way.
		this.timeBltStart = this.timeStart + this.offsetStart;
		this.timeEnd = timeEnd;
		this.offsetEnd = bltOffsetEnd;
		this.timeBltEnd = this.timeEnd + this.offsetEnd;
		this.duration = (int) (timeEnd - timeStart);
		this.location = loc;
		}
	
	/** Create from database table */
	Recording(Cursor c)
		{
		// The _R aliases are those defined in initColumnLists, including nUnqiueRecId_R; renaming
		// an alias there means renaming it here too.
		this.recordingId = c.getLong(c.getColumnIndex("_id_R"));
		// An id of 0 leaves every other field at its default, so type stays UNDEFINED.
		if (recordingId == 0)
			{
			// invalid
			return;
			}
		this.setTypeCode(c.getInt(c.getColumnIndex("eType_R")));
		this.setStateCode(c.getInt(c.getColumnIndex("eState_R")));
		this.generatorId = c.getLong(c.getColumnIndex("_generatorId_R"));
		this.locationId = c.getLong(c.getColumnIndex("_locationId_R"));
		this.blobId = c.getLong(c.getColumnIndex("_blobId_R"));
		this.heartRateStartId = c.getLong(c.getColumnIndex("_heartRateStart_R"));
		this.heartRateEndId = c.getLong(c.getColumnIndex("_heartRateEnd_R"));
		
		this.uniqueRecId = c.getLong(c.getColumnIndex("nUnqiueRecId_R"));
		this.timeStart = c.getLong(c.getColumnIndex("tTimeStart_R"));
		this.offsetStart = c.getInt(c.getColumnIndex("nOffsetFromGmtSecsStart_R"));
		// The local times are taken as stored, not recomputed from time plus offset.
		this.timeBltStart = c.getLong(c.getColumnIndex("tTimeBltStart_R"));
		this.timeEnd = c.getLong(c.getColumnIndex("tTimeEnd_R"));
		this.offsetEnd = c.getInt(c.getColumnIndex("nOffsetFromGmtSecsEnd_R"));
		this.timeBltEnd = c.getLong(c.getColumnIndex("tTimeBltEnd_R"));
		this.duration = c.getInt(c.getColumnIndex("nDuration_R"));
		// Built from the TLocation columns brought in by the left join on _locationId.
		this.location = new GeoPoint(c.getDouble(c.getColumnIndex("nLat_R")), 
				c.getDouble(c.getColumnIndex("nLon_R")),
				c.getDouble(c.getColumnIndex("nAlt_R")),
				c.getInt(c.getColumnIndex("tLoc_R")));
		// Stored as integers; any nonzero value counts as true.
		this.deletePending = c.getInt(c.getColumnIndex("bDeletePend_R")) != 0;
		this.recordingName = c.getString(c.getColumnIndex("szRecordingName_R"));
		this.redundantForTime = c.getInt(c.getColumnIndex("bRedundantForTime_R")) == 0 ? false : true;
		this.autoName = c.getInt(c.getColumnIndex("nAutoName_R"));
		this.blob = c.getBlob(c.getColumnIndex("blob_R"));
		this.flags = c.getInt(c.getColumnIndex("nFlags_R"));
		}
	
	public boolean hasType()
		{
		return type != RecordingMode.UNDEFINED;
		}
	
	/** @return Recording type or UNDEFINED */
	public RecordingMode getType()
		{
		return type;
		}
	
	void setTypeCode(int id)
		{
		this.setType(RecordingMode.fromCode(id));
		}
	
	void setType(RecordingMode type)
		{
		this.type = type;
		}
	
	public RecordingState getState()
		{
		return this.state;
		}
	
	void setStateCode(int id)
		{
		this.setState(RecordingState.fromCode(id));		
		}
	
	public void setState(RecordingState state)
		{
		this.state = state;
		}
	
	/** Start time relative to GMT */
	public long getTimeStart()
		{
		return timeStart;
		}
	
	/** Start time plus the GMT offset */
	public long getTimeBltStart()
		{
		return timeBltStart;
		}
	
	/** Offset from GMT in seconds */
	public int getOffsetStart()
		{
		return this.offsetStart;
		}
	
	/** End time relative to GMT */
	public long getTimeEnd()
		{
		return timeEnd;
		}
	
	public void setTimeEnd(long time)
		{
		// Changing the end of a finished recording raises an AssertionError; endAt sets FINISHED
		// without this check.
		if (this.state == RecordingState.FINISHED)
			{
			throw new AssertionError();
			}
		this.timeEnd = time;
		// The end offset is copied from the start offset: start 1000, offset 3600 and new end 4600
		// give timeBltEnd 8200 and duration 3600.
		this.offsetEnd = this.offsetStart;
		this.timeBltEnd = this.timeEnd + this.offsetEnd;
		this.duration = (int) (this.timeEnd - this.timeStart);
		}
	
	/** End time plus the GMT offset */
	public long getTimeBltEnd()
		{
		return timeBltEnd;
		}
	
	/** Offset from GMT in seconds */
	public int getOffsetEnd()
		{
		return this.offsetEnd;
		}
	
	public int getDuration()
		{
		return duration;
		}
	
	public long getGeneratorId()
		{
		return generatorId;
		}
	
	public long getUniqueRecId()
		{
		return uniqueRecId;
		}
	
	public GeoPoint getLocation()
		{
		return location;
		}
	
	public boolean isDeletePending()
		{
		return this.deletePending;
		}
	
	public void markDeletePending()
		{
		this.deletePending = true;
		}
	
	public String getRecordingName()
		{
		return this.recordingName;
		}
	
	public void setRecordingName(String name)
		{
		this.recordingName = name;
		// Clearing autoName makes buildContentValues write NULL for nAutoName.
		this.autoName = 0;
		}
	
	public boolean isRedundantForTime()
		{
		return redundantForTime;
		}
	
	public void setRedundantForTime()
		{
		this.redundantForTime = true;
		}
	
	public void clearRedundantForTime()
		{
		this.redundantForTime = false;
		}
	
	/** Returns the heart rate sample at the start time. Lazy-loads from database. */
	public HeartRateSlot getHeartRateStart()
		{
		// The cached sample is returned without a lookup when it has a slot type or when no id is
		// stored; otherwise it is loaded by heartRateStartId.
		if ((heartRateStartSample != null && heartRateStartSample.hasSlotType()) || heartRateStartId == 0)
			{
			return heartRateStartSample;
			}
		Slot s = SleepDatabase.getCurrent().getSessionDao().findById(heartRateStartId);
		// Only a HEART_RATE slot replaces the cache; any other result keeps the previous value,
		// possibly null, and the lookup runs again on the next call.
		if (s != null && s.getSlotType() == SlotType.HEART_RATE)
			{
			heartRateStartSample = (HeartRateSlot) s;
			}
		return heartRateStartSample;
		}
	
	/** Returns the heart rate sample at the end time. Lazy-loads from database. */
	public HeartRateSlot getHeartRateEnd()
		{
		// Same lazy-load rules as getHeartRateStart, keyed by heartRateEndId.
		if ((heartRateEndSample != null && heartRateEndSample.hasSlotType()) || heartRateEndId == 0)
			{
			return heartRateEndSample;
			}
		Slot s = SleepDatabase.getCurrent().getSessionDao().findById(heartRateEndId);
		if (s != null && s.getSlotType() == SlotType.HEART_RATE)
			{
			heartRateEndSample = (HeartRateSlot) s;
			}
		return heartRateEndSample;
		}
	
	/** Does not lazy-load from database. May be null or invalid. */
	public HeartRateSlot getCachedHeartRateStart()
		{
		return heartRateStartSample;
		}

	/** Does not lazy-load from database. May be null or invalid. */
	public HeartRateSlot getCachedHeartRateEnd()
		{
		return heartRateEndSample;
		}
	
	/** If true, start, otherwise end. Lazy-loads from database. */
	public HeartRateSlot getHeartRate(boolean start)
		{
		return start ? getHeartRateStart() : getHeartRateEnd();
		}
	
	/** If true, start, otherwise end. Cache-only */
	public void setHeartRate(HeartRateSlot sample, boolean start)
		{
		// Only the in-memory sample changes; the stored id is set separately through
		// setHeartRateStartId or setHeartRateEndId.
		if (start)
			{
			heartRateStartSample = sample;
			}
		else
			{
			heartRateEndSample = sample;			
			}
		}
	
	/** Raw blob data of the recording */
	public byte[] getBlob()
		{
		// Returns the held array itself, so changes made by the caller affect this recording.
		return blob;
		}
	
	public void setAutoName(int code)
		{
		this.autoName = code;
		}
	
	/** Queries the samples of this recording from the current database. */
	public SlotCursor getSamples()
			{
			return querySamples(SleepDatabase.getCurrent());
			}
	
	/** Queries the samples of this recording. */
	SlotCursor querySamples(SleepDatabase db)
		{
		// Passes this recording's id as the final argument, with null, zero and false for the
		// others; the id is 0 for a recording not yet stored.
		return db.getSessionDao().queryRange(null, 0L, 0L, false, false, 0L, 0L, this.getId());
		}
	
	/** Returns the recording ID */
	public long getId()
		{
		return this.recordingId;
		}
	
	public abstract boolean isValid();
	
	/**
	 * Reads only the type column, so a caller can pick the subclass before constructing it.
	 */
	public static RecordingMode readType(Cursor c)
		{
		return RecordingMode.fromCode(c.getInt(c.getColumnIndex("eType_R")));
		}
	
	abstract String getTypeName();
	
	public void finishIfInProgress()
		{
		// Recordings that are not IN_PROGRESS, PAUSED or AUTO_PAUSED are left unchanged.
		if (this.isActive())
			{
			// The placeholder name "In Progress" becomes an empty string; any other name stays.
			if (this.recordingName != null && this.recordingName.equals("In Progress"))
				{
				this.recordingName = "";
				}
			this.setState(RecordingState.FINISHED);
			}
		}
	
	/**
	 * The static column lists are not touched.
	 */
	public void reset()
		{
		recordingId = 0;
		generatorId = 0;
		locationId = 0;
		blobId = 0;
		heartRateStartId = 0;
		heartRateEndId = 0;
		type = RecordingMode.UNDEFINED;
		state = RecordingState.UNDEFINED;
		
		uniqueRecId = 0;
		timeStart = 0;
		offsetStart = 0;
		timeBltStart = 0;
		timeEnd = 0;
		offsetEnd = 0;
		timeBltEnd = 0;
		duration = 0;
		location = null;
		deletePending = false;
		recordingName = null;
		redundantForTime = false;
		heartRateStartSample = heartRateEndSample = null;
		autoName = 0;
		blob = null;
		flags = 0;
		}
	
	boolean endAt(SleepDatabase db, long timeEnd, int offsetEnd)
		{
		if (!this.hasType())
			{
			}
		// The end is pushed out to the newest sample so that no sample falls after it; a null
		// cursor leaves the requested end as is.
		SlotCursor samples = this.querySamples(db);
		if (samples != null && samples.moveToLast())
			{
			timeEnd = Math.max(timeEnd, samples.getSlot().getTimestamp());
			}
		if (samples != null)
			{
			// Closed whether or not it had rows.
			samples.close();
			}
		// One is added so the end lies past the last sample: requested end 500 and last sample 520
		// give timeEnd 521.
		this.timeEnd = timeEnd + 1;
		this.offsetEnd = offsetEnd;
		this.timeBltEnd = this.timeEnd + this.offsetEnd;
		// When start is after the new end the method returns false; the end fields stay updated,
		// but duration, name and state do not change.
		if (timeStart > this.timeEnd)
			{
			// discard
			return false;
			}
		duration = (int) (this.timeEnd - timeStart);
		if (this.recordingName != null && this.recordingName.equals("In Progress"))
			{
			this.recordingName = "";
			}
		this.setState(RecordingState.FINISHED);
		return true;
		}
	
	public Generator getGenerator()
		{
		return getGenerator(SleepDatabase.getCurrent());
		}
	
	public Generator getGenerator(SleepDatabase db)
		{
		// Looks the generator up by generatorId in the given database rather than the current one.
		return db.getGeneratorRepository().findById(this.getGeneratorId());
		}
	
	/** Returns true if a recording is in progress or paused */
	public boolean isActive()
		{
		return this.state == RecordingState.IN_PROGRESS || this.state == RecordingState.PAUSED || this.state == RecordingState.AUTO_PAUSED;
		}
	
	public boolean isFlag1Set()
		{
		return (this.flags & 1) != 0;
		}
	
	public void setFlag1()
		{
		this.flags |= 1;
		}
	
	public boolean isFlag2Set()
		{
		return (this.flags & 2) != 0;
		}
	
	void setFlag2()
		{
		this.flags |= 2;
		}
	
	public boolean isFlag16Set()
		{
		return (this.flags & 16) != 0;
		}
	
	public void setFlag16()
		{
		this.flags |= 16;
		}
	
	/**
	 * Checks bits 1, 2 and 16 only; flags 12, which sets bits 4 and 8, gives false.
	 */
	public boolean isAnyFlagSet()
		{
		return this.isFlag2Set() || this.isFlag1Set() || this.isFlag16Set();
		}
	
	public boolean isFlag4Set()
		{
		return (this.flags & 4) != 0;
		}
	
	void setFlag4()
		{
		this.flags |= 4;
		}
	
	public boolean isFlag8Set()
		{
		return (this.flags & 8) != 0;
		}
	
	public void setFlag8()
		{
		this.flags |= 8;
		}
	
	/**
	 * Columns of the subclass's own table; buildValuesWithRecordingId adds the link to TRecording.
	 */
	abstract ContentValues buildSubtypeValues();
	
	abstract boolean accept(SqlDatabase db);
	
	public void setGeneratorId(long id)
		{
		this.generatorId = id;
		}
	
	public void setTimeStart(long time)
		{
		// Local start and duration are recomputed from the current offset and end.
		this.timeStart = time;
		this.timeBltStart = this.timeStart + this.offsetStart;
		this.duration = (int) (this.timeEnd - this.timeStart);
		}
	
	public void setOffsetStart(int offset)
		{
		// Only the local start is recomputed; offsetEnd and timeBltEnd keep their values.
		this.offsetStart = offset;
		this.timeBltStart = this.timeStart + this.offsetStart;
		}
	
	public void setUniqueRecId(long id)
		{
		this.uniqueRecId = id;
		}
	
	public void setLocation(GeoPoint loc)
		{
		this.location = loc;
		}
	
	String getTableName()
		{
		return "TRecording";
		}

	ContentValues getContentValues()
		{
		// Uses the related ids held by this object; buildContentValues lets a caller pass other
		// ids instead.
		return buildContentValues(locationId, blobId, heartRateStartId, heartRateEndId);
		}
	
	/**
	 * Keys are the plain TRecording names, such as tTimeBLTStart and nDurationS, not the _R
	 * aliases the cursor constructor reads; the row id is not included and is matched through
	 * getIdWhereClause.
	 */
	ContentValues buildContentValues(long locationId, long blobId, long heartStartId, long heartEndId)
		{
		final int trueValue = 1;
		
		ContentValues values = new ContentValues();
		values.put("_generatorId", generatorId);
		values.put("_locationId", locationId);
		values.put("_blobId", blobId);
		values.put("_heartRateStart", heartStartId);
		values.put("_heartRateEnd", heartEndId);

		// An autoName of 0 is stored as NULL.
		if (autoName == 0)
			{
			values.putNull("nAutoName");
			}
		else
			{
			values.put("nAutoName", autoName);
			}
		values.put("nUniqueRecId", uniqueRecId);
		values.put("tTimeStart", timeStart);
		values.put("nOffsetFromGmtSecsStart", offsetStart);
		values.put("tTimeBLTStart", timeBltStart);
		values.put("tTimeEnd", timeEnd);
		values.put("nOffsetFromGmtSecsEnd", offsetEnd);
		values.put("tTimeBLTEnd", timeBltEnd);
		values.put("nDurationS", duration);
		// type and state must be non-null here, since getCode is called on each.
		values.put("eType", type.getCode());
		values.put("eState", state.getCode());
		values.put("bDeletePend", deletePending ? 1 : 0);
		values.put("szRecordingName", recordingName);
		values.put("bRedundantForTime", redundantForTime ? trueValue : 0);
		values.put("nFlags", flags);
		return values;
		}
	
	String getIdWhereClause()
		{
		return "_id=?";
		}
	
	String[] getIdWhereArgs()
		{
		// Pairs with getIdWhereClause to select this recording's own row.
		return new String[] { String.valueOf(this.recordingId) };
		}
	
	final ContentValues buildValuesWithRecordingId(long id)
		{
		// The id passed in, not recordingId, becomes _recordingId.
		ContentValues values = buildSubtypeValues();
		values.put("_recordingId", id);
		return values;
		}
	
	String getRecordingIdWhereClause()
		{
		// Pairs with getRecordingIdWhereArgs to select the subtype rows that belong to this
		// recording.
		return "_recordingId=?";
		}
	
	String[] getRecordingIdWhereArgs()
		{
		return new String[] { String.valueOf(this.getId()) };
		}
	
	static ArrayList getProjection()
			{
			return projection;
			}

	static HashMap getJoinTables()
		{
			return joinTables;
			}

	static ArrayList getAggregateColumns()
			{
			return aggregateColumns;
			}
	
	/** Reads the common aggregate columns and queries the first start offset and last end offset. */
	static void readSummary(Cursor c, RecordingTotals totals, RecordingQuery query)
		{
		// Aliases come from aggregateColumns: the row count lands in recordingId, the earliest
		// start in startTime, the latest end in endTime and the longest duration in peakValue.
		totals.recordingId = c.getLong(c.getColumnIndex("count_R"));
		totals.startTime = c.getLong(c.getColumnIndex("tmin_R"));
		totals.endTime = c.getLong(c.getColumnIndex("tmax_R"));
		totals.peakValue = c.getLong(c.getColumnIndex("tdur_R"));

		// With no rows the two offset fields are left unset and no further queries run.
		if (totals.recordingId != 0)
			{
			SleepDatabase db = SleepDatabase.getCurrent();
			ArrayList query2Columns = new ArrayList();
			query2Columns.add("TRecording.nOffsetFromGmtSecsStart");
			// Reuses the caller's query object, whose columns and suffix are replaced and stay
			// replaced after return.
			query.setColumns(query2Columns);
			// The start offset of the earliest-starting recording goes to recordingKind.
			query.setSuffix("ORDER BY TRecording.tTimeStart ASC LIMIT 1");
			String query2 = query.buildSql(false);
			totals.recordingKind = db.getBackend().queryInt(query2);
			// Cleared so the list holds only the end-offset column for the second query.
			query2Columns.clear();

			query2Columns.add("TRecording.nOffsetFromGmtSecsEnd");
			query.setColumns(query2Columns);
			// The end offset of the latest-ending recording goes to eventCount.
			query.setSuffix("ORDER BY TRecording.tTimeEnd DESC LIMIT 1");
			query2 = query.buildSql(false);
			totals.eventCount = db.getBackend().queryInt(query2);
			}
		}
	
	static void initColumnLists()
		{
		// Calling this again replaces all three lists with fresh ones.
		projection = new ArrayList();
		joinTables = new HashMap();
		aggregateColumns = new ArrayList();
		
		// Recording
		projection.add("TRecording._id AS _id_R");
		// Each column gets an _R alias, the name the cursor constructor and the aggregate columns
		// refer to.
		projection.add("TRecording._generatorId AS _generatorId_R");
		projection.add("TRecording._locationId AS _locationId_R");
		projection.add("TRecording._blobId AS _blobId_R");
		projection.add("TRecording._heartRateStart AS _heartRateStart_R");
		projection.add("TRecording._heartRateEnd AS _heartRateEnd_R");
		projection.add("TRecording.nUniqueRecId AS nUnqiueRecId_R");
		projection.add("TRecording.tTimeStart AS tTimeStart_R");
		projection.add("TRecording.nOffsetFromGmtSecsStart AS nOffsetFromGmtSecsStart_R");
		projection.add("TRecording.tTimeBLTStart AS tTimeBltStart_R");
		projection.add("TRecording.tTimeEnd AS tTimeEnd_R");
		projection.add("TRecording.nOffsetFromGmtSecsEnd AS nOffsetFromGmtSecsEnd_R");
		projection.add("TRecording.tTimeBLTEnd AS tTimeBltEnd_R");
		
		projection.add("TRecording.nDurationS AS nDuration_R");
		projection.add("TRecording.eType AS eType_R");
		projection.add("TRecording.eState AS eState_R");
		projection.add("TRecording.bDeletePend AS bDeletePend_R");
		projection.add("TRecording.szRecordingName AS szRecordingName_R");
		projection.add("TRecording.bRedundantForTime AS bRedundantForTime_R");
		projection.add("TRecording.nAutoName AS nAutoName_R");
		projection.add("TRecording.nFlags AS nFlags_R");
		
		// Location
		projection.add("TLocation.nLat AS nLat_R");
		projection.add("TLocation.nLon AS nLon_R");
		projection.add("TLocation.nAlt AS nAlt_R");
		projection.add("TLocation.tTimestamp AS tLoc_R");
		
		// Blob
		projection.add("TBlob.blob AS blob_R");

		// Keyed by table name, each with its ON condition; location and blob are reached through
		// the ids stored in TRecording.
		joinTables.put("TLocation", "TRecording._locationId=TLocation._id");
		joinTables.put("TBlob", "TRecording._blobId=TBlob._id");

		// These select from the _R aliases, so they apply to an outer SELECT over a query built
		// with this projection.
		aggregateColumns.add("count(_id_R) as count_R");
		aggregateColumns.add("min(tTimeStart_R) as tmin_R");
		aggregateColumns.add("max(tTimeEnd_R) as tmax_R");
		aggregateColumns.add("max(nDuration_R) as tdur_R");
		}
	
	/**
	 * Sets only the id; a sample already cached by setHeartRate is not cleared.
	 */
	void setHeartRateStartId(long id)
		{
		this.heartRateStartId = id;
		}
	
	void setHeartRateEndId(long id)
		{
		this.heartRateEndId = id;
		}
	
	void setBlobId(long id)
		{
		this.blobId = id;
		}
	
	void setLocationId(long id)
		{
		this.locationId = id;
		}
	
	void copyFrom(Recording other)
		{
		// Copies every field; location, blob and cached heart-rate samples are shared by
		// reference, not duplicated.
		this.recordingId = other.recordingId;
		this.generatorId = other.generatorId;
		this.locationId = other.locationId;
		this.blobId = other.blobId;
		this.heartRateStartId = other.heartRateStartId;
		this.heartRateEndId = other.heartRateEndId;
		this.type = other.type;
		this.state = other.state;
		this.uniqueRecId = other.uniqueRecId;
		this.timeStart = other.timeStart;
		this.offsetStart = other.offsetStart;
		this.timeBltStart = other.timeBltStart;
		this.timeEnd = other.timeEnd;
		this.offsetEnd = other.offsetEnd;
		this.timeBltEnd = other.timeBltEnd;
		this.duration = other.duration;
		this.location = other.location;
		this.deletePending = other.deletePending;
		this.recordingName = other.recordingName;
		this.redundantForTime = other.redundantForTime;
		this.heartRateStartSample = other.heartRateStartSample;
		this.heartRateEndSample = other.heartRateEndSample;
		this.autoName = other.autoName;
		this.blob = other.blob;
		this.flags = other.flags;
		}
	}
