package galmerio;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class NapRecording extends SleepRecording
	{
	private static ArrayList napProjection;
	private static HashMap napJoinTables;
	private static ArrayList napAggregateColumns;
	
	/** Create empty recording */
	public NapRecording()
		{
		this.setType(RecordingMode.NAP);
		}
	
	/** Create recording from database table */
	public NapRecording(Cursor c)
		{
		super(c);
		// The type read from the row is always overridden with NAP.
		this.setType(RecordingMode.NAP);
		}

	static ArrayList getNapProjection()
		{
		return napProjection;
		}
	
	static HashMap getNapJoinTables()
		{
		return napJoinTables;
		}
	
	static ArrayList getNapAggregateColumns()
		{
		return napAggregateColumns;
		}
	
	// Naps add no columns of their own
	static void appendFlagColumns(ArrayList columns, Flags available)
		{
		}
	
	// Naps add no totals of their own
	static void readNapSummary(Cursor c, RecordingTotals summary, RecordingQuery query)
		{
		}
	
	static void initNapColumns()
		{
		// SleepRecording's column lists must be initialised first. The clones are shallow, but
		// later changes to these lists do not affect SleepRecording's lists.
		napProjection = (ArrayList) SleepRecording.getColumns().clone();
		napJoinTables = (HashMap) SleepRecording.getTableJoins().clone();
		napAggregateColumns = new ArrayList();
		}
	}
