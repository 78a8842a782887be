package com.pridarix.up.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class BandManagementFragmentActivity extends UpActivity{

    private BandManagementFragment fragment;
    public static String LOG_TAG = "armstrong.settings.BandManagementFragmentActivity";
    /**
     * While this is false, onBackPressed() does nothing, so the user cannot leave with Back.
     */
    private boolean backAllowed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cK);
        int  statusBarColor = getResources().getColor(R.color.P);
        setStatusBarColor(statusBarColor);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        fragment = new BandManagementFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace() removes any fragment already in mM, so only this one is shown.
        fragmentTransaction.replace(R.id.mM, fragment);
        fragmentTransaction.commit();
    }

    public static void launch(Context context) {
        Intent ai = new Intent(context, BandManagementFragmentActivity.class);
        context.startActivity(ai);
    }
    
	@Override
	public void onContentChanged() {
		// The default typeface is reapplied to the whole view tree whenever the content view
		// changes, including after setContentView().
		WidgetUtil.applyDefaultTypeface(this, this.findViewById(android.R.id.content).getRootView());
	}

    @Override
    public void onBackPressed() {
        if (backAllowed) {
            super.onBackPressed();
        }
    }

    /**
     * Set if the user can 'Back' to leave
     * @param backAllowed should activity allow onBackPressed call
     */
    public void setBackAllowed(boolean backAllowed) {
        this.backAllowed = backAllowed;
    }
}
