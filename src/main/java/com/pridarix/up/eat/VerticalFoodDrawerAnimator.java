package com.pridarix.up.eat;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

/**
 * Animates vertical food drawers sliding in and out.
 */
public class VerticalFoodDrawerAnimator {

	private final int offsetPx;

	public VerticalFoodDrawerAnimator(Resources resources, int offsetDp) {
		// applyDimension returns a float and the cast truncates it. For example, 10 dp at density
		// 1.5 gives 15 px, and 10 dp at density 1.33 gives 13 px.
		this.offsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetDp, resources.getDisplayMetrics());
	}

	/**
	 * Measures the height to slide: the view's measured height (made visible for the measurement)
	 * plus 2.25 times the given extra height.
	 */
	public static int measureSlideHeight(View view, int extraHeightPx) {
		// The visibility is saved so it can be restored at the end. A GONE view would not be shown
		// while measured, so the view is forced VISIBLE only for the measurement.
		int unmangedVis = view.getVisibility();
		view.setVisibility(View.VISIBLE);
		view.forceLayout();
		// The view must sit in a LinearLayout, or have no params at all. Any other params type
		// makes this cast throw.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

		int childWidthSpec;
		int childHeightSpec;
		if (lp != null) {
			childWidthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.AT_MOST);
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.AT_MOST);
		}
		else {
			childWidthSpec = View.MeasureSpec.makeMeasureSpec(-1, View.MeasureSpec.AT_MOST);
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}

		view.measure(childWidthSpec, childHeightSpec);
		// Extra height is scaled by 2.25 and truncated. For example, measured 200 with extra 20
		// gives 200 + 45 = 245.
		int height = view.getMeasuredHeight() + (int) (2.25 * extraHeightPx);
		JBLog.debug("Slide", "Height = " + height);
		// The original visibility is restored, so the caller sees no lasting change except a
		// pending layout.
		view.setVisibility(unmangedVis);
		view.forceLayout();
		return height;
	}

	/**
	 * Animates the sliding (in or out) of a view.
	 *
	 * @param in            true for sliding in, false for sliding out.
	 * @param hiddenView    Underlying hidden view.
	 * @param overlappingView View that gets slid in or out.
	 * @param onFinish      Runnable run at the end of the slide out animation.
	 * @param animationTargets Views that should animate.
	 */
	public void slide(boolean in, View hiddenView, View overlappingView, Runnable onFinish, View... animationTargets) {
		// The hidden view is not re-measured here. Its height from the last layout pass is used as
		// is.
		int slide = measureSlideHeight(overlappingView, offsetPx) - hiddenView.getMeasuredHeight();
		// Sliding in starts displaced by the slide distance and ends at rest. Sliding out ends
		// displaced. No fill-after is set, so the overlapping view is hidden by SlideOutListener
		// instead.
		Animation animation = (in) ? new TranslateAnimation(0, 0, slide, 0) : new TranslateAnimation(0, 0, 0, slide);
		if (!in) {
			animation.setAnimationListener(new SlideOutListener(overlappingView, onFinish));
		} else {
			// The view is made visible before the animation starts so it can be seen during the
			// slide.
			overlappingView.setVisibility(View.VISIBLE);
		}
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(250);
		for(View view : animationTargets) {
			// Any running animation is cancelled first. One Animation instance is then shared by
			// all targets.
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	/**
	 * Slides in the specified views, then scrolls the associated scroll view.
	 *
	 * @param hiddenView    Underlying, hidden view.
	 * @param overlappingView View that is getting slid in from the top.
	 * @param scrollView    The scroll view to scroll once the animation ends.
	 * @param animationTargets Views that need to animate.
	 */
	public void slideInAndScroll(View hiddenView, View overlappingView, ScrollView scrollView, View... animationTargets) {
		int slide = measureSlideHeight(overlappingView, offsetPx) - hiddenView.getMeasuredHeight();
		// Scroll target: top of R.id.mH inside the scroll view plus the top of the hidden view's parent.
		int scrollY = scrollView.findViewById(R.id.mH).getTop() + ((View)hiddenView.getParent()).getTop();
		// The negative start offset makes the targets come down from above.
		Animation animation = new TranslateAnimation(0, 0, -slide, 0);
		animation.setAnimationListener(new SlideInAndScrollBy(scrollView, scrollY));
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(250);
		overlappingView.setVisibility(View.VISIBLE);
		for(View view : animationTargets) {
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	/**
	 * Scrolls the scroll view by the slide distance while the views slide out, then hides the overlapping view.
	 *
	 * @param hiddenView The hidden view that is underlying the overlapping view.
	 * @param overlappingView The view that is hidden when the animation ends.
	 * @param scrollView The scroll view to scroll when the animation starts.
	 * @param onFinish The runnable to be executed when everything is finished.
	 * @param animationTargets The views to animate.
	 */
	public void scrollAndSlideOut(View hiddenView, View overlappingView, ScrollView scrollView, Runnable onFinish, View... animationTargets) {
		// The distance is negated, so the targets move up. The same negative amount is passed as
		// the scroll delta.
		int slide = - (measureSlideHeight(overlappingView, offsetPx) - hiddenView.getMeasuredHeight());
		Animation animation = new TranslateAnimation(0, 0, 0, slide);
		animation.setAnimationListener(new ScrollByAndSlideOut(overlappingView, onFinish, scrollView, slide));
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(250);
		for(View view : animationTargets) {
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	/**
	 * Scrolls the scroll view by the given y-offset when the animation starts, then hides the view when it ends.
	 */
	public class ScrollByAndSlideOut extends SlideOutListener {

		private final ScrollView scrollView;
		private final int scrollY;

		ScrollByAndSlideOut(View drawer, Runnable onFinish, ScrollView scrollView, int scrollY) {
			super(drawer, onFinish);
			this.scrollView = scrollView;
			this.scrollY = scrollY;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// The scroll starts together with the slide rather than after it. The view is still
			// hidden on end by the parent class.
			scrollView.smoothScrollBy(0, scrollY);
		}
	}

	/**
	 * Smoothly scrolls the scroll view to the given y position after the animation has completed.
	 */
	public class SlideInAndScrollBy implements Animation.AnimationListener {

		private final ScrollView scrollView;
		private final int scrollY;

		SlideInAndScrollBy(ScrollView scrollView, int scrollY) {
			this.scrollView = scrollView;
			this.scrollY = scrollY;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (scrollView != null) {
				JBLog.debug("VFDA", "scrollTo y value = " + scrollY);
				scrollView.smoothScrollTo(0, scrollY);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Hides the given view when the animation ends.  Optionally runs some runnable to finish everything up.
	 */
	public class SlideOutListener implements Animation.AnimationListener {

		private final View view;
		private final Runnable endAction;

		SlideOutListener(View dumpTarget, Runnable endAction) {
			this.view = dumpTarget;
			this.endAction = endAction;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (view != null) {
				// The view is hidden before endAction runs, so endAction always sees it GONE.
				view.setVisibility(View.GONE);
			}
			if (endAction != null) {
				endAction.run();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
