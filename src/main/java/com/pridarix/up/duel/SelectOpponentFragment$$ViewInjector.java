/*
 * Binds the fragment's RecyclerView field from the source view by resource id on inject, and sets
 * it back to null on reset.
 */
package com.pridarix.up.duel;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

// Generated code from Butter Knife. Do not modify!
public class SelectOpponentFragment$$ViewInjector<T extends com.pridarix.up.duel.SelectOpponentFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error Butter Knife raises when the source has
    // no view with this id.
    view = finder.findRequiredView(source, R.id.Ht, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.Ht, "field 'mRecyclerView'");
  }

  @Override public void reset(T target) {
    target.mRecyclerView = null;
  }
}
