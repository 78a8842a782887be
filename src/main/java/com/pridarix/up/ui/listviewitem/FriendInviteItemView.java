/*
 * Shows one user as a list row with name, optional email, user image and, depending on the mode, a
 * status control or detail view chosen from the user's friendship status. setListViewItem binds
 * only User data, and bindUser then resets and refills the child views and stores the user that
 * the click handlers read later. Clicks on the row, the jG icon and the mN button are forwarded to
 * listeners set by callers, always with this row view as the argument. Each handler reads its
 * listener field at click time, so listeners may be set in any order.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.WidgetUtil;

public class FriendInviteItemView extends AbstractListViewItemView {
    public static final int MODE_NONE = 0;
    public static final int MODE_STATUS = 1;
    public static final int MODE_HEALTH = 2;
    public static final int MODE_DETAIL = 3;

    /**
     * Chosen by the int constructor or setMode; the AttributeSet constructor leaves it at 0,
     * MODE_NONE. A change only shows at the next setListViewItem, because bindUser is what reads
     * it.
     */
    private int mode;
    private User user;
    private View.OnClickListener primaryClickListener;
    private View.OnClickListener addClickListener;
    private View.OnClickListener cancelClickListener;
    private boolean moodSuppressed = false;

    public FriendInviteItemView(Context context, int mode) {
        super(context);
        this.mode = mode;
        init();
    }

    public FriendInviteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.cL, this);
        ((TextView)findViewById(R.id.QH)).setSingleLine();
        WidgetUtil.applyCustomFont(findViewById(R.id.QH));
        // Reads the bound user, so it expects setListViewItem to have bound one first; status 2
        // goes to the add listener, status 4 to the cancel listener, and any other status is
        // ignored.
        findViewById(R.id.jG).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user.friendShipStatus() == 2) {
                    if(addClickListener != null)
                        addClickListener.onClick(FriendInviteItemView.this);
                } else if(user.friendShipStatus() == 4) {
                    if(cancelClickListener != null)
                        cancelClickListener.onClick(FriendInviteItemView.this);
                }
            }
        });
        
        // bindUser shows mN only for status 2 with an empty xid; its click always goes to the add
        // listener.
        findViewById(R.id.mN).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(addClickListener != null)
                    addClickListener.onClick(FriendInviteItemView.this);
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPrimaryClickListener(View.OnClickListener listener) {
        // The handler is installed before the field is assigned, which works because it reads
        // primaryClickListener when clicked; clicks are dropped while no user is bound or its xid
        // is empty.
        findViewById(R.id.QX).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user != null && !user.xid.isEmpty()) {
                    if(primaryClickListener != null) {
                        primaryClickListener.onClick(FriendInviteItemView.this);
                    }
                }
            }
        });
        primaryClickListener = listener;
    }

    public void setAddClickListener(View.OnClickListener listener) {
        addClickListener = listener;
    }

    public void setCancelClickListener(OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    public void setListViewItem(ListViewItem item) {
        super.setListViewItem(item);
        // Items whose data is not a User leave every child view and the stored user as the
        // previous bind left them.
        if(item != null && item.getData() instanceof User) {
            bindUser();
        }
    }

    private void bindUser() {
        user = (User) listViewItem.getData();

        // Hide UI elements to configure individually below if shown.
        findViewById(R.id.jG).setVisibility(View.GONE);
        findViewById(R.id.Ro).setVisibility(View.GONE);
        findViewById(R.id.mN).setVisibility(View.GONE);
        findViewById(R.id.QL).setVisibility(View.GONE);

        // Set name.
        ((TextView)findViewById(R.id.QH)).setText(user.name);

        // Set email address if available.
        TextView email = (TextView)findViewById(R.id.ga);
        // An email equal to the name is set but hidden, so the same text is not shown twice; a
        // null or empty email is hidden too.
        if(user.email != null && !user.email.isEmpty()) {
            email.setText(user.email);
            if(!user.email.equals(user.name)) {
                email.setVisibility(View.VISIBLE);
            } else {
                email.setVisibility(View.GONE);
            }
        } else {
            email.setVisibility(View.GONE);
        }

        // Set user image.
        ImageView imageView = (ImageView)findViewById(R.id.QK);
        // The image URL asks image_mod for 160 by 160; the fallback drawable is EQ unless the user
        // is a Friend whose score metrics report isFemale(), which picks EO.
        String image = user.image_mod(160, 160);
        int defaultRes =  R.drawable.EQ;
        if (user instanceof Friendship.Friend) {
            Friendship.Friend friend = (Friendship.Friend) user;
            if ((friend.score != null) && (friend.score.user_metrics != null)) {
                defaultRes = (friend.score.user_metrics.isFemale()) ?
                    R.drawable.EO : R.drawable.EQ;
            }
        }

        // For items of type 1 with a non-null image, the image string is parsed and set as a URI
        // directly, so neither ImageRequest nor the fallback drawable is used.
        if(listViewItem.getType() == 1 && user.image != null) {
            imageView.setImageURI(Uri.parse(user.image));
        } else {
            ImageRequest.setImage(image,imageView,defaultRes);
        }

        // Only MODE_STATUS and MODE_DETAIL add views; MODE_NONE and MODE_HEALTH keep just name,
        // email and image. Statuses other than 1, 2 and 3 leave the four hidden views hidden.
        if(mode == MODE_STATUS) {
            switch(user.friendShipStatus()) {
                case 1: {
                    ImageView addIcon = (ImageView)findViewById(R.id.jG);
                    addIcon.setVisibility(View.VISIBLE);
                    addIcon.setImageResource(R.drawable.lD);
                    // Alpha 1.0 undoes the 0.24 that an earlier status-2 bind may have left on the
                    // same icon view.
                    addIcon.setAlpha(1.0f);
                    break;
                }
                // With an empty xid the mN add button is shown instead of the icon; otherwise jG
                // shows the ls image at alpha 0.24, and the jG click handler routes its clicks to
                // the add listener.
                case 2: {
                    if (user.xid.isEmpty()) {
                        findViewById(R.id.mN).setVisibility(View.VISIBLE);
                    } else {
                        ImageView pendingIcon = (ImageView) findViewById(R.id.jG);
                        pendingIcon.setVisibility(View.VISIBLE);
                        pendingIcon.setImageResource(R.drawable.ls);
                        pendingIcon.setAlpha(0.24f);
                    }
                    break;
                }
                // The text differs only by xid: UY when it is empty, UZ otherwise.
                case 3: {
                    TextView requestReceivedView = (TextView)findViewById(R.id.Ro);
                    requestReceivedView.setVisibility(View.VISIBLE);
                    if (user.xid.isEmpty()) {
                        requestReceivedView.setText(R.string.UY);
                    } else {
                        requestReceivedView.setText(R.string.UZ);
                    }
                    break;
                }
            }
        } else if(mode == MODE_DETAIL) {
            findViewById(R.id.QL).setVisibility(View.VISIBLE);
        }
    }

    private void showNetworks () {
        ImageView networkAB = (ImageView)findViewById(R.id.wc);
        ImageView networkFB = (ImageView)findViewById(R.id.wd);
        ImageView networkTW = (ImageView)findViewById(R.id.we);
        if(this.user != null && this.user.networks != null) {
            for (String net : this.user.networks) {
                if(net.equals("addressbook")) {
                    networkAB.setImageResource(R.drawable.oM);
                    networkAB.setVisibility(View.VISIBLE);
                }
                if(net.equals("facebook")) {
                    networkFB.setImageResource(R.drawable.fu);
                    networkFB.setVisibility(View.VISIBLE);
                }
                if(net.equals("twitter")) {
                    networkTW.setImageResource(R.drawable.fC);
                    networkTW.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
