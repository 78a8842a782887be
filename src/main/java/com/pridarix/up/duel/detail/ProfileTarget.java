/*
 * Receives Picasso's result for a profile picture and puts it into the given ImageView, first
 * running it through DuelColorTransformation when tinting was requested. The bitmap before tinting
 * is kept in a field so getBitmap can return it after the callback.
 */
package com.pridarix.up.duel.detail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pridarix.up.duel.management.DuelColorTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class ProfileTarget
        implements Target {

    private ImageView imageView;
    private final Resources resources;
    private final boolean tinted;
    private Bitmap bitmap;

    ProfileTarget(final Resources resources,
                  final ImageView imageView,
                  final boolean tintProfileImageView) {

        this.resources = resources;
        this.imageView = imageView;
        this.tinted = tintProfileImageView;
    }

    /**
     * The placeholder is ignored; the view keeps its current content until a result or failure
     * arrives.
     */
    @Override
    public void onPrepareLoad(final Drawable placeHolder)
    {
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap,
                  final Picasso.LoadedFrom from) {

        if (tinted) {
            final DuelColorTransformation transformation = new DuelColorTransformation(resources, true, false);

            final Bitmap b = transformation.transform(bitmap);
            imageView.setImageBitmap(b);
        } else {

            imageView.setImageBitmap(bitmap);
        }

        // The original bitmap is stored rather than the tinted copy, so getBitmap returns the
        // image without the tint.
        this.bitmap = bitmap;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable)
    {
        // A bitmap error drawable becomes the stored bitmap and is shown tinted when tinting is
        // on; any other drawable, null included, is set on the view as given.
        if(errorDrawable != null && errorDrawable instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable) errorDrawable).getBitmap();
            if(tinted)
            {
                final DuelColorTransformation transformation = new DuelColorTransformation(resources, true, false);
                final Bitmap b = transformation.transform(bitmap);
                imageView.setImageBitmap(b);
            }
        } else
        {
            imageView.setImageDrawable(errorDrawable);
        }
    }

    /**
     * Null until a loaded bitmap or a bitmap error drawable has arrived.
     */
    public Bitmap getBitmap() {

        return bitmap;
    }
}
