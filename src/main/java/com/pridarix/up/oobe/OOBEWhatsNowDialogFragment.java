/*
 * Opens the support page for the stored band type when the learn-more text is tapped, and records
 * a page view on each resume.
 */
package com.pridarix.up.oobe;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Dialog that shows a learn-more link for bandType. dialogType and bandType are written to the saved state;
 * bandType comes from setBandType on each new instance.
 */
public class OOBEWhatsNowDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String logTag = "armstrong.oobe.OOBEWhatsNowDialogFragment";
    private TextView titleText;
    private TextView descriptionText;
    private Button okButton;
    private Button dismissButton;
    private TextView learnMoreText;
    private BandManager.BandType bandType;
    private int dialogType;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JBLog.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Uses STYLE_NO_FRAME with the style resource g.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.g);
        // The keys match onSaveInstanceState. Without saved state, the values set through the
        // setters before showing are kept.
        if (savedInstanceState != null) {
            dialogType = savedInstanceState.getInt("dialog-type");
            bandType = (BandManager.BandType) savedInstanceState.getSerializable("band-type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        learnMoreText = (TextView)v.findViewById(R.id.MO);
        learnMoreText.setOnClickListener(this);

        return null;
    }


    @Override
    public void onResume() {
        JBLog.debug(logTag, "onResume");
        super.onResume();
        // The page view is named by this class's simple name.
        SystemEvent pageView = SystemEvent.getPageViewEvent(this.getClass().getSimpleName());
        pageView.save();
    }

    @Override
    public void onSaveInstanceState(Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putInt("dialog-type", dialogType);
        outState.putSerializable("band-type", bandType);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        WidgetUtil.recycleView(getView());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MO:
                // The link target depends on bandType, which is restored from saved state.
                Uri webUri = Uri.parse(NudgeUrl.getBandSupportUrl(bandType));
                startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                break;
        }
    }

    /**
     * Stored and saved but not otherwise read in this class.
     */
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    public void setBandType(BandManager.BandType bandType) {
        this.bandType = bandType;
    }
}
