package com.pridarix.up.duel;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base class for a view holder that is able to be bound to data.
 * Used to bind data to views that are contained inside a RecyclerView/ListView
 *
 */
public abstract class BindableViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * bind may run many times on one holder as rows are reused, so it should set every view it
     * touches.
     */
    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Performs any data binding we might wish the view to listen to.
     * @param t the data to bind to
     */
    public abstract void bind(T t);

}
