/*
 * Shows one comment entry in the duel history list: the inherited time label, an optional top
 * spacer, an optional feeling icon and the comment text with a background picked per row. The
 * adapter calls bind, which routes to bindItem. bindItem decodes the comment and hands it to
 * showComment, which asks applyCommentBackground for a drawable chosen from the row's view type
 * and the item's carrot flag.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Dopamine;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DuelCommentViewHolder extends DuelHistoryTimeViewHolder {
    private static final String logTag = DuelCommentViewHolder.class.getSimpleName();

    @InjectView(R.id.fO)
    protected TextView mText;

    @InjectView(R.id.hT)
    protected ImageView mDopamineView;

    @InjectView(R.id.Sg)
    protected View mTopMargin;

    @Override
    public void bind(final Object item) {
        bindItem(((DuelHistoryItem)item));
    }

    public DuelCommentViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    public void bindItem(DuelHistoryItem item) {
        super.bindItem(item);

        mTopMargin.setVisibility(item.isTopMarginVisible() ? View.VISIBLE : View.GONE);
        // A null feeling and Dopamine.UNKNOWN both hide the icon; any other value shows the
        // drawable from item.getDopamineImage().
        if (item.feeling == null || item.feeling == Dopamine.UNKNOWN){
            mDopamineView.setVisibility(View.GONE);
        } else {
            mDopamineView.setVisibility(View.VISIBLE);
            mDopamineView.setImageDrawable(context.getResources().getDrawable(item.getDopamineImage()));
        }

        // The comment is decoded as URL-encoded UTF-8, so "Nice+run%21" becomes "Nice run!"; if
        // decoding throws, only a debug log is written and showComment is not called.
        try {
            showComment(URLDecoder.decode(item.comment, "UTF-8"), item);
        } catch (UnsupportedEncodingException e) {
            JBLog.debug(logTag, "Error decoding comment:", e);
        }

    }

    protected void showComment(String comment, DuelHistoryItem item) throws UnsupportedEncodingException {
        // An empty comment hides both the text and its background drawable.
        if ("".equals(comment)) {
            mText.getBackground().setVisible(false, false);
            mText.setVisibility(View.GONE);
        } else {
            mText.setVisibility(View.VISIBLE);
            // The background is replaced before setVisible(true), so that call reaches the new
            // drawable rather than the old one.
            applyCommentBackground(context, item);
            mText.getBackground().setVisible(true, false);
            mText.setText(comment);
        }
    }

    private void applyCommentBackground(Context context, DuelHistoryItem item) {
        // getItemViewType() is the layout id the adapter chose: R.layout.bt for comments by the
        // duel's opponent, R.layout.bu for the player's own. isCarrotBackground() picks between
        // the two drawables of each; any other view type keeps the existing background.
        if (getItemViewType() == R.layout.bt) {
            if (item.isCarrotBackground()) {
                mText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gT));
            } else {
                mText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gU));
            }
        } else if (getItemViewType() == R.layout.bu) {
            if (item.isCarrotBackground()) {
                mText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gV));
            } else {
                mText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gW));
            }
        }
    }
}
