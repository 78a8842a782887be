/*
 * Hosts MealGoalFragment and sends the back key to it, so leaving with unsaved goals asks for
 * confirmation first.
 */
package com.pridarix.up.eat;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class MealGoalFragmentActivity extends UpActivity {

    MealGoalFragment fragment;
    public static String LOG_TAG = "com.pridarix.up.eat.MealGoalActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cK);

        // A new fragment is added on each onCreate, and replace swaps out whatever is already in
        // the container.
        fragment = new MealGoalFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mM, fragment);
        transaction.commit();
    }

    @Override
    public void onContentChanged() {
        // Applies the default typeface to the whole view tree each time the content view changes.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    @Override
    public void onBackPressed() {
        // Uses the normal back handling only when no fragment was created.
        if(fragment != null) {
            fragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }

}
