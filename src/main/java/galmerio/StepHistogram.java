package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One cadence bucket of a timed recording: how many steps were taken at a cadence (ms per step).
 * Stored as a TRecordingHistogram row.
 */
public class StepHistogram {

    private static final String TABLE = "TRecordingHistogram";

    long rowId;
    public long recordingId;
    private int cadenceMs;
    private int stepCount;

    public StepHistogram(int cadenceMs, int stepCount) {
        this.cadenceMs = cadenceMs;
        this.stepCount = stepCount;
    }

    /** Reads the current row of a cursor over selectByRecording. */
    public StepHistogram(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.recordingId = cursor.getLong(cursor.getColumnIndex("_recordingId"));
        this.cadenceMs = cursor.getInt(cursor.getColumnIndex("nCadMs"));
        this.stepCount = cursor.getInt(cursor.getColumnIndex("nStepCount"));
    }

    /** The buckets of one recording, in insert order. */
    public static String selectByRecording(long recordingId) {
        return "SELECT _id,_recordingId,nCadMs,nStepCount FROM " + TABLE + " WHERE _recordingId="
                + recordingId + " ORDER BY _id";
    }

    public String tableName() {
        return TABLE;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_recordingId", recordingId);
        values.put("nCadMs", cadenceMs);
        values.put("nStepCount", stepCount);
        return values;
    }

    public String whereId() {
        return "_id=?";
    }

    public String[] whereIdArgs() {
        return new String[]{String.valueOf(rowId)};
    }

    public long getRowId() {
        return rowId;
    }

    public int getCadenceMs() {
        return cadenceMs;
    }

    public int getStepCount() {
        return stepCount;
    }
}
