/*
 * Row holder whose only bound view is the connect button, injected in the constructor; bind
 * forwards to bindOpponent, which gives that button the view model's click listener.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;

public class ConnectContactsHolder extends BindableViewHolder<DuelOpponentViewModel>{
	
	@InjectView(R.id.fY)
	View mConnectButton;

	public ConnectContactsHolder(Context context, View itemView) {
		super(itemView);
		ButterKnife.inject(this, itemView);
		
	}

	@Override
	public void bind(DuelOpponentViewModel opponent) {
		bindOpponent(opponent);
	}
	
	public void bindOpponent(DuelOpponentViewModel opponent) {
		mConnectButton.setOnClickListener(opponent.getClickListener());
	}
}
