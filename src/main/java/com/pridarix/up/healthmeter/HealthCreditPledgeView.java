/*
 * A LinearLayout that shows a water pledge's progress toward its goal and logs a glass of water
 * when its action button is tapped. load must be called after construction. It reads Features,
 * lets setupViews wire the droplet or the donut layout, and requests the active pledges, and the
 * chosen one is drawn by updatePledgeView. A tap logs a water meal locally and sends it. On
 * success the pledge is refetched by xid and redrawn, which re-enables the button. The close
 * button fades the pledge container out. pledge, pledgeValue, features and the wired views are
 * shared by these asynchronous callbacks, which post UI changes through handler.
 */
package com.pridarix.up.healthmeter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.JBDonutChartView;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;

public class HealthCreditPledgeView extends LinearLayout
{
	private static final String LOG_TAG = HealthCreditPledgeView.class.getSimpleName();

	private Pledge pledge;
	private RelativeLayout pledgeContainer;
	private ImageView completedIcon;
	private RelativeLayout dropletContainer;
	private ImageView actionButton;
	private JBDonutChartView donutChart;
	private TextView detailText;
	private TextView dropletText;
	/**
	 * -1 means no pledge value is held. updatePledgeView sets it to the shown pledge's value and
	 * resets it to -1 when the goal is met. While it is 0 or more, fetchActivePledges also accepts
	 * pledges that are not in progress.
	 */
	private int pledgeValue = -1;
	private Features features;
	/**
	 * Created in initView, so it posts to the thread that built the view.
	 */
	private Handler handler;

	public static final String TAG = "HealthCreditPledgeView";

	/**
	 * The two action-button ids match the two layout variants wired in setupViews.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.uT:
			case R.id.uS:
				logWater();
				// Disabled and dimmed so repeated taps log only one drink. updatePledgeView
				// re-enables it after the refetch, logWater when the request fails.
				actionButton.setEnabled(false);
				actionButton.setAlpha(0.5f);
				break;
			case R.id.Fk:
				hidePledge();
				break;
			}
		}
	};

	public HealthCreditPledgeView(Context context)
	{
		super(context);
		initView();
	}

	public HealthCreditPledgeView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initView();
	}

	private void initView()
	{
		WidgetUtil.inflateWithFont(getContext(), R.layout.cU, this);

		pledgeContainer = (RelativeLayout) findViewById(R.id.Fs);
		pledgeContainer.setOnClickListener(clickListener);

		completedIcon = (ImageView) findViewById(R.id.FC);

		WidgetUtil.applyCustomFont(findViewById(R.id.RL));
		ImageView closeButton = (ImageView) findViewById(R.id.Fk);
		closeButton.setOnClickListener(clickListener);
		handler = new Handler();
	}

	private void hidePledge()
	{
		// Returning early when the container is already invisible keeps the dismiss event from
		// being logged twice.
		if (pledgeContainer == null || pledgeContainer.getVisibility() == View.INVISIBLE)
		{
			return;
		}

		Animation animation = AnimationUtils.loadTertiaryAnimation(getContext());
		animation.setDuration(500);
		animation.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation)
			{
				SystemEvent.scWaterPledgeDismissEvent(getFeatureKey(features), pledge.goal, pledge.value);
				// The container is made invisible only when the animation ends, so the fade is
				// seen; the event records the goal and value at that moment.
				pledgeContainer.setVisibility(INVISIBLE);
			}
		});
		pledgeContainer.startAnimation(animation);
	}

	private void showPledge()
	{
		if (pledgeContainer == null || pledgeContainer.getVisibility() == View.VISIBLE)
		{
			return;
		}

		Animation animation = AnimationUtils.loadQuaternaryAnimation(getContext());
		animation.setDuration(500);
		animation.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationStart(Animation animation)
			{
				SystemEvent.scWaterPledgeDisplayEvent(getFeatureKey(features), pledge.goal, pledge.value);
				// VISIBLE is set at the start so the entry animation is seen. The guard above
				// means repeated updates animate the container only once.
				pledgeContainer.setVisibility(VISIBLE);
			}
		});
		pledgeContainer.startAnimation(animation);
	}

	private void logWater()
	{
		Food meal = new Food();
		// Creation time is in epoch seconds, and the date below is derived from it.
		meal.time_created = System.currentTimeMillis() / 1000;
		Location loc = LocationUtils.getLastLocation();

		// When no last location is known, latitude and longitude are left unset.
		if (loc != null)
		{
			meal.place_lat = loc.getLatitude();
			meal.place_lon = loc.getLongitude();
		}
		meal.sub_type = 1;
		meal.shared = User.getCurrent().share_eat;
		meal.name = "Water";
		meal.title = "Water";
		meal.note = "Water";
		meal.setItems(new UpArrayList<FoodItem>());
		UpArrayList<FoodItem> items = meal.getItems();
		FoodItem item = new FoodItem();
		item.food_categories = new String[] { "Water" };
		item.name = "Water";
		item.sub_type = 1;
		items.addItem(item);

		Calendar cal = Calendar.getInstance();
		meal.details.tz = cal.getTimeZone().getID();
		meal.setLocalXid();

		meal.date = UserEventsSync.getDateForTime(meal.time_created);

		meal.type = "meal";
		// The meal is stored and scored locally before the request. Only a non-null server result
		// triggers a pledge refresh; otherwise the button is re-enabled.
		meal.createNewMeal();
		Score.updateScoreForMeal(meal, false);

		new MealRequest.NewMeal(getContext(), meal.id, new ArmstrongTask.OnTaskResultListener<Food>() {
			@Override
			public void onResult(Food obj, ArmstrongTask<Food> task)
			{
				if (obj != null)
				{
					fetchPledge();
				}
				else
				{
					// Posted through handler so the button is re-enabled on the view's thread,
					// undoing the disable done by the click.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							actionButton.setEnabled(true);
							actionButton.setAlpha(1f);
						}
					});
				}
			}
		}).enqueue();
	}

	private void fetchPledge()
	{
		// Reads the xid of the current pledge, so a pledge must already have been shown.
		final String xid = pledge.xid;
		new PledgeRequest.GetPledgeRequest(getContext(), xid, new TaskHandler<Pledge>(getContext()) {
			@Override
			public void handleResult(final Pledge pledge, ArmstrongTask<Pledge> task)
			{
				// The result is used only when handleInvalidToken returns false for the task.
				if (!Utils.handleInvalidToken(HealthCreditPledgeView.this.getContext(), task))
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							// When the server returns nothing, the locally stored pledge for the
							// same xid is used instead. If that is also missing, nothing is
							// redrawn and the button stays disabled.
							if (pledge == null)
							{
								HealthCreditPledgeView.this.pledge = Pledge.getPledge(xid);
								if (HealthCreditPledgeView.this.pledge != null)
								{
									updatePledgeView(HealthCreditPledgeView.this.pledge);
								}
							}
							else
							{
								HealthCreditPledgeView.this.pledge = pledge;
								updatePledgeView(HealthCreditPledgeView.this.pledge);
							}
						}
					});
				}
			}
		}).enqueue();
	}

	private void fetchActivePledges()
	{
		new PledgeRequest.ActivePledgesRequest(getContext(), new TaskHandler<Pledge.ActivePledges>(getContext()) {
			@Override
			public void handleResult(Pledge.ActivePledges pledges, ArmstrongTask<Pledge.ActivePledges> task)
			{
				if (pledges != null)
				{
					JBLog.debug(LOG_TAG, "getActiveWaterPledges ");
					for (Pledge p : pledges.items)
					{
						// Takes the first "eat" pledge, compared without regard to case, that is
						// in progress, or any "eat" pledge while pledgeValue is 0 or more. A null
						// result shows nothing.
						if (p.category.equalsIgnoreCase("eat") && (isInProgress(p) || pledgeValue >= 0))
						{
							updatePledgeView(p);
							break;
						}
					}
				}
			}
		}).enqueue();
	}

	private void updatePledgeView(final Pledge mPledge)
	{
		JBLog.debug(LOG_TAG, "updateWaterPledgeViewWithData ");
		// The field is replaced before the check, so even a null pledge or one with goal 0 or less
		// overwrites the current one without being drawn.
		pledge = mPledge;
		if (pledge == null || pledge.goal <= 0)
		{
			return;
		}

		pledgeValue = pledge.value;
		JBLog.debug(LOG_TAG, "goal " + pledge.goal + " value: " + pledge.value);
		if (features.isEnabled("up_experiment_water_tiw_donut_fill"))
		{
			// The donut has one segment per unit of the goal, with value of them filled; for
			// example, goal 8 and value 3 fill 3 of 8.
			donutChart.setSegmentCount(pledge.goal);
			donutChart.setFilledCount(pledge.value);
			donutChart.invalidate();
		}

		showPledge();

		if (pledge.content.detail_status != null)
		{
			detailText.setText(PledgeUtils.capitalizeWords(pledge.content.detail_status));
		}

		if (features.isEnabled("up_experiment_water_tiw_droplet_fill"))
		{
			dropletText.setText(getResources().getQuantityString(R.plurals.D, pledge.goal, pledge.goal));
			updateWaterLevel();
		}

		// Re-enabled on every successful draw, undoing the disable made when the button was
		// tapped.
		actionButton.setEnabled(true);
		actionButton.setAlpha(1f);

		// Completion needs value to equal goal exactly. Then the action listener is removed, so
		// further taps do nothing, and the button image is swapped.
		if (pledge.value == pledge.goal)
		{
			pledgeValue = -1;
			completedIcon.setVisibility(VISIBLE);
			actionButton.setOnClickListener(null);
			actionButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.FB));
		}
	}

	private static boolean isInProgress(Pledge p)
	{
		// A null pledge counts as not in progress; otherwise the status must be exactly
		// "in_progress".
		return p != null ? p.status.equals("in_progress") : false;
	}

	public void load()
	{
		features = Features.getFeatures();
		setupViews();
		fetchActivePledges();
	}

	private void setupViews()
	{
		// When both experiments are on, the droplet layout wins, and the other container is
		// hidden.
		if (features.isEnabled("up_experiment_water_tiw_droplet_fill"))
		{
			findViewById(R.id.Hq).setVisibility(GONE);
			dropletContainer = (RelativeLayout) findViewById(R.id.Hp);
			actionButton = (ImageView) findViewById(R.id.uS);
			detailText = (TextView) findViewById(R.id.Yf);
			dropletText = (TextView) findViewById(R.id.aad);
			WidgetUtil.applyCustomFont(dropletText);

			WidgetUtil.applyAlternateFont(detailText);
		}
		else if (features.isEnabled("up_experiment_water_tiw_donut_fill"))
		{
			findViewById(R.id.Hp).setVisibility(GONE);
			dropletContainer = (RelativeLayout) findViewById(R.id.Hq);
			actionButton = (ImageView) findViewById(R.id.uT);
			detailText = (TextView) findViewById(R.id.Yg);
			donutChart = (JBDonutChartView) findViewById(R.id.Fq);
			WidgetUtil.applyCustomFont(detailText);
		}
		dropletContainer.setVisibility(VISIBLE);
		actionButton.setOnClickListener(clickListener);
	}

	private void updateWaterLevel()
	{
		JBLog.debug(LOG_TAG, "setWaterLevel");

		int val = PledgeUtils.getValueDrawable(pledge);
		ImageView img = (ImageView) findViewById(R.id.uU);

		// getValueDrawable's result is used as an image resource id only when positive; otherwise
		// the image is hidden.
		if (val > 0)
		{
			img.setImageResource(val);
			img.setVisibility(View.VISIBLE);
		}
		else
		{
			img.setVisibility(View.GONE);
		}
	}

	public boolean isPledgeVisible()
	{
		// INVISIBLE after a dismiss counts as not visible.
		return pledgeContainer != null && pledgeContainer.getVisibility() == View.VISIBLE;
	}

	public static String getFeatureKey(Features features)
	{
		String key = "";
		if (features != null)
		{
			// The donut key is checked first here, the reverse of setupViews. The key is empty
			// when features is null or neither experiment is on.
			if (features.isEnabled("up_experiment_water_tiw_donut_fill"))
			{
				key = "up_experiment_water_tiw_donut_fill".toLowerCase();
			}
			else if (features.isEnabled("up_experiment_water_tiw_droplet_fill"))
			{
				key = "up_experiment_water_tiw_droplet_fill".toLowerCase();
			}
		}
		return key;
	}
}
