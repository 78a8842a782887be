/*
 * Builds a settings sub-view of help entries, each of which opens a configured help link when
 * tapped. The constructor inflates the layout and looks up the entry views. It then hides entries
 * whose link in the WhatsNew configuration is empty, and attaches one shared click listener to
 * every entry. A tap goes through onHelpItemClicked, which maps the tapped view's id to a
 * help-link key and hands the link to HelpLinkUtils.openHelpLink.
 */
package com.pridarix.up.help;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.Configuration;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.settings.AbstractSettingsView;
import com.pridarix.up.utils.HelpLinkUtils;
import com.pridarix.up.utils.WidgetUtil;

public class HelpVideoSubView extends AbstractSettingsView {

	private View wearingView;
	private View sleepModeView;
	private View stopwatchModeView;
	private View softResetView;
	private View chargingView;
	private View chargingAltView;

	public HelpVideoSubView (Activity activity) {
		super (activity);
		
        // Fills the parent in both directions.
        setLayoutParams (
                new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                		LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The lookups below search this view's children, so they depend on the layout having been
		// inflated into this view first.
		WidgetUtil.inflateWithFont (activity, R.layout.dv, this);
		
		wearingView = findViewById (R.id.WQ);
		sleepModeView = findViewById (R.id.eH);
		stopwatchModeView = findViewById (R.id.eI);
		chargingAltView = findViewById (R.id.DV);
		chargingView = findViewById (R.id.eJ);
		softResetView = findViewById (R.id.Ic);
		// The eJ entry starts hidden whatever the configuration says; applyHelpLinkVisibility may
		// then hide more entries.
		chargingView.setVisibility(GONE);
		// Runs only after every lookup above, because it sets visibility on those fields and would
		// dereference null fields if called earlier.
		applyHelpLinkVisibility();
		
		softResetView = findViewById (R.id.Ic);
		wearingView.setOnClickListener(clickListener);
		sleepModeView.setOnClickListener(clickListener);
		stopwatchModeView.setOnClickListener(clickListener);
		chargingAltView.setOnClickListener(clickListener);
		softResetView.setOnClickListener(clickListener);
		chargingView.setOnClickListener(clickListener);
	}

	// Hides the entries whose help link is configured as empty
	private void applyHelpLinkVisibility() {
		// An entry is hidden only when its link exists and its value has zero length; a missing
		// link or a null value leaves the entry visible.
		Configuration config = WhatsNew.getWhatsNew ().getConfiguration();
		BandHelpLinks.HelpLink wearing = config.getBandHelpLink("wearing");
		if (wearing != null && wearing.link_value != null) {
			if (wearing.link_value.length() == 0){
				wearingView.setVisibility(GONE);
			}
		}
		
		// The "charging" key controls the DV view held in chargingAltView, not the eJ view held in
		// chargingView.
		BandHelpLinks.HelpLink charging = config.getBandHelpLink("charging");
		if (charging != null && charging.link_value != null) {
			if (charging.link_value.length() == 0){
				chargingAltView.setVisibility(GONE);
			}
		}
		
		BandHelpLinks.HelpLink sleep_mode = config.getBandHelpLink("sleep_mode");
		if (sleep_mode != null && sleep_mode.link_value != null) {
			if (sleep_mode.link_value.length() == 0){
				sleepModeView.setVisibility(GONE);
			}
		}
		
		BandHelpLinks.HelpLink stopwatch_mode = config.getBandHelpLink("stopwatch_mode");
		if (stopwatch_mode != null && stopwatch_mode.link_value != null) {
			if (stopwatch_mode.link_value.length() == 0){
				stopwatchModeView.setVisibility(GONE);
			}
		}
		
		BandHelpLinks.HelpLink soft_reset = config.getBandHelpLink("soft_reset");
		if (soft_reset != null && soft_reset.link_value != null) {
			if (soft_reset.link_value.length() == 0){
				softResetView.setVisibility(GONE);
			}
		}
		
		BandManager bandManager = BandManager.getInstance();
		bandManager.getCurrentBand();

	}

	/**
	 * Maps the tapped view's id to one of five help-link keys; an id that matches no case leaves
	 * the link null when it is passed on.
	 */
	private void onHelpItemClicked(View view) {
		// Reads the configuration at click time rather than reusing the one read during
		// construction.
		Configuration config = WhatsNew.getWhatsNew ().getConfiguration();
		BandHelpLinks.HelpLink selectHelpLink = null;
		switch (view.getId()) {
			case R.id.WQ: selectHelpLink = config.getBandHelpLink("wearing"); break;
			case R.id.eH: selectHelpLink = config.getBandHelpLink("sleep_mode"); break;
			case R.id.eI: selectHelpLink = config.getBandHelpLink("stopwatch_mode"); break;
			case R.id.DV: selectHelpLink = config.getBandHelpLink("charging"); break;
			case R.id.Ic: selectHelpLink = config.getBandHelpLink("soft_reset"); break;
		}

		HelpLinkUtils.openHelpLink(
			getContext(),
			selectHelpLink,
			"HelpVideoSubView"
		);
	}

	
	/**
	 * Same mapping as onHelpItemClicked, but it covers the "eJ" entry and leaves out
	 * "DV".
	 */
	private void onHelpItemClickedAll(View view) {
		Configuration config = WhatsNew.getWhatsNew ().getConfiguration();
		BandHelpLinks.HelpLink selectHelpLink = null;
		switch (view.getId()) {
			case R.id.WQ: selectHelpLink = config.getBandHelpLink("wearing"); break;
			case R.id.eH: selectHelpLink = config.getBandHelpLink("sleep_mode"); break;
			case R.id.eI: selectHelpLink = config.getBandHelpLink("stopwatch_mode"); break;
			case R.id.eJ: selectHelpLink = config.getBandHelpLink("charging"); break;
			case R.id.Ic: selectHelpLink = config.getBandHelpLink("soft_reset"); break;
		}

		HelpLinkUtils.openHelpLink(
			getContext(),
			selectHelpLink,
			"HelpVideoSubView"
		);
	}
	
	/**
	 * Every entry shares this single listener, so all taps follow the id mapping in
	 * onHelpItemClicked.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		Intent viewIntent = new Intent (Intent.ACTION_VIEW);

		@Override
		public void onClick(View view) {
			onHelpItemClicked (view);
		}
	};


	@Override
	public String getHelpId() {
		return "help.videos";
	}
}
