/*
 * Draws a thin stroked outline whose shape is chosen by an integer style read from the view's
 * styled attributes. The constructors resolve that style and cache the screen size and dimension
 * resources. onDraw builds five points for the chosen style from dp-based step sizes and half the
 * screen width. drawPolyline then sets the colour, joins the points into the shared path field and
 * strokes it, and dispatchDraw strokes that same path again with the same paint.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.pridarix.up.R;

public class MeScreenHelpPointer extends View {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels in one dp, truncated to int. At density 2.0 this is 2, giving bigStep 20, halfStep 10
	 * and smallStep 40 pixels. Field initializers run after the View superclass constructor, so
	 * getResources is usable here.
	 */
	int dpUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
	int bigStep = dpUnit * 10;
	int halfStep = dpUnit * 5;
	int smallStep = dpUnit * 20;
	Path path = new Path();
	/**
	 * Picks the shape in onDraw. Values 0 and 2 through 7 have branches; 1 or any other value
	 * draws nothing.
	 */
	int pointerStyle = 0;
	int strokeMode = 0;
	private Context context = null;
	int screenWidth;
	int screenHeight;
	int topOffset;
	int middleOffset;
	int bottomOffset;
	int stepHeight;
	
	public MeScreenHelpPointer(Context context) {
		super(context);
		this.context = context;
		loadDimensions();
	}

	public MeScreenHelpPointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attribute index 0 of the fs styleable supplies pointerStyle, defaulting to 0 when
		// absent.
		TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.fs);
		pointerStyle = a.getInt(0, 0);
		this.context = context;
		loadDimensions();
		
		DisplayMetrics displaymetrics = this.context.getResources().getDisplayMetrics();
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		// recycle
		a.recycle();
	}

	/**
	 * This constructor calls loadDimensions, as the other constructors do.
	 */
	public MeScreenHelpPointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray stylizedContext = context.obtainStyledAttributes(attrs, R.styleable.fs, defStyle, 0);
		pointerStyle = stylizedContext.getInt(0, 0);
		this.context = context;
		loadDimensions();
		stylizedContext.recycle();
	}
	
	/**
	 * Stores the display size in pixels and four dimension resources, truncated to int. onDraw
	 * uses screenWidth for where the horizontal styles end and stepHeight for the length of style
	 * 7.
	 */
	private void loadDimensions(){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		topOffset = (int) getResources().getDimension(R.dimen.eD);
		middleOffset = (int) getResources().getDimension(R.dimen.eE);
		bottomOffset = (int) getResources().getDimension(R.dimen.eC);
		stepHeight	 = (int) getResources().getDimension(R.dimen.di);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pointerStyle == 0) {
			// Style 0 runs along y=0, dips in a V to (30 dp, 10 dp), and ends 20 dp short of
			// mid-screen. On a 1080 px screen at density 2, the last x is 540 - 40 = 500.
			Point points[] = {
				new Point(0, 							 0),
				new Point(smallStep, 					 0),
				new Point(bigStep * 3, 					 bigStep),
				new Point(bigStep * 4, 					 0),
				new Point((screenWidth / 2) - smallStep, 0)};
				drawPolyline(canvas, points);
	
		} else if (pointerStyle == 2) {
			// Style 2 mirrors style 0 vertically, so the V points up to y=0.
			Point points[] = {
				new Point(0, 							 bigStep),
				new Point(smallStep, 					 bigStep),
				new Point(bigStep * 3, 					 0),
				new Point(bigStep * 4, 					 bigStep),
				new Point((screenWidth / 2) - smallStep, bigStep)};
			drawPolyline(canvas, points);
	
		} else if (pointerStyle == 3) {
			// Style 3 runs leftward from mid-screen with the V 30 dp left of centre. The last x is
			// 1000 dp left of centre, which lies past the left edge unless half the screen is
			// wider.
			Point points[] = {
				new Point(screenWidth / 2, 						 	  0),
				new Point((screenWidth / 2) - smallStep,   			  0),
				new Point((screenWidth / 2) - (bigStep * 3), 		  bigStep),
				new Point((screenWidth / 2) - (bigStep * 4),   		  0),
				new Point((screenWidth / 2) - (bigStep * 100), 		  0)};
			drawPolyline(canvas, points);
			
		} else if (pointerStyle == 4) {
			Point points[] = {
				new Point(screenWidth / 2, 						 	  bigStep),
				new Point((screenWidth / 2) - smallStep,   			  bigStep),
				new Point((screenWidth / 2) - (bigStep * 3), 		  0),
				new Point((screenWidth / 2) - (bigStep * 4),   		  bigStep),
				new Point((screenWidth / 2) - (bigStep * 100), 		  bigStep)};
			drawPolyline(canvas, points);
			
		} else if (pointerStyle == 5) {
			// Style 5 sits at y=bigStep with an upward V peaking 10 dp before mid-screen, then
			// runs right to x = 1000 dp. Style 6 below is the same shape flipped.
			Point points[] = {
				new Point(0,                                           bigStep),
				new Point((screenWidth / 2) - smallStep,   	 		   bigStep),
				new Point((screenWidth / 2) - (bigStep), 		       0),
				new Point((screenWidth / 2),   		 			       bigStep),
				new Point((bigStep * 100), 								bigStep)};
			drawPolyline(canvas, points);
			
		} else if (pointerStyle == 6) {
			Point points[] = {
				new Point(0, 							  	  	  0),
				new Point((screenWidth / 2) - smallStep,   			  0),
				new Point((screenWidth / 2) - (bigStep), 			  bigStep),
				new Point((screenWidth / 2),   		  	  			  0),
				new Point((bigStep * 100), 		  		      		  0)};
			drawPolyline(canvas, points);
		} else if (pointerStyle == 7) {
			// Style 7 is vertical: a line at x=halfStep from 0 to stepHeight with a chevron
			// bulging right at its midpoint. With stepHeight 100 px and halfStep 10 px, the tip is
			// at (20, 50).
			Point points[] = {
				new Point(halfStep,   			 						0),
				new Point(halfStep,   			 						(stepHeight/2) - halfStep),
				new Point(halfStep + halfStep, 			  				stepHeight/2),
				new Point(halfStep,   		  	  			  			(stepHeight/2) + halfStep),
				new Point(halfStep, 		  		   					    stepHeight)};
			drawPolyline(canvas, points);
		}
	}

	/**
	 * Styles 6 and 7 get white and all others holo_blue_dark. The stroke width is 2 pixels, not
	 * dp.
	 */
	private void drawPolyline(Canvas canvas, Point[] points) {
		if(pointerStyle == 6 || pointerStyle == 7){
			paint.setColor(getResources().getColor(android.R.color.white));
		}else{
			paint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		
		// The first point starts a contour with moveTo and each later point adds a straight
		// segment. The contour is appended to the path field, keeping whatever it already held.
		boolean first = true;
		for (Point point : points) {
			if (first == true) {
				path.moveTo(point.x, point.y);
				first = false;
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		canvas.drawPath(path, paint);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Strokes the path field again after children, using the paint as drawPolyline last set
		// it.
		canvas.drawPath(path, paint);
	}
}
