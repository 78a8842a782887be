/*
 * Shows an incoming teammate request as a row with the requester's first name and image, accept
 * and decline buttons and a status line. setListViewItem reads the request from a
 * TeammateListViewItem and uses its menu mode either to show the ae view with the nW text or to
 * hide ae and show one of three status texts. Button clicks go to listeners stored by
 * setRequestListeners and setPrimaryClickListener, each passing this row view.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.teammates.TeammateListViewItem;
import com.pridarix.up.utils.WidgetUtil;

public class TeammateRequestItemView extends AbstractListViewItemView {
    private View.OnClickListener primaryListener;
    private View.OnClickListener acceptListener;
    private View.OnClickListener declineListener;

    public TeammateRequestItemView(Context context) {
        super(context);
        init();
    }

    public TeammateRequestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.hK, this);
        WidgetUtil.applyCustomFont(findViewById(R.id.QH));
        findViewById(R.id.ad).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(acceptListener != null)
                    acceptListener.onClick(TeammateRequestItemView.this);
            }
        });
        findViewById(R.id.Hx).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(declineListener != null)
                    declineListener.onClick(TeammateRequestItemView.this);
            }
        });
    }

    @Override
    public void setListViewItem(ListViewItem item) {
        super.setListViewItem(item);
        // The casts need a TeammateListViewItem whose data is a Friendship.FriendshipRequest; any
        // other item throws ClassCastException, and a null item fails at getData.
        TeammateListViewItem teammateListViewItem = (TeammateListViewItem) item;
        Friendship.FriendshipRequest request = (Friendship.FriendshipRequest) teammateListViewItem.getData();
        ((TextView)findViewById(R.id.QH)).setText(request.user.first);

        ImageView imageView = (ImageView)findViewById(R.id.QK);
        String image = request.user.image_mod(160, 160);
        ImageRequest.setImage(image, imageView, R.drawable.EQ);

        int menuMode = teammateListViewItem.getMenuMode();
        if(menuMode != 0) {
            findViewById(R.id.ae).setVisibility(View.GONE);
            switch(menuMode) {
                case 1:
                    ((TextView)findViewById(R.id.Wu)).setText(R.string.ok);
                    break;
                case 2:
                    ((TextView)findViewById(R.id.Wu)).setText(R.string.ol);
                    break;
                // Mode 3 also changes the Wu text color; non-zero modes outside 1 to 3 hide ae and
                // leave the Wu text as it was.
                case 3:
                    ((TextView)findViewById(R.id.Wu)).setTextColor(getResources().getColor(R.color.X));
                    ((TextView)findViewById(R.id.Wu)).setText(R.string.om);
                    break;
            }
        } else {
            findViewById(R.id.ae).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.Wu)).setText(R.string.nW);
        }
    }

    /**
     * Both listeners are read when a button is clicked, so they can be set or replaced after init;
     * a null listener makes its button do nothing.
     */
    public void setRequestListeners(View.OnClickListener accept, View.OnClickListener decline) {
        acceptListener = accept;
        declineListener = decline;
    }

    public void setPrimaryClickListener(View.OnClickListener listener) {
        // The installed handler reads primaryListener at click time, so the assignment after it
        // still takes effect.
        findViewById(R.id.QX).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(primaryListener != null)
                    primaryListener.onClick(TeammateRequestItemView.this);
            }
        });
        primaryListener = listener;
    }
}
