/*
 * Shows a four-page swipeable help guide in a ViewPager, with a breadcrumb strip that follows the
 * pager as it scrolls. ImagePagerAdapter builds each page on request: the first two pages fill one
 * shared layout with HTML-formatted text and an image, and the last two inflate fixed layouts of
 * their own. onClick opens the reset help screen for one specific view id, and the action bar's
 * home button closes the activity.
 */
package com.pridarix.up.help;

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
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.settings.SubSettingsFragmentActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.WidgetUtil;

public class WirelessReconnectActivity extends UpActivity implements android.view.View.OnClickListener {

    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    public static String FROM_BAND_MANAGEMENT_EXTRA = "from_band_management";

    BreadCrumbView breadCrumb = null;

    private static final String TROUBLESHOOTING_ACTIVITY_NAME = "armstrong.help.TroubleshootingActivity";
    private boolean reconnectPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.kF);
        setContentView(R.layout.hV);

        // Add ViewPager with images as content
        pagerAdapter = new ImagePagerAdapter(4);
        pager = (ViewPager) findViewById(R.id.SR);
        pager.setAdapter(pagerAdapter);

        breadCrumb = (BreadCrumbView) findViewById(R.id.SS);
        breadCrumb.setInverted(true);
        // Four crumbs, matching the adapter's page count of 4. These two numbers and the four
        // cases in createPageView must change together.
        breadCrumb.setCrumbCount(4);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll frame with the index of the leftmost visible page, so the
                // crumb tracks the pager during a swipe and not only after it settles.
                // onPageSelected is left empty.
                breadCrumb.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        // The setter form holds a single listener, so a second call here would replace this one.
        pager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        // Home finishes this screen instead of navigating to a declared parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Any other view id falls through and does nothing.
        if (viewId == R.id.dY) {
            SubSettingsFragmentActivity.showResetHelp(this);
        }
    }

    /**
     * Uses a simple layout for create simple view with a image and text label.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private int count;

        public ImagePagerAdapter(int count) {
            // Fixes how many pages the pager asks for; positions 0 to count-1 are passed to
            // createPageView.
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = createPageView(container, position);
            // The returned view doubles as the page key, which isViewFromObject and destroyItem
            // rely on.
            container.addView(view, 0);

            return view;

        }

        /**
         * Positions outside 0–3 leave view null. The pager stays within that range only while
         * count is 4.
         */
        public View createPageView(ViewGroup container, int position) {
            View view = null;

            switch (position) {
            case 0:
                // Inflated with a null root; ViewPager supplies the layout params when the page is
                // added to the container.
                view = WidgetUtil.inflateWithFont(WirelessReconnectActivity.this, R.layout.hU, null);
                ((TextView) view.findViewById(R.id.SV)).setText(Html.fromHtml(getString(R.string.oE)));
                ((TextView) view.findViewById(R.id.ST)).setText(Html.fromHtml(getString(R.string.oF)));
                ((ImageView) view.findViewById(R.id.SU)).setImageResource(R.drawable.cG);
                // These two child views of the shared layout are not used on the text-and-image
                // pages.
                view.findViewById(R.id.SX).setVisibility(View.GONE);
                view.findViewById(R.id.SY).setVisibility(View.GONE);

                break;

            case 1:
                view = WidgetUtil.inflateWithFont(WirelessReconnectActivity.this, R.layout.hU, null);
                ((TextView) view.findViewById(R.id.SV)).setText(Html.fromHtml(getString(R.string.oI)));
                ((TextView) view.findViewById(R.id.ST)).setText(Html.fromHtml(getString(R.string.oJ)));
                ((ImageView) view.findViewById(R.id.SU)).setImageResource(R.drawable.cx);
                view.findViewById(R.id.SX).setVisibility(View.GONE);
                view.findViewById(R.id.SY).setVisibility(View.GONE);
                break;
            case 2:

                // Pages 2 and 3 use their own layouts and get no text or images set at runtime.
                view = WidgetUtil.inflateWithFont(WirelessReconnectActivity.this, R.layout.hX, null);
                break;

            case 3:

                view = WidgetUtil.inflateWithFont(WirelessReconnectActivity.this, R.layout.hY, null);

                break;

            }

            return view;
        }

        /**
         * The object is the view returned by instantiateItem, so the cast holds.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because each page's key object is its own view.
            return view == ((View) object);
        }
    }

}
