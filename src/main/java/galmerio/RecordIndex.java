/*
 * Caches day summaries in two shared instances, keyed by text of the form
 * year.month.day.zone.flag, and keeps them in insertion order. put takes the key from the header
 * of a DailySummary or SleepSummary; any other object is stored under a null key, and an equal key
 * replaces the earlier entry. find returns the stored object or null. reset ignores its arguments
 * and just empties the map.
 */
package galmerio;

import java.util.LinkedHashMap;

public class RecordIndex {

	public static final RecordIndex PRIMARY = new RecordIndex();
	public static final RecordIndex SECONDARY = new RecordIndex();

	private final LinkedHashMap entries = new LinkedHashMap();

	public Object find(int year, int month, int day, ZoneKind matchZone, TriState matchFine) {
		String key = buildKey(year, month, day, matchZone, matchFine);

		Object summary = entries.get(key);
		if (summary == null) {
			return null;
		}
		return summary;
	}

	public void put(Object summary, ZoneKind matchZone, TriState matchFine) {
		String key = null;
		if (summary instanceof DailySummary) {
			key = keyOf(((DailySummary) summary).header, matchZone, matchFine);
		} else if (summary instanceof SleepSummary) {
			key = keyOf(((SleepSummary) summary).header, matchZone, matchFine);
		}
		entries.put(key, summary);
	}

	public void reset(SleepDatabase db, TimeSpan range) {
		clear();
	}

	public void clear() {
		entries.clear();
	}

	String keyOf(SummaryHeader header, ZoneKind matchZone, TriState matchFine) {
		return buildKey(header.year, header.month, header.day, matchZone, matchFine);
	}

	String buildKey(int year, int month, int day, ZoneKind matchZone, TriState matchFine) {
		StringBuilder key = new StringBuilder();
		key.append(year);
		key.append('.');
		key.append(month);
		key.append('.');
		key.append(day);
		key.append('.');
		key.append(matchZone);
		key.append('.');
		key.append(matchFine);
		return key.toString();
	}

}
