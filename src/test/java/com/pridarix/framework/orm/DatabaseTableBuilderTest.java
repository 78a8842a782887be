/*
 * Exercises the annotation-driven ORM against an in-memory SQLite database. setUp creates
 * test_workouts from Workout's annotated fields, and each test saves rows through save, then reads
 * them back through builder.query or Table.query. WorkoutV2 maps the same table with one more
 * column, so the two migration tests can compare a migration that keeps rows with one that
 * rebuilds the table.
 */
package com.pridarix.framework.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class DatabaseTableBuilderTest {

    /** Shaped like the app's models: a Table with annotated fields, a nested part and its builder. */
    @DatabaseTable(name = "test_workouts")
    public static class Workout extends Table {
        public static final DatabaseTableBuilder<Workout> builder = DatabaseTableBuilder.builder(Workout.class);

        @DatabaseField(unique = true)
        public String xid;
        @DatabaseField
        public int steps;
        @DatabaseField
        public boolean synced;
        @DatabaseField
        public Long time_created;
        /**
         * nested = true stores Details' fields with the row and fills them again on query, which
         * is how details.tz and distance come back.
         */
        @DatabaseField(nested = true)
        public Details details = new Details();
    }

    public static class Details {
        @DatabaseField
        public String tz;
        @DatabaseField
        public double distance;
    }

    /**
     * Same table name as Workout plus calories. Rows saved before the upgrade have no calories
     * value, so they read back the default 7.
     */
    @DatabaseTable(name = "test_workouts")
    public static class WorkoutV2 extends Table {
        @DatabaseField(unique = true)
        public String xid;
        @DatabaseField
        public int steps;
        @DatabaseField
        public boolean synced;
        @DatabaseField
        public Long time_created;
        @DatabaseField(nested = true)
        public Details details = new Details();
        @DatabaseField(defaultValue = "7")
        public int calories;
    }

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // create(null) gives an in-memory database, so each test starts from an empty table and
        // nothing is left on disk.
        db = SQLiteDatabase.create(null);
        new DatabaseTableBuilder.TableBuilder<>(Workout.class).createTable(db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static Workout workout(String xid, int steps) {
        Workout w = new Workout();
        w.xid = xid;
        w.steps = steps;
        // Derives time and distance from steps so each row differs; for example, 2500 steps give
        // time 1400002500 and distance 1750.0.
        w.time_created = 1400000000L + steps;
        w.details.tz = "-08:00";
        w.details.distance = steps * 0.7;
        return w;
    }

    @Test
    public void createsFillsQueriesAndUpdatesTable() {
        Workout a = workout("w1", 1000);
        assertTrue(a.save(db));
        assertTrue(a.id > 0);
        assertTrue(workout("w2", 2500).save(db));

        // Only w2, with 2500 steps, has more than 1500.
        Workout[] big = Workout.builder.query(db, null, "steps > ?", new String[]{"1500"}, "steps DESC", null);
        assertEquals(1, big.length);
        assertEquals("w2", big[0].xid);
        assertEquals("-08:00", big[0].details.tz);
        assertEquals(1750.0, big[0].details.distance, 1e-9);
        assertEquals(Long.valueOf(1400002500L), big[0].time_created);

        a.steps = 3000;
        a.synced = true;
        assertTrue(a.save(db)); // has an id, so this updates the row
        // Sorted by steps DESC, w1 now comes first with 3000 steps and keeps its id, showing the
        // save updated its row rather than adding one.
        Workout[] all = Table.query(Workout.class, db, null, null, "steps DESC");
        assertEquals(2, all.length);
        assertEquals("w1", all[0].xid);
        assertTrue(all[0].synced);
        assertEquals(a.id, all[0].id);

        assertTrue(all[1].delete(db));
        assertEquals(1, Workout.builder.query(db, null, null, null, null, null).length);
    }

    @Test
    public void unknownRowIsNotUpdated() {
        Workout ghost = workout("ghost", 1);
        // update returns false when no row matches the where clause.
        assertFalse(Workout.builder.update(db, ghost, "xid = ?", new String[]{"ghost"}));
    }

    @Test
    public void upgradeMigrationKeepsRowsAndAddsNewColumns() {
        assertTrue(workout("keep", 42).save(db));

        // With the true flag, migrate keeps the old row and adds the calories column at its
        // default 7.
        new DatabaseTableBuilder.TableBuilder<>(WorkoutV2.class, true).migrate(db);

        WorkoutV2[] rows = Table.query(WorkoutV2.class, db, null, null, null);
        assertEquals(1, rows.length);
        assertEquals("keep", rows[0].xid);
        assertEquals(7, rows[0].calories);
    }

    @Test
    public void plainMigrationRecreatesTheTable() {
        assertTrue(workout("gone", 42).save(db));

        // Without the flag, migrate recreates the table empty, so the saved row is gone and the
        // count is 0.
        new DatabaseTableBuilder.TableBuilder<>(Workout.class).migrate(db);

        Cursor c = db.rawQuery("SELECT count(*) FROM test_workouts", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
