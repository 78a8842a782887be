/*
 * Hosts a GoalsSettingFragment in container mM and routes the home button and back key through it.
 * The home item is offered to the fragment first, and the activity finishes only if the fragment
 * does not handle it. Back shows the fragment's unsaved-changes dialog when the fragment reports
 * pending edits.
 */
package com.pridarix.up.settings;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class GoalsSettingFragmentActivity extends UpActivity {
    public static String TAG = "armstrong.GoalsSettingFragmentActivity";
    /**
     * Created in onCreate; onOptionsItemSelected and onBackPressed dereference it, so they rely on
     * onCreate having run.
     */
    private GoalsSettingFragment goalsFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cK);

        setStatusBarColor(getResources().getColor(R.color.P));

        goalsFragment = new GoalsSettingFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // replace swaps out whatever fragment sits in mM, so each onCreate installs a fresh
        // fragment.
        transaction.replace(R.id.mM, goalsFragment);
        transaction.commit();
    }

    /**
     * Start this activity.
     *
     * @param context The context (if any) that initiated the start.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GoalsSettingFragmentActivity.class);
        context.startActivity(intent);
    }

    /**
     * Called when any item is selected.
     * <p/>
     * Dispatches the home item to the goals fragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        JBLog.debug(TAG, "onOptionsMenuSelected");

        // Home always reports handled, whether the fragment consumed it or the activity finished.
        boolean result = true;
        final int home_id = android.R.id.home;
        final int id = item.getItemId();

        if(id == home_id)
        {
            if(!goalsFragment.onOptionsItemSelected(item)) {
                finish();
            }

        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public void onContentChanged() {
        // Reapplies the default typeface across the whole window each time content changes,
        // covering views set by setContentView.
        View root = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(GoalsSettingFragmentActivity.this, root);
    }

    @Override
    public void onBackPressed() {
        if(goalsFragment.hasUnsavedChanges) {
            goalsFragment.showUnsavedChangesDialog(null);
        } else {
            super.onBackPressed();
        }
    }
}
