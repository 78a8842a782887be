/*
 * Base row holder for duel list items. The constructor injects five views from the row. bind
 * treats the item's data as a Duel and sets the subtitle, the lock label and icon from isPrivate,
 * and the item's two click listeners on the image and the row. loadImage is a helper that requests
 * a resized, centre-cropped image with a rounded border through Picasso.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.duel.BindableViewHolder;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.duel.RoundedBorderTransformation;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.squareup.picasso.Picasso;

public abstract class DuelViewHolder extends BindableViewHolder<DuelListViewItem> {

	@InjectView(R.id.Rc)
	TextView mTextView;

	@InjectView(R.id.Po)
	TextView mSubText;

	@InjectView(R.id.xU)
	TextView mLockText;

	@InjectView(R.id.RB)
	TextView mTime;

	@InjectView(R.id.dm)
	ImageView mBigImage;

	protected final Context context;
	private final View rootView;

	public DuelViewHolder(Context context, View view) {
		super(view);
		this.context = context;
		this.rootView = view;

		// Runs after rootView is stored. bind relies on every injected field being set here.
		ButterKnife.inject(this, view);
	}

	@Override
	public void bind(DuelListViewItem item) {
		// The item's data must be a Duel, or the cast throws.
		Duel duel = (Duel) item.getData();
		mSubText.setText(duel.getDuelTitle(context));
		updateLockState(duel.isPrivate());
		// Both listeners are set on every bind and replace whatever a previously bound item left
		// on a reused holder.
		mBigImage.setOnClickListener(item.profileClickListener);
		rootView.setOnClickListener(item.clickListener);
	}

	/**
	 * Both branches set the text and the icon, so a reused holder never keeps the other state.
	 */
	private void updateLockState(boolean isPrivate) {
		if (isPrivate) {
			mLockText.setText(R.string.Bw);
			mLockText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hp, 0, 0, 0);
		} else {
			mLockText.setText(R.string.Bx);
			mLockText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hY, 0, 0, 0);
		}
	}

	// type 0 selects the first placeholder, any other value the second
	protected void loadImage(String url, ImageView v, int type) {
		// 55dp in pixels, for example 110 at density 2.0. It is used for both the URL size and the
		// Picasso resize.
		int imageSize = (int) Utils.dpToPx(55, context);

		if (url != null) {
			url = Common.resolveUri(Utils.getModdedImageUrl(url, imageSize, imageSize)).toString();
		}
		// A null or empty URL makes no request, and the ImageView is left as it is.
		if (url != null && !url.isEmpty()) {
			Picasso p = Picasso.with(context);

			int resId = 0;
			if (type == 0) {
				resId = R.drawable.ER;
			} else {
				resId = R.drawable.EP;
			}
			// The placeholder shows while the image loads. The resize and centre crop fill a
			// square of imageSize before the rounded border is applied.
			p.load(url).placeholder(resId).resize(imageSize, imageSize).centerCrop().transform(new RoundedBorderTransformation()).into(v);
		}
	}
}
