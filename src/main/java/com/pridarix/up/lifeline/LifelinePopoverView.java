/*
 * Builds one compact event popover from an inflated layout. setEvent keeps the event for getEvent.
 * By the type id that Common.eventTypeToId returns, it sets the icon background, loads an image or
 * icon, and fills a value and its label. The value is workout time, food calories, body weight,
 * cardiac readings or a generic event's app name. Any other id leaves the inflated views as they
 * are.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.CardiacEvent;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.GenericEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Locale;

public class LifelinePopoverView extends LinearLayout {

    private UserEvent event;

    public LifelinePopoverView(Context context) {
        super(context);
        // The layout is inflated into this view, so later findViewById calls find its own
        // children.
        WidgetUtil.inflateWithFont(getContext(), R.layout.cf, this);
    }


    public void setIconBackground(int background) {
        findViewById(R.id.zU).setBackgroundResource(background);
    }

    public void setEvent(UserEvent event) {
        this.event = event;

        // Used as both the width and the height when asking Utils for a sized image URL.
        int compactImgDimen = (int) getResources().getDimension(R.dimen.at);
        TextView valueView = (TextView) findViewById(R.id.OG);
        TextView valueLabel = (TextView) findViewById(R.id.Oc);

        // Each case casts the event to the class that matches its id.
        switch (Common.eventTypeToId(this.event.type)) {
            case 1:
                setIconBackground(R.drawable.iS);
                Workout workout = (Workout) this.event;
                // The time is divided by 60 and truncated, so 1830 shows as 30.
                valueView.setText(String.valueOf((int) (workout.details.time / 60)));
                valueLabel.setText(R.string.wQ);

                ImageView workoutImg = (ImageView) findViewById(R.id.hp);
                workoutImg.setImageResource(ActivityUtil.getWorkoutIconRes(workout));
                break;
            case 2:
                setIconBackground(R.drawable.iP);
                Food food = (Food) this.event;
                ImageView foodImageView = (ImageView) findViewById(R.id.hp);
                String foodImageUrl = Utils.getModdedImageUrl(food.image,
                        compactImgDimen, compactImgDimen);
                // The drawable passed along with the image URL depends on whether the food has any
                // drinks.
                if (food.details != null && food.details.num_drinks > 0) {
                    ImageRequest.setImage(foodImageUrl, foodImageView, R.drawable.iK);
                } else {
                    ImageRequest.setImage(foodImageUrl, foodImageView, R.drawable.iL);
                }

                // Calories are truncated to a whole number; without details the value is empty.
                valueView.setText(food.details != null
                        ? String.valueOf((int) food.details.calories) : "");
                valueLabel.setText(R.string.wP);
                break;
            case 10:
                setIconBackground(R.drawable.iR);
                BodyEvent body = (BodyEvent) this.event;
                String weightImage = body.image;

                ImageView weightImageView = (ImageView) findViewById(R.id.hp);
                String weightImageUrl = Utils.getModdedImageUrl(weightImage,compactImgDimen,
                        compactImgDimen);
                ImageRequest.setImage(weightImageUrl, weightImageView, R.drawable.iM);

                // Set Weight Value (Lbs or Kgs)
                if (User.getCurrent().basic_info().isMetricUnit()) {
                    valueLabel.setText(R.string.ga);
                    valueView.setText(String.format("%.1f", body.weight));
                } else {
                    valueLabel.setText(R.string.fZ);
                    valueView.setText(String.format("%.1f", body.weight * 2.2046225F));
                }
                break;
            case 11:
                setIconBackground(R.drawable.iQ);
                CardiacEvent cardiac = (CardiacEvent) this.event;
                ImageView cardiacImageView = (ImageView) findViewById(R.id.hp);
                String cardiacImageUrl = Utils.getModdedImageUrl(cardiac.image,
                        compactImgDimen,
                        compactImgDimen);
                ImageRequest.setImage(cardiacImageUrl, cardiacImageView, R.drawable.iN);

                // Heart rate wins when present. Otherwise both pressures must be present and show
                // as systolic/diastolic, such as 120/80. If neither holds, both fields are
                // cleared.
                if (cardiac.heart_rate != null) {
                    valueView.setText(String.format(Locale.getDefault(), "%d",
                            cardiac.heart_rate));
                    valueLabel.setText(getContext().getString(R.string.vR));
                } else if (cardiac.diastolic_pressure != null
                        && cardiac.systolic_pressure != null) {
                    valueView.setText(String.format(Locale.getDefault(), "%d/%d",
                            cardiac.systolic_pressure, cardiac.diastolic_pressure));
                    valueLabel.setText(getContext().getString(R.string.vT));
                } else {
                    valueView.setText("");
                    valueLabel.setText("");
                }
                break;
            case 12:
                setIconBackground(R.drawable.iQ);
                GenericEvent generic = (GenericEvent) this.event;
                ImageView genericImageView = (ImageView) findViewById(R.id.hp);
                String imageUrl = Utils.getModdedImageUrl(generic.image, compactImgDimen, compactImgDimen);
                ImageRequest.setImage(imageUrl, genericImageView, R.drawable.iO);

                // Both fields are cleared first, so an event without an app name shows no value
                // rather than leftover text.
                valueView.setText("");
                valueLabel.setText("");

                if (generic.app != null && generic.app.name != null) {
                    valueView.setText(generic.app.name);
                }
                break;
        }
    }


    /**
     * Lets click handlers recover the bound event; it is null until setEvent runs.
     */
    public UserEvent getEvent() {
        return event;
    }
}
