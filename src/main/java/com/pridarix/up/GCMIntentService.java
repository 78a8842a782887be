/*
 * Receives GCM push messages, turns each message's JSON "custom" payload into a
 * RemoteNotification, and posts a system notification whose tap opens a screen chosen from the
 * notification's numeric type t. The registration callbacks send the registration id to alias
 * requests so the server can add or remove this device. onMessage hands off to showNotification.
 * That method first drops some types, then asks createIntentForType for the launch Intent, and
 * falls back to the home screen when none is built. createIntentForType in turn uses helpers for
 * user events, pledges and recovery actions. Some types also get action buttons and their own
 * notification id, so they do not replace the shared one.
 */
package com.pridarix.up;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.api.AliasesRequests;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.datamodel.RemoteNotification;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.duel.DuelInvitationActivity;
import com.pridarix.up.duel.DuelRemoteInviteHandler;
import com.pridarix.up.duel.StartADuelActivity;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.main.MoodReviewActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.receivers.GCMNotificationClearReceiver;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.WeightEventReviewActivity;
import com.pridarix.up.wellness.WellnessReviewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = "GCMIntentService";
	
	private static final String ACTION_NOTIFICATION_CLEARED = "notification_cleared";
	/**
	 * Every notification that is not given its own id below is posted under this id, so each new
	 * one replaces the previous one on screen.
	 */
	public static final int NOTIFICATION_ID = 12561402;

	/**
	 * showNotification sets this extra to true on every launch intent it builds.
	 */
	public static String EXTRA_FROM_GCM = "from_gcm";

    public GCMIntentService() {
		// The sender id given to the base service is read from the GCMClient singleton when the
		// service is constructed.
		super(GCMClient.getInstance().senderId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		JBLog.info(LOG_TAG, "Device registered: regId = " + regId);
		// The new registration id is sent to the server as an alias, and the outcome is reported
		// to the listener held by GCMClient.
		AliasesRequests.RegisterAlias r = new AliasesRequests.RegisterAlias(context, regId, GCMClient.getInstance().registerListener);
		r.run();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		JBLog.info(LOG_TAG, "Device unregistered");
		// The server is asked to drop the alias only when GCMRegistrar records this device as
		// registered on the server; otherwise the callback is only logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			AliasesRequests.UnregisterAlias unregisterReq = new AliasesRequests.UnregisterAlias(context, regId, null);
			unregisterReq.run();
		} else {
			JBLog.info(LOG_TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		JBLog.info(LOG_TAG, "Received message");

		// A message with no extras is ignored, and one without a "custom" payload is logged but
		// not shown. The "alert" text may be null here, and showNotification then drops the
		// message.
		if (intent.getExtras() != null) {
			JBLog.debug(LOG_TAG, intent.getExtras().toString());
			String payloadStr = intent.getStringExtra("custom");
			String alertStr = intent.getStringExtra("alert");

			if (payloadStr != null) {
				RemoteNotification notification =
						new Builder<RemoteNotification>(RemoteNotification.class).createFromJson(payloadStr);
				// The title is always the same string resource; only the body text comes from the
				// message.
				showNotification(getResources().getString(R.string.tT), alertStr, notification);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		JBLog.info(LOG_TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorCode) {
		JBLog.info(LOG_TAG, "Received error: " + errorCode);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorCode) {
		JBLog.info(LOG_TAG, "Received recoverable error: " + errorCode);
		// The decision whether to retry is left to the base class.
		return super.onRecoverableError(context, errorCode);
	}

	/**
	 * Picks the review screen for the user event type of a notification.
	 * @param notification from a push event 
	 * @return Intent to launch a screen ready to deal with the particular event
	 */
	private Intent getEventReviewIntent(RemoteNotification notification){
		
		Intent intent = null;
		// A null or unmatched uet value returns null, so the caller falls back to another screen.
		// Only uet "9" also carries the at value as sub_type, and event_xid is taken from ueid
		// whenever an intent was built.
		if (notification.uet != null) {
	        if (notification.uet.equals("1")) {
	            intent = new Intent(this, WorkoutReviewActivity.class);
	            
	        } else if (notification.uet.equals("4")) {
	            intent = new Intent(this, MoveReviewActivity.class);
	            
	        } else if (notification.uet.equals("3")) {
	            intent = new Intent(this, SleepReviewActivity.class);
	            
	        } else if (notification.uet.equals("2")) {
	            intent = new Intent(this, FoodReviewActivity.class);
	            
	        } else if (notification.uet.equals("5")) {
	            intent = new Intent(this, MoodReviewActivity.class);

	        } else if (notification.uet.equals("8")) {
	            intent = new Intent(this, CardiacReviewActivity.class);

	        } else if (notification.uet.equals("7")) {
	            intent = new Intent(this, WeightEventReviewActivity.class);

	        } else if (notification.uet.equals("6")) {
	            intent = new Intent(this, GenericEventReviewActivity.class);
	        } else if (notification.uet.equals("9")) {
	        	intent = new Intent(this, AchievementReviewActivity.class);
	        	intent.putExtra("sub_type", notification.at);
            }
	        
	        if ( intent != null ) {
	        	intent.putExtra("event_xid", notification.ueid);        	
	        }
        }
		return intent;
	}
	
	/**
	 * Maps the type t to a launch Intent with its extras. A null result means no specific screen,
	 * and showNotification then opens the home screen. Types 3, 8, 14, 18 and 19 and any unknown
	 * type return null, as do types whose required id field is missing. Every path, default
	 * included, saves a displayed system event before returning.
	 */
	private Intent createIntentForType(RemoteNotification notification) {
		JBLog.debug(LOG_TAG, "Remote notification Type = " + notification.t);
		Intent intent = null;
		switch (notification.t) {
		case 3:
		case 8:
		case 14:
		case 18:
		case 19:
			break;
		case 7:
		case 9:
		case 12:
		case 13:
		case 17: {
			// For these types the screen is chosen by uet in getEventReviewIntent, and only when
			// ueid is present.
			if(notification.ueid != null) {
    			intent = this.getEventReviewIntent(notification);
			}
			break;
		}
		case 20:{
			// Type 20 takes its event id from aid instead of ueid, along with the at value as
			// sub_type.
			intent = new Intent(this, AchievementReviewActivity.class);
			intent.putExtra("event_xid", notification.aid);
			intent.putExtra("sub_type", notification.at);
			break;
		}
		case 27:
		case 28: {
			if (notification.mid != null) {
				intent = new Intent(this, MoveReviewActivity.class);
				intent.putExtra("event_xid", notification.mid);
			}
			break;
		}
		case 26: {
			intent = new Intent(this, WorkoutReviewActivity.class);
			intent.putExtra("event_xid", notification.wid);
			break;
		}
		case 25: {
			intent = new Intent(this, SleepReviewActivity.class);
			intent.putExtra("event_xid", notification.sid);
			break;
		}
		case 16: {
			if (notification.aid != null) {
				intent = new Intent(this, ConversationActivity.class);
				intent.putExtra(ConversationActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, notification.aid);
			}
			break;
		}
		case 4: {
			intent = new Intent(this, HomeFragmentActivity.class);
			intent.putExtra(HomeFragmentActivity.EXTRA_SHOW_TEAMMATES, true);
			break;
		}
		case 10:
		case 11:
		case 15: {
			// The friend list is refreshed for these types before the intent is built, whether or
			// not uid is present.
			refreshFriendsList();
			if (notification.uid != null) {
				intent = new Intent(this, ProfileFragmentActivity.class);
				intent.putExtra("extra_param_userxid", notification.uid);
			} else {
				// just go to HomeFragmentActivity
				intent = new Intent(this, HomeFragmentActivity.class);
				intent.putExtra(HomeFragmentActivity.EXTRA_SHOW_NOTIFICATION, true);
			}
			break;
		}
		case 21: {
			if ( notification.pid != null ) {
				// Types 21 through 24 all open the pledge screen when pid is present; the category
				// extra depends on pt.
				intent = getPledgeReviewIntent(notification);
			}
			break;
		}
		case 22:
		case 23:
		case 24: {
			if ( notification.pid != null ) {
				intent = getPledgeReviewIntent(notification);
			}
			break;
		}
		
		case 33:
		case 40: {
			String matchXid = notification.match_id;
			JBLog.debug(LOG_TAG, "Received a duel invite notification: " + notification);
			// Without match_id no intent is built, so the tap opens the home screen.
			if (matchXid != null) {
				intent = new Intent(this, DuelInvitationActivity.class);
				DuelInvitationActivity.putDuelXidExtra(intent, notification.match_id);
			}
			break;
		}
		case 34: 
		case 35:
		case 36:
		case 37:
		case 38: 
		case 41: {
			String matchXid = notification.match_id;
			if (matchXid != null) {
				intent = new Intent(this, DuelDetailActivity.class);
				DuelDetailActivity.putDuelXidExtra(intent, matchXid);
				JBLog.debug(LOG_TAG, "Received a notification for match with xid=" + matchXid);
			} else {
				JBLog.debug(LOG_TAG, "Received a match updated notification:" + notification);
			}
			break;
		}
		case 39: {
			JBLog.debug(LOG_TAG, "Received a duel invite removed notification: " + notification);
			intent = new Intent(this, StartADuelActivity.class);
			break;					
		}
		case 42 : 
			JBLog.debug(LOG_TAG, "Notification for Sleep Recovery" );
			// All three of rid, st and et are required. st and et are parsed with Long.valueOf, so
			// non-numeric text throws NumberFormatException. The SleepRecovery object is stashed
			// on the application under EXTRA_SLEEP_RECOVERY, and only a boolean flag travels in
			// the intent.
			if (notification.rid != null && notification.st != null && notification.et != null){
				intent = new Intent(this, SleepActivity.class);
				SleepRecovery sleepRecovery = new SleepRecovery();
				sleepRecovery.timezone = notification.tz;
				sleepRecovery.xid =  notification.rid ;
				sleepRecovery.start_time =  Long.valueOf(notification.st) ;
				sleepRecovery.end_time =  Long.valueOf(notification.et) ;
				
				ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_SLEEP_RECOVERY, sleepRecovery);
				intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true );
				
				// end_time is multiplied by 1000 before getDaysBack, so et is treated as seconds;
				// for example et "3600" becomes 3600000 ms.
				long endTime = sleepRecovery.end_time * 1000L;
				intent.putExtra("extra_param_days_back", Utils.getDaysBack(endTime));	
				
				intent.putExtra("recovery_xid", notification.rid) ;
			}
			
			break;

		case 43:
			JBLog.debug(LOG_TAG, "Notification for Workout Recovery" );
			// Unlike type 42, the raw values are passed as extras: st and et as Longs without unit
			// conversion, and tz as given.
			if (notification.rid != null && notification.st != null && notification.et != null) {
				intent = new Intent(this, WorkoutSetupActivity.class);
				intent.putExtra("recovery_xid", notification.rid);
				intent.putExtra("start_time", Long.valueOf(notification.st) );
				intent.putExtra("end_time", Long.valueOf(notification.et)) ;
				intent.putExtra("time_zone", notification.tz) ;
			}
			break;	

		case 31: {
			if (notification.wcid != null) {
				intent = new Intent(this, WellnessReviewActivity.class);
				intent.putExtra("event_xid", notification.wcid);
			}
			break;
		}

        case 49: {
            intent = new Intent(this, HomeFragmentActivity.class);
            intent.putExtra(HomeFragmentActivity.EXTRA_SHOW_DUELS, true);
            break;
        }

		// An unknown type only logs a warning and returns null, so the notification still opens
		// the home screen.
		default:
			JBLog.warn(LOG_TAG, String.format("Unhandled remote notification type: %d. Notification dropped.",
                    Integer.valueOf(notification.t)));
			break;
		}

		// The event is saved even when showNotification later returns without posting, as it can
		// for types 4, 42 and 43.
		SystemEvent systemEvent = 
				SystemEvent.getPushNotificationsEvent("android.pushnotification.displayed");
		systemEvent.save();
		
		return intent;
	}
	
	
	/**
	 * Formats the current time in the default locale and time zone as hour, minutes and AM/PM
	 * marker, for example "2:05 PM".
	 */
	private String getCurrentTimeString() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();	    
		SimpleDateFormat format = new SimpleDateFormat("h:mm a");

		return format.format(date);
	}

	/**
	 * User.getCurrent() must return a user here, because its xid is read without a null check.
	 */
	private void refreshFriendsList() {
		FriendsRequest.GetFriendsList getFriendsListRequest = 
				new FriendsRequest.GetFriendsList(this, User.getCurrent().xid);
		getFriendsListRequest.run();
	}
	
	private Intent getPledgeReviewIntent(RemoteNotification notification) {
		Intent intent = new Intent(this, PledgeReviewActivity.class);
		intent.putExtra("event_xid", notification.pid);
		// pt "2" gives sleep, "1" gives eat, and any other non-null value gives move; a null pt
		// leaves category unset.
		if (notification.pt != null) {
			if (notification.pt.equals("2")) {
				intent.putExtra("category", "sleep");
			} else if (notification.pt.equals("1")) {
				intent.putExtra("category", "eat");
			} else {
				intent.putExtra("category", "move");
			}
		}
		return intent;		
	}
	
	/**
	 * Put the message into a notification and post it.
	 */
	private void showNotification(String title, String message, RemoteNotification notification) {
		// A message arrives here with a null payload when the "alert" extra was absent; these
		// checks keep such messages from being posted.
		if (notification == null || message == null) {

			// cannot show a notification without a remote notification or
			// without a message
			return;
		}

		// let's check if we should drop this notification
		switch (notification.t) {
		case 18:
		case 19:
			JBLog.warn(LOG_TAG, String.format("Unhandled remote notification type: %d. Notification dropped.",
                    Integer.valueOf(notification.t)));
			return;
		case 20:
			if(notification.at!=102&&notification.at!=2&&notification.at!=101&&notification.at!=1){
				JBLog.warn(LOG_TAG, String.format("Unhandled remote notification for Achievement type: %d. Notification dropped.",
	                    Integer.valueOf(notification.at)));
				return;
			}
		}

		JBLog.debug(LOG_TAG, "showRequestNotification");

		Intent intent = createIntentForType(notification);
		if (intent == null) {
			intent = new Intent(this, HomeFragmentActivity.class);
		}
		intent.putExtra(EXTRA_FROM_GCM, true);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the type t, so notifications of the same type and target activity
		// share one PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras with the latest
		// notification's.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notification.t, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent nirqCancelled = new Intent(this, GCMNotificationClearReceiver.class);
		nirqCancelled.setAction(ACTION_NOTIFICATION_CLEARED);
		// The delete intent is broadcast to GCMNotificationClearReceiver when the user swipes the
		// notification away.
		PendingIntent pendingIntentCancelled = PendingIntent.getBroadcast(this, 0, nirqCancelled, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.EG)
				.setOngoing(false)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		builder.setContentIntent(pendingIntent);
		builder.setDeleteIntent(pendingIntentCancelled);
		// The notification is removed when tapped; type 4 switches this off below.
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		
		// Type 33 gets decline and accept buttons that broadcast intents built from match_id.
		// Request codes 1 and 0 keep the two PendingIntents distinct, and FLAG_CANCEL_CURRENT
		// replaces any older ones.
		if (notification.t == 33) {
			int declineRequestCode = 1;
			Intent declineIntent = DuelRemoteInviteHandler.createDeclineIntent(this, notification.match_id);
			PendingIntent actionIntent = PendingIntent.getBroadcast(this, declineRequestCode, declineIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.addAction(R.drawable.lF,
					getResources().getString(R.string.wT), actionIntent);
			
			int acceptRequestCode = 0;
			Intent acceptIntent = DuelRemoteInviteHandler.createAcceptIntent(this, notification.match_id);
			actionIntent = PendingIntent.getBroadcast(this, acceptRequestCode, acceptIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.addAction(R.drawable.lC,
					getResources().getString(R.string.wR), actionIntent);
		}
		// Types 42 and 43 with complete fields, and type 4, override the shared id so they do not
		// replace other notifications.
		int notificationId = NOTIFICATION_ID;
		if((notification.t == 43 || notification.t == 42)
				&& (notification.rid != null)
				&& (notification.st != null)
				&& (notification.et != null)) {
			PendingIntent noPendingIntent = null;
			PendingIntent yesPendingIntent = null;
			
			switch (notification.t) {
			case 43 :
			    notificationId =  11250605 ;
			    noPendingIntent = getRecoveryNoPendingIntent(notification) ;
			    yesPendingIntent = getRecoveryYesPendingIntent(notification) ; 
			    break;
		    case 42 :
			    notificationId =  13487562 ;
			    noPendingIntent = getRecoveryNoPendingIntent(notification) ;
			    yesPendingIntent = getRecoveryYesPendingIntent(notification) ; 
		    break;
		   
		}
			
			// If either recovery PendingIntent could not be built, nothing is posted at all.
			if(noPendingIntent == null || yesPendingIntent == null  ) {
				return ;
			}
			builder.addAction(R.drawable.lF,
					getResources().getString(R.string.bb), noPendingIntent);
			builder.addAction(R.drawable.lC,
					getResources().getString(R.string.aZ), yesPendingIntent);
			
		}
		
		// teammate request actions are handled by broadcast
		if ( notification.t == 4 ) {
			// Type 4 keeps its own id and stays visible after a tap. Decline is built from sid and
			// accept from ixid, and if either intent or PendingIntent is null, nothing is posted.
			notificationId = 9474192;
			builder.setAutoCancel(false);
			
			String userXid = notification.sid;
			Intent declineIntent = TeamMemberRequestNotificationHandler.createDeclineIntent(this, userXid);
			
			String imageXid = notification.ixid;
			Intent acceptIntent = TeamMemberRequestNotificationHandler.createAcceptIntent(this, imageXid);
			
			if ((declineIntent == null) || (acceptIntent == null)) {
				return;
			}
			
			int declineRequestCode = 9474234;
			PendingIntent actionIntent = PendingIntent.getBroadcast(this, declineRequestCode, declineIntent, 268435456);
			if (actionIntent == null) {
				return;
			}
			builder.addAction(R.drawable.lF,
					getResources().getString(R.string.JW), actionIntent);
			
			int acceptRequestCode = 9474219;
			actionIntent = PendingIntent.getBroadcast(this, acceptRequestCode, acceptIntent, 268435456);
			if (actionIntent == null) {
				return;
			}
			builder.addAction(R.drawable.lC,
					getResources().getString(R.string.JV), actionIntent);
		}

		// Posting under an id that is already shown replaces that notification instead of adding a
		// second one.
		Notification result = builder.getNotification();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId , result);

	}
	
	/**
	 * Each type uses its own request code, so its "no" PendingIntent stays separate from its "yes"
	 * one and from the other type's. Any type other than 42 or 43 returns null.
	 */
	private PendingIntent  getRecoveryNoPendingIntent(RemoteNotification notification){
		PendingIntent result = null;
		int requestCode;
		switch (notification.t) {
			case 43 :
			    requestCode = 11250603;
			    break;
		      case 42 :
			    requestCode = 13487565;
				    break;
		    default:
		    	JBLog.debug(LOG_TAG, "getRecoveryNoPI : unknown type" );
		    	return result;
		}
		
		result = PendingIntent.getBroadcast(this, requestCode ,
				RecoveryNotificationHandler.getNoIntent(this, notification.t, notification.rid), Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}
	
	/**
	 * The "yes" broadcast carries rid, st, et and tz so the handler can act on the recovery
	 * period.
	 */
	private PendingIntent  getRecoveryYesPendingIntent(RemoteNotification notification){
		PendingIntent result = null;
		int requestCode;
		switch (notification.t) {
		    case 43 :
			    requestCode = 12369084;
			    break;
		    case 42 :
			    requestCode = 14606046;
			    break;
		    default:
			    JBLog.debug(LOG_TAG, "getRecoveryYesPI : unknown type" );
			    return result;
		}
		result = PendingIntent.getBroadcast(this, requestCode ,
				RecoveryNotificationHandler.getYesIntent(this, notification.t, notification.rid, notification.st, notification.et, 
						notification.tz), Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}
}
