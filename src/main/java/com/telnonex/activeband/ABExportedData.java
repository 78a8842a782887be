/*
 * Pending band data is written as JSON through a JsonWriter and then marked as handled.
 */
package com.telnonex.activeband;

import android.util.JsonWriter;

public abstract interface ABExportedData
{
	public abstract boolean hasDataForExport();
	public abstract boolean writeExport(JsonWriter writer, int token);
	public abstract boolean markAsHandled();
}
