/*
 * Binds and unbinds the six views of one duel row holder: inject looks each view up by id inside
 * the given source and casts it into the matching holder field, and reset sets those same fields
 * back to null.
 */
package com.pridarix.up.duel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class TestActiveDuelListActivity$ActiveDuelViewItem$$ViewInjector implements ButterKnife.Injector<TestActiveDuelListActivity.ActiveDuelViewItem>
{
  /**
   * findRequiredView is given the field name so that a missing id is reported against that field;
   * a view of the wrong type fails at the cast instead.
   */
  @Override public void inject(ButterKnife.Finder finder, TestActiveDuelListActivity.ActiveDuelViewItem item, Object source)
  {
    item.myScore = ((TextView)finder.findRequiredView(source, R.id.uQ, "field 'myScore'"));
    item.myProgressIndicator = ((ImageView)finder.findRequiredView(source, R.id.uN, "field 'myProgressIndicator'"));
    item.opponentProgressIndicator = ((ImageView)finder.findRequiredView(source, R.id.CT, "field 'opponentProgressIndicator'"));
    item.myProfilePic = ((ImageView)finder.findRequiredView(source, R.id.uP, "field 'myProfilePic'"));
    item.opponentScore = ((TextView)finder.findRequiredView(source, R.id.zh, "field 'opponentScore'"));
    item.opponentProfilePic = ((ImageView)finder.findRequiredView(source, R.id.zg, "field 'opponentProfilePic'"));
  }

  /**
   * Drops every view reference that inject stored in the holder.
   */
  @Override public void reset(TestActiveDuelListActivity.ActiveDuelViewItem item)
  {
    item.myScore = null;
    item.myProgressIndicator = null;
    item.opponentProgressIndicator = null;
    item.myProfilePic = null;
    item.opponentScore = null;
    item.opponentProfilePic = null;
  }
}
