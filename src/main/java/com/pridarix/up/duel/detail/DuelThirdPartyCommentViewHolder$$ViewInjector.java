/*
 * Fills the profile-image field of a third-party comment holder after the parent injector has
 * filled the shared comment views, and clears it after the parent's reset.
 */
package com.pridarix.up.duel.detail;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelThirdPartyCommentViewHolder$$ViewInjector<T extends DuelThirdPartyCommentViewHolder>
        extends DuelCommentViewHolder$$ViewInjector<T>
{

    @Override
    public void inject(ButterKnife.Finder finder, T holder, Object source)
    {
        super.inject(finder, holder, source);
        // findRequiredView fails with the given field description if the layout lacks this id, so
        // every third-party comment layout must contain it.
        holder.mProfileView = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.Gg, "field 'mProfileView'"), R.id.Gg, "field 'mProfileView'");
    }

    @Override
    public void reset(T holder)
    {
        super.reset(holder);
        holder.mProfileView = null;
    }
}
