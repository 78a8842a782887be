/*
 * Sets and clears the invite button of a DuelInviteViaEmailHolder: inject finds the required view
 * with id R.id.en in source and casts it to AppCompatButton, naming the field in any error, and
 * reset sets the field back to null.
 */
package com.pridarix.up.duel;

import android.support.v7.widget.AppCompatButton;
import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelInviteViaEmailHolder$$ViewInjector<T extends DuelInviteViaEmailHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T holder, Object source) {
        holder.inviteButton = (AppCompatButton) finder.castView((View) finder.findRequiredView(source, R.id.en, "field 'inviteButton'"), R.id.en, "field 'inviteButton'");
    }

    @Override
    public void reset(T holder) {
        holder.inviteButton = null;
    }
}
