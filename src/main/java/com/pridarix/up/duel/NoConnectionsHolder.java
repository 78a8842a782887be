/*
 * A row holder for the no-connections message. It shows a fixed description string carrying a
 * clickable span from the bound view model, in a TextView that ButterKnife wires up.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.utils.Utils;

public class NoConnectionsHolder extends BindableViewHolder {

    @InjectView(R.id.description)
    TextView mDescription;

    private final Context context;

    public NoConnectionsHolder(final Context context, final View holderView) {
        super(holderView);
        this.context = context;
        ButterKnife.inject(this, holderView);
    }

    @Override
    public void bind(Object model) {
        bindModel((DuelOpponentViewModel) model);
    }

    public void bindModel(DuelOpponentViewModel invite) {
        ClickableSpan span = invite.getClickSpan();
        CharSequence text = context.getText(R.string.duel_no_connections_description);
        // The model's span is handed to Utils.applyLinkSpans along with the text; without
        // LinkMovementMethod the TextView would not pass taps on to clickable spans.
        text = Utils.applyLinkSpans(text, new ClickableSpan[]{span});
        mDescription.setText(text);
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
