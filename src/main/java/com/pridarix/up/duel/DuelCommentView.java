/*
 * A single comment bubble whose layout depends on whether it is the newest comment; setCommentText
 * fills its text view.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;

public class DuelCommentView extends LinearLayout {

    private TextView commentText;

    public DuelCommentView(Context context, boolean newestComment) {
        super(context);
        inflateLayout(context, newestComment);
    }

    private void inflateLayout(Context context, boolean newestComment) {
        int resId = newestComment ? R.layout.bo : R.layout.bn;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The chosen layout is attached to this LinearLayout, and its text view is looked up once
        // here and kept.
        commentText  = (TextView) inflater.inflate(resId, this, true).findViewById(R.id.fm);
    }

    public void setCommentText(String text) {
        commentText.setText(text);
    }
}
