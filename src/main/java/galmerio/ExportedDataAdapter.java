/*
 * Adapts a HealthDatabase to ABExportedData through SleepExporter. writeExport keeps the export
 * state it gets back, and markAsHandled persists that state, so markAsHandled returns false until
 * writeExport has run.
 */
package galmerio;

import android.util.JsonWriter;

import com.telnonex.activeband.ABExportedData;

public class ExportedDataAdapter implements ABExportedData {
    private final HealthDatabase source;
    private SleepExporter exportState;

    public ExportedDataAdapter(HealthDatabase db) {
        exportState = null;
        source = db;
    }

    @Override
    public boolean hasDataForExport() {
        return SleepExporter.hasSyncableRecords(source);
    }

    @Override
    public boolean writeExport(JsonWriter out, int maxSleepRecords) {
        exportState = SleepExporter.exportAll(source, out, maxSleepRecords);
        return !exportState.isEmpty();
    }

    @Override
    public boolean markAsHandled() {
        return exportState != null && exportState.persist();
    }
}
