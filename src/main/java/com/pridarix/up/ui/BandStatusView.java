/*
 * Shows the state of the current band taken from BandManager: its icon, its name, a battery bar
 * and label, and the last sync time, or a no-band message when there is no band. Callers refresh
 * it through updateDeviceStatus, which ends by calling updateLastSyncTime and updateBandIcon, or
 * through updateLastSyncTime alone. Every update reads the current band fresh from BandManager, so
 * the view keeps no band state of its own, only what is left in its child views. Each constructor
 * inflates R.layout.go into this layout once, through setUpViews.
 */
package com.pridarix.up.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.lifeline.LifelineUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.TimeZone;

public class BandStatusView extends LinearLayout {

    private final static String logTag = "BandStatusView";

    public BandStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpViews();
    }

    public BandStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    public BandStatusView(Context context) {
        super(context);
        setUpViews();
    }

    /**
     * Inflates the layout with the custom font into this view, then applies the font again to
     * R.id.abN and R.id.cz.
     */
    private void setUpViews() {

        WidgetUtil.inflateWithFont(getContext(), R.layout.go, this);
        WidgetUtil.applyCustomFont(findViewById(R.id.abN));
        WidgetUtil.applyCustomFont(findViewById(R.id.cz));
    }

    /**
     * A null band hides the icon; any other band gets the image that iconForBand picks, and the
     * icon is made visible.
     */
    private void updateBandIcon(JBand band) {
        ImageView icon = (ImageView) this.findViewById(R.id.cA);
        if (band == null) {
            icon.setVisibility(GONE);
        } else {
            int img_id = iconForBand(band);
            icon.setImageResource(img_id);
            icon.setVisibility(VISIBLE);
        }
    }

    /**
     * Checks run in priority order and the first match wins: Bluetooth off while the band has a
     * connection error, then a timeout or fatal fault, then Android_wear, low battery, a completed
     * OTA stage, and finally the band type. For example, a Spitz band with a low battery and no
     * connection error gets R.drawable.ds, not R.drawable.BW.
     */
    private int iconForBand(JBand band) {
        int imgID;

        if (band == null) {
            // The same image that showNoBand uses for the no-band state.
            imgID = R.drawable.xe;
        } else {

            if (band.hasConnectionError()) {
                // With Bluetooth off, this image wins whatever the kind of connection error.
                if (!BandManager.getInstance().isBluetoothEnabled()) {
                    return R.drawable.dE;
                }

                switch (band.getConnectionError()) {
                    case CONNECTION_TIMEOUT:
                    case FATAL_FAULT:
                        return R.drawable.Eq;
                    default:
                        // Leave the switch statement case and fallthrough to show another image.
                        break;
                }
            }

            if (band.getBandType() == BandManager.BandType.Android_wear) {
                return R.drawable.cJ;
            }

            if (band.isBatteryLow()) {
                imgID = R.drawable.ds;
                return imgID;
            }

            if (band.getCurrentEvent() == BandManager.BandEvent.OTA_STAGE_COMPLETED) {
                imgID = R.drawable.BM;
                return imgID;
            }

            // Types not listed here, such as Armstrong or Phelps, fall to the default image.
            switch (band.getBandType()) {
                case Pele:
                    if (band.getCurrentEvent() == BandManager.BandEvent.OTA_STAGE_COMPLETED) {
                        return R.drawable.xW;
                    } else {
                        return R.drawable.xs;
                    }

                case Spitz:
                case Sky:
                case Deion:
                case Thorpe:
                    imgID = R.drawable.BW;
                    break;

                case Android_coprocessor:
                    imgID = R.drawable.yd;
                    break;

                default:
                    imgID = R.drawable.do_;
                    break;
            }

        }
        return imgID;
    }

    /**
     * With no current band the sync text is left as it was. Otherwise the date and the time, both
     * in the device's default time zone with the user's 12/24-hour format, fill R.string.az.
     */
    public void updateLastSyncTime() {

        // Find if band is connected or paired
        JBand band = BandManager.getInstance().getCurrentBand();

        JBLog.debug(logTag, "updateLastSyncTime()");
        if (band != null) {
            long lastSyncTime = band.getLastEventSyncTime();
            final TextView tv_lastsync_time = (TextView) findViewById(R.id.wF);
            // A value of zero or less is treated as no sync yet, and the text is hidden with
            // INVISIBLE, which keeps its space in the layout.
            if (lastSyncTime > 0) {
                String strDate = LifelineUtils.getInstance().formatDayOrDate(lastSyncTime, TimeZone.getDefault().getID(), false, false);
                String strTime = TimeZoneUtils.formatForTimezone(lastSyncTime, DateFormat.getTimeFormat(getContext()), TimeZone.getDefault().getID());
                String strLastSync = getContext().getString(R.string.az, strDate, strTime);
                tv_lastsync_time.setText(strLastSync);
                tv_lastsync_time.setVisibility(VISIBLE);
            } else {
                tv_lastsync_time.setVisibility(INVISIBLE);
            }

        }

    }

    public void updateDeviceStatus() {
        JBLog.debug(logTag, "updateDeviceStatus()");
        // The application context supplies the battery strings.
        final Application context = ArmstrongApplication.getInstance();

        // Find if band is connected or paired
        JBand band = BandManager.getInstance().getCurrentBand();

        // With no band, only the no-band state is shown, and the name, battery and sync views are
        // not touched.
        if (band == null) {
            onNoBand(false);
        } else {

            // Show appropriate status message and icon according to band type
            switch (band.getBandType()) {
                // Pele has no body of its own and falls through to the shared case below.
                case Pele:

                case Spitz:
                case Sky:
                case Deion:
                case Thorpe:
                case Armstrong:
                case Pottier:
                case Phelps:
                    findViewById(R.id.cA).setVisibility(View.VISIBLE);
                    findViewById(R.id.cX).setVisibility(View.VISIBLE);
                    findViewById(R.id.cA).setVisibility(View.VISIBLE);
                break;

                case Android_wear:
                    onNoBand(true);
                    (findViewById(R.id.cA)).setVisibility(View.GONE);
                    (findViewById(R.id.cX)).setVisibility(View.GONE);
                    (findViewById(R.id.cU)).setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            TextView textV = (TextView) findViewById(R.id.cz);
            textV.setText(band.getDisplayName());

            // Reverses what showNoBand does: R.id.Ck is hidden and R.id.cx is shown again.
            findViewById(R.id.Ck).setVisibility(INVISIBLE);
            findViewById(R.id.cx).setVisibility(VISIBLE);

            //------------------------- Battery Indication Logic ----------------------------------

            int battLevel = band.getBattery();
            // The day count picks the label: below 0 gives aE, 0 gives aD, 1 gives aB, and
            // anything higher gives aC formatted with the count, so 5 gives aC with 5.
            int lowBattFlag = band.getBatteryLifeDays();

            String lowBatteryString;
            if (lowBattFlag < 0) {
                lowBatteryString = context.getString(R.string.aE);
            } else if (lowBattFlag == 0) {
                lowBatteryString = context.getString(R.string.aD);
            } else if (lowBattFlag == 1) {
                lowBatteryString = context.getString(R.string.aB);
            } else {
                lowBatteryString = context.getString(R.string.aC, lowBattFlag);
            }

            final ProgressBar progBatt = (ProgressBar) findViewById(R.id.cU);
            final Resources resources = getResources();
            final TextView battLevelText = (TextView) findViewById(R.id.NR);

            // For Pele only R.id.cX is hidden, and the bar and label are left exactly as a
            // previous update set them.
            if (band.getBandType() == BandManager.BandType.Pele) {
                (findViewById(R.id.cX)).setVisibility(View.INVISIBLE);
            } else {
                // A negative level is treated as unknown, so the bar and label are hidden but keep
                // their space.
                if (battLevel >= 0) {

                    // A low battery switches the bar to the red drawable and the label to red;
                    // otherwise they are black with the normal drawable.
                    if (band.isBatteryLow()) {
                        progBatt.setProgressDrawable(resources.getDrawable(R.drawable.zE));
                        battLevelText.setTextColor(resources.getColor(android.R.color.holo_red_light));
                    } else {
                        battLevelText.setTextColor(getResources().getColor(android.R.color.black));
                        progBatt.setProgressDrawable(resources.getDrawable(R.drawable.zD));
                    }

                    // A level of 0, 1 or 2 is drawn as 3, so a nearly empty battery still shows a
                    // sliver on the bar.
                    if (battLevel < 3) { // Lowest battery level shown
                        battLevel = 3;
                    }
                    progBatt.setVisibility(View.VISIBLE);
                    battLevelText.setVisibility(View.VISIBLE);
                    progBatt.setProgress(battLevel);
                    // The label shows the days-left text wrapped in R.string.ay, not the numeric
                    // level.
                    battLevelText.setText(context.getString(R.string.ay, lowBatteryString));
                } else {
                    progBatt.setVisibility(View.INVISIBLE);
                    battLevelText.setVisibility(View.INVISIBLE);
                }
            }



            // Runs after the status is set, so the sync text and the icon come from the same band
            // read.
            updateLastSyncTime();

            updateBandIcon(band);

        }
    }

    private void onNoBand(boolean isNudgeRequired) {

        showNoBand();
    }

    /**
     * R.id.NR is the same view as the battery label, so it is reused here for the no-band text
     * R.string.jO and made visible; the next update for a band overwrites it.
     */
    private void showNoBand() {
        findViewById(R.id.Ck).setVisibility(VISIBLE);
        TextView statusView;
        statusView = (TextView) findViewById(R.id.NR);
        statusView.setText(R.string.jO);
        statusView.setVisibility(VISIBLE);

        ((ImageView) findViewById(R.id.cA)).setImageResource(R.drawable.xe);
        findViewById(R.id.cA).setVisibility(View.VISIBLE);
        findViewById(R.id.cx).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the icon, R.id.cX and the battery bar, and puts a pairing text into the name field:
     * R.string.Wy when nudging, otherwise R.string.WA, each formatted with the current user's
     * first name.
     */
    private void showPairPrompt(boolean isNudgeRequired) {

        findViewById(R.id.cA).setVisibility(View.GONE);
        findViewById(R.id.cX).setVisibility(View.GONE);
        findViewById(R.id.cU).setVisibility(View.GONE);
        findViewById(R.id.Ck).setVisibility(INVISIBLE);
        findViewById(R.id.cx).setVisibility(View.VISIBLE);
        findViewById(R.id.wF).setVisibility(INVISIBLE);
        int strResIndex = isNudgeRequired ?
                R.string.Wy : R.string.WA;
        final String deviceDesc = getContext().getString(strResIndex,
                User.getCurrent().first);
        ((TextView) findViewById(R.id.cz)).setText(deviceDesc);
    }

    private void setDeviceName(JBand band) {
        ((TextView) findViewById(R.id.cz)).setText(band.getDisplayName());
    }

    private void hideStatusText() {
        // GONE here, unlike the INVISIBLE used elsewhere, so the label gives up its space in the
        // layout.
        findViewById(R.id.NR).setVisibility(View.GONE);
    }

}
