/*
 * Draws a meter as a base image with a fill image stacked over it, the fill wrapped in a
 * ClipDrawable that reveals it from the bottom up. setLevel picks the base image for a level from
 * 3 to 9 and stores the level. updateMeter then picks the fill image from that level and whether
 * the value exceeds 100, scans the fill bitmap for its top and bottom opaque rows, and clips so
 * the fill rises from the bottom edge by the given percent. setLevel should therefore come before
 * updateMeter for the fill to match the base.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridarix.up.R;

public class NutritionLevelMeter extends RelativeLayout {

	/**
	 * Selects which pair of images is used; values outside 3 to 9 fall back to the defaults.
	 */
	private int level = 0;
	/**
	 * Set by measureEdges and read by getClipLevel, so these describe the last fill bitmap
	 * measured.
	 */
	private int imageHeight;
	// pixel positions of meter edges
	private int topEdge;
	private int bottomEdge;

	private ImageView baseImage;
	private ImageView levelImage;
	
	public NutritionLevelMeter(Context context) {
		super(context);

		this.initViews();
	}
	
	public NutritionLevelMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}
	
	public NutritionLevelMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initViews();
	}
	
	private void initViews() {
		
		this.baseImage = new ImageView(this.getContext());
		this.baseImage.setImageResource(R.drawable.sb);
		this.addView(baseImage);
		
		this.levelImage = new ImageView(this.getContext());
		this.addView(levelImage);
		Drawable d = this.getResources().getDrawable(R.drawable.sc);
		ClipDrawable cd = new ClipDrawable(d, Gravity.BOTTOM, ClipDrawable.VERTICAL);
		this.levelImage.setImageDrawable(cd);
	}
	
	public void setLevel(int level) {
		this.level = level;
		this.baseImage.setImageResource(this.getBaseDrawableId(level));
	}
	
	/**
	 * value is a percent of the meter's inner height, and the fill must be a BitmapDrawable for
	 * measureEdges. Edges are measured before the clip level is computed because getClipLevel
	 * reads them.
	 */
	public void updateMeter(int value) {
		Drawable d = this.getResources().getDrawable(this.getLevelDrawableId(value));
		this.measureEdges(d);
		ClipDrawable cd = new ClipDrawable(d, Gravity.BOTTOM, ClipDrawable.VERTICAL);
		this.levelImage.setImageDrawable(cd);
		cd.setLevel(this.getClipLevel(value));
		cd.invalidateSelf();
	}
	
	private int getLevelDrawableId(int value) {
		
		int resId = R.drawable.sq;
		// Values up to 100 and above 100 use different fill images for the same level, except
		// level 3, which uses one image for both.
		if (value <= 100) {
			switch (this.level) {
				case 3: resId = R.drawable.sq; break;
				case 4: resId = R.drawable.rW; break;
				case 5: resId = R.drawable.se; break;
				case 6: resId = R.drawable.sn; break;
				case 7: resId = R.drawable.sh; break;
				case 8: resId = R.drawable.sk; break;
				case 9: resId = R.drawable.rZ; break;
				default: resId = R.drawable.sc; break;
			}
		}
		else {
			switch (this.level) {
				case 3: resId = R.drawable.sq; break;
				case 4: resId = R.drawable.rX; break;
				case 5: resId = R.drawable.sf; break;
				case 6: resId = R.drawable.so; break;
				case 7: resId = R.drawable.si; break;
				case 8: resId = R.drawable.sl; break;
				case 9: resId = R.drawable.sa; break;
				default: resId = R.drawable.sc; break;
			}
		}
		
		return resId;
	}
	
	private int getBaseDrawableId(int level) {
		
		int resId = R.drawable.sb;
		switch (level) {
			case 3: resId = R.drawable.sp; break;
			case 4: resId = R.drawable.rV; break;
			case 5: resId = R.drawable.sd; break;
			case 6: resId = R.drawable.sm; break;
			case 7: resId = R.drawable.sg; break;
			case 8: resId = R.drawable.sj; break;
			case 9: resId = R.drawable.rY; break;
			default: resId = R.drawable.sb; break;
		}
		
		return resId;
	}
	
	/**
	 * Maps a percent to a ClipDrawable level out of 10000 of the bitmap height, adding the rows
	 * below the bottom edge so the fill starts there. E.g. height 200, edges 20 and 180: maxHeight
	 * 160, offset 20; 50 percent gives (80 + 20) * 10000 / 200 = 5000, and 150 percent is capped
	 * at 160, giving 9000. Integer division truncates each step.
	 */
	private int getClipLevel(int percent) {
		int maxHeight = this.bottomEdge - this.topEdge;
		int offset = this.imageHeight - this.bottomEdge;
		return ((Math.min(maxHeight * percent/100, maxHeight)+offset) * 10000/this.imageHeight);
	}

	private void measureEdges(Drawable d) {
		
		// get the pixel positions of edges
		Bitmap b = ((BitmapDrawable)d).getBitmap();
		int width = b.getWidth();
		this.imageHeight = b.getHeight();
		for (int i = 0; i < this.imageHeight; i++) {
			for (int j = 0; j < width; j++) {
				if (Color.alpha(b.getPixel(j, i)) > 0) {
					this.topEdge = i;
					break;
				}
			}
		}
		for (int i = this.imageHeight-1; i > 0; i--) {
			for (int j = 0; j < width; j++) {
				if (Color.alpha(b.getPixel(j, i)) > 0) {
					this.bottomEdge = i;
					break;
				}
			}
		}
		
		// The swap puts those two rows back as top above bottom; a fully transparent bitmap leaves
		// both fields at their earlier values.
		if (this.topEdge > this.bottomEdge) {
			int temp = this.bottomEdge;
			this.bottomEdge = this.topEdge;
			this.topEdge = temp;
		}
	}
}
