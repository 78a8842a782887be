/*
 * Shows either the terms of service or the privacy policy in a WebView, chosen by the int
 * EXTRA_TYPE extra, which defaults to TYPE_TERMS. When EXTRA_WITH_AGREE is true, an agree button
 * appears; clicking it marks the terms accepted in UserPreference, saves it and finishes. The two
 * static starters build the intents. startPrivacyPolicy sets no agree flag, so that page never
 * shows the button.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class TermsOfServiceActivity extends UpActivity {

    public static final int TYPE_TERMS = 0;
    public static final int TYPE_PRIVACY_POLICY = 1;
    public static String EXTRA_TYPE = "terms_of_service";
    public static String EXTRA_WITH_AGREE = "with_agree";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hL);

        // get the type
        Uri target = null;
        // The extra is read with the TYPE_TERMS default both times, so a launch without a type
        // shows the terms page and its title.
        if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_TERMS)
            == TYPE_TERMS) {
            target = NudgeUrl.getTermsUri();
            setActionBarTitleRes(R.string.Vc);
        } else if (getIntent().getIntExtra(EXTRA_TYPE, TYPE_TERMS)
                   == TYPE_PRIVACY_POLICY) {
            target = NudgeUrl.getPrivacyUri();
            setActionBarTitleRes(R.string.RA);
        }

        // make a binding to the agree button
        if (getIntent().getBooleanExtra(EXTRA_WITH_AGREE, false)) {
            findViewById(R.id.bn).setVisibility(View.VISIBLE);
            findViewById(R.id.Xl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // use whats new to get the xid
                    String xid = WhatsNew.getWhatsNew().tos.xid;
                    // Mark the terms as accepted in the UserPreference
                    UserPreference up = UserPreference.fetchUserPreference();
                    // Only this flag is stored, and the activity finishes right after saving.
                    up.tos_xid = true;
                    up.save();
                    finish();
                    // End the activity
                }
            });
        }

        // display the page in a web view
        WebView webView = (WebView) findViewById(R.id.QZ);
        webView.getSettings().setJavaScriptEnabled(true);

        String language = Utils.getLanguageCode();
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // The device language code goes in an ACCEPT-LANGUAGE request header, so the server can
        // pick the page language.
        extraHeaders.put("ACCEPT-LANGUAGE", language);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(target.toString(), extraHeaders);
    }

    /**
     * showAgree decides whether the agree button is revealed in onCreate.
     */
    public static void startTermsWithAgree(Context context,
                                           boolean showAgree) {
        Intent intent = new Intent(context, TermsOfServiceActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_TERMS);
        intent.putExtra(EXTRA_WITH_AGREE, showAgree);
        context.startActivity(intent);
    }

    public static void startPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, TermsOfServiceActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_PRIVACY_POLICY);
        context.startActivity(intent);
    }

}
