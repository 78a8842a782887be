package galmerio;

import com.telnonex.support.Logger2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Global sensor registry.
 */
public class SensorRegistry
{
    private static final Logger2               LOG           = Logger2
            .forClass(SensorRegistry.class);

    private static boolean                     enabled       = false;

    private static Set<SensorType2>            activeSensors = new HashSet<SensorType2>();
    private static final Map<String, SensorType2> nameToSensor  = new HashMap<String, SensorType2>();
    private static final Map<SensorType2, String> sensorToName = new HashMap<SensorType2, String>();

    /**
     * Every constant needs a put here; otherwise neither name map has an entry for it.
     */
    static
    {
        nameToSensor.put("GPS_ELEVATION", SensorType2.GPS_ELEVATION);
        nameToSensor.put("NMEA_ELEVATION", SensorType2.NMEA_ELEVATION);
        nameToSensor.put("ACCELEROMETER", SensorType2.ACCELEROMETER);
        nameToSensor.put("AMBIENT_TEMPERATURE",
                SensorType2.AMBIENT_TEMPERATURE);
        nameToSensor.put("GYROSCOPE", SensorType2.GYROSCOPE);
        nameToSensor.put("LIGHT", SensorType2.LIGHT);
        nameToSensor.put("MAGNETIC_FIELD", SensorType2.MAGNETIC_FIELD);
        nameToSensor.put("PRESSURE", SensorType2.PRESSURE);
        nameToSensor.put("PROXIMITY", SensorType2.PROXIMITY);
        nameToSensor.put("RELATIVE_HUMIDITY", SensorType2.RELATIVE_HUMIDITY);

        // The reverse map is built from the forward one, so it relies on one name per sensor. A
        // second name for the same sensor would overwrite the first.
        Set<Map.Entry<String, SensorType2>> sets = nameToSensor.entrySet();
        for (Map.Entry<String, SensorType2> entry : sets)
        {
            sensorToName.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Static-only holder; no instances are made.
     */
    private SensorRegistry()
    {
    }

    /* Return whether sensors are enabled */
    public static boolean isEnabled()
    {
        return (enabled);
    }

    public static void activate(SensorType2 sensor)
    {
        // This is a set, so activating the same sensor twice keeps one entry.
        activeSensors.add(sensor);
    }
}
