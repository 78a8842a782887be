/*
 * Screen for choosing which server end point the app uses. On creation it inflates the layout,
 * binds the views, checks the radio button that matches the stored end point type and shows the
 * URL fields only for the custom choice. Saving either applies one of three preset end points or
 * stores a custom API and image URL pair, then shows a dialog that cannot be cancelled and whose
 * OK ends the whole process.
 */
package com.pridarix.up;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

public class EndPointConfigActivity extends UpActivity {

    /**
     * This field and the four below are null until ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.Dg)
    RadioGroup rgEndPoint;

    @InjectView(R.id.gD)
    View viewUrlEdits;

    @InjectView(R.id.io)
    EditText etApiUrl;

    @InjectView(R.id.iq)
    EditText etImageUrl;

    @InjectView(R.id.Fe)
    CheckBox cbScheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = WidgetUtil.inflateWithFont(this, R.layout.ct, null);
        setContentView(contentView);
        // Must come after setContentView, since the views are looked up in the activity's content.
        ButterKnife.inject(this);

        if (NudgeUrl.isEndPointConfigured()) {

            // Stored types map to buttons: 0 to Dm, 1 to Dr, 3 to Dp and 2 to Dj; any other value
            // leaves no button checked.
            switch (NudgeUrl.getEndPointType()) {
                default:
                    break;
                case 0:
                    rgEndPoint.check(R.id.Dm);
                    break;
                case 1:
                    rgEndPoint.check(R.id.Dr);
                    break;
                case 3:
                    rgEndPoint.check(R.id.Dp);
                    break;
                // Only the custom type shows the URL fields, filled with the stored API URL, image
                // URL and scheme flag.
                case 2:
                    rgEndPoint.check(R.id.Dj);
                    viewUrlEdits.setVisibility(View.VISIBLE);
                    etApiUrl.setText(NudgeUrl.getApiUrl());
                    etImageUrl.setText(NudgeUrl.getImageUrl());
                    cbScheme.setChecked(NudgeUrl.schemeEnabled);

                    break;

            }

        }

        // Dm, Dr and Dp hide the URL fields; every other button leaves them visible.
        rgEndPoint.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.Dm || checkedId == R.id.Dr || checkedId == R.id.Dp) {
                    viewUrlEdits.setVisibility(View.GONE);
                } else {
                    viewUrlEdits.setVisibility(View.VISIBLE);
                }
            }
        });

        final ActionBar actionbar = getSupportActionBar();

        actionbar.f(true);
        actionbar.g(10);

        // Sets the screen title and passes the colour and drawable resources used for the action
        // bar.
        setUpActionBar("Client Configuration", R.color.B, R.drawable.df, true);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            // The action bar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);

                break;
        }

        return handled;
    }

    @OnClick(R.id.dI)
    public void onSaveNewEndPoint() {

        // The id is -1 when nothing is checked, which falls through to the custom branch.
        int checkedRadioButtonId = rgEndPoint.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.Dm) {
            NudgeUrl.setDevEndPoint();
        } else if (checkedRadioButtonId == R.id.Dr) {
            NudgeUrl.setStageEndPoint();
        } else if (checkedRadioButtonId == R.id.Dp) {
            NudgeUrl.setProdEndPoint();
        } else {

            String apiUrl = etApiUrl.getText().toString();
            String imageUrl = etImageUrl.getText().toString();
            boolean doSphemicize = cbScheme.isChecked();

            // Both URLs must be non-empty; otherwise a toast is shown and the method returns
            // before anything is stored or the dialog appears.
            if (apiUrl != null && apiUrl.length() != 0 && imageUrl != null && imageUrl.length() != 0) {
                NudgeUrl.setCustomEndPoint(apiUrl, imageUrl, doSphemicize);

            } else {
                Toast.makeText(this, "No API or Image url set", Toast.LENGTH_SHORT).show();

                return;
            }
        }

        // Reached only after one of the end point setters has run.
        showRestartDialog();

    }

    private void showRestartDialog() {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        // Not cancellable, so back or an outside tap cannot dismiss it and OK is the only way out.
        b.setCancelable(false)
                .setTitle("End point changed!")
                .setMessage("Hit OK to have the app restart and point to new end point.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EndPointConfigActivity.this.finish();
                        // Ends the whole process, not just this activity.
                        System.exit(0);

                    }
                })
                .show();
    }
}
