/*
 * A settings panel that shows the current band's picture and, for a band that qualifies, a single
 * button that starts a timed-step recording or, if a workout or timed step is already recording,
 * offers a different action. refresh decides what is shown from the current band's type, its
 * readiness and its recording state. While the panel is visible it registers with the owning
 * SubSettingsFragment for band events. Recording and sync-mode events are passed back to that
 * fragment as a cancelled sync result.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.bands.ResourceProvider;
import com.pridarix.up.utils.WidgetUtil;

public class StopwatchView extends AbstractSettingsView
        implements BandManager.OnBandEventListener {

    private static final String TAG = "StopwatchView";

    public StopwatchView(Fragment f) {
        super(f);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The layout must be inflated into this view before any findViewById call here can find
        // its children.
        WidgetUtil.inflateWithFont(getContext(), R.layout.hs, this);

        final JBand band = BandManager.getInstance().getCurrentBand();
        final ImageView bandImage = (ImageView)findViewById(R.id.pW);
        // With no current band, the image keeps whatever the layout gives it.
        if (band != null) {
            bandImage.setImageResource(ResourceProvider.getBandImage(band.getBandType()));
        }
    }

    @Override
    public String getHelpId() {
        return "stopwatch";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.nu);
    }

    @Override
    public void refresh() {
        super.refresh();

        // This container holds the button and is shown or hidden as a whole below.
        final View view = findViewById(R.id.Z);
        final JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            TextView btnView = (TextView)findViewById(R.id.Re);
            // Always passes false, so the summary is the not-connected text for the band type.
            btnView.setText(getSummaryResId(band.getBandType(), false));
        }

        // Example: a Pele band that is not ready is wireless, so the container is hidden. A Spitz
        // band that is not ready is not wireless, so it is shown. An Armstrong band is never
        // shown.
        if (band != null &&
                band.getBandType() != BandManager.BandType.Armstrong &&
                (band.isReady() || !isWirelessBand(band.getBandType()))) {
            JBLog.debug(TAG, "Connected to WirelessBand");
            view.setVisibility(VISIBLE);
            final Button btn = (Button)findViewById(R.id.db);
            ((SubSettingsFragment)fragment).addBandEventListener(this);
            // State is read once per refresh, so the button's label and action stay fixed until
            // refresh runs again.
            final JBand.RecordingState state = band.readRecordingState();
            if (state == JBand.RecordingState.WORKOUT || state == JBand.RecordingState.TIMED_STEP) {
                btn.setText(getContext().getString(R.string.jT));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = (FragmentActivity)fragment.getActivity();
                        // The band call below runs on a new thread only when ensureBandReady
                        // returns false.
                        boolean result = BandUtils.ensureBandReady(activity);
                        if (!result) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    band.isBusy();
                                }
                            }).start();
                        }
                    }
                });
            } else {
                btn.setText(getContext().getString(R.string.ka));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = (FragmentActivity)fragment.getActivity();
                        boolean result = BandUtils.ensureBandReady(activity);
                        if (!result) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // The band write runs off the UI thread, and this click
                                    // handler returns before it finishes.
                                    band.setRecordingState(JBand.RecordingState.TIMED_STEP);
                                }
                            }).start();
                            JBLog.debug(TAG, "BEVENT StopWatch onClick Current activity = " + fragment.getActivity().getClass().getName());
                        }
                    }
                });

            }


        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * Example: Pele with connected false gives QU, Sky gives Vh, and any unlisted type such as
     * Armstrong keeps nt.
     */
    int getSummaryResId(BandManager.BandType type, boolean connected) {

        int ret = R.string.nt;
        switch (type) {
            case Pele:
                ret = connected ? R.string.QT : R.string.QU;
                break;

            case Spitz:
            case Thorpe:
            case Sky:
            case Deion:
            case Phelps:
                ret = connected ? R.string.Vg : R.string.Vh;
                break;
            default:
                // no-op
                break;
        }
        return ret;
    }

    /**
     * Only these two types count as wireless, which decides whether refresh requires the band to
     * be ready.
     */
    private boolean isWirelessBand(BandManager.BandType type) {
        return (type == BandManager.BandType.Pele ||
                type == BandManager.BandType.Pottier);
    }

    @Override
    public void onBandEvent(BandManager.BandEvent event, JBand sourceBand) {
        JBLog.debug(TAG, "BEVENT UserEvent StopwatchView activity = " + fragment.getActivity().getClass().getName());
        switch (event) {
            case SYNC_START_ACTIVITY_SUCCEEDED:
            case SYNC_STOP_ACTIVITY_SUCCEEDED:
            case SYNC_MODE_SET:
            case SYNC_MODE_RESET:
            case RECORDING_STARTED:
            case RECORDING_STOPPED:

                JBLog.debug(TAG, "BEVENT UserEvent SleepModeRightRail onBandEvent = " + event.name());
                // Sends these events through the fragment's handling for a sync activity that
                // returns cancelled, with no result data.
                fragment.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, Activity.RESULT_CANCELED, null);
                break;
            // Failures are only logged. Events not listed here fall through the switch with no
            // action.
            case SYNC_START_MODE_FAILED:
            case SYNC_STOP_MODE_FAILED:
            case SYNC_MODE_FAILED:
                JBLog.debug(TAG, "BEVENT UserEvent StopwatchView onBandEvent = " + event.name());
                break;
        }
    }

}
