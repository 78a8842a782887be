/*
 * Help sub-screen with two buttons, one opening TroubleshootingActivity and the other
 * HeartTroubleshootingActivity. The constructor inflates layout dq into this view and hooks both
 * buttons to one shared listener, which tells them apart by view id.
 */
package com.pridarix.up.help;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.settings.AbstractSettingsView;
import com.pridarix.up.utils.WidgetUtil;

public class HelpTroubleShootingSubView extends AbstractSettingsView {
	/**
	 * Field initializers run after the super constructor and before the constructor body, so this
	 * listener already exists when the buttons are bound.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
	     Intent viewIntent = new Intent(Intent.ACTION_VIEW);
	     
	     @Override
	     public void onClick(View v) {
	    	 Intent intent;
	         // A click from any view other than these two ids does nothing.
	         switch (v.getId()) {
	             case R.id.Ql:
					intent = new Intent(getContext(),TroubleshootingActivity.class);
	                getContext().startActivity(intent);
	                break;
	             case R.id.or:
					intent = new Intent(getContext(),HeartTroubleshootingActivity.class);
	             	getContext().startActivity(intent);
	                 break;
				 default:
					 break;
	         }
	     }
	 };
	private View troubleshootingButton;
	private View heartButton;
	 
	public HelpTroubleShootingSubView(Activity activity) {
		super(activity);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		WidgetUtil.inflateWithFont(activity, R.layout.dq, this);
		troubleshootingButton = findViewById(R.id.Ql);
		heartButton = findViewById(R.id.or);
		troubleshootingButton.setOnClickListener(clickListener);
		heartButton.setOnClickListener(clickListener);
	}

	@Override
	public String getHelpId() {
		return "help_troubleshooting_submenu";
	}
}
