/*
 * Hosts LogWeightFragment under a transparent, overlaid action bar and passes on the IS_EDIT flag
 * it was started with. saveBodyEvent, a public entry point, marks a BodyEvent for sync, stores it,
 * triggers a sync and closes with RESULT_OK. Up and back navigation check the fragment first, so
 * unsaved edits bring up a discard dialog instead of leaving.
 */
package com.pridarix.up.weight;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class LogWeightFragmentActivity extends UpActivity {
    private static final String TAG = "LogWeightFragmentActivity";

    private LogWeightFragment logWeightFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
        setStatusBarColor(getResources().getColor(R.color.da));
        setContentView(R.layout.cJ);
        Bundle arg;

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // After recreation the fragment manager restores the fragment under this tag, so it is
        // reused, not added twice; only a new one gets the IS_EDIT argument.
        logWeightFragment = (LogWeightFragment) fragmentManager.findFragmentByTag("LogWeightFragmentActivity");
        if (logWeightFragment == null) {
            logWeightFragment = new LogWeightFragment();
            arg = new Bundle();
            arg.putBoolean("IS_EDIT", getIntent().getBooleanExtra("IS_EDIT", false));
            logWeightFragment.setArguments(arg);

            fragmentTransaction.add(R.id.mM, logWeightFragment, "LogWeightFragmentActivity");
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("weight_capture").save();
    }

    public void saveBodyEvent(final BodyEvent bodyEvent) {
        // OR-ing sets bit 0 and keeps the other bits, e.g. a sync_state of 2 becomes 3.
        bodyEvent.sync_state = bodyEvent.sync_state | 1;
        bodyEvent.save();

        UPService.triggerSync();

        // The result reaches a caller only if it used startLogWeightForResult.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public static void startLogWeight(final Context context, final boolean isEdit) {
        Intent i = new Intent(context, LogWeightFragmentActivity.class);
        i.putExtra("IS_EDIT", isEdit);
        context.startActivity(i);
    }

    public static void startLogWeightForResult(final Activity context, final boolean isEdit, final int requestCode) {
        Intent i = new Intent(context, LogWeightFragmentActivity.class);
        i.putExtra("IS_EDIT", isEdit);
        context.startActivityForResult(i, requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        JBLog.debug(TAG, "onOptionsMenuSelected");
        if (item.getItemId() == android.R.id.home) {
            // Up is offered to the fragment first; if the fragment does not consume it, the screen
            // closes, and either way the item counts as handled.
            if (!logWeightFragment.onOptionsItemSelected(item)) {
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onContentChanged() {
        // Runs after setContentView and applies the default typeface across the window's view
        // tree.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    @Override
    public void onBackPressed() {
        // logWeightFragment is set on both paths of onCreate, so unsaved changes here show the
        // discard dialog instead of closing.
        if (logWeightFragment.isDirty) {
            logWeightFragment.showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }
}
