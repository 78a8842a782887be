/*
 * Pottier pairing-failed screen that fills its header and subtext with fixed strings and records a
 * page view when its view is created. A troubleshoot tap opens WirelessReconnectActivity. Moving
 * forward builds a new PairingFragment so pairing can be retried, and the screen uses R.string.Oc
 * as its title and stays off the back stack.
 */
package com.pridarix.up.oobe.pottier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.help.WirelessReconnectActivity;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFailedFragment extends WizardFragment {

    @InjectView(R.id.DA)
    TextView mHeader;

    @InjectView(R.id.DK)
    TextView mSubtext;

    @Override
    protected int getLayoutResId() {
        return R.layout.fh;
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The injected TextViews are used only after super.onViewCreated has run.
        mHeader.setText(R.string.PF);
        mSubtext.setText(R.string.Ob);

        SystemEvent.getPageViewEvent("PairingFailed").save();
    }

    @OnClick(R.id.ep)
    public void onTroubleshootClicked() {
        // activity is the inherited host reference; the reconnect screen starts on top of this one
        // and no result is requested.
        startActivity(new Intent(activity, WirelessReconnectActivity.class));
    }

    @Override
    public boolean shouldAddToBackStack() {
        return false;
    }

    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.Oc);
    }

}
