/*
 * Stores and loads generator rows through SqlDatabase, and every read becomes a GeneratorCursor
 * built by the private query helper. That helper calls init so Generator's shared column and join
 * lists exist, copies them into a JoinClauseBuilder with the caller's where clause and ORDER
 * BY/LIMIT suffix, and runs the resulting SQL raw. The single-row finders pass that cursor to
 * first, which reads at most one row and closes it, while queryGenerators hands its cursor to the
 * caller to close. save writes the location, the blob and the generator inside one transaction,
 * which is marked successful only when a nonzero row id results.
 */
package galmerio;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the TGenerator rows (bands, the user, the server and the emulators). Reads
 * select the aliased columns of Generator.initQueries with TLocation and TBlob left-joined.
 */
public class GeneratorRepository {

    /**
     * Shared by every method; save depends on its beginTransaction, setTransactionSuccessful and
     * endTransaction calls.
     */
    private final SqlDatabase database;

    public GeneratorRepository(SqlDatabase database) {
        this.database = database;
    }

    /**
     * Builds the shared column and join lists once; must run before the first query.
     */
    static synchronized void init() {
        // initQueries runs only while the column list is empty, and the synchronized static method
        // stops two threads from building the lists at the same time.
        if (Generator.getColumns().isEmpty()) {
            Generator.initQueries();
        }
    }

    /**
     * Updates the row of the generator's id when there is one, else inserts a row and sets the id.
     * Returns the row id, or 0 on failure.
     */
    public long save(Generator generator) {
        long result = 0;
        // The transaction is opened before the existence check, so the check and all the writes
        // below happen inside it.
        database.beginTransaction();
        // exists is false when the id is 0 or the looked-up _id value is 0, and then the else
        // branch inserts a new row.
        boolean exists = generator.getId() != 0 && database.queryLongWhere("TGenerator", "_id",
                generator.getIdSelection(), generator.getIdSelectionArgs()) != 0;
        // A location id of 0 skips the blob and generator writes, so result stays 0 and the
        // transaction is not marked successful.
        long locationId = DbOps.getOrInsertLocation(database, generator.getLocation());
        if (locationId != 0) {
            generator.setLocationId(locationId);
            // The blob id is stored on the generator before toContentValues so that the written
            // row carries it.
            generator.setBlobId(DbOps.saveBlob(database, generator.blobId, generator.getBlobData()));
            if (exists) {
                // Only an update count of exactly 1 counts as success; any other count leaves
                // result at 0.
                if (database.update("TGenerator", generator.toContentValues(),
                        generator.getIdSelection(), generator.getIdSelectionArgs()) == 1) {
                    result = generator.getId();
                }
            } else {
                long id = database.insert("TGenerator", null, generator.toContentValues());
                // setId runs only after a positive insert id, so a failed insert leaves the
                // generator's id unchanged.
                if (id > 0) {
                    generator.setId(id);
                    result = id;
                }
            }
        }
        if (result != 0) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
        return result;
    }

    /**
     * Soft delete: the row stays, marked invalid and unnamed (see Generator.markDeleted).
     */
    public boolean delete(Generator generator) {
        generator.markDeleted();
        // The marked fields are written through save, which updates the existing row; false means
        // save returned 0.
        return save(generator) != 0;
    }

    /**
     * Returns null when no row has this id.
     */
    public Generator findById(long id) {
        return first(query("TGenerator._id=?", new String[]{String.valueOf(id)}, null));
    }

    public Generator getGenerator(long id) {
        return findById(id);
    }

    /**
     * The first valid generator of the type by priority, or null.
     */
    public Generator findByType(GeneratorType type) {
        // Ascending priority puts the lowest nUserPriority first, and first keeps only that row.
        return first(query("TGenerator.eType=? AND TGenerator.bInvalid=0",
                new String[]{String.valueOf(type.getCode())}, "ORDER BY TGenerator.nUserPriority ASC"));
    }

    /**
     * The newest valid generator with this identifier (band serial), or null.
     */
    public Generator findByIdentifier(String identifier) {
        // String.valueOf turns a null identifier into the text "null", which is then compared
        // against szIdentifier.
        return first(query("TGenerator.szIdentifier=? AND TGenerator.bInvalid=0",
                new String[]{String.valueOf(identifier)}, "ORDER BY TGenerator.tCreateTime DESC"));
    }

    public GeneratorCursor getGenerators(List<GeneratorType> types, List<ConnectionType> channels) {
        return queryGenerators(types, channels);
    }

    public GeneratorCursor queryGenerators(List<GeneratorType> types, List<ConnectionType> channels) {
        // The defaults add no user or name condition, use RecordFilter.ALL so invalid rows are
        // included, and add no ORDER BY and no LIMIT.
        return queryGenerators(types, channels, 0L, null, RecordFilter.ALL, SortField.UNDEFINED, false, 0);
    }

    public GeneratorCursor queryGenerators(List<GeneratorType> types, List<ConnectionType> channels,
            long userId, String name, RecordFilter filter, SortField sort) {
        return queryGenerators(types, channels, userId, name, filter, sort, false, 0);
    }

    public GeneratorCursor queryGenerators(List<GeneratorType> types, List<ConnectionType> channels,
            long userId, String name, RecordFilter filter, SortField sort, boolean descending) {
        return queryGenerators(types, channels, userId, name, filter, sort, descending, 0);
    }

    /**
     * Null or empty lists, userId 0 and a null name do not filter. limit 0 returns every row.
     */
    public GeneratorCursor queryGenerators(List<GeneratorType> types, List<ConnectionType> channels,
            long userId, String name, RecordFilter filter, SortField sort, boolean descending,
            int limit) {
        // Each "?" added to a clause appends exactly one arg, in the same order, because
        // placeholders bind by position. For example, types [BLE, WATCH] with userId 7 give
        // "TGenerator.eType IN (?,?) AND TGenerator._userId=?" with args ["4","9","7"].
        ArrayList<String> where = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();
        if (types != null && !types.isEmpty()) {
            ArrayList<String> marks = new ArrayList<String>();
            for (GeneratorType type : types) {
                marks.add("?");
                args.add(String.valueOf(type.getCode()));
            }
            where.add("TGenerator.eType IN (" + DbOps.joinNonEmpty(marks, ",", false) + ")");
        }
        if (channels != null && !channels.isEmpty()) {
            ArrayList<String> marks = new ArrayList<String>();
            for (ConnectionType channel : channels) {
                marks.add("?");
                args.add(String.valueOf(channel.getCode()));
            }
            where.add("TGenerator.eChannelType IN (" + DbOps.joinNonEmpty(marks, ",", false) + ")");
        }
        if (userId != 0) {
            where.add("TGenerator._userId=?");
            args.add(String.valueOf(userId));
        }
        // An empty name still adds the condition, so only rows whose name is empty match.
        if (name != null) {
            where.add("TGenerator.szGeneratorName=?");
            args.add(name);
        }
        // Any other filter value adds no validity condition, so soft-deleted rows are included.
        if (filter == RecordFilter.NOT_INVALID) {
            where.add("TGenerator.bInvalid=0");
        }
        // A null column (null, UNDEFINED or an unmapped sort) skips ORDER BY, and descending then
        // has no effect.
        String order = sortColumn(sort);
        StringBuilder suffix = new StringBuilder();
        if (order != null) {
            suffix.append("ORDER BY ").append(order).append(descending ? " DESC" : " ASC");
        }
        // For example, sort PRIORITY, descending and limit 5 give "ORDER BY
        // TGenerator.nUserPriority DESC LIMIT 5".
        if (limit > 0) {
            suffix.append(" LIMIT ").append(limit);
        }
        return query(DbOps.joinNonEmpty(where, " AND ", false), args.toArray(new String[0]),
                suffix.toString());
    }

    /**
     * Number of valid generators of the given types.
     */
    public int countValid(List<GeneratorType> types) {
        // The cursor is closed here because only its row count is returned.
        GeneratorCursor cursor = queryGenerators(types, null, 0L, null, RecordFilter.NOT_INVALID,
                SortField.UNDEFINED);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * One more than the highest user priority in use.
     */
    public int nextPriority() {
        // IFNULL makes an empty table yield 0+1, which is 1.
        return database.queryInt("SELECT IFNULL(MAX(nUserPriority),0)+1 FROM TGenerator");
    }

    /**
     * The smallest auto-name number not used by a generator.
     */
    public int nextAutoName() {
        return DbOps.findFirstGap(database, "TGenerator", "nAutoName");
    }

    /**
     * Times (GMT seconds) at which a band's firmware was updated, which restarts the band.
     * generatorId 0 takes every band.
     */
    public int[] getUpdateTimes(int startTime, int endTime, long generatorId) {
        // BETWEEN includes both startTime and endTime.
        String selection = "tUpdateTime BETWEEN ? AND ?";
        String[] args;
        if (generatorId != 0) {
            // The generator condition goes first, so its value also comes first in args.
            selection = "_generatorId=? AND " + selection;
            args = new String[]{String.valueOf(generatorId), String.valueOf(startTime),
                    String.valueOf(endTime)};
        } else {
            args = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        }
        Cursor c = database.query("TGeneratorVersion", new String[]{"tUpdateTime"}, selection, args,
                null, null, "tUpdateTime ASC");
        // The array is sized from the row count and filled in ascending time order.
        int[] times = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            times[i++] = c.getInt(0);
        }
        c.close();
        return times;
    }

    private static String sortColumn(SortField sort) {
        if (sort == null) {
            return null;
        }
        switch (sort) {
            case NAME:
                return "TGenerator.szGeneratorName";
            case IDENTIFIER:
                return "TGenerator.szIdentifier";
            case PRIORITY:
                return "TGenerator.nUserPriority";
            case CREATE_TIME:
                return "TGenerator.tCreateTime";
            case SYNC_TIME:
                return "TGenerator.tLastSyncTime";
            default:
                return null;
        }
    }

    private GeneratorCursor query(String where, String[] args, String suffix) {
        init();
        JoinClauseBuilder builder = new JoinClauseBuilder();
        // Copying into a fresh ArrayList and HashMap gives the builder its own containers instead
        // of the static ones held by Generator.
        builder.setColumns(new ArrayList(Generator.getColumns()));
        builder.setTable("TGenerator");
        builder.setJoins(new java.util.HashMap(Generator.getJoins()));
        ArrayList<String> clauses = new ArrayList<String>();
        // A null or empty where string adds no clause, so the query runs unfiltered.
        if (where != null && where.length() != 0) {
            clauses.add(where);
        }
        builder.setWhereClauses(clauses);
        builder.setSuffix(suffix);
        return new GeneratorCursor(database.rawQuery(builder.getSql(), args));
    }

    private static Generator first(GeneratorCursor cursor) {
        Generator generator = null;
        // An empty result leaves null, and the cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            generator = cursor.getGenerator();
        }
        cursor.close();
        return generator;
    }
}
