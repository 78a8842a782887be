/*
 * A vertical layout that inflates a template with an optional emotion icon and a list of the users
 * attached to each Emotion. Each row shows the user's 160x160 image and name. Tapping a row opens
 * that user's profile for a result. The list and the icon type must be set before setup() runs, so
 * only the three-argument constructor shows any data. The other constructors leave the list empty
 * and the icon unset.
 */
package com.pridarix.up.teammates;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class EmotionTeammatesView extends LinearLayout
{
    private static final String TAG = "armstrong.teammates.EmotionTeammatesView";
    private ListView listView;
    /**
     * The view's own list, filled once in the constructor. The adapter and the click listener both
     * index into it by row position.
     */
    ArrayList<Emotion> emotions = new ArrayList<Emotion>();
    private EmotionListAdapter adapter;
    int emotionType;

    public EmotionTeammatesView(Context context)
    {
        super(context);
        setup();
    }
 
    /**
     * The fields are assigned before setup() so that the icon check and the adapter see the passed
     * data. Because addAll copies into this view's list, later changes to the caller's list are
     * not shown.
     */
    public EmotionTeammatesView(Context context, int emotionType, ArrayList<Emotion> emotions)
    {
        super(context);
        this.emotionType = emotionType;
        this.emotions.addAll(emotions);
        setup();
    }
    
    public EmotionTeammatesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }
    
    public EmotionTeammatesView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setup();
    }
    
    private void setup() {
        setOrientation(LinearLayout.VERTICAL);
        View teammates = WidgetUtil.inflateWithFont(getContext(), R.layout.cc, null);
        
        // emotionType is used directly as a drawable resource id, and 0 (the default) skips the
        // icon.
        if (emotionType > 0) {
            ImageView emotionIcon = (ImageView) teammates.findViewById(R.id.sp);
            emotionIcon.setImageResource(emotionType);
        }
        
        listView = (ListView) teammates.findViewById(R.id.jd);
        adapter = new EmotionListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListViewClickListener());
        
        addView(teammates);
    }
    
    /**
     * Adapter over the outer emotions list. Its constructor casts getContext() to Activity, so
     * this view must be created with an Activity context.
     */
    private class EmotionListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;

        public EmotionListAdapter()
        {
            inflater = (LayoutInflater) ((Activity) getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return emotions.size();
        }

        @Override
        public Object getItem(int position)
        {
            return emotions.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        /**
         * Return view to be displayed for this location in our list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            View itemView = null;
            // A recycled row is reused as is. If there is no recycled row and no inflater,
            // itemView stays null and null is returned.
            if (convertView == null && inflater != null) {
                itemView = WidgetUtil.inflateWithFont(inflater, R.layout.cd, null);
            }
            else {
                itemView = convertView;
            }

            // If we got data, populate view
            int size = emotions.size();
            // The bounds check means an out-of-range position returns the row without filling it.
            if (itemView != null && size > 0 && size > position) {
                JBLog.debug(TAG, "WE HAVE DOPAMINE LISTS TO SHOW size = %d", emotions.size());
                Emotion user = emotions.get(position);

                // User Image
                ImageView userImage = (ImageView) itemView.findViewById(R.id.jh);
                // Request image
                ImageRequest.setImage(user.user.image_mod(160, 160), userImage, R.drawable.EQ);

                // Set user name
                TextView userName = (TextView) itemView.findViewById(R.id.jg);
                userName.setText(user.user.name);
            }
            
            return itemView;
        }
    }
    
    /**
     * Opens the tapped teammate's profile for a result with request code 1. It does nothing when
     * the row is out of range or the user or its xid is null.
     */
    public class ListViewClickListener implements AdapterView.OnItemClickListener
    {
        public ListViewClickListener()
        {
            
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            JBLog.debug(TAG, "postion = " + position);
            // If we got data, open the teammate's profile
            int size = emotions.size();
            if (view != null && size > 0 && size > position) {
                Emotion emotion = emotions.get(position);
                if (emotion.user != null && emotion.user.xid != null) {
                    ProfileFragmentActivity.startProfileForResult(getContext(), emotion.user.xid, emotion.user.name, 1);
                }
            }
        }

    }
}
