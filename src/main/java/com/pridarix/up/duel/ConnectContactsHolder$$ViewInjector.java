/*
 * Binds ConnectContactsHolder's mConnectButton to the view with id R.id.fY found in the source,
 * failing if that view is absent, and reset clears the reference.
 */
package com.pridarix.up.duel;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class ConnectContactsHolder$$ViewInjector<T extends ConnectContactsHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.fY, "field 'mConnectButton'");
    target.mConnectButton = view;
  }

  @Override public void reset(T target) {
    target.mConnectButton = null;
  }
}
