/*
 * Wires the duel detail screen's views into a DuelDetailActivity and hooks its buttons to the
 * activity's handlers. inject looks up each view by id in source, casts it where the field has a
 * narrower type, and stores it. Seven views get click listeners, three of them as well as a field
 * and four instead of one. reset nulls each of the 28 stored fields and leaves the listeners on
 * their views.
 */
package com.pridarix.up.duel.detail;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelDetailActivity$$ViewInjector<T extends com.pridarix.up.duel.detail.DuelDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at once when the id is absent from source; the quoted text only
    // labels that binding in the failure message.
    view = finder.findRequiredView(source, R.id.AX, "field 'mMomentList'");
    // castView converts the found view to the field's declared type and fails with the same label
    // if the layout holds a different widget class.
    target.mMomentList = finder.castView(view, R.id.AX, "field 'mMomentList'");
    view = finder.findRequiredView(source, R.id.gL, "field 'mCurtain'");
    // Fields typed as plain View, such as mCurtain, mProfilePlayer and mErrorScreen, take the
    // found view directly with no cast.
    target.mCurtain = view;
    view = finder.findRequiredView(source, R.id.Gh, "field 'mProfilePlayer'");
    target.mProfilePlayer = view;
    view = finder.findRequiredView(source, R.id.Gi, "field 'mProfilePlayerImage'");
    target.mProfilePlayerImage = finder.castView(view, R.id.Gi, "field 'mProfilePlayerImage'");
    view = finder.findRequiredView(source, R.id.Gm, "field 'mProfileOpponent'");
    target.mProfileOpponent = view;
    view = finder.findRequiredView(source, R.id.Gn, "field 'mProfileOpponentImage'");
    target.mProfileOpponentImage = finder.castView(view, R.id.Gn, "field 'mProfileOpponentImage'");
    // The me and opponent views are bound independently; each of their ids must exist in source,
    // or inject fails on that one.
    view = finder.findRequiredView(source, R.id.fS, "field 'mCompressNumbersMe'");
    target.mCompressNumbersMe = view;
    view = finder.findRequiredView(source, R.id.fT, "field 'mCompressNumbersOpponent'");
    target.mCompressNumbersOpponent = view;
    view = finder.findRequiredView(source, R.id.zi, "field 'mMeScoreText'");
    target.mMeScoreText = finder.castView(view, R.id.zi, "field 'mMeScoreText'");
    view = finder.findRequiredView(source, R.id.DU, "field 'mOpponentScoreText'");
    target.mOpponentScoreText = finder.castView(view, R.id.DU, "field 'mOpponentScoreText'");
    view = finder.findRequiredView(source, R.id.zf, "field 'mPlayerNameText'");
    target.mPlayerNameText = finder.castView(view, R.id.zf, "field 'mPlayerNameText'");
    view = finder.findRequiredView(source, R.id.zg, "field 'mPlayerNameTextCompress'");
    target.mPlayerNameTextCompress = finder.castView(view, R.id.zg, "field 'mPlayerNameTextCompress'");
    view = finder.findRequiredView(source, R.id.DS, "field 'mOpponentNameText'");
    target.mOpponentNameText = finder.castView(view, R.id.DS, "field 'mOpponentNameText'");
    view = finder.findRequiredView(source, R.id.DT, "field 'mOpponentNameTextCompress'");
    target.mOpponentNameTextCompress = finder.castView(view, R.id.DT, "field 'mOpponentNameTextCompress'");
    view = finder.findRequiredView(source, R.id.za, "field 'mMeLastUpdatedText'");
    target.mMeLastUpdatedText = finder.castView(view, R.id.za, "field 'mMeLastUpdatedText'");
    view = finder.findRequiredView(source, R.id.DR, "field 'mOpponentLastUpdatedText'");
    target.mOpponentLastUpdatedText = finder.castView(view, R.id.DR, "field 'mOpponentLastUpdatedText'");
    view = finder.findRequiredView(source, R.id.zj, "field 'mMeScoreCompress'");
    target.mMeScoreCompress = finder.castView(view, R.id.zj, "field 'mMeScoreCompress'");
    view = finder.findRequiredView(source, R.id.zh, "field 'mOpponentScoreCompress'");
    target.mOpponentScoreCompress = finder.castView(view, R.id.zh, "field 'mOpponentScoreCompress'");
    view = finder.findRequiredView(source, R.id.acP, "field 'mVs'");
    target.mVs = finder.castView(view, R.id.acP, "field 'mVs'");
    // The layout must supply the field's widget class or a subclass here, or the cast fails.
    view = finder.findRequiredView(source, R.id.PD, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = finder.castView(view, R.id.PD, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.EW, "field 'mPlayerBadge'");
    target.mPlayerBadge = finder.castView(view, R.id.EW, "field 'mPlayerBadge'");
    view = finder.findRequiredView(source, R.id.DP, "field 'mOpponentBadge'");
    target.mOpponentBadge = finder.castView(view, R.id.DP, "field 'mOpponentBadge'");
    // The rematch button is both stored and clickable; its label names onClickRematch, but the
    // listener calls onStartDuelClicked.
    view = finder.findRequiredView(source, R.id.in, "field 'mRematchButton' and method 'onClickRematch'");
    target.mRematchButton = finder.castView(view, R.id.in, "field 'mRematchButton'");
    // DebouncingOnClickListener drops a repeat click that follows too closely on the one before,
    // so a fast double tap runs the handler once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // target is final so the anonymous listener can capture it; every click calls back into
          // that same activity instance.
          target.onStartDuelClicked();        }
      });
    view = finder.findRequiredView(source, R.id.RE, "field 'mTimeLeft'");
    target.mTimeLeft = finder.castView(view, R.id.RE, "field 'mTimeLeft'");
    view = finder.findRequiredView(source, R.id.GA, "field 'mProgressBar'");
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.jz, "field 'mErrorScreen'");
    target.mErrorScreen = view;
    // Add-to-team button: it is stored as mAddToTeam and its clicks go to onAddToTeamClicked.
    view = finder.findRequiredView(source, R.id.bk, "field 'mAddToTeam' and method 'onClickAddToTeam'");
    target.mAddToTeam = finder.castView(view, R.id.bk, "field 'mAddToTeam'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onAddToTeamClicked();        }
      });
    // Share button: it is stored as mDuelShare and its clicks go to onShareClicked.
    view = finder.findRequiredView(source, R.id.ip, "field 'mDuelShare' and method 'duelShareClick'");
    target.mDuelShare = finder.castView(view, R.id.ip, "field 'mDuelShare'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onShareClicked();        }
      });
    // The comment, hooray, boo and refresh views are bound only for clicks; no field holds them,
    // so reset has nothing of theirs to clear.
    view = finder.findRequiredView(source, R.id.bd, "method 'addCommentOnClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onCommentClicked();        }
      });
    // Clicks here call onHoorayClicked, though the label names onClickYay.
    view = finder.findRequiredView(source, R.id.aex, "method 'onClickYay'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onHoorayClicked();        }
      });
    // Clicks here call onBooClicked; the label names onClickOmg.
    view = finder.findRequiredView(source, R.id.Dr, "method 'onClickOmg'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onBooClicked();        }
      });
    // Refresh clicks call onRefreshClicked.
    view = finder.findRequiredView(source, R.id.Hu, "method 'onClickRefresh'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onRefreshClicked();        }
      });
  }

  /**
   * Nulls the fields in the order inject set them; the click listeners stay on their views and
   * still reference target.
   */
  @Override public void reset(T target) {
    target.mMomentList = null;
    target.mCurtain = null;
    target.mProfilePlayer = null;
    target.mProfilePlayerImage = null;
    target.mProfileOpponent = null;
    target.mProfileOpponentImage = null;
    target.mCompressNumbersMe = null;
    target.mCompressNumbersOpponent = null;
    target.mMeScoreText = null;
    target.mOpponentScoreText = null;
    target.mPlayerNameText = null;
    target.mPlayerNameTextCompress = null;
    target.mOpponentNameText = null;
    target.mOpponentNameTextCompress = null;
    target.mMeLastUpdatedText = null;
    target.mOpponentLastUpdatedText = null;
    target.mMeScoreCompress = null;
    target.mOpponentScoreCompress = null;
    target.mVs = null;
    target.mSwipeRefreshLayout = null;
    target.mPlayerBadge = null;
    target.mOpponentBadge = null;
    target.mRematchButton = null;
    target.mTimeLeft = null;
    target.mProgressBar = null;
    target.mErrorScreen = null;
    target.mAddToTeam = null;
    target.mDuelShare = null;
  }
}
