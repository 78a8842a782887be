/*
 * Holds a position fix with an epoch-seconds timestamp, and derives the hasPosition and
 * hasAltitude flags from whether the stored coordinates differ from the values reset() writes.
 * Both constructors go through reset() or set(), so the flags always match the coordinates.
 */
package galmerio;

import java.text.DateFormat;
import java.util.Date;

public class GeoPoint {
  public long time;
  public double alt;
  public double lon;
  public double lat;
  public boolean hasPosition;

  private boolean hasAltitude;

  public GeoPoint() {
    this.reset();
  }

  public GeoPoint(double lat, double lon, double alt, long t) {
    this.set(lat, lon, alt, t);
  }

  /**
   * Writes the same values that set() compares against, so set() with these numbers also leaves
   * both flags false.
   */
  void reset() {
    time = 0;
    lon = 512;
    lat = 512;
    alt = 405696000;
    hasPosition = false;
    hasAltitude = false;
  }

  void set(double lat, double lon, double alt, long t) {
    this.lat = lat;
    this.lon = lon;
    hasPosition = (lat != 512 && lon != 512);
    this.alt = alt;
    hasAltitude = (alt != 405696000);
    time = t;
  }

  public boolean isComplete() {
    return (hasPosition && hasAltitude);
  }

  // True if another GeoPoint has the same lat and lon value.
  public boolean samePosition(GeoPoint another) {
    return (lat == another.lat && lon == another.lon);
  }

  public void copyFrom(GeoPoint another) {
    hasPosition = another.hasPosition;
    hasAltitude = another.hasAltitude;
    lat = another.lat;
    lon = another.lon;
    alt = another.alt;
    time = another.time;
  }

  @Override
  public String toString() {
    // Multiplies time by 1000 because Date takes milliseconds while time holds seconds.
    return String.format("%s with (lat %f, lon %f, alt %f, time %s)",
        super.toString(), lat, lon, alt,
        DateFormat.getDateTimeInstance().format(new Date(time * 1000)));
  }
}
