package galmerio;

/**
 * One row of the stride calibration table: from minCadence up, each step counts
 * distancePerStep and caloriesPerStep.
 */
public interface CalibrationEntry {

    byte rowIndex();

    int minCadence();

    int distancePerStep();

    int caloriesPerStep();
}
