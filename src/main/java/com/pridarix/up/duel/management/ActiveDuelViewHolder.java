/*
 * Fills a list card for one duel: both players' tinted profile pictures, formatted scores, names,
 * the duel title and a set of state indicators. bindItem picks one of three looks: a finished duel
 * shows the trophy plus the winner's stars and badge, a duel where either player is ending shows a
 * full arc with a status line and dots, and a running duel shows the arc filled by elapsed time
 * with the vs label. Profile pictures wait until a card has been laid out once; the measured size
 * then sits in static fields shared by all instances.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelPlayerStatus;
import com.pridarix.up.duel.BindableViewHolder;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.ui.ArcProgressView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;

public class ActiveDuelViewHolder extends BindableViewHolder {

    private final Context context;
    private final View itemView;

    @InjectView(R.id.Go) ImageView mPlayerProfile;
    @InjectView(R.id.Gm) ImageView mOpponentProfile;
    @InjectView(R.id.EZ) TextView mPlayerScore;
    @InjectView(R.id.DU) TextView mOpponentScore;
    @InjectView(R.id.EY) TextView mPlayerName;
    @InjectView(R.id.DS) TextView mOpponentName;
    @InjectView(R.id.ir) TextView mDuelType;
    @InjectView(R.id.Po) TextView mSubText;
    @InjectView(R.id.RE) ArcProgressView mTimeLeft;
    @InjectView(R.id.acP) TextView mVs;
    @InjectView(R.id.SQ) ImageView mTrophy;
    @InjectView(R.id.DV) View mOpponentStars;
    @InjectView(R.id.Fa) View mPlayerStars;
    @InjectView(R.id.Fb) View mPlayerWinner;
    @InjectView(R.id.DW) View mOpponentWinner;
    @InjectView(R.id.ia) View mDots;

    /**
     * Shared by every instance; 0 means no card has been measured yet, and the first global layout
     * callback writes the real size.
     */
    public static int cardWidth = 0;
    public static int cardHeight = 0;

    public ActiveDuelViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;

        ButterKnife.inject(this, itemView);
    }

    @Override
    public void bind(Object o) {
        this.bindItem((DuelListViewItem) o);
    }

    public void bindItem(final DuelListViewItem item) {
        final Duel duel = (Duel) item.getData();
        // Uses the default locale's grouping, so a score of 12345 shows as 12,345 in English
        // locales.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        final ViewTreeObserver observer = itemView.getViewTreeObserver();
        // Until some card has been measured, image loading is deferred to the next global layout
        // callback; once cardHeight is nonzero, later binds load at once.
        if (cardHeight == 0) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Global layout fires on every layout pass, so the listener removes itself
                    // first to run just once.
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    cardWidth = itemView.getWidth();
                    cardHeight = itemView.getHeight();
                    loadProfileImage(duel.getPlayer().image, mPlayerProfile, duel.getPlayer().gender);
                    loadProfileImage(duel.getOpponent().image, mOpponentProfile, duel.getOpponent().gender);
                }
            });
        } else {
            loadProfileImage(duel.getPlayer().image, mPlayerProfile, duel.getPlayer().gender);
            loadProfileImage(duel.getOpponent().image, mOpponentProfile, duel.getOpponent().gender);
        }

        mPlayerScore.setText(numberFormat.format(duel.getPlayer().score));
        mOpponentScore.setText(numberFormat.format(duel.getOpponent().score));

        // The current user is shown with a fixed string resource instead of a first name; the
        // opponent always shows a first name.
        if (duel.getPlayer().isMe()) {
            mPlayerName.setText(R.string.Ae);
        } else {
            mPlayerName.setText(duel.getPlayer().first);
        }
        mOpponentName.setText(duel.getOpponent().first);

        // Duel type
        mDuelType.setText(duel.getDuelTitle(context));

        // Replaces whatever listener an earlier item left on this recycled card.
        itemView.setOnClickListener(item.clickListener);

        // The branches set visibility for indicators they hide as well as those they show, because
        // a recycled holder still displays whatever the previous duel left visible.
        if (duel.getStatus() == Duel.Status.ENDED) {
            mTrophy.setVisibility(View.VISIBLE);
            mTimeLeft.setVisibility(View.GONE);
            mVs.setVisibility(View.GONE);
            mDots.setVisibility(View.GONE);
            mSubText.setVisibility(View.GONE);

            // A surrender counts as a win for the other side: PLAYER_SURRENDERED shows the
            // opponent's stars and badge, OPPONENT_SURRENDERED the player's, and a tie hides all
            // four.
            switch (duel.getWinStatus()) {
                case PLAYER_SURRENDERED:
                    mPlayerStars.setVisibility(View.GONE);
                    mOpponentStars.setVisibility(View.VISIBLE);
                    mOpponentWinner.setVisibility(View.VISIBLE);
                    mPlayerWinner.setVisibility(View.GONE);
                    break;
                case PLAYER_WON:
                    mPlayerStars.setVisibility(View.VISIBLE);
                    mOpponentStars.setVisibility(View.GONE);
                    mPlayerWinner.setVisibility(View.VISIBLE);
                    mOpponentWinner.setVisibility(View.GONE);
                    break;
                case OPPONENT_SURRENDERED:
                    mPlayerStars.setVisibility(View.VISIBLE);
                    mOpponentStars.setVisibility(View.GONE);
                    mPlayerWinner.setVisibility(View.VISIBLE);
                    mOpponentWinner.setVisibility(View.GONE);
                    break;
                case OPPONENT_WON:
                    mPlayerStars.setVisibility(View.GONE);
                    mOpponentStars.setVisibility(View.VISIBLE);
                    mOpponentWinner.setVisibility(View.VISIBLE);
                    mPlayerWinner.setVisibility(View.GONE);
                    break;
                case TIE:
                    mPlayerStars.setVisibility(View.GONE);
                    mOpponentStars.setVisibility(View.GONE);
                    mPlayerWinner.setVisibility(View.GONE);
                    mOpponentWinner.setVisibility(View.GONE);
                    break;
            }
        } else if (duel.getPlayer().getStatus() == DuelPlayerStatus.ENDING || duel.getOpponent().getStatus() == DuelPlayerStatus.ENDING) {
            // Either side being in ENDING status is enough to take this branch, and it is tested
            // only after ENDED, so a finished duel never reaches it.
            mTimeLeft.setProgress(1.0f); // Show an entire, full arc
            mSubText.setText(R.string.BM);
            mSubText.setVisibility(View.VISIBLE);
            mTrophy.setVisibility(View.GONE);
            mTimeLeft.setVisibility(View.VISIBLE);
            mPlayerStars.setVisibility(View.GONE);
            mOpponentStars.setVisibility(View.GONE);
            mPlayerWinner.setVisibility(View.GONE);
            mOpponentWinner.setVisibility(View.GONE);
            mVs.setVisibility(View.GONE);
            mDots.setVisibility(View.VISIBLE);
        } else {
            // The arc shows elapsed rather than remaining time: if getPercentRemaining returns
            // 0.25, progress is 0.75.
            mTimeLeft.setProgress(1.0f - duel.getPercentRemaining());
            mTimeLeft.setVisibility(View.VISIBLE);
            mSubText.setVisibility(View.GONE);
            mTrophy.setVisibility(View.GONE);
            mPlayerStars.setVisibility(View.GONE);
            mOpponentStars.setVisibility(View.GONE);
            mPlayerWinner.setVisibility(View.GONE);
            mOpponentWinner.setVisibility(View.GONE);
            mVs.setVisibility(View.VISIBLE);
            mDots.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites a non-null URL through Utils.getModdedImageUrl with 160 dp and 200 dp converted to
     * pixels, then resolves it to a full URI; fit() makes Picasso size the image to the view's
     * measured bounds.
     */
    protected void loadProfileImage(String imageUrl, ImageView profileImage, int gender) {
        int amountToHide = (int)Utils.dpToPx(200.0F, context);
        int amountHidden = (int)Utils.dpToPx(160.0F, context);
        String imageString = imageUrl;

        // A null URL is passed to Picasso unchanged, so only the placeholder is shown.
        if (imageUrl != null) {
            imageString = Utils.getModdedImageUrl(imageUrl, amountHidden, amountToHide);
            imageString = Common.resolveUri(imageString).toString();
        }
        // Gender 0 picks one placeholder and any other value picks the other.
        Picasso.with(context).load(imageString)
                .placeholder(gender==0 ? R.drawable.hG : R.drawable.hE)
                .fit()
                .transform(new DuelColorTransformation(context.getResources()))
                .into(profileImage);
    }
}
