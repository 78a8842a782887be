/*
 * A pass-through activity that only logs its creation and destruction and hands control to
 * HomeFragmentActivity during onCreate.
 */
package com.pridarix.up.main;

import android.content.Intent;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbframework.UpActivity;

/*
Returns to the home screen and closes itself
 */
public class ThirdPartyCallBackActivity extends UpActivity {
    private static final String logTag = "armstrong.main.ThirdPartyCallBackActivity";

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        JBLog.debug(logTag, "onCreate()");

        Intent intent = new Intent(getBaseContext(), HomeFragmentActivity.class);
        // If HomeFragmentActivity is already in the task, CLEAR_TOP closes the activities above it
        // instead of stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish runs right after startActivity, so this activity never stays on the back stack
        // and back cannot return to it.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        JBLog.debug(logTag, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
