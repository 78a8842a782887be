package galmerio;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * Helper functions for the TLocation and TBlob tables and other small database tasks.
 */
class DbOps {

    /**
     * Returns the database id of the TLocation row matching the given location.
     * @param db the database
     * @param geoPoint filters the search for a matching row.
     * @return returns 0 if there is no match
     */
    private static long findLocationId(SqlDatabase db, GeoPoint geoPoint) {
        long result;

        // Ask the database for a row id that matches the given criteria.
        String[] selectArgs = new String[]{
                String.valueOf(geoPoint.lat),
                String.valueOf(geoPoint.lon),
                String.valueOf(geoPoint.alt),
                String.valueOf(geoPoint.time)
        };
        // A row matches only when all four values are equal.
        result = db.queryLongFirst("TLocation",
                new String[]{"_id"},
                "nLat=? AND nLon=? AND nAlt=? AND tTimestamp=?",
                selectArgs);

        // Ensure we return the expected value
        return result;
    }

    /**
     * Returns the id of the TLocation row matching the given criteria. If no row exists with
     * the given values, this method creates one and returns its id
     * @param db the database
     * @param geoPoint the values used for the match or creation
     * @return the id of the row created or matched.
     */
    public static long getOrInsertLocation(SqlDatabase db, GeoPoint geoPoint) {

        long idReturn;
        long dbId;

        // Ensure we have actual data to work with
        if (geoPoint == null) {
            // A null point is replaced with a default GeoPoint, so it still finds or creates a
            // row.
            geoPoint = new GeoPoint();
        }

        // Try to find an existing item that matches the given values.
        dbId = findLocationId(db, geoPoint);

        // Do we need to create?
        if (dbId == 0) {
            // Yes, insert a new row into the database
            ContentValues values = new ContentValues();
            values.put("nLat", geoPoint.lat);
            values.put("nLon", geoPoint.lon);
            values.put("nAlt", geoPoint.alt);
            values.put("tTimestamp", geoPoint.time);
            dbId = db.insert("TLocation", null, values);
        }

        // Set the return value to whatever id we should be pointing to
        idReturn = dbId;

        // Return the requested id
        return idReturn;
    }

    /**
     * Returns the smallest positive integer not yet used in the given column of the given table.
     */
    public static int findFirstGap( SqlDatabase db, String tableName, String columnName )
    {
        int result = 0;
        db.beginTransaction();
        try {

            // Ensure the temp table is not there
            db.execSql("DROP TABLE IF EXISTS temp.foo");

            // Make a table for processing the question
            db.execSql("CREATE TEMP TABLE foo (n INTEGER)");

            // Add all non-null values of the column to the table
            String sq = "INSERT INTO foo SELECT " + columnName + " FROM " + tableName + " WHERE " + columnName + " IS NOT NULL";
            db.execSql(sq);

            // Find what should be the first gap between values in the table
            String query =
                    "SELECT x.n+1 AS n FROM foo as x" +
                    " WHERE NOT EXISTS ( SELECT 1 FROM foo AS xx WHERE xx.n = x.n+1 )" +
                    " UNION" +
                    " SELECT 1 AS n WHERE NOT EXISTS (SELECT 1 FROM foo AS xxx WHERE xxx.n=1)" +
                    " ORDER BY 1" +
                    " LIMIT 1";

            result = db.queryInt( query );

            // Clean up
            db.execSql("DROP TABLE IF EXISTS temp.foo");


            // Reached only when no exception was thrown. Otherwise endTransaction in the finally
            // block rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Replaces or inserts the contents of the blob in the TBlob table.
     * @param db the database
     * @param blobId if 0, no blob is assigned yet and a new row is inserted when blobData
     *               holds data. Otherwise the row with this id is updated with blobData.
     * @param blobData the data to assign or reassign to the blob, can be null
     * @return the id of the blob after completion of this function. Returns 0 if blobId was 0
     *         and blobData was null or empty.
     */
    public static long saveBlob(SqlDatabase db, long blobId, byte[] blobData) {

        long result = 0;

        // Do we need to replace the data in the given blob id?
        if (blobId != 0) {
            // Assign new or updated blob
            ContentValues values = new ContentValues();
            values.put("blob", blobData);
            db.update("TBlob", values, "_id=?", new String[]{String.valueOf(blobId)});
            result = blobId;
        } else {
            // Do we need to insert data?
            if (blobData != null && blobData.length != 0) {
                // Insert new blob
                ContentValues values = new ContentValues();
                values.put("blob", blobData);
                result = db.insert("TBlob", null, values);
            } else {
                // null or empty buffer has no reason to add
                result = 0;
            }
        }

        // Return the new blob id value
        return result;
    }

    /**
     * Deletes the blob record identified by the given id.
     * @param db the database
     * @param blobId identifies the blob to be deleted.
     * @return true if the blob was found and deleted
     */
    public static boolean deleteBlob(SqlDatabase db, long blobId) {
        // True only when exactly one row was removed.
        return db.delete("TBlob", "_id=?", new String[]{String.valueOf(blobId)}) == 1;
    }


    /**
     * Converts the elements of the given list into strings and joins the non-empty ones
     * with the given delimiter.
     * @param items strings to add to return value
     * @param delimiter separator
     * @param addNewlineAfterDelim whether a newline follows each delimiter
     * @return the joined string
     */
    public static String joinNonEmpty(ArrayList items, Object delimiter, boolean addNewlineAfterDelim) {

        StringBuilder builder = new StringBuilder();
        // items must not contain null, because toString is called on each one. The delimiter
        // appears only between non-empty items: ["a","","b"] with "," and a newline gives "a,\nb".
        for (Object item : items) {
            String itemString = item.toString();
            if (itemString.length() > 0) {
                if (builder.length() > 0) {
                    builder.append(delimiter);
                    if (addNewlineAfterDelim) {
                        builder.append("\n");
                    }
                }
                builder.append(itemString);
            }
        }
        return builder.toString();
    }
}
