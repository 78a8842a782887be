/*
 * Charts an achievement's buckets in one of two modes chosen by sub_type. Sub-types 101 and 102
 * get a cumulative line with value labels at the last point and at one-third and two-thirds. Any
 * other sub-type gets one bar per bucket plus a goal line. Each layout pass rebuilds every child
 * from the buckets, then init adds hidden overlays: a tooltip scrubber, a thumb marker and a
 * highlight band. The touch hooks from the base class fill and position those overlays at the
 * touched bucket, and release hides them again. dispatchDraw strokes the line path over the
 * children.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.achievement.RecordingScrubberView;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.ScoreUtils;

import java.text.NumberFormat;

/**
 * Display Achievement
 *
 */
public class AchievementRecordingView extends AbstractRecordingView {
    /**
     * When true, every layout pass slides each bar up into place; the change applies at the next
     * layoutContent.
     */
    private boolean animate = true;

    /**
     * Tooltip showing goal and value, recreated hidden by init on every layout pass.
     */
    private RecordingScrubberView scrubber;

    private ImageView thumb;

    /**
     * Bucket-wide band shown behind the touched bar in bar mode; it is only positioned in
     * onTouchAt.
     */
    private View highlight;
    
    /**
     * Vertical line following the finger in line-chart mode; it is only created in that branch of
     * layoutContent.
     */
    private View scrubLine;

    private Achievement achievement;

    private static final String TAG = "AchievementRecordingView";
    private Paint paint;
    /**
     * Polyline through the cumulative progression points, rebuilt in layoutContent and stroked in
     * dispatchDraw.
     */
    private Path path;
	/**
	 * Invisible full-height band near the last bar in bar mode.
	 */
	private View edgeLine;

    public AchievementRecordingView(final Context context) {
        super(context);
        setupDrawing();
    }

    public AchievementRecordingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    public AchievementRecordingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    @Override
    protected void setupDrawing() {
    	path = new Path();
    	
    	paint =  new Paint();
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(getResources().getColor(android.R.color.white));
    	paint.setStrokeWidth(10);
    }
    
    @Override
    protected void layoutContent(final int left, final int top, final int right, final int bottom) {
        // Without data the existing children are left as they are.
        if (achievement == null || achievement.getBuckets() == null) {
            return;
        }

        // Remove scrubbing features
        removeAllViews();

        Achievement.Bucket[] buckets = achievement.getBuckets();

        // With an empty array the view stays empty and the overlay setup at the end is skipped.
        if (buckets.length == 0) {
            return;
        }

        // Calculate maxValue
        int maxValue = 0;
        for (int i = 0; i < buckets.length; i++) {
            maxValue = buckets[i].value > maxValue ? buckets[i].value : maxValue;
        }

        int width = right - left;
        int gap = (int) (2 * getDensity());
        float offset = getPaddingLeft();
        int offsetTop = getPaddingTop();
        int height = bottom - top;
        // For example, width 300, 7 buckets and a 4 px gap (2 dp at density 2) give (300 - 6*4) /
        // 7 = 39 px.
        int bWidth = (width - (buckets.length - 1) * gap) / buckets.length;
        // Height available to bars and the goal line below the top padding; height itself already
        // excludes the bottom padding.
        int actualHeight = height - offsetTop;

        // Lay out the views for the recording.
        if (achievement != null && achievement.sub_type == 102 || achievement.sub_type == 101) {
            // Point i sits at i * oneBucketWidth, so the last point falls one bucket short of the
            // right edge. For example, width 300 and 6 buckets give 50 px per bucket and a last
            // point at 250.
            float oneBucketWidth = (float) width / buckets.length;
            
            String text = "";
            String oneThirdText = "";
            String twoThirdsText = "";
            if (achievement.sub_type == 102) {
            // The end label shows the last progression divided by 3600 in integer division, so
            // 9000 shows as 2.
            text = getContext()
                .getResources()
                .getString(R.string.j, buckets[buckets.length - 1].progression / 3600);
            // The third labels read buckets n/3 - 1 and 2n/3 - 1; for 7 buckets these are indices
            // 1 and 3. The guard keeps both indices valid.
            if (buckets.length >= 4) {
                oneThirdText = getContext()
                    .getResources()
                    .getString(R.string.j, buckets[(buckets.length / 3) - 1].progression / 3600);
                twoThirdsText = getContext()
                    .getResources()
                    .getString(R.string.j, buckets[(buckets.length * 2 / 3) - 1].progression / 3600);
            }
            } else {
            	NumberFormat nf = NumberFormat.getInstance();
            	int total = buckets[buckets.length -1].progression;
            	// The end label shows whichever is larger, achievement.count or the last
            	// cumulative progression.
            	text = nf.format(achievement.count > total ? achievement.count : total);
            	
            	if (buckets.length >= 4) {
	            	// Intermediate labels are rounded through roundValue, while the end label
	            	// keeps its exact number.
	            	oneThirdText = nf.format(roundValue(buckets[(buckets.length / 3) - 1].progression));
	            	twoThirdsText = nf.format(roundValue(buckets[(buckets.length * 2 / 3) - 1].progression));
            	}
            }

            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tv.setPadding(30, 25, 30, 25);
            tv.setTextColor(getResources().getColor(android.R.color.white));
            Drawable drawable = getResources().getDrawable(R.drawable.px);
            drawable.setAlpha(100);
            tv.setBackgroundResource(R.drawable.px);
            tv.setTextSize(10);
            tv.setText(text);
            // Measured here so that its width can center it on the last point and its height can
            // place the ruler and the path below it.
            tv.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
            addView(tv);
            // Centered horizontally on the last point's x at the top of the view.
            tv.layout((int) ((buckets.length - 1) * oneBucketWidth) - tv.getMeasuredWidth() / 2  + getPaddingLeft(), 
            			0, 
            			(int) ((buckets.length - 1) * oneBucketWidth + tv.getMeasuredWidth() / 2) + getPaddingLeft(), 
            			tv.getMeasuredHeight());
            
            
            View vr = new View(getContext());
            vr.setBackgroundColor(getResources().getColor(R.color.s));
            addView(vr);
            // A 2 px rule from 5 dp above the label's bottom down to the bottom of the content, at
            // the last point.
            vr.layout((int) ((buckets.length - 1) * oneBucketWidth) + getPaddingLeft(), 
		            (int) (tv.getMeasuredHeight() + 0 - 5* getDensity()), 
		              (int) ((buckets.length - 1) * oneBucketWidth + 2) + getPaddingLeft(), 
		            height);
            
            if (buckets.length >= 4) {
                TextView oneThirdLabel = new TextView(getContext());
                View viewRuler1 = new View(getContext());
                viewRuler1.setBackgroundColor(getResources().getColor(R.color.s));
                addView(viewRuler1);
	            oneThirdLabel.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	            oneThirdLabel.setPadding(10, 10, 10, 10);
	            oneThirdLabel.setTextColor(getResources().getColor(android.R.color.white));
	            oneThirdLabel.setText(oneThirdText);
	            oneThirdLabel.setTextSize(10);
	            oneThirdLabel.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
	            addView(oneThirdLabel);
	            // Label 10 dp from the top, centered on the same point whose progression it shows,
	            // with its ruler running from the label's bottom to the bottom of the content.
	            oneThirdLabel.layout(getPaddingLeft() + (int) ((getOneThirdIndex() - 1) * oneBucketWidth)  - oneThirdLabel.getMeasuredWidth() / 2, 
	            			(int) (10* getDensity()), 
	            			getPaddingLeft() + (int) ((getOneThirdIndex() - 1) * oneBucketWidth) + oneThirdLabel.getMeasuredWidth() / 2, 
	            			oneThirdLabel.getMeasuredHeight() + (int) (10* getDensity()));
	            viewRuler1.layout(getPaddingLeft() + (int) ((getOneThirdIndex() - 1) * oneBucketWidth) , 
	            			oneThirdLabel.getMeasuredHeight() + (int) (10* getDensity()), 
	            			getPaddingLeft() + (int) ((getOneThirdIndex() - 1) * oneBucketWidth) + 2 , 
	            			height);

                View viewRuler2 = new View(getContext());
                viewRuler2.setBackgroundColor(getResources().getColor(R.color.s));
                addView(viewRuler2);
	            TextView twoThirdsLabel = new TextView(getContext());
	            twoThirdsLabel.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	            twoThirdsLabel.setPadding(10, 10, 10, 10);
	            twoThirdsLabel.setTextColor(getResources().getColor(android.R.color.white));
	            twoThirdsLabel.setText(twoThirdsText);
	            twoThirdsLabel.setTextSize(10);
	            twoThirdsLabel.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
	            addView(twoThirdsLabel);
	            twoThirdsLabel.layout(getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth)  - twoThirdsLabel.getMeasuredWidth() / 2, 
	            			(int) (10* getDensity()), 
	            			getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth) + twoThirdsLabel.getMeasuredWidth() / 2, 
	            			twoThirdsLabel.getMeasuredHeight() + (int) (10* getDensity()));
	            viewRuler2.layout(getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth) , 
	            			twoThirdsLabel.getMeasuredHeight() + (int) (10* getDensity()), 
	            			getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth) + 2, 
	            			height);
            }

            scrubLine = new View(getContext());
            scrubLine.setBackgroundColor(getResources().getColor(android.R.color.white));
            addView(scrubLine);
            // Starts at the two-thirds point, invisible; updateBucketScrubber moves it under the
            // finger.
            scrubLine.layout(getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth),
            			0,
            			getPaddingLeft() + (int) ((getTwoThirdsIndex() - 1) * oneBucketWidth) + 2,
            			height);
            scrubLine.setAlpha(0);
            
            int textHeight = tv.getMeasuredHeight();
            // The path uses the height left under the end label. For example, height 200, label 40
            // and density 2 leave 150 px, and a point at half the total sits at y 125, drawn 5 px
            // higher.
            int heightWithoutTooltop = height - textHeight - (int) (5 * getDensity());
            int total = buckets[buckets.length - 1].progression;
            path.reset();
            for (int i = 0; i < buckets.length; i++) {
                float bx = getPaddingLeft() + i * oneBucketWidth;
                // The 1L forces long arithmetic so the product cannot overflow int. A zero total
                // puts every point at the bottom. A bucket above the last one's progression would
                // rise above the band.
                float by = height - (total == 0 ? 0 : (int) (1L * heightWithoutTooltop * buckets[i].progression / total));
                if (i == 0) {
                	// The first point is the path's starting move; every later point extends it
                	// with a line.
                	path.moveTo(getPaddingLeft(), by - 5);
                } else {
                	path.lineTo(bx, by - 5);
                }
            }
            
        } else {
            int goalColor;
            int goalValue;
            // Sub-type 1 scales its goal line by the step goal; every other bar sub-type uses the
            // sleep total, passed through the same default helper.
            if (achievement.sub_type == 1) {
                goalValue = ScoreUtils.MoveGoal.stepsGoalOrDefault(User.getCurrent().up_goals.move.steps);
                goalColor = R.drawable.az;
            } else {
                goalValue = ScoreUtils.MoveGoal.stepsGoalOrDefault(User.getCurrent().up_goals.sleep.total);
                goalColor = R.drawable.aA;
            }

            // Goal position on the bar scale. For example, actualHeight 200, maxValue 10000 and a
            // goal of 8000 give 160 px above the bottom; a goal above maxValue lands above the
            // top.
            int yGoal = height - goalValue * actualHeight / Math.max(maxValue, 1);

            for (int i = 0; i < buckets.length; i++) {
                View bucket = new View(getContext());
                // The last achievement.count bars get the goal drawable. For example, 7 buckets
                // with a count of 2 color indices 5 and 6; a count of 0 or less colors none.
                if (i < buckets.length - achievement.count) {
                    bucket.setBackgroundResource(R.drawable.Bt);
                } else {
                    bucket.setBackgroundResource(goalColor);
                }

                int bHeight = buckets[i].value * actualHeight / Math.max(maxValue, 1);
                int offsetLeft = (int) offset;
                int offsetRight = (int) (offset + bWidth);
                int offsetB = bottom;
                // Bars taller than the available height are clamped to it.
                int offsetT = height - Math.min(bHeight, actualHeight);

                // The tag is how bucketAt tells bars apart from labels and overlays.
                bucket.setTag(buckets[i]);
                addView(bucket);
                bucket.layout(offsetLeft, offsetT, offsetRight, offsetB);

                offset += bWidth + gap;

                if (animate) {
                    // Slides each bar up from one bar-height below its place over 500 ms. The
                    // listener clears the animation at the end so the bar stays at its laid-out
                    // position.
                    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationEnd(Animation animation) {
                            bucket.setAnimation(null);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    bucket.startAnimation(anim);
                }
            }

            View goalLine = new View(getContext());
            goalLine.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2));
            goalLine.setPadding(0, 0, 0, 0);
            goalLine.setBackgroundColor(getResources().getColor(android.R.color.white));
            addView(goalLine);
            // A 2 px line across the full content width at the goal height, with its label placed
            // 3 dp below it.
            goalLine.layout(getPaddingLeft(), yGoal, getPaddingLeft() + width, yGoal + 2);

            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tv.setPadding(0, 0, 0, 0);
            tv.setTextColor(getResources().getColor(android.R.color.white));
            tv.setText(getResources().getString(R.string.d));
            tv.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            addView(tv);
            tv.layout(getPaddingLeft(), (int) (3 * getDensity()) + yGoal, tv.getMeasuredWidth() + getPaddingLeft(), (int) (3 * getDensity()) + yGoal  + tv.getMeasuredHeight() );
            
            edgeLine = new View(getContext());
            edgeLine.setBackgroundResource(R.drawable.Bt);
            addView(edgeLine);
            // After the loop, offset is past the last bar plus one gap, so this band is one bar
            // wide and sits one gap right of the last bar.
            edgeLine.layout((int) offset - bWidth, 0, (int) offset, height);
            edgeLine.setAlpha(0);
        }

        // Added last so the overlays are drawn above every chart child.
        init();
    }
    
    private int getOneThirdIndex() {
        // Integer division, so 7 buckets give 2 and 8 give 2.
        return achievement.getBuckets().length / 3;
    }
    
    private int getTwoThirdsIndex() {
        return achievement.getBuckets().length * 2 / 3;
    }

    /**
     * Requires a non-null achievement; it is only called from layoutContent after that check. The
     * scrubber and thumb are measured here so the touch handlers can use their sizes, and the
     * thumb is capped at 20 by 20 px. All three overlays start fully transparent.
     */
    private void init() {
        // Remove last scrubbing view and add new one
        removeView(scrubber);
        removeView(thumb);

        scrubber = new RecordingScrubberView(getContext());
        if (achievement.sub_type == 101 || achievement.sub_type == 1) {
            scrubber.setTextColor(R.color.eD);
        } else {
            scrubber.setTextColor(R.color.gn);
        }
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        scrubber.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        scrubber.setSecondaryText("");
        scrubber.setAlpha(0.0f);
        addView(scrubber);

        thumb = new ImageView(getContext());
        thumb.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        thumb.setBackgroundResource(R.drawable.aC);
        thumb.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST));
        thumb.setAlpha(0.0f);
        addView(thumb);

        highlight = new View(getContext());
        highlight.setAlpha(0.0f);
        highlight.setBackgroundResource(R.drawable.Bt);
        addView(highlight);
    }

    @Override
    protected void onTouchReleased() {
        // Null checks cover a release arriving before the first layout has created the overlays.
        if (scrubLine != null) {
            scrubLine.setAlpha(0.0f);
        }
        if (scrubber != null) {
            scrubber.setAlpha(0.0f);
        }
        if (highlight != null) {
            highlight.setAlpha(0.0f);
        }
        if (thumb != null) {
            thumb.setAlpha(0.0f);
        }

    }

    @Override
    protected void onTouchAt(final float x, final float y) {
        if (scrubber == null || highlight == null || thumb == null) {
            return;
        }

        String trend = null;
        String value = null;

        // A null achievement or any sub-type other than 101 and 102 is handled as bar mode: it
        // finds the bar under x and highlights its column.
        if (achievement == null || achievement.sub_type != 102 && achievement.sub_type != 101) {
            // Find relevant bucket
        	
        	View bucket = bucketAt(x);
            if (bucket == null) {
                // A touch in a gap between bars or past the last bar returns here, leaving the
                // overlays where they were.
                return;
            }
            
            Achievement.Bucket b = (Achievement.Bucket) bucket.getTag();
            if (b == null) {
                return;
            }
            
			float xc = bucket.getX();
            float bw = bucket.getWidth();


            highlight.layout((int) xc, 0, (int) xc + (int) bw, getHeight());
            highlight.setAlpha(1.0f);
                
                // Step-style goal and value are shown as plain formatted numbers; the other
                // sub-types are shown as durations.
                if (achievement.sub_type == 101 || achievement.sub_type == 1) {
                    NumberFormat nf = NumberFormat.getInstance();
                    trend = nf.format(b.goal);
                    trend = getContext().getString(R.string.e, trend);
                    value = nf.format(b.value);
                    value = getContext().getString(R.string.g, value);
                } else {
                    value = ActivityUtil.formatDurationHtml((long) b.goal, getContext()).toString();
                    trend = getContext().getString(R.string.e, value);
                    value = ActivityUtil.formatDurationHtml((long) b.value, getContext()).toString();
                    value = getContext().getString(R.string.f, value);
                }
                
	            scrubber.setSecondaryText(trend);
	            scrubber.setPrimaryText(value);
	            scrubber.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

	            // The touch x is shifted by this view's X in its parent and clamped to the view's
	            // width.
	            int sx = (int) Math.max(0, Math.min(x - getX(), getWidth()));
	            // Keeps the tooltip from running off the right edge. For example, width 300,
	            // tooltip 120 px, density 2 and X 0 cap left at 200, so a touch at 250 still
	            // starts the tooltip at 200 minus the thumb width and 10 dp.
	            int left = Math.max(0, Math.min(sx, (int) getX() + getWidth()- scrubber.getMeasuredWidth() + (int) (10 *getDensity())));
	            
	            scrubber.layout(left - thumb.getMeasuredWidth() - (int) (10 * getDensity()), 
	            		0, getWidth(), 
	            		 scrubber.getMeasuredHeight());
	            scrubber.setAlpha(1.0f);

                // The thumb is centered on the touch x, just under the tooltip, overlapping it by
                // 2 px.
                thumb.layout(sx - thumb.getMeasuredWidth() / 2, 
						scrubber.getMeasuredHeight() - 2, 
						sx + thumb.getMeasuredWidth() / 2, 
						scrubber.getMeasuredHeight() + thumb.getMeasuredHeight());
	            
	           
	            thumb.setAlpha(1.0f);
                
            
        } else {
        	updateBucketScrubber(x);
        }
    }

	private void updateBucketScrubber(final float x) {
		String value;
     // Find the bucket we touched
        	
            Achievement.Bucket[] buckets = achievement.getBuckets();
            // Same spacing as the path points in layoutContent, since the base passes a width that
            // excludes both side paddings.
            float bucketWidth = (float) (getWidth() - (getPaddingLeft() + getPaddingRight())) / buckets.length;
            
            // Integer cast truncates toward zero. For example, width 300 and 6 buckets give 50 px,
            // so x 120 maps to bucket 2; a touch up to one bucket left of the padding still maps
            // to 0.
            int index = (int) ((x - getPaddingLeft()) / bucketWidth);
            String trend;
            if (index >= 0 && index < achievement.getBuckets().length) {
	            
	            
	            // Sub-type 102 formats as durations; 101 formats as plain numbers.
	            if (achievement.sub_type == 102) {
	                value = ActivityUtil.formatDurationHtml((long) achievement.getBuckets()[index].goal,
	                                                          getContext()).toString();
	                trend = getContext().getString(R.string.e, value);
	                value = ActivityUtil.formatDurationHtml((long) achievement.getBuckets()[index].value,
	                                                          getContext()).toString();
	                value = getContext().getString(R.string.f, value);
	            } else {
	                NumberFormat nf = NumberFormat.getInstance();
	                value = nf.format(achievement.getBuckets()[index].goal);
	                trend = getContext().getString(R.string.e, value);
	                value = nf.format(achievement.getBuckets()[index].value);
	                value = getContext().getString(R.string.g, value);
	            }
	            scrubber.setPrimaryText(value);
	            scrubber.setSecondaryText(trend);
	            int sx = (int) x;
	            sx = Math.max(0, Math.min(sx, getWidth()));
	            scrubber.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
	            int left = Math.max(0, Math.min(sx, getWidth()- scrubber.getMeasuredWidth() + (int) (10 *getDensity())));
	            
	            scrubber.layout(left - thumb.getMeasuredWidth() - (int) (10 * getDensity()), 
	            		0, getWidth(), 
	            		 scrubber.getMeasuredHeight());
	            scrubber.setAlpha(1.0f);

                thumb.layout(sx - thumb.getMeasuredWidth() / 2, 
						scrubber.getMeasuredHeight() - 2, 
						sx + thumb.getMeasuredWidth() / 2, 
						scrubber.getMeasuredHeight() + 0 + thumb.getMeasuredHeight());
	            
	           
	            thumb.setAlpha(1.0f);
	            
	            // A 1 px line from just under the thumb down to the height minus the vertical
	            // padding.
	            scrubLine.layout(sx, 
	            		scrubber.getMeasuredHeight() + 0 + thumb.getMeasuredHeight() - 2, 
	            		sx + 1, 
	            		getHeight() - (getPaddingTop() + getPaddingBottom()));    	
	            scrubLine.setAlpha(1.0f);
            } else {
                // A touch outside the buckets hides every overlay.
                scrubLine.setAlpha(0.0f);
                scrubber.setAlpha(0.0f);
                thumb.setAlpha(0.0f);
                highlight.setAlpha(0.0f);
            }
	}

    private View bucketAt(final float x) {
        // The same shift by the view's X as in onTouchAt, so bars are matched against the adjusted
        // x.
        int localX = (int) (x - getX());

        View bucket = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (tag != null && tag instanceof Achievement.Bucket) {
                // Edges are inclusive, and the first tagged child in child order wins.
                if (localX >= child.getX() && localX <= child.getX() + child.getWidth()) {
                    bucket = child;
                    break;
                }
            }
        }
        return bucket;
    }

    public void setAchievement(final Achievement achievement) {
        this.achievement = achievement;
        // Forces layoutContent on the next pass even when the size has not changed.
        invalidateLayout();
    }

    public void setAnimate(final boolean animate) {
        this.animate = animate;
    }

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 101)) {
			// Drawn after the children so the line lies over the labels and rulers; other
			// sub-types skip it.
			canvas.drawPath(path, paint);
		}
	}
    // Rounds to the nearest hundred thousand above 100000, otherwise to the nearest thousand
	int roundValue(int value) {
		// Math.round rounds halves up. For example, 149999 gives 100000, 250000 gives 300000, 1499
		// gives 1000, and exactly 100000 goes through the thousand branch and stays 100000.
		return value > 100000 ? (int) (Math.round(value / 100000D) * 100000L) : (int) (Math.round(value / 1000D) * 1000L) ;
	}
}
