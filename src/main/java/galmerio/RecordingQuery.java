package galmerio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** QueryBuilder subclass that abstracts over Recording SQL queries */
public class RecordingQuery extends QueryBuilder
	{
	/** Queried types */
	private ArrayList types;
	
	/** If true, TRecording is joined with an inner join */
	private boolean joinRecording;
	
	/** Create empty query */
	public RecordingQuery()
		{
		}
	
	/** Create query from other */
	public RecordingQuery(RecordingQuery other)
		{
		copyFrom(other);
		}
	
	/** Set list of recording types to query */
	public void setTypes(ArrayList types)
		{
		this.types = types;
		}
	
	public ArrayList getTypes()
		{
		return this.types;
		}
	
	public void setJoinRecording()
		{
		this.joinRecording = true;
		}
	
	boolean isJoinRecording()
		{
		return joinRecording;
		}
	
	@Override
	protected String buildJoinClause()
		{
		StringBuilder clause = new StringBuilder();
		// This works on a clone so that removing TRecording does not change the builder's own
		// joins.
		HashMap joinsToAdd = (HashMap) this.joins.clone();
		if (joinsToAdd.size() == 0)
			{
			return clause.toString();
			}
		
		// TRecording gets an inner join, all other tables a left join
		if (this.isJoinRecording())
			{
			clause.append("JOIN TRecording ON " + (String) joinsToAdd.get("TRecording") + " ");
			joinsToAdd.remove("TRecording");
			}
		// HashMap iteration order is unspecified, so the order of the LEFT JOIN clauses can vary.
		for (Map.Entry j : (Set<Map.Entry>) joinsToAdd.entrySet())
			{
			clause.append("LEFT JOIN " + (String) j.getKey() + " ON " + (String) j.getValue() + " ");
			}
		return clause.toString();
		}
	
	private void copyFrom(RecordingQuery other)
		{
		super.copyFrom(other);
		// The types list is shared with the other query, not copied.
		this.types = other.types;
		this.joinRecording = other.joinRecording;
		}
	}
