/*
 * A LinearLayout that summarises the day's meals from a Score: either the accumulated food score
 * or the food and drink counts, plus one calorie line. updateScore is the entry point. It decides
 * whether to rebind the content, and if the view is already showing, it fades the inner zc view
 * out and back in around the rebind. It then fades the whole view to shown or hidden. setPledged
 * and setDismissed only take effect on the next updateScore, and the hidden flag it computes also
 * controls whether touches are taken.
 */
package com.pridarix.up.healthmeter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightUtils;

public class HealthCreditMealView extends LinearLayout
{
	private static final String TAG = "HealthCreditMealView";

	/**
	 * Starts true to match the zero alpha set in initView; only updateScore changes it, and
	 * onTouchEvent reads it.
	 */
	private boolean hidden = true;
	private boolean pledged = false;
	private boolean dismissed = false;

	public HealthCreditMealView(Context context)
	{
		super(context);
		initView();
	}

	public HealthCreditMealView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public HealthCreditMealView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView()
	{
		// isInEditMode is true in the layout editor preview, where inflation and fonts are
		// skipped.
		if (!isInEditMode())
		{
			WidgetUtil.inflateWithFont(getContext(), R.layout.dY, this);
			WidgetUtil.applyCustomFont(findViewById(R.id.yS));
			WidgetUtil.applyCustomFont(findViewById(R.id.zd));
			WidgetUtil.applyCustomFont(findViewById(R.id.YD));
			WidgetUtil.applyCustomFont(findViewById(R.id.YE));
			// The view starts fully transparent, and updateScore fades it in.
			setAlpha(0.f);
		}
	}

	public void setPledged(boolean pledged)
	{
		this.pledged = pledged;
	}

	public void setDismissed(boolean dismissed)
	{
		this.dismissed = dismissed;
	}

	public void updateScore(final Score score)
	{
		ViewPropertyAnimator animator = animate();
		// Cancelling the running fade lets the alpha target set at the end of this method replace
		// it rather than queue behind it.
		animator.cancel();
		final int numFoods = score.meals.num_foods;
		final int numDrinks = score.meals.num_drinks;
		double score_accumulated = score.meals.food_score;
		// When nothing is logged and neither flag is set, the old content is kept while the view
		// fades out.
		if (Utils.hasMealsOrDrinks(score) || pledged || dismissed)
		{
			// This reads hidden before it is recomputed below, so it reflects the previous call. A
			// visible view swaps its numbers while zc is transparent.
			if (!hidden)
			{
				final ViewPropertyAnimator alphaAnimator = findViewById(R.id.zc).animate();
				alphaAnimator.setDuration(500);
				alphaAnimator.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator arg0)
					{
						bindScore(score);
						// The listener is cleared before fading back in; otherwise the end of the
						// fade-in would rebind and start another fade-out.
						alphaAnimator.setListener(null);
						alphaAnimator.alpha(1.f);
					}
				});
				alphaAnimator.alpha(0.f);
			}
			else
			{
				bindScore(score);
			}
		}
		if (pledged || dismissed)
		{
			hidden = false;
		}
		else
		{
			// Hidden only when there are no foods and no drinks and the score is not positive. For
			// example, 0 foods, 0 drinks and score 0 give hidden = true, while 1 drink gives
			// false.
			hidden = !(numFoods + numDrinks != 0 || score_accumulated > 0);
		}
		animator.setDuration(500);
		animator.alpha(hidden ? 0.f : 1.f);
	}

	private void bindScore(Score score)
	{
		int numFoods = score.meals.num_foods;
		int numDrinks = score.meals.num_drinks;
		double score_accumulated = score.meals.food_score;
		int calories = (int) Utils.round(score.meals.calories);
		// A positive score shows only the rounded score row. Otherwise each count row is shown
		// only when its count is non-zero.
		if (score_accumulated > 0)
		{
			final TextView foodScoreView = (TextView) findViewById(R.id.YD);
			findViewById(R.id.yR).setVisibility(View.GONE);
			findViewById(R.id.yV).setVisibility(View.GONE);
			findViewById(R.id.yW).setVisibility(View.GONE);
			findViewById(R.id.yX).setVisibility(View.VISIBLE);

			final double roundedScore = Utils.round((float) score_accumulated);
			foodScoreView.setText(String.valueOf(roundedScore));
		}
		else
		{
			findViewById(R.id.yR).setVisibility(View.GONE);
			findViewById(R.id.yX).setVisibility(View.GONE);

			TextView foodCountView = (TextView) findViewById(R.id.zd);
			foodCountView.setText(String.valueOf(numFoods));
			findViewById(R.id.yW).setVisibility(numFoods == 0 ? View.GONE : View.VISIBLE);
			TextView drinkCountView = (TextView) findViewById(R.id.yS);
			drinkCountView.setText(String.valueOf(numDrinks));
			findViewById(R.id.yV).setVisibility(numDrinks == 0 ? View.GONE : View.VISIBLE);
		}

		// With nothing logged, a pledged view still shows the yW row with a count of 0. A
		// dismissed view shows only yR and returns before the calorie line, leaving yU hidden.
		if (score_accumulated == 0 && (numFoods + numDrinks == 0))
		{
			if (pledged)
			{
				findViewById(R.id.yR).setVisibility(View.GONE);
				findViewById(R.id.yX).setVisibility(View.GONE);
				TextView foodCountView = (TextView) findViewById(R.id.zd);

				foodCountView.setText(String.valueOf(numFoods));
				findViewById(R.id.yW).setVisibility(View.VISIBLE);
			}
			else if (dismissed)
			{
				findViewById(R.id.yX).setVisibility(View.GONE);
				findViewById(R.id.yU).setVisibility(View.GONE);

				findViewById(R.id.yR).setVisibility(View.VISIBLE);
				return;
			}
		}

		User.UpGoals goals = User.getCurrent().up_goals();
		TextView balanceView = (TextView) findViewById(R.id.zb);
		// With weight tracking on, the line shows the balance's magnitude in eR when negative and
		// in eS otherwise (-150 gives eR with 150), and it is always visible. Otherwise eQ shows
		// calories, and the line is hidden at 0.
		if (goals.body.weight_tracking)
		{
			int balance = WeightUtils.calorieBalanceAdjustment(score);
			if (balance < 0)
			{
				balanceView.setText(getResources().getString(R.string.eR, -balance));
			}
			else
			{
				balanceView.setText(getResources().getString(R.string.eS, balance));
			}
			findViewById(R.id.yU).setVisibility(View.VISIBLE);
		}
		else
		{
			balanceView.setText(getResources().getString(R.string.eQ, calories));
			findViewById(R.id.yU).setVisibility(calories == 0 ? View.GONE : View.VISIBLE);
		}
	}

	public boolean isHidden()
	{
		return hidden;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returning false reports the touch as unhandled, so the transparent view does not take
		// taps.
		if (hidden)
		{
			return false;
		}
		else
		{
			return super.onTouchEvent(ev);
		}
	}
}
