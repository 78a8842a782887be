/*
 * Compound view that inflates a layout holding a progress ring, a pulse image, a static icon and a
 * left and right icon, and switches between a progress state (ring and pulse shown) and an icon
 * state. The pulse is a scale loop that restarts itself, the ring is driven by
 * CircleAngleAnimation steps from createSpinAnimation, and the side icons slide apart or back with
 * translation animators. isPulsing and pulseStopped are shared by the pulse loop and the attach
 * and detach callbacks, so the loop pauses while detached and resumes on reattach.
 */
package com.pridarix.up.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class CircularProgressView extends RelativeLayout {

	public int progress;
	public RelativeLayout container;
	private CircleProgress circleProgress;
	private ImageView staticIcon;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private ImageView pulseView;
	/**
	 * Set true when the first pulse cycle starts and not cleared in this class, so later
	 * showProgress calls do not start a second loop beside the running one.
	 */
	private boolean isPulsing = false;
	/**
	 * True only between a detach that cancelled a running pulse and the next attach, which clears
	 * it and restarts the loop; the pulse end listener also reads it to stop restarting.
	 */
	private boolean pulseStopped = false;
	private AnimatorSet pulseAnimator;
	public boolean isSplit;

	/**
	 * Target scale of one pulse cycle as a fraction of full size; arcOffset is the horizontal
	 * slide of each side icon in pixels, and the other values are milliseconds.
	 */
	private final float pulseScale = 0.85f;
	private final float arcOffset = 50;
	private final int pulseDuration = 150;
	private final int pulseStartDelay = 250;
	private final int spinDuration = 1000;
	private final int initialOffset = 0;

	public CircularProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		isSplit = false;
		initViews();
	}

	public CircularProgressView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		isSplit = false;
		initViews();
	}

	protected void initViews() {
		WidgetUtil.inflateWithFont(getContext(), R.layout.cW, this);
		container = (RelativeLayout) findViewById(R.id.Iw);
		pulseView = (ImageView) findViewById(R.id.pt);
		circleProgress = (CircleProgress) findViewById(R.id.pi);
		staticIcon = (ImageView) findViewById(R.id.pw);
		leftIcon = (ImageView) findViewById(R.id.po);
		rightIcon = (ImageView) findViewById(R.id.pp);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pulseStopped) {
			pulseStopped = false;
			startPulse();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (isPulsing && pulseAnimator != null) {
			// The flag is raised before cancel because cancelling ends the running animators, and
			// the end listener would otherwise start a new cycle on a detached view.
			pulseStopped = true;
			pulseAnimator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void dispatchDraw(Canvas c) {
		super.dispatchDraw(c);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public synchronized void showProgress() {
		container.setVisibility(VISIBLE);
		setIconsVisible(true);
		pulseView.clearAnimation();
		// The pulse restarts itself, so it is started once; the spinner is restarted on every
		// call.
		if (isPulsing == false) {
			startPulse();
		}
		startSpinner();

	}

	private synchronized void startSpinner() {
		if (circleProgress != null) {
			pulseView.setVisibility(VISIBLE);
			circleProgress.setVisibility(VISIBLE);
			// Each spin step waits spinDuration (1000 ms) as its start offset and then animates
			// for 250 ms: first to 360 degrees, then, from the end listener, back to 0 after
			// another 1000 ms wait. The second step has no listener, so the chain ends there.
			CircleAngleAnimation spinAnimation = createSpinAnimation(
					360,
					spinDuration);
			spinAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					circleProgress
							.startAnimation(createSpinAnimation(
									0,
									spinDuration));
				}

			});

			circleProgress.startAnimation(spinAnimation);
		}
	}

	/**
	 * Loops while attached: each X-scale end calls this method again. One cycle is a 250 ms delay plus
	 * 150 ms down and 150 ms back, 550 ms in all. Y runs in step with X, so only X is listened to.
	 */
	private synchronized void startPulse() {
		if (pulseView != null) {
			pulseView.clearAnimation();
			isPulsing = true;
			ObjectAnimator pulseX = createPulseAnimator(pulseView,
					View.SCALE_X, pulseScale, pulseDuration);
			ObjectAnimator pulseY = createPulseAnimator(pulseView,
					View.SCALE_Y, pulseScale, pulseDuration);
			pulseX.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					if (!pulseStopped) {
						startPulse();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});

			AnimatorSet pulse = new AnimatorSet();
			pulse.play(pulseX).with(pulseY);
			// The delay is set on the set rather than on each animator, so both axes wait the same
			// 250 ms and stay in step.
			pulse.setStartDelay(pulseStartDelay);
			pulseAnimator = pulse;
			pulse.start();
		}
	}

	public void splitIcons() {
		isSplit = true;
		// The ring and pulse vanish at once, while the icons move 50 px apart over 500 ms after a
		// 250 ms delay.
		setIconsVisible(false);
		ObjectAnimator split = createSplitAnimator(leftIcon,
				View.TRANSLATION_X, -arcOffset, 500);
		ObjectAnimator rightSplit = createSplitAnimator(rightIcon,
				View.TRANSLATION_X, arcOffset, 500);

		AnimatorSet splitSet = new AnimatorSet();
		splitSet.play(split).with(rightSplit);
		splitSet.setStartDelay(pulseStartDelay);
		splitSet.start();
	}

	public void mergeIcons(final boolean showProgress, final int progress) {
		isSplit = false;
		// Both icons slide back to an X translation of 0. When the left slide ends, the view
		// either returns to the spinning progress state or, with showProgress false, draws the
		// given progress on the ring.
		ObjectAnimator split = createSplitAnimator(leftIcon,
				View.TRANSLATION_X, initialOffset, 500);
		ObjectAnimator rightSplit = createSplitAnimator(rightIcon,
				View.TRANSLATION_X, initialOffset, 500);

		AnimatorSet splitSet = new AnimatorSet();
		splitSet.play(split).with(rightSplit);
		splitSet.setStartDelay(pulseStartDelay);
		splitSet.start();

		split.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (showProgress) {
					showProgress();
				} else {
					setProgress(progress);
				}
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
	}

	public synchronized void setProgress(int progressValue) {
		if (circleProgress != null) {
			CircleAngleAnimation spinAnimation = createSpinAnimation(
					progressValue * 360 / 100, 0);
			circleProgress.startAnimation(spinAnimation);
		}
	}

	private ObjectAnimator createPulseAnimator(ImageView imageView,
			Property<View, Float> property, float value, int duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, property,
				value);
		// Reverse mode with one repeat makes one run go down to the target scale and back, 150 ms
		// each way.
		animator.setRepeatMode(ObjectAnimator.REVERSE);
		animator.setRepeatCount(1);
		animator.setDuration(duration);
		return animator;
	}

	private ObjectAnimator createSplitAnimator(ImageView imageView,
			Property<View, Float> property, float value, int duration) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(imageView, property,
				value);
		animator.setDuration(duration);
		return animator;
	}

	private CircleAngleAnimation createSpinAnimation(int degree, long offset) {
		CircleAngleAnimation spinAnimation = new CircleAngleAnimation(
				circleProgress,
				degree);
		spinAnimation.setDuration(250);
		spinAnimation.setStartOffset(offset);
		return spinAnimation;
	}

	public void setIconsVisible(boolean isProgressView) {
		// true shows the ring and pulse and hides all three icons; false does the reverse, with
		// the ring and pulse made INVISIBLE rather than GONE so they keep their space.
		if (isProgressView) {
			circleProgress.setVisibility(VISIBLE);
			staticIcon.setVisibility(GONE);
			leftIcon.setVisibility(GONE);
			rightIcon.setVisibility(GONE);
			pulseView.setVisibility(VISIBLE);
		} else {
			pulseView.setVisibility(INVISIBLE);
			circleProgress.setVisibility(INVISIBLE);
			staticIcon.setVisibility(VISIBLE);
			leftIcon.setVisibility(VISIBLE);
			rightIcon.setVisibility(VISIBLE);
		}
	}
}
