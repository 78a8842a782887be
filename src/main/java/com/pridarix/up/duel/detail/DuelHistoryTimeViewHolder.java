/*
 * Base holder for history rows that show a time of day. It keeps the Context and binds its views
 * in the constructor, and bindItem shows or hides the time label per item.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.duel.BindableViewHolder;

import java.util.concurrent.TimeUnit;

public class DuelHistoryTimeViewHolder extends BindableViewHolder {

    @InjectView(R.id.RB)
    protected TextView mTimeText;

    protected final Context context;

    @Override
    public void bind(Object item) {
        bindItem(((DuelHistoryItem)item));
    }

    public DuelHistoryTimeViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        // ButterKnife.inject picks the injector by runtime class, so subclasses get their own view
        // fields bound here too.
        ButterKnife.inject(this, itemView);
    }

    protected String formatTime(long timeSinceEpochMs) {
        return DateUtils.formatDateTime(context, timeSinceEpochMs, DateUtils.FORMAT_SHOW_TIME);
    }

    public void bindItem(DuelHistoryItem item) {
        // When item.type reports isEmpty the label is left untouched; otherwise a visible time of
        // 90 seconds becomes 90000 ms, shown as a time of day.
        if (!item.type.isEmpty()) {
            if (item.isTimeVisible()) {
                mTimeText.setVisibility(View.VISIBLE);
                mTimeText.setText(formatTime(TimeUnit.SECONDS.toMillis(item.time)));
            } else {
                mTimeText.setVisibility(View.GONE);
            }
        }
    }
}
