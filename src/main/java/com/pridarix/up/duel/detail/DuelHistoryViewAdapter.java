/*
 * Feeds the duel history list to a RecyclerView. getItemViewType maps each item's type to a layout
 * resource id; onCreateViewHolder inflates that same id and picks the matching holder class;
 * onBindViewHolder hands the item at that position to the holder's bind. setDuel must run before
 * player comments get a view type and before text holders are created, because commentLayoutFor
 * reads the duel and text holders receive the generator built from it.
 */
package com.pridarix.up.duel.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.datamodel.duel.DuelHistoryItemType;
import com.pridarix.up.duel.BindableViewHolder;
import com.pridarix.up.duel.DuelMessageGenerator;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

public class DuelHistoryViewAdapter extends RecyclerView.Adapter {

    private static final String logTag = DuelHistoryViewAdapter.class.getSimpleName();

    private final Context context;
    /**
     * The caller's list is kept, not copied, so positions here are positions in that list.
     */
    private final List<DuelHistoryItem> items;
    private Duel duel;
    private DuelMessageGenerator messageGenerator;

    public DuelHistoryViewAdapter(Context context, List<DuelHistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds a fresh message generator for the duel; holders already created keep the generator
     * they were given.
     */
    public void setDuel(Duel d) {
        messageGenerator = new DuelMessageGenerator(context, d);
        duel = d;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindViewHolder((BindableViewHolder) vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public BindableViewHolder<DuelHistoryItem> inflateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed so
        // the layout's own params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(i, parent, false);

        WidgetUtil.applyDefaultTypeface(view);

        return createViewHolderForLayout(view, i);
    }

    public void bindViewHolder(BindableViewHolder<DuelHistoryItem> holder, int position) {
        DuelHistoryItem item = items.get(position);
        holder.bind(item);
    }

    private BindableViewHolder<DuelHistoryItem> createViewHolderForLayout(View view, int layout) {
        BindableViewHolder<DuelHistoryItem> holder;
        // The text layouts share DuelHistoryTextViewHolder; bt and bu both use
        // DuelCommentViewHolder, which tells them apart later through getItemViewType().
        switch (layout) {
            case R.layout.bi:
                holder = new DuelHistoryTextViewHolder(view, context, messageGenerator);
                break;
            case R.layout.bc:
            case R.layout.be:
            case R.layout.bj:
                holder = new DuelHistoryTextViewHolder(view, context, messageGenerator);
                break;
            case R.layout.bk:
                holder = new DuelHistoryTimeViewHolder(view, context);
                break;
            case R.layout.bd:
                holder = new DuelHistoryDayBoundaryViewHolder(view, context);
                break;
            case R.layout.bt:
            case R.layout.bu:
                holder = new DuelCommentViewHolder(view, context);
                break;
            case R.layout.bG:

                holder = new DuelThirdPartyCommentViewHolder(view, context);
                break;
            // Filler, loading, error and fallback layouts get a holder whose bind does nothing, so
            // they show their inflated content as it is.
            default:
                holder = new BindableViewHolder(view) {
                    @Override
                    public void bind(Object item) {
                        bindItem((DuelHistoryItem) item);
                    }

                    public void bindItem(DuelHistoryItem item) {
                    }
                };
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        DuelHistoryItem item = items.get(position);
        int layout;
        // The value returned is a layout id, used both as the view type and as the resource
        // onCreateViewHolder inflates.
        switch (item.type) {
            case TOP_FILLER:
                layout = R.layout.aZ;
                break;
            case BOTTOM_FILLER:
                layout = R.layout.aY;
                break;
            case PLAYER_COMMENT:
                layout = commentLayoutFor(item);
                break;
            case USER_COMMENT:
                layout = R.layout.bG;
                break;
            case DUEL_STARTED:
                layout = R.layout.bk;
                break;
            case BIG_MOVE:
            case LEAD_CHANGE:
            case INITIAL_LEAD:
            case SCORE_CLOSE:
            case SCORE:
                layout = R.layout.bj;
                break;
            case DUEL_PENDING:
                layout = R.layout.bi;
                break;
            case DUEL_SURRENDERED:
                layout = R.layout.be;
                break;
            case DUEL_ENDED:
                // A finished duel with both scores at 0 uses R.layout.bc; scores of 0 and 3, for
                // example, use R.layout.be, the same as a surrender.
                layout = item.player_1_score == 0 && item.player_2_score == 0 ? R.layout.bc : R.layout.be;
                break;
            case DAY_BOUNDARY:
                layout = R.layout.bd;
                break;
            case LOADING:
                layout = R.layout.bh;
                break;
            case ERROR:
                layout = R.layout.bf;
                break;
            default:
                layout = R.layout.bF;
                break;
        }

        return layout;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private int commentLayoutFor(DuelHistoryItem item) {
        int layout;
        // A commenter matching duel.getPlayer() gets R.layout.bu and one matching
        // duel.getOpponent() gets R.layout.bt; a null commenter_xid matches neither.
        if (duel.getPlayer().xid.equals(item.commenter_xid)) {
            layout = R.layout.bu;
        } else if (duel.getOpponent().xid.equals(item.commenter_xid)) {
            layout = R.layout.bt;
        } else {
            JBLog.debug(logTag, "Comment is a player comment, but doesn't match a player!");
            // a thing has gone wrong here, so just default to the user comment layout
            item.type = DuelHistoryItemType.USER_COMMENT;
            layout = R.layout.bG;
        }
        return layout;
    }

}
