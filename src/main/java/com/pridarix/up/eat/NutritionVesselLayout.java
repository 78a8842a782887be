/*
 * Lets the user set a food amount by dragging vertically on a vessel picture whose fill follows
 * the drag. setVesselType inflates the layout for the vessel kind and loads content and mask
 * bitmaps; initLayout then sets the full height and a starting displacement of one fifth of it,
 * which stands for the food item's own amount. onTouchEvent turns finger movement into
 * displacement steps, redraws the fill, rewrites the amount text and calls the update listener.
 * setVesselType must run before setFoodItem and any touch, and touch handling needs the scroll
 * view and listener passed to the four-argument constructor.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.utils.WidgetUtil;

public class NutritionVesselLayout extends LinearLayout {

	/**
	 * Vessel kinds accepted by setVesselType; cup shares the beaker layout, bitmaps and height
	 * offset.
	 */
	private final static String VESSEL_PLATE = "plate";
	private final static String VESSEL_BOWL = "bowl";
	private final static String VESSEL_CUP = "cup";
	private final static String VESSEL_BEAKER = "beaker";
	private final static String VESSEL_GLASS = "glass";
	private final static String VESSEL_SCALE = "scale";
	
	/**
	 * Finger pixels per displacement unit: each full 3 px of vertical movement changes
	 * displacement by 1.
	 */
	private static final int DRAG_STEP_DIVISOR = 3;
	private static final String TAG = "com.pridarix.up.eat.NutritionVesselLayout";

	private ImageView vesselImage;
	public TextView amountView;
	
	private Bitmap mainImage;
	private Bitmap maskImage;
	private Canvas maskCanvas;
	private Paint mPaint;
	private Resources res;
	
	/**
	 * fullHeight is the usable bitmap height in pixels, displacement grows as the finger moves up,
	 * and minDisplacement is the starting displacement, used as the unit for the amount ratio.
	 */
	protected double fullHeight;
	protected double displacement;
	protected double minDisplacement;
	/**
	 * Replaced by 0.1 over the food amount in setFoodItem; it scales the lower bound on
	 * displacement and is the smallest space still redrawn.
	 */
	private double minVesselDisplacement = 10;
	protected int index;
	public FoodItem foodItem;
	private ScrollView scrollView;
	
	float downX;
	float downY;
	float moveX;
	float moveY;
	Context context;
	private float verticalOffset;
	
	RelativeLayout vesselContainer;

	// interface for update listener
	NutritionUpdateInterface updateListener;
	
	public NutritionVesselLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		
		this.context = context;
		this.init();
	}
	
	public NutritionVesselLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		this.context = context;
		this.init();
	}
	
	public NutritionVesselLayout(Context context, ScrollView scrollView, NutritionUpdateInterface listener, int index) {
		super(context);
		
		this.context = context;
		this.setGravity(Gravity.CENTER);
		this.scrollView = scrollView;
		this.updateListener = listener;
		this.index = index;
		this.init();
	}
	
	private void init() {
	}
	
	/**
	 * initLayout inflates on top of any existing children, so earlier vessel views stay until this
	 * is called.
	 */
	public void clear() {
		this.removeAllViews();
	}
	
	/**
	 * Needs amountView, so it must follow setVesselType. A missing measurement is written into the
	 * passed FoodItem itself, and later updates reuse it.
	 */
	public void setFoodItem(FoodItem fi) {
		JBLog.debug(TAG, "setFoodItem measurement = " + fi.measurement);
		this.foodItem = fi;
		// fall back to the default measurement when none is set
		if (this.foodItem.measurement == null)
			this.foodItem.measurement = this.getContext().getString(R.string.cr);
		String text = this.getContext().getString(R.string.co, this.foodItem.amount, this.foodItem.measurement);
		this.amountView.setText(text);
		
		// E.g. an amount of 2 gives 0.05; an amount of 0 gives infinity, since this is double
		// division.
		this.minVesselDisplacement = 0.1/fi.amount;
		JBLog.debug(TAG, "setFoodItem Amount = %f, MIN_VESSEL_DISPLACEMENT = %f", fi.amount, this.minVesselDisplacement);
	}
	
	/**
	 * A null type does nothing; any non-null type first recycles the current bitmaps, so an
	 * unrecognized type leaves none loaded.
	 */
	public void setVesselType(String type) {
		JBLog.debug(TAG, "vessel type = " + type);
		if (type != null) {
			
			if (this.mainImage != null) {
				this.mainImage.recycle();
				this.mainImage = null;
			}
			
			if (this.maskImage != null) {
				this.maskImage.recycle();
				this.maskImage = null;
			}
				
			
			
			if (type.equals(VESSEL_BEAKER) || type.equals(VESSEL_CUP)) {
				JBLog.debug(TAG, "setting BEAKER layout");
				this.initLayout(VESSEL_BEAKER, R.layout.cx, R.drawable.yN, R.drawable.yO);
			} else if (type.equals(VESSEL_BOWL)) {
				this.initLayout(VESSEL_BOWL, R.layout.cy, R.drawable.yR, R.drawable.yS);
			} else if (type.equals(VESSEL_GLASS)) {
				this.initLayout(VESSEL_GLASS, R.layout.cz, R.drawable.yV, R.drawable.yW);
			} else if (type.equals(VESSEL_PLATE)) {
				this.initLayout(VESSEL_PLATE, R.layout.cA, R.drawable.yZ, R.drawable.za);
			} else if (type.equals(VESSEL_SCALE)) {
				this.initLayout(VESSEL_SCALE, R.layout.cB, R.drawable.zd, R.drawable.ze);
			}
			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
	    // Returning true keeps the move and up events coming to this view after the down event.
	    switch(event.getAction()){
	        case MotionEvent.ACTION_DOWN:
	        	// Stops the parent ScrollView from taking the gesture, so vertical drags change
	        	// the fill instead of scrolling; ACTION_UP hands control back.
	        	this.scrollView.requestDisallowInterceptTouchEvent(true);
	        	this.downX = event.getX();
				this.downY = event.getY();
	          break;
	      case MotionEvent.ACTION_UP:
	    	  this.scrollView.requestDisallowInterceptTouchEvent(false);
	          break;
	      case MotionEvent.ACTION_MOVE:
	    	  this.moveX = event.getX();
	    	  this.moveY = event.getY();
	    	  // E.g. 10 px of movement gives floor(10 / 3) = 3 steps; under 3 px nothing changes
	    	  // and downY stays put, so small moves add up until a step is reached.
	    	  int distance = (int)Math.floor(Math.abs((this.moveY-this.downY)/DRAG_STEP_DIVISOR));
	    	  if (distance == 0)
	    		  break;
	    	  // Moving the finger down lowers displacement and moving it up raises it.
	    	  double velocity = (this.downY<this.moveY) ? -distance : distance;
	    	  this.displacement += velocity;
	    	  // E.g. with height 200 (minDisplacement 40) and an amount of 2
	    	  // (minVesselDisplacement 0.05), displacement cannot go below 2.0; there is no upper
	    	  // bound.
	    	  if (this.displacement < this.minDisplacement * this.minVesselDisplacement)
	    		  this.displacement = this.minDisplacement * this.minVesselDisplacement;
	    	  Double availableDisp = this.fullHeight - this.displacement;
	    	  // The fill is redrawn only while the space left is larger than
	    	  // minVesselDisplacement; past that the picture stays but the amount still changes.
	    	  if (availableDisp > this.minVesselDisplacement)
	    		  this.redrawVessel(availableDisp);
	    	  
	    	  // Passes the ratio to the starting displacement, e.g. 80 / 40 = 2 shows twice the
	    	  // item amount.
	    	  this.updateDisplacement(this.displacement/this.minDisplacement, true);
	    	  
	    	  // Moving the anchor to the current point makes the next step count only new
	    	  // movement; the sub-step remainder of this move is dropped.
	    	  this.downX = this.moveX;
	    	  this.downY = this.moveY;
	          break;
	       default:
	    	   break;
	    }  
	    return true;
	}
	
	/**
	 * value is a displacement ratio, and the text shows amount times value, e.g. amount 1.5 at
	 * ratio 2 gives 3.0. When updateListener is true the listener field must be set.
	 */
	protected void updateDisplacement(double value, boolean updateListener) {

		Double d_amount = this.foodItem.amount * value;
		// fall back to the default measurement when none is set
		if (this.foodItem.measurement == null)
				this.foodItem.measurement = this.getContext().getString(R.string.cr);
		String t = this.getContext().getString(R.string.co, d_amount, this.foodItem.measurement);
		this.amountView.setText(t);
		
		if (updateListener)
			this.updateListener.onNutritionChanged(value, this.index, this.getAvailableDisplacement(), this.displacement, this.fullHeight);
		
	}

	protected void redrawVessel(double height) {

		// Every call makes a new bitmap the size of the content image, and it becomes the
		// ImageView's image.
		Bitmap b = Bitmap.createBitmap(this.mainImage.getWidth(), this.mainImage.getHeight(), Bitmap.Config.ARGB_8888);
		this.maskCanvas.setBitmap(b);

		this.mPaint.setFilterBitmap(false);
		
		// the liquid height is rounded to multiples of 0.1
		double roundedHeight = Math.round(height*10)/10.0;
		// Drawing the content height pixels lower leaves that many rows empty at the top, so a
		// larger height means a lower fill.
		this.maskCanvas.drawBitmap(this.mainImage, 0, (float)roundedHeight, this.mPaint);
		mPaint.setColor(Color.BLACK);
	    // DST_IN keeps the drawn content only where the mask is opaque, cutting it to the vessel's
	    // shape; the xfermode is cleared afterwards so later draws with this Paint are plain.
	    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));  
	    mPaint.setAntiAlias(true);
	    this.maskCanvas.drawBitmap(this.maskImage, 0, 0, mPaint);
	    mPaint.setXfermode(null);
	    
	    if (this.vesselImage != null)
	    	this.vesselImage.setImageBitmap(b);
	    else
	    	JBLog.debug(TAG, "img is NULL");
	}
	
	/**
	 * Returns 0 for an unknown kind, which initLayout treats as no offset.
	 */
	private int getVesselHeightDimenId(String vessel) {
		int id = 0;
		if (vessel.equals(VESSEL_BEAKER) || vessel.equals(VESSEL_CUP)) {
			JBLog.debug(TAG, "getting BEAKER vessel height");
			id = R.dimen.eK;
		}
		else if (vessel.equals(VESSEL_BOWL))
			id = R.dimen.eL;
		else if (vessel.equals(VESSEL_GLASS))
			id = R.dimen.eM;
		else if (vessel.equals(VESSEL_PLATE))
			id = R.dimen.eN;
		else if (vessel.equals(VESSEL_SCALE))
			id = R.dimen.eO;
		return id;
	}

	/**
	 * The fill height is the content bitmap height minus a per-kind dimension offset. E.g. 250 px
	 * minus a 50 px offset gives 200, so displacement and minDisplacement start at 200 / 5 = 40 by
	 * integer division, and the first redraw leaves 160 px empty above the fill.
	 */
	private void initLayout(String type, int resid, int mainImageRes, int maskImageRes) {
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(resid, this);
		this.vesselImage = (ImageView)this.findViewById(R.id.tW);
		this.amountView = (TextView)this.findViewById(R.id.Rh);
		WidgetUtil.applyDefaultTypeface(this.context, this.amountView);
		
		this.maskCanvas = new Canvas();
		this.res = this.getResources();

		this.mainImage = BitmapFactory.decodeResource(this.res, mainImageRes);
		JBLog.debug(TAG, "initateLayout mainImage HEIGHT = %d", this.mainImage.getHeight());
		this.maskImage = BitmapFactory.decodeResource(this.res, maskImageRes);
		JBLog.debug(TAG, "initateLayout mask HEIGHT = %d", this.maskImage.getHeight());
		this.mPaint = new Paint();
		
		int hightId = this.getVesselHeightDimenId(type);
		int vesselOffset = 0;
		if (hightId != 0)
			vesselOffset = (int)this.res.getDimension(hightId);
		int height = this.mainImage.getHeight() - vesselOffset;
		JBLog.debug(TAG, "height = " + height);
		int beginHeight = height - height/5;
		this.displacement = height/5;
		this.minDisplacement = this.displacement;
		
		JBLog.debug(TAG, "begin Height = " + beginHeight + " mAdder = " + this.displacement);
		this.fullHeight = height;
		
		this.redrawVessel(beginHeight);
		
	}
	
	protected int getIndex() {
		return this.index;
	}
	
	protected double getDisplacement() {
		return this.displacement;
	}
	
	protected double getFullHeight() {
		return this.fullHeight;
	}
	
	/**
	 * Never returns less than minVesselDisplacement plus 0.1: with full height 200 and
	 * displacement 199.99, the 0.01 left under a 0.05 minimum becomes 0.15.
	 */
	protected double getAvailableDisplacement() {
		
		double d = this.fullHeight - this.displacement;
		if (d < this.minVesselDisplacement)
			d = this.minVesselDisplacement + 0.1;
		return d;
	}
	
	/**
	 * Rounds to one decimal, e.g. 85 / 40 = 2.125 becomes 2.1.
	 */
	protected double getDisplacementRatio() {
		return Math.round(((this.displacement/this.minDisplacement)*10))/10.0;
	}
	
	/**
	 * These setters change the fields without redrawing or updating the text, so a caller has to
	 * do that separately.
	 */
	protected void setDisplacement(double displacement) {
		this.displacement = displacement;
	}
	
	protected void setFullHeight(double fullHeight) {
		this.fullHeight = fullHeight;
	}
}
