/*
 * Reads the install referrer extra from the broadcast, logs its five utm parameters and records
 * them as a campaign system event, then hands the same intent to the analytics
 * CampaignTrackingReceiver.
 */
package com.pridarix.up.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.SystemEvent;

/**
 * Picks up the referrer values for tracking and then passes the referrer intent
 * on to the CampaignTrackingReceiver.
 */
public class CampaignReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "CampaignReceiver";

    @Override
	public void onReceive(Context context, Intent intent) {
		JBLog.debug(LOG_TAG, "onReceive");
        // Without a referrer no event is recorded, but the intent is still forwarded below.
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // The referrer arrives as a bare query string, so a leading ? lets Uri parse it:
            // utm_source=a&utm_medium=b becomes ?utm_source=a&utm_medium=b, which gives utm_source
            // a and utm_medium b.
            Uri referrer_uri=Uri.parse("?"+referrer);

            if(referrer_uri!=null){

                String utmSource = referrer_uri.getQueryParameter("utm_source");
                String utmMedium = referrer_uri.getQueryParameter("utm_medium");
                String utmTerm = referrer_uri.getQueryParameter("utm_term");
                String utmContent = referrer_uri.getQueryParameter("utm_content");
                // A parameter absent from the referrer comes back null and is passed on as null.
                String utmCampaign = referrer_uri.getQueryParameter("utm_campaign");

                JBLog.debug(LOG_TAG, "Source : %s, Medium : %s, Term : %s, Content : %s, Campaign : %s", utmSource, utmMedium, utmTerm, utmContent, utmCampaign);

                SystemEvent.campaignEvent(utmSource, utmMedium, utmTerm,utmContent, utmCampaign );
            }
        }
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
}
