/*
 * Shows a live workout readout from the current wearable band: steps, calories and distance, plus
 * a progress bar driven by steps. A toggle button starts a workout by turning on live mode and
 * putting the band into WORKOUT recording, or stops it by turning live mode off. The activity
 * listens to BandManager only while resumed, copies each LIVE_STEP reading into its fields and
 * redraws. workoutActive is shared by the toggle, the start-up check and the redraw, which labels
 * the button START or STOP. Destroying the activity turns live mode off on a wearable band.
 */
package com.pridarix.up.staging;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class TreadMillDashboard extends UpActivity implements BandManager.OnBandEventListener {

    /**
     * These counters hold the last live reading and are replaced, not added to, on each LIVE_STEP
     * event.
     */
    private int steps;
    private int calories;
    private double distance;
    private int pace;
    private boolean workoutActive;

    public TreadMillDashboard() {
        workoutActive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(WidgetUtil.inflateWithFont(this, R.layout.T, null));
        // Keeps the screen awake while the dashboard is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.SH).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JBand band = BandManager.getInstance().getCurrentBand();
                // Presses do nothing unless a band exists, is a wearable type and reports ready.
                if (band != null && band.isWearableType() && band.isReady()) {
                    if (!workoutActive) {
                        band.setLiveMode(true);
                        JBand.RecordingState recordingState = band.readRecordingState();
                        // Switches the recording state only when it is unknown (null) or not
                        // already WORKOUT, so a running workout is left as it is.
                        if (null == recordingState || recordingState != JBand.RecordingState.WORKOUT) {
                            band.setRecordingState(JBand.RecordingState.WORKOUT);
                        }
                        workoutActive = true;
                    } else {
                        band.isBusy();
                        // isBusy stops the band's recording, then live mode is turned off.
                        band.setLiveMode(false);
                        // Clears the flag so the next press takes the start branch and
                        // refreshViews labels the button START.
                        workoutActive = false;
                    }
                    refreshViews();
                }
            }
        });

        findViewById(R.id.SG).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zeroes only the on-screen counters; the band's mode and workoutActive stay as
                // they are, and the next LIVE_STEP overwrites the zeros.
                resetStats();
                refreshViews();
            }
        });

        JBand band = BandManager.getInstance().getCurrentBand();
        // Resumes a workout the band is already recording, turning live mode back on; unlike the
        // toggle, this check does not test isWearableType or isReady.
        if (band != null && band.readRecordingState() == JBand.RecordingState.WORKOUT) {
            band.setLiveMode(true);
            workoutActive = true;
        }

        // Counters start at zero even when a workout is resumed, until the first LIVE_STEP
        // arrives.
        resetStats();
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Band events arrive only between onResume and onPause, so readings sent while paused are
        // missed; because each reading is a full total, the next one after resuming corrects the
        // display.
        BandManager.getInstance().addBandListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BandManager.getInstance().removeBandListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null && band.isWearableType()) {
            band.setLiveMode(false);
        }
    }

    @Override
    public void onBandEvent(BandManager.BandEvent event, JBand band) {

        switch (event)
        {
            case LIVE_STEP:
                // The cast below truncates calories, for example 12.9 kcal shows as 12.
                steps = band.getLiveStep().steps;
                pace = band.getLiveStep().pace;
                distance = band.getLiveStep().distM;
                calories = (int) band.getLiveStep().kcals;
                refreshViews();
                break;
            default:
                break;
        }

    }

    private void resetStats() {
        steps = 0;
        pace = 0;
        calories = 0;
        distance = 0;
    }

    private void refreshViews() {
        // Posting through runOnUiThread lets this be called from the band callback as well as from
        // click handlers; on the UI thread it runs at once.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TextView stepsView = (TextView) findViewById(R.id.SI);
                stepsView.setText(String.valueOf(steps));
                
                TextView caloriesView = (TextView) findViewById(R.id.SF);
                caloriesView.setText(String.valueOf(calories));

                TextView distanceView = (TextView) findViewById(R.id.SE);
                // Distance is shown unformatted as a double, for example 1234.5 shows as "1234.5".
                distanceView.setText(String.valueOf(distance));
                
                TextView toggleButton = (TextView) findViewById(R.id.SH);
                if(workoutActive) {
                    toggleButton.setText("STOP");
                } else {
                    toggleButton.setText("START");
                }
                
                
                ProgressBar progress = (ProgressBar) findViewById(R.id.Gw);
                // Raw step count is used as progress, and ProgressBar clamps it to the bar's
                // maximum.
                progress.setProgress(steps);

            }
        });
    }

}
