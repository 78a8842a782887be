/*
 * Builds a full-screen translucent upsell dialog whose texts, colours and images are chosen by an
 * overlay type, SLEEP_TYPE or REMINDER_TYPE. The constructor sets the layout, fills it through
 * configureViews and makes one view dismiss the dialog. shouldShowOverlay is the check callers can
 * make before building one, and openStorePage sends the user to a web store page.
 */
package com.pridarix.up.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class UPSellOverlayDialog extends Dialog{
	
	public static final int SLEEP_TYPE = 0;
	public static final int REMINDER_TYPE = 1;

	public static final String SLEEP_OVERLAY_KEY = "upsell_sleep_overlay_key";
	public static final String REMINDER_OVERLAY_KEY = "upsell_reminder_overlay_key";
	/**
	 * Thirty days in seconds: 60*60*24*30 = 2,592,000.
	 */
	public static final int reminderIntervalSeconds = 60*60*24*30;

    public static final String logTag = UPSellOverlayDialog.class.getSimpleName();

	public UPSellOverlayDialog(Context context, final int type) {
		// The translucent, title-less theme lets the screen behind show through, so the inflated
		// layout alone shapes the overlay.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// setContentView has to come before configureViews, because findViewById finds nothing
		// until the layout is set.
		setContentView(R.layout.ia);
		configureViews(type, context);

		findViewById(R.id.uP).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UPSellOverlayDialog.this.dismiss();
            }
		});
	}

	/**
	 * Both arguments are ignored, so the answer is the same for every type and context.
	 */
	public static boolean shouldShowOverlay(int overlayType, Context context) {
		//overlay is never shown
		return false;
	}

	/**
	 * Applies the default typeface to five labels and the button, then sets the type-specific
	 * texts, colours and images. Views the chosen case does not touch keep whatever the layout
	 * defines.
	 */
	private void configureViews(int overlayType, Context context) {
		TextView titleText = (TextView) findViewById(R.id.Zg);
		TextView bodyText = (TextView) findViewById(R.id.Uh);
		TextView bandText = (TextView) findViewById(R.id.VJ);
		TextView footerText = (TextView) findViewById(R.id.Ww);
		TextView buyNowText = (TextView)findViewById(R.id.Zh);
		Button okButton = (Button)findViewById(R.id.el);

		//set font
		WidgetUtil.applyDefaultTypeface(titleText);
		WidgetUtil.applyDefaultTypeface(bodyText);
		WidgetUtil.applyDefaultTypeface(bandText);
		WidgetUtil.applyDefaultTypeface(footerText);
		WidgetUtil.applyDefaultTypeface(buyNowText);
		okButton.setText(R.string.Wn);
		okButton.setTextColor(0xFFFFFFFF);//white
		WidgetUtil.applyDefaultTypeface(okButton);

		//set theme based on overlay type
		switch (overlayType) {
			case SLEEP_TYPE:
				JBLog.debug(logTag, "overlay type SLEEP= " + overlayType);
				TextView titleLabel = (TextView) findViewById(R.id.Zg);
				titleLabel.setText(R.string.Wq);
				TextView bodyLabel = (TextView) findViewById(R.id.Uh);
				bodyLabel.setText(R.string.Wt);
				bodyLabel.setTextColor(context.getResources().getColor(R.color.fe));
				((ImageView)findViewById(R.id.ss)).setImageResource(R.drawable.As);
				// Only the sleep variant shows view w and the band image tn; the reminder case
				// hides w and leaves tn alone.
				findViewById(R.id.w).setVisibility(View.VISIBLE);
				ImageView upband = (ImageView)findViewById(R.id.tn);
				upband.setImageResource(R.drawable.Ar);
				upband.setVisibility(View.VISIBLE);
				TextView sleepText = (TextView)findViewById(R.id.Ww);
				sleepText.setText(R.string.Wu);
				sleepText.setTextColor(context.getResources().getColor(R.color.ff));
				((ImageView)findViewById(R.id.tI)).setImageResource(R.drawable.At);
				((TextView)findViewById(R.id.Zh)).setText(R.string.Wr);
				break;
			case REMINDER_TYPE:
				JBLog.debug(logTag, "overlay type REMINDER = " + overlayType);
				titleLabel = (TextView) findViewById(R.id.Zg);
				titleLabel.setText(R.string.Wo);
				bodyLabel = (TextView) findViewById(R.id.Uh);
				bodyLabel.setText(R.string.Wv);
				// The reminder variant uses white body and footer text, while the sleep variant
				// takes both colours from resources.
				bodyLabel.setTextColor(0xFFFFFFFF);
				((ImageView)findViewById(R.id.ss)).setImageResource(R.drawable.Aw);
				findViewById(R.id.w).setVisibility(View.GONE);
				sleepText = (TextView)findViewById(R.id.Ww);
				sleepText.setText(R.string.Ww);
				sleepText.setTextColor(0xFFFFFFFF);
				((ImageView)findViewById(R.id.tI)).setImageResource(R.drawable.Au);
				((TextView)findViewById(R.id.Zh)).setText(R.string.Wp);
				break;
			// An unknown type is only logged, so the dialog shows the layout's default texts and
			// images.
			default:
				JBLog.debug(logTag, "overlay unsupported type = " + overlayType);
		}
	}

	/**
	 * Fires an ACTION_VIEW intent for the store URL from the dialog's context and lets the system
	 * pick the app that opens it. The dialog stays open.
	 */
	public void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/store/buy/up2"));
		getContext().startActivity(intent);
	}

}
