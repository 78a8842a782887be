/*
 * Base activity that adds two behaviours on top of UpFragmentActivity: it starts with the
 * indeterminate progress indicator switched off, and it treats the action bar's home button as a
 * back press.
 */
package com.pridarix.up.jbframework;

import android.os.Bundle;
import android.view.MenuItem;

import com.pridarix.framework.utils.JBLog;

public class JBFragmentActivity extends UpFragmentActivity{

    private static final String LOG_TAG = "armstrong.jbframework.JBFragmentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Both calls run after super.onCreate, so the activity starts with the indicator hidden.
        setProgressBarIndeterminateVisibility(false);
        setProgressBarIndeterminate(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed by returning true after going back; every other item is passed
        // on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
