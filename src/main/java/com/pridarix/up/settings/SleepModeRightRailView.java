/*
 * Builds a settings view that shows the current band's sleep recording status and a button that
 * acts on it. The constructor inflates the layout and sets the band icon; refresh hides the rail
 * when there is no band or the band is an Armstrong, and otherwise sets the text and button by
 * recording state and registers this view for band events on the SubSettingsFragment. Button
 * clicks do their band work on a new thread. When a sync or recording success event arrives, the
 * view unregisters and hands the fragment a sync result.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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

public class SleepModeRightRailView extends AbstractSettingsView implements BandManager.OnBandEventListener
{
    private static final String TAG = "SleepModeRightRailView";

    public SleepModeRightRailView(Fragment fragment)
    {
        super(fragment);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        WidgetUtil.inflateWithFont(getContext(), R.layout.hh, this);

        // The icon is set once, at construction; with no current band the layout's own image
        // stays.
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null)
        {
            ImageView imageView = (ImageView) findViewById(R.id.pW);
            imageView.setImageResource(ResourceProvider.getBandIcon(band.getBandType()));
        }
    }

    @Override
    public String getHelpId()
    {
        return SettingsUtils.Links.SLEEP_MODE_RIGHT_RAIL;
    }

    @Override
    public String getTitle()
    {
        return getContext().getString(R.string.SW);
    }

    @Override
    public void refresh()
    {
        super.refresh();
        final View railView = findViewById(R.id.Z);

        final JBand band = BandManager.getInstance().getCurrentBand();
        // INVISIBLE keeps the rail's space in the layout. Returning here skips listener
        // registration, so no band events reach this view in this case.
        if (band == null || band.getBandType() == BandManager.BandType.Armstrong)
        {
            railView.setVisibility(View.INVISIBLE);
            return;
        }

        JBLog.debug(TAG, "Connected to WirelessBand");

        final TextView textView = (TextView) findViewById(R.id.Re);
        railView.setVisibility(View.VISIBLE);
        // The next line casts fragment to SubSettingsFragment, which throws ClassCastException for
        // any other fragment type; registration happens on every refresh that gets this far.
        final Button button = (Button) findViewById(R.id.db);
        ((SubSettingsFragment) fragment).addBandEventListener(this);

        // Only SLEEP gets the first button; every other recording state falls to default, which
        // offers to set SLEEP.
        switch (band.readRecordingState())
        {
            case SLEEP:
                textView.setText(getStatusStringRes(band.getBandType(), false));
                button.setText(getContext().getString(R.string.jS));

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The band call runs off the UI thread, and only when ensureBandReady
                        // returns false.
                        if (!BandUtils.ensureBandReady((FragmentActivity) fragment.getActivity()))
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    band.isBusy();
                                }
                            }).start();

                        }
                    }
                });
                break;

            default:
                textView.setText(getStatusStringRes(band.getBandType(), true));
                button.setText(getContext().getString(R.string.jZ));

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!BandUtils.ensureBandReady((FragmentActivity) fragment.getActivity()))
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    band.setRecordingState(JBand.RecordingState.SLEEP);
                                }
                            }).start();
                        }
                    }
                });

                break;
        }

    }

    /**
     * Picks the status text by band type and state: a Phelps band outside sleep gets R.string.Ve
     * and in sleep R.string.Vf. Types not listed, Armstrong among them, keep R.string.lJ whichever
     * state is passed.
     */
    int getStatusStringRes(BandManager.BandType type, boolean isNotInSleepState)
    {
        int res = R.string.lJ;

        switch (type)
        {
            case Pele:
                res = isNotInSleepState ? R.string.QR : R.string.QS;
                break;
            case Spitz:
            case Thorpe:
            case Sky:
            case Deion:
                res = isNotInSleepState ? R.string.Wk : R.string.Wl;
                break;
            case Phelps:
                res = isNotInSleepState ? R.string.Ve : R.string.Vf;
                break;
        }
        return res;
    }

    @Override
    public void onBandEvent(BandManager.BandEvent bandEvent, JBand band)
    {
        JBLog.debug(TAG, "BEVENT UserEvent SleepModeRightRail activity = " + fragment.getActivity().getClass().getName());
        switch (bandEvent)
        {
            case SYNC_START_SLEEP_SUCCEEDED:
            case SYNC_STOP_SLEEP_SUCCEEDED:
            case SYNC_MODE_SET:
            case SYNC_MODE_RESET:
            case RECORDING_STARTED:
            case RECORDING_STOPPED:
                JBLog.debug(TAG, "BEVENT UserEvent SleepModeRightRail onBandEvent = " + bandEvent.name());
                ((SubSettingsFragment) fragment).removeBandEventListener(this);
                // Passes the request code a BandSyncActivity result would carry, with
                // RESULT_CANCELED and no data.
                fragment.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, Activity.RESULT_CANCELED, null);
                break;

            // Failure events are only logged and the listener stays registered, so a later success
            // can still report.
            case SYNC_START_MODE_FAILED:
            case SYNC_STOP_MODE_FAILED:
            case SYNC_MODE_FAILED:
                JBLog.debug(TAG, "BEVENT UserEvent SleepModeRightRail onBandEvent = " + bandEvent.name());
                break;
        }
    }
}
