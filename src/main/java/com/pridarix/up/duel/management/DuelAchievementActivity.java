/*
 * Shows duel statistics. onCreate inflates the layout, binds the views and seeds both streak
 * labels with a zero count. Each onResume logs a page view and requests DuelStats. The request's
 * listener moves to the UI thread and either fills the average, win, step-record and streak views,
 * or offers a retry dialog when no stats arrived and none were shown before. The retry button
 * requests again through the same listener. dataLoaded is the shared state that keeps a later
 * failed reload from raising the dialog over data already on screen.
 */
package com.pridarix.up.duel.management;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.duel.DuelStatisticsRequest;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.duel.DuelStat;
import com.pridarix.up.datamodel.duel.DuelStats;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;

public class DuelAchievementActivity extends UpActivity {
	@InjectView(R.id.Lh)
	View mShieldTrophy;
	@InjectView(R.id.Li)
	View mShieldTrophyDisabled;
	@InjectView(R.id.aec)
	TextView mWinsDashes;
	@InjectView(R.id.aeb)
	TextView mWins;
	@InjectView(R.id.Si)
	TextView mTotal;
	@InjectView(R.id.aed)
	LinearLayout mWinsSection;

	@InjectView(R.id.cf)
	TextView mAvgDashes;
	@InjectView(R.id.cg)
	TextView mAvgSteps;

	@InjectView(R.id.abD)
	TextView mTwentyFourBest;
	@InjectView(R.id.Rz)
	TextView mThreeDayBest;
	@InjectView(R.id.Ds)
	TextView mOneWeekBest;

	@InjectView(R.id.gJ)
	TextView mCurrentStreak;
	@InjectView(R.id.yr)
	TextView mLongestStreak;

	/**
	 * Set once the first non-null stats are shown and never cleared. After that, a null result
	 * only hides the progress indicator and leaves the current values in place.
	 */
	private boolean dataLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bH);
		WidgetUtil.applyDefaultTypeface(findViewById(R.id.Iy));
		// Must follow setContentView, because injection looks the ids up in the inflated layout.
		// The streak fields used next would still be null before this call.
		ButterKnife.inject(this);

		// Placeholder streak text until stats arrive, built from the same wP format that bindStat
		// uses for streak counts.
		mCurrentStreak.setText(getString(R.string.wP, 0));
		mLongestStreak.setText(getString(R.string.wP, 0));
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionBarStyleRes(R.string.wO, android.R.color.white, R.drawable.cX, true);
		setProgressBarIndeterminateVisibility(true);
		SystemEvent.getPageViewEvent("duel.stats").save();
		// Runs on every resume, so coming back to the screen refreshes the numbers.
		loadStats();
	}

	private void loadStats() {
		setProgressBarIndeterminateVisibility(true);
		// The request reports to statsListener. The listener posts its work with runOnUiThread, so
		// the result may arrive on any thread.
		DuelStatisticsRequest statsRequest = new DuelStatisticsRequest(this, statsListener);
		statsRequest.enqueue();
	}

	private ArmstrongTask.OnTaskResultListener<DuelStats> statsListener = new ArmstrongTask.OnTaskResultListener<DuelStats>() {
		@Override
		public void onResult(final DuelStats stats, ArmstrongTask<DuelStats> task) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(false);
					// Three cases. A null result with nothing shown yet raises the no-network and
					// retry dialogs. A null result after data was shown does nothing more. A
					// non-null result is bound.
					if (stats == null && !dataLoaded) {
						NoNetworkDialog.showIfNeeded(DuelAchievementActivity.this, false);
						showRetryDialog();
					} else if (stats != null) {
						dataLoaded = true;

						NumberFormat format = NumberFormat.getIntegerInstance();
						// load avg
						if (stats.containsStat(DuelStat.Type.AVG_STEPS)) {
							// The dashes and the value are swapped, so exactly one of them is
							// visible.
							mAvgDashes.setVisibility(View.GONE);
							mAvgSteps.setText(format.format(stats.getStat(DuelStat.Type.AVG_STEPS)));
							mAvgSteps.setVisibility(View.VISIBLE);
						} else {
							mAvgDashes.setVisibility(View.VISIBLE);
							mAvgSteps.setVisibility(View.GONE);
						}

						// load wins
						if (stats.containsStat(DuelStat.Type.WINS) && stats.containsStat(DuelStat.Type.LOSSES)) {
							mWinsDashes.setVisibility(View.GONE);
							mWinsSection.setVisibility(View.VISIBLE);
							mWins.setText(format.format(stats.getStat(DuelStat.Type.WINS)));
							// The total is wins plus losses. For example, 7 wins and 3 losses show
							// "7" and "/10". This is why the section needs both stats and falls
							// back to dashes otherwise.
							mTotal.setText("/" + format.format(stats.getStat(DuelStat.Type.WINS) + stats.getStat(DuelStat.Type.LOSSES)));
						} else {
							mWinsDashes.setVisibility(View.VISIBLE);
							mWinsSection.setVisibility(View.GONE);
						}

						// load step statistics
						bindStat(stats, format, mThreeDayBest, DuelStat.Type.THREE_DAY_STEP_RECORD, false);
						// Step records pass false, so they show a plain formatted number, or "0"
						// when the stat is missing.
						bindStat(stats, format, mOneWeekBest, DuelStat.Type.SEVEN_DAY_STEP_RECORD, false);
						bindStat(stats, format, mTwentyFourBest, DuelStat.Type.ONE_DAY_STEP_RECORD, false);

						// load streak statistics
						bindStat(stats, format, mCurrentStreak, DuelStat.Type.CURRENT_STREAK, true);
						// Streaks pass true, so their count is wrapped in the wP format, and a
						// value of 1 uses the separate wL string.
						bindStat(stats, format, mLongestStreak, DuelStat.Type.LONGEST_STREAK, true);

						// show the trophy
						mShieldTrophyDisabled.setVisibility(View.GONE);
						// The enabled trophy replaces the disabled one whenever any stats object
						// arrives, whatever its values.
						mShieldTrophy.setVisibility(View.VISIBLE);
						setProgressBarIndeterminateVisibility(false);
					}
				}
			});
		}
	};

	/**
	 * The guard repeats the caller's check, so a direct call also stays silent once data is on
	 * screen. Cancel only dismisses. The positive button starts a new request that reports to
	 * statsListener again.
	 */
	private void showRetryDialog() {
		if (!dataLoaded) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			builder.setMessage(R.string.wI).setTitle(R.string.wO).setCancelable(true).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.Ak, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadStats();
						}
					});
			builder.show();
		}
	}

	/**
	 * Writes one stat into a view and always sets the stat text color at the end. A streak of 1
	 * gives wL, and a streak of 5 gives wP with "5". A non-streak value of 12345 is formatted with
	 * the locale's integer grouping, for example "12,345" in a US locale. A missing stat shows
	 * "0", wrapped in wP for streaks.
	 */
	private void bindStat(DuelStats stats, NumberFormat format, TextView view, DuelStat.Type type, boolean isStreak) {
		if (stats.containsStat(type)) {
			int stat = stats.getStat(type);
			if (isStreak && stat == 1) {
				view.setText(getString(R.string.wL));
			} else if (isStreak) {
				view.setText(getString(R.string.wP, format.format(stat)));
			} else {
				view.setText(format.format(stats.getStat(type)));
			}
		} else {
			if (isStreak) {
				view.setText(getString(R.string.wP, "0"));
			} else {
				view.setText("0");
			}
		}
		view.setTextColor(getResources().getColor(R.color.ca));
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	/**
	 * Every options item, including the action bar's home button, acts as back. Returning true
	 * marks the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.onBackPressed();
		return true;
	}
}
