/*
 * Binds a list row holding one button: the button is looked up once in the constructor, and each
 * bind points its clicks at the item's listener.
 */
package com.pridarix.up.duel.management;

import android.view.View;

import com.pridarix.up.R;
import com.pridarix.up.duel.BindableViewHolder;
import com.pridarix.up.duel.DuelListViewItem;

public class ButtonViewHolder extends BindableViewHolder
{
    private View button;

    public ButtonViewHolder(View itemView)
    {
        super(itemView);
        button = itemView.findViewById(R.id.ee);
    }

    @Override
    public void bind(Object o) {
        this.bindItem((DuelListViewItem) o);
    }

    public void bindItem(final DuelListViewItem item)
    {
        // Replaces the listener left by whichever item this recycled row showed before.
        button.setOnClickListener(item.clickListener);
    }
}
