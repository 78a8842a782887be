/*
 * Builds, shows and cancels one notification per pledge type, with an id of pledgeIdBase plus the
 * type string's hash. showPledgeNotification fills the notification from the pledge content and
 * picks an icon by type. It sends tap, dismissal and two wearable-only buttons to
 * JBWearNotificationReceiver as broadcasts that carry the pledge xid and type.
 * cancelPledgeNotification recomputes the same id from a type string.
 */
package com.pridarix.up.wearlink.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Pledge;

public class JBWearNotificationManager {
    /**
     * Added to a pledge type's hashCode to form its notification id; int addition wraps, so a
     * large or negative hash still gives one fixed id per type.
     */
    public static int pledgeIdBase = 21000;
    public static int alternateIdBase = 31000;

    /**
     * Posting again for a type already shown replaces that notification, because the id depends
     * only on the type. pledge.type must not be null, since its hashCode is taken.
     */
    public static void showPledgeNotification(final Context context, final Pledge pledge) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(pledge.content.insight_card_title);
        builder.setContentText(pledge.content.insight_teaser_title);
        builder.setSmallIcon(R.drawable.EG);
        builder.setLargeIcon(getPledgeIcon(context, pledge));
        builder.setDeleteIntent(createPledgeIntent(context, JBWearNotificationReceiver.ACTION_PLEDGE_DELETE, pledge));
        builder.setContentIntent(createPledgeIntent(context, JBWearNotificationReceiver.ACTION_PLEDGE_OPEN_ON_PHONE, pledge));
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        addWearableActions(context, pledge, builder);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(pledgeIdBase + pledge.type.hashCode(), notification);
    }

    /**
     * Adds accept and decline buttons that show only on the wearable, each firing its own receiver
     * action, and uses the type's icon as the wearable background.
     */
    private static void addWearableActions(Context context, Pledge pledge, final NotificationCompat.Builder notificationBuilder) {
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        wearableExtender.setBackground(getPledgeIcon(context, pledge));

        NotificationCompat.Action acceptAction =
                new NotificationCompat.Action.Builder(R.drawable.EW,
                        context.getResources().getString(R.string.im),
                        createPledgeIntent(context, JBWearNotificationReceiver.ACTION_PLEDGE_ACCEPT, pledge)).build();
        NotificationCompat.Action ignoreAction =
                new NotificationCompat.Action.Builder(R.drawable.EX,
                        context.getResources().getString(R.string.ip),
                        createPledgeIntent(context, JBWearNotificationReceiver.ACTION_PLEDGE_DECLINE, pledge)).build();
        wearableExtender.addAction(acceptAction);
        wearableExtender.addAction(ignoreAction);

        notificationBuilder.extend(wearableExtender);
    }

    /**
     * Maps the pledge type to a drawable, with water and fiber sharing one image; any other type,
     * including null, returns null without decoding anything.
     */
    private static Bitmap getPledgeIcon(Context context, Pledge pledge) {
        int resource = -1;
        if ("pledge_bedtime".equals(pledge.type)) {
            resource = R.drawable.Fh;
        } else if ("pledge_water".equals(pledge.type) || "pledge_fiber".equals(pledge.type)) {
            resource = R.drawable.Fi;
        } else if ("pledge_stepgoal".equals(pledge.type)) {
            resource = R.drawable.Fg;
        }

        return resource == -1 ? null : BitmapFactory.decodeResource(context.getResources(), resource);
    }

    private static PendingIntent createPledgeIntent(Context context, String action, Pledge pledge) {
        Intent intent = new Intent(action).setClass(context, JBWearNotificationReceiver.class);
        intent.putExtra(JBWearNotificationReceiver.EXTRA_PLEDGE_XID, pledge.xid);
        intent.putExtra(JBWearNotificationReceiver.EXTRA_PLEDGE_TYPE, pledge.type);
        // The request code follows the pledge type's notification id, so each type has its own
        // PendingIntent per action, and FLAG_UPDATE_CURRENT replaces its extras only with those of
        // a newer pledge of the same type.
        return PendingIntent.getBroadcast(context, pledgeIdBase + pledge.type.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A null type is ignored; otherwise the id matches showPledgeNotification, e.g. for
     * "pledge_water" it is 21000 plus "pledge_water".hashCode().
     */
    public static void cancelPledgeNotification(Context context, String pledgeType) {
        if (pledgeType != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(pledgeIdBase + pledgeType.hashCode());
        }
    }
}
