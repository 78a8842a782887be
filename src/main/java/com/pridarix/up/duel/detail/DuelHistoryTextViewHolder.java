/*
 * Renders text-only duel events as a title and a subtitle under the inherited time label: scores,
 * lead changes, big moves, pending, ended and surrendered. The text comes from the
 * DuelMessageGenerator the adapter passes in, except in the pending case, which uses fixed string
 * resources.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.duel.DuelMessageGenerator;

public class DuelHistoryTextViewHolder extends DuelHistoryTimeViewHolder{

    /**
     * Given by the adapter when the holder is created and kept for the holder's whole life.
     */
    private final DuelMessageGenerator messageGenerator;

    @InjectView(R.id.Rc)
    TextView mText;

    @InjectView(R.id.Po)
    TextView mSubText;

    @Override
    public void bind(Object item) {
        bindItem(((DuelHistoryItem)item));
    }

    public DuelHistoryTextViewHolder(View itemView, Context context, DuelMessageGenerator messageGenerator) {
        super(itemView, context);
        this.messageGenerator = messageGenerator;
    }

    @Override
    public void bindItem(DuelHistoryItem item) {
        super.bindItem(item);

        // Holders are reused across items of the same layout, so most cases set visibility
        // explicitly instead of relying on the inflated state.
        switch(item.type) {
            case INITIAL_LEAD:
            case SCORE_CLOSE:
            case LEAD_CHANGE:
            case SCORE:
                String tit = messageGenerator.getEventMessage(item);
                // An empty event message hides the title, while the score subtitle stays visible.
                if ("".equals(tit)) {
                    mText.setVisibility(View.GONE);
                } else {
                    mText.setVisibility(View.VISIBLE);
                }
                mText.setText(tit);
                mSubText.setText(messageGenerator.formatScores(item));
                mSubText.setVisibility(View.VISIBLE);
                break;
            case BIG_MOVE:
                mText.setText(messageGenerator.getEventMessage(item));
                mSubText.setText(messageGenerator.durationMessage(item));
                mSubText.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                break;
            case DUEL_PENDING:
                mText.setText(R.string.BF);
                mSubText.setText(R.string.yf);
                mSubText.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                break;
            case DUEL_ENDED:
                mText.setText(messageGenerator.scorelessMessage(item));
                mSubText.setText(messageGenerator.getEventMessage(item));
                mSubText.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);
                break;
            // Only the subtitle's visibility changes here; the title keeps whatever visibility it
            // had.
            case DUEL_SURRENDERED:
                mText.setText(messageGenerator.getEventMessage(item));
                mSubText.setVisibility(View.GONE);
                break;
            // Other types leave both text views as they were.
            default:
                break;
        }
    }

}
