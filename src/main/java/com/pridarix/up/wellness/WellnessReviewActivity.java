/*
 * A detail screen for one wellness item, identified by the event_xid extra set by the launch
 * helpers. onCreate builds a WellnessDetailView whose sections start hidden. If no wellness is
 * held yet, it queues a GetWellnessRequest, and the handler then either finishes the activity or
 * stores the result, fades the sections in and binds it. The comment hooks inherited from
 * AbstractDetailActivity all read or replace wellness.comments, so they depend on the item having
 * loaded.
 */
package com.pridarix.up.wellness;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.WellnessRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.Wellness;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewAppSectionView;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

public class WellnessReviewActivity extends AbstractDetailActivity {
	private static final String TAG = "WellnessReviewActivity";
	private WellnessDetailView detailView;
	private Wellness wellness;

	/**
	 * A null result always finishes the activity. The no-network dialog is offered only when the
	 * request itself did not succeed. A non-null result follows the same show-and-bind steps as
	 * the cached branch in onCreate.
	 */
	private TaskHandler<Wellness> wellnessHandler = new TaskHandler<Wellness>(this) {
		@Override
		public void handleResult(Wellness result, ArmstrongTask<Wellness> task) {
			if (result == null) {
				if (! ((ArmstrongRequest)task).isSuccessful()) {
					NoNetworkDialog.showIfNeeded(WellnessReviewActivity.this, true);
				}
				WellnessReviewActivity.this.finish();
			} else {
				wellness = result;
				setContentVisible(false);
				detailView.showSections();
				bindWellness(wellness);
			}
		}		
	};

	/**
	 * The result is returned to the fragment's onActivityResult under requestCode.
	 */
	public static void launchForResult(final Fragment fragment, final String wellnessXid,
			int requestCode) {
		Intent intent = new Intent(fragment.getActivity(), WellnessReviewActivity.class);
		intent.putExtra("event_xid", wellnessXid);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void launchWithCommentsForResult(final Fragment fragment,
			final String wellnessXid, int requestCode) {
		// The only difference from launchForResult is the extra_bool_open_comment flag, set to
		// true.
		Intent intent = new Intent(fragment.getActivity(), WellnessReviewActivity.class);
		intent.putExtra("event_xid", wellnessXid);
		intent.putExtra("extra_bool_open_comment", true);
		fragment.startActivityForResult(intent, requestCode);
	}


	/**
	 * Starts the screen without expecting a result, from any Context.
	 */
	public static void launch(final Context ctx, final String wellnessXid) {
		Intent intent = new Intent(ctx, WellnessReviewActivity.class);
		intent.putExtra("event_xid", wellnessXid);
		ctx.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content visibility is set to true here and back to false once a wellness has been bound,
		// on either path.
		setContentVisible(true);

		JBLog.debug(TAG, "Wellness Xid is " + this.eventXid);
		  
		Drawable d = getResources().getDrawable(R.drawable.aD);
		// The alpha range is 0–255, so 100 leaves the action bar background partly transparent.
		d.setAlpha(100);
		getSupportActionBar().setBackgroundDrawable(d);
		
		detailView = new WellnessDetailView(this);
		detailView.setVisibility(View.VISIBLE);
		super.setBackgroundColor(Color.rgb(235, 235, 235));
		super.setDetailView(detailView);
		// Binds immediately when a wellness is already held; otherwise it fetches one, and the
		// handler does the binding.
		if (wellness != null) {
			setContentVisible(false);
			detailView.showSections();
			bindWellness(wellness);		
		} else {
			WellnessRequest.GetWellnessRequest wellnessRequest = new WellnessRequest.GetWellnessRequest(this, eventXid, wellnessHandler);
			wellnessRequest.setTag(true);
			wellnessRequest.enqueue();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references to the view and the data when the activity is destroyed.
		detailView = null;
		wellness = null;
	}
	
	@Override
	protected void refreshContent() {
		// Wellness details are not refreshed
	}
	

	/**
	 * Marks the item viewed and sets the date title. It then fills the image, text, emotion,
	 * partner-app and comment sections from the wellness.
	 */
	private void bindWellness(final Wellness wellness) {
		markViewed();
        setActionBarTitle(formatDateText(wellness.time_created, wellness.tz));

		final ImageView imageView = (ImageView)findViewById(R.id.adu);
		// Both image views start hidden, so nothing shows until an image actually arrives.
		findViewById(R.id.Sf).setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		
		if (wellness.image != null && wellness.image.length() > 0) {
			// The listener shows the image cropped to fill and makes view Sf INVISIBLE, which
			// keeps its space, without checking the flag it receives.
			ImageRequest.setImage(wellness.image, imageView, R.drawable.cL, new ImageRequest.ImageListener() {
				@Override
				public void onImageReady(final boolean image) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setVisibility(View.VISIBLE);
					findViewById(R.id.Sf).setVisibility(View.INVISIBLE);
				}
			});

		} else {
			// No image: hide the image views
			imageView.setVisibility(View.GONE);
			findViewById(R.id.Sf).setVisibility(View.GONE);

			// Place the content right below the action bar
			RelativeLayout.LayoutParams width_spacing = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// The action bar reports a height of 0 before it has been laid out. If the theme
			// attribute also fails to resolve, the top margin stays 0.
			int actionBarHeight = getSupportActionBar().getHeight();
			if (actionBarHeight == 0) {
				// Fall back to the theme's action bar size when the action bar reports no height
				TypedValue tv = new TypedValue();
				if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
							getResources().getDisplayMetrics());

				}
			}

			// With no image, view ads fills its parent and starts just below the action bar.
			width_spacing.setMargins(0, actionBarHeight, 0, 0);
			findViewById(R.id.ads).setLayoutParams(width_spacing);
		}

		// The time format follows the device's 12- or 24-hour setting.
		final DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(this);
		((TextView)findViewById(R.id.NO)).setText(TimeZoneUtils.formatForTimezone(wellness.time_created, dateFormat, null));
		((TextView)findViewById(R.id.adv)).setText(getResources().getString(R.string.eJ, wellness.program.name));
		((TextView)findViewById(R.id.adw)).setText(wellness.title);
		// The description block appears only for non-empty text, and any web addresses in it
		// become clickable links.
		if (wellness.description != null && wellness.description.isEmpty() == false) {
			findViewById(R.id.hp).setVisibility(View.VISIBLE);
			TextView description = (TextView)findViewById(R.id.adt);
			description.setText(wellness.description);
			Linkify.addLinks(description, Linkify.WEB_URLS);
		} else {
			findViewById(R.id.hp).setVisibility(View.GONE);
		}

		setCommentInputVisible(true);

		// Emotions are set only when at least one item exists; otherwise that section keeps
		// whatever it shows after the fade-in.
		if (wellness.emotions != null && wellness.emotions.items != null && wellness.emotions.items.size() > 0)
			((DetailViewEmotionSectionView)findViewById(R.id.hw)).setEmotions(wellness.emotions, 15, this);

		((DetailViewAppSectionView)findViewById(R.id.bK)).setPartnerAppDetails(wellness.app, wellness.logo, wellness.sponsor.name);

		((DetailViewCommentSectionView)findViewById(R.id.hv)).setComments(wellness.comments);
	}
	
	@Override
	protected void onCommentPosted(Comment comment) {
		// A null comment is ignored. Otherwise the comment is appended to the model, shown, and
		// the screen scrolls down to it.
		if (comment != null) {
			wellness.comments.addItem(comment);
			((DetailViewCommentSectionView)findViewById(R.id.hv)).showOnlyComment(comment);
			detailView.scrollToBottom();
		}
	}

	@Override
	protected void onCommentsLoaded(UpArrayList<Comment> comments) {
		// Replaces the whole list, so getComments returns the newly loaded comments afterwards.
		wellness.comments = comments;
		((DetailViewCommentSectionView)findViewById(R.id.hv)).setComments(wellness.comments);
	}

	@Override
	protected String getCommentTarget() {
		return "wellness_communication";
	}

	@Override
	protected boolean isShared() {
		// This screen always reports itself as not shared.
		return false;
	}
	
	@Override
	protected UpArrayList<Comment> getComments() {
		// Only valid after a wellness has been bound; until then wellness is null.
		return wellness.comments;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Wellness Detail View
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private class WellnessDetailView extends LinearLayout {
		/**
		 * The scroll container inflated from IB, kept for scrollToBottom.
		 */
		ScrollView scrollView;


		public WellnessDetailView(Context context) {
			super(context);

			WidgetUtil.inflateWithFont(getContext(), R.layout.ii, this);
			WidgetUtil.applyCustomFont(findViewById(R.id.IB));
			// Lets the LinearLayout run its own onDraw, which is skipped by default.
			this.setWillNotDraw(false);
			scrollView = (ScrollView) findViewById(R.id.IB);

			// The sections start INVISIBLE rather than GONE, so they keep their layout space until
			// showSections fades them in.
			findViewById(R.id.bO).setVisibility(View.INVISIBLE);
			findViewById(R.id.jB).setVisibility(View.INVISIBLE);
			findViewById(R.id.hw).setVisibility(View.INVISIBLE);
			findViewById(R.id.hv).setVisibility(View.INVISIBLE);

		}

		
		public void showSections() {
			fadeInView(R.id.jB);
			fadeInView(R.id.bO);
			fadeInView(R.id.hw);
			fadeInView(R.id.hv);
		}

		private void fadeInView(int viewId) {
			// Looks the view up through the activity's detailView field, which is this same
			// instance once onCreate has assigned it.
			View view = detailView.findViewById(viewId);

			// Setting alpha to 0 before making the view visible avoids a flash at full opacity.
			// The animator then starts on its own and reaches alpha 1 over 1000 ms.
			view.setAlpha(0);
			view.setVisibility(View.VISIBLE);
			view.animate().alpha(1).setDuration(1000);
		}

		public void scrollToBottom() {
	        // The 300 ms delay gives a newly added comment time to be laid out, so the full scroll
	        // reaches the new bottom.
	        scrollView.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	            }
	        }, 300);			
		}
	}
}
