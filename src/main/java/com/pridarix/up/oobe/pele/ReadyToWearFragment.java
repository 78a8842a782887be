/*
 * Pele version of the ready-to-wear screen. It hides one view and shows Pele hero images. On each
 * resume it sets the header and asks the server for its what's-new configuration; a "wearing" help
 * link that exists and is not of type hide makes the link and video-play views visible. Moving on
 * checks for a firmware update first. If one is mandatory, the download starts at once, and then
 * either a band dialog leading to FirmwareUpdatingFragment appears, or a flag is recorded in the
 * wizard arguments and the flow goes on to the parent's next step.
 */
package com.pridarix.up.oobe.pele;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.FirmwareUpdater;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;
import com.pridarix.up.utils.HelpLinkUtils;

public class ReadyToWearFragment extends com.pridarix.up.oobe.ReadyToWearFragment {

    private static final String TAG = ReadyToWearFragment.class.getSimpleName();
    private BandHelpLinks.HelpLink helpLink;

    @InjectView(R.id.DA)
    TextView mHeader;

    @InjectView(R.id.DK)
    TextView mSubtext;

    @Override
    protected void onViewInflated(final LayoutInflater layoutInflater, final View view, final Bundle savedInstanceState) {
        super.onViewInflated(layoutInflater, view, savedInstanceState);
        // Runs after the parent's onViewInflated, so the view with id Nr is already in place to
        // hide.
        view.findViewById(R.id.Nr).setVisibility(View.GONE);
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    protected int getHeroImageRes(int position) {
        return ImageFactory.getProvider(ImageType.PELE_HERO).getImageResource(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHeader.setText(R.string.NR);
        loadWhatsNew();
        SystemEvent.getPageViewEvent("ReadyToWear").save();
    }

    @OnClick(R.id.vF)
    public void onWatchVideoClick() {

        // Does nothing until a response has stored a help link.
        if(helpLink != null) {
            HelpLinkUtils.openHelpLink(getActivity() ,helpLink, "ReadyToWearFragment");
        }
    }

    public void loadWhatsNew(){
        // For looking up firmware version
        JBand band = BandManager.getInstance().peekBand();
        String firmwareVersion = band == null ? null : band.getVersion();
        String hardwareProductId = band == null ? null : band.getBid();

        WhatsNewRequest whatsNewRequest = new WhatsNewRequest(getActivity(), BandManager.BandType.Pele,
                firmwareVersion, hardwareProductId, new TaskHandler(this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onWhatsNew((WhatsNew)result, task);
            }

            public void onWhatsNew(WhatsNew whatsNew, ArmstrongTask<WhatsNew> task) {
                if(whatsNew != null) {
                    helpLink = whatsNew.getConfiguration().getBandHelpLink("wearing");
                    // Both views are shown only for a link that exists and is not of type hide;
                    // otherwise both are set to GONE. A null result changes nothing.
                    if(helpLink != null && helpLink.link_type != BandHelpLinks.LinkType.hide) {
                        mShowMeLink.setVisibility(View.VISIBLE);
                        mVideoPlay.setVisibility(View.VISIBLE);
                    }else {
                        mShowMeLink.setVisibility(View.GONE);
                        mVideoPlay.setVisibility(View.GONE);
                    }
                }
            }
        });

        whatsNewRequest.enqueue();
    }

    @Override
    public WizardFragment getNextFragment() {
        // The band may be null and is passed to the update check as it is.
        JBand band = BandManager.getInstance().peekBand();
        JBand.NewFirmwareStatus status = FirmwareUpdater.getInstance().checkForFirmwareUpdates(
                WhatsNew.getWhatsNew(), band);
        if (status == JBand.NewFirmwareStatus.MANDATORY) {
            // The download starts before the REPLACE_BAND branch, so both paths begin staging
            // firmware.
            FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
            // A missing REPLACE_BAND argument reads as false.
            boolean replaceBand = getWizardArguments().getBoolean("REPLACE_BAND");
            if (replaceBand) {
                showBandDialog(BandManager.BandType.Pele, new FirmwareUpdatingFragment());
                return null;
            }
            // Written to the shared wizard arguments before super.getNextFragment runs, so that
            // call and later steps can read it.
            getWizardArguments().putBoolean("MANDATORY_FIRMWARE_UPDATE_AVAILABLE", true);
        }
        return super.getNextFragment();
    }
}
