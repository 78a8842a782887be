/*
 * Shows a band control inside a settings fragment and sets up its one button from the current band
 * on each refresh. The band icon comes from ResourceProvider by band type. For Spitz, Pottier,
 * Thorpe, Sky and Deion bands, the button's label and click action depend on whether the band
 * reports POWER_NAP as its recording state; for Armstrong bands or no band the container is
 * hidden. Clicks run the band call on a new thread only when BandUtils.ensureBandReady returns
 * false. As a band listener, a recording start or stop removes this view from the fragment's
 * listeners and passes a sync result to the fragment's onActivityResult.
 */
package com.pridarix.up.settings;

import android.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.bands.ResourceProvider;
import com.pridarix.up.utils.WidgetUtil;

public class PowerNapRightRailView extends AbstractSettingsView implements BandManager.OnBandEventListener {
    private static final String TAG = "PowerNapRightRailView";

    /**
     * refresh and onBandEvent cast the inherited fragment to SubSettingsFragment, so the fragment
     * passed here must be one.
     */
    public PowerNapRightRailView(Fragment f) {
        super(f);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(getContext(), R.layout.gf, this);
    }

    @Override
    public String getHelpId() {
        return "powernap";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.SU);
    }

    @Override
    public void refresh() {
        super.refresh();

        // INVISIBLE rather than GONE, so the hidden container still keeps its space in the layout.
        View bandSelectionButtonContainer = findViewById(R.id.Z);
        final JBand band = BandManager.getInstance().getCurrentBand();
        if (band == null) {
            bandSelectionButtonContainer.setVisibility(View.INVISIBLE);
        } else {
            ImageView bandIcon = (ImageView) findViewById(R.id.qa);
            bandIcon.setImageResource(ResourceProvider.getBandIcon(band.getBandType()));
            bandIcon.setVisibility(VISIBLE);

            SubSettingsFragment settingsFragment = (SubSettingsFragment) fragment;
            // The return value of getFlagsForView is not used here.
            settingsFragment.getFlagsForView(this);
            final BandManager.BandType bandType = band.getBandType();

            // Band types not listed here fall through without a default, so the container keeps
            // whatever visibility it had before.
            switch (bandType) {
                case Spitz:
                case Pottier:
                case Thorpe:
                case Sky:
                case Deion:
                    JBLog.debug(TAG, "Connected to WirelessBand");
                    findViewById(R.id.Z).setVisibility(View.VISIBLE);
                    Button tv = (Button) findViewById(R.id.db);

                    // The recording state is read on the calling thread during refresh, while both
                    // click actions move their band calls onto a new thread.
                    if (band.readRecordingState() == JBand.RecordingState.POWER_NAP) {
                        tv.setText(getContext().getString(R.string.jQ));
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The band call runs only when ensureBandReady returns false; when
                                // it returns true the click does nothing more here.
                                if (!BandUtils.ensureBandReady((FragmentActivity) fragment.getActivity())) {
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
                        tv.setText(getContext().getString(R.string.jY));
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!BandUtils.ensureBandReady((FragmentActivity) fragment.getActivity())) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Starts a POWER_NAP recording; the view is updated
                                            // only on a later refresh or through onBandEvent.
                                            band.setRecordingState(JBand.RecordingState.POWER_NAP);
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                    break;
                case Armstrong:
                    JBLog.debug(TAG, "Connected to WiredBand");
                    bandSelectionButtonContainer.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onBandEvent(BandManager.BandEvent ev, JBand band) {
        JBLog.debug(TAG, "BEVENT UserEvent PowerNapRightRail activity = " +
                this.fragment.getActivity().getClass().getName());
        // Only RECORDING_STARTED and RECORDING_STOPPED are handled; other events only produce the
        // log line above.
        switch (ev) {
            case RECORDING_STARTED:
            case RECORDING_STOPPED:
                JBLog.debug(TAG, "BEVENT UserEvent PowerNapRightRail onBandEvent = " + ev.name());
                ((SubSettingsFragment) fragment).removeBandEventListener(this);
                // Calls the fragment's onActivityResult directly with the sync request code,
                // result 0 and no data, reusing the fragment's handling of a finished sync.
                fragment.onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
                break;
        }
    }
}
