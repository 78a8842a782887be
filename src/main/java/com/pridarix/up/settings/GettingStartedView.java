/*
 * Builds the getting-started help page: a band-at-a-glance button, a learn-more button and rows
 * that open help links from the WhatsNew configuration. The constructor inflates the layout and
 * hides rows whose configured link is empty. It then adapts the title, picture and sync row to the
 * current band, hiding the glance button and sync row when no band is paired. Row clicks go
 * through helpClickListener to one of two lookups that map a row id to a help-link key. Button
 * clicks go through actionClickListener, which picks an activity or URL based on the band.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.Configuration;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.help.BandAtAGlanceActivity;
import com.pridarix.up.help.STPBandAtAGlanceActivity;
import com.pridarix.up.utils.HelpLinkUtils;
import com.pridarix.up.utils.WidgetUtil;

public class GettingStartedView extends AbstractSettingsView {
    private static final String TAG = "GettingStartedView";

    /**
     * glanceButton and learnMoreButton share actionClickListener; the row views share
     * helpClickListener.
     */
    private View glanceButton;
    private View learnMoreButton;
    private View wearingView;
    private View sleepModeView;
    private View stopwatchView;
    private View chargingHelpView;
    private View softResetView;
    private View chargingLinkView;
    private View syncView;

    private ImageView bandImage;

    public GettingStartedView(Activity activity) {
        super(activity);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Layout gG must be inflated before any findViewById below, which would otherwise return
        // null.
        WidgetUtil.inflateWithFont(activity, R.layout.gG, this);

        glanceButton = findViewById(R.id.wq);
        glanceButton.setOnClickListener(actionClickListener);
        learnMoreButton = findViewById(R.id.bu);
        learnMoreButton.setOnClickListener(actionClickListener);

        wearingView = findViewById(R.id.Y);
        syncView = findViewById(R.id.acz);
        sleepModeView = findViewById(R.id.x);
        stopwatchView = findViewById(R.id.z);
        chargingHelpView = findViewById(R.id.v);
        chargingLinkView = findViewById(R.id.d);
        softResetView = findViewById(R.id.y);

        bandImage = (ImageView) findViewById(R.id.sF);

        // The charging link row starts hidden regardless of configuration, and hideEmptyHelpLinks
        // cannot make it visible again.
        chargingLinkView.setVisibility(View.GONE);

        // Default picture, replaced below only for a Pele band.
        bandImage.setImageResource(R.drawable.kV);

        // Runs before the band checks, and only ever hides rows, never shows them.
        hideEmptyHelpLinks();

        // Add action listeners for clicks
        wearingView.setOnClickListener(helpClickListener);
        sleepModeView.setOnClickListener(helpClickListener);
        stopwatchView.setOnClickListener(helpClickListener);
        chargingHelpView.setOnClickListener(helpClickListener);
        softResetView.setOnClickListener(helpClickListener);
        chargingLinkView.setOnClickListener(helpClickListener);

        BandManager bandManager = BandManager.getInstance();
        JBand currentBand = bandManager.getCurrentBand();
        if(currentBand != null) {
            TextView title = (TextView)findViewById(R.id.abe);
            title.setText(BandUtils.getBandTypeName());

            // Only a Pele band keeps the sync row and gets picture kW; any other band type hides
            // the sync row.
            if (currentBand.getBandType() == BandManager.BandType.Pele) {
                bandImage.setImageResource(R.drawable.kW);
            } else {
                syncView.setVisibility(View.GONE);
            }
        } else {
            // With no band, the glance and sync rows are hidden, and the title keeps its layout
            // text.
            glanceButton.setVisibility(View.GONE);
            syncView.setVisibility(View.GONE);
        }
    }

    /**
     * A row is hidden only when its link exists with an empty string value; a missing link or a
     * null value leaves the row visible. Example: link_value "" hides the row, while null keeps it
     * shown.
     */
    private void hideEmptyHelpLinks() {
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        Configuration configuration = whatsNew.getConfiguration();
        BandHelpLinks.HelpLink link = configuration.getBandHelpLink("wearing");
        if (link != null && link.link_value != null) {
            if (link.link_value.length() == 0) {
                wearingView.setVisibility(View.GONE);
            }
        }

        link = configuration.getBandHelpLink("charging");
        if (link != null && link.link_value != null) {
            if (link.link_value.length() == 0) {
                chargingLinkView.setVisibility(View.GONE);
            }
        }

        link = configuration.getBandHelpLink("sleep_mode");
        if (link != null && link.link_value != null) {
            if (link.link_value.length() == 0) {
                sleepModeView.setVisibility(View.GONE);
            }
        }

        link = configuration.getBandHelpLink("stopwatch_mode");
        if (link != null && link.link_value != null) {
            if (link.link_value.length() == 0) {
                stopwatchView.setVisibility(View.GONE);
            }
        }
        link = configuration.getBandHelpLink("soft_reset");
        if (link != null && link.link_value != null) {
            if (link.link_value.length() == 0) {
                softResetView.setVisibility(View.GONE);
            }
        }

        // Current Band
        JBand currentBand = BandManager.getInstance().getCurrentBand();
    }

    private void openHelpLink(View v) {
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        Configuration configuration = whatsNew.getConfiguration();
        BandHelpLinks.HelpLink link = null;
        // Maps the clicked row to its help-link key; ids not listed leave link null, which is
        // still passed on to HelpLinkUtils.openHelpLink.
        switch(v.getId()) {
            case R.id.Y:
                link = configuration.getBandHelpLink("wearing");
                break;
            case R.id.x:
                link = configuration.getBandHelpLink("sleep_mode");
                break;
            case R.id.z:
                link = configuration.getBandHelpLink("stopwatch_mode");
                break;
            case R.id.v:
                link = configuration.getBandHelpLink("charging");
                break;
            default:
                break;
        }
        HelpLinkUtils.openHelpLink(getContext(), link, "GettingStartedView");
    }

    /**
     * Same lookup as openHelpLink, but it also covers the soft reset row and maps the charging
     * link row R.id.d instead of the charging help row R.id.v.
     */
    private void openHelpLinkWithSoftReset(View v) {
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        Configuration configuration = whatsNew.getConfiguration();
        BandHelpLinks.HelpLink link = null;
        switch(v.getId()) {
            case R.id.Y:
                link = configuration.getBandHelpLink("wearing");
                break;
            case R.id.x:
                link = configuration.getBandHelpLink("sleep_mode");
                break;
            case R.id.z:
                link = configuration.getBandHelpLink("stopwatch_mode");
                break;
            case R.id.d:
                link = configuration.getBandHelpLink("charging");
                break;
            case R.id.y:
                link = configuration.getBandHelpLink("soft_reset");
                break;
            default:
                break;
        }
        HelpLinkUtils.openHelpLink(getContext(), link, "GettingStartedView");
    }

    /**
     * Routes the soft reset row to openHelpLinkWithSoftReset, since openHelpLink has no case for
     * it; every other row uses openHelpLink.
     */
    private OnClickListener helpClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.y) {
                openHelpLinkWithSoftReset(view);
            } else {
                openHelpLink(view);
            }
        }
    };

    private OnClickListener actionClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            BandManager bandManager = BandManager.getInstance();
            JBand currentBand = bandManager.getCurrentBand();

            // Pele bands get the STP glance screen; any other band, or no band, gets the generic
            // one.
            if (view.getId() == R.id.wq) {
                if (currentBand != null && currentBand.getBandType() == BandManager.BandType.Pele) {
                    Intent intent = new Intent(getContext(), STPBandAtAGlanceActivity.class);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), BandAtAGlanceActivity.class);
                    getContext().startActivity(intent);
                }
            } else if (view.getId() == R.id.bu) {
                WhatsNew cfgs = WhatsNew.getWhatsNew();
                String learnMoreUrl = null;
                UserPreference up = UserPreference.fetchUserPreference();
                // Bandless users reuse the URL saved by an earlier visit with a band. A saved
                // value that is null or at most one character long, such as "" or "/", falls back
                // to the configured bandless URL.
                if (currentBand == null) {
                    learnMoreUrl = up.latest_app_features_url;
                    if (learnMoreUrl == null || learnMoreUrl.length() <= 1)
                        learnMoreUrl = cfgs.getConfiguration()
                                .getHelp_BandlessLearnMoreUrl();
                } else {
                    learnMoreUrl = cfgs.getConfiguration().getHelp_LearnMoreUrl();
                    // With a band, the configured URL is saved to the user preference so a later
                    // bandless visit can reuse it.
                    up.latest_app_features_url = learnMoreUrl;
                    up.save();
                }

                // A null or empty URL opens nothing and logs no navigation event.
                if (learnMoreUrl != null && learnMoreUrl.length() > 0) {
                    Uri uri = Uri.parse(learnMoreUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                    SystemEvent.navigateWebURLEvent("GettingStartedView", learnMoreUrl);
                }
            }
        }
    };

    @Override
    public String getHelpId() {
        return "getting_started";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.ls);
    }

}
