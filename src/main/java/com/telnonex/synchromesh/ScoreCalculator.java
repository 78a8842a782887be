/*
 * Estimates calories burned in one hour from the stored user's profile and one stats record,
 * returning 0.0 when storage is not ready or no user loads.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;
import galmerio.Generator;
import galmerio.GeoPoint;
import galmerio.SleepDatabase;
import galmerio.StatsRecord;
import galmerio.UserState;

class ScoreCalculator {
  private static final Logger log = Logger.forClass(ScoreCalculator.class);

  public static double estimate(SleepDatabase store, StatsRecord statsRecord, GeoPoint geoPoint, Generator connection) {
    UserState userState = new UserState();
    double kcal = 0.0;
    if (store.isStorageReady() && store.loadUser(userState)) {
      // Daily base: 70 kg, 175 cm, age 30, male gives 700 + 1093.75 - 150 + 5 = 1648.75, about
      // 68.7 per hour.
      kcal = 10.0 * userState.profile.weightKg + 6.25 * userState.profile.heightCm - 5 * userState.profile.age;
      if (userState.profile.isFemale) {
        kcal -= 161.0;
      } else {
        kcal += 5.0;
      }
      double hourly = kcal / 24.0;
      // seconds of the hour not covered by idle, rest or active time
      int unaccounted = 3600 - (statsRecord.idleSeconds + statsRecord.restSeconds + statsRecord.activeSeconds);
      // Adds up to a quarter of the hourly figure, scaled by the non-idle share of the hour; idle
      // 1800 with nothing unaccounted gives 1.125 times hourly, and if the three times exceed an
      // hour only idle counts.
      kcal = (1.0 - Math.min(unaccounted >= 0 ? statsRecord.idleSeconds + unaccounted : statsRecord.idleSeconds, 3600.0) / 3600.0) * 0.25 * hourly + hourly;
    }
    return kcal;
  }
}
