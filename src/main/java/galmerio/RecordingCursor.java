package galmerio;

import android.database.Cursor;

import java.util.ArrayList;

/** Cursor over the recordings matching a query. */
public class RecordingCursor extends CursorWrapper
	{
	private final RecordingQuery query;
	
	/** Summary of data in query; only valid if summary.isValid() */
	private RecordingTotals summary = new RecordingTotals();
	
	public RecordingCursor(Cursor base, RecordingQuery query)
		{
		super(base);
		this.query = query;
		}

	/**
	 * Returns the recording at the current position, or null if there is none, its type is unknown, or it has a 
	 * type but is not valid.
	 */
	public Recording getRecording()
		{
		if (this.isWithinBounds())
			{
			Recording r;
			// Rows with an unrecognised type code produce null.
			switch (Recording.readType(this))
				{
				case TIMED:
				r = new TimedRecording(this);
				break;
				
				case SLEEP:
				r = new SleepRecording(this);
				break;
				
				case NAP:
				r = new NapRecording(this);
				break;
				
				default:
				r = null;
				}
			
			// A recording that has a type but fails isValid() is returned as null.
			return r != null && r.hasType() && !r.isValid() ? null : r;
			}
		return null;
		}
	
	/** Returns all recordings from the first row on and restores the cursor position. */
	public ArrayList getAllRecordings()
		{
		// The list can contain nulls for rows that getRecording() rejects.
		ArrayList recordings = new ArrayList(this.getCount());
		int oldPos = this.getPosition();
		for (boolean haveRecord = this.moveToFirst(); haveRecord; haveRecord = this.moveToNext())
			{
			recordings.add(this.getRecording());
			}
		// The previous position is restored, including a position before the first row.
		this.moveToPosition(oldPos);
		return recordings;
		}
	
	/** Returns the totals of the query, computing and caching them when not yet valid. */
	public RecordingTotals getSummary()
		{
		if (summary == null || !summary.isValid())
			{			
			ArrayList projection = new ArrayList();
			
			// The types list must be set on the query; a null list throws here.
			ArrayList<RecordingMode> types = query.getTypes();
			for (RecordingMode t : types)
				{
				if (t == RecordingMode.TIMED)
					{
					projection.addAll(TimedRecording.getTotalColumns());
					}
				else if (t == RecordingMode.SLEEP)
					{
					projection.addAll(SleepRecording.getSortColumns());
					}
				else if (t == RecordingMode.NAP)
					{
					projection.addAll(NapRecording.getNapAggregateColumns());
					}
				}
			
			String sql2, totalColumns;
			// readSummary changes the columns and suffix of the query it is given, so it works on
			// query2 instead of this.query.
			RecordingQuery query2 = new RecordingQuery(this.query);
			sql2 = query2.getSql();
			totalColumns = DbOps.joinNonEmpty(projection, ",", false);
			// The original query becomes a subquery, so the aggregate columns can use its _R
			// aliases.
			sql2 = "SELECT " + totalColumns + " FROM (" + sql2 + ")";
			Cursor c2 = SleepDatabase.getCurrent().getBackend().rawQuery(sql2, (String[]) null);
			// If no row comes back, the summary stays invalid and is computed again on the next
			// call.
			if (c2 != null && c2.moveToFirst())
				{
				this.summary = new RecordingTotals();
				Recording.readSummary(c2, summary, query2);
				types = query2.getTypes();
				for (RecordingMode t : types)
					{
					if (t == RecordingMode.TIMED)
						{
						TimedRecording.readTotals(c2, summary, query2);
						}
					else if (t == RecordingMode.SLEEP)
						{
						SleepRecording.readRow(c2, summary, query2);
						}
					else if (t == RecordingMode.NAP)
						{
						NapRecording.readNapSummary(c2, summary, query2);
						}
					}
				summary.valid = true;
				}
			if (c2 != null)
				{
				c2.close();
				}
			}
		
		return summary;
		}
	}
