/*
 * Shows a full-date heading between days in the duel history list. The constructor finds its one
 * TextView directly, and bindItem fills it from the item's timestamp.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.duel.BindableViewHolder;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DuelHistoryDayBoundaryViewHolder extends BindableViewHolder {

    @InjectView(R.id.Rc)
    TextView mText;

    @Override
    public void bind(Object item) {
        bindItem(((DuelHistoryItem)item));
    }

    public DuelHistoryDayBoundaryViewHolder(View itemView, Context context) {
        super(itemView);
        mText = ButterKnife.findById(itemView, R.id.Rc);
    }

    public void bindItem(DuelHistoryItem item) {
        // item.time is in seconds, so 86400 becomes 86,400,000 ms, one day past the epoch,
        // formatted as a full date in the default locale and time zone.
        long timeMs = TimeUnit.SECONDS.toMillis(item.time);
        DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
        mText.setText(format.format(new Date(timeMs)));
    }
}
