/*
 * Settings panel that shows the app and library version, the current band's firmware version and
 * the user's bid value, and opens the terms of service page on tap. All content is filled in once,
 * in the constructor, from the inflated layout, and the rows for missing data are hidden.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.activeband.Version;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

public class AboutView extends AbstractSettingsView implements View.OnClickListener {
	public static String TAG = "com.pridarix.up.settings.AboutView";
	
	public AboutView(Context context) {
		super(context);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(context, R.layout.gA, this);       
        
        // Stays unknown if the package lookup fails, so the display then reads unknown followed by
        // the library version.
        String versionName = "unknown";
		try {
			PackageInfo info =context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		String libraryVersion = Version.getVersionString();
		// For example, version name 2.1 and library version 3.4 give 2.1.3.4.
		String versionDisplay = versionName + "." + libraryVersion;
		
		TextView tvVersion = (TextView) findViewById(R.id.WP);
		TextView tvVersionSmall = (TextView) findViewById(R.id.WK);
		tvVersion.setText(versionDisplay);
		
		// Only the Wq view gets this listener here; the small version text and the Vw and UV rows
		// are hidden.
		findViewById(R.id.Wq).setOnClickListener(this);
		tvVersionSmall.setVisibility(View.GONE);
		findViewById(R.id.Vw).setVisibility(View.GONE);
		findViewById(R.id.UV).setVisibility(View.GONE);

		tvVersion.setText(versionDisplay);

		JBand currentBand = BandManager.getInstance().getCurrentBand();
		String fwRev = currentBand != null? currentBand.getVersion() : null;
		// The firmware row s is shown only when a band is current and reports a non-empty version.
		if (currentBand != null && fwRev != null  && fwRev.length() > 0) {
			TextView bandFWRevision = (TextView) this.findViewById(R.id.Ty);
			bandFWRevision.setText(fwRev);
			this.findViewById(R.id.s).setVisibility(View.VISIBLE);
		}
        else {
			this.findViewById(R.id.s).setVisibility(View.GONE);
		}
		// User.getCurrent must be non-null when this view is built.
		String mac = User.getCurrent().bid;
		// The r row also needs a current band, so with no band it stays hidden even when bid is
		// set.
		if (currentBand != null && mac != null  && mac.length() > 0) {
			TextView bandMacAddress = (TextView) this.findViewById(R.id.Tw);
			bandMacAddress.setText(User.getCurrent().bid);
			this.findViewById(R.id.r).setVisibility(View.VISIBLE);
		}
        else {
			this.findViewById(R.id.r).setVisibility(View.GONE);
		}
	}

	@Override
	public String getTitle() {
        return getContext().getString(R.string.kp);
	}

	@Override
	public String getHelpId() {
		return "help.about";
	}

	@Override
	public void onClick(View selectedView) {

		int selectedID = selectedView.getId();

		switch(selectedID) {

			case R.id.Wq:
				JBLog.debug(TAG, "StartActivity for Terms of Service");
                TermsOfServiceActivity.startTermsWithAgree(getContext(), false);
                break;
			case R.id.UV:
                JBLog.debug(TAG, "StartActivity for Privacy Policy");
                TermsOfServiceActivity.startPrivacyPolicy(getContext());
				break;
			case R.id.Vw:
                JBLog.debug(TAG, "StartActivity for Regulatory");
                SubSettingsFragmentActivity.showRegulatory(getContext());
				break;
		}
	}

}
