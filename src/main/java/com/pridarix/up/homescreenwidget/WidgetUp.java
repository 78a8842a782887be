package com.pridarix.up.homescreenwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

/**
 * Widget with three meal-logging shortcuts (scan, type, snap), each a deep link. Every widget id
 * gets the same content.
 */
public class WidgetUp extends AppWidgetProvider {

	private static final String TAG = "WidgetUp";
	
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
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
        JBLog.debug(TAG, "OnUpdate : %d", appWidgetIds.length);
        
		for (int appWidgetId : appWidgetIds) {

			// Get the layout for the App Widget and attach on-click intents
		    // to the buttons
		    RemoteViews views = new RemoteViews(context.getPackageName(), com.pridarix.up.R.layout.im);
				    
			Intent scan_intent = new Intent();
			scan_intent.setData(Uri.parse("pridarix-upx://navigate/meal?id=SCAN"));
			// The distinct request codes 10404, 10406 and 10408 keep the three PendingIntents
			// apart. FLAG_UPDATE_CURRENT reuses the one made by an earlier update.
			views.setOnClickPendingIntent(R.id.xP, PendingIntent.getActivity(context, 10404, scan_intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent type_intent = new Intent();
			type_intent.setData(Uri.parse("pridarix-upx://navigate/meal?id=TYPE"));
			views.setOnClickPendingIntent(R.id.xR, PendingIntent.getActivity(context, 10406, type_intent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent snap_intent = new Intent();
			snap_intent.setData(Uri.parse("pridarix-upx://navigate/meal?id=SNAP"));
			views.setOnClickPendingIntent(R.id.xQ, PendingIntent.getActivity(context, 10408, snap_intent, PendingIntent.FLAG_UPDATE_CURRENT));

		    
			 // Tell the AppWidgetManager to update this widget
	        appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
