/*
 * Leaderboard list adapter that binds each team leaderboard entry into a ButterKnife-injected
 * ViewHolder. Each row shows the rank, name, formatted step total and avatar. The current user's
 * row is selected and given its own background color. getView applies fonts and a click listener
 * that opens the entry's profile.
 */
package com.pridarix.up.teammates;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.TeamLeaderboard;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.duel.ButteryArrayAdapter;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardArrayAdapter extends ButteryArrayAdapter
{

    @Override
    protected Object createViewHolder()
    {
        return newViewHolder();
    }

    @Override
    protected void bindViewHolder(int position, Object item, Object holder)
    {
        bindEntry(position, (TeamLeaderboard.LeaderboardEntry) item, (ViewHolder) holder);
    }

    public LeaderboardArrayAdapter(Context context, List<TeamLeaderboard.LeaderboardEntry> entries)
    {
        super(context, R.layout.dN, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The base class builds or reuses the row. This method only adds fonts and the click
        // handler afterwards.
        View view = super.getView(position, convertView, parent);
        WidgetUtil.applyDefaultTypeface(getContext(), view);
        WidgetUtil.applyCustomFont(view.findViewById(R.id.BI));
        WidgetUtil.applyCustomFont(view.findViewById(R.id.gi));

        // The entry is captured as final so the listener opens the profile of the entry bound at
        // this time.
        final TeamLeaderboard.LeaderboardEntry entry = (TeamLeaderboard.LeaderboardEntry) getItem(position);
        
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                ProfileFragmentActivity.startProfile(getContext(), entry.xid, entry.name);
            }
            
        });

        return view;
    }

    protected void bindEntry(int position, TeamLeaderboard.LeaderboardEntry entry, ViewHolder vh)
    {
        // The rank is the position plus one: position 0 shows rank 1, formatted into the GJ
        // string.
        vh.counter.setText(getContext().getResources().getString(R.string.GJ,
                Integer.valueOf(position + 1)));
        vh.name.setText(entry.name);
        vh.setScore(entry.aggregates.step_total);

        ImageRequest.setImage(Utils.getModdedImageUrl(entry.image, 160, 160), vh.image,
                R.drawable.EQ);

        // The current user is matched by xid, ignoring case. This needs a non-null entry xid and a
        // current User.
        if (entry.xid.equalsIgnoreCase(User.getCurrent().xid)) {
            vh.layout.setSelected(true);
            vh.layout.setBackgroundColor(getContext().getResources().getColor(R.color.dQ));
        }
        else {
            vh.layout.setSelected(false);
            vh.layout.setBackgroundColor(getContext().getResources().getColor(R.color.dP));
        }
    }

    protected ViewHolder newViewHolder()
    {
        return new ViewHolder();
    }

    class ViewHolder
    {
        @InjectView(R.id.gi)
        TextView counter;
        @InjectView(R.id.BI)
        TextView name;
        @InjectView(R.id.IT)
        TextView score;
        @InjectView(R.id.pP)
        ImageView image;

        @InjectView(R.id.xb)
        LinearLayout layout;

        public void setScore(int newScore)
        {
            // A score above 0 uses one color and shows the rank. A score of 0 or less uses the
            // other color and hides the rank.
            if (newScore > 0) {
                score.setTextColor(getContext().getResources().getColor(R.color.bT));
                counter.setVisibility(View.VISIBLE);
            }
            else {
                score.setTextColor(getContext().getResources().getColor(R.color.bJ));
                counter.setVisibility(View.GONE);
            }
            // The number is formatted with the default locale's grouping, for example 12345
            // becomes "12,345" in an English locale.
            score.setText(NumberFormat.getNumberInstance().format(newScore));
        }
    }
}
