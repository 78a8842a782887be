/*
 * Kinds of phone sensor that SensorRegistry maps by name and activates.
 */
package galmerio;

public enum PhoneSensorType
{
    GPS_ELEVATION, NMEA_ELEVATION, ACCELEROMETER, AMBIENT_TEMPERATURE,
    GYROSCOPE, LIGHT, MAGNETIC_FIELD, PRESSURE, PROXIMITY, RELATIVE_HUMIDITY;
}
