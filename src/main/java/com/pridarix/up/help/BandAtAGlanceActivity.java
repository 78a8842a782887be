/*
 * Shows a six-page swipeable help guide for the current band, with a row of six indicator images
 * marking the visible page. onCreate builds a ViewPager in code and inserts it as the first child
 * of a container from the layout. ImagePagerAdapter inflates each page from pageLayouts and fills
 * in its text and picture, and HelpUtils picks the pictures from the current band. currentPage is
 * shared by onCreate, selectBandPage and updateIndicator, and it must be set before the pager is
 * added and scrolled so that the start page and the lit indicator agree.
 */
package com.pridarix.up.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class BandAtAGlanceActivity extends UpActivity {
	/**
	 * Boolean intent extra; when true, the guide may open on the last page instead of the first.
	 */
	public static String EXTRA_FROM_BAND_MANAGEMENT = "from_band_management";
	private static final String TAG = "armstrong.help.BandAtAGlanceActivity";
	private ViewPager pager;
    JBand band = null;

	/**
	 * pageLayouts and indicatorIds are parallel: index i of each belongs to page i. Both must keep
	 * the same length, because getCount takes the page count from pageLayouts alone.
	 */
	int[] pageLayouts = { R.layout.dk, R.layout.di, R.layout.dm, R.layout.du, R.layout.dt, R.layout.dj };
	int[] indicatorIds = { R.id.gC, R.id.gD, R.id.gE, R.id.gF, R.id.gG, R.id.gH };
	/**
	 * Index of the page whose indicator is lit; updateIndicator reads it as the old page before
	 * overwriting it.
	 */
	private int currentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initToolbar();
        setActionBarTitleRes(BandUtils.getBandNameResId(BandManager.getInstance().getCurrentBand()));


        setContentView(R.layout.dh);
		findViewById(R.id.gI).setVisibility(View.GONE);

		pager = new ViewPager(this);
		pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});

		ViewGroup pagerContainer = (ViewGroup) findViewById(R.id.Iy);

        Intent intent = getIntent();
        boolean goToBands = intent.getBooleanExtra(EXTRA_FROM_BAND_MANAGEMENT, false);
        // Only the band-management entry point can jump ahead; on any other entry currentPage
        // stays 0.
        if (goToBands == true) {
            selectBandPage();
        }

		// Inserting at index 0 puts the pager first among the container's children, so any other
		// children are drawn over it.
		pagerContainer.addView(pager, 0);
		pager.setCurrentItem(currentPage);

		// On this first call currentPage already equals the position, so the same indicator is
		// dimmed and then lit. This lights the start page without waiting for a page change.
		updateIndicator(currentPage);
	}

    /**
     * Moves the start page to 5, the last page, only when a current band exists and reports a low
     * battery. With no band or a normal battery the guide starts on page 0.
     */
    private void selectBandPage() {
        band = BandManager.getInstance().getCurrentBand();
        if (band != null && band.isBatteryLow()) {
            currentPage = 5;
        }
    }

	@Override
	public void onContentChanged() {
		WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dims the previous page's indicator with dH, lights the one at position with dG, then records
	 * position. For example, swiping from page 2 to 3 resets indicatorIds[2] and lights
	 * indicatorIds[3]. position must be 0 to 5.
	 */
	private void updateIndicator(int position) {
		((ImageView) findViewById(indicatorIds[currentPage])).setImageResource(R.drawable.dH);
		((ImageView) findViewById(indicatorIds[position])).setImageResource(R.drawable.dG);
		currentPage = position;
	}

	public class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pageLayouts.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and inserted at index 0 of the container. The view
			// itself is the key object that isViewFromObject compares and destroyItem removes.
			View itemView = WidgetUtil.inflateWithFont(BandAtAGlanceActivity.this, pageLayouts[position], null);
			container.addView(itemView, 0);

            JBand band = BandManager.getInstance().getCurrentBand();
			if (band != null) {
				band.getProtocolVersion();

				HelpUtils.getFirstPageImage();
			}

			// Pages 0 to 4 get an HTML-formatted string and a picture; page 5 gets only a picture.
			// A position outside 0 to 5 leaves the inflated page unchanged.
			switch (position) {
				case 0:
					((TextView)findViewById(R.id.abz)).setText(Html.fromHtml(getString(R.string.hm)));
					((ImageView)findViewById(R.id.rV)).setImageResource(HelpUtils.getFirstPageImage());
					break;
				case 1:
					((TextView)findViewById(R.id.aaH)).setText(Html.fromHtml(getString(R.string.hf)));
					((ImageView)findViewById(R.id.vA)).setImageResource(HelpUtils.getSecondPageImage());
					break;
				case 2:
					((TextView)findViewById(R.id.aaH)).setText(Html.fromHtml(getString(R.string.hi)));
					((ImageView)findViewById(R.id.vD)).setImageResource(HelpUtils.getThirdPageImage());
					break;
				case 3:
					((TextView)findViewById(R.id.aaH)).setText(Html.fromHtml(getString(R.string.hk)));
					((ImageView)findViewById(R.id.vH)).setImageResource(HelpUtils.getFourthPageImage());
					break;
				case 4:
					((TextView)findViewById(R.id.aaH)).setText(Html.fromHtml(getString(R.string.hh)));
					((ImageView)findViewById(R.id.vG)).setImageResource(HelpUtils.getFifthPageImage());
					break;
				case 5:
					((ImageView)findViewById(R.id.vz)).setImageResource(HelpUtils.getSixthPageImage());
					break;
			}

			return itemView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

}
