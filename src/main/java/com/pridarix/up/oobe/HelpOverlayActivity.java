/*
 * Shows a four-page help overlay that the user steps through with horizontal swipes handled in
 * onTouchEvent. The X position recorded on touch down is compared with the one on touch up to pick
 * a direction. The page dots are updated from the page shown before the flip, and then
 * FlipperHelper moves the ViewFlipper. Moving onto the last page changes the title, fills in band
 * content chosen by whether the current band is Sky or Thorpe, and turns the background black;
 * moving back off it restores white. Creating the activity also records in user preferences that
 * the overlay has been shown.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.FlipperHelper;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Activity showing swipeable help pages as an overlay.
 */
public class HelpOverlayActivity extends UpActivity {

	private ViewFlipper flipper;
	/**
	 * X coordinate of the last ACTION_DOWN, read on ACTION_UP to decide the swipe direction.
	 */
	private float touchStartX;

	public static final int PAGE_INDEX_0 = 0;
	public static final int PAGE_INDEX_1 = 1;
	public static final int PAGE_INDEX_2 = 2;
	public static final int PAGE_INDEX_3 = 3;

	private ImageView dotView1;
	private ImageView dotView2;
	private ImageView dotView3;
	private ImageView dotView4;
	private ImageView closeButton;
	private TextView titleText;
	private RelativeLayout contentLayout;
	private ImageView bandImage;
	private TextView bandTitleText;
	private TextView bandDescriptionText;

	private FlipperHelper flipperHelper;

	TextView hintText;
	
	
	/**
	 * Decided once in onCreate; stays false when there is no current band.
	 */
	private boolean isSkyOrThorpe = false;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

        final View layout = WidgetUtil.inflateWithFont(this, R.layout.do__2, null);
        setContentView(layout);
        
        contentLayout = (RelativeLayout) findViewById (R.id.nJ);
        // Starts white to match the first page; onTouchEvent switches to black only while page
        // index 3 is shown.
        contentLayout.setBackgroundColor (0xffffffff);// white

        hintText = (TextView) findViewById(R.id.yd);
        hintText.setVisibility(View.GONE);
        
		flipper = (ViewFlipper) findViewById (R.id.nK);

		// Every page change goes through this helper rather than calling the flipper directly.
		flipperHelper = new FlipperHelper(this, flipper);

		dotView1 = (ImageView)findViewById (R.id.nC);
		dotView2 = (ImageView)findViewById (R.id.nD);
		dotView3 = (ImageView)findViewById (R.id.nE);
		dotView4 = (ImageView)findViewById (R.id.nF);
		titleText = (TextView) findViewById (R.id.nI);
		titleText.setText(R.string.DA);
		
		closeButton = (ImageView)findViewById (R.id.nH);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Sky and Thorpe bands get a different last page
		BandManager bandManager = BandManager.getInstance();
		JBand band = bandManager.getCurrentBand();
		if (band != null) {
			if (band.getBandType() == BandManager.BandType.Thorpe 
					|| band.getBandType() == BandManager.BandType.Sky)
				isSkyOrThorpe  = true;
		}
		
		bandImage = (ImageView)findViewById (R.id.xS);
		bandTitleText = (TextView) findViewById (R.id.xU);
        bandDescriptionText = (TextView)findViewById (R.id.xT);

		
		// Remember that the overlay has been shown
		UserPreference up = UserPreference.fetchUserPreference ();
		up.mescreen_helpoverlay_shown = true;
		up.save ();

	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {
		switch (touchEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = touchEvent.getX();
			break;

		case MotionEvent.ACTION_UP:
			// If the start and end X are equal, the touch counts as no swipe and nothing changes.
			float currentX = touchEvent.getX();

			// handling RIGHT to LEFT swipe
			if (touchStartX > currentX) {
				// Dots are updated from the page displayed before the flip: on page 0, dot 1 gets
				// dO and dot 2 gets dP, so dP moves to the dot of the page being opened.
				if (flipper.getDisplayedChild() == PAGE_INDEX_0) {
					dotView1.setImageResource(R.drawable.dO);
					dotView2.setImageResource(R.drawable.dP);
				}
				else if (flipper.getDisplayedChild() == PAGE_INDEX_1) {
					dotView2.setImageResource(R.drawable.dO);
					dotView3.setImageResource(R.drawable.dP);
				}
				else if (flipper.getDisplayedChild() == PAGE_INDEX_2) {
					// Leaving page 2 for page 3 fills in the last page's title and band content
					// before that page is shown.
					dotView3.setImageResource(R.drawable.dO);
					dotView4.setImageResource(R.drawable.dP);
					titleText.setText(R.string.Gk);
					
					if (isSkyOrThorpe){
					bandImage.setImageResource (R.drawable.oQ);
					bandTitleText.setText(R.string.DV);
					bandDescriptionText.setText(R.string.Gh);
					} else {
					bandImage.setImageResource (R.drawable.oT);
					bandTitleText.setText(R.string.Gj);
					bandDescriptionText.setText(R.string.Gi);
					}
					
				}

				// if there is more to swipe
				if (flipper.getDisplayedChild() >= PAGE_INDEX_0 && flipper.getDisplayedChild() < PAGE_INDEX_3) {
					flipperHelper.showNextView();
				
					// Checked after the flip, so the black background is applied only once page 3
					// is on screen.
					if (flipper.getDisplayedChild() == PAGE_INDEX_3) {
						contentLayout.setBackgroundColor (0xff000000/*black*/);
					}
				}

			}
			// handling LEFT to RIGHT swipe
			else if (touchStartX < currentX) {

					if (flipper.getDisplayedChild() == PAGE_INDEX_1) {
						dotView2.setImageResource(R.drawable.dO);
						dotView1.setImageResource(R.drawable.dP);
					}
					else if (flipper.getDisplayedChild() == PAGE_INDEX_2) {
						dotView3.setImageResource(R.drawable.dO);
						dotView2.setImageResource(R.drawable.dP);
					}
					else if (flipper.getDisplayedChild() == PAGE_INDEX_3) {
						dotView4.setImageResource(R.drawable.dO);
						dotView3.setImageResource(R.drawable.dP);
						titleText.setText(R.string.DA);
					}

				// if there is more to swipe
				if (flipper.getDisplayedChild() <= PAGE_INDEX_3 && flipper.getDisplayedChild() > PAGE_INDEX_0) {
					flipperHelper.showPreviousView();

					// Leaving page 3 lands on page 2, which gets the white background back.
					if (flipper.getDisplayedChild() == PAGE_INDEX_2) {
						contentLayout.setBackgroundColor (0xffffffff/*white*/);
					}
				}

			}
			break;

		}
		return false;
	}

}
