/*
 * A developer screen that picks the server the app talks to. onCreate adds a switch bound to the
 * application's china-build flag. When an override is active, it restores the saved endpoint
 * choice from NudgeUrl, and it shows the URL fields only for the custom choice. Saving writes the
 * choice to NudgeUrl, then a non-cancelable dialog ends the process.
 */
package com.pridarix.up;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

public class ClientConfigurationActivity extends UpActivity {

    @InjectView(R.id.GV)
    RadioGroup rgEndPoint;

    @InjectView(R.id.gQ)
    View viewUrlEdits;

    @InjectView(R.id.iM)
    EditText etApiUrl;

    @InjectView(R.id.iO)
    EditText etImageUrl;

    @InjectView(R.id.IS)
    CheckBox cbScheme;

    @InjectView(R.id.PG)
    RelativeLayout chinaBuildSection;

    private SwitchCompat chinaBuildSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(WidgetUtil.inflateWithFont(this, R.layout.cg, null));
        // Must run after setContentView so the views exist. Until then every injected field is
        // null.
        ButterKnife.inject(this);

        chinaBuildSwitch = MaterialUIUtils.createSwitchCompat(this, R.style.iR);
        chinaBuildSection.addView(chinaBuildSwitch);

        // The stored state is set before the listener is attached, so this initial setChecked does
        // not write the flag back.
        chinaBuildSwitch.setChecked(ArmstrongApplication.getInstance().isChinaBuild());
        chinaBuildSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ArmstrongApplication.getInstance().setChinaBuild(isChecked);
            }
        });

        // Without an override, no radio button is checked. Saving then reads -1, takes the custom
        // branch and, with empty fields, shows the toast.
        if (NudgeUrl.isOverrideEnabled()) {
            switch (NudgeUrl.getEndPointType()) {
                // Endpoint types 0 to 3 map to radio buttons. Type 2 also fills the URL fields
                // from NudgeUrl and reveals them by hand, because the change listener is not
                // attached yet. Any other value leaves nothing checked.
                case 0:
                    rgEndPoint.check(R.id.Ha);
                    break;
                case 1:
                    rgEndPoint.check(R.id.Hf);
                    break;
                case 2:
                    rgEndPoint.check(R.id.GX);
                    viewUrlEdits.setVisibility(View.VISIBLE);
                    etApiUrl.setText(NudgeUrl.getApiHost());
                    etImageUrl.setText(NudgeUrl.getImageHost());
                    cbScheme.setChecked(NudgeUrl.customUseHttp);
                    break;
                case 3:
                    rgEndPoint.check(R.id.Hd);
                    break;
                default:
                    break;
            }
        }

        // Attached after the preset check, so restoring the saved selection does not change field
        // visibility. Every choice except Ha, Hf and Hd shows the URL fields.
        rgEndPoint.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.Ha || checkedId == R.id.Hf || checkedId == R.id.Hd) {
                    viewUrlEdits.setVisibility(View.GONE);
                } else {
                    viewUrlEdits.setVisibility(View.VISIBLE);
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayOptions(10);
        setActionBarStyle("Client Configuration", R.color.Q, R.drawable.cX, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @OnClick(R.id.dS)
    public void onSaveNewEndPoint() {
        // Any id other than the three preset buttons, including -1 when nothing is checked, is
        // treated as the custom endpoint.
        int selectedRadio = rgEndPoint.getCheckedRadioButtonId();

        if (selectedRadio == R.id.Ha) {
            NudgeUrl.useLiveEndpoint();
        } else if (selectedRadio == R.id.Hf) {
            NudgeUrl.useStagingEndpoint();
        } else if (selectedRadio == R.id.Hd) {
            NudgeUrl.useAlternateEndpoint();
        } else {
            String apiHost = etApiUrl.getText().toString();
            String imageHost = etImageUrl.getText().toString();
            boolean customUseHttp = cbScheme.isChecked();

            // Both hosts must be non-empty. Otherwise a toast is shown and the method returns
            // without saving or restarting.
            if (apiHost == null || apiHost.length() == 0 ||
                imageHost == null || imageHost.length() == 0) {
                Toast.makeText(this, "No API or Image url set", Toast.LENGTH_SHORT).show();
                return;
            } else {
                NudgeUrl.setCustomEndpoint(apiHost, imageHost, customUseHttp);
            }
        }

        // Reached only after the endpoint has been written to NudgeUrl.
        showRestartDialog();
    }

    private void showRestartDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        // The dialog can't be cancelled, so OK is the only way out. OK finishes the activity and
        // System.exit(0) ends the process, so no state from the old endpoint stays in memory.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle("End point changed!");
        dialogBuilder.setMessage("Hit OK to have the app restart and point to new end point.");
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        });
        dialogBuilder.show();
    }
}
