/*
 * Fills a suggested-opponent row whose item data is a DuelInvitedPlayer. It sets the invitation
 * text with the player's name and a fixed subtitle. It wires the accept button and the photo to
 * the item's action and profile listeners and loads the photo. The background follows the item's
 * highlight flag.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.DuelInvitedPlayer;
import com.pridarix.up.duel.DuelListViewItem;

public class SuggestionDuelViewHolder extends DuelViewHolder {
	private static final String TAG = SuggestionDuelViewHolder.class.getSimpleName();
	
	@InjectView(R.id.fW)
	View mAcceptButton;
	
	private final View rootView;
	

	public SuggestionDuelViewHolder(Context context, View view) {
		super(context, view);
		
		rootView = view;
		
		// Binds this class's @InjectView fields onto the given row view.
		ButterKnife.inject(this, view);

	}

	@Override
	public void bind(DuelListViewItem item) {
		
		// Item data that is not a DuelInvitedPlayer makes this cast throw ClassCastException.
		DuelInvitedPlayer player = (DuelInvitedPlayer) item.getData();
		JBLog.debug(TAG, "bind called");
		
		mTextView.setText(context.getResources().getString(R.string.BB, player.player.name));
		mSubText.setText(context.getResources().getString(R.string.zu));
		
		mAcceptButton.setOnClickListener(item.actionClickListener);
		
		mBigImage.setOnClickListener(item.profileClickListener);
		
		loadImage(player.player.image, mBigImage, 0);
		
		if (item.isHighlighted()) {
			rootView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.hv));
		} else {
			rootView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.hu));
		}	
	}
}
