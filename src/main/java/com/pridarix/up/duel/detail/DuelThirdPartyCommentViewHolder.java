/*
 * Shows a comment row written by someone other than the two duel players. bindItem first lets the
 * parent fill the shared views, then loads the commenter's picture as a rounded, bordered 150 by
 * 150 crop and makes it forward taps to the item's listener. showComment builds the text as HTML:
 * a bold commenter label followed by the HTML-escaped comment, so characters such as < or & in
 * names and comments appear literally.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.duel.RoundedBorderTransformation;
import com.pridarix.up.utils.Common;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

public class DuelThirdPartyCommentViewHolder extends DuelCommentViewHolder
{
    @InjectView( R.id.Gg )
    ImageView mProfileView;

    public DuelThirdPartyCommentViewHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    @Override
    public void bind(Object o)
    {
        bindItem((DuelHistoryItem) o);
    }

    @Override
    public void bindItem(DuelHistoryItem item)
    {
        super.bindItem(item);
        loadProfileImage(item.commenter_image, mProfileView);
        mProfileView.setOnClickListener(item.onClickListener);
    }

    /**
     * The colon is added only when the comment is non-empty; the current user gets a string
     * resource instead of a first name. Example: first name Ann with comment gg gives <b>Ann:
     * </b>, with no comment <b>Ann </b>.
     */
    private String getCommenterLabel(DuelHistoryItem item)
    {
        String commenter;
        if(!"".equals(item.comment) && item.comment != null)
        {
            commenter = item.isMe() ? "<b>" + context.getString(R.string.GA) + ": </b>" : "<b>" + htmlEncode(item.commenter_first) + ": </b>";
        } else
        {
            commenter = item.isMe() ? "<b>" + context.getString(R.string.GA) + " </b>" : "<b>" + htmlEncode(item.commenter_first) + " </b>";
        }
        return commenter;
    }

    private static String htmlEncode(String text)
    {
        // Returns null for null input instead of throwing, so callers pass optional text without a
        // check.
        return text != null ? TextUtils.htmlEncode(text) : null;
    }

    private void loadProfileImage(String image, ImageView profileImage)
    {
        if(image != null)
        {
            String imageUrl = Common.resolveUri(image).toString();

            Picasso.with(context).load(imageUrl)
                    .placeholder(R.drawable.dM)
                    .resize(150, 150)
                    .centerCrop()
                    .transform(new RoundedBorderTransformation(context.getResources().getColor(R.color.bK)))
                    .into(profileImage);
        } else
        {
            // Cancels any load still aimed at this recycled view, so a late image from a previous
            // item cannot replace the placeholder.
            Picasso.with(context).cancelRequest(profileImage);
            profileImage.setImageResource(R.drawable.dM);
        }
    }

    @Override
    protected void showComment(String comment, DuelHistoryItem item) throws UnsupportedEncodingException
    {
        // Only the label's own <b> tags are interpreted by Html.fromHtml, since the name and
        // comment were escaped first.
        mText.setText(Html.fromHtml(getCommenterLabel(item) + htmlEncode(comment)));
        mText.setVisibility(View.VISIBLE);

    }
}
