/*
 * Fills an ended-duel list row. After the base bind, it shows how long ago the match ended and
 * wires the rematch button. It then chooses the large image, the badge and the message from the
 * duel's win status. For wins and surrenders, one slot gets a fixed drawable and the other the
 * opponent's photo. Which slot gets which depends on whether the player or the opponent is the
 * subject. A tie is handled separately, by its scores.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.duel.DuelMessageGenerator;

public class EndedDuelViewHolder extends DuelViewHolder {
	
	@InjectView(R.id.cs)
	ImageView mBadgeImage;
	
	@InjectView(R.id.HC)
	View mRematchButton;
	
	
	public EndedDuelViewHolder(Context context, View view) {
		super(context, view);

	}
	

	@Override
	public void bind(DuelListViewItem listItem) {
		super.bind(listItem);
		Duel duel = (Duel) listItem.getData();
		DuelMessageGenerator generator = new DuelMessageGenerator(context, duel);
		
		mTime.setText(generator.getRelativeTimeMessage(duel.getMatchEndTime()));
		// Set on every bind because the holder is reused for other rows and must not keep a
		// previous duel's listener.
		mRematchButton.setOnClickListener(listItem.rematchClickListener);
		
		switch (duel.getWinStatus()) {
		case PLAYER_WON:
			mBigImage.setImageDrawable(context.getResources().getDrawable(R.drawable.hw));
			loadImage(duel.getOpponent().image, mBadgeImage, duel.getOpponent().gender);
			// Visibility is set in each branch because a holder reused from a non-scoreless tie
			// arrives with the badge gone.
			mBadgeImage.setVisibility(View.VISIBLE);
			mTextView.setText(context.getString(R.string.zW, duel.getOpponent().first));
			break;
		case PLAYER_SURRENDERED:
			mBigImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gI));
			loadImage(duel.getOpponent().image, mBadgeImage, duel.getOpponent().gender);
			mBadgeImage.setVisibility(View.VISIBLE);
			mTextView.setText(context.getString(R.string.zV, duel.getOpponent().first));
			break;
		case OPPONENT_WON:
			loadImage(duel.getOpponent().image, mBigImage, duel.getOpponent().gender);
			mBadgeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.hw));
			mBadgeImage.setVisibility(View.VISIBLE);
			mTextView.setText(context.getString(R.string.zV, duel.getOpponent().first));
			break;
		case OPPONENT_SURRENDERED:
			loadImage(duel.getOpponent().image, mBigImage, duel.getOpponent().gender);
			mBadgeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gI));
			mBadgeImage.setVisibility(View.VISIBLE);
			mTextView.setText(context.getString(R.string.zW, duel.getOpponent().first));
			break;
		case TIE:
			// A 0-0 tie takes this branch. A 3-3 tie takes the else branch and shows only the
			// opponent's photo.
			if ((duel.getPlayer().score == 0) && (duel.getOpponent().score == 0)){
				mBigImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gH));
				loadImage(duel.getOpponent().image, mBadgeImage, duel.getOpponent().gender);
				mBadgeImage.setVisibility(View.VISIBLE);
				mTextView.setText(context.getString(R.string.zN));
			} else {
				loadImage(duel.getOpponent().image, mBigImage, duel.getOpponent().gender);
				mBadgeImage.setVisibility(View.GONE);
				mTextView.setText(context.getString(R.string.ys));
			}
			break;
		// Other statuses leave the image, badge and text as they were before this call.
		default:
		}	
		
	}
}
