package galmerio;

/**
 * Generic reading of location data.
 */
public interface Reading
{
    /**
     * Implementers expose the coordinates, altitude, accuracy and satellite count of one fix.
     */
    double getLatitude();

    double getLongitude();

    double getAltitude();

    int getAccuracy();

    int getSatellites();
}
