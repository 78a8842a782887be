package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;

/**
 * The wizard's band selection step. Besides the choices of OpenSelectBandFragment (UP3, no band)
 * it lists the classic bands: UP (headphone jack), UP24 and UP Move (wireless). The pairing flows
 * return here by popping the back stack entry named after this class.
 */
public class SelectBandFragment extends OpenSelectBandFragment {

    private static final BandManager.BandType[] CLASSIC_BANDS = {
            BandManager.BandType.Armstrong, BandManager.BandType.Pottier, BandManager.BandType.Pele
    };

    /**
     * One button per classic band, labelled with the band's name, in the scroll area.
     */
    @Override
    protected void onViewInflated(LayoutInflater inflater, View header, Bundle savedInstanceState) {
        ScrollView scrollView = (ScrollView) header.findViewById(R.id.An);
        LinearLayout choices = new LinearLayout(inflater.getContext());
        choices.setOrientation(LinearLayout.VERTICAL);
        for (final BandManager.BandType bandType : CLASSIC_BANDS) {
            Button button = new Button(inflater.getContext());
            button.setText(bandType.getLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClassicBandSelected(bandType);
                }
            });
            choices.addView(button);
        }
        scrollView.addView(choices);
    }

    /**
     * The chosen type is kept for the later steps (location check, pairing, firmware update).
     */
    void onClassicBandSelected(BandManager.BandType bandType) {
        OOBESelectedBandType.getInstance().setBandType(bandType);
        switch (bandType) {
            case Armstrong:
                getWizard().showFragment(new com.pridarix.up.oobe.armstrong.WakeUpFragment());
                break;
            case Pottier:
                getWizard().showFragment(new com.pridarix.up.oobe.pottier.WakeUpFragment());
                break;
            default:
                getWizard().showFragment(new com.pridarix.up.oobe.pele.WakeUpFragment());
                break;
        }
    }
}
