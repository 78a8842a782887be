/*
 * A slot carrying a weight in kilograms and a body-fat percentage, stored in TSlotWeightDetail and
 * linked to TSlot by _slotId. It is built blank, from explicit values, or from a query cursor
 * whose columns carry the _WT aliases defined in initProjection. toDetailValues supplies the
 * detail row written by saveSlot's update path. getProjection and getProjectionMap return null
 * until initProjection has run.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class WeightSlot extends Slot {
    public WeightSlot() {
        setSlotType(SlotType.WEIGHT);
    }

    public WeightSlot(long rowId, long timestamp, int duration, double weightKg) {
        // Defaults body fat, generator id and unique record id to 0 and uses a new GeoPoint.
        this(rowId, timestamp, duration, weightKg, 0, 0, 0, new GeoPoint());
    }

    public WeightSlot(long rowId, long timestamp, int duration, double weightKg, double bodyFatPct, long generatorId, long uniqueRecId, GeoPoint location) {
        super(timestamp, duration);
        this.weightKg = weightKg;
        this.bodyFatPct = bodyFatPct;
        this.rowId = rowId;
        setSlotType(SlotType.WEIGHT);
        this.generatorId = generatorId;
        this.uniqueRecId = uniqueRecId;
        this.location = location;
        setSlotType(SlotType.WEIGHT);
    }

    WeightSlot(Cursor cursor) {
        super(cursor);
        // These aliases must match the AS names added in initProjection, or the column lookups
        // fail.
        weightKg = cursor.getDouble(cursor.getColumnIndex("nWeightKg_WT"));
        bodyFatPct = cursor.getDouble(cursor.getColumnIndex("nBodyFatPct_WT"));
        setSlotType(SlotType.WEIGHT);
    }

    public double getWeightKg() {
        return weightKg;
    }

    @Override
    public void reset() {
        super.reset();
        weightKg = 0.0;
        bodyFatPct = 0.0;
    }

    @Override
    String getDetailTable() {
        return "TSlotWeightDetail";
    }

    @Override
    ContentValues toDetailValues() {
        ContentValues contentValues = new ContentValues();
        // Keys are the real detail column names, without the _WT suffix used only in query
        // aliases.
        contentValues.put("nWeightKg", weightKg);
        contentValues.put("nBodyFatPct", bodyFatPct);
        return contentValues;
    }

    static ArrayList getProjection() {
        return projection;
    }

    static HashMap getProjectionMap() {
        return projectionMap;
    }

    static void initProjection() {
        // Cloning keeps the added weight columns out of Slot's own list; the copy is shallow,
        // which is enough for its string entries.
        projection = (ArrayList) Slot.getColumns().clone();
        projection.add("TSlotWeightDetail.nWeightKg AS nWeightKg_WT");
        projection.add("TSlotWeightDetail.nBodyFatPct AS nBodyFatPct_WT");
        projectionMap = (HashMap) Slot.getJoinClauses().clone();
        // Keyed by table name with the ON condition as value, so SlotDao's putAll merges it with
        // other types' joins.
        projectionMap.put("TSlotWeightDetail", "TSlot._id=TSlotWeightDetail._slotId");
    }

    private static ArrayList projection;
    private static HashMap projectionMap;
    private double weightKg;
    private double bodyFatPct;
}
