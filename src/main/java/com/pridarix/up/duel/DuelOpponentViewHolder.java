/*
 * Shows one person in the opponent list. Binding stores the DuelOpponentViewModel, sets the names
 * and the profile click listener, and starts a Picasso avatar load into a single Target kept on
 * the holder. That Target writes the loaded or error bitmap back into the model and onto the image
 * view. The avatar edge is a static pixel size taken from 75 dp when the first holder is built.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.NumberFormat;

public class DuelOpponentViewHolder extends BindableViewHolder {

    /**
     * Set on each bind; the Picasso callbacks read this field when they fire, so they write to
     * whichever model is bound at that moment.
     */
    private DuelOpponentViewModel viewModel;

    /**
     * Shared by all holders and 0 until the first constructor computes it.
     */
    public static int avatarSize;

    @InjectView(R.id.Gg)
    ImageView mProfileImage;

    @InjectView(R.id.ll)
    TextView  mFirstName;

    @InjectView(R.id.wD)
    TextView  mLastName;

    @InjectView(R.id.Ge)
    View      mProfile;

    private final Context context;

    /**
     * Kept in a field because Picasso holds its targets only weakly, so a target with no other
     * reference could be dropped before the load finishes.
     */
    private Target        picassoTarget = new Target() {

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // The error drawable is unwrapped to a Bitmap so the model also keeps the fallback
            // avatar.
            if (errorDrawable != null) {
                //noinspection deprecation
                Bitmap errorBitmap = ((BitmapDrawable) errorDrawable).getBitmap();
                viewModel.setBitmap(errorBitmap);
            }

            mProfileImage.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawabled) {
            // show the placeholder while loading
            mProfileImage.setImageDrawable(placeHolderDrawabled);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            viewModel.setBitmap(bitmap);
            mProfileImage.setImageBitmap(bitmap);
        }
    };

    @Override
    public void bind(Object data) {
        bindViewModel((DuelOpponentViewModel) data);
    }

    public DuelOpponentViewHolder(Context context, View v) {
        super(v);
        this.context = context;

        ButterKnife.inject(this, v);

        // Computed once, from the context of the first holder built.
        if (avatarSize == 0) {
            avatarSize = (int) Utils.dpToPx(75f, this.context);
        }
    }

    public void bindViewModel(DuelOpponentViewModel model) {
        NumberFormat.getIntegerInstance();
        viewModel = model;
        loadAvatar(model.getImage(), model.isMale());
        mFirstName.setText(model.getFirstName());

        // Connection rows show only the first name; other types set the last name and make it
        // visible again, since a reused holder may have hidden it.
        if (model.getType() == DuelOpponentViewModel.Type.CONNECTION) {
            mLastName.setVisibility(View.GONE);
        } else {
            mLastName.setText(model.getLastName());
            mLastName.setVisibility(View.VISIBLE);
        }

        mProfile.setOnClickListener(model.getClickListener());
    }

    protected void loadAvatar(String imageUrl, boolean male) {
        // Only a non-null url goes through Common.resolveUri; null is passed to Picasso unchanged.
        if (imageUrl != null) {
            imageUrl = Common.resolveUri(imageUrl)
                             .toString();
        }

        Picasso picasso = Picasso.with(context);

        int imageResource = 0;

        // The same gender-based drawable serves as both placeholder and error image.
        if (male) {
            imageResource = R.drawable.ER;
        } else {
            imageResource = R.drawable.EP;
        }
        // The image is resized to a square of avatarSize, center-cropped, then given a rounded
        // border before it reaches picassoTarget.
        picasso.load(imageUrl)
               .placeholder(imageResource)
               .error(imageResource)
               .resize(avatarSize, avatarSize)
               .centerCrop()
               .transform(new RoundedBorderTransformation())
               .into(picassoTarget);
    }

}
