/*
 * Fills a food search list, showing each CategoryFoodItem's name, its brand when present and a
 * chevron. When there are no items it shows a single placeholder row instead. The public
 * showLoading and showEmpty flags choose that row's text: the loading message first, then a blank
 * line, otherwise a fallback message.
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
import com.pridarix.up.datamodel.CategoryFoodItem;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class EatSearchListAdapter extends BaseAdapter {
    private Activity activity;
    private List<CategoryFoodItem> items = new ArrayList<CategoryFoodItem>();
    private LayoutInflater inflater = null;
    // if we don't have any items, address this state
    public boolean showLoading;
    public boolean showEmpty;

    public EatSearchListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        showLoading = true;
        showEmpty = false;
    }

    /**
     * Copies into the adapter's own list, so later changes to newItems do not show; it does not
     * notify observers, and a null list throws.
     */
    public void setItems(List<CategoryFoodItem> newItems) {
        items.clear();
        for (CategoryFoodItem item: newItems) {
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        int count = items.size();
        // An empty list still reports one row so the placeholder can appear.
        if (count == 0) {
            return 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // The custom font is applied only when a row is inflated; recycled rows keep it.
        if (convertView == null) {
            vi = WidgetUtil.inflateWithFont(inflater, R.layout.bY, null);
            TextView title = (TextView)vi.findViewById(R.id.Kr);
            WidgetUtil.applyCustomFont(title);
        }

        TextView title = (TextView)vi.findViewById(R.id.Kr);
        if (items.size() > 0) {
            title.setText(items.get(position).name);
            String brand = items.get(position).brand;
            TextView source = (TextView)vi.findViewById(R.id.UK);
            ImageView chevron = (ImageView)vi.findViewById(R.id.FM);
            chevron.setVisibility(View.VISIBLE);
            // A null or empty brand removes the source line from the row entirely.
            if (brand != null && !brand.isEmpty()) {
                source.setText(brand);
                source.setVisibility(View.VISIBLE);
            } else {
                source.setVisibility(View.GONE);
            }
        } else if (position == 0) {
            if (showLoading) {
                title.setText(R.string.kh);
            } else if (showEmpty) {
                title.setText("");
            } else {
                title.setText(R.string.cI);
            }
            TextView source = (TextView)vi.findViewById(R.id.UK);
            // INVISIBLE hides the source line and chevron but keeps their space in the row.
            source.setVisibility(View.INVISIBLE);
            ImageView chevron = (ImageView)vi.findViewById(R.id.FM);
            chevron.setVisibility(View.INVISIBLE);
        }

        return vi;
    }
}
