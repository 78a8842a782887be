/*
 * Wizard step that shows battery help and, once the server's what's-new configuration arrives,
 * reveals a link to a charging help page. Each resume requests that configuration again. The
 * response handler stores the "charging" link in helpLink and sets mShowMeLink's visibility, and a
 * click opens the link only after it has been stored. Advancing leads to WakeUpFragment, and this
 * step stays on the back stack.
 */
package com.pridarix.up.oobe.pele;

import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.utils.HelpLinkUtils;

public class BatteryFragment extends WizardFragment {

    private static final String TAG = BatteryFragment.class.getSimpleName();


    private BandHelpLinks.HelpLink helpLink;

    @InjectView(R.id.aci)
    TextView mShowMeLink;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the step refreshes the link.
        loadWhatsNew();
        JBLog.debug(TAG, "onResume");
        SystemEvent.getPageViewEvent("BatteryHelp").save();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fa;
    }

    @Override
    public WizardFragment getNextFragment() {
        return new WakeUpFragment();
    }

    @Override
    public boolean shouldAddToBackStack() {
        return true;
    }

    @OnClick(R.id.aci)
    public void onWatchVideoClick() {
        // Before the response arrives, or when it has no charging link, the click does nothing.
        if(helpLink != null) {
            HelpLinkUtils.openHelpLink(getActivity() ,helpLink, "OOBE_BatteryFragment");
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
                // A null result leaves helpLink and the link's visibility as they were.
                if(whatsNew != null) {
                    helpLink = whatsNew.getConfiguration().getBandHelpLink("charging");
                    if(helpLink != null) {
                        mShowMeLink.setVisibility(View.VISIBLE);
                    }else {
                        mShowMeLink.setVisibility(View.GONE);
                    }
                }
            }


        });

        whatsNewRequest.enqueue();
    }
}
