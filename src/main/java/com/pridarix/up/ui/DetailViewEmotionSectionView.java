/*
 * Shows who reacted to an event, splitting emotions into a positive and a negative group, each
 * drawn as a row of avatars, one large emotion icon and a count. setEmotions rebuilds the section
 * from scratch: it inflates the section layout and sorts emotions into the two list fields.
 * appendEmotionIcons then works out how many avatars fit the screen width and hands off to
 * appendPositiveIcons or appendNegativeIcons. The lists stay in fields because the group click
 * handlers read them later to open either a single profile or EmotionTeammatesActivity.
 * getEmotionIconRes maps the numeric type, and for type 14 the activityType string, to drawables;
 * activityType is set only through setEmotionsForActivity.
 */
package com.pridarix.up.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.teammates.EmotionTeammatesActivity;
import com.pridarix.up.teammates.StoreEmotions;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class DetailViewEmotionSectionView extends LinearLayout {
    protected static final String TAG = "DetailViewEmotionSectionView";
    /**
     * Kept from the last setEmotions call; used for the negative group's large icon and for the
     * icon passed to EmotionTeammatesActivity.
     */
    private int emotionType;
    /**
     * Stays 0 until setEmotions receives a non-null Activity; while it is 0, no avatars or large
     * icons are added at all.
     */
    private int deviceWidth;

    /**
     * Package-visible lists, refilled on every setEmotions call and read by the click listeners at
     * tap time.
     */
    ArrayList<Emotion> positiveEmotions = new ArrayList<Emotion>();
    ArrayList<Emotion> negativeEmotions = new ArrayList<Emotion>();
    private String activityType;

    public DetailViewEmotionSectionView(Context context) {
        super(context);
        initView();
    }

    public DetailViewEmotionSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DetailViewEmotionSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if(this.isInEditMode()) {
            
            setMeasuredDimension(getMeasuredWidth(), 50);
            
        }
        
    }

    /**
     * Sets the emotions for the event
     * 
     * @param emotionList - The list of emotions
     */
    public void setEmotions(UpArrayList<Emotion> emotionList, int emotionType, Activity context) {
        this.emotionType = emotionType;
        if (context != null) {
            // Updated only when the context is non-null, so a later call with null keeps the width
            // measured earlier.
            this.deviceWidth = Utils.getScreenWidth(context);
            JBLog.debug(TAG, "DEVICE WIDTH = %d", deviceWidth);
        }
        // emotionList must be non-null; a null or empty items list hides the whole section.
        if (emotionList.items != null && emotionList.items.size() > 0) {
            this.setVisibility(View.VISIBLE);
            this.removeAllViews();

            View sectionView = createSectionView();

            positiveEmotions.clear();
            negativeEmotions.clear();
            for (int i = 0; i < emotionList.items.size(); i++) {
                Emotion emotion = emotionList.items.get(i);

                // Emotions with a null value, or any value other than these two strings, are
                // dropped from both groups.
                if (emotion.emotion != null) {
                    if (emotion.emotion.equals("positive")) {
                        positiveEmotions.add(emotion);
                    } else if (emotion.emotion.equals("negative")) {
                        negativeEmotions.add(emotion);
                    }
                }
            }

            int positiveEmotionsCount = positiveEmotions.size();
            if (positiveEmotionsCount > 0) {
                // The type argument is unused on the positive path, which always draws the fixed
                // large icon gs.
                appendEmotionIcons(sectionView, positiveEmotions, "positive", -1);
                TextView counterText = (TextView) sectionView.findViewById(R.id.FQ);
                if (positiveEmotionsCount == 1) {
                    // With one reactor the count is made INVISIBLE rather than GONE, so it keeps
                    // its space in the layout.
                    counterText.setVisibility(View.INVISIBLE);
                } else {
                    counterText.setVisibility(View.VISIBLE);
                    counterText.setText(String.valueOf(positiveEmotionsCount));
                }
            } else {
                // With no positive emotions, the positive group is removed from the layout
                // entirely.
                sectionView.findViewById(R.id.kv).setVisibility(View.GONE);
            }

            int negativeEmotionsCount = negativeEmotions.size();
            if (negativeEmotionsCount > 0) {
                appendEmotionIcons(sectionView, negativeEmotions, "negative", emotionType);
                TextView counterText = (TextView) sectionView.findViewById(R.id.BV);
                if (negativeEmotionsCount == 1) {
                    counterText.setVisibility(View.INVISIBLE);
                } else {
                    counterText.setVisibility(View.VISIBLE);
                    counterText.setText(String.valueOf(negativeEmotionsCount));
                }
            } else {
                sectionView.findViewById(R.id.ku).setVisibility(View.GONE);
            }
        } else {
            this.setVisibility(View.GONE);
        }

    }

    public void setEmotionsForActivity(UpArrayList<Emotion> emotionList, int emotionType,
            Activity context, String activityType) {
        this.activityType = activityType;
        setEmotions(emotionList, emotionType, context);

    }

    /**
     * Appends the emotions icons
     * 
     * @param view - The section view
     * @param emotionList - The positive or negative emotion list
     * @param isPositive - To indicate it's a positive or negative list
     */
    private void appendEmotionIcons(View view, ArrayList<Emotion> emotionList, String isPositive,
            int emotionType) {
        // Nothing is drawn while deviceWidth is unknown; the caller still updates the count text
        // afterwards.
        if (deviceWidth != 0 && emotionList.size() != 0) {
            int leftrightEmotionsMarginTotal = (int) getResources().getDimension(R.dimen.bQ);
            JBLog.debug(TAG, "left right margin offset = %d", leftrightEmotionsMarginTotal);
            BitmapFactory.Options dimensions = new BitmapFactory.Options();

            dimensions.inJustDecodeBounds = true;
            int rightArrowWidth = dimensions.outHeight;
            JBLog.debug(TAG, "right arrow WIDTH = %d", rightArrowWidth);
            int textArrowPadding = (int) getResources().getDimension(R.dimen.ch);
            JBLog.debug(TAG, "text arrow padding = %d", textArrowPadding);

            // Width the icons may use: the screen width minus the margin total bQ and the padding
            // ch.
            int availableWidth = deviceWidth - (leftrightEmotionsMarginTotal + textArrowPadding);
            JBLog.debug(TAG, "Available WIDTH = %d", availableWidth);

            int iconWidth = getIconWidth();
            JBLog.debug(TAG, "icon width = %d", iconWidth);

            // One extra icon width is reserved for the large emotion icon that follows the
            // avatars.
            int totalIconsWidth = (emotionList.size() + 1) * iconWidth;

            JBLog.debug(TAG, "Total Icons WIDTH = %d", totalIconsWidth);
            // Worked example: deviceWidth 720, margins 40 and padding 20 leave 660. With an icon
            // width of 60, 12 emotions need 13 × 60 = 780, which exceeds 660, so 660 / 60 = 11
            // slots remain; one goes to the large icon, leaving 10 avatars. With 9 emotions, 600
            // fits and all 9 are drawn.
            if (totalIconsWidth > availableWidth) {
                int totalIconsAllowed = availableWidth / iconWidth;
                JBLog.debug(TAG, "Total Icons Allowed = %d", totalIconsAllowed);
                // Groups are picked by the exact strings "positive" and "negative"; any other
                // value draws nothing.
                if (isPositive.equals("positive")) {
                    // Adjust it by 1 for the big emotion icon
                    totalIconsAllowed = totalIconsAllowed - 1;
                    appendPositiveIcons(view, emotionList, totalIconsAllowed);
                } else if (isPositive.equals("negative")) {
                    // Adjust it by 1 for the big emotion icon
                    totalIconsAllowed = totalIconsAllowed - 1;
                    appendNegativeIcons(view, emotionList, totalIconsAllowed, emotionType);
                }

            } else {
                if (isPositive.equals("positive")) {
                    appendPositiveIcons(view, emotionList, emotionList.size());
                } else if (isPositive.equals("negative")) {
                    appendNegativeIcons(view, emotionList, emotionList.size(), emotionType);
                }
            }
        }
    }

    private void appendPositiveIcons(View view, ArrayList<Emotion> emotionList, int totalIconsAllowed) {

        JBLog.debug(TAG, "appendEmotionIconsOnPositive()");
        view.findViewById(R.id.kv).setVisibility(View.VISIBLE);
        // fM is looked up across this whole view and shown only when the other group is already
        // visible at the moment this group is appended.
        if (view.findViewById(R.id.ku).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fM).setVisibility(View.VISIBLE);
        }
        ViewGroup emotionIconsPosLL = (ViewGroup) view.findViewById(R.id.FS);
        String currentXid = User.getCurrent().xid;
        // totalIconsAllowed never exceeds emotionList.size() here, so get(i) stays in range, and a
        // negative count, when not even one slot fits, skips the loop.
        for (int i = 0; i < totalIconsAllowed; i++) {

            Emotion emotion = emotionList.get(i);
            // The current user's own reaction uses their current profile image and is tagged with
            // the emotion xid, the polarity and the user xid.
            if (currentXid != null && currentXid.equals(emotion.user.xid)) {

                JBLog.debug(TAG, "LEFT:updating OWN image icon, xid = " + User.getCurrent().xid);
                JBLog.debug(TAG, "LEFT:OWN image icon, emotion xid = " + emotion.xid);

                // Each icon layout holds both an avatar image (hA) and a large emotion image (hz);
                // one of them is hidden for each use.
                View iconView = inflateIconView();
                ImageView iconImage = (ImageView) iconView.findViewById(R.id.hA);
                // hide the big emotion image
                iconView.findViewById(R.id.hz).setVisibility(View.GONE);

                // set the tags
                iconImage.setTag(R.id.qg, emotion.xid);
                iconImage.setTag(R.id.qi, "positive");
                iconImage.setTag(currentXid);

                int avatarSize = getAvatarSize();
                String meImage = User.getCurrent().image_mod(avatarSize, avatarSize);
                ImageRequest.setImage(meImage, iconImage, R.drawable.EQ);
                // Inserted at index 0, so the user's own avatar leads the positive row whatever
                // its position in the list.
                emotionIconsPosLL.addView(iconView, 0);

            } else {
                View iconView = inflateIconView();
                ImageView iconImage = (ImageView) iconView.findViewById(R.id.hA);

                // hide the big emotion image
                iconView.findViewById(R.id.hz).setVisibility(View.GONE);
                String imageUrl = emotion.user.image;
                int avatarSize = getAvatarSize();
                // Other users' avatars are resized by rewriting their image URL to the avatar
                // size, while the own avatar uses the current user's image_mod.
                String moddedImageUrl = Utils.getModdedImageUrl(imageUrl, avatarSize, avatarSize);
                ImageRequest.setImage(moddedImageUrl, iconImage, R.drawable.EQ);
                emotionIconsPosLL.addView(iconView);
            }
        }

        // add the big emotion icon
        View emotionView = inflateIconView();
        ImageView emotionImage = ((ImageView) emotionView.findViewById(R.id.hz));
        emotionView.findViewById(R.id.hA).setVisibility(View.GONE);
        emotionImage.setImageResource(R.drawable.gs);

        // tag the big emotion gesture icon
        emotionImage.setTag(R.id.FR, "positive_gesture");

        emotionImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Right padding from getArrowPadding is added only to the positive large icon; the
        // negative one gets none.
        emotionView.setPadding(0, 0, getArrowPadding(), 0);
        emotionIconsPosLL.addView(emotionView);

    }

    private void appendNegativeIcons(View view, ArrayList<Emotion> emotionList, int totalIconsAllowed,
            int emotionType) {
        JBLog.debug(TAG, "appendEmotionIconsOnNegative()");
        view.findViewById(R.id.ku).setVisibility(View.VISIBLE);
        if (view.findViewById(R.id.kv).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fM).setVisibility(View.VISIBLE);
        }

        ViewGroup emotionIconsNegLL = (ViewGroup) view.findViewById(R.id.BW);
        // Child count before this call's icons are added; inserting the own avatar at this index
        // puts it ahead of the avatars added here, behind any children the layout already had.
        int emotionIconsNegLLOldChildCount = emotionIconsNegLL.getChildCount();

        String currentXid = User.getCurrent().xid;
        for (int i = 0; i < totalIconsAllowed; i++) {

            Emotion emotion = emotionList.get(i);

            if (currentXid != null && currentXid.equals(emotion.user.xid)) {

                JBLog.debug(TAG, "RIGHT:updating OWN image icon, xid = " + User.getCurrent().xid);
                JBLog.debug(TAG, "RIGHT:OWN image icon, emotion xid = " + emotion.xid);
                View iconView = inflateIconView();
                ImageView image = (ImageView) iconView.findViewById(R.id.hA);
                // hide the big emotion image
                iconView.findViewById(R.id.hz).setVisibility(View.GONE);

                // set the tags
                image.setTag(R.id.qg, emotion.xid);
                image.setTag(R.id.qh, "negative");
                image.setTag(currentXid);

                int avatarSize = getAvatarSize();
                String image_url_mod = User.getCurrent().image_mod(avatarSize, avatarSize);
                ImageRequest.setImage(image_url_mod, image, R.drawable.EQ);
                emotionIconsNegLL.addView(iconView, emotionIconsNegLLOldChildCount);

            } else {
                View iconView = inflateIconView();
                ImageView image = (ImageView) iconView.findViewById(R.id.hA);
                iconView.findViewById(R.id.hz).setVisibility(View.GONE);
                String user_image = emotion.user.image;
                int avatarSize = getAvatarSize();
                String image_url_mod = Utils.getModdedImageUrl(user_image, avatarSize, avatarSize);
                ImageRequest.setImage(image_url_mod, image, R.drawable.EQ);
                emotionIconsNegLL.addView(iconView);

            }
        }

        // add the big emotion icon
        View emotionView = inflateIconView();
        ImageView negativeEmotionImageView = ((ImageView) emotionView.findViewById(R.id.hz));
        emotionView.findViewById(R.id.hA).setVisibility(View.GONE);

        // Unmapped emotion types, and type 14 without a matching activityType, yield -1 and fall
        // back to gh.
        int emotionIconRes = getEmotionIconRes(emotionType, false);
        if (emotionIconRes != -1) {
            negativeEmotionImageView.setImageResource(emotionIconRes);
        } else {
            negativeEmotionImageView.setImageResource(R.drawable.gh);
        }
        negativeEmotionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The large icon is appended after all avatars.
        emotionIconsNegLL.addView(emotionView);

    }

    private int getArrowPadding() {
        return ((int) getResources().getDimension(R.dimen.eP));
    }

    /**
     * Maps an emotion type to a drawable pair and picks the selected variant when selected is
     * true; for example, type 3 gives gk unselected and gj selected, and unlisted types return -1.
     */
    private int getEmotionIconRes(int emotionType, boolean selected) {

        int res = -1;

        switch (emotionType) {

        case 1:
        case 4:
        case 10:
        case 11:
        case 12:
        case 13:
            res = (selected) ? R.drawable.gh : R.drawable.gi;
            break;

        case 14:
            // Type 14 depends on activityType: "eat", "sleep", "workout" or "move" pick a pair,
            // any other value leaves -1, and null returns -1 at once.
            if (activityType == null) {
                return -1;
            }
            if (activityType.equals("eat")) {
                res = (selected) ? R.drawable.gd : R.drawable.ge;
            } else if (activityType.equals("sleep")) {

                res = (selected) ? R.drawable.gj : R.drawable.gk;
            } else if (activityType.equals("workout") || activityType.equals("move")) {
                res = (selected) ? R.drawable.gh : R.drawable.gi;
            }
            break;

        case 2:
        case 23:
            res = (selected) ? R.drawable.gd : R.drawable.ge;
            break;

        case 3:
            res = (selected) ? R.drawable.gj : R.drawable.gk;
            break;

        case 8:
            res = (selected) ? R.drawable.gf : R.drawable.gg;
            break;

        }

        return res;
    }

    /**
     * Creates the section view by inflating the created view
     */
    private View createSectionView() {
        View view = WidgetUtil.inflateWithFont(getContext(), R.layout.aW, null);

        view.findViewById(R.id.kv).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JBLog.debug(TAG, "PositiveGesture DETAIL CLICKED");
                // Read at tap time: exactly one reactor opens that user's profile for a result
                // with request code 1, and more than one opens the teammates list; a null user or
                // xid makes the tap do nothing.
                int positiveEmotionsCount = positiveEmotions.size();
                if (positiveEmotionsCount > 0) {
                    if (positiveEmotionsCount == 1) {
                        Emotion emotion = positiveEmotions.get(0);
                        if (emotion != null && emotion.user != null && emotion.user.xid != null) {

                            ProfileFragmentActivity.startProfileForResult(getContext(), emotion.user.xid,
                                    emotion.user.name, 1);
                        }

                    } else {
                        openEmotionTeammates(true, positiveEmotions);
                    }
                }
            }
        });

        view.findViewById(R.id.ku).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JBLog.debug(TAG, "NegativeGesture DETAIL CLICKED");

                int negativeEmotionsCount = negativeEmotions.size();
                if (negativeEmotionsCount > 0) {
                    if (negativeEmotionsCount == 1) {
                        Emotion emotion = negativeEmotions.get(0);
                        if (emotion != null && emotion.user != null && emotion.user.xid != null) {
                            ProfileFragmentActivity.startProfileForResult(getContext(), emotion.user.xid,
                                    emotion.user.name, 1);
                        }

                    } else {
                        openEmotionTeammates(false, negativeEmotions);
                    }
                }

            }
        });

        // The section row is added to this view here, which is why setEmotions calls
        // removeAllViews first, so sections do not stack.
        addView(view);
        return view;
    }

    /**
     * Serializes the given list through StoreEmotions to JSON and starts EmotionTeammatesActivity
     * by an action string equal to its class name; nothing starts if JSON generation returns null.
     */
    private void openEmotionTeammates(boolean isPositive, ArrayList<Emotion> emotions) {
        StoreEmotions store = new StoreEmotions();
        store.addEmotions(emotions);
        String emotionListJson = Builder.generateJson(store);

        if (emotionListJson != null) {
            Intent intent = new Intent(EmotionTeammatesActivity.class.getName());
            Bundle extras = new Bundle();
            if (!isPositive) {
                // Only the negative list carries an icon, the selected variant for the current
                // emotionType, which is -1 when the type is unmapped.
                int icon = getEmotionIconRes(emotionType, true);
                extras.putInt("emotion_type", icon);
            }
            extras.putString("EMOTION_LIST", emotionListJson);
            // The JSON and the icon travel as a Bundle nested under the "EMOTION" extra, not as
            // top-level extras.
            intent.putExtra("EMOTION", extras);
            getContext().startActivity(intent);
        }
    }

    private View inflateIconView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller adds each icon view itself.
        return inflater.inflate(R.layout.aS, null);
    }

    /**
     * The avatar image size (bO) is separate from the slot width (bP) used in the fit calculation.
     */
    private int getAvatarSize() {
        return (int) getResources().getDimension(R.dimen.bO);
    }

    private int getIconWidth() {
        return (int) getResources().getDimension(R.dimen.bP);
    }

}
