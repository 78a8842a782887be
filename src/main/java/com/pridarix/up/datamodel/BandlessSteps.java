/*
 * Maps one row of the bandless_steps table, holding step values, their times and a stepsTracked
 * count as plain longs that are set directly or through the five-argument constructor; save writes
 * the row to the provider database.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "bandless_steps")
public class BandlessSteps extends Table
{
    public static DatabaseTableBuilder<BandlessSteps> builder = new DatabaseTableBuilder<BandlessSteps>(BandlessSteps.class);

    @DatabaseField
    public long stepValue;

    @DatabaseField
    public long stepTime;

    @DatabaseField
    public long lastStepValue;

    @DatabaseField
    public long lastStepTime;

    @DatabaseField
    public long stepsTracked;

    public BandlessSteps()
    {
    }

    public BandlessSteps(long stepValue, long stepTime, long lastStepValue, long lastStepTime, long stepsTracked)
    {
        this.stepValue = stepValue;
        this.stepTime = stepTime;
        this.lastStepValue = lastStepValue;
        this.lastStepTime = lastStepTime;
        this.stepsTracked = stepsTracked;
    }

    @Override
    public boolean save()
    {
        // The no-argument save has no database of its own, so it passes the provider's database to
        // the inherited save(db).
        return save(ArmstrongProvider.getDatabase());
    }
}
