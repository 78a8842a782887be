/*
 * Holds the invite-by-email row: the constructor has ButterKnife fill inviteButton from the row
 * view, and each bind passes the row's DuelOpponentViewModel click listener to that button.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;

public class DuelInviteViaEmailHolder extends BindableViewHolder {

    @InjectView(R.id.en)
    AppCompatButton inviteButton;

    public DuelInviteViaEmailHolder(Context context, View v) {
        super(v);
        ButterKnife.inject(this, v);
    }

    @Override
    public void bind(Object data) {
        // The data must be a DuelOpponentViewModel, or the cast throws ClassCastException.
        bindInviteButton((DuelOpponentViewModel) data);
    }

    public void bindInviteButton(DuelOpponentViewModel viewModel) {
        inviteButton.setOnClickListener(viewModel.getClickListener());
    }
}
