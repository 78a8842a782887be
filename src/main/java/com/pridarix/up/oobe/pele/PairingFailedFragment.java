/*
 * Screen shown when pairing fails. It fills in the header and subtext, opens a troubleshooting
 * activity on request, and on continue starts pairing again with a fresh PairingFragment. It is
 * kept off the back stack, so going back does not return to it.
 */
package com.pridarix.up.oobe.pele;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.help.TroubleshootingActivity;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFailedFragment extends WizardFragment {

    @InjectView(R.id.DA)
    TextView mHeader;

    @InjectView(R.id.DK)
    TextView mSubtext;

    @Override
    protected int getLayoutResId() {
        return R.layout.eY;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The injected text views must already be bound when these two calls run.
        mHeader.setText(R.string.PF);
        mSubtext.setText(R.string.NT);

        SystemEvent.getPageViewEvent("ParingFailed").save();
    }

    @OnClick(R.id.ep)
    public void onTroubleshootClicked() {
        BandManager.BandType bandType = BandManager.BandType.Pele;
        bandType.ordinal();
        Intent intent = new Intent(getActivity(), TroubleshootingActivity.class);
        intent.putExtra("pairing_failed", true);
        startActivity(intent);
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public WizardFragment getNextFragment() {
        // Continuing retries pairing from the start.
        return new PairingFragment();
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.Oc);
    }
}
