/*
 * Screen shown after a firmware update. It reuses the shared ready-to-wear screen with its subtext
 * hidden, its own header text and the Pele hero images. Advancing finishes the setup activity, and
 * launches home first unless the LAUNCH_HOME argument is false.
 */
package com.pridarix.up.oobe.pele;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;

public class FirmwareUpdateSuccessFragment extends com.pridarix.up.oobe.ReadyToWearFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // mSubtext is used only after super.onCreateView has returned the inflated view. INVISIBLE
        // keeps the view's space in the layout.
        mSubtext.setVisibility(View.INVISIBLE);
        TextView header = (TextView) ButterKnife.findById(view, R.id.DA);
        header.setText(R.string.Lm);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("FirmwareUpdateSuccess").save();
    }

    @Override
    protected int getHeroImageRes(int position) {
        return ImageFactory.getProvider(ImageType.PELE_HERO).getImageResource(position);
    }

    @Override
    public WizardFragment getNextFragment() {
        // A missing LAUNCH_HOME argument counts as true. The activity is finished either way, and
        // null is returned instead of a next step.
        if (getWizardArguments().getBoolean("LAUNCH_HOME", true)) {
            launchHomeActivity();
        }
        activity.finish();
        return null;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.SKIP_NAV.withDefaultAnimation().hide();
    }
}
