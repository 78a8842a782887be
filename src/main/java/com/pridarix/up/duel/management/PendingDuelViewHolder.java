/*
 * Fills a pending-invite list row from the duel's first invite, starting with the time left before
 * that invite expires. By item type it shows either a sent invite or a received one. A sent invite
 * has no accept button, uncapped text and the invitee's photo. A received invite has an accept
 * button wired to the item's action listener, width-capped text and the sender's photo. The row
 * background then follows the item's highlight flag.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.View;

import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.duel.DuelMessageGenerator;
import com.pridarix.up.utils.Utils;

public class PendingDuelViewHolder extends DuelViewHolder {
	private static final String TAG = PendingDuelViewHolder.class.getSimpleName();
	/**
	 * Width cap in pixels for received-invite text, derived from 200 dp. The first constructed
	 * holder computes it and all later holders share it.
	 */
	private static int maxTextWidth = -1;
	private static int spareValue = -1;
	private static int spareIndex = -1;
	
	@InjectView(R.id.fW)
	View mAcceptButton;

	private final View rootView;
	

	public PendingDuelViewHolder(Context context, View view) {
		super(context, view);
		
		rootView = view;
		if (maxTextWidth == -1) {
			maxTextWidth = Math.round(Utils.dpToPx(200.0F, context));
		}
	}

	@Override
	public void bind(DuelListViewItem listItem) {
		super.bind(listItem);
		Duel duel = (Duel) listItem.getData();
		JBLog.debug(TAG, "bind called");
		DuelMessageGenerator generator = new DuelMessageGenerator(context, duel);
		// Every bind reads match_invites.get(0), so the duel must carry at least one invite.
		mTime.setText(generator.timeRemainingMessage(duel.match_invites.get(0).expiration_time));
		
		// 7: invite sent to the opponent, 6: invite received from the opponent
		if (listItem.getType() == 7) {
			mAcceptButton.setVisibility(View.GONE);
			mTextView.setText(context.getString(R.string.zv, duel.match_invites.get(0).to_first));
			// Resets the cap that a received-invite bind may have left on this reused view.
			mTextView.setMaxWidth(Integer.MAX_VALUE);
			
			loadImage(duel.match_invites.get(0).to_image, mBigImage, duel.match_invites.get(0).to_gender);
		} else if (listItem.getType() == 6) {
			mAcceptButton.setVisibility(View.VISIBLE);
			mTextView.setText(context.getString(R.string.Ad, duel.match_invites.get(0).from_first));
			mTextView.setMaxWidth(maxTextWidth);
			
			loadImage(duel.match_invites.get(0).from_image, mBigImage, duel.match_invites.get(0).from_gender);
			
			mAcceptButton.setOnClickListener(listItem.actionClickListener);		
		}
		
		if (listItem.isHighlighted()) {
			rootView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.hv));
		} else {
			rootView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.hu));
		}
	}
}
