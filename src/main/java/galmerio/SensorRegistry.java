/*
 * Process-wide static registry of phone sensors. It keeps a set of activated sensor types, an
 * enabled flag, and two lookup maps between sensor names and enum values that are built once when
 * the class loads.
 */
package galmerio;

import com.telnonex.support.Logger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Global sensor registry.
 */
public class SensorRegistry
{
    private static final Logger               LOG           = Logger
            .forClass(SensorRegistry.class);

    private static boolean                     enabled       = false;

    /**
     * This is a set, so activating the same sensor twice leaves one entry.
     */
    private static Set<PhoneSensorType>            activeSensors = new HashSet<PhoneSensorType>();
    private static final Map<String, PhoneSensorType> nameToSensor  = new HashMap<String, PhoneSensorType>();
    private static final Map<PhoneSensorType, String> sensorToName = new HashMap<PhoneSensorType, String>();

    /**
     * Each name key spells its enum constant exactly, so the ten entries cover every
     * PhoneSensorType.
     */
    static
    {
        nameToSensor.put("GPS_ELEVATION", PhoneSensorType.GPS_ELEVATION);
        nameToSensor.put("NMEA_ELEVATION", PhoneSensorType.NMEA_ELEVATION);
        nameToSensor.put("ACCELEROMETER", PhoneSensorType.ACCELEROMETER);
        nameToSensor.put("AMBIENT_TEMPERATURE",
                PhoneSensorType.AMBIENT_TEMPERATURE);
        nameToSensor.put("GYROSCOPE", PhoneSensorType.GYROSCOPE);
        nameToSensor.put("LIGHT", PhoneSensorType.LIGHT);
        nameToSensor.put("MAGNETIC_FIELD", PhoneSensorType.MAGNETIC_FIELD);
        nameToSensor.put("PRESSURE", PhoneSensorType.PRESSURE);
        nameToSensor.put("PROXIMITY", PhoneSensorType.PROXIMITY);
        nameToSensor.put("RELATIVE_HUMIDITY", PhoneSensorType.RELATIVE_HUMIDITY);

        // Builds the reverse map from the forward one; the values are distinct, so each sensor
        // gets exactly one name.
        Set<Map.Entry<String, PhoneSensorType>> sets = nameToSensor.entrySet();
        for (Map.Entry<String, PhoneSensorType> entry : sets)
        {
            sensorToName.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private SensorRegistry()
    {
    }

    /* Return whether sensors are enabled */
    public static boolean isEnabled()
    {
        // Reports the enabled flag, which starts false.
        return (enabled);
    }

    public static void activate(PhoneSensorType sensor)
    {
        activeSensors.add(sensor);
    }
}
