/*
 * Shows a user's teammates list inside this fragment: onCreateView builds a full-size
 * RelativeLayout once, places a full-size TeammatesView in it, and asks that view for either all
 * friends or mutual friends of the user id found in the fragment arguments. The built layout is
 * kept in a field, so later onCreateView calls return the same view without reading the arguments
 * again.
 */
package com.pridarix.up.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.teammates.TeammatesView;

public class TeamMatesPageFragment extends UpFragment {

    private static final String LOG_TAG = "armstrong.profile.TeamMatesPageFragment";
    public static final String KEY_USER_ID = "KeyUserId";
    public static final String KEY_TAG = "KeyTag";
    private RelativeLayout rootLayout;
    private  String listTag;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The fragment contributes no action bar items.
        setHasOptionsMenu(false);

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        JBLog.debug(LOG_TAG, "onCreateView");

        // The layout is built only on the first call; after that the cached rootLayout is returned
        // unchanged.
        if (rootLayout == null) {

            rootLayout = new RelativeLayout(getActivity());

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            rootLayout.setLayoutParams(layoutParams);

            //Prepare the teammates view
            final TeammatesView teammatesView = new TeammatesView(getActivity(), getActivity());
            //Set layout params for this view
            RelativeLayout.LayoutParams teammatesViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            teammatesView.setLayoutParams(teammatesViewLayoutParams);
            // Arguments must be set with KEY_TAG before the view is created, because missing
            // arguments or a missing tag throw a NullPointerException here or at the equals call
            // below.
            Bundle args = getArguments();
            listTag = args.getString(KEY_TAG);
            userId = args.getString(KEY_USER_ID);
            // Any tag other than these two leaves the TeammatesView added but with no list
            // requested.
            if (listTag.equals("all_friends")) {
                teammatesView.showFriends(userId);

            } else if (listTag.equals("mutual_friends")) {
                teammatesView.showMutualFriends(userId);
            }

            rootLayout.addView(teammatesView);
        }

        return rootLayout;
    }


}
