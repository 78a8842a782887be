/*
 * Owns the single SQLite database of the app: initialize opens it through a private
 * SQLiteOpenHelper, and getDatabase returns that same static handle to the rest of the code. The
 * helper builds one table per data model class from a fixed list of ORM table builders. A new
 * install creates every table. An upgrade migrates each table, recreates all of them when coming
 * from below schema 116, carries band sync timestamps across the 512 boundary and prunes workouts.
 * Both paths record install and version markers in the app preferences, so
 * ArmstrongApplication.onCreate must have set its instance before initialize is called.
 */
package com.pridarix.up;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridarix.framework.orm.DatabaseTableBuilder.TableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.ActivityLogFeedItem;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.AppOverlayItem;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.BandEvent;
import com.pridarix.up.datamodel.BandTimestamp;
import com.pridarix.up.datamodel.BandlessSteps;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.CardiacEvent;
import com.pridarix.up.datamodel.Challenge;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.DashBoardDay;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Feed;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.GSRTick;
import com.pridarix.up.datamodel.GenericEvent;
import com.pridarix.up.datamodel.GpsLocation;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Milestone;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.RhrNotifications;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.SmartCoachQuestion;
import com.pridarix.up.datamodel.SpartaBandEvents;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.Teammate;
import com.pridarix.up.datamodel.Timezone;
import com.pridarix.up.datamodel.Trend;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserMetrics;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.Water;
import com.pridarix.up.datamodel.Wellness;
import com.pridarix.up.datamodel.WellnessGroupMove;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutSnapshot;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.ui.JRateDialog;

import java.util.ArrayList;

public class ArmstrongProvider {
	private static final String TAG = "ArmstrongProvider";

	/* Database schema versions */
	public static final int SCHEMA_VERSION_64 = 64;
	/**
	 * Some names share a value (67 and 67B, 81 and 81B, 98 and 98B, 148 and 148B, A/B/C at 512, L
	 * and M at 536); only the numbers matter when versions are compared.
	 */
	public static final int SCHEMA_VERSION_67 = 67;
	public static final int SCHEMA_VERSION_67B = 67;
	public static final int SCHEMA_VERSION_68 = 68;
	public static final int SCHEMA_VERSION_81 = 81;
	public static final int SCHEMA_VERSION_81B = 81;
	public static final int SCHEMA_VERSION_90 = 90;
	public static final int SCHEMA_VERSION_98 = 98;
	public static final int SCHEMA_VERSION_98B = 98;
	public static final int SCHEMA_VERSION_102 = 102;
	public static final int SCHEMA_VERSION_105 = 105;
	public static final int SCHEMA_VERSION_108 = 108;
	public static final int SCHEMA_VERSION_109 = 109;
	public static final int SCHEMA_VERSION_116 = 116;
	public static final int SCHEMA_VERSION_121 = 121;
	public static final int SCHEMA_VERSION_127 = 127;
	public static final int SCHEMA_VERSION_128 = 128;
	public static final int SCHEMA_VERSION_131 = 131;
	public static final int SCHEMA_VERSION_137 = 137;
	public static final int SCHEMA_VERSION_148 = 148;
	public static final int SCHEMA_VERSION_148B = 148;
	public static final int SCHEMA_VERSION_157 = 157;
	public static final int SCHEMA_VERSION_500 = 500;
	public static final int SCHEMA_VERSION_502 = 502;
	public static final int SCHEMA_VERSION_505 = 505;
	public static final int SCHEMA_VERSION_506 = 506;
	public static final int SCHEMA_VERSION_A = 512;
	public static final int SCHEMA_VERSION_B = 512;
	public static final int SCHEMA_VERSION_C = 512;
	public static final int SCHEMA_VERSION_D = 521;
    public static final int SCHEMA_VERSION_E = 523;
    public static final int SCHEMA_VERSION_F = 524;
    public static final int SCHEMA_VERSION_G = 525;
    public static final int SCHEMA_VERSION_H = 527;
	public static final int SCHEMA_VERSION_I = 529;
	public static final int SCHEMA_VERSION_J = 530;
	public static final int SCHEMA_VERSION_K = 535;
	public static final int SCHEMA_VERSION_L = 536;
	public static final int SCHEMA_VERSION_M = 536;
	public static final int SCHEMA_VERSION_N = 538;
	public static final int SCHEMA_VERSION_O = 539;
	public static final int SCHEMA_VERSION_P = 540;
	public static final int SCHEMA_VERSION_Q = 541;
	public static final int SCHEMA_VERSION_R = 542;

    /**
     * Null until initialize runs; after that, every caller of getDatabase shares this one writable
     * handle.
     */
    private static SQLiteDatabase database;

	/**
	 * Any earlier handle is closed first, so repeated calls leave only one open.
	 * getWritableDatabase is the step that creates or upgrades the database file, so onCreate or
	 * onUpgrade runs inside this call.
	 */
	public static void initialize(Application application) {
        final DatabaseHelper databaseHelper = new DatabaseHelper(application);

        if (database != null) {
            database.close();
            database = null;
        }

        SQLiteDatabase.releaseMemory();

        database = databaseHelper.getWritableDatabase();
	}

	public static SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Raising this value makes onUpgrade run on the next start; it currently resolves to R, which
	 * is 542.
	 */
	private static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_R;

	public static int getSchemaVersion() {
		return CURRENT_SCHEMA_VERSION;
	}

	/**
	 * The database file name and CURRENT_SCHEMA_VERSION are fixed in the constructor, so onCreate
	 * runs when the file does not exist and onUpgrade runs when its stored version is lower.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public static final String DATABASE_NAME = "armstrong.db";
		
		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, CURRENT_SCHEMA_VERSION);

            ensureSchema();
		}

        /**
         * Builds a new list on every call. The list order is the order in which tables are created
         * in onCreate and migrated in onUpgrade.
         */
        private ArrayList<TableBuilder> createTableBuilders() {

            final ArrayList<TableBuilder> builderList = new ArrayList<TableBuilder>();
            builderList.add(new TableBuilder(Trend.class));
            builderList.add(new TableBuilder(UserEventsSync.class));
            builderList.add(new TableBuilder(Workout.class, true));
            builderList.add(new TableBuilder(User.class, true));
            builderList.add(new TableBuilder(WorkoutTick.class, true));
            builderList.add(new TableBuilder(GSRTick.class));
            builderList.add(new TableBuilder(WorkoutSnapshot.class));
            builderList.add(new TableBuilder(Milestone.class));
            builderList.add(new TableBuilder(Challenge.class));
            builderList.add(new TableBuilder(Food.class));
            builderList.add(new TableBuilder(SleepSession.class));
            builderList.add(new TableBuilder(SleepTick.class));
            builderList.add(new TableBuilder(HrTick.class));
            builderList.add(new TableBuilder(Band.class, true));
            builderList.add(new TableBuilder(BandEvent.class));
            builderList.add(new TableBuilder(UserMetrics.class));
            builderList.add(new TableBuilder(Mood.class));
            builderList.add(new TableBuilder(Score.class));
            builderList.add(new TableBuilder(SystemEvent.class));
            builderList.add(new TableBuilder(Emotion.class));
            builderList.add(new TableBuilder(AppGallery.class));
            builderList.add(new TableBuilder(GenericEvent.class));
            builderList.add(new TableBuilder(BodyEvent.class));
            builderList.add(new TableBuilder(CardiacEvent.class));
            builderList.add(new TableBuilder(Timezone.class));
            builderList.add(new TableBuilder(ActivityLogFeedItem.class));
            builderList.add(new TableBuilder(Achievement.class));
            builderList.add(new TableBuilder(NotificationSettings.class, true));
            builderList.add(new TableBuilder(ApplicationSettings.class, true));
            builderList.add(new TableBuilder(RhrNotifications.class, true));
            builderList.add(new TableBuilder(SleepRecovery.class));
            builderList.add(new TableBuilder(UserPreference.class, true));
            builderList.add(new TableBuilder(Pledge.class));
            builderList.add(new TableBuilder(Alarm.class, true));
            builderList.add(new TableBuilder(DailyDashBoard.class));
            builderList.add(new TableBuilder(DashBoardDay.class));
            builderList.add(new TableBuilder(Wellness.class));
            builderList.add(new TableBuilder(Teammate.class, true));
            builderList.add(new TableBuilder(HeartRatesItem.class));
			builderList.add(new TableBuilder(WellnessGroupMove.class));
			builderList.add(new TableBuilder(GpsLocation.class));
            builderList.add(new TableBuilder(BandTimestamp.class, true));
            builderList.add(new TableBuilder(Feed.class, true));
            builderList.add(new TableBuilder(AddressBookContact.class, true));
            builderList.add(new TableBuilder(BandlessSteps.class, true));
			builderList.add(new TableBuilder(AppOverlayItem.class, true));
			builderList.add(new TableBuilder(SmartCoachQuestion.class, true));
			builderList.add(new TableBuilder(SpartaBandEvents.class));
			builderList.add(new TableBuilder(Water.class, true));

            return builderList;
        }

		private void ensureSchema() {
        }

        @Override
		public void onCreate(SQLiteDatabase db) {

			JBLog.debug(TAG, "onCreate database v ");

            for (TableBuilder tableBuilder : createTableBuilders()) {
                tableBuilder.createTable(db);
            }

			// Assume, on next launch, that the application will need to import events
			final SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
			editor.putBoolean("is_fresh_install", true);
			editor.putBoolean("needs_first_import", true);

			// "Unknown" means no earlier version; a later onUpgrade copies app_current_version
			// into app_last_version.
			editor.putString("app_last_version", "Unknown");
			editor.putString("app_current_version", "4.29.0");

			editor.commit();

		}

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			JBLog.debug(TAG, "onUpgrade : oldVersion:%d, newVersion:%d " + (oldVersion <= 0), oldVersion, newVersion);

			final SharedPreferences sharedPreferences = ArmstrongApplication.getInstance().getPreferences();
			// Holds the version string that the previous onCreate or onUpgrade stored, so
			// app_last_version becomes the app version that was running before this upgrade.
			final String previousVersion = sharedPreferences.getString("app_current_version", "Unknown");
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("is_fresh_install", false);
			editor.putBoolean("needs_first_import", true);
			editor.putString("app_last_version", previousVersion);
			editor.putString("app_current_version", "4.29.0");
			editor.commit();

            // From version < 512 to version >= 512, save the band events sync timestamps.
            BandTimestamp[] fixtures = null;
            // Example: old 505 and new 542 meet all three tests, so timestamps are read before any
            // table changes; old 100 fails the first test, and old 512 fails the second.
            if ((oldVersion >= SCHEMA_VERSION_116) &&
                    (oldVersion < SCHEMA_VERSION_A) &&
                    (newVersion >= SCHEMA_VERSION_A)) {
                fixtures = BandTimestamp.importLastEventsSyncTime(db);
            }

            // Every table is migrated; when the old version is below 116 (e.g. 90), each table is
            // also recreated right after its migration.
            for (TableBuilder tableBuilder : createTableBuilders()) {
                tableBuilder.migrate(db);

				if (oldVersion < SCHEMA_VERSION_116) {
					tableBuilder.recreateTable(db);
				}
            }

			JRateDialog.reset();

			// Keep only workouts with 'uplocal:' xids and their ticks.
			deleteUplocalRecords(db);

			// Restored only after the migration loop, so the saved rows are written into the
			// migrated BandTimestamp table.
			if ( fixtures != null ) {
                BandTimestamp.update(fixtures, db);
            }
		}


		/**
		 * First removes workouts whose xid does not start with "uplocal:", then ticks whose
		 * event_xid matches none of the remaining uplocal workouts. The subquery selects only
		 * uplocal rows, which the first delete never touches. In SQLite, LIKE ignores ASCII case,
		 * and a tick whose event_xid is NULL is not deleted, because NOT IN yields NULL for it.
		 */
		private void deleteUplocalRecords(final SQLiteDatabase db) {

			final int workoutRowsDeleted = Workout.builder.delete(db,"xid not like 'uplocal:%'", null);
			JBLog.debug(TAG, "%d workouts deleted", workoutRowsDeleted);

			final String workoutSQLPart = "SELECT xid FROM " + Workout.builder.getTableName() + " WHERE xid LIKE 'uplocal:%'";
			final String workoutTickSQLPart = "event_xid NOT IN (" + workoutSQLPart + ")";

			final int workoutTickRowsDeleted = WorkoutTick.builder.delete(db, workoutTickSQLPart, null);

			JBLog.debug(TAG, "%d workout ticks deleted", workoutTickRowsDeleted);
		}
	}

}
