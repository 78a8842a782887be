/*
 * Shows a row of seven tappable day cells whose selection is kept as a bit mask, bit i for day i.
 * Bit 0 is Sunday because each label comes from DateUtils.getDayOfWeekString(i + 1). Tapping a
 * cell toggles its bit, restyles the cell, rewrites the optional summary TextView through
 * formatDays and reports the new mask to the listener. setSelectedMask restyles all cells from a
 * mask without touching the summary or the listener. Only the constructor that takes a summary
 * view and a mask sets them; the others start with mask 0 and no summary.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class DayOfWeekView extends LinearLayout {
    
    TextView summaryView;
    /**
     * Bit i set means day i is selected, e.g. 0b0010101 (21) means Sunday, Tuesday and Thursday.
     */
    int selectedMask;
    int pendingMask;
    
    List<DayView> dayViews;
    DayViewSelectListener selectListener;
    
    /**
     * Called with the full mask after each toggle by the user.
     */
    public static interface DayViewSelectListener {
        
        void onDaysSelected(int selectionMask);
    }
    
    @SuppressWarnings("unused")
    class DayView extends LinearLayout implements OnClickListener {

        private int dayIndex;
        private int bitMask;
        ImageView icon;
        TextView label;
        boolean selected;

        @SuppressWarnings("deprecation")
        public DayView(Context context, int dayIndex) {
            super(context);

            // Padding values are given in dips and converted to pixels for the current screen
            // density.
            int labelPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int containerPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
            int iconPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

            // A weight of 1 gives each of the seven cells an equal share of the row's width.
            setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1));
            
            setOrientation(LinearLayout.VERTICAL);
            setBackgroundColor(Color.TRANSPARENT);
            setPadding(0, containerPadding, 0, containerPadding);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            setOnClickListener(this);
            
            icon = new ImageView(context);
            icon.setImageResource(R.drawable.co);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setPadding(1, iconPadding, 1, iconPadding);
            addView(icon);
            
            label = new TextView(context);
            label.setPadding(0, labelPadding, 0, 0);
            label.setText(DateUtils.getDayOfWeekString(dayIndex +1, DateUtils.LENGTH_MEDIUM).toUpperCase());
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setTextColor(getResources().getColor(R.color.N));
            // The default typeface is applied only in edit mode, when the view is drawn in the
            // layout editor.
            if(isInEditMode()) {
                WidgetUtil.applyDefaultTypeface(getContext(), label);
            }
            addView(label);
            
            this.dayIndex = dayIndex;
            // E.g. dayIndex 3 gives mask 8.
            this.bitMask = 1 << dayIndex;
        }

        /**
         * Returns the upper-case medium day name when the bit is set in mask, otherwise null; it
         * reads only its arguments, not this cell's fields.
         */
        public String formatDayIfSet(int mask, int dayIndex, int bitmask) {
            String label = null;
            if ((mask & bitmask) != 0) {
                label = DateUtils.getDayOfWeekString(dayIndex + 1,
                        DateUtils.LENGTH_MEDIUM).toUpperCase();
            }
            return label;
        }

        @Override
        public void onClick(View view) {
            
            // Tapping the only selected day does nothing, so tapping can never clear every day.
            if(DayOfWeekView.this.getSelectedCount() == 1 && selected) {
                return;
            }
            
            if(!selected) {
                selectDay(this);
                // The cell's style and the mask bit are updated together, so the selected flag and
                // the bit stay in step.
                selectedMask |= bitMask;
            } else {
                deselectDay(this);
                selectedMask &= ~bitMask;
            }
            
            // summaryView may be null; formatDays then only builds the text.
            DayOfWeekView.formatDays(getContext(), summaryView, selectedMask);
            
            if(selectListener != null) {
                selectListener.onDaysSelected(selectedMask);
            }
        }

    }
    

    public DayOfWeekView(Context context) {
        super(context);
        
        initDays(context);
    }

    public DayOfWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initDays(context);
    }

    public DayOfWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initDays(context);
    }
    
    public DayOfWeekView(Context context, TextView summary, int selectedMask) {
        super(context);

        this.summaryView = summary;
        
        initDays(context);
        setSelectedMask(selectedMask);
    }

    private void initDays(Context context) {
        
        dayViews = new ArrayList<DayOfWeekView.DayView>();
        
        for(int i=0; i < 7; i++) {
            DayView day = new DayView(context, i);
            addView(day);
            dayViews.add(day);
        }
    }
    
    
    /**
     * Changes only the cell's look and its flag; callers update selectedMask themselves.
     */
    public void selectDay(DayView dayView) {
        dayView.selected = true;
        dayView.label.setTextColor(getResources().getColor(R.color.N));
        dayView.label.setTypeface(Typeface.create(dayView.label.getTypeface(), Typeface.BOLD));
        dayView.icon.setImageResource(R.drawable.cr);
    }
    
    public void deselectDay(DayView dayView) {
        dayView.selected = false;
        dayView.label.setTextColor(getResources().getColor(R.color.M));
        dayView.label.setTypeface(Typeface.create(dayView.label.getTypeface(), Typeface.NORMAL));
        dayView.icon.setImageResource(R.drawable.co);
    }
    
    public int getSelectedMask() {
        return selectedMask;
    }
    
    /**
     * Reads bits from low to high, one per cell in order, e.g. mask 21 selects Sunday, Tuesday and
     * Thursday; bits past the seventh do not affect styling but are kept in selectedMask.
     */
    public void setSelectedMask(int selectedMask) {

        int mask = selectedMask;
        
        for(DayView day : dayViews) {
            if((mask & 1) == 1) {
                selectDay(day);
            } else {
                deselectDay(day);
            }
            
            mask >>= 1;
        }
        
        this.selectedMask = selectedMask;
    }
    
    /**
     * Counts set bits among the lowest seven, stopping early once the remaining bits are zero;
     * mask 21 returns 3, and mask 0 runs once and returns 0.
     */
    public int getSelectedCount() {
        int selectedCount = 0;
        int mask = selectedMask;
        int day = 0;
        do {
            selectedCount += (mask & 1);
            mask = mask >> 1;
            day++;
            
        } while(mask > 0 && day < 7);
        
        return selectedCount;
    }
    
    public void setSummaryView(TextView v) {
        
        summaryView = v;
    }
    
    /**
     * Builds comma-separated upper-case day names, e.g. mask 21 gives "SUN, TUE, THU" in English;
     * all seven days give string mK and none gives string mL. When a label is passed, it also sets
     * the text and the size: 13 by default, 12 for four or five days, 11 for six.
     */
    public static String formatDays(Context context, TextView dayLabel, int mask) {

        StringBuilder sb = new StringBuilder();
        int day = 0, selectedCount = 0;

        do {

            if ((mask & 1) == 1) {
                String formattedDay = DateUtils.getDayOfWeekString(day + 1,
                        DateUtils.LENGTH_MEDIUM).toUpperCase();
                if (selectedCount != 0) {
                    // Every name after the first gets a ", " prefix.
                    formattedDay = String.format(", %s", formattedDay);
                }
                sb.append(formattedDay);
                selectedCount++;
            }
            mask >>= 1;
            day++;
        } while (mask > 0 && day < 7);

        String daysText;
        
        if (dayLabel != null) {
            dayLabel.setTextSize(13);
        }

        if (selectedCount == 7) {
            daysText = context.getString(R.string.mK);
        } else if (selectedCount == 0) {
            daysText = context.getString(R.string.mL);
        } else {
            daysText = sb.toString();
            if (selectedCount > 5 && dayLabel != null) {
                dayLabel.setTextSize(11);
            } else if (selectedCount > 3 && dayLabel != null) {
                dayLabel.setTextSize(12);
            }
        }

        if (dayLabel != null) {
            dayLabel.setText(daysText);
        }
        return daysText;
    }



    public void setSelectListener(DayViewSelectListener selectListener) {
        this.selectListener = selectListener;
    }
    
}
