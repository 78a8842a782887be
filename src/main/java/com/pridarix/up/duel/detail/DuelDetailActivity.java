/*
 * Shows one duel between the user's side and an opponent. A collapsible header holds both avatars,
 * scores and the duel status, and sits above a RecyclerView of history moments and comments. The
 * duel arrives as an intent parcel, an xid extra or a deep-link query; bindDuel pushes it into the
 * views and loadDuel refreshes it from the server, optionally fetching history afterwards. The
 * list's scroll offset sets the shared scrollFraction, which moves and scales the avatars, fades
 * header text and shrinks the curtain. Score changes and results play through Animator chains that
 * swap in a new DetailViewModel when they end. Comments, reactions, sharing, forfeit, rematch and
 * team invitations go out as queued requests.
 */
package com.pridarix.up.duel.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.CommentDialogFragment;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ProfileTask;
import com.pridarix.up.api.SocialShareRequest;
import com.pridarix.up.api.TeamInvitationTask;
import com.pridarix.up.api.duel.DuelCommentRequest;
import com.pridarix.up.api.duel.DuelHistoryRequest;
import com.pridarix.up.api.duel.DuelRequest;
import com.pridarix.up.api.duel.DuelSurrenderRequest;
import com.pridarix.up.datamodel.Profile;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.duel.Dopamine;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.datamodel.duel.DuelHistory;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.datamodel.duel.DuelHistoryItemType;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.datamodel.duel.DuelPlayerStatus;
import com.pridarix.up.datamodel.duel.WinStatus;
import com.pridarix.up.duel.DuelMessageGenerator;
import com.pridarix.up.duel.RoundedBorderTransformation;
import com.pridarix.up.duel.StartADuelActivity;
import com.pridarix.up.duel.management.DuelColorTransformation;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.IgnoreDragTouchListener;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.OnTotalScrolledListener;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.DuelUtils;
import com.pridarix.up.utils.ImageUtils;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.TypefaceSpan;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Owns one duel screen; the fields below are shared between the scroll listener, the animators and
 * the network callbacks, so most methods read or write scrollFraction, duel and viewModel.
 */
public class DuelDetailActivity extends UpActivity {
    /**
     * Intent key for a full parcelable Duel; onCreate checks it before EXTRA_KEY_DUEL_XID, so a
     * parcel wins if both are present.
     */
    private final static String EXTRA_KEY_DUEL_ITEM = "EXTRA_DUEL_ITEM";
    private final static String EXTRA_KEY_DUEL_XID = "EXTRA_DUEL_XID";
    /**
     * Set only by putDuelXidWithAnimation; onCreate reads it with a default of false.
     */
    private final static String EXTRA_KEY_VS_ANIMATION = "EXTRA_VS_ANIMATION";
    /**
     * Bundle key under which onSaveInstanceState stores the current duel, which may be null if
     * nothing was bound yet.
     */
    private final static String STATE_KEY_DUEL_INSTANCE = "DUEL_INSTANCE";
    /**
     * Used both as the request code for the rematch screen and as the result code that makes
     * onActivityResult finish this activity.
     */
    public static final int REQUEST_START_DUEL = 1;
    @InjectView(R.id.Gh) View mProfilePlayer;
    @InjectView(R.id.Gi) ImageView mProfilePlayerImage;
    @InjectView(R.id.Gm) View mProfileOpponent;
    @InjectView(R.id.Gn) ImageView mProfileOpponentImage;
    @InjectView(R.id.PD) SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Minimum curtain height in dp; computeDimensions converts it to pixels as curtainMinHeight,
     * the floor the header collapses to.
     */
    private static final int CURTAIN_SCROLL_LIMIT = 80;
    /**
     * Negative dp shift for the VS label; converted to pixels in vsMarginOffset, so the label's
     * left margin is negative at rest and halves when the header is fully collapsed.
     */
    private static final int VS_MARGIN_SHIFT = -40;
    @InjectView(R.id.EW) ImageView mPlayerBadge;
    @InjectView(R.id.DP) ImageView mOpponentBadge;
    @InjectView(R.id.zf) TextView mPlayerNameText;
    @InjectView(R.id.DS) TextView mOpponentNameText;
    @InjectView(R.id.acP) TextView mVs;
    /**
     * Holds avatar positions, scales and scores for the current layout; animators build a
     * replacement and assign it here only when they finish, so old and new models can be
     * interpolated meanwhile.
     */
    private DetailViewModel viewModel;
    @InjectView(R.id.gL) View mCurtain;
    @InjectView(R.id.za) TextView mMeLastUpdatedText;
    @InjectView(R.id.DR) TextView mOpponentLastUpdatedText;
    @InjectView(R.id.RE) TextView mTimeLeft;
    @InjectView(R.id.fS) View mCompressNumbersMe;
    @InjectView(R.id.zj) TextView mMeScoreCompress;
    @InjectView(R.id.zi) TextView mMeScoreText;
    @InjectView(R.id.fT) View mCompressNumbersOpponent;
    @InjectView(R.id.DU) TextView mOpponentScoreText;
    @InjectView(R.id.zh) TextView mOpponentScoreCompress;
    @InjectView(R.id.AX) RecyclerView mMomentList;
    @InjectView(R.id.GA) View mProgressBar;
    @InjectView(R.id.zg) TextView mPlayerNameTextCompress;
    @InjectView(R.id.DT) TextView mOpponentNameTextCompress;
    @InjectView(R.id.bk) TextView mAddToTeam;
    @InjectView(R.id.in) TextView mRematchButton;
    @InjectView(R.id.jz) View mErrorScreen;
    @InjectView(R.id.ip) ImageButton mDuelShare;
    /**
     * Action-bar buttons that open profiles; updateFromScroll enables them only once
     * scrollFraction passes 0.75, when the header is nearly collapsed.
     */
    View playerProfileButton;
    View opponentProfileButton;
    /**
     * Set when markWinnerViews has recoloured that side after a surrender; getProfileTarget passes
     * the value to a ProfileTarget only when it first creates the target for that side.
     */
    private boolean opponentTargetLoaded;
    private boolean playerTargetLoaded;
    TextView actionBarTitle;
    /**
     * Rematch is offered only for an ended duel whose player side is the current user;
     * updateViewsForScroll reads this to show or hide the button.
     */
    private boolean rematchAvailable;
    /**
     * Becomes true only in profileResultListener for friendship statuses 2, 3 and 4, after profile
     * has been stored, so onAddToTeamClicked can rely on profile being set when the button is
     * enabled.
     */
    private boolean addToTeamAvailable;
    private Duel duel;
    private DuelHistoryViewAdapter historyAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Collapse progress of the header, clamped to 0..1: 0 means fully expanded, 1 means the
     * curtain has shrunk to curtainMinHeight. Many methods use 1 - scrollFraction as the
     * visibility fraction.
     */
    private float scrollFraction;
    /**
     * Expanded curtain height in pixels, read from its layout params in computeDimensions after
     * the first layout pass.
     */
    private int curtainHeight;
    private int curtainMinHeight;
    /**
     * Scroll events are ignored until the posted setup in onCreate has measured the header and
     * enabled the list.
     */
    private boolean momentListEnabled;
    /**
     * Kept so bindDuel can update the forfeit item when a duel arrives after the menu was created.
     */
    private Menu optionsMenu;
    private DuelScrollListener scrollListener;
    private int vsMarginOffset;
    /**
     * Guards createWinAnimator so the victory sequence plays at most once per activity instance;
     * bindDuel also skips resetting names while it is set, so win labels are not overwritten on
     * refresh.
     */
    private boolean endAnimationPlayed;
    /**
     * Cleared as soon as one VS animation is built, so later reloads fall through to score or win
     * animations.
     */
    private boolean playVsAnimation;
    /**
     * Adapter backing list. While loading it is [TOP_FILLER, LOADING]; after a successful history
     * fetch it is TOP_FILLER, the history entries, then BOTTOM_FILLER. Local comments are inserted
     * at index 1.
     */
    private final List<DuelHistoryItem> historyItems = new ArrayList<>();
    private String duelXid;
    private Profile profile;
    private static final String LOG_TAG = DuelDetailActivity.class.getSimpleName();
    /**
     * One avatar target per side, created lazily by getProfileTarget and reused on every bindDuel,
     * so Picasso keeps delivering into the same object and markWinnerViews can read its bitmap
     * later.
     */
    private Map<PlayerType, ProfileTarget> profileTargets = new HashMap<>();
    /**
     * Receives the comment dialog's result; both outcomes realign the list so the header stays
     * collapsed under the dialog.
     */
    private CommentDialogFragment.CommentDialogListener commentDialogListener = new CommentDialogFragment.CommentDialogListener() {
        @Override
        public void onCommentSubmitted(String comment, List<String> mentionIds, Dopamine feeling) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mVs.getWindowToken(), 0);
            // Blank text is allowed only when a feeling other than UNKNOWN was picked; a blank
            // comment without a feeling is dropped silently.
            if (!"".equals(comment.trim()) || feeling != Dopamine.UNKNOWN) {
                DuelDetailActivity.this.postComment(comment, feeling);
                resetScrollPosition();
            }
        }

        @Override
        public void onCommentCancelled() {
            resetScrollPosition();
        }

        // Scrolls so list item 1 sits curtainMinHeight below the top, then feeds the negated top
        // of item 0 to updateFromScroll so the header geometry matches the new offset.
        private void resetScrollPosition() {
            layoutManager.scrollToPositionWithOffset(1, curtainMinHeight);
            int top = -layoutManager.findViewByPosition(0).getTop();
            scrollListener.updateFromScroll(top);
        }
    };

    /**
     * True when the first and last items are visible together, or when the first completely
     * visible item is the last item.
     */
    private boolean isListAtEnd() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int partial = layoutManager.findFirstCompletelyVisibleItemPosition();
        int count = layoutManager.getItemCount();
        return first == 0 && last == count - 1 || partial == count - 1;
    }

    /**
     * Handles a history fetch. setupViews runs on the calling thread before anything is posted;
     * the list is rebuilt on the UI thread with fillers at both ends so the adapter sees a
     * consistent snapshot.
     */
    private ArmstrongTask.OnTaskResultListener<DuelHistory> historyResultListener = new ArmstrongTask.OnTaskResultListener<DuelHistory>() {
        @Override
        public void onResult(DuelHistory result, ArmstrongTask<DuelHistory> task) {
            if(result != null) {
                final DuelHistory history = result;
                history.setupViews(DuelDetailActivity.this, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        historyItems.clear();
                        historyItems.add(DuelHistoryItem.TOP_FILLER);
                        historyItems.addAll(history.duelHistory);
                        historyItems.add(DuelHistoryItem.BOTTOM_FILLER);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                        if(historyItems.size() < 2 || historyItems.get(1).type == DuelHistoryItemType.LOADING) {
                            historyItems.set(1, new DuelHistoryItem(DuelHistoryItemType.ERROR));
                            historyAdapter.notifyItemChanged(1);
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives the opponent profile requested by bindDuel for ended duels the user played, and
     * uses its friendship status to configure the add-to-team button.
     */
    private ArmstrongTask.OnTaskResultListener<Profile> profileResultListener = new ArmstrongTask.OnTaskResultListener<Profile> () {
        @Override
        public void onResult(Profile profile, ArmstrongTask<Profile> task) {
            // Cancelled requests are ignored so a stale profile cannot overwrite a newer one.
            if(task.isCancelled()) {
                return;
            }
            if(profile != null) {
                DuelDetailActivity.this.profile = profile;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int friendshipStatus = DuelDetailActivity.this.profile.user.friendShipStatus();
                        // Statuses 2, 3 and 4 each show the button with their own label;
                        // onAddToTeamClicked acts only on 2 and 4, so status 3 shows a label with
                        // no action. Any other status hides it.
                        switch (friendshipStatus) {
                            case 3:
                                addToTeamAvailable = true;
                                mAddToTeam.setText(getString(R.string.zr));
                                break;
                            case 2:
                                addToTeamAvailable = true;
                                mAddToTeam.setText(getString(R.string.xZ));
                                break;
                            case 4:
                                addToTeamAvailable = true;
                                mAddToTeam.setText(getString(R.string.xY));
                                break;
                            default:
                                addToTeamAvailable = false;
                                break;
                        }
                        // Reapplies visibility at the current collapse level, because this result
                        // can arrive after the last scroll event.
                        updateViewsForScroll(1 - scrollFraction);
                    }
                });
            }
        }
    };

    /**
     * Turns RecyclerView scrolling into header motion. The base class supplies totalScrolled, the
     * cumulative offset, and this class maps it onto scrollFraction and the views.
     */
    private class DuelScrollListener extends OnTotalScrolledListener {

        public DuelScrollListener(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        @Override
        public void onTotalScrolled(RecyclerView recyclerView, int dx, int dy, float totalScrolled) {
            // Nothing moves until enableMomentList has run, because curtainHeight and the view
            // model are not ready before the first layout.
            if (momentListEnabled) {
                if (recyclerView.getChildAt(0) != null) {
                    updateFromScroll(totalScrolled);
                }

                // Pull-to-refresh is allowed only while the list is at its very top; any positive
                // scroll disables it so dragging the list up cannot trigger a reload.
                if (totalScrolled > 0) {
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mSwipeRefreshLayout.setEnabled(true);
                }
            }
        }

        /**
         * Derives two fractions from the same offset. scrollFraction uses the collapsible range
         * (height minus minimum); cf uses the full height and only sizes the curtain. Example with
         * curtainHeight 600 and curtainMinHeight 240: totalScrolled 180 gives scrollFraction
         * 180/360 = 0.5 and cf 0.3, so the curtain becomes round(600 × 0.7) = 420.
         */
        public void updateFromScroll(float totalScrolled) {
            JBLog.debug(LOG_TAG, "TotalScrolled: " + totalScrolled);

            scrollFraction =
                    Math.min(1f, Math.max(0f, (totalScrolled / (curtainHeight - curtainMinHeight))));
            float cf = Math.min(1f, Math.max(0f, (totalScrolled / ((float) curtainHeight))));

            // Avatar positions and scales for the current fraction come from the view model, so
            // avatars follow the scroll without any animation.
            final Point pointPlayer = viewModel.getOwnPlayer().getPositionAt(scrollFraction);
            final Point pointOpponent = viewModel.getOpponentPlayer().getPositionAt(scrollFraction);
            setViewPoint(mProfilePlayer, pointPlayer);
            setViewPoint(mProfileOpponent, pointOpponent);

            setViewScale(mProfilePlayer, viewModel.getOwnPlayer().getScaledOffset(scrollFraction));
            setViewScale(mProfileOpponent, viewModel.getOpponentPlayer().getScaledOffset(scrollFraction));

            RelativeLayout.LayoutParams vsParams = (RelativeLayout.LayoutParams) mVs.getLayoutParams();
            // At scrollFraction 0 the margin is the full vsMarginOffset; at 1 it is half of it,
            // e.g. -120 px becomes -60 px.
            vsParams.leftMargin = Math.round(vsMarginOffset * (1 - scrollFraction / 2f));
            mVs.requestLayout();

            // The compressed score rows stay hidden for most of the scroll: (1 - 0.95/f) × 20 is
            // negative below f = 0.95, reaches 0 there and 1 at f = 1. The zero check avoids
            // dividing by zero at the top.
            mCompressNumbersMe.setAlpha(scrollFraction != 0 ? ((1f - (0.95f / scrollFraction)) * 20f) : 0);
            mCompressNumbersOpponent.setAlpha(scrollFraction != 0 ? ((1f - (0.95f / scrollFraction)) * 20f) : 0);

            if (scrollFraction > .75f) {
                playerProfileButton.setEnabled(true);
                opponentProfileButton.setEnabled(true);
            } else {
                playerProfileButton.setEnabled(false);
                opponentProfileButton.setEnabled(false);
            }

            // Header text fades as (visible - 0.4) × 1.7: visible 1 gives 1.02, 0.7 gives 0.51,
            // and it reaches 0 once scrollFraction passes 0.6.
            final float alphaFraction = 1 - scrollFraction;
            final float alpha = (alphaFraction - 0.4f) * 1.7f;
            mMeScoreText.setAlpha(alpha);
            mPlayerNameText.setAlpha(alpha);
            mMeLastUpdatedText.setAlpha(alpha);
            mOpponentScoreText.setAlpha(alpha);
            mOpponentNameText.setAlpha(alpha);
            mOpponentLastUpdatedText.setAlpha(alpha);
            if(actionBarTitle != null) {
                actionBarTitle.setAlpha(alpha);
            }
            updateViewsForScroll(alphaFraction);

            // The curtain never shrinks below curtainMinHeight, even when totalScrolled exceeds
            // curtainHeight.
            int curtain = Math.round(curtainHeight * (1 - cf));
            if (curtain >= curtainMinHeight) {
                mCurtain.getLayoutParams().height = curtain;
            } else {
                mCurtain.getLayoutParams().height = curtainMinHeight;
            }
            mCurtain.requestLayout();
        }
    }

    /**
     * Fetches the duel by duelXid and rebinds it on the UI thread, then picks one animation for
     * the new state. When includeHistory is true the history request is chained after the duel
     * result, and the swipe spinner is cleared only once history returns.
     */
    private void loadDuel(final boolean includeHistory) {
        new DuelRequest(this, duelXid, new ArmstrongTask.OnTaskResultListener<Duel>() {
            @Override
            public void onResult(Duel result, ArmstrongTask<Duel> task) {
                final Duel duel = result;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (duel != null) {
                            mErrorScreen.setVisibility(View.GONE);
                            // Scores shown before this refresh are captured before bindDuel
                            // replaces the duel, so the animators can interpolate from them to the
                            // fresh values.
                            int prevOwn = viewModel.getOwnPlayer().score;
                            int prevOpp = viewModel.getOpponentPlayer().score;
                            bindDuel(duel);
                            viewModel.applyScores(DuelDetailActivity.this, prevOwn, prevOpp);

                            // The VS intro runs at most once; later reloads go to the score or win
                            // branches.
                            if (playVsAnimation) {
                                Animator vsAnimation = createVsAnimation();
                                vsAnimation.setStartDelay(400);
                                vsAnimation.start();
                                playVsAnimation = false;
                            } else if (DuelDetailActivity.this.duel.getStatus() == Duel.Status.ACTIVE
                                    || DuelDetailActivity.this.duel.getStatus() == Duel.Status.GRACE_PERIOD) {
                                Animator animator = createScoreAnimator();
                                animator.start();
                            } else if (DuelDetailActivity.this.duel.getStatus() == Duel.Status.ENDED) {
                                mMeLastUpdatedText.setVisibility(View.GONE);
                                mOpponentLastUpdatedText.setVisibility(View.GONE);
                                final Animator winAnimator;
                                if (DuelDetailActivity.this.duel.getWinStatus() == WinStatus.OPPONENT_WON) {
                                    winAnimator = createWinAnimator(false);
                                } else if (DuelDetailActivity.this.duel.getWinStatus() == WinStatus.PLAYER_WON) {
                                    winAnimator = createWinAnimator(true);
                                } else {
                                    winAnimator = createScoreAnimator();
                                }
                                winAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override public void onAnimationEnd(Animator animator) {
                                        // Rematch is enabled only after the win animation so the
                                        // button does not appear over it.
                                        rematchAvailable = DuelDetailActivity.this.duel.getPlayer().isMe();
                                        updateViewsForScroll(1 - scrollFraction);
                                    }
                                });

                                winAnimator.start();
                            }
                            // Caches the server scores per xid so a later open of this duel starts
                            // from them; onCreate uses the cache to avoid showing lower scores
                            // than last seen.
                            DetailViewModel.putScores(duel.xid, duel.getPlayer().score,
                                    duel.getOpponent().score);
                            if (includeHistory) {
                                new DuelHistoryRequest(DuelDetailActivity.this, duelXid,
                                        new ArmstrongTask.OnTaskResultListener<DuelHistory>() {
                                            @Override
                                            public void onResult(DuelHistory result,
                                                    ArmstrongTask<DuelHistory> task) {
                                                historyResultListener.onResult(result, task);
                                                runOnUiThread(new Runnable() {
                                                    @Override public void run() {
                                                        mSwipeRefreshLayout.setRefreshing(false);
                                                    }
                                                });
                                            }
                                        }).enqueue();
                            }
                        } else {
                            // An error screen replaces the content only when no duel was ever
                            // bound; if one was, its stale data stays on screen and only the
                            // dialog is shown.
                            if(DuelDetailActivity.this.duel == null) {
                                mErrorScreen.setVisibility(View.VISIBLE);
                                if (actionBarTitle != null) {
                                    actionBarTitle.setText(R.string.yb);
                                }
                                mErrorScreen.bringToFront();
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                            NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                        }
                    }
                });
            }
        }).enqueue();
    }

    /**
     * The flag gates the scroll listener; both the flag and the view's enabled state change
     * together.
     */
    private void enableMomentList() {
        momentListEnabled = true;
        mMomentList.setEnabled(true);
    }

    private void disableMomentList() {
        momentListEnabled = false;
        mMomentList.setEnabled(false);
    }

    /**
     * Sets up views, resolves the duel source from the intent, seeds scores from the cache, then
     * defers geometry-dependent work to a posted runnable that also starts the first animation or
     * network load.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.bV));
        endAnimationPlayed = false;
        setContentView(R.layout.ba);

        ButterKnife.inject(this);
        final View root = findViewById(R.id.nN);
        WidgetUtil.applyDefaultTypeface(root);

        // The list stays inert until the posted runnable below has measured the header.
        disableMomentList();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setCustomView(R.layout.aX);
            actionBar.setDisplayShowTitleEnabled(false);
            final View customView = actionBar.getCustomView();
            actionBarTitle = ButterKnife.findById(customView, R.id.ax);
            playerProfileButton = ButterKnife.findById(customView, R.id.EX);
            opponentProfileButton = ButterKnife.findById(customView, R.id.DQ);
            playerProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayerProfile();
                }
            });

            opponentProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOpponentProfile();
                }
            });
        }

        historyAdapter = new DuelHistoryViewAdapter(this, historyItems);
        mMomentList.setHasFixedSize(true);
        // Resolution order: parcelable duel, then xid extra, then a deep-link URI's xid query
        // parameter. The deep-link path requires a signed-in user with a token and finishes
        // otherwise; a URI with no xid also finishes.
        if (getIntent() != null) {
            if (getIntent().hasExtra(EXTRA_KEY_DUEL_ITEM)) {
                bindDuel((Duel) getIntent().getParcelableExtra(EXTRA_KEY_DUEL_ITEM));
                duelXid = duel.xid;
            } else if (getIntent().hasExtra(EXTRA_KEY_DUEL_XID)) {
                duelXid = getIntent().getStringExtra(EXTRA_KEY_DUEL_XID);
            } else {
                if(User.getCurrent() == null || User.getCurrent().token == null) {
                    startActivity(new Intent(this, SignInActivity.class));
                    finish();
                    return;
                }

                Uri uri = getIntent().getData();
                if(uri != null) {
                    duelXid = uri.getQueryParameter("xid");
                }
                if(duelXid == null) {
                    JBLog.error(LOG_TAG, "No duel, duel xid closing activity.");
                    finish();
                    return;
                }
            }
            // When the intro will play, both avatar containers start hidden; createVsAnimation
            // makes them visible when its slide begins.
            playVsAnimation = getIntent().getBooleanExtra(EXTRA_KEY_VS_ANIMATION, false);
            if(playVsAnimation) {
                mProfilePlayer.setVisibility(View.INVISIBLE);
                mProfileOpponent.setVisibility(View.INVISIBLE);
            }
        } else if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_DUEL_INSTANCE)) {
            bindDuel((Duel) savedInstanceState.getParcelable(STATE_KEY_DUEL_INSTANCE));
            duelXid = duel.xid;
        }

        // Compressed score rows start transparent until the header is collapsed.
        mCompressNumbersMe.setAlpha(0.0f);
        mCompressNumbersOpponent.setAlpha(0.0f);

        layoutManager = new LinearLayoutManager(this);
        mMomentList.setLayoutManager(layoutManager);
        mMomentList.setAdapter(historyAdapter);

        scrollListener = new DuelScrollListener(layoutManager);
        mMomentList.addOnScrollListener(scrollListener);

        mProfilePlayerImage.setClickable(true);
        // Avatar taps go through IgnoreDragTouchListener with the list, so a drag on the avatar
        // still scrolls instead of opening a profile.
        mProfilePlayerImage.setOnTouchListener(new IgnoreDragTouchListener(this, mMomentList, new View.OnClickListener() {
            @Override public void onClick(View view) {
                openPlayerProfile();
            }
        }));

        mProfileOpponentImage.setClickable(true);
        mProfileOpponentImage.setOnTouchListener(new IgnoreDragTouchListener(this, mMomentList, new View.OnClickListener() {
            @Override public void onClick(View view) {
                openOpponentProfile();
            }
        }));

        // Initial list shape: a top filler to reserve header space and a loading row in slot 1,
        // which historyResultListener replaces on success or turns into an error row on failure.
        historyItems.add(DuelHistoryItem.TOP_FILLER);
        historyItems.add(new DuelHistoryItem(DuelHistoryItemType.LOADING));
        historyAdapter.notifyDataSetChanged();

        NumberFormat formatter = NumberFormat.getNumberInstance();

        // Cached scores win when either is higher than the parcel's. Example: cache 1200/900 and
        // parcel 1100/900 set the duel to 1200/900. With no duel bound yet the cached values alone
        // seed the views.
        DetailViewModel.Scores scores = DetailViewModel.getScores(duelXid);
        if(duel != null) {
            if ((scores.opponentScore > duel.getOpponent().score || scores.playerScore > duel.getPlayer().score)) {
                duel.getOpponent().score = scores.opponentScore;
                duel.getPlayer().score = scores.playerScore;
            }
        }
        mOpponentScoreText.setText(formatter.format(scores.opponentScore));
        mOpponentScoreCompress.setText(formatter.format(scores.opponentScore));
        mMeScoreText.setText(formatter.format(scores.playerScore));
        mMeScoreCompress.setText(formatter.format(scores.playerScore));
        // The initial view model is built from the cached scores so the first positions match the
        // text set above.
        viewModel = new DetailViewModel(this, scores.playerScore, scores.opponentScore);
        viewModel.applyScores(this, scores.playerScore, scores.opponentScore);

        // Posted so it runs after layout: the action-bar height, curtain height and view sizes are
        // needed for the refresh offset, computeDimensions and avatar positions.
        mProfilePlayer.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setProgressViewOffset(true, 0, getSupportActionBar().getHeight());
                ImageUtils.fitImageToView((ImageView) findViewById(R.id.gM));

                computeDimensions();

                viewModel.setPlayerViews(mProfilePlayer, mProfileOpponent);
                setViewPoint(mProfilePlayer, viewModel.getOwnPlayer().getPositionAt(scrollFraction));
                setViewPoint(mProfileOpponent, viewModel.getOpponentPlayer().getPositionAt(scrollFraction));

                setViewScale(mProfilePlayer, viewModel.getOwnPlayer().getScaledOffset(scrollFraction));
                setViewScale(mProfileOpponent, viewModel.getOpponentPlayer().getScaledOffset(scrollFraction));
                // The leading side's avatar is drawn on top; on a tie the opponent's avatar ends
                // up in front.
                if(viewModel.getOwnPlayer().score > viewModel.getOpponentPlayer().score) {
                    mProfilePlayer.bringToFront();
                } else {
                    mProfileOpponent.bringToFront();
                }

                enableMomentList();
                // With a duel already in hand the cached scores are refreshed and an animation is
                // chosen; without one, loadDuel fetches both duel and history.
                if(duel != null) {
                    DetailViewModel.putScores(duel.xid, duel.getPlayer().score, duel.getOpponent().score);
                    Animator animator = null;
                    if (duel.getStatus() == Duel.Status.ACTIVE || duel.getStatus() == Duel.Status.GRACE_PERIOD) {
                        // Match end time is in seconds, so it is converted to milliseconds before
                        // subtracting the current time; a negative result means the match time has
                        // passed.
                        final long remainingTimeInMillis =
                                TimeUnit.SECONDS.toMillis(duel.getMatchEndTime()) - System.currentTimeMillis();
                        // The intro plays only for a fresh duel: both scores 0, time still left,
                        // and the intent requested it. Otherwise the scores animate from their
                        // cached values.
                        if(duel.getPlayer().score == 0 && duel.getOpponent().score == 0
                                && remainingTimeInMillis > 0 && playVsAnimation) {
                            mVs.bringToFront();
                            animator = createVsAnimation();
                            playVsAnimation = false;
                        } else {
                            animator = createScoreAnimator();
                        }
                    } else if(duel.getStatus() == Duel.Status.ENDED) {
                        mMeLastUpdatedText.setVisibility(View.GONE);
                        mOpponentLastUpdatedText.setVisibility(View.GONE);
                        if(duel.getWinStatus() == WinStatus.OPPONENT_WON) {
                            animator = createWinAnimator(false);
                        } else if(duel.getWinStatus() == WinStatus.PLAYER_WON) {
                            animator = createWinAnimator(true);
                        } else {
                            animator = createScoreAnimator();
                        }
                    }


                    // When the animation finishes the duel is reloaded without history, rematch
                    // availability is recomputed, and history is requested separately; duels with
                    // no animation request history immediately.
                    if(animator != null) {
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loadDuel(false);
                                rematchAvailable = duel.getStatus()==Duel.Status.ENDED && duel.getPlayer().isMe();
                                updateViewsForScroll(1 - scrollFraction);
                                new DuelHistoryRequest(DuelDetailActivity.this, duel.xid, historyResultListener).enqueue();
                            }
                        });
                        final Animator startAnimator = animator;
                        // The start is delayed 400 ms after layout before the animation begins.
                        mProfilePlayer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startAnimator.start();
                            }
                        }, 400);
                    } else {
                        new DuelHistoryRequest(DuelDetailActivity.this, duel.xid, historyResultListener).enqueue();
                    }
                } else {
                    loadDuel(true);
                }
            }
        });

        // Pull-to-refresh reloads both the duel and its history; the spinner is cleared by the
        // history callback.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDuel(true);
            }
        });
    }

    /**
     * Stores the duel and refreshes every view that depends on it: title, share button, avatars,
     * timestamps, adapter, rematch and forfeit state, progress bar, opponent profile and the
     * status-specific header. It runs on first bind and on every reload.
     */
    private void bindDuel(Duel duel) {
        this.duel = duel;
        DuelMessageGenerator dmg = new DuelMessageGenerator(DuelDetailActivity.this, duel);
        duelXid = duel.xid;

        if(actionBarTitle != null) {
            SpannableString title = new SpannableString(this.duel.getDuelTitle(this));
            title.setSpan(new TypefaceSpan(this, FontUtil.TypefaceType.GothamMedium, -1),
                            0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBarTitle.setText(title);
        }
        final WhatsNew whatsNew = WhatsNew.getWhatsNew();
        // The share button appears only when the "up_duel_share" feature is enabled and the player
        // side is the current user; private duels get a different background.
        if(whatsNew != null && whatsNew.getFeatures().isEnabled("up_duel_share")) {
            if(this.duel.getPlayer().isMe()) {
                mDuelShare.setVisibility(View.VISIBLE);
                if(this.duel.isPrivate()) {
                    mDuelShare.setBackgroundResource(R.drawable.hK);
                } else {
                    mDuelShare.setBackgroundResource(R.drawable.hJ);
                }
            } else {
                mDuelShare.setVisibility(View.GONE);
            }
        } else {
            mDuelShare.setVisibility(View.GONE);
        }

        // Clears tints that markWinnerViews applies, so a rebind starts from untinted avatars
        // before the new images load.
        mProfilePlayerImage.getDrawable().setColorFilter(null);
        mProfilePlayerImage.getBackground().setColorFilter(null);
        DuelPlayer player = duel.getPlayer();
        // The same per-side target is reused on every bind.
        Target playerTarget = getProfileTarget(mProfilePlayerImage, PlayerType.PLAYER);

        loadAvatar(player.image, playerTarget, player.gender);

        mProfileOpponentImage.getDrawable().setColorFilter(null);
        mProfileOpponentImage.getBackground().setColorFilter(null);
        DuelPlayer opponent = this.duel.getOpponent();
        Target opponentTarget = getProfileTarget(mProfileOpponentImage, PlayerType.OPPONENT);

        loadAvatar(opponent.image, opponentTarget, opponent.gender);

        mMeLastUpdatedText.setText(dmg.getRelativeTimeMessage(player.last_updated_time));
        mOpponentLastUpdatedText.setText(dmg.getRelativeTimeMessage(opponent.last_updated_time));

        historyAdapter.setDuel(this.duel);
        rematchAvailable = this.duel.getStatus() == Duel.Status.ENDED && this.duel.getPlayer().isMe();
        updateViewsForScroll(1 - scrollFraction);

        // Before onCreateOptionsMenu runs there is no menu; that method applies the same update
        // when it runs.
        if (optionsMenu != null)
            updateForfeitMenu(optionsMenu, this.duel);

        // The bar width is the elapsed share of the screen width. Example: 1080 px wide with 0.25
        // remaining gives round(1080 × 0.75) = 810 px.
        mProgressBar.getLayoutParams().width =
                Math.round((float) Utils.getScreenWidth(this) * (1 - this.duel.getPercentRemaining()));
        mProgressBar.requestLayout();

        // The opponent profile is fetched only when the user played an ended duel; its friendship
        // status decides whether the add-to-team button appears.
        if(this.duel.getPlayer().isMe() && this.duel.getStatus() == Duel.Status.ENDED) {
            final ProfileTask.GetUserProfile profileRequest = new ProfileTask.GetUserProfile(this, this.duel.getOpponent().uid, profileResultListener);
            profileRequest.setTag("refreshing");
            profileRequest.enqueue();
        }

        // ACTIVE, MATCHMAKING, CANCELLED and NONE show the remaining time and plain names;
        // GRACE_PERIOD shows ending badges and the close-out message; ENDED hides the timer and
        // last-updated labels.
        switch (this.duel.getStatus()) {
            case ACTIVE:
            case MATCHMAKING:
            case CANCELLED:
            case NONE:
                final long remainingTimeInMillis =
                        TimeUnit.SECONDS.toMillis(this.duel.getMatchEndTime()) - System.currentTimeMillis();
                mTimeLeft.setText(DuelUtils.formatDuration(this, remainingTimeInMillis));
                mTimeLeft.setVisibility(View.VISIBLE);
                setPlayerNames(this.duel.getPlayer(), mPlayerNameText, mPlayerNameTextCompress);
                setPlayerNames(this.duel.getOpponent(), mOpponentNameText, mOpponentNameTextCompress);
                mMeLastUpdatedText.setVisibility(View.VISIBLE);
                mOpponentLastUpdatedText.setVisibility(View.VISIBLE);
                break;
            case GRACE_PERIOD:
                setPlayerBadge(this.duel.getPlayer(), mPlayerBadge, mPlayerNameText);
                setPlayerBadge(this.duel.getOpponent(), mOpponentBadge, mOpponentNameText);
                mTimeLeft.setText(dmg.closeOutTimeMessage());
                mTimeLeft.setVisibility(View.VISIBLE);
                mMeLastUpdatedText.setVisibility(View.GONE);
                mOpponentLastUpdatedText.setVisibility(View.GONE);
                break;
            case ENDED:
                mTimeLeft.setVisibility(View.GONE);
                // After the win sequence has run, the names carry result labels set by
                // createTransitionAnimator, so they are not reset here.
                if(!endAnimationPlayed) {
                    setPlayerNames(this.duel.getPlayer(), mPlayerNameText, mPlayerNameTextCompress);
                    setPlayerNames(this.duel.getOpponent(), mOpponentNameText, mOpponentNameTextCompress);
                }
                mMeLastUpdatedText.setVisibility(View.GONE);
                mOpponentLastUpdatedText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Creates the target for a side only once; the loaded flag is captured at that moment, so
     * later changes to the flags do not reach an existing target.
     */
    private Target getProfileTarget(ImageView imageView, PlayerType playerType) {
        if(!profileTargets.containsKey(playerType)) {
            boolean loaded = playerType == PlayerType.OPPONENT? opponentTargetLoaded : playerTargetLoaded;
            ProfileTarget target = new ProfileTarget(getResources(), imageView, loaded);
            profileTargets.put(playerType, target);
        }
        return profileTargets.get(playerType);
    }

    /**
     * Restores single-line ellipsized names, undoing the two-line layout setPlayerBadge uses; the
     * current user's side shows R.string.GA instead of a first name.
     */
    private void setPlayerNames(DuelPlayer player, TextView name, TextView compressName) {
        name.setMinLines(1);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        if(player.isMe()) {
            compressName.setText(R.string.GA);
            name.setText(com.pridarix.up.R.string.GA);
        } else {
            compressName.setText(player.first);
            name.setText(player.first);
        }
    }

    /**
     * A side in ENDING status gets the gJ badge and a two-line name without ellipsis; other sides
     * show the plain first name with no badge.
     */
    private void setPlayerBadge(DuelPlayer player, ImageView badge, TextView name) {
        if(player.getStatus() == DuelPlayerStatus.ENDING) {
            badge.setImageDrawable(getResources().getDrawable(R.drawable.gJ));
            badge.setVisibility(View.VISIBLE);
            badge.requestLayout();
            name.setEllipsize(null);
            if(player.isMe()) {
                name.setText(getString(R.string.BQ));
            } else {
                String playerName = player.first;
                // First names longer than 19 characters are cut to 16 plus "...", i.e. 19
                // characters. A 20-character name becomes its first 16 characters plus "...".
                name.setText(getString(R.string.zZ,
                        player.first.length() > 19 ? player.first.substring(0, 16) + "..." : playerName));
            }
            name.setMinLines(2);
            name.setMaxLines(2);
        } else {
            name.setText(player.first);
            badge.setVisibility(View.GONE);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Records a duel-detail event for this xid on every resume, not only on first open.
        SystemEvent.duelDetailEvent(duelXid).save();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the VS intro as three stages played in sequence. The avatars bounce in from ±1000 px
     * to a ±75 px overshoot over 1200 ms. They then settle to 0 over 500 ms while the VS label
     * shrinks from 3× to 1×. After a 1200 ms pause the label shrinks away over 300 ms and is
     * removed.
     */
    private Animator createVsAnimation() {
        // Containers are hidden while the images sit off-screen; slideOut's start listener shows
        // them again.
        mProfilePlayer.setVisibility(View.INVISIBLE);
        mProfileOpponent.setVisibility(View.INVISIBLE);

        final ObjectAnimator playerSlideOut =
                ObjectAnimator.ofFloat(mProfilePlayerImage, "translationX", -1000, 75);
        final ObjectAnimator opponentSlideOut =
                ObjectAnimator.ofFloat(mProfileOpponentImage, "translationX", 1000, -75);

        final ObjectAnimator playerSlideIn =
                ObjectAnimator.ofFloat(mProfilePlayerImage, "translationX", 75, 0);
        playerSlideIn.setDuration(500);

        final ObjectAnimator opponentSlideIn =
                ObjectAnimator.ofFloat(mProfileOpponentImage, "translationX", -75, 0);
        opponentSlideIn.setDuration(500);

        final ValueAnimator vsScaleIn = ValueAnimator.ofFloat(3f, 1f);
        vsScaleIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float scale = (float) animation.getAnimatedValue();
                setViewScale(mVs, scale);
            }
        });
        vsScaleIn.setDuration(400);
        vsScaleIn.setInterpolator(new DecelerateInterpolator());
        vsScaleIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mVs.setAlpha(1f);
                mVs.setVisibility(View.VISIBLE);
            }
        });

        // Each frame multiplies the current scale by the animated value, so the shrink compounds:
        // values 0.9 then 0.8 give scales 0.9 and then 0.72.
        final ValueAnimator vsFadeOut = ValueAnimator.ofFloat(1f, 0f);
        vsFadeOut.setInterpolator(new AccelerateInterpolator());
        vsFadeOut.setStartDelay(1200);
        vsFadeOut.setDuration(300);
        vsFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float fraction = (float) animation.getAnimatedValue();
                float scale = mVs.getScaleX();
                setViewScale(mVs, scale * fraction);
            }
        });
        vsFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mVs.setVisibility(View.GONE);
            }
        });

        final AnimatorSet slideOut = new AnimatorSet();
        slideOut.setInterpolator(new BounceInterpolator());
        slideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mProfilePlayer.setVisibility(View.VISIBLE);
                mProfileOpponent.setVisibility(View.VISIBLE);
            }
        });
        // Setting the duration on the set applies 1200 ms to both slide animators; slideIn has no
        // set duration, so its children keep 500 ms and 400 ms.
        slideOut.setDuration(1200);
        slideOut.play(playerSlideOut).with(opponentSlideOut);

        final AnimatorSet slideIn = new AnimatorSet();
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.play(playerSlideIn).with(opponentSlideIn).with(vsScaleIn);

        final AnimatorSet vsAnimator = new AnimatorSet();
        vsAnimator.playSequentially(slideOut, slideIn, vsFadeOut);
        return vsAnimator;
    }

    /**
     * Requests a 156 dp square avatar: the URL is rewritten for that pixel size, resolved, then
     * center-cropped with a white rounded border into the per-side target. Gender 0 uses
     * placeholder ER, any other value EP.
     */
    private void loadAvatar(String imageUrl, Target avatarTarget, int gender) {
        int profileWidthDp = 156;
        int dimension = (int) Utils.dpToPx(profileWidthDp, this);
        imageUrl = Utils.getModdedImageUrl(imageUrl, dimension, dimension);
        String userUrl = Common.resolveUri(imageUrl).toString();
        Picasso picasso = Picasso.with(this);
        int defaultImage = gender == 0 ? R.drawable.ER : R.drawable.EP;
        picasso.load(userUrl).placeholder(defaultImage).resize(dimension, dimension).centerCrop().transform(new RoundedBorderTransformation(Color.WHITE)).into(avatarTarget);
    }

    private void setViewPoint(View view, Point point) {
        view.setTranslationX(point.x);
        view.setTranslationY(point.y);
    }

    /**
     * Must run after layout, since the curtain height is read from its layout params; the dp
     * constants are converted to pixels for the current density.
     */
    private void computeDimensions() {
        curtainMinHeight = (int) Utils.dpToPx(CURTAIN_SCROLL_LIMIT, this);
        curtainHeight = mCurtain.getLayoutParams().height;
        vsMarginOffset = (int) Utils.dpToPx(VS_MARGIN_SHIFT, this);
    }

    /**
     * Static helpers for callers building the intent; keys must match those read in onCreate.
     */
    public static void putDuelExtra(Intent intent, Duel duel) {
        intent.putExtra(EXTRA_KEY_DUEL_ITEM, duel);
    }

    public static void putDuelXidExtra(Intent intent, String duelXid) {
        intent.putExtra(EXTRA_KEY_DUEL_XID, duelXid);
    }

    /**
     * The animation extra is added only when requested; onCreate defaults it to false.
     */
    public static void putDuelXidWithAnimation(Intent intent, String duelXid, boolean playAnimation) {
        intent.putExtra(EXTRA_KEY_DUEL_XID, duelXid);
        if(playAnimation) {
            intent.putExtra(EXTRA_KEY_VS_ANIMATION, true);
        }
    }

    /**
     * Sends a comment or reaction and inserts an optimistic row into the list at once, without
     * waiting for the server. Does nothing when no duel is loaded.
     */
    private void postComment(String comment, Dopamine dopamine) {
        if(duel == null) {
            return;
        }
        // The opponent side is checked first; when the user is neither side the comment is sent as
        // a plain user comment.
        DuelPlayer actedPlayer = null;
        if(duel.getOpponent().isMe()) {
            actedPlayer = duel.getOpponent();
        } else if(duel.getPlayer().isMe()) {
            actedPlayer = duel.getPlayer();
        }

        DuelComment duelComment = new DuelComment();
        duelComment.match_xid = duel.xid;
        // UNKNOWN is left out of the request so plain text comments carry no feeling.
        if(dopamine != Dopamine.UNKNOWN) {
            duelComment.feeling = dopamine;
        }
        duelComment.message = comment;
        // Server timestamps are in seconds.
        duelComment.time_created = System.currentTimeMillis() / 1000;
        final User user = User.getCurrent();

        DuelHistoryItemType type;

        // if we're acting as a Player 1 or 2 then DuelComment type
        // is DuelHistoryItemType.PLAYER_COMMENT which must have a
        // player_xid associated with it.  Otherwise it's
        // DuelHistoryItemType.USER_COMMENT and must have a uid on it.
        if(actedPlayer != null) {
            duelComment.player_xid = actedPlayer.xid;
            type = DuelHistoryItemType.PLAYER_COMMENT;
        } else {
            duelComment.uid = user.xid;
            type = DuelHistoryItemType.USER_COMMENT;
        }

        // Only failure is handled, by showing the network dialog; the local row below is not
        // removed.
        new DuelCommentRequest.AddDuelCommentRequest(this, duelComment, new ArmstrongTask.OnTaskResultListener<DuelComment>() {
            @Override
            public void onResult(DuelComment addedComment, ArmstrongTask<DuelComment> task) {
                if(addedComment == null){
                    NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                } 
            }
        }).enqueue();

        DuelPlayer player1 = duel.getPlayer();
        DuelHistoryItem historyItem = new DuelHistoryItem(type);
        historyItem.comment = duelComment.message;
        historyItem.feeling = duelComment.feeling;
        historyItem.player_1_xid = player1.xid;
        historyItem.feeling = dopamine;
        historyItem.player_2_xid = duel.getOpponent().xid;
        historyItem.time = System.currentTimeMillis() / 1000;
        historyItem.setTopMarginVisible(true);

        // The commenter id is the player xid when the current user is player one; otherwise it is
        // the user xid.
        if(player1.uid.equals(user.xid))
            historyItem.commenter_xid = player1.xid;
        else
            historyItem.commenter_xid = user.xid;
        historyItem.commenter_first = user.first;
        historyItem.commenter_image = user.image;

        historyItem.time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        // Slot 1 is right below the top filler, so the newest comment appears first. setupViews
        // recomputes row styling, and the row pushed to slot 2 is rebound so its appearance
        // reflects no longer being first.
        historyItems.add(1, historyItem);
        DuelHistory.setupViews(this, historyItems, false);
        historyAdapter.notifyItemInserted(1);
        historyAdapter.notifyItemChanged(2);
    }

    /**
     * Shows rematch and add-to-team only in the top 15% of scroll. Alpha (visible - 0.85) × 7
     * gives 0.7 at visible 0.95 and 1.05 at 1. Rematch is removed from layout when hidden;
     * add-to-team only becomes invisible and disabled, keeping its space.
     */
    private void updateViewsForScroll(float alphaFraction) {
        float alpha = (alphaFraction - .85f) * 7;
        if (rematchAvailable && alphaFraction > .85) {
            mRematchButton.setAlpha(alpha);
            mRematchButton.setVisibility(View.VISIBLE);
        } else {
            mRematchButton.setVisibility(View.GONE);
        }
        if (addToTeamAvailable && alphaFraction > .85) {
            mAddToTeam.setAlpha(alpha);
            mAddToTeam.setVisibility(View.VISIBLE);
            mAddToTeam.setEnabled(true);
        } else {
            mAddToTeam.setVisibility(View.INVISIBLE);
            mAddToTeam.setEnabled(false);
        }
    }

    /**
     * The forfeit item opens the confirmation; any other item, including home, goes back when
     * there is a previous activity or opens the home screen and finishes when this is the task
     * root.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.aB) {
            showForfeitDialog();
        } else if(!isTaskRoot()) {
            onBackPressed();
        } else {
            Intent intent = new Intent(this, HomeFragmentActivity.class);
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Offers forfeit only when the current user is one of the two sides; otherwise it logs an
     * error and shows nothing.
     */
    private void showForfeitDialog() {
        DuelPlayer actedPlayer = null;

        if (duel.getPlayer().isMe()) {
            actedPlayer = duel.getPlayer();
        } else if (duel.getOpponent().isMe()) {
            actedPlayer = duel.getOpponent();
        }

        if (actedPlayer != null) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setMessage(com.pridarix.up.R.string.BD);
            dialog.setTitle(com.pridarix.up.R.string.BE);
            dialog.setPositiveButton(com.pridarix.up.R.string.zf,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                                // The surrender request is built from duel.getPlayer().xid, and
                                // the progress indicator is shown until the handler runs.
                                DuelSurrenderRequest request = new DuelSurrenderRequest(
                                        DuelDetailActivity.this,
                                        duel.getPlayer().xid,
                                        new TaskHandler<DuelPlayer>(DuelDetailActivity.this) {
                                            @Override
                                            public void handleResult(DuelPlayer result,
                                                    ArmstrongTask<DuelPlayer> task) {
                                                if (result != null) {
                                                    // After a successful surrender the screen leaves:
                                                    // back to the caller, or to home with the duels tab
                                                    // flag when this is the task root.
                                                    if(!isTaskRoot()) {
                                                        onBackPressed();
                                                    } else {
                                                        Intent intent = new Intent(
                                                                DuelDetailActivity.this,
                                                                HomeFragmentActivity.class);
                                                        intent.putExtra(
                                                                HomeFragmentActivity.EXTRA_SHOW_DUELS,
                                                                true);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                } else {
                                                    NoNetworkDialog.showIfNeeded(
                                                            DuelDetailActivity.this, false);
                                                }
                                                setProgressBarIndeterminateVisibility(false);
                                            }
                                        }
                                );
                                setProgressBarIndeterminateVisibility(true);
                                request.enqueue();
                        }

                    });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            dialog.show();
        }
        else
            JBLog.error(LOG_TAG, "Could not forfeit.  Current user is not one of the players.");
    }

    /**
     * Inflates the menu with forfeit hidden; it is shown only if a duel is already bound, and
     * bindDuel updates it once one arrives.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.d, menu);
        optionsMenu = menu;

        // Set initial state
        optionsMenu.findItem(R.id.aB).setVisible(false);

        // Update state based on duel state.
        if(duel != null)
            updateForfeitMenu(optionsMenu, duel);
        return true;
    }

    /**
     * Forfeit is visible only for an ACTIVE duel whose player side is the current user.
     */
    private static void updateForfeitMenu(Menu menu, Duel duel) {
        if (Duel.Status.ACTIVE == duel.getStatus()) {
            if (duel.getPlayer().isMe()) {
                menu.findItem(R.id.aB).setVisible(true);
            } else {
                menu.findItem(R.id.aB).setVisible(false);
            }
        } else {
            menu.findItem(R.id.aB).setVisible(false);
        }
    }

    /**
     * Builds a view model for the duel's current scores that reuses the current layout, then
     * animates from the old model to it; the new model becomes current only when the animation
     * ends.
     */
    private Animator createScoreAnimator() {
        final DetailViewModel oldVm = this.viewModel;

        int playerScore = duel.getPlayer().score;
        int opponentScore = duel.getOpponent().score;
        final DetailViewModel newVm = new DetailViewModel(this, playerScore, opponentScore);
        newVm.copyPlayerLayout(oldVm.getOwnPlayer(), oldVm.getOpponentPlayer());
        newVm.applyScores(this, playerScore, opponentScore);

        return createTransitionAnimator(oldVm, newVm);
    }

    /**
     * Plays the transition first and then pops the winner's view (Fc for the player, DX for the
     * opponent) to 1.2× and back to 1.1×. After the first call it returns an empty set, so reloads
     * of an ended duel do not replay the sequence.
     */
    private Animator createWinAnimator(final boolean playerWins) {

        if(endAnimationPlayed) {
            return new AnimatorSet();
        }
        endAnimationPlayed = true;

        final DetailViewModel oldVm = this.viewModel;

        int playerScore = duel.getPlayer().score;
        int opponentScore = duel.getOpponent().score;
        final DetailViewModel newVm = new DetailViewModel(this, playerScore, opponentScore);
        newVm.copyPlayerLayout(oldVm.getOwnPlayer(), oldVm.getOpponentPlayer());
        newVm.applyScores(this, playerScore, opponentScore);

        final View winnerView;

        if (playerWins) {
            winnerView = findViewById(R.id.Fc);
        } else {
            winnerView = findViewById(R.id.DX);
        }
        Animator transitionAnimator = createTransitionAnimator(oldVm, newVm);
        // The celebration starts only after avatars and scores reach their final state, and the
        // new model is installed.
        transitionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                playCelebration();
                DuelDetailActivity.this.viewModel = newVm;
            }
        });

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f, 1.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f, 1.1f);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(winnerView, pvhX, pvhY);
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                winnerView.setVisibility(View.VISIBLE);
            }
        });

        AnimatorSet winAnimator = new AnimatorSet();
        winAnimator.play(scaleAnimator).after(transitionAnimator);
        return winAnimator;
    }

    /**
     * Starts four particle bursts with different drawables lasting 3.5 to 5 s, and bounces the fU
     * container up 60 px and back over 500 ms while scaling it 0.7→1.2→1.1 over 200 ms.
     */
    private void playCelebration() {
        View emitter = findViewById(R.id.Ev);
        ViewGroup somebodyWinFragment = (ViewGroup) ButterKnife.findById(this, R.id.fU);
        emitParticles(emitter, somebodyWinFragment, R.drawable.gY, 3500);
        emitParticles(emitter, somebodyWinFragment, R.drawable.gZ, 4000);
        emitParticles(emitter, somebodyWinFragment, R.drawable.ha, 4500);
        emitParticles(emitter, somebodyWinFragment, R.drawable.hb, 5000);


        ObjectAnimator raiseAnimator = ObjectAnimator.ofFloat(
                somebodyWinFragment,
                View.TRANSLATION_Y,
                0, -60, 0f);
        raiseAnimator.setDuration(500);

        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, .7f, 1.2f, 1.1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, .7f, 1.2f, 1.1f);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(somebodyWinFragment, pvhX, pvhY);
        scaleAnimator.setDuration(200);


        AnimatorSet raiseAndScaleSet = new AnimatorSet();
        raiseAndScaleSet.playTogether(raiseAnimator, scaleAnimator);
        raiseAndScaleSet.start();
    }

    /**
     * Each system holds up to 35 particles with a 2000 ms lifetime, drawn in the fU container from
     * the emitter view at 15 per second for the given duration.
     */
    private void emitParticles(View emitter, ViewGroup somebodyWinFragment, int drawable, int duration) {
        new ParticleSystem(this, 35, drawable, 2000)
                .setSpeedRange(0.1F, 0.25F)
                .setRotationSpeedRange(90, 180)
                .setScaleRange(0.7F, 1.2F)
                .setAcceleration(0.0002f, 90)
                .setParentViewGroup(somebodyWinFragment)
                .setStartTime(10)
                .setFadeOut(500)
                .emit(emitter, 80, 15, duration);
    }

    /**
     * Interpolates between two view models and, for ended duels, applies result badges and labels
     * when done. When neither score changed it returns an empty set that still carries those
     * listeners.
     */
    private Animator createTransitionAnimator(final DetailViewModel oldVm,
            final DetailViewModel newVm) {
        final AnimatorSet setAnimator;
        if (
            oldVm.getOwnPlayer().score != newVm.getOwnPlayer().score ||
                        oldVm.getOpponentPlayer().score != newVm.getOpponentPlayer().score) {
            // Keyframes overshoot 1 to give a bounce. Positions use the value capped at 1, so
            // avatars stop at their targets; scales use the raw value, so at 1.2 the scale
            // overshoots by 20% of the change.
            final ValueAnimator moveAnimator = ValueAnimator.ofFloat(0.0f, 1.2f, 0.9f, 1.05f, 1.0f);
            moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float rawFraction = (Float) animation.getAnimatedValue();
                    Float fraction = rawFraction > 1 ? 1 : rawFraction;
                    // Positions are recomputed from scrollFraction on each frame, so scrolling
                    // during the animation stays consistent with the header.
                    final Point ownPlayerNew = newVm.getOwnPlayer().getPositionAt(scrollFraction);
                    final Point opponentPlayerNew = newVm.getOpponentPlayer().getPositionAt(scrollFraction);
                    final Point ownPlayerOld = oldVm.getOwnPlayer().getPositionAt(scrollFraction);
                    final Point opponentPlayerOld = oldVm.getOpponentPlayer().getPositionAt(scrollFraction);
                    final Point ownDelta = Utils.scaledDelta(ownPlayerOld, ownPlayerNew, fraction);
                    final Point opponentDelta = Utils.scaledDelta(opponentPlayerOld, opponentPlayerNew, fraction);

                    float ownPlayerScaleOld = oldVm.getOwnPlayer().getScaledOffset(scrollFraction);
                    float ownPlayerScaleNew = newVm.getOwnPlayer().getScaledOffset(scrollFraction);
                    float opponentPlayerScaleOld = oldVm.getOpponentPlayer().getScaledOffset(scrollFraction);
                    float opponentPlayerScaleNew = newVm.getOpponentPlayer().getScaledOffset(scrollFraction);
                    float ownScale = ownPlayerScaleOld + (ownPlayerScaleNew - ownPlayerScaleOld) * rawFraction;
                    float opponentScale =
                            opponentPlayerScaleOld + (opponentPlayerScaleNew - opponentPlayerScaleOld) * rawFraction;

                    // The old point is shifted by the scaledDelta offset and then applied; both
                    // points are fresh objects each frame, so the models are not altered.
                    ownPlayerOld.offset(ownDelta.x, ownDelta.y);
                    opponentPlayerOld.offset(opponentDelta.x, opponentDelta.y);
                    setViewPoint(mProfilePlayer, ownPlayerOld);
                    setViewPoint(mProfileOpponent, opponentPlayerOld);
                    setViewScale(mProfilePlayer, ownScale);
                    setViewScale(mProfileOpponent, opponentScale);
                }
            });

            final NumberFormat formatter = NumberFormat.getNumberInstance();
            // Score text counts through whole numbers from old to new, formatted for the locale,
            // in both the full and compressed labels.
            final ValueAnimator playerScoreAnimator = ValueAnimator.ofInt(oldVm.getOwnPlayer().score, newVm.getOwnPlayer().score);
            final ValueAnimator opponentScoreAnimator = ValueAnimator.ofInt(oldVm.getOpponentPlayer().score, newVm.getOpponentPlayer().score);
            opponentScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mOpponentScoreText.setText(formatter.format(value));
                    mOpponentScoreCompress.setText(formatter.format(value));
                }
            });
            playerScoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mMeScoreText.setText(formatter.format(value));
                    mMeScoreCompress.setText(formatter.format(value));
                }
            });

            setAnimator = new AnimatorSet();
            setAnimator.setInterpolator(new DecelerateInterpolator());
            // Duration and interpolator on the set apply to all three children, so scores and
            // movement finish together after one second.
            setAnimator.setDuration(1000);
            setAnimator.playTogether(playerScoreAnimator, opponentScoreAnimator, moveAnimator);

            setAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    DuelDetailActivity.this.viewModel = newVm;
                }
            });
        } else {
            setAnimator = new AnimatorSet();
        }
        // For ended duels the result labels are applied after movement finishes. In the surrender
        // cases both sides are labelled, the surrendering side's views are recoloured, and its
        // loaded flag is set.
        if (duel.getStatus() == Duel.Status.ENDED) {
            setAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    switch (duel.getWinStatus()) {
                        case OPPONENT_WON:
                            mOpponentBadge.setImageDrawable(getResources().getDrawable(R.drawable.gK));
                            mOpponentBadge.setVisibility(View.VISIBLE);
                            if(duel.getOpponent().isMe()) {
                                mOpponentNameText.setText(R.string.BS);
                            } else {
                                mOpponentNameText.setText(getString(R.string.Ag, duel.getOpponent().first));
                            }
                            mProfileOpponent.bringToFront();
                            break;
                        case OPPONENT_SURRENDERED:
                            mOpponentBadge.setImageDrawable(getResources().getDrawable(R.drawable.gI));
                            mOpponentBadge.setVisibility(View.VISIBLE);
                            if(duel.getOpponent().isMe()) {
                                mOpponentNameText.setText(R.string.BR);
                            } else {
                                mOpponentNameText.setText(getString(R.string.Ac, duel.getOpponent().first));
                            }
                            mPlayerBadge.setImageDrawable(getResources().getDrawable(R.drawable.gK));
                            mPlayerBadge.setVisibility(View.VISIBLE);
                            if(duel.getPlayer().isMe()) {
                                mPlayerNameText.setText(R.string.BS);
                            } else {
                                mPlayerNameText.setText(getString(R.string.Ag, duel.getPlayer().first));
                            }
                            markWinnerViews(PlayerType.OPPONENT, mProfileOpponentImage, mOpponentNameText, mOpponentScoreText);
                            opponentTargetLoaded = true;
                            mProfilePlayer.bringToFront();
                            mPlayerBadge.bringToFront();
                            break;
                        case PLAYER_WON:
                            mPlayerBadge.setImageDrawable(getResources().getDrawable(R.drawable.gK));
                            mPlayerBadge.setVisibility(View.VISIBLE);
                            if(duel.getPlayer().isMe()) {
                                mPlayerNameText.setText(R.string.BS);
                            } else {
                                mPlayerNameText.setText(getString(R.string.Ag, duel.getPlayer().first));
                            }
                            mProfilePlayer.bringToFront();
                            break;
                        case PLAYER_SURRENDERED:
                            mPlayerBadge.setImageDrawable(getResources().getDrawable(R.drawable.gI));
                            mPlayerBadge.setVisibility(View.VISIBLE);
                            if(duel.getPlayer().isMe()) {
                                mPlayerNameText.setText(R.string.BR);
                            } else {
                                mPlayerNameText.setText(getString(R.string.Ac, duel.getPlayer().first));
                            }
                            mOpponentBadge.setImageDrawable(getResources().getDrawable(R.drawable.gK));
                            mOpponentBadge.setVisibility(View.VISIBLE);
                            if(duel.getOpponent().isMe()) {
                                mOpponentNameText.setText(R.string.BS);
                            } else {
                                mOpponentNameText.setText(getString(R.string.Ag, duel.getOpponent().first));
                            }
                            markWinnerViews(PlayerType.PLAYER, mProfilePlayerImage, mPlayerNameText, mMeScoreText);
                            playerTargetLoaded = true;
                            mProfileOpponent.bringToFront();
                            mOpponentBadge.bringToFront();
                            break;
                        case TIE:
                            mOpponentBadge.setVisibility(View.GONE);
                            mPlayerBadge.setVisibility(View.GONE);
                            break;
                    }
                    mOpponentBadge.requestLayout();
                    mPlayerBadge.requestLayout();
                }
            });
        } else {
            if(duel.getPlayer().getStatus() == DuelPlayerStatus.ENDING) {
                mPlayerBadge.setImageDrawable(getResources().getDrawable(R.drawable.gJ));
                mPlayerBadge.setVisibility(View.VISIBLE);
            } else {
                mPlayerBadge.setVisibility(View.GONE);
            }
            if(duel.getOpponent().getStatus() == DuelPlayerStatus.ENDING) {
                mOpponentBadge.setImageDrawable(getResources().getDrawable(R.drawable.gJ));
                mOpponentBadge.setVisibility(View.VISIBLE);
            } else {
                mOpponentBadge.setVisibility(View.GONE);
            }
            mOpponentBadge.requestLayout();
            mPlayerBadge.requestLayout();
        }

        return setAnimator;
    }

    /**
     * Tints the side's avatar background, name and score with color bW and shows the crown. The
     * avatar bitmap is recoloured only when its target already holds one; otherwise only the
     * background is tinted.
     */
    private void markWinnerViews(PlayerType winnerType, ImageView winnerView, TextView nameText, TextView scoreText) {
        final int color = getResources().getColor(R.color.bW);
        Bitmap sourceBitmap = null;
        if(profileTargets.containsKey(winnerType)) {
            sourceBitmap = profileTargets.get(winnerType).getBitmap();
        }
        if(sourceBitmap != null) {
            DuelColorTransformation transform = new DuelColorTransformation(getResources(), true, false);
            Bitmap bitmap = transform.transform(sourceBitmap);
            winnerView.setImageBitmap(bitmap);
        }
        winnerView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        winnerView.requestLayout();
        nameText.setTextColor(color);
        scoreText.setTextColor(color);
        final View crownImage = findViewById(R.id.PC);
        crownImage.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the header first: updateFromScroll with curtainHeight clamps scrollFraction to 1
     * and shrinks the curtain to its minimum. Then it opens the comment dialog, whose listener
     * realigns the list when it closes.
     */
    @OnClick(R.id.kF)
    void onCommentClicked() {
        layoutManager.scrollToPositionWithOffset(1, curtainMinHeight);
        scrollListener.updateFromScroll(curtainHeight);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CommentDialogFragment dialogFragment = new CommentDialogFragment();
        dialogFragment.setHint(getString(R.string.xv));
        dialogFragment.setShowButtons(true);
        dialogFragment.setListener(commentDialogListener);
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Private duels show an explanation dialog instead of sharing. Public ones pick subject and
     * text by status and result, open a chooser, and record the share on the server.
     */
    @OnClick(R.id.kH)
    void onShareClicked() {
        if(duel != null) {
            if(!duel.isPrivate()) {
                String webUrl = NudgeUrl.getDuelMatchWebUrl(duelXid);
                String subject = getString(R.string.Bo);
                String text = getString(R.string.Bp, webUrl);
                // Remaining time is converted from end time in seconds to a duration string for
                // the message.
                if (duel.getStatus() == Duel.Status.ACTIVE) {
                    final long remaining = TimeUnit.SECONDS.toMillis(duel.getMatchEndTime())
                            - System.currentTimeMillis();
                    subject = getString(R.string.Bq);
                    final String remainTime = DuelUtils.formatDuration(this, remaining);
                    text = getString(R.string.Bl, remainTime, duel.getOpponent().first,
                            webUrl);
                } else if (duel.getStatus() == Duel.Status.ENDED) {
                    // A loss or the player's surrender uses the score-based message; a win or the
                    // opponent's surrender uses the victory message. A tie keeps the generic text.
                    if(duel.getWinStatus() == WinStatus.OPPONENT_WON
                            || duel.getWinStatus() == WinStatus.PLAYER_SURRENDERED) {
                        subject = getString(R.string.Br, String.valueOf(duel.getPlayer().score));
                        text = getString(R.string.Bm, duel.getOpponent().first,
                                String.valueOf(duel.getPlayer().score),
                                webUrl);
                    } else if(duel.getWinStatus() == WinStatus.PLAYER_WON
                            || duel.getWinStatus() == WinStatus.OPPONENT_SURRENDERED) {
                        subject = getString(R.string.Bs);
                        text = getString(R.string.Bn, duel.getOpponent().first, webUrl);
                    }
                }

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getString(R.string.Bv)));
                new SocialShareRequest.MarkEventShared(this, duelXid, "duel", null).enqueue();
                SystemEvent.duelSharedClicked();
            } else {
                new MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setTitle(R.string.Bu)
                        .setMessage(R.string.Bt)
                        .setPositiveButton(R.string.aY, null)
                        .show();
            }
        }
    }

    /**
     * Reactions are empty comments carrying a feeling, which the comment listener's blank check
     * would also accept.
     */
    @OnClick(R.id.jF)
    void onHoorayClicked() {
        postComment("", Dopamine.HOORAY);
    }

    @OnClick(R.id.kD)
    void onBooClicked() {
        postComment("", Dopamine.BOO);
    }

    /**
     * Opens the duel setup screen prefilled from this duel; onActivityResult finishes this screen
     * when it returns REQUEST_START_DUEL.
     */
    @OnClick(R.id.in)
    void onStartDuelClicked() {
        Intent intent = new Intent(this, StartADuelActivity.class);
        StartADuelActivity.putSetupFromDuel(intent, duel);
        startActivityForResult(intent, REQUEST_START_DUEL);
    }

    @OnClick(R.id.jp)
    void onRefreshClicked() {
        loadDuel(true);
    }

    /**
     * Status 2 sends an invitation and status 4 accepts one; other statuses do nothing. profile is
     * set before the button can be enabled.
     */
    @OnClick(R.id.bk)
    void onAddToTeamClicked() {
        final int friendshipStatus = profile.user.friendShipStatus();
        if (profile.user.friendShipStatus() == 2) {
            requestTeamInvitation();
        } else if (friendshipStatus == 4) {
            acceptTeamInvitation();
        }
    }

    /**
     * Accepts into the opponent profile's primary team on behalf of the current user. Only a
     * parsed meta code of 200 counts as success; a null body or any other code re-enables the
     * button and offers a retry.
     */
    private void acceptTeamInvitation() {
        setProgressBarIndeterminateVisibility(true);
        mAddToTeam.setEnabled(false);
        final TeamInvitationTask.AcceptTeamInvitation acceptTeamRequest = new TeamInvitationTask.AcceptTeamInvitation(this, "@me");
        acceptTeamRequest.addTeamXid(profile.user.primary_team_xid);
        acceptTeamRequest.setListener(new TaskHandler<String>(this) {
            @Override
            public void handleResult(String s, ArmstrongTask<String> task) {
                setProgressBarIndeterminateVisibility(false);
                if (s == null) {
                    mAddToTeam.setEnabled(true);
                    NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                    showRetryDialog();
                } else {
                    final Response response = (Response) Response.getBuilder(Object.class).createFromJson(s);
                    if (response.meta.code == 200) {
                        mAddToTeam.setEnabled(false);
                        mAddToTeam.setVisibility(View.INVISIBLE);
                        // Sets the local friendship status to 1, so a later click matches neither
                        // branch in onAddToTeamClicked.
                        profile.user.setFriendshipStatus(1);
                    } else {
                        mAddToTeam.setEnabled(true);
                        NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                        showRetryDialog();
                    }
                }
            }
        });
        acceptTeamRequest.enqueue();
    }

    /**
     * Sends an invitation to the opponent's uid. A null result re-enables the button; any non-null
     * result counts as success, setting status 3 and the label for that status.
     */
    private void requestTeamInvitation() {
        setProgressBarIndeterminateVisibility(true);
        mAddToTeam.setEnabled(false);
        final TeamInvitationTask.RequestTeamInvitation inviteTeamRequest = new TeamInvitationTask.RequestTeamInvitation(this, duel.getOpponent().uid);
        inviteTeamRequest.setListener(new TaskHandler<String>(this) {

            @Override
            public void handleResult(String s, ArmstrongTask<String> task) {
                setProgressBarIndeterminateVisibility(false);
                if (s == null) {
                    mAddToTeam.setEnabled(true);
                    NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, false);
                    showRetryDialog();
                } else {
                    profile.user.setFriendshipStatus(3);
                    mAddToTeam.setEnabled(false);
                    mAddToTeam.setText(R.string.zr);
                }
            }
        });
        inviteTeamRequest.enqueue();
    }

    private static void setViewScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Saves the duel parcel so it can be restored if the activity is recreated.
     */
    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_KEY_DUEL_INSTANCE, duel);
    }

    /**
     * Opens the player side's profile; with no duel or player loaded it shows the network dialog
     * instead.
     */
    public void openPlayerProfile() {
        if (duel != null) {
            DuelPlayer player = duel.getPlayer();
            if (player != null) {
                JBLog.debug(LOG_TAG, "Loading Profile for player: " + player.uid + ": " + player.name());

                ProfileFragmentActivity.startProfile(this, player.uid, player.name());
            } else {
                NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, true);
            }
        } else {
            NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, true);
        }
    }

    /**
     * Same as openPlayerProfile for the opponent side.
     */
    public void openOpponentProfile() {
        if (duel != null) {
            DuelPlayer player = duel.getOpponent();
            if (player != null) {
                JBLog.debug(LOG_TAG, "Loading Profile for player: " + player.uid + ": " + player.name());
                ProfileFragmentActivity.startProfile(this, player.uid, player.name());
            } else {
                NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, true);
            }
        } else {
            NoNetworkDialog.showIfNeeded(DuelDetailActivity.this, true);
        }
    }

    /**
     * The retry button reloads the duel and its history rather than repeating the team request.
     */
    private void showRetryDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.zP)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.BJ, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDuel(true);
                    }
                });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_START_DUEL:
                // Only a result code equal to REQUEST_START_DUEL closes this screen; cancelling
                // the setup returns here.
                if (resultCode == REQUEST_START_DUEL) {
                    finish();
                }
                break;
        }
    }
}
