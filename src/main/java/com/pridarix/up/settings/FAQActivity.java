/*
 * Shows the app's help page inside a WebView with JavaScript on, asks for content in the device
 * language, and records the visit together with the screen named in the launching intent.
 */
package com.pridarix.up.settings;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class FAQActivity extends UpActivity {

    public static String fromActivityExtra = "from_activity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ci);

        setActionBarTitleRes(R.string.Wj);

        WebView webView = (WebView) this.findViewById(R.id.jL);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        String locale = Utils.getLanguageCode();
        Map<String, String> map = new HashMap<>();
        // The header carries the language code so the server can pick the page language.
        map.put("ACCEPT-LANGUAGE", locale);

        Uri uri = Uri.parse(NudgeUrl.getHelpUrl());

        // load url
        webView.loadUrl(uri.toString(), map);
        // Logs the visit; if the launcher set no from_activity extra, the source passed is null.
        SystemEvent.navigateWebURLEvent(getIntent().getStringExtra(FAQActivity.fromActivityExtra), uri.toString());
    }

}
