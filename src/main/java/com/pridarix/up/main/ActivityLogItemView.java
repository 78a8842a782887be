/*
 * Shows one entry of an activity log list: the constructor picks a layout from a numeric item
 * type, and bindItem later fills that layout's views from the item's data object. bindItem
 * switches on the same type code, finds the text and image views by id and casts getData() to the
 * class that type carries. It then formats the values directly or hands them to
 * updatePledgeNugget, bindAchievement, bindGoalProgress or describeWeightChange. A view must be
 * constructed with the type of the items it will be bound to, since every lookup runs against the
 * layout inflated at construction. Per-user settings and sync times are read from
 * User.getCurrent() on each bind; the view keeps no state of its own.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.ui.listviewitem.AbstractListViewItemView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.ScoreUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no instance fields, so every bind rebuilds the whole row from the item, the current user
 * and the static helpers.
 */
public class ActivityLogItemView extends AbstractListViewItemView {

	/**
	 * Tag passed to every JBLog.debug call in this class.
	 */
	private static final String logTag = "armstrong.main.ActivityLogItemView";

	/**
	 * Calls only the superclass constructor and inflates no layout of its own.
	 */
	public ActivityLogItemView(Context context)  
    {  
    	super(context); 
    }  
	
	/** 
     * Constructor.  When inflating views from XML, this is the constructor that is used 
     *  
     * @param context 
     * @param attrs 
     */  
    public ActivityLogItemView(Context context ,AttributeSet attrs)  
    {  
    	// Used for XML inflation; like the one-argument constructor, it inflates no type-specific
    	// layout.
    	super(context,attrs); 
    }  

    /** 
     * Constructor 
     *  
     * @param context 
     * @param type 
     *            : the item type, which selects the layout to be inflated 
     */  
    public ActivityLogItemView(Context context, int type)  
    {  
       // The layout chosen here decides which ids bindItem can later find, so the type given must
       // match the type of the items bound afterwards.
       super(context);   
        
       // inflate view according to type.
       switch(type){
       
	       // Types 8 and 9 share one layout, and bindItem's mood and note cases read the same
	       // three view ids.
	       case 8:
	       case 9:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.M, this);
	    	   break;
	       case 22:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.K, this);
	    	   break;
	       case 23:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.O, this);
	    	   break;
	       case 24:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.I, this);
	    	   break;
	       case 25:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.J, this);
	    	   break;
	       case 26:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.L, this);
	    	   break;
	       case 27:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.N, this);
	    	   break;
	       case 28:
	    	   WidgetUtil.inflateWithFont(getContext(), R.layout.P, this);
	    	   break;
	       // Every type without its own case, including 1, 2, 3, 4, 10, 13 and 14, uses the layout
	       // named H.
	       default:
		       WidgetUtil.inflateWithFont(getContext(), R.layout.H, this);
	       
       }
      
    }  
	
	/**
	 * Cases that carry data cast getData() to the class for their type code, so an item whose data
	 * has another class throws ClassCastException on that cast.
	 */
	public void bindItem(ListViewItem itemInfo) {
		
		// A null item leaves the row exactly as it was.
		if(itemInfo == null)
			return;
		
		// Items of any other ListViewItem class are ignored without logging.
		if(itemInfo instanceof ActivityLogListItem){
			
			// Setup to display value object
			switch (itemInfo.getType()) {

			// The food's own title goes into the QP view, while the QO view gets a fixed string
			// chosen by the food count.
			case 2: // food
				Food active_food = (Food)itemInfo.getData();

				if (active_food != null) {
					TextView food_time = (TextView) findViewById(R.id.QK);
					TextView food_title = (TextView) findViewById(R.id.QO);
					TextView food_intensity = (TextView) findViewById(R.id.QP);
					ImageView food_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);

					// The nugget view is hidden by every case that touches it except the
					// achievement case, which is the only one that makes it visible.
					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);

					// When the layout lacks any required view, the case stops here; the nugget has
					// already been hidden by then.
					if ((food_time == null) || (food_title == null)
							|| (food_sub_type == null) || (food_intensity == null))
						break;

			        // set time
					food_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					
					// set food title
					food_intensity.setText(active_food.title);

					// Any positive num_foods picks string C and icon aU; zero or a negative count
					// picks string D and icon aT.
					if (active_food.details.num_foods > 0){
						food_title.setText(getContext().getString(R.string.C));
						food_sub_type.setImageResource(R.drawable.aU);
					}else{
						food_title.setText(getContext().getString(R.string.D));
						food_sub_type.setImageResource(R.drawable.aT);
					}
					
				}

				break;

			case 1: // workout
				Workout active_workout = (Workout) itemInfo.getData();

				if (active_workout != null) {
					TextView workout_time = (TextView) findViewById(R.id.QK);
					TextView workout_title = (TextView) findViewById(R.id.QO);
					TextView workout_intensity = (TextView) findViewById(R.id.QP);
					ImageView workout_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);

					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);

					if ((workout_time == null) || (workout_title == null)
							|| (workout_sub_type == null) || (workout_intensity == null))
						break;

					// Set time of the workout
					workout_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					// set details of the workout
					if(active_workout.is_manual && active_workout.title.equals("Workout"))
					{
						// Only manual workouts whose title is exactly "Workout" take this branch;
						// the comparison is case-sensitive, and the row always uses icon bn.
						workout_title.setText(getContext().getString(R.string.aa, formatDuration(active_workout.details.time)));
						workout_sub_type.setImageResource(R.drawable.bn);
					}
					else{
						// Titles "Workout" and "Other" use string SR with the duration alone; any
						// other title is appended to the duration through string ac.
						if(active_workout.title.equals("Workout") || active_workout.title.equals("Other"))
							workout_title.setText(getContext().getString(R.string.SR, formatDuration(active_workout.details.time)));
						else
							workout_title.setText(getContext().getString(R.string.ac, formatDuration(active_workout.details.time), active_workout.title));

						// sub_type is compared with null, so it is a reference type unboxed for
						// getActivityIcon; without one the bn icon is used, which getActivityIcon
						// also returns for sub type 29.
						if (active_workout.sub_type != null) {
							int id = getActivityIcon(active_workout.sub_type);
							workout_sub_type.setImageResource(id);
						} else {
							workout_sub_type.setImageResource(R.drawable.bn);
						}
					}

					//show steps
					String active_string = getContext().getString(R.string.B, active_workout.details.steps);
					// The step count is shown for manual and automatic workouts alike.
					workout_intensity.setText(active_string);
				}
				break;

			case 3: // sleep
				SleepSession active_sleep = (SleepSession) itemInfo.getData();

				if (active_sleep != null) {
					TextView workout_time = (TextView) findViewById(R.id.QK);
					TextView workout_title = (TextView) findViewById(R.id.QO);
					TextView workout_intensity = (TextView) findViewById(R.id.QP);
					ImageView workout_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);

					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);

					if ((workout_time == null) || (workout_title == null)
							|| (workout_sub_type == null) || (workout_intensity == null))
						break;

					// Set time of the sleep
					workout_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					
					// Progress is bound only when the current user has a sleep goal; otherwise the
					// title and intensity views keep their earlier text.
					User user = User.getCurrent();
					if (user != null && user.up_goals != null
							&& user.up_goals.sleep != null){
							// The goal value comes from this session's own goals.total, with
							// ScoreUtils supplying its default, not from the user's goal object
							// checked above.
							int goalValueInSec = ScoreUtils.SleepGoal.sleepDurationGoalOrDefault(active_sleep.goals.total);					
							// bindGoalProgress divides this value by the goal, so both must be in
							// the same unit; the goal variable is named as seconds.
							int sleepValue = active_sleep.totalSleep();
							bindGoalProgress(itemInfo.getType(), active_sleep.title, workout_title, workout_intensity,
									workout_sub_type, goalValueInSec, sleepValue);
					}
					
				}
				break;
			case 4: // move
				Workout active_move = (Workout) itemInfo.getData();

				if (active_move != null) {
					TextView move_time = (TextView) findViewById(R.id.QK);
					TextView move_title = (TextView) findViewById(R.id.QO);
					TextView move_intensity = (TextView) findViewById(R.id.QP);
					ImageView move_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);

					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);					
					
					if ((move_time == null) || (move_title == null)
							|| (move_sub_type == null) || (move_intensity == null))
						break;

					// Set time of the move
					move_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					User user = User.getCurrent();
					if (user != null && user.up_goals != null
							&&user.up_goals.move != null ){
							// Same pattern as sleep: the move's goals.steps goal with a ScoreUtils
							// default, compared against details.steps.
							int goalValue = ScoreUtils.MoveGoal.stepsGoalOrDefault(active_move.goals.steps);
							int actualValue = active_move.details.steps;
							bindGoalProgress(itemInfo.getType(), active_move.title, move_title, move_intensity, move_sub_type, goalValue, actualValue);
					}
					
				}
				break;
			case 13: // achievement
				Achievement achievement = (Achievement) itemInfo.getData();

				if (achievement != null) {
					TextView achievement_time = (TextView) findViewById(R.id.QK);
					TextView achievement_title = (TextView) findViewById(R.id.QO);
					TextView achievemnet_intensity = (TextView) findViewById(R.id.QP);
					ImageView achievement_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);
					// Unlike the other cases, this one needs the nugget view too, because it
					// writes the achievement count there.
					if ((achievement_time == null) || (achievement_title == null)
							|| (achievement_sub_type == null) || (achievemnet_intensity == null)
							|| (pledgeNugget == null))
						break;

					// Set time of the achievement
					achievement_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					
					// The count string is shown in the nugget and also passed to bindAchievement,
					// which parses it back to an int and reformats it with locale grouping.
					String sub_type = String.valueOf(achievement.count );
					pledgeNugget.setText(getContext().getString(R.string.Z, sub_type));
					pledgeNugget.setVisibility(View.VISIBLE);

					// This achievement sub type selects the branch in bindAchievement; unknown
					// values leave the title, intensity and icon untouched.
					int sub_type1 = achievement.sub_type;
					String header = achievement.header;
					String title = achievement.title;
					int dailyAverage = achievement.daily_average;
					int an_milestone_days = achievement.details.milestone_days;
					JBLog.debug(logTag, "milestone days ="+an_milestone_days);

					bindAchievement(
							sub_type,
							sub_type1, header, achievement_title,
							achievemnet_intensity, achievement_sub_type, title, an_milestone_days, dailyAverage);

				}
				break;
			case 8: // mood
				Mood mood = (Mood) itemInfo.getData();

				if (mood != null) {
					TextView mood_time = (TextView) findViewById(R.id.QK);
					TextView mood_title = (TextView) findViewById(R.id.QO);
					ImageView mood_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);
					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);
					
					if ((mood_time == null) || (mood_title == null)
							|| (mood_sub_type == null))
						break;

					// Set time of the mood
					mood_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					
					String a_title = mood.title;
					mood_title.setText(a_title);

					// getMoodIcon falls back to the note icon bd for mood values it does not map.
					int id = getMoodIcon(mood.sub_type); 
					mood_sub_type.setImageResource(id);

				}
				break;
			case 9: // note
				{
					// The note case never reads getData(); every note row shows the same string cM
					// and icon bd.
					TextView workout_time = (TextView) findViewById(R.id.QK);
					TextView workout_title = (TextView) findViewById(R.id.QO);
					ImageView workout_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);
					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);
					
					if ((workout_time == null) || (workout_title == null)
							|| (workout_sub_type == null))
						break;

					// Set time of the note
					workout_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					// set details of the note
					workout_title.setText(R.string.cM);
					workout_sub_type.setImageResource(R.drawable.bd);				
				}
				break;
				
				
			case 14: // pledge
				JBLog.debug(logTag, "ACTIVITY_TYPE_PLEDGE");
				Pledge pledge = (Pledge) itemInfo.getData();

				if (pledge != null) {
					TextView report_time = (TextView) findViewById(R.id.QK);
					TextView report_title = (TextView) findViewById(R.id.QO);
					TextView report_intensity = (TextView) findViewById(R.id.QP);
					ImageView report_sub_type = (ImageView) findViewById(R.id.qF);
					TextView pledgeNugget = (TextView) findViewById(R.id.NA);
					if (pledgeNugget != null)
						pledgeNugget.setVisibility(View.GONE);
					
					
					if ((report_time == null) || (report_title == null)
							|| (report_sub_type == null) 
							|| (report_intensity == null))
						break;

					//  time is the time of this nugget generated
					report_time.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));

					// Rewrites the title, intensity and icon views from the pledge's category and
					// status.
					updatePledgeNugget(pledge, report_title, report_intensity, report_sub_type);
				}
				break;
			case 25:
				// This case uses its own view id Qh instead of the shared QK time view.
				TextView report_time = (TextView) findViewById(R.id.Qh);

				if (report_time != null) {
					String str_active = getContext().getString(R.string.W);
					
					// daysSinceJoined is -1 when unknown
					int value = daysSinceJoined();
					// Zero counts as known, so a user created less than a day ago gets string V
					// with 0 rather than the fallback W.
					if(value > -1){
						str_active = getContext().getString(R.string.V, value);
					}
					
					report_time.setText(str_active);
				}
				break;

			case 26:
				TextView time = (TextView) findViewById(R.id.OR);
				// Uses the item's secondary time, not the primary one used by the other rows.
				CharSequence start_Time = formatTime(((ActivityLogListItem) itemInfo).getSecondaryTime());
				time.setText(getContext().getString(R.string.G, start_Time));

				break;

			case 27: // sleep recovery
				SleepRecovery sleep_recovery = (SleepRecovery) itemInfo.getData();

				if (sleep_recovery != null) {
					TextView sleeptime = (TextView) findViewById(R.id.Pr);
					TextView recoveryTitle = (TextView) findViewById(R.id.Rh);

					if ((sleeptime == null) || (recoveryTitle == null))
						break;
					// The range is shown only when both times are positive; a zero or negative
					// value on either end hides the time view and switches the title to lU.
					if ((sleep_recovery.start_time > 0)
							&& sleep_recovery.end_time > 0) {
						CharSequence start = formatTime((sleep_recovery.start_time));
						CharSequence end = formatTime(( sleep_recovery.end_time));

						recoveryTitle.setText(R.string.lT);
						sleeptime.setVisibility(View.VISIBLE);
						// Joins the two formatted times, e.g. "10:15 PM - 6:40 AM" under a 12-hour
						// device setting.
						sleeptime.setText(start + " - " + end);
					} else {
						sleeptime.setVisibility(View.GONE);
						recoveryTitle.setText(R.string.lU);
					}

				}
				break;

			case 22: // date summary
				TextView summary_time = (TextView) findViewById(R.id.OQ);

				User user = User.getCurrent();
				// The summary's end time prefers the user's up_last_sync and falls back to
				// UserEventsSync.getLastSyncTime() when there is no user or that field is null.
				Long date = ((user == null) || (user.up_last_sync == null)) ?UserEventsSync.getLastSyncTime() : user.up_last_sync;
				
				// The casts require formatTime and formatDate to return String instances;
				// formatDate returns the String produced by SimpleDateFormat.format.
				String end = (String)formatTime(date);
				String begin = (String)formatDate(0);
				String dataSumary = getContext()
						.getString(R.string.F, begin, end);
				
				if (summary_time != null)
					summary_time.setText(dataSumary);
				break;
				
			// These types only need the layout inflated in the constructor, so nothing is bound.
			case 23:
			case 24:
			case 28:
				break;
				
				
			case 10: // body event
				TextView subTitle = (TextView) findViewById(R.id.QO);
				TextView bodyEvent =  (TextView) findViewById(R.id.QP);				
				TextView bodyPledgeNugget = (TextView) findViewById(R.id.NA);				
				TextView bodyTime = (TextView) findViewById(R.id.QK);
				ImageView bodyImage = (ImageView) findViewById(R.id.qF);
			
				BodyEvent body = (BodyEvent)itemInfo.getData();
				
				if (body!=null) {
					// The weight change text is computed and set before the view guard below, so
					// the QP view is updated even when the time, title or image view is missing.
					String desc = describeWeightChange(body.weight, body.time_created);
					// INVISIBLE rather than GONE keeps the line's space in the layout when there
					// is no comparison text.
					if (desc == null) {	
						bodyEvent.setVisibility(View.INVISIBLE);
					} else {
						bodyEvent.setVisibility(View.VISIBLE);
						bodyEvent.setText(desc);
					}
					if (bodyPledgeNugget != null)
						bodyPledgeNugget.setVisibility(View.GONE);
					
					if ((bodyTime == null) 
							|| (subTitle == null)
							|| (bodyImage == null))
						break;
					
					
					bodyTime.setText(formatTime(((ActivityLogListItem) itemInfo).getPrimaryTime()));
					User currentUser = User.getCurrent();
					
					// Only metric == 1 shows the stored weight directly; any other setting, or no
					// user, shows it converted with Common.kgToPounds.
					if (currentUser != null && currentUser.basic_info().metric == 1) {
						// "%.1f" follows the default locale, e.g. 72.46 becomes "72.5", or "72,5"
						// where a comma is the decimal separator.
						subTitle.setText(getResources().getString(R.string.EZ, String.format("%.1f", body.weight)));
					} else {	
						subTitle.setText(getResources().getString(R.string.Fa, String.format("%.1f", Common.kgToPounds(body.weight))));
					} 
					bodyImage.setImageResource(R.drawable.bx);
				}
				break;
				
			default:
				JBLog.debug(logTag, "UnSupported Type");;
			}
			
		}

		
	}
	
	/**
	 * The title starts as string ld and is replaced with if__2 only for completed statuses; a
	 * category or status matching no branch leaves the subtitle and image as they were.
	 */
	private void updatePledgeNugget(Pledge pledge, TextView title, TextView subTitle, ImageView image)
	{
		JBLog.debug(logTag, "updatePledgeNugget()");
		
		// title is the header of the nugget
		String category = pledge.category;
		String status = pledge.status;
		
		title.setText(R.string.ld);

		Resources res = getResources();
		// MOVE/WORKOUT
		if (category.equals("move") || category.equals("workout")) {

			// goal and remaining are formatted with locale grouping, e.g. goal 10000 and value
			// 2500 give "10,000" and "7,500".
			NumberFormat defaultNumberFmt = NumberFormat.getInstance();
			String goal = defaultNumberFmt.format(Integer.valueOf(pledge.goal));			
			String remaining = defaultNumberFmt.format(Integer.valueOf((pledge.goal - pledge.value)));


			// If there is progress show remaining else show goal in action string
			if (status.equals("new") || status.equals("in_progress")) { 
				String action_text = null;
				// With progress, the plural quantity is the remaining amount, or 1 when at most
				// one remains (including zero or negative), while the text argument is the grouped
				// string; e.g. 7500 left picks the quantity 7500 form with "7,500".
				int remaining_value = pledge.goal - pledge.value;

				if(pledge.value > 0){
					if(remaining_value > 1 ){
						action_text = res.getQuantityString(R.plurals.b, remaining_value, remaining);
					}else{
						action_text = res.getQuantityString(R.plurals.b, 1, remaining);
					}
				}else{
					// Without progress, both the quantity and the argument are the raw goal
					// integer, so this text is not grouped, unlike the remaining count above.
					if(pledge.goal > 1 ){
						action_text = res.getQuantityString(R.plurals.b, pledge.goal, pledge.goal);
					}else{
						action_text = res.getQuantityString(R.plurals.b, 1, pledge.goal);
					}
				}
				
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				image.setImageResource(R.drawable.bt);
			}else if(status.equals("completed_active") || status.equals("completed_expired")) {
				String action_text = null;

				// Quantity is the goal, or 1 when the goal is at most 1; the text argument is the
				// grouped goal string.
				if(pledge.goal > 1 ){
					action_text = res.getQuantityString(R.plurals.c, pledge.goal, goal);
				}else{
					action_text = res.getQuantityString(R.plurals.c, 1, goal);
				}
				
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				title.setText(R.string.if__2);
				image.setImageResource(R.drawable.bs);

			} else if (status.equals("incomplete_expired")) {

				String action_text = null;
				
				// The quantity is only ever 2 or 1 here, not the actual count; the displayed
				// number is the grouped remaining string.
				if((pledge.goal - pledge.value )> 1){
					action_text = res.getQuantityString(R.plurals.a, 2, remaining);
				}else{
					action_text = res.getQuantityString(R.plurals.a, 1, remaining);
				}
						
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				image.setImageResource(R.drawable.br);
			} else if (status.equals("incomplete_pending_data")) {
				subTitle.setText(R.string.iu);
				image.setImageResource(R.drawable.bt);
			}			
			

			
		// EAT/FOOD
		} else if (category.equals("eat") || category.equals("meal") ) {

			// If there is progress show remaining else show goal in action string
			if (status.equals("new") || status.equals("in_progress")) { 
				String action_text = null;
				// Eat and meal pledges follow the move branch's shape but pass raw integers, not
				// grouped strings, and use separate plurals: g with progress, e without.
				int remaining_value = pledge.goal - pledge.value;

				if(pledge.value > 0){
					if(remaining_value > 1 ){
						action_text = res.getQuantityString(R.plurals.g, remaining_value, remaining_value);
					}else{
						action_text = res.getQuantityString(R.plurals.g, 1, remaining_value);
					}
				}else{
					if(pledge.goal > 1 ){
						action_text = res.getQuantityString(R.plurals.e, pledge.goal, pledge.goal);
					}else{
						action_text = res.getQuantityString(R.plurals.e, 1, pledge.goal);
					}
				}
				
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				image.setImageResource(R.drawable.bq);
			}else if(status.equals("completed_active") || status.equals("completed_expired")) {
				String action_text = null;

				if(pledge.goal > 1 ){
					action_text = res.getQuantityString(R.plurals.d, pledge.goal, pledge.goal);
				}else{
					action_text = res.getQuantityString(R.plurals.d, 1, pledge.goal);
				}
				
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				title.setText(R.string.if__2);
				image.setImageResource(R.drawable.bp);

			} else if (status.equals("incomplete_expired") || status.equals("incomplete_pending_data")) {

				// Unlike move and workout, this branch also handles incomplete_pending_data,
				// giving it the expired text and icon.
				String action_text = null;
				int remaining_value = pledge.goal - pledge.value;
				if(remaining_value > 1 ){
					action_text = res.getQuantityString(R.plurals.f, remaining_value, remaining_value);
				}else{
					action_text = res.getQuantityString(R.plurals.f, 1, remaining_value);
				}
				
				JBLog.debug(logTag, "subTitle ="+action_text);
				subTitle.setText(action_text);
				image.setImageResource(R.drawable.bo);
			}			
			
		// SLEEP
		} else if (category.equals("sleep")) {
			if (status.equals("new") || status.equals("in_progress")) { 
				
				String goalTime = formatSleepGoalTime(pledge, getContext());
				
				
				if(pledge.value > 0)
				{
					subTitle.setText(res.getString(R.string.Q, goalTime));
				}
				else 
				{
					subTitle.setText(res.getString(R.string.O, goalTime));
				}
				image.setImageResource(R.drawable.bw);
				
				
			}else if(status.equals("completed_active") || status.equals("completed_expired")) {
				// Completed sleep pledges show the goal time with string R and switch the title to
				// if__2.
				String goalTime = formatSleepGoalTime(pledge, getContext());
				subTitle.setText(res.getString(R.string.R, goalTime));
				title.setText(R.string.if__2);
				image.setImageResource(R.drawable.bv);
				
			}else if (status.equals("incomplete_expired")) {
				
				subTitle.setText(R.string.P);
				image.setImageResource(R.drawable.bu);
				
			}else if (status.equals("incomplete_pending_data")) {
				subTitle.setText(R.string.it);
				image.setImageResource(R.drawable.bw);
			}			
			
		}
		
	}
		
	/**
	 * Cases 1 and 2 put the formatted count in the title through string L; case 1 shows the daily
	 * average as a grouped number and case 2 as a duration in seconds.
	 */
	private void bindAchievement(String sub_type, int a_type, String header, TextView title,
			TextView intensity, ImageView image, String a_title, int milestone, int dailyAverage) {

		// Any null text argument skips binding entirely, leaving the views as they were.
		if((sub_type == null) || (header == null) || (a_title == null))
			return;
		Context context = getContext();
		
		// achievement values need to be integer format
	
		NumberFormat defaultNumberFmt = NumberFormat.getInstance();
		// Integer.valueOf needs a decimal integer string, which bindItem gets from
		// String.valueOf(count); e.g. 1500 becomes "1,500" in an English locale.
		sub_type = defaultNumberFmt.format(Integer.valueOf(sub_type));
		String str_dailyAverage = defaultNumberFmt.format(dailyAverage);
		switch (a_type) {
		case 1:
			
			String str_highest = context.getString(R.string.L, sub_type);

			title.setText(str_highest);
			intensity.setText(context.getString(R.string.c, str_dailyAverage));
			image.setImageResource(R.drawable.bg);
			
			break;
			
		case 2:
			
			title.setText(getContext().getString(R.string.L,
					sub_type));
			intensity.setText(getContext().getString(R.string.b, formatDuration(dailyAverage)));
			image.setImageResource(R.drawable.bl);
			
			break;
		case 102:
			
			// Cases 101 and 102 hide the nugget that bindItem has just made visible, so only the
			// other sub types keep the count shown there.
			TextView streakNugget = (TextView) findViewById(R.id.NA);
			if (streakNugget != null)
				streakNugget.setVisibility(View.GONE);

			title.setText(context.getString(R.string.Y, sub_type));
			// A positive milestone is shown through string E; zero or less clears the intensity
			// text instead of leaving stale text.
			if( milestone > 0){								
				
				intensity
				.setText(context
						.getString(
								R.string.E,
								milestone));
			}
			else{
				intensity.setText("");	
			}			
			
			image.setImageResource(R.drawable.bk);
			
			break;

		case 101:
			

			title.setText(context.getString(R.string.H, sub_type));
			TextView pledgeNugget = (TextView) findViewById(R.id.NA);
			if (pledgeNugget != null)
				pledgeNugget.setVisibility(View.GONE);
			
			if( milestone > 0){								
				
				intensity
				.setText(context
						.getString(
								R.string.E,
								milestone));
			}
			else{
				intensity.setText("");	
			}		
			
			image.setImageResource(R.drawable.bf);
			
			break;
		default:
			break;
		}

	}
	

	
	/**
	 * Integer percentage decides the layout: below 100 the percent goes in the intensity view,
	 * otherwise in the title. Only goal types 3 and 4 set the icon and the second text.
	 */
	private void bindGoalProgress(int goalType, String subTitle, TextView title, TextView intensity, ImageView image,
			int goalValue, int actualValue) {
		
			
		// Integer division, e.g. 2500 of 10000 steps gives 25, and 12000 gives 120 in the else
		// branch.
		if ((actualValue * 100 / goalValue) < 100) {
			int percentage = actualValue * 100 / goalValue;
			// Any nonzero progress shows at least 1%, e.g. 50 of 10000 steps truncates to 0 and is
			// raised to 1.
			if(percentage ==0 && actualValue > 0)
				percentage = 1;
			
			intensity.setText(getContext().getString(R.string.N, percentage));
			if (goalType == 4) {
				NumberFormat defaultNumberFmt = NumberFormat.getInstance();
				String finishedSteps = defaultNumberFmt.format(actualValue);
				title.setText(getContext().getString(R.string.g,
						finishedSteps));
				image.setImageResource(R.drawable.bm);
			} else if (goalType == 3) {
				title.setText(getContext()
						.getString(R.string.X, subTitle));
				image.setImageResource(R.drawable.bi);
			}
		} else {
			// At or past the goal the title shows the full percentage, which can exceed 100.
			title.setText(getContext().getString(R.string.M,
					actualValue * 100 / goalValue));
			if (goalType == 4) {
				intensity.setText(getContext().getString(R.string.I, subTitle));
				image.setImageResource(R.drawable.be);
			} else if (goalType == 3) {
				intensity.setText(getContext().getString(R.string.X,
						subTitle));
				image.setImageResource(R.drawable.bj);
			}
		}

	}
		
	
	/**
	 * Returns text for a gain, a loss or the number of days unchanged, compared with the weights
	 * BodyEvent.getBodyWeights returns for this timestamp; null means no comparison is shown.
	 */
	private String describeWeightChange(float weight, long timestamp) {
        BodyEvent[] events = BodyEvent.getBodyWeights(timestamp);
        
        // Fewer than two stored weights gives no comparison.
        if (events == null || events.length <= 1) {
            return null;
        }
        
        int num = events.length;
        long newestTime = 0;
        boolean first = true;
        
        // Walks from the last entry backwards. The first entry that differs from the given weight
        // returns a gain or loss; once an equal entry has been passed, the next differing entry
        // ends the walk.
        for (int i = num-1; i >= 0; i--) {
            float delta = weight - events[i].weight;
            
            // Gaining weight
            if (delta > 0) {  
                // A gain is reported only when it comes from the very first entry checked; e.g.
                // weight 72 against a last entry of 70.5 reports 1.5 of difference, in kilograms
                // or converted.
                if (first) {
                    first = false;
                    float gained = delta;
                    // The amount is converted to pounds when there is no user or metric is 0, and
                    // the unit string is gr only for metric 1.
                    if (User.getCurrent() == null || User.getCurrent().basic_info().metric == 0) {
                        gained = Common.kgToPounds(gained);
                    }
                    // Rounds to two decimals and strips trailing zeros, e.g. 3.307 becomes "3.31"
                    // and 1.50 becomes "1.5".
                    String numDaysStr = String.valueOf(toBigDecimal(gained, 2));
                    return getResources().getString(R.string.sq, numDaysStr,
                            (User.getCurrent() != null && User.getCurrent().basic_info().metric == 1) ? getResources().getString(R.string.gr)
                                    : getResources().getString(R.string.gq));
                    
                } else {
                    break;
                }
            }
            
            // Losing weight
            if (delta < 0) {
                // A loss has a negative delta; it is converted first and then made positive for
                // display.
                if (first) {
                    first = false;
                    float lost = delta;
                    if (User.getCurrent() == null || User.getCurrent().basic_info().metric == 0) {
                        lost = Common.kgToPounds(lost);
                    }
                    String numDaysStr = String.valueOf(toBigDecimal(Math.abs(lost), 2));
                    return getResources().getString(R.string.sr, numDaysStr,
                            (User.getCurrent() != null && User.getCurrent().basic_info().metric == 1) ? getResources().getString(R.string.gr)
                                    : getResources().getString(R.string.gq));
                } else {
                    break;
                }
            }
            
            // Reached only when this entry equals the given weight, so newestTime ends as the time
            // of the earliest entry in the trailing run of equal weights.
            first = false;
            newestTime = events[i].time_created;
        }
        
        // Same as last time
        int numDays = Math.round((int) ((timestamp - newestTime) / 86400000L));
        // Reached only after at least one equal entry, so newestTime is a real entry time; the
        // millisecond gap is truncated to whole days, e.g. 1.9 days gives 1.
        return getResources().getString(R.string.sp, numDays);
    }
	/**
     * Converts a float value to a BigDecimal with a specified number of
     * decimal places. Trailing zeros are stripped off, and the rounding mode
     * used for the conversion is ROUND_HALF_UP.
     *
     * @param value The float value to convert.
     * @param decimalDigits The number of decimal places to keep.
     * @return A BigDecimal representing the specified float value.
     */
    public static BigDecimal toBigDecimal(float value, int decimalDigits) {
        // Going through Float.toString uses the float's shortest decimal form, e.g. 0.1f stays 0.1
        // instead of the long binary expansion new BigDecimal(float) would produce; 2.345 then
        // rounds to 2.35.
        return new BigDecimal(Float.toString(value))
                .setScale(decimalDigits, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }
	/**
	 * format long time to CharSequence 
	 * @param time
	 * @return
	 */
	private CharSequence formatTime(Long time)
	{
		// getTimeFormat follows the device's 12- or 24-hour setting, so the same time can show as
		// "6:40 PM" or "18:40".
		java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(getContext());		
		return TimeZoneUtils.formatForTimezone(time, tf, null);
		
	}
	
	/**
	 * format date as month day
	 */
	
	private CharSequence formatDate(int dayOfToday) {
		// dayOfToday is an offset from now in days; bindItem passes 0 for today.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, dayOfToday);
		
		// The pattern uses the default locale for month names, e.g. "Mar 05".
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
		
		return sdf.format(calendar.getTime());
	}
	
	
    /** Gets a string representation of a duration given in seconds */
    protected Spanned formatDuration(long value) {
    	// e.g. 5400 seconds gives 1 hour and 30 minutes through string cf, and 1800 gives 30
    	// minutes alone through cg; seconds are dropped and negative minutes are clamped to 0.
    	int hoursPart = (int)(value/3600);
    	int minutesPart = (int)(Math.max((value - (hoursPart * 3600)) / 60, 0));
    	
    	if (hoursPart > 0) {
    		// Html.fromHtml lets the duration strings carry markup, which is why a Spanned is
    		// returned.
    		return Html.fromHtml(getContext().getString(R.string.cf, hoursPart, minutesPart));
    	} else {
    		return Html.fromHtml(getContext().getString(R.string.cg, minutesPart));
    	}    	
    }
    /**
     * Returns -1 when there is no current user or no creation time; bindItem's case 25 relies on
     * that value to use its fallback text.
     */
    private int daysSinceJoined() {
		int result = -1;
		
		if (User.getCurrent() != null) {
			Long created = User.getCurrent().time_created;
			if(created != null){
				// time_created is subtracted from the current time in seconds, and the result is
				// truncated to whole days, e.g. 200000 seconds gives 2.
				result = (int) ((System.currentTimeMillis()/1000 - created) / 86400L); 
			}
		}
		return result;
	}
    /**
     * Mood value 2 and any unlisted value keep the default bd icon, the same one note rows use.
     */
    private int getMoodIcon(int value)
    {
    	int result = R.drawable.bd;
    	switch(value){
    	
    	case 1:
			result = R.drawable.aW;
    		break;	
    	case 3:
			result = R.drawable.aZ;
    		break;	
    	case 4:
			result = R.drawable.bc;
    		break;	
    	case 5:
			result = R.drawable.aY;
    		break;	
    	case 6:
			result = R.drawable.ba;
    		break;	
    	case 7:
			result = R.drawable.aX;
    		break;	
    	case 8:
			result = R.drawable.bb;
    		break;	
    		
    	default:
    			break;	
    	
    	
    	}
    	
    	return result;
    	
    }
    
    // Get the resource id of the icon for a workout sub type
    public static int getActivityIcon(int subType) {
		// Static, so it works without a view; unlisted sub types keep the bH icon.
		int resId = R.drawable.bH;
		switch (subType) {
		case 1:
			resId = R.drawable.bN;
			break;
		case 3:
			resId = R.drawable.bO;
			break;
		case 4:
			resId = R.drawable.bB;
			break;
		case 6:
			resId = R.drawable.bP;
			break;
		case 7:
			resId = R.drawable.bG;
			break;
		case 11:
			resId = R.drawable.bQ;
			break;
		case 13:
			resId = R.drawable.bL;
			break;
		case 14:
			resId = R.drawable.bz;
			break;
		case 15:
			resId = R.drawable.bD;
			break;
		case 18:
			resId = R.drawable.bM;
			break;
		case 19:
			resId = R.drawable.by;
			break;
		case 21:
			resId = R.drawable.bJ;
			break;
		case 22:
			resId = R.drawable.bI;
			break;
		case 23:
			resId = R.drawable.bC;
			break;
		case 24:
			resId = R.drawable.bF;
			break;
		case 26:
			resId = R.drawable.bK;
			break;
		case 27:
			resId = R.drawable.bA;
			break;
		case 28:
			resId = R.drawable.bE;
			break;
		case 29:
			resId = R.drawable.bn;
			break;
		default:
			break;
		}
		return resId;
	}

	
	/**
	 * Turns a sleep goal in seconds into a clock time by adding it to the start of today, e.g.
	 * 27000 seconds becomes 7 hours 30 minutes and shows as "7:30 AM".
	 */
	private String formatSleepGoalTime(Pledge pledge, Context context)
	{
		JBLog.debug(logTag, "sleep goal:%d, sleep value:%d", pledge.goal, pledge.value);
		
		
		// The remainder after whole hours becomes whole minutes, and any leftover seconds are
		// dropped.
		int minutesInSleepGoal = pledge.goal % (3600);
		int minutes = minutesInSleepGoal/60;
		int hours = (pledge.goal - minutesInSleepGoal) / 3600;
		
		Calendar calendar = Calendar.getInstance();
		// Hours and minutes are added to midnight through Calendar, so a goal of 24 hours or more
		// moves to the next day but only the time of day is shown.
		calendar.setTimeInMillis(Utils.getStartOfDayDaysAgo(0));		
		calendar.add(Calendar.HOUR_OF_DAY, hours);		
		calendar.add(Calendar.MINUTE, minutes);
		Long millis = calendar.getTimeInMillis();
		
		JBLog.debug(logTag, "millis ="+millis+ "hour =" + hours + " minute ="+minutes);
		// Uses the device's 12- or 24-hour setting, like formatTime.
		return android.text.format.DateFormat.getTimeFormat(context).format(new Date(millis));
	}
	
    

}
