/*
 * Thorpe wizard step shown when pairing fails. It overwrites the header and subtext with its own
 * strings once the view exists, and opens the wireless reconnect help screen on the troubleshoot
 * click. It cannot be skipped. Its next step is a fresh PairingFragment, so moving on tries
 * pairing again.
 */
package com.pridarix.up.oobe.thorpe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.R;
import com.pridarix.up.help.WirelessReconnectActivity;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;

public class PairingFailedFragment extends WizardFragment {

    public PairingFailedFragment() {
        super();
    }

    @InjectView(R.id.wA) TextView mHeader;
    @InjectView(R.id.wM) TextView mSubtext;

    @Override
    protected int getLayoutResId() {
        return R.layout.dj;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's text is replaced here each time the view is created.
        mHeader.setText(R.string.CS);
        mSubtext.setText(R.string.CT);
    }

    @OnClick(R.id.df)
    public void onTroubleshootClicked() {
        final Intent intent = new Intent(activity, WirelessReconnectActivity.class);

        startActivity(intent);
    }

    public boolean isSkippable() {
        return false;
    }


    @Override
    public WizardFragment getNextFragment() {
        return new PairingFragment();
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.withTitle(R.string.BW);
    }
}
