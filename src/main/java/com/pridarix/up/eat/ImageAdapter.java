/*
 * Supplies cells for food category items, each showing a name and an image loaded from a URL. When
 * the item list is empty it reports three placeholder positions whose cells are inflated but get
 * no name or image. Views are recycled, so each field set for a real item is also cleared when the
 * item lacks that value.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter
{
    private static final String TAG = "com.pridarix.up.eat.ImageAdapter";

    private Activity activity;
    /**
     * Inflater obtained from this adapter's activity in the constructor.
     */
    private LayoutInflater inflater = null;
    private ArrayList<CategoryFoodItem> items = new ArrayList<CategoryFoodItem>();

    /**
     * Swaps the list reference without notifying observers; the view refreshes only after
     * notifyDataSetChanged is called.
     */
    public void setItems(final ArrayList<CategoryFoodItem> items)
    {
        this.items = items;
    }

    private int[] placeholderDrawables = {
            R.drawable.jt,
            R.drawable.jt,
            R.drawable.jt
    };

    public ImageAdapter(final Activity activity_, final ArrayList<CategoryFoodItem> items)
    {
        activity = activity_;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        // An empty list yields placeholderDrawables.length (3) positions, and getItem then returns
        // the drawable resource id instead of a CategoryFoodItem.
        return items.size() > 0 ? items.size() : placeholderDrawables.length;
    }

    @Override
    public Object getItem(final int position)
    {
        return items.size() > 0 ? items.get(position) : placeholderDrawables[position];
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {

        View view = convertView;
        if (view == null)
        {
            // The custom font is applied only when a cell is first inflated; recycled views
            // already carry it.
            view = WidgetUtil.inflateWithFont(inflater, R.layout.bT, null);
            WidgetUtil.applyCustomFont(view.findViewById(R.id.mS));
        }

        final TextView name = (TextView) view.findViewById(R.id.mS);

        final ImageView image = (ImageView) view.findViewById(R.id.mT);

        if (items.size() > 0)
        {
            final CategoryFoodItem item = items.get(position);
            final String url = (item.image != null ? item.image : null);
            if (url != null)
            {
                // Paths starting with mod/user are used unchanged, and other URLs are sized
                // through Utils.getModdedImageUrl with the cQ and cP dimensions in pixels. Every
                // double slash is then collapsed to one, so a//b becomes a/b.
                String imageUrl = (url.startsWith("mod/user") ? url
                        : Utils.getModdedImageUrl(url, (int)
                        activity.getResources().getDimension(R.dimen.cQ),
                        (int) activity.getResources().getDimension(R.dimen.cP)));
                imageUrl = imageUrl.replace("//", "/");

                ImageRequest.setImage(imageUrl, image);
            }
            else
            {
                // Clearing the drawable stops a recycled cell from showing the previous item's
                // image.
                image.setImageDrawable(null);
            }
            if (item.name != null)
            {
                name.setText(item.name);
            }
            else
            {
                name.setText(null);
            }
        }
        return view;
    }
}
