package com.pridarix.up.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

/**
 * The activity to indicate the user a new version of app is available
 */
public class AppUpgradeActivity extends UpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The translucent status flag is set before super.onCreate and setContentView so the
        // window has it before any content is attached; API 19 is the first level that defines
        // this flag.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        setContentView(WidgetUtil.inflateWithFont(this, R.layout.ab, null));
        WidgetUtil.applyCustomFont(findViewById(R.id.Rh));
        WidgetUtil.applyCustomFont(findViewById(R.id.bJ));
    }

    /**
     * Clears Features before leaving, then launches the link with ACTION_VIEW and finishes, so
     * pressing back from the store does not return to this screen.
     */
    public void onAppUpgrade(View v) {

        Features.clear();

        String url = getUpgradeUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        finish();
    }

    private String getUpgradeUrl() {
        return ArmstrongApplication.getInstance().hasGoogleServices()
                ? "market://details?id=com.pridarix.up"
                : "https://app-vendor.example/download/china";
    }
}
