/*
 * Shows a two-page swipeable guide for heart troubleshooting, with a breadcrumb row that follows
 * the pager position. onCreate reads the current band once into the band field, and bindHelpText
 * later uses it to word a contact link on each page. The adapter hands page building to
 * createPage, which builds page 0 or page 1 and adds it to the pager. Building page 1 also starts
 * an endless fade on two tap hints. The running AnimatorSet is kept in tapHintAnimator so it can
 * be cancelled when that page is rebuilt and when the activity is destroyed.
 */
package com.pridarix.up.help;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.HelpLinkUtils;
import com.pridarix.up.utils.WidgetUtil;

public class HeartTroubleshootingActivity extends UpActivity {
	private static final String TAG = "armstrong.help.HeartTroubleshootingActivity";
	/**
	 * Page count. createPage builds pages only for positions 0 and 1, so this number must match
	 * those cases.
	 */
	private static int defaultPageCount = 2;
	private ViewPager pager;
	private ImagePagerAdapter pagerAdapter;
    JBand band = null;
	BreadCrumbView breadCrumb = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.kF);

        setContentView(R.layout.hV);



        // Read before the adapter is set, so bindHelpText has it when the pager builds its pages.
        // A null band leaves the contact text as inflated.
        band = BandManager.getInstance().getCurrentBand();

		int pageCount = defaultPageCount;
		pagerAdapter = new ImagePagerAdapter(pageCount);

		pager = (ViewPager) this.findViewById(R.id.SR);
		pager.setAdapter(pagerAdapter);

		breadCrumb = (BreadCrumbView) this.findViewById(R.id.SS);
		breadCrumb.setInverted(true);
		// The crumb count comes from the same pageCount as the adapter, so each page has one
		// crumb.
		breadCrumb.setCrumbCount(pageCount);

		ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Updated on every scroll frame with the leftmost visible page. Dragging from page
				// 0 to 1, the crumb stays on 0 until page 1 is fully shown; dragging back, it
				// switches to 0 at once.
				breadCrumb.setSelectedIndex(position);
			}

			@Override
			public void onPageSelected(int position) {
			}

		};

		pager.addOnPageChangeListener(pageListener);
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

	@Override
	protected void onDestroy() {
		// Stops the endlessly repeating fade so it ends with the screen.
		if (tapHintAnimator != null) {
			tapHintAnimator.cancel();
			tapHintAnimator = null;
		}
		super.onDestroy();
	}


	public class ImagePagerAdapter extends PagerAdapter {
		private int pageCount;

		public ImagePagerAdapter(int pagecount) {
			this.pageCount = pagecount;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container, position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Builds the view for a position and puts it at index 0 of the container. The returned view is
	 * the object that the adapter compares and removes, and only positions 0 and 1 have a page.
	 */
	private View createPage(ViewGroup container, int position) {
		View result = null;
		switch (position){
		case 0:
			result = createFirstPage();
			break;
		case 1:
			result = createSecondPage();
			break;
		default:
			break;
		}
		container.addView(result, 0);
		return result;
	}

	/**
	 * Both pages follow one pattern: title in Yn, body in Ym, a background on uH, then the contact
	 * text. They differ only in layout, strings and drawable.
	 */
	private View createFirstPage(){
		View rootView = WidgetUtil.inflateWithFont(this, R.layout.hW, null);	
		TextView title = (TextView) rootView.findViewById(R.id.Yn);
		title.setText(getString(R.string.To));
		TextView text = (TextView) rootView.findViewById(R.id.Ym);
		text.setText(getString(R.string.Tp));
		rootView.findViewById(R.id.uH).setBackgroundResource(R.drawable.kt);
		bindHelpText(rootView);
		return rootView;
	}
	private View createSecondPage(){
		View rootView = WidgetUtil.inflateWithFont(this, R.layout.hT, null);	
		TextView title = (TextView) rootView.findViewById(R.id.Yn);
		title.setText(getString(R.string.Tk));
		TextView text = (TextView) rootView.findViewById(R.id.Ym);
		text.setText(getString(R.string.Tl));
		rootView.findViewById(R.id.uH).setBackgroundResource(R.drawable.ks);
		bindHelpText(rootView);
		// Only the second page gets the tap hints, so its layout must contain va and vb.
		startTapHintAnimation(rootView);
		return rootView;
	}

	/**
	 * Shows the oE view and the contact text on every page. With a band, the text is string Tm
	 * formatted with a string chosen by band type: Spitz, Thorpe, Deion and Sky each pick one, and
	 * any other type falls back to the Thorpe string. With no band the inflated text is kept, but
	 * it is still shown and clickable.
	 */
	private void bindHelpText(View rootView){
		rootView.findViewById(R.id.oE).setVisibility(View.VISIBLE);
		TextView contactPridarixHelpView = (TextView)rootView.findViewById(R.id.aac);
		if (band != null) {
			if (band.getBandType() == BandManager.BandType.Spitz) {
				contactPridarixHelpView.setText(getString(R.string.Tm, getString(R.string.Wd)));
			} else if (band.getBandType() == BandManager.BandType.Thorpe) {
				contactPridarixHelpView.setText(getString(R.string.Tm, getString(R.string.We)));
			} else if (band.getBandType() == BandManager.BandType.Deion) {
				contactPridarixHelpView.setText(getString(R.string.Tm, getString(R.string.Wx)));
			} else if (band.getBandType() == BandManager.BandType.Sky) {
				contactPridarixHelpView.setText(getString(R.string.Tm, getString(R.string.Wf)));
			} else {
				contactPridarixHelpView.setText(getString(R.string.Tm, getString(R.string.We)));
			}
		}
		contactPridarixHelpView.setVisibility(View.VISIBLE);
		contactPridarixHelpView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The link is looked up under the key "wearing" at click time, so the
				// configuration current at that moment is used.
				BandHelpLinks.HelpLink contactUsLink = WhatsNew.getWhatsNew().getConfiguration().getBandHelpLink("wearing");
				HelpLinkUtils.openHelpLink(HeartTroubleshootingActivity.this, contactUsLink, "HeartTroubleshootingActivity");
			}
		});
	}
	
	private View firstTapHint;
	private View secondTapHint;
	private AnimatorSet tapHintAnimator;
	private final float alphaFrom = 0.85f;
	private final float alphaTo = 0.0f;
	private final int animationDuration = 2000;

	/**
	 * Positions both hints by left and top margins taken as fractions of the display size, then
	 * fades them together. On a 1080 by 1920 display the first hint sits at 270, 691 and the
	 * second at 486, 1132 pixels after truncation to int. Both hints share the size cZ.
	 */
	private void startTapHintAnimation(View rootView) {
		firstTapHint = rootView.findViewById(R.id.va);
		secondTapHint = rootView.findViewById(R.id.vb);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm); 
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.cZ), (int)getResources().getDimension(R.dimen.cZ));
		rlp.setMargins((int)(w*0.25), (int)(h*0.36), 0, 0);
		firstTapHint.setLayoutParams(rlp);
		rlp = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.cZ), (int)getResources().getDimension(R.dimen.cZ));
		rlp.setMargins((int)(w*0.45), (int)(h*0.59), 0, 0);
		secondTapHint.setLayoutParams(rlp);
		
		
		// Each hint fades from 0.85 to fully transparent over 2000 ms, then REVERSE plays it back
		// up. One full blink therefore takes 4 seconds and repeats without end.
		ObjectAnimator oa1 = ObjectAnimator.ofFloat(firstTapHint, View.ALPHA, alphaFrom, alphaTo);
		oa1.setDuration(animationDuration);
		oa1.setRepeatMode(ValueAnimator.REVERSE);
		oa1.setRepeatCount(ObjectAnimator.INFINITE);

		ObjectAnimator oa2 = ObjectAnimator.ofFloat(secondTapHint, View.ALPHA, alphaFrom, alphaTo);
		oa2.setDuration(animationDuration);
		oa2.setRepeatMode(ValueAnimator.REVERSE);
		oa2.setRepeatCount(ObjectAnimator.INFINITE);

		// A rebuilt second page starts a new set, so the old one is cancelled first. This leaves
		// at most one set running, and that is the one onDestroy cancels.
		if (tapHintAnimator != null) {
			tapHintAnimator.cancel();
		}
		AnimatorSet as = new AnimatorSet();
		// with() starts both animators at the same moment, so the hints blink in step.
		as.play(oa1).with(oa2);
		as.start();
		tapHintAnimator = as;

	}
}
