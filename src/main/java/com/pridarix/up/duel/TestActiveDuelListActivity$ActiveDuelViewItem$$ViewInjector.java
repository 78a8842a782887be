package com.pridarix.up.duel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * Looks up each holder field by id in the source view. Casts fail if the layout puts a different
 * widget type at an id.
 */
public class TestActiveDuelListActivity$ActiveDuelViewItem$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, TestActiveDuelListActivity.ActiveDuelViewItem item, Object source)
  {
    item.myScore = ((TextView)finder.a(source, R.id.uQ, "field 'myScore'"));
    // One lookup feeds both indicator fields, so both end up referencing the same ImageView.
    View view = finder.a(source, R.id.uN, "field 'myProgressIndicator' and field 'opponentProgressIndicator'");
    item.myProgressIndicator = ((ImageView)view);
    item.opponentProgressIndicator = ((ImageView)view);
    item.myProfilePic = ((ImageView)finder.a(source, R.id.uP, "field 'myProfilePic'"));
    item.opponentScore = ((TextView)finder.a(source, R.id.zh, "field 'opponentScore'"));
    item.opponentProfilePic = ((ImageView)finder.a(source, R.id.zg, "field 'opponentProfilePic'"));
  }

  /**
   * Nulls every field so the holder keeps no references to views.
   */
  public static void reset(TestActiveDuelListActivity.ActiveDuelViewItem item)
  {
    item.myScore = null;
    item.myProgressIndicator = null;
    item.opponentProgressIndicator = null;
    item.myProfilePic = null;
    item.opponentScore = null;
    item.opponentProfilePic = null;
  }
}
