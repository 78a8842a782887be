/*
 * Fills a tile inflated from a layout holding a meter, an icon, a label, a percentage text and a
 * value text. Each setter looks its child up by id and writes to it, so they may be called in any
 * order after construction. The value text is shared, so the last of setDurationText, setClockText
 * or the value-with-unit setters wins. setProgress shows the rounded percentage and hands it to
 * the meter, which animates it.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Base view for tracker detail view on activity screen. It's made of:
 * <ul>
 * <li>{@link ActivityComponentMeter}: progress meter</li>
 * <li>{@link ImageView}: show certain icon</li>
 * <li>{@link TextView}: label</li>
 * <li>{@link TextView}: value (HTML format value)</li>
 * </ul>
 */
public class ActivityComponentView extends LinearLayout {

    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;

    public ActivityComponentView(Context context) {
        super(context);
		init();
    }

    public ActivityComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
    }

    public ActivityComponentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
    }

	private void init() {
		// Children are inflated into this view itself, so every findViewById below depends on this
		// running first.
		WidgetUtil.inflateWithFont(getContext(), R.layout.activity_component_view, this);
		
		// A view with no tag shows a placeholder image and hides the percentage and meter; tagged
		// views keep the layout's defaults.
		String tag = (String) getTag();
		
		if (tag == null) {
            ((ImageView)findViewById(R.id.background_image)).setImageResource(R.drawable.component_placeholder);
			findViewById(R.id.percentage_text).setVisibility(View.INVISIBLE);
			findViewById(R.id.meter).setVisibility(View.INVISIBLE);
		}

		Utils.setSoftwareLayerType(this);
	}

	public void setMeterState(int state) {
        ActivityComponentMeter meter = (ActivityComponentMeter)findViewById(R.id.meter);
		
		// Each state swaps only the meter's image; values outside 1 to 4 leave it unchanged.
		switch (state) {
		case STATE_ONE:
			meter.setImageResource(R.drawable.meter_state_one);
			break;
		case STATE_TWO:
			meter.setImageResource(R.drawable.meter_state_two);
			break;
		case STATE_THREE:
			meter.setImageResource(R.drawable.meter_state_three);
			break;
		case STATE_FOUR:
			meter.setImageResource(R.drawable.meter_state_four);
			break;

		default:
			break;
		}
		
	}

	public void setIconResource(int resourceId) {
        ImageView iconView = (ImageView)findViewById(R.id.icon);
		iconView.setImageResource(resourceId);
	}

    /**
     * Set duration as text in the form: Xh Ym
     * @param seconds duration in seconds
     */
	public void setDurationText(int seconds) {
		int hours = seconds / 3600;
		// Example: 3725 seconds gives 1 hour and (3725 - 3600) / 60 = 2 minutes; leftover seconds
		// are dropped.
		int minutes = (seconds - hours * 3600) / 60;

        String html = String.format("<b><big>%d</big><small>h</small><big>%d</big><small>m</small><b>", hours, minutes);
        TextView labelView = (TextView)findViewById(R.id.value_text);
        labelView.setText(Html.fromHtml(html));
	}
	
	public void setLabel(String label) {
		TextView labelView = (TextView) findViewById(R.id.label_text);
		labelView.setText(label);
	}

	public void setLabelResource(int textResourceId) {
		((TextView)findViewById(R.id.label_text)).setText(textResourceId);
	}

	public void setProgress(long value, long target) {
        // Rounds to the nearest whole percent: 1234 of 10000 gives 12.34, shown as 12%. Values
        // past the target show above 100% though the meter caps at 100. A zero target gives an
        // infinite or NaN quotient, which Math.round turns into Integer.MAX_VALUE or 0.
        int percentage = Math.round(value * 100F / target);
        TextView percentageView = ((TextView)findViewById(R.id.percentage_text));
        percentageView.setText(String.valueOf(percentage) + "%");

        ActivityComponentMeter progressView = (ActivityComponentMeter)findViewById(R.id.meter);
		progressView.setProgress(percentage);
	}

    /**
     * Set Time as text in the form: XZh Yzm (12h format)
     * @param time Time measured in seconds
     */
	public void setClockText(long time) {
        Calendar timeCalendar = Calendar.getInstance();
		// The argument is in seconds and is scaled to the milliseconds Date expects; the Calendar
		// uses the device's default time zone.
		timeCalendar.setTime(new Date(time * 1000));
        // HOUR runs 0 to 11 and neither field is zero-padded, so 12:05 shows as 0h5m.
        String time12HText = String.format("%dh%dm", timeCalendar.get(Calendar.HOUR), timeCalendar.get(Calendar.MINUTE));

        TextView valueView = (TextView)findViewById(R.id.value_text);
        valueView.setText(time12HText);
	}

	public void setValueWithUnitResource(int value, int unitResource) {
        setValueWithUnit(value, getResources().getString(unitResource));
	}

	private void setValueWithUnit(int value, String unit) {
        // The text is parsed as HTML, so the value shows bold and large and the unit small.
        String html = String.format("<b><big>%d</big><small>%s</small></b>", value, unit);
        TextView valueView = (TextView)findViewById(R.id.value_text);
        valueView.setText(Html.fromHtml(html));
	}

    public void setDecimalValueWithUnitResource(float value, int unitResource) {
        setDecimalValueWithUnit(value, getResources().getString(unitResource));
    }

    /**
     * @param value The decimal value displayed with 2 digits after dot e.g. "1.00 km"
     * @param unit unit text shown after the value
     */
	private void setDecimalValueWithUnit(float value, String unit) {
        // Rounds to two decimals, so 3.456 shows as 3.46.
        String html = String.format("<b><big>%.02f</big><small>%s</small></b>", value, unit);
        TextView valueView = (TextView)findViewById(R.id.value_text);
        valueView.setText(Html.fromHtml(html));
	}
}
