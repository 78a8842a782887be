/*
 * Extends the feed adapter with four profile row kinds: mutual friends, a section title, a
 * challenge and a plans strip. Each item's own type code picks the branch, both in
 * getItemViewType, which maps these codes to view-type ids, and in getView, which builds or reuses
 * the row and binds the item's data. Item types outside the four go to FeedAdapter unchanged.
 * getViewTypeCount widens the base count so ListView keeps separate recycling pools for the new
 * rows.
 */
package com.pridarix.up.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.Plan;
import com.pridarix.up.social.FeedAdapter;
import com.pridarix.up.ui.listviewitem.ChallengeItemView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.ui.listviewitem.ShowMoreItemView;

public class ProfileViewAdapter extends FeedAdapter {

    /**
     * Must equal the number of TYPE_ constants below, or getViewTypeCount will not cover them.
     */
    private static final int extraViewTypeCount = 4;
    /**
     * These are item type codes read from ListViewItem.getType(), not view-type ids;
     * getItemViewType turns them into view-type ids.
     */
    public static final int TYPE_MUTUAL_FRIENDS = 25;
    public static final int TYPE_TITLE= 26;
    public static final int TYPE_CHALLENGE=27;
    public static final int TYPE_PLANS=28;


    public ProfileViewAdapter(Context ctx, ListView lv) {
        super(ctx, lv);
    }
    @Override
    public int getViewTypeCount() {
        // For example, a base count of 24 gives 28, the smallest total where the shifted ids 24 to
        // 27 all stay below the count.
        return super.getViewTypeCount() + extraViewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Every item must be a ListViewItem, or this cast throws ClassCastException.
        ListViewItem item = (ListViewItem) getItem(position);
        int type = item.getType();
        // Shifted down by one: 25→24 through 28→27. ListView accepts only 0 to
        // getViewTypeCount()-1, so these fit only when the base count is at least 24, and they
        // must not clash with base type ids.
        switch(type) {
            case TYPE_MUTUAL_FRIENDS:
            case TYPE_TITLE:
            case TYPE_CHALLENGE:
            case TYPE_PLANS:
                type--;
                break;
            default:
                type = super.getItemViewType(position);
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ListViewItem item = (ListViewItem) getItem(position);
        // This switches on the raw item type, while getItemViewType shifts it. Both must send the
        // same items to the same branch, so a recycled convertView matches the row being built.
        switch(item.getType()) {
            case TYPE_MUTUAL_FRIENDS:
                ShowMoreItemView showMoreView;
                // The cast relies on ListView passing back only a view of the same type.
                if (convertView == null) {
                    showMoreView = new ShowMoreItemView(getContext());
                    // Padding is set only when the view is created; a reused view keeps what it
                    // already had.
                    showMoreView.setPaddingDp(10, 10, 10, 10);
                } else {
                    showMoreView = (ShowMoreItemView) convertView;

                }
                // The item data must be a Friendship.Users for this row type.
                Friendship.Users items = (Friendship.Users) item.getData();
                // The "mutualfriends" extra is expected to hold an Integer.
                showMoreView.showUsers(items, (Integer) item.getExtra("mutualfriends"));

                view = showMoreView;

                break;
            case TYPE_TITLE:
                TextView titleTextView;
                if(convertView==null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // With a null parent, the layout's root loses its layout params, and the list
                    // supplies defaults.
                    titleTextView = (TextView) inflater.inflate(R.layout.profile_title_item, null);
                }else{
                    titleTextView = (TextView)convertView;
                }

                titleTextView.setText((String)item.getData());

                view = titleTextView;
                break;
            case TYPE_CHALLENGE:
                ChallengeItemView challengeItemView;
                if( convertView==null){
                    challengeItemView = new ChallengeItemView(getContext());
                    view = challengeItemView;
                }else{
                    challengeItemView =(ChallengeItemView) convertView;
                    view = convertView;
                }
                // Binding runs on every call, so a recycled challenge row shows the current plan,
                // not the old one.
                challengeItemView.bindPlan((Plan) item.getData());


                break;
            case TYPE_PLANS:
                ShowMoreItemView showMoreItemView;
                if (convertView == null) {
                    showMoreItemView = new ShowMoreItemView(getContext());
                    showMoreItemView.setPaddingDp(10, 10, 10, 10);
                } else {
                    showMoreItemView = (ShowMoreItemView) convertView;

                }
                // The item data must be a Plan array for this row type.
                Plan[] plans = (Plan[]) item.getData();
                showMoreItemView.showPlans(plans);

                view = showMoreItemView;

                break;
            default:
                // All other item types, including every base feed row, are built by FeedAdapter.
                view = super.getView(position, convertView, parent);
                break;
        }

        return view;
    }

    @Override
    public void addItem(ListViewItem item) {

        super.addItem(item);

    }

}
