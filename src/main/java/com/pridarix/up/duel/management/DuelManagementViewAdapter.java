/*
 * Supplies a RecyclerView with rows for a list of DuelListViewItem. getItemViewType maps each
 * item's numeric type to a layout id, and that id doubles as the view type. onCreateViewHolder
 * therefore inflates it directly and picks a holder class for it. onBindViewHolder hands the item
 * at the position to the holder's bind. Layouts with no holder case get a holder whose bind does
 * nothing.
 */
package com.pridarix.up.duel.management;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.up.R;
import com.pridarix.up.duel.BindableViewHolder;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

public class DuelManagementViewAdapter extends android.support.v7.widget.RecyclerView.Adapter {

	private final Context context;

	/**
	 * Kept as the given reference. getItemCount treats null as an empty list.
	 */
	private final List<DuelListViewItem> items;

	public DuelManagementViewAdapter(Context context, List<DuelListViewItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateViewHolder(viewGroup, viewType);
	}

	public BindableViewHolder<DuelListViewItem> inflateViewHolder(ViewGroup viewGroup, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself. The parent only
		// supplies the layout params.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
		WidgetUtil.applyDefaultTypeface(view);
		return createViewHolderForLayout(view, viewType);
	}

	private BindableViewHolder<DuelListViewItem> createViewHolderForLayout(View view, int layout) {
		BindableViewHolder<DuelListViewItem> holder;

		// The cases must match the layout ids returned by getItemViewType. Types 1, 2, 3 and 9 and
		// unknown types map to layouts not listed here, so they fall to the no-op holder.
		switch (layout) {
			case R.layout.at:
				holder = (BindableViewHolder<DuelListViewItem>) new ActiveDuelViewHolder(context, view);
				break;
			case R.layout.bp:
				holder = (BindableViewHolder<DuelListViewItem>) new EndedDuelViewHolder(context, view);
				break;
			case R.layout.br:
				holder = (BindableViewHolder<DuelListViewItem>) new PendingDuelViewHolder(context, view);
				break;
			case R.layout.bs:
				holder = (BindableViewHolder<DuelListViewItem>) new SuggestionDuelViewHolder(context, view);
				break;
			// Both button layouts share one holder class.
			case R.layout.bl:
			case R.layout.bw:
				holder = (BindableViewHolder<DuelListViewItem>) new ButtonViewHolder(view);
				break;
			default:
				// view without bound content
				holder = new BindableViewHolder<DuelListViewItem>(view) {
					@Override
					public void bind(DuelListViewItem item) {
					}
				};
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((BindableViewHolder<DuelListViewItem>) viewHolder, position);
	}

	public void bindItem(final BindableViewHolder<DuelListViewItem> holder, int position) {
		DuelListViewItem item = items.get(position);

		// A null item is skipped, and a reused holder keeps whatever it showed before.
		if (item != null) {
			holder.bind(item);
		}
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int i) {
		int layout;
		DuelListViewItem item = items.get(i);
		// Each type maps to exactly one layout. For example, types 6 and 7 both map to br and so
		// both get a PendingDuelViewHolder.
		switch (item.getType()) {
			case 1:
				layout = R.layout.fX;
				break;
			case 2:
				layout = R.layout.D;
				break;
			case 3:
				layout = R.layout.aC;
				break;
			case 4:
				layout = R.layout.at;
				break;
			case 5:
				layout = R.layout.bp;
				break;
			case 6:
			case 7:
				layout = R.layout.br;
				break;
			case 8:
				layout = R.layout.bs;
				break;
			case 9:
				layout = R.layout.bI;
				break;
			case 10:
				layout = R.layout.bl;
				break;
			case 11:
				layout = R.layout.bw;
				break;
			// Any unknown type falls back to bF, which gets the no-op holder.
			default:
				layout = R.layout.bF;

		}
		return layout;
	}

}
