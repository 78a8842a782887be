/*
 * Checks the app's database setup under Robolectric. A fresh start must leave the provider's
 * database at the current schema version, with the five named tables and the fresh-install flag
 * set. When the stored version is lowered to an older one and the provider is initialized again,
 * the upgrade path must run. It must keep only workout rows whose xid has the local prefix, and it
 * must leave the flag false.
 */
package com.pridarix.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application opens armstrong.db through ArmstrongProvider: create on first start, migrate on upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ArmstrongProviderTest {

    @Test
    public void firstStartCreatesArmstrongDbWithItsTables() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        assertTrue(db.getPath().endsWith("armstrong.db"));
        assertEquals(ArmstrongProvider.getSchemaVersion(), db.getVersion());
        // Each name is looked up in sqlite_master. moveToFirst is false when no row matches, so a
        // missing table fails with its own name as the message.
        for (String table : new String[] {"users", "workouts", "sleeps", "meals", "usereventssync"}) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        assertTrue(ArmstrongApplication.getInstance().getPreferences().getBoolean("is_fresh_install", false));
    }

    @Test
    public void upgradeKeepsOnlyLocalWorkouts() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        for (String xid : new String[] {"server-1", "uplocal:workouts:1"}) {
            ContentValues row = new ContentValues();
            row.put("xid", xid);
            db.insert("workouts", null, row);
        }
        // Lowering the stored version to SCHEMA_VERSION_P makes the next initialize find an older
        // schema and take its upgrade path instead of the create path.
        db.setVersion(ArmstrongProvider.SCHEMA_VERSION_P);

        ArmstrongProvider.initialize(ArmstrongApplication.getInstance());

        // The database is fetched again rather than reusing the earlier handle, so the checks read
        // what initialize left.
        db = ArmstrongProvider.getDatabase();
        assertEquals(ArmstrongProvider.getSchemaVersion(), db.getVersion());
        Cursor c = db.rawQuery("SELECT xid FROM workouts", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("uplocal:workouts:1", c.getString(0));
        c.close();
        // The default of true means the check passes only if the flag is stored as false, not if
        // it is missing.
        assertFalse(ArmstrongApplication.getInstance().getPreferences().getBoolean("is_fresh_install", true));
    }
}
