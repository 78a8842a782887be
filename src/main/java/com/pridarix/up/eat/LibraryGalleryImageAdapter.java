/*
 * Supplies cells for a gallery of food items, each with a bold name and an image that is a
 * placeholder, a local meals file or a resized remote URL. In library mode the cell uses a
 * different layout and also shows a capped calorie count. The mode is fixed at construction, so
 * recycled views always come from the same layout.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class LibraryGalleryImageAdapter extends BaseAdapter
{
    private static final String TAG = "armstrong.eat.LibraryGalleryImageAdapter";

    private Activity activity;
    private LayoutInflater inflater = null;
    private ArrayList<CategoryFoodItem> items = new ArrayList<CategoryFoodItem>();
    /**
     * Chooses both the layout inflated in getView and whether calories are shown; nothing changes
     * it after the constructor.
     */
    private boolean isLibraryRequest = false;

    /**
     * Replaces the list reference without notifying observers.
     */
    public void setItems(final ArrayList<CategoryFoodItem> items)
    {
        this.items = items;
    }

    public LibraryGalleryImageAdapter(Activity activity_, ArrayList<CategoryFoodItem> items, boolean isLibraryRequest)
    {
        activity = activity_;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.isLibraryRequest = isLibraryRequest;
        JBLog.debug(TAG, "LibraryGalleryImageAdapter, isLibraryRequest = " + isLibraryRequest);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {

        final CategoryFoodItem item = items.get(position);

        View view = convertView;
        if (view == null)
        {
            if (this.isLibraryRequest)
            {
                view = WidgetUtil.inflateWithFont(inflater, R.layout.bQ, null);
            } else
            {
                view = WidgetUtil.inflateWithFont(inflater, R.layout.bR, null);
            }
        }


        // Calories come from the single serving if present, else from the first of servings when
        // it has any, else from the item's own calories. Values of 100000 or more show as 99999,
        // and fractions are truncated, so 250.7 shows as 250.
        if (this.isLibraryRequest)
        {
            // Shows the calories, capped at 99999
            if (item.serving != null)
            {
                Float intCal = item.serving.calories;
                if (intCal >= 100000f)
                {
                    intCal = 99999f;
                }
                ((TextView) view.findViewById(R.id.TL)).setText(String.valueOf(intCal.intValue()));
            } else
            {
                if (item.servings != null && item.servings.size > 0)
                {
                    Float intCal = item.servings.items[0].calories;
                    if (intCal >= 100000f)
                    {
                        intCal = 99999f;
                    }
                    ((TextView) view.findViewById(R.id.TL)).setText(String.valueOf(intCal.intValue()));
                } else
                {
                    Float intCal = item.calories;
                    if (intCal >= 100000f)
                    {
                        intCal = 99999f;
                    }
                    ((TextView) view.findViewById(R.id.TL)).setText(String.valueOf(intCal.intValue()));
                }
            }
        }

        final TextView itemName = (TextView) view.findViewById(R.id.nM);
        itemName.setText(item.name);
        itemName.setTypeface(Typeface.DEFAULT_BOLD);
        WidgetUtil.applyDefaultTypeface(parent.getContext(), itemName);

        // Sets the image field, if doesn't exist uses placholder
        String url = item.image;
        final ImageView image = (ImageView) view.findViewById(R.id.nK);


        // A null URL, the literal text null and the marker meal_placeholder all show the
        // placeholder drawable. Writing the marker back into item.image means later calls for this
        // item take this branch directly.
        if (url == null || url.equals("null") || url.equals("meal_placeholder"))
        {
            image.setImageResource(R.drawable.sw);
            image.setTag("meal_placeholder");
            item.image = "meal_placeholder";
        } else
        {
            // Files under the app's meals data path are decoded from disk on the calling thread
            // rather than fetched over the network.
            if (url.startsWith(ActivityUtil.getMealsDataPath(activity)))
            {
                image.setImageDrawable(Drawable.createFromPath(url));
                image.setTag(url);
            } else
            {
                String imageUrl = "";
                // Remote URLs follow the same rule as in ImageAdapter but are sized with the cT
                // and cS dimensions. Paths starting with mod/user pass unchanged, others go
                // through Utils.getModdedImageUrl, and double slashes are then collapsed to one.
                imageUrl = (url.startsWith("mod/user") ? url :
                        Utils.getModdedImageUrl(url,
                                (int) activity.getResources().getDimension(R.dimen.cT),
                                (int) activity.getResources().getDimension(R.dimen.cS)
                        ));
                imageUrl = imageUrl.replace("//", "/");
                ImageRequest.setImage(imageUrl, image);
            }
        }

        return view;
    }

}
