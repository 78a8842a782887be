package com.pridarix.up.oobe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;

/**
 * Last pairing step: the band is paired and shown as it is worn. Next goes on to the profile, or
 * home when an existing user only replaced the band. The subclasses pick the hero image per band.
 */
public class ReadyToWearFragment extends WizardFragment {

    @InjectView(R.id.rW)
    ImageView mHeroImage;

    @InjectView(R.id.DK)
    public TextView mSubtext;

    @InjectView(R.id.aci)
    public TextView mShowMeLink;

    @InjectView(R.id.vF)
    public ImageView mVideoPlay;

    @Override
    protected int getLayoutResId() {
        return R.layout.oobe_ready_to_wear;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The help link and its play icon show only once a help link is known.
        mShowMeLink.setVisibility(View.GONE);
        mVideoPlay.setVisibility(View.GONE);
        JBand band = BandManager.getInstance().peekBand();
        int heroImageRes = getHeroImageRes(band == null ? 0 : band.getProtocolVersion());
        if (heroImageRes != 0) {
            mHeroImage.setImageResource(heroImageRes);
        }
    }

    /**
     * The image of the band whose protocol version (its model and colour) is given; 0 keeps the
     * layout's image.
     */
    protected int getHeroImageRes(int protocolVersion) {
        return 0;
    }

    @Override
    public WizardFragment getNextFragment() {
        if (getWizardArguments().getBoolean("REPLACE_BAND")) {
            launchHomeActivity();
            return null;
        }
        return new OOBEUserProfileFragment();
    }

    protected void launchHomeActivity() {
        AfterCreateAccountBehavior.launchHomeActivity(activity);
    }

    /**
     * Tells the user that the band needs its firmware updated first; the only button goes on to
     * nextFragment.
     */
    protected void showBandDialog(BandManager.BandType bandType, final WizardFragment nextFragment) {
        new MaterialAlertDialogBuilder(getActivity())
                .setMessage(activity.getString(R.string.CO, bandType.getLabel()))
                .setTitle(R.string.CP)
                .setCancelable(false)
                .setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getWizard().showFragment(nextFragment);
                    }
                }).create().show();
    }
}
