/*
 * A row holder for an empty search result. It formats a localized message around the bound model's
 * subtitle and shows it in the description view that ButterKnife binds.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;

public class NoSearchResultHolder extends BindableViewHolder {
    @InjectView(R.id.description)
    TextView mDescription;

    private final Context context;

    public NoSearchResultHolder(final Context context, final View holderView) {
        super(holderView);
        this.context = context;
        ButterKnife.inject(this, holderView);
    }

    @Override
    public void bind(Object model) {
        bindModel((DuelOpponentViewModel) model);
    }

    public void bindModel(DuelOpponentViewModel invite) {
        // The subtitle fills the format argument of the string resource.
        CharSequence text = context.getString(R.string.duel_no_search_result_description, invite.getSubtitle());
        mDescription.setText(text);
    }
}
