/*
 * Supplies list rows for duel opponents, each showing the opponent's name and picture. Rows are
 * recycled, and their child views are cached in a ViewHolder stored as the row's tag.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.duel.DuelOpponents.DuelOpponent;

import java.util.List;

public class TeammateViewAdapter extends ArrayAdapter<DuelOpponent> {
    /**
     * Fetched once from the context in the constructor and reused for every new row.
     */
    private LayoutInflater inflater;

    public TeammateViewAdapter(Context context, int textViewResourceId, List<DuelOpponent> opponents) {
        super(context, textViewResourceId, opponents);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DuelOpponent opponent = getItem(position);
        ViewHolder holder;
        // A new row is inflated and its child views cached in a holder only when no recycled view
        // is offered; otherwise the tag supplies the cached views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.teammate_list_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.nameView = (TextView) convertView.findViewById(R.id.teammate_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.teammate_image);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(opponent.name);

        // The picture is loaded through ImageRequest, with teammate_placeholder as the fallback
        // drawable.
        ImageRequest.setImage(opponent.image, holder.avatarView, R.drawable.teammate_placeholder);


        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        ImageView avatarView;
    }
}
