/*
 * Feeds a RecyclerView of duel opponent rows, where each view model's type picks a layout. The
 * chosen layout resource id doubles as the view type. onCreateViewHolder inflates that id
 * directly, and createHolderForLayout maps it to a holder class. Binding casts each holder to
 * BindableViewHolder and hands it the model at that position.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

public class OpponentRecycleViewAdapter extends RecyclerView.Adapter {
    private List<DuelOpponentViewModel> opponents;
    private final Context context;

    public OpponentRecycleViewAdapter(final Context context, final List<DuelOpponentViewModel> opponents) {
        this.context = context;
        this.opponents = opponents;
    }

    /**
     * Returns a layout resource id rather than a small index, so the three opponent types share
     * one layout and therefore one holder pool.
     */
    @Override
    public int getItemViewType(final int position) {
        int layout;
        final DuelOpponentViewModel opponent = opponents.get(position);
        switch (opponent.getType()) {
            case SUGGESTION:
            case SEARCH_RESULT:
            case CONNECTION:
                layout = R.layout.duel_opponent;
                break;
            case CONNECTION_HEADER:
                layout = R.layout.duel_connection_header;
                break;
            case SUGGESTION_HEADER:
                layout = R.layout.duel_suggestion_header;
                break;
            case CONNECT_CONTACTS:
                layout = R.layout.duel_connect_contacts;
                break;
            case NO_CONNECTIONS:
                // The no-connections row switches to the email-invite layout when the
                // up_duel_email_invites feature is enabled.
                if (Features.getFeatures().isEnabled("up_duel_email_invites")) {
                    layout = R.layout.duel_no_connections_email_invite;
                } else {
                    layout = R.layout.duel_no_connections;
                }
                break;
            case SEARCH_NO_RESULT:
                layout = R.layout.duel_no_search_result;
                break;
            case LOADING:
                layout = R.layout.duel_loading;
                break;
            case INVITE_EMAIL:
                // A selected email invite has its own layout, so toggling selected changes the
                // view type and the row is redrawn with a holder for the other layout.
                layout = opponent.selected
                        ? R.layout.duel_invite_email_selected
                        : R.layout.duel_invite_email;
                break;
            default:
                layout = R.layout.duel_default_row;
                break;
        }
        return layout;
    }

    @Override
    public BindableViewHolder<DuelOpponentViewModel> onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the layout id from getItemViewType, inflated without attaching so the
		// RecyclerView can add it itself.
		final View itemView = LayoutInflater.from(parent.getContext())
				.inflate(viewType, parent, false);
        WidgetUtil.applyDefaultTypeface(itemView);
        return createHolderForLayout(itemView, viewType);
    }

    /**
     * Both email-invite layouts and the email-enabled no-connections layout share
     * DuelInviteViaEmailHolder. Headers, loading and default rows fall to an anonymous holder
     * whose bind does nothing, so those rows show their layout just as it was inflated.
     */
    private BindableViewHolder<DuelOpponentViewModel> createHolderForLayout(final View view, int layout) {
        BindableViewHolder<DuelOpponentViewModel> holder;
        switch (layout) {
            case R.layout.duel_opponent:
                holder = new DuelOpponentViewHolder(context, view);
                break;
            case R.layout.duel_connect_contacts:
                holder = new ConnectContactsHolder(context, view);
                break;
            case R.layout.duel_no_connections_email_invite:
            case R.layout.duel_invite_email:
            case R.layout.duel_invite_email_selected:
                holder = new DuelInviteViaEmailHolder(context, view);
                break;
            case R.layout.duel_no_connections:
                holder = new NoConnectionsHolder(context, view);
                break;
            case R.layout.duel_no_search_result:
                holder = new NoSearchResultHolder(context, view);
                break;
            default:
                holder = new BindableViewHolder(view) {
                    @Override
                    public void bind(Object model) {
                        bindModel((DuelOpponentViewModel) model);
                    }

                    public void bindModel(DuelOpponentViewModel invite) {

                    }
                };
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from onCreateViewHolder is a BindableViewHolder, so this cast holds.
        bindViewHolder((BindableViewHolder)holder, position);
    }

    public void bindViewHolder(BindableViewHolder<DuelOpponentViewModel> holder, int position) {
        holder.bind(opponents.get(position));
    }

    @Override
    public int getItemCount() {
        return opponents.size();
    }

    /**
     * Only swaps the list reference and makes no notify call; getItemCount and binding read the
     * new list from then on.
     */
    public void setOpponents(List<DuelOpponentViewModel> opponents) {
        this.opponents = opponents;
    }
}
