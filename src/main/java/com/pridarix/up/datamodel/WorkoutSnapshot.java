/*
 * Holds one step value per point in time for a workout event, stored in workout_snapshots under
 * the event's xid. Rows are written by Workout.createSnapshotForWorkout and read back through the
 * shared builder.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

/**
 * Stores step information of a workout event.
 *
 */
@DatabaseTable(name = "workout_snapshots")
public class WorkoutSnapshot extends Tick {

    public static final DatabaseTableBuilder<WorkoutSnapshot> builder =
            new DatabaseTableBuilder<WorkoutSnapshot>(WorkoutSnapshot.class);

    @DatabaseField
    public double value;

    /**
     * Both the event xid and the current user's xid must match; rows come back in no set order.
     */
    public static WorkoutSnapshot[] getSnapshots(String eventXid) {
        String[] whereArgs = { eventXid, User.getCurrent().xid };
        return WorkoutSnapshot.builder.query(ArmstrongProvider.getDatabase(),
                null,
                "event_xid = ? and user_xid = ?",
                whereArgs,
                null, null);
    }
}
