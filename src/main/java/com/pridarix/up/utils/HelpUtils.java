/*
 * Picks the drawable for a band illustration (hero, thumbnail, sync, alarm, charging or sleep)
 * from the band BandManager currently reports. Every method asks for the current band afresh on
 * each call and makes the same three-way choice between no band, the alternate model and the
 * standard one, so results follow whichever band is current when called.
 */
package com.pridarix.up.utils;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class HelpUtils {

    /**
     * Supporting another band model means extending the same branch in each of these methods.
     */
    public static int getBandHeroIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        // A null band means none is current; checking it first keeps isAlternateModel from being
        // called on null.
        if (jBand == null) {
            return R.drawable.band_hero_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_hero_alternate;
        } else {
            return R.drawable.band_hero_standard;
        }
    }

    public static int getBandThumbIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        if (jBand == null) {
            return R.drawable.band_thumb_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_thumb_alternate;
        } else {
            return R.drawable.band_thumb_standard;
        }
    }

    public static int getBandSyncIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        if (jBand == null) {
            return R.drawable.band_sync_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_sync_alternate;
        } else {
            return R.drawable.band_sync_standard;
        }
    }

    public static int getBandAlarmIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        if (jBand == null) {
            return R.drawable.band_alarm_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_alarm_alternate;
        } else {
            return R.drawable.band_alarm_standard;
        }
    }

    public static int getBandChargingIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        if (jBand == null) {
            return R.drawable.band_charging_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_charging_alternate;
        } else {
            return R.drawable.band_charging_standard;
        }
    }

    public static int getBandSleepIcon() {
        JBand jBand = BandManager.getInstance().getCurrentBand();
        if (jBand == null) {
            return R.drawable.band_sleep_no_band;
        } else if (jBand.isAlternateModel()) {
            return R.drawable.band_sleep_alternate;
        } else {
            return R.drawable.band_sleep_standard;
        }
    }
}
