/*
 * Shows a swipeable troubleshooting guide in a ViewPager, with a breadcrumb row that tracks the
 * page in view. onCreate takes the page count from the current band, builds the adapter, and jumps
 * to a chosen page when the launching intent flags band management or a failed pairing. That page
 * is picked from the Bluetooth state and the band's ready and battery status. The inner adapter
 * picks one of three page builders from the intent's pairing-failed flag and the band's type and
 * legacy flag, and each builder fills its page through a switch on position. Pages that show the
 * dY button send its taps to onClick, which opens the reset help.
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
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.settings.SubSettingsFragmentActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.HelpLinkUtils;
import com.pridarix.up.utils.WidgetUtil;

public class TroubleshootingActivity extends UpActivity implements View.OnClickListener {


    private static final String TAG = "armstrong.help.TroubleshootingActivity";


    /**
     * Keys for boolean intent extras. They are read with getBooleanExtra and a default of false,
     * so an intent without them behaves as if both flags were off.
     */
    public static String fromBandManagement = "from_band_management";
    public static final String pairingFailed = "pairing_failed";
    public static final String pairingFailedForBand = "pairing_failed_for_band";


    private static int extendedPageCount = 8;
    private static int defaultPageCount = 7;
    private static int pelePageCount = 7;
    private static int extendedPelePageCount = 8;

    private ImagePagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Read once in onCreate and shared by the adapter and selectPageForBand. When there is no
     * current band it stays null, and every builder then keeps its default images and takes the
     * non-legacy path.
     */
    JBand band = null;

    BreadCrumbView breadCrumb = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initToolbar();
        setActionBarTitle(getString(R.string.kF));

        setContentView(WidgetUtil.inflateWithFont(this, R.layout.hV, null));

        band = BandManager.getInstance().getCurrentBand();
        // With the values shown, the default and Pele counts are both 7, so band type does not
        // change the number of pages here. The single pageCount feeds both the adapter and the
        // breadcrumb so the two stay the same length.
        int pageCount = defaultPageCount;
        if (band != null && band.getBandType() == BandManager.BandType.Pele) {
            pageCount = pelePageCount;
        }

        pagerAdapter = new ImagePagerAdapter(pageCount);
        pager = (ViewPager) findViewById(R.id.SR);
        pager.setAdapter(pagerAdapter);

        breadCrumb = (BreadCrumbView) findViewById(R.id.SS);
        breadCrumb.setInverted(true);
        // Must equal the adapter count, or crumbs and pages would no longer match one for one.
        breadCrumb.setCrumbCount(pageCount);


        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The crumb is moved from onPageScrolled rather than onPageSelected, so it follows
                // ViewPager's position argument during a drag. That argument is the leftmost
                // visible page. Swiping forward changes the crumb only once the next page settles,
                // while swiping back changes it as soon as the earlier page starts to show.
                breadCrumb.setSelectedIndex(position);
            }

            @Override
            public void onPageSelected(int position) {
            }
        };

        pager.setOnPageChangeListener(listener);

        // If neither extra is set, the pager stays on its first page, index 0.
        final Intent incomingIntent = getIntent();
        if (incomingIntent.getBooleanExtra(TroubleshootingActivity.fromBandManagement, false)
                || incomingIntent.getBooleanExtra(pairingFailed, false)) {
            // Must run after pager and breadCrumb are assigned, because it drives both.
            selectPageForBand();
        }



    }

    /**
     * Checks run in priority order, and the first match wins. Bluetooth off or a failed pairing
     * goes to page 3, ahead of any band check. A null band leaves the pager where it is. A band
     * that is not ready goes to page 0. A low battery goes to page 2. A ready band without a low
     * battery stays on page 0.
     */
    private void selectPageForBand() {
        if (BandManager.getInstance().isBluetoothEnabled() == false
                || getIntent().getBooleanExtra(pairingFailed, false) == true) {
            pager.setCurrentItem(3);
            // The crumb is set as well as the pager, so both show the same index straight away.
            breadCrumb.setSelectedIndex(3);
        } else if (band == null) {
            // no band to pick a page for
        } else if (band.isReady() == false) {
            pager.setCurrentItem(0);
            breadCrumb.setSelectedIndex(0);
        } else if (band.isBatteryLow()) {
            pager.setCurrentItem(2);
            breadCrumb.setSelectedIndex(2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true so the home branch reports the item as consumed. Other items take
        // whatever the superclass returns.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home (up) item closes this screen instead of navigating elsewhere.
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds each page on demand and hands back the page's root View as its key. isViewFromObject
     * and destroyItem rely on that key being the View itself.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private int pageCount;


        public ImagePagerAdapter(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {

            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = null;

            // The intent is read on every page build, so all pages follow the same pairing-failed
            // flag set at launch.
            Intent incomingIntent = getIntent();
            // && binds tighter than ||, so this means pairing failed, OR (band present AND band
            // type Pele). A failed pairing shows Pele pages even when no band is known.
            if (incomingIntent.getBooleanExtra(pairingFailed, false) || band != null && band.getBandType() == BandManager.BandType.Pele) {
                layout = createPelePage(container, position);
            } else {

                // Legacy bands get createNewBandPage, and all other bands, including a null band,
                // get createOldBandPage. The names are used as they stand.
                if (band != null && band.isLegacy()) {
                    layout = createNewBandPage(container, position);
                } else {
                    layout = createOldBandPage(container, position);
                }
            }
            // The view is added to the pager here and returned as its own key.
            container.addView(layout, 0);

            return layout;
        }


        /**
         * Handles positions 0 to 6. Any other position hits default and returns null. Most pages
         * reuse layout hU with its SX and SY views hidden, and change only the title, detail text
         * and image.
         */
        public View createPelePage(ViewGroup container, int position) {
            View v = null;
            // Used when band is null. getBandImageResource also falls back to cy for an unknown
            // version, so those two cases look the same.
            int bandImage = R.drawable.cy;
            if (band != null) {
                int protocolVersion = band.getProtocolVersion();
                // Picks this page's band picture from the protocol version through the static map
                // at the end of the class.
                bandImage = getBandImageResource(protocolVersion);
            }

            switch (position) {

                case 0:

                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView = (TextView) v.findViewById(R.id.SV);
                    titleView.setText(Html.fromHtml(getString(R.string.oD)));
                    TextView detail = (TextView) v.findViewById(R.id.ST);
                    detail.setText(Html.fromHtml(getString(R.string.oG)));

                    ImageView support = (ImageView) v.findViewById(R.id.SU);
                    support.setImageResource(bandImage);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 1:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView2 = (TextView) v.findViewById(R.id.SV);
                    titleView2.setText(Html.fromHtml(getString(R.string.oR)));
                    TextView detail2 = (TextView) v.findViewById(R.id.ST);
                    detail2.setText(Html.fromHtml(getString(R.string.oS)));

                    ImageView support2 = (ImageView) v.findViewById(R.id.SU);
                    support2.setImageResource(R.drawable.oE);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    break;

                case 2:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView3 = (TextView) v.findViewById(R.id.SV);
                    titleView3.setText(Html.fromHtml(getString(R.string.oK)));
                    TextView detail3 = (TextView) v.findViewById(R.id.ST);
                    detail3.setText(Html.fromHtml(getString(R.string.oM)));

                    ImageView support3 = (ImageView) v.findViewById(R.id.SU);
                    // This page shows no main image. The help link takes its place.
                    support3.setVisibility(View.GONE);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    // Hides the rY image and shows the aac text link instead, unlike the matching
                    // page in createOldBandPage.
                    v.findViewById(R.id.rY).setVisibility(View.GONE);
                    TextView support3_link = (TextView) v.findViewById(R.id.aac);
                    support3_link.setVisibility(View.VISIBLE);
                    support3_link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The "charging" link is looked up at tap time, so it uses whatever
                            // configuration is loaded when the user taps.
                            BandHelpLinks.HelpLink link = WhatsNew.getWhatsNew().getConfiguration().getBandHelpLink("charging");
                            HelpLinkUtils.openHelpLink(TroubleshootingActivity.this, link, "TroubleshootingActivity");
                        }
                    });

                    break;

                case 3:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView4 = (TextView) v.findViewById(R.id.SV);
                    titleView4.setText(Html.fromHtml(getString(R.string.oI)));
                    TextView detail4 = (TextView) v.findViewById(R.id.ST);
                    detail4.setText(Html.fromHtml(getString(R.string.oJ)));

                    ImageView support4 = (ImageView) v.findViewById(R.id.SU);
                    support4.setImageResource(R.drawable.cx);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 4:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView5 = (TextView) v.findViewById(R.id.SV);
                    titleView5.setText(Html.fromHtml(getString(R.string.oT)));
                    TextView detail5 = (TextView) v.findViewById(R.id.ST);
                    detail5.setText(Html.fromHtml(getString(R.string.oP)));

                    ImageView support5 = (ImageView) v.findViewById(R.id.SU);
                    support5.setImageResource(bandImage);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 5:
                    // Uses layout hY as it is, with no text or images set in code.
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this,
                            R.layout.hY, null);
                    break;

                case 6:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView7 = (TextView) v.findViewById(R.id.SV);
                    titleView7.setText(Html.fromHtml(getString(R.string.oU)));
                    TextView detail7 = (TextView) v.findViewById(R.id.ST);
                    detail7.setText(Html.fromHtml(getString(R.string.oV)));

                    ImageView support7 = (ImageView) v.findViewById(R.id.SU);
                    support7.setImageResource(R.drawable.kN);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    // The dY button is made visible here and tapped through the activity's
                    // onClick.
                    v.findViewById(R.id.dY).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.dY).setOnClickListener(TroubleshootingActivity.this);
                    break;

                default:
                    break;
            }
            return v;
        }


        /**
         * Same order of topics as createPelePage. Images come from BandUtils for the band's
         * protocol version, detail strings differ on pages 0, 2 and 4, and page 2 shows the
         * on-wrist image with tJ instead of a help link. Positions outside 0 to 6 return null.
         */
        public View createOldBandPage(ViewGroup container, int position) {
            View v = null;
            int pottierImage = R.drawable.cD;
            int pottierOnWristImage = R.drawable.wK;
            if (band != null) {
                int protocolVersion = band.getProtocolVersion();
                // Both defaults are replaced only when a band exists.
                pottierImage = BandUtils.getPottierWithPhoneImage(protocolVersion);
                pottierOnWristImage = BandUtils.getPottierOnWristImage(protocolVersion);
            }
            switch (position) {
                case 0:

                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView = (TextView) v.findViewById(R.id.SV);
                    titleView.setText(Html.fromHtml(getString(R.string.oD)));
                    TextView detail = (TextView) v.findViewById(R.id.ST);
                    detail.setText(Html.fromHtml(getString(R.string.oF)));

                    ImageView support = (ImageView) v.findViewById(R.id.SU);
                    support.setImageResource(pottierImage);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 1:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView2 = (TextView) v.findViewById(R.id.SV);
                    titleView2.setText(Html.fromHtml(getString(R.string.oR)));
                    TextView detail2 = (TextView) v.findViewById(R.id.ST);
                    detail2.setText(Html.fromHtml(getString(R.string.oS)));

                    ImageView support2 = (ImageView) v.findViewById(R.id.SU);
                    support2.setImageResource(R.drawable.oE);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    break;

                case 2:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView3 = (TextView) v.findViewById(R.id.SV);
                    titleView3.setText(Html.fromHtml(getString(R.string.oK)));
                    TextView detail3 = (TextView) v.findViewById(R.id.ST);
                    detail3.setText(Html.fromHtml(getString(R.string.oL)));

                    ImageView support3 = (ImageView) v.findViewById(R.id.SU);
                    support3.setVisibility(View.GONE);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    // Shows the rY image and the tJ view, which hU lays out but leaves for the
                    // page to enable.
                    v.findViewById(R.id.rY).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tJ).setVisibility(View.VISIBLE);
                    ImageView wristImage = (ImageView) v.findViewById(R.id.rY);
                    wristImage.setImageResource(pottierOnWristImage);

                    break;

                case 3:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView4 = (TextView) v.findViewById(R.id.SV);
                    titleView4.setText(Html.fromHtml(getString(R.string.oI)));
                    TextView detail4 = (TextView) v.findViewById(R.id.ST);
                    detail4.setText(Html.fromHtml(getString(R.string.oJ)));

                    ImageView support4 = (ImageView) v.findViewById(R.id.SU);
                    support4.setImageResource(R.drawable.cx);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    break;

                case 4:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView5 = (TextView) v.findViewById(R.id.SV);
                    titleView5.setText(Html.fromHtml(getString(R.string.oT)));
                    TextView detail5 = (TextView) v.findViewById(R.id.ST);
                    detail5.setText(Html.fromHtml(getString(R.string.oO)));

                    ImageView support5 = (ImageView) v.findViewById(R.id.SU);
                    support5.setImageResource(pottierImage);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 5:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this,
                            R.layout.hY, null);
                    break;

                case 6:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView7 = (TextView) v.findViewById(R.id.SV);
                    titleView7.setText(Html.fromHtml(getString(R.string.oU)));
                    TextView detail7 = (TextView) v.findViewById(R.id.ST);
                    detail7.setText(Html.fromHtml(getString(R.string.oV)));

                    ImageView support7 = (ImageView) v.findViewById(R.id.SU);
                    support7.setImageResource(R.drawable.kN);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    v.findViewById(R.id.dY).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.dY).setOnClickListener(TroubleshootingActivity.this);
                    break;

                default:
                    break;
            }
            return v;
        }

        /**
         * Uses several different layouts, so each case looks up its own view ids. It has cases 0
         * to 7, but with the count of 7 set in onCreate, the positions requested run from 0 to 6.
         */
        public View createNewBandPage(ViewGroup container, int position) {
            View v = null;
            int bandImage = R.drawable.vh;
            int pluginImage = R.drawable.yL;
            if (band != null) {
                int protocolVersion = band.getProtocolVersion();
                // The no-cap and plug-in images depend on protocol version. Without a band, vh and
                // yL are used.
                bandImage = BandUtils.getArmstrongNoCapImage(protocolVersion);
                pluginImage = BandUtils.getArmstrongPlugInImage(protocolVersion);
            }
            switch (position) {
                case 0:

                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hS, null);
                    TextView titleView = (TextView) v.findViewById(R.id.SV);
                    titleView.setText(Html.fromHtml(getString(R.string.oE)));
                    TextView messageView = (TextView) v.findViewById(R.id.ST);
                    messageView.setText(Html.fromHtml(getString(R.string.pU)));

                    ImageView support = (ImageView) v.findViewById(R.id.FF);
                    support.setImageResource(bandImage);

                    break;

                case 1:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView2 = (TextView) v.findViewById(R.id.SV);
                    titleView2.setText(Html.fromHtml(getString(R.string.oR)));
                    TextView detail2 = (TextView) v.findViewById(R.id.ST);
                    detail2.setText(Html.fromHtml(getString(R.string.oS)));

                    ImageView support2 = (ImageView) v.findViewById(R.id.SU);
                    support2.setImageResource(R.drawable.oE);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);

                    break;

                case 2:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView3 = (TextView) v.findViewById(R.id.SV);
                    titleView3.setText(Html.fromHtml(getString(R.string.pK)));
                    TextView detail3 = (TextView) v.findViewById(R.id.ST);
                    detail3.setText(Html.fromHtml(getString(R.string.pL)));

                    ImageView support3 = (ImageView) v.findViewById(R.id.SU);
                    support3.setImageResource(R.drawable.ET);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 3:
                    // Layout hR uses its own ids, FI, FH and FG, for the image, title and detail,
                    // not the SU, SV and ST ids of hU.
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hR, null);
                    ImageView support4 = (ImageView) v.findViewById(R.id.FI);
                    support4.setImageResource(pluginImage);
                    TextView titleView4 = (TextView) v.findViewById(R.id.FH);
                    titleView4.setText(Html.fromHtml(getString(R.string.pI)));
                    TextView detail4 = (TextView) v.findViewById(R.id.FG);
                    detail4.setText(Html.fromHtml(getString(R.string.pJ)));

                    break;

                case 4:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView5 = (TextView) v.findViewById(R.id.SV);
                    titleView5.setText(Html.fromHtml(getString(R.string.pO)));
                    TextView detail5 = (TextView) v.findViewById(R.id.ST);
                    detail5.setText(Html.fromHtml(getString(R.string.pP)));

                    ImageView support5 = (ImageView) v.findViewById(R.id.SU);
                    support5.setImageResource(R.drawable.jW);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 5:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hU, null);
                    TextView titleView6 = (TextView) v.findViewById(R.id.SV);
                    titleView6.setText(Html.fromHtml(getString(R.string.pM)));
                    TextView detail6 = (TextView) v.findViewById(R.id.ST);
                    detail6.setText(Html.fromHtml(getString(R.string.pN)));

                    ImageView support6 = (ImageView) v.findViewById(R.id.SU);
                    support6.setImageResource(R.drawable.td);

                    v.findViewById(R.id.SX).setVisibility(View.GONE);
                    v.findViewById(R.id.SY).setVisibility(View.GONE);
                    break;

                case 6:
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hP, null);
                    TextView titleView7 = (TextView) v.findViewById(R.id.GS);
                    titleView7.setText(Html.fromHtml(getString(R.string.pQ)));
                    TextView detail7 = (TextView) v.findViewById(R.id.GR);
                    detail7.setText(Html.fromHtml(getString(R.string.pR)));
                    break;

                case 7:
                    // Fills two title and detail pairs in one page and shows the dY button that
                    // onClick handles.
                    v = WidgetUtil.inflateWithFont(TroubleshootingActivity.this, R.layout.hQ, null);
                    TextView tapTitle = (TextView) v.findViewById(R.id.Hm);
                    tapTitle.setText(Html.fromHtml(getString(R.string.oY)));
                    TextView tapDetail = (TextView) v.findViewById(R.id.Hn);
                    tapDetail.setText(Html.fromHtml(getString(R.string.oZ)));

                    TextView btTitle = (TextView) v.findViewById(R.id.Na);
                    btTitle.setText(Html.fromHtml(getString(R.string.pS)));
                    TextView btDetail = (TextView) v.findViewById(R.id.MZ);
                    btDetail.setText(Html.fromHtml(getString(R.string.pT)));

                    v.findViewById(R.id.dY).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.dY).setOnClickListener(TroubleshootingActivity.this);
                    break;

            }

            return v;
        }

        @Override
        public void destroyItem(View collection, int position, Object o) {

            ViewPager vp = (ViewPager) collection;
            View view = (View) o;
            vp.removeView(view);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because each key is the page View itself.
            return view == ((View) object);
        }

    }


    @Override
    public void onClick(View v) {
        // Only the dY button is handled, and it opens the reset help over this activity.
        if (v.getId() == R.id.dY) {
            SubSettingsFragmentActivity.showResetHelp(this);
        }
    }

    /**
     * Maps a band protocol version to one of the Pele band images. Any version outside the four
     * listed, 19, 83, 2 and 6, falls to the default cy.
     */
    private static int getBandImageResource(int protocolVersion) {
        int bandImage;
        switch (protocolVersion) {
            case 19:
                bandImage = R.drawable.cA;
                break;
            case 83:
                bandImage = R.drawable.cB;
                break;
            case 2:
                bandImage = R.drawable.cC;
                break;
            case 6:
                bandImage = R.drawable.cz;
                break;
            default:
                bandImage = R.drawable.cy;
                break;
        }
        return bandImage;
    }


}
