/*
 * Shows one water event. onCreate builds a hidden WaterDetailView, caches its child views, applies
 * colours and calls loadWater. The load handler falls back to Water.getEvent(eventXid) when the
 * response is null, and finishes the activity if neither gives an event. bindWater then fills the
 * cup icon, title, times, count, note, emotions and comments, sets isLoggedInUser and refreshes
 * the menu, and showDetailView fades it in. The water field is shared by the menu, comment and
 * share callbacks, and it is null until a load succeeds.
 */
package com.pridarix.up.eat;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.FoodRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.Water;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.recordingviews.WaterTimeView;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Activity that displays details about a water event that has already been created.
 */
public class WaterReviewActivity extends AbstractDetailActivity {

	private static final String LOG_TAG = "WaterReviewActivity";
	private WaterDetailView detailView;
	private Water water;
	private ImageView headerImage;
	private ImageView cupImage;
	private LinearLayout contentLayout;
	private TextView titleText;
	TextView actionBarTitle;
	TextView countText;
	TextView noteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentVisible(true);
		JBLog.debug(LOG_TAG, "Water Xid is " + eventXid);

		// The view starts invisible with alpha 0 so that showDetailView can fade it from 0 to 1
		// once data is bound.
		detailView = new WaterDetailView(this);
		detailView.setVisibility(View.INVISIBLE);
		detailView.setAlpha(0);
		setDetailView(detailView);
		titleText = (TextView)detailView.findViewById(R.id.Fm);
		countText = (TextView)detailView.findViewById(R.id.Fn);
		headerImage = (ImageView)detailView.findViewById(R.id.uV);
		cupImage = (ImageView)detailView.findViewById(R.id.uU);
		contentLayout = (LinearLayout)findViewById(R.id.Fd);

		// applyTheme uses contentLayout and headerImage, so it must run after the lookups above;
		// loadWater comes after applyTheme.
		applyTheme();
		loadWater();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.gb);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		// bindWater reads actionBarTitle and noteText, so these lookups must be done before a load
		// result is bound.
		final View view = actionBar.getCustomView();
		actionBarTitle = (TextView)view.findViewById(R.id.WB);
		WidgetUtil.applyDefaultTypeface(this, view);

		noteText = (TextView)detailView.findViewById(R.id.Fo);
	}

	private void applyTheme() {
		setBackgroundRes(R.color.bm);
		ImageView backButton = (ImageView)findViewById(R.id.uv);
		contentLayout.setBackgroundResource(R.color.hl);
		setActionBarColorRes(R.color.hk);
		setTitleColor(getResources().getColor(R.color.hk));
		headerImage.setImageDrawable(getResources().getDrawable(R.drawable.DG));
		backButton.setBackgroundResource(R.drawable.yK);
	}

	@Override
	protected void refreshContent() {
		// Only the local flag is flipped. isShared and onPrepareOptionsMenu read it, so shared
		// true becomes false and the share icon swaps the next time the menu is prepared.
		water.shared = !water.shared;
	}

	@Override
	protected void onCommentPosted(Comment newComment) {
		// A null comment is ignored. Otherwise it is appended to the existing list, the section
		// shows only that comment, and the view scrolls down to it.
		if (newComment != null) {
			water.comments.addItem(newComment);
			final DetailViewCommentSectionView commentSection = (DetailViewCommentSectionView) findViewById(R.id.hv);
			commentSection.showOnlyComment(newComment);
			detailView.scrollToBottom();
		}
	}

	@Override
	protected void onCommentsLoaded(UpArrayList<Comment> comments) {
		// Replaces the whole list, not merging it, so water must already be set when this callback
		// arrives.
		water.comments = comments;
		final DetailViewCommentSectionView commentSection = (DetailViewCommentSectionView) findViewById(R.id.hv);
		commentSection.setComments(water.comments);
	}

	@Override
	protected UpArrayList<Comment> getComments() {
		return water.comments;
	}

	@Override
	protected String getCommentTarget() {
		// Tells the shared comment code in the base class that these comments belong to a water
		// event.
		return "water";
	}

	@Override
	protected boolean isShared()
	{
		return water.shared;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.k, menu);
		// Drops two entries from the shared menu resource so this screen keeps only the share
		// item, the edit item and the others.
		menu.removeItem(R.id.DZ);
		menu.removeItem(R.id.DY);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shareItem = menu.findItem(R.id.Ea);
		// Owners see a share icon that matches water.shared; before the load finishes water is
		// null and the icon is left as inflated. Non-owners lose both share and edit.
		if(isLoggedInUser) {
			if (water != null) {
				if (water.shared) {
					shareItem.setIcon(R.drawable.jI);
				} else {
					shareItem.setIcon(R.drawable.jJ);
				}
			}
		} else {
			shareItem.setVisible(false);
			final MenuItem editItem = menu.findItem(R.id.Ed);
			editItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.Ea:
				// Passes the current share state and xid; the event still goes on to the base
				// class afterwards.
				showVisibilityDialog(water.shared, water.xid);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class WaterDetailView extends LinearLayout {

		ScrollView scrollView;

		public WaterDetailView(Context c) {
			super(c);
			WidgetUtil.inflateWithFont(getContext(), R.layout.id, this);
			WidgetUtil.applyDefaultTypeface(findViewById(R.id.IB));
			// A LinearLayout skips its own onDraw by default; this turns drawing back on.
			setWillNotDraw(false);
			scrollView = (ScrollView)findViewById(R.id.IB);
		}

		public void scrollToBottom() {
			// The scroll is posted 300 ms later on the scroll view's queue rather than run at
			// once, so it acts on the layout after the new comment is added.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, 300);
		}
	}

	private void showDetailView() {
		detailView.setVisibility(View.VISIBLE);
		// Runs from the alpha 0 set in onCreate up to 1 over 1000 ms.
		detailView.animate().alpha(1).setDuration(1000);
	}

	private void bindWater(Water water) {

		// Sums across meals. For example, meals holding 3 and 5 cups give a total of 8.
		ArrayList<Water.Meal> meals = water.details.getMeals();
		int cupsOfWater = 0;

		//Number of cups may be spread out over more than one meal. Loop through and sum the total.
		for(int i=0; i<meals.size(); i++) {
			cupsOfWater += meals.get(i).num_water;
		}

		applyTheme();

		// At 8 or more cups the full-cup image and the R.id.vd view are shown. Below that,
		// updateCupIcon picks an icon from the first meal only: meals of 3 and 2 give a total of
		// 5, but the icon is the 3-cup one.
		if(cupsOfWater >= 8) {
			cupImage.setVisibility(View.VISIBLE);
			detailView.findViewById(R.id.vd).setVisibility(View.VISIBLE);
			cupImage.setImageResource(R.drawable.DP);
		} else {
			updateCupIcon();
		}

		setActionBarTitle(formatDateText(water.time_completed, water.details.tz));
		// Only ever set to true here, so ownership comes from comparing the event's user xid with
		// the current user's.
		if (water.user_xid.equals(User.getCurrent().xid)) {
			isLoggedInUser = true;
		}

		WaterTimeView timeView = (WaterTimeView)detailView.findViewById(R.id.RI);
		timeView.setVisibility(View.VISIBLE);
		timeView.setWater(water);
		TextView startTime = (TextView)detailView.findViewById(R.id.NO);
		TextView completedTime = (TextView)detailView.findViewById(R.id.jv);
		DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
		// Both times use the device's time format (12- or 24-hour) through TimeZoneUtils with a
		// null third argument.
		final String startString = TimeZoneUtils.formatForTimezone(water.time_created, format, null);
		final String completedString = TimeZoneUtils.formatForTimezone(water.time_completed, format, null);
		startTime.setText(startString);
		completedTime.setText(completedString);
		markViewed();

		if(isLoggedInUser) {
			titleText.setText(getString(R.string.WL));
		} else {
			titleText.setText(getString(R.string.WK, water.user().first));
		}

		String waterString;

		// Above 1 cup the WJ string is used; 0 and 1 both use WI.
		if(cupsOfWater > 1) {
			waterString = getString(R.string.WJ, cupsOfWater);
		}
		else {
			waterString = getString(R.string.WI, cupsOfWater);
		}

		countText.setText(waterString);

		noteText.setText(water.note);

		setCommentInputVisible(true);

		// The emotion section is filled only when there is at least one emotion; 14 is passed on
		// unchanged.
		if(water.emotions != null && water.emotions.items != null && water.emotions.items.size() > 0) {
			final DetailViewEmotionSectionView emotionSection = (DetailViewEmotionSectionView) findViewById(R.id.hw);
			emotionSection.setEmotions(water.emotions, 14, this);
		}

		final DetailViewCommentSectionView commentSection = (DetailViewCommentSectionView) findViewById(R.id.hv);
		commentSection.setComments(water.comments);

		// Makes onPrepareOptionsMenu run again now that water and isLoggedInUser are known.
		invalidateOptionsMenu();

		actionBarTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Both launchers send the event xid under event_xid; startWithCommentOpen also sets
	 * extra_bool_open_comment to true.
	 */
	public static void start(Fragment fragment, String eventXid, int requestCode)
	{
		final Intent intent = new Intent(fragment.getActivity(), WaterReviewActivity.class);
		intent.putExtra("event_xid", eventXid);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startWithCommentOpen(Fragment fragment, String eventXid, int requestCode)
	{
		final Intent intent = new Intent(fragment.getActivity(), WaterReviewActivity.class);
		intent.putExtra("event_xid", eventXid);
		intent.putExtra("extra_bool_open_comment", true);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns string representation of time
	 * @param secsAfterMidnight seconds after midnight of the current day
	 */
	public String formatTime(int secsAfterMidnight) {
		// Takes today's local midnight and adds the seconds. For example, 45000 seconds gives 12.5
		// hours, shown as 12:30 in 24-hour format. Values of 86400 or more roll into the next day
		// through Calendar.add.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.SECOND, secsAfterMidnight);

		java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
		return format.format(c.getTimeInMillis());
	}

	/**
	 * Returns the appropriate resID for the given water/cup icon, based on amount filled.
	 */
	private int getCupDrawableRes() {
		// Returns 0 when water is null or the first meal holds no cups. Counts 1 to 7 map to their
		// own drawables and 8 or more fall to the default DO.
		int cupDrawable = 0;

		if(water != null && water.details.getMeals().get(0).num_water > 0) {
			switch(water.details.getMeals().get(0).num_water) {
				case 1:
					cupDrawable = R.drawable.DH;
					break;
				case 2:
					cupDrawable = R.drawable.DI;
					break;
				case 3:
					cupDrawable = R.drawable.DJ;
					break;
				case 4:
					cupDrawable = R.drawable.DK;
					break;
				case 5:
					cupDrawable = R.drawable.DL;
					break;
				case 6:
					cupDrawable = R.drawable.DM;
					break;
				case 7:
					cupDrawable = R.drawable.DN;
					break;
				default:
					cupDrawable = R.drawable.DO;
			}
		}
		return cupDrawable;
	}

	private void updateCupIcon() {
		int cupDrawable = getCupDrawableRes();
		final ImageView cupImage = (ImageView)findViewById(R.id.uU);
		// A result of 0 means there is no icon, so the image is removed from layout instead of
		// left empty.
		if (cupDrawable > 0) {
			cupImage.setImageResource(cupDrawable);
			cupImage.setVisibility(View.VISIBLE);
		} else {
			cupImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops references so that a late load callback or menu call finds null fields instead of
		// the destroyed views.
		detailView = null;
		water = null;
	}

	private void loadWater() {

		new FoodRequest.GetWaterRequest(this, eventXid, new TaskHandler(this) {

			@Override
			public void handleResult(Object response, ArmstrongTask task) {
				handleWater((Water)response, task);
			}

			public void handleWater(final Water response, ArmstrongTask<Water> task) {
				// When the token is invalid, Utils handles it and nothing is bound.
				if (Utils.handleInvalidToken(WaterReviewActivity.this, task)) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null response falls back to Water.getEvent(eventXid). If that is also
						// null, the no-network dialog is shown and the activity closes.
						if (response == null) {
							water = Water.getEvent(eventXid);
							if (water != null) {
								setContentVisible(false);
								bindWater(water);
								showDetailView();
							} else {
								NoNetworkDialog.showIfNeeded(WaterReviewActivity.this, true);
								finish();
							}
						} else {
							// Same steps as the fallback branch: store the event, turn off the
							// content flag set in onCreate, bind, then fade in.
							water = response;
							setContentVisible(false);
							bindWater(water);
							showDetailView();
						}
					}
				});
			}
		}).enqueue();
	}
}
