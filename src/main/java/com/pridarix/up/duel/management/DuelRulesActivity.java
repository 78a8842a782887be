/*
 * Shows the duel rules screen. onCreate inflates the layout, applies the default typeface and
 * passes the subtitle's layout text through Utils.applyBoldSpans with FontUtil.mediumTypeface
 * before setting it back. onResume logs a page view and styles the action bar. Any options item
 * acts as back.
 */
package com.pridarix.up.duel.management;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class DuelRulesActivity extends UpActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bv);
		ButterKnife.inject(this);
		WidgetUtil.applyDefaultTypeface(findViewById(R.id.nN));

		TextView subTitle = (TextView) ButterKnife.findById(this, R.id.io);
		// The text comes from the layout, so the span pass applies to whatever the layout defines.
		CharSequence subTitleText = subTitle.getText();
		subTitleText = Utils.applyBoldSpans(subTitleText, FontUtil.mediumTypeface);
		subTitle.setText(subTitleText);

	}

	@Override
	public void onResume() {
		super.onResume();
		SystemEvent.getPageViewEvent("duel.rules").save();
		setActionBarStyleRes(R.string.Az, android.R.color.white, R.drawable.cX, true);
	}

	/**
	 * Every item, including home, goes back and is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.onBackPressed();
		return true;
	}

}
