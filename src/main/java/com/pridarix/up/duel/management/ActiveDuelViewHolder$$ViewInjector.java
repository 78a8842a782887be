/*
 * Connects each view field of an active-duel card holder to the view with the matching id inside
 * the given source, and sets all of them back to null on reset. ButterKnife.inject in the holder's
 * constructor finds this class by the holder's class name and runs inject, so field names and ids
 * here must match the @InjectView annotations on the holder.
 */
package com.pridarix.up.duel.management;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;
import com.pridarix.up.ui.ArcProgressView;

public class ActiveDuelViewHolder$$ViewInjector<T extends ActiveDuelViewHolder>
    implements ButterKnife.Injector<T>
{

    @Override
    public void inject(ButterKnife.Finder finder, T holder, Object source)
    {
        // findRequiredView fails with the quoted field description when the id is missing, and
        // castView fails the same way when the view is not of the field's type; all sixteen views
        // are required, so every card layout must contain all sixteen ids.
        holder.mPlayerProfile = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.Go, "field 'mPlayerProfile'"), R.id.Go, "field 'mPlayerProfile'");
        holder.mOpponentProfile = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.Gm, "field 'mOpponentProfile'"), R.id.Gm, "field 'mOpponentProfile'");
        holder.mPlayerScore = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.EZ, "field 'mPlayerScore'"), R.id.EZ, "field 'mPlayerScore'");
        holder.mOpponentScore = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.DU, "field 'mOpponentScore'"), R.id.DU, "field 'mOpponentScore'");
        holder.mPlayerName = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.EY, "field 'mPlayerName'"), R.id.EY, "field 'mPlayerName'");
        holder.mOpponentName = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.DS, "field 'mOpponentName'"), R.id.DS, "field 'mOpponentName'");
        holder.mDuelType = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.ir, "field 'mDuelType'"), R.id.ir, "field 'mDuelType'");
        holder.mSubText = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.Po, "field 'mSubText'"), R.id.Po, "field 'mSubText'");
        holder.mTimeLeft = (ArcProgressView)finder.castView((View) finder.findRequiredView(source, R.id.RE, "field 'mTimeLeft'"), R.id.RE, "field 'mTimeLeft'");
        holder.mVs = (TextView)finder.castView((View) finder.findRequiredView(source, R.id.acP, "field 'mVs'"), R.id.acP, "field 'mVs'");
        holder.mTrophy = (ImageView)finder.castView((View) finder.findRequiredView(source, R.id.SQ, "field 'mTrophy'"), R.id.SQ, "field 'mTrophy'");
        // These five fields are plain Views, whose visibility is all the holder changes, so no
        // cast is needed.
        holder.mOpponentStars = (View)finder.findRequiredView(source, R.id.DV, "field 'mOpponentStars'");
        holder.mPlayerStars = (View)finder.findRequiredView(source, R.id.Fa, "field 'mPlayerStars'");
        holder.mPlayerWinner = (View)finder.findRequiredView(source, R.id.Fb, "field 'mPlayerWinner'");
        holder.mOpponentWinner = (View)finder.findRequiredView(source, R.id.DW, "field 'mOpponentWinner'");
        holder.mDots = (View)finder.findRequiredView(source, R.id.ia, "field 'mDots'");
    }

    /**
     * Nulls each of the sixteen fields so the holder drops its references to the old view tree;
     * inject must run again before bindItem touches them.
     */
    @Override
    public void reset(T holder)
    {
        holder.mPlayerProfile = null;
        holder.mOpponentProfile = null;
        holder.mPlayerScore = null;
        holder.mOpponentScore = null;
        holder.mPlayerName = null;
        holder.mOpponentName = null;
        holder.mDuelType = null;
        holder.mSubText = null;
        holder.mTimeLeft = null;
        holder.mVs = null;
        holder.mTrophy = null;
        holder.mOpponentStars = null;
        holder.mPlayerStars = null;
        holder.mPlayerWinner = null;
        holder.mOpponentWinner = null;
        holder.mDots = null;
    }
}
