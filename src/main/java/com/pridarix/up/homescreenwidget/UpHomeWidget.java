/*
 * Renders the day's sleep, move and meal figures into a home screen widget and links each section
 * into the app. onUpdate runs when the system sends its own update, or when onReceive gets the
 * custom broadcast together with a list of widget ids. For each widget it builds RemoteViews,
 * attaches deep-link click intents that carry the date, and fills the text fields through
 * getWidgetText. Each call to getWidgetText loads the Score for the date again and formats one
 * figure from it.
 */
package com.pridarix.up.homescreenwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.utils.ScoreCalculator;

public class UpHomeWidget extends AppWidgetProvider {

    private static final String TAG = "UpHomescreenWidget";

    /**
     * These codes only pick a case in getWidgetText; they just need to be distinct.
     */
    private static final int ITEM_SLEEP_SCORE = 1;
    private static final int ITEM_SLEEP_DURATION = 2;

    private static final int ITEM_MOVE_SCORE = 3;
    private static final int ITEM_MOVE_STEPS = 4;

    private static final int ITEM_MEAL_CALORIES = 5;
    private static final int ITEM_MEAL_COUNT = 6;

    /**
     * The sender must put the ids under EXTRA_APPWIDGET_IDS, or onReceive updates nothing.
     */
    public static final String ACTION_UP_APPWIDGET_UPDATE = "android.appwidget.action.UP_APPWIDGET_UPDATE";

    @Override
    public void onEnabled(Context context) {
        JBLog.debug(TAG, "OnEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        JBLog.debug(TAG, "OnDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JBLog.debug(TAG, "WIDGET onReceive()");
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        String action = intent.getAction();

        // If the request is to update a subset of widgets
        if (action.equals(ACTION_UP_APPWIDGET_UPDATE)) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds != null) {
                onUpdate(context, awm, appWidgetIds);
            }
        }
        // The base class dispatches only the standard widget actions, so the custom broadcast does
        // not trigger onUpdate a second time.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Null or empty input returns before any widget is touched.
        if (context == null || appWidgetManager == null || appWidgetIds == null || appWidgetIds.length == 0)
            return;

        JBLog.debug(TAG, "OnUpdate : %d", appWidgetIds.length);

        for (int appWidgetId : appWidgetIds) {

            // Get the layout for the App Widget and attach on-click intents
            RemoteViews views = new RemoteViews(context.getPackageName(), com.pridarix.up.R.layout.dx);

            // Computed once per widget with zero days back and shared by all three click intents.
            // getWidgetText computes its own date separately.
            String watchDate = UserEventsSync.getDatefordaysback(0);
            Intent sleep_intent = new Intent();

            sleep_intent.setData(Uri.parse("pridarix-upx://navigate/sleep-review"));
            sleep_intent.putExtra("extra_param_date", watchDate);
            // Each section has its own request code (10504, 10506, 10508). FLAG_UPDATE_CURRENT
            // replaces the extras of an earlier matching PendingIntent, so the extra carries the
            // current date rather than a stale one.
            views.setOnClickPendingIntent(R.id.LA, PendingIntent.getActivity(context, 10504, sleep_intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Action Text for activity data
            String ITEM_SLEEP_SCORE_TXT = getWidgetText(ITEM_SLEEP_SCORE);
            // getWidgetText returns null when no Score exists for the date. Setting an empty
            // string blanks the field instead of leaving old text on screen.
            if( ITEM_SLEEP_SCORE_TXT == null) {
                ITEM_SLEEP_SCORE_TXT = "";
            }
            views.setTextViewText(R.id.VS, ITEM_SLEEP_SCORE_TXT);

            String ITEM_SLEEP_DURATION_TXT = getWidgetText(ITEM_SLEEP_DURATION);
            if( ITEM_SLEEP_DURATION_TXT == null) {
                ITEM_SLEEP_DURATION_TXT = "";
            }
            views.setTextViewText(R.id.VT, ITEM_SLEEP_DURATION_TXT);

            Intent move_intent = new Intent();
            move_intent.setData(Uri.parse("pridarix-upx://navigate/move-review"));
            move_intent.putExtra("extra_param_date",watchDate);
            views.setOnClickPendingIntent(R.id.Br, PendingIntent.getActivity(context, 10506, move_intent, PendingIntent.FLAG_UPDATE_CURRENT));

            String ITEM_MOVE_SCORE_TXT = getWidgetText(ITEM_MOVE_SCORE);
            if( ITEM_MOVE_SCORE_TXT == null) {
                ITEM_MOVE_SCORE_TXT = "";
            }
            views.setTextViewText(R.id.UI, ITEM_MOVE_SCORE_TXT);

            String ITEM_MOVE_STEPS_TXT = getWidgetText(ITEM_MOVE_STEPS);
            if( ITEM_MOVE_STEPS_TXT == null) {
                ITEM_MOVE_STEPS_TXT = "";
            }
            views.setTextViewText(R.id.UJ, ITEM_MOVE_STEPS_TXT);

            String ITEM_MEAL_COUNT_TXT = getWidgetText(ITEM_MEAL_COUNT);
            if( ITEM_MEAL_COUNT_TXT == null) {
                ITEM_MEAL_COUNT_TXT = "";
            }
            views.setTextViewText(R.id.UH, ITEM_MEAL_COUNT_TXT);

            Intent meal_intent = new Intent();
            // The meal count is fetched before this intent is built because the tap target depends
            // on it. The text is either empty or a plain integer, so valueOf can parse it. For
            // example, "3" opens meal review with the date, while "0" or "" opens the add-meal
            // screen with no date extra.
            if( ITEM_MEAL_COUNT_TXT.equals("") == false && Integer.valueOf(ITEM_MEAL_COUNT_TXT) > 0 ) {
                meal_intent.setData(Uri.parse("pridarix-upx://navigate/meal-review"));
                meal_intent.putExtra("extra_param_date",watchDate);
            } else {
                meal_intent.setData(Uri.parse("pridarix-upx://navigate/meal?id=MEAL_GENERAL")); // if no meal history, take them to add screen
            }
            views.setOnClickPendingIntent(R.id.zo, PendingIntent.getActivity(context, 10508, meal_intent, PendingIntent.FLAG_UPDATE_CURRENT));

            String ITEM_MEAL_CALORIES_TXT = getWidgetText(ITEM_MEAL_CALORIES);
            if( ITEM_MEAL_CALORIES_TXT == null) {
                ITEM_MEAL_CALORIES_TXT = "";
            }
            views.setTextViewText(R.id.UG, ITEM_MEAL_CALORIES_TXT);

            // Tell the AppWidgetManager to update this widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }

    /**
     * Takes a duration in seconds and drops any fractional part. For example, 27000.5 gives hours
     * = 7 and minutes = (int)1800.5 / 60 = 30. The string resource receives hours first, then
     * minutes.
     */
    public String formatDuration(float duration) {

        int minutes = (int)(duration % 3600) / 60;
        int hours = (int)(duration / 3600);

        return ArmstrongApplication.getInstance().getString(R.string.eL, hours, minutes);
    }

    /**
     * Returns null when there is no Score for the date, and also for an unknown code.
     */
    private String getWidgetText(int what_text) {
        String text_to_set = null;
        String dt = UserEventsSync.getDatefordaysback(0);
        Score score = Score.getScore(dt);

        if (score != null) {
            ScoreCalculator.Overall overall = new ScoreCalculator.Overall(score);
            switch(what_text) {
                case ITEM_MEAL_COUNT:
                    // Foods and drinks are counted together as one number.
                    text_to_set = Integer.toString(score.meals.num_foods + score.meals.num_drinks);
                    break;
                case ITEM_MEAL_CALORIES:
                    // The cast truncates the calories, so 1234.9 becomes "1234 cal".
                    text_to_set = Integer.toString((int)score.meals.calories) + " cal";
                    break;
                case ITEM_MOVE_STEPS:
                    text_to_set = Integer.toString(overall.move.getStepCount()) + " Steps";
                    break;
                case ITEM_MOVE_SCORE:
                    text_to_set = Integer.toString(overall.move.getScore()) + " %";
                    break;
                case ITEM_SLEEP_DURATION:
                    text_to_set = formatDuration(overall.sleep.getTotalValue());
                    break;
                case ITEM_SLEEP_SCORE:
                    text_to_set = Integer.toString(overall.sleep.getScore()) + " %";
                    break;
                default:
                    break;
            }
        }
        return text_to_set;
    }
}
