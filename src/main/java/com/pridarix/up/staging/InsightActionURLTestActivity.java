/*
 * Takes the text of the tapped view as an insight-action URL, opens the home screen with that URL
 * and a flag set in the intent extras, and closes itself.
 */
package com.pridarix.up.staging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.HomeFragmentActivity;

public class InsightActionURLTestActivity extends UpActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dD);
    }

    @Override
    public void onClick(View v) {
        // Assumes every view this listener is attached to is a TextView; the cast fails for any
        // other view.
        String url = ((TextView) v).getText().toString();
        Intent intent = new Intent(InsightActionURLTestActivity.this, HomeFragmentActivity.class);
        intent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true);
        intent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, url);
        startActivity(intent);
        // Finishing here keeps this screen off the back stack once the home screen opens.
        finish();
    }

}
