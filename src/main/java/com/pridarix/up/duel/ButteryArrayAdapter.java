package com.pridarix.up.duel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import butterknife.ButterKnife;

import java.util.List;

/**
 * Class for creating list based adapters that bind data to view objects using ButterKnife 
 * and view holders.
 *
 *
 * @param <T> Model objects that will be adapted to work with the resource defined by layoutResId.
 * @param <K> ViewHolder which is bound to its associated view using ButterKnife dependency injection.
 */
public abstract class ButteryArrayAdapter<T, K> extends ArrayAdapter<T> {
    
    final Context context;
    final int layoutResId;
    
    public ButteryArrayAdapter(Context context, int layoutResId, List<T> objectsList) {
        super(context, layoutResId, objectsList);
        this.context = context;
        this.layoutResId = layoutResId;
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        K viewHolder;
        View rowView = convertView;
        // A null convertView means no recycled row exists. Inflate one, create its holder, inject
        // the holder's views and store the holder as the row's tag.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // parent supplies layout params. The list attaches the row itself, hence false.
            rowView = inflater.inflate(layoutResId, parent, false);
            viewHolder = createViewHolder();
            ButterKnife.inject(viewHolder, rowView);
            rowView.setTag(viewHolder);
        }
        // The cast is unchecked because K is erased. It holds only because every row inflated here
        // is tagged with a holder from createViewHolder.
        viewHolder = (K) rowView.getTag();
        // Runs for new and recycled rows alike, so bindViewHolder must overwrite every view it
        // uses.
        bindViewHolder(position, getItem(position), viewHolder);
        
        return rowView;
    }
    
    /**
     * Used to create the ViewHolder which will have is fields set via
     * the bindViewHolder() method defined below. The view holder must
     * contain views that are injected via ButterKnife annotations!
     * Returns an object of type K
     */
    protected abstract K createViewHolder();
    
    /** Implementors should assign the appropriate data from the item to 
     * the appropriate views in the viewHolder.
     */
    protected abstract void bindViewHolder(int position, T item, K viewHolder);

}
