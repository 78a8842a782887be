/*
 * Shows a swipeable set of help slides for the current band, with a row of indicator images whose
 * selected state follows the pager and a help-link area whose visibility depends on band type and
 * slide. onCreate builds the action bar and content, then adds a ViewPager whose adapter calls
 * back into the activity's page builders; each page change moves the indicators and re-resolves
 * the help link. Several slides run looping fade animations on a shared Handler: a delayed
 * runnable starts fade-out, the fade-out end listener starts fade-in on the next view, and the
 * fade-in start listener swaps views and schedules the next round. The animation objects, views
 * and state flags are activity fields shared by all these builders, so the setup that assigned
 * them last decides what a pending step acts on.
 */
package com.pridarix.up.help;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandHelpLinks;
import com.pridarix.up.datamodel.Configuration;
import com.pridarix.up.datamodel.ImageResource;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;
import com.pridarix.up.utils.HelpLinkUtils;
import com.pridarix.up.utils.RemoteResourceLoader;
import com.pridarix.up.utils.WidgetUtil;

public class STPBandAtAGlanceActivity extends UpActivity
{
    private static final String TAG = "armstrong.help.BandAtAGlanceActivity";
    /**
     * Caption whose current text, compared against string resources, decides which step of a
     * caption cycle runs next; assigned by createPage position 0 or by bindCaptouchPage.
     */
    private        TextView               captionText;
    /**
     * Views rotated by the caption cycles; modesView is assigned only in bindCaptouchPage, which
     * is why scheduleCaptionSwap checks it for null.
     */
    private        View                   primaryView;
    private        View                   secondaryView;
    private        View                   modesView;
    /**
     * Four views faded in and out together by scheduleSensorAnimation; positionSensors and
     * createHeroPage slide 5 both assign them from the same ids.
     */
    private        View                   sensorViewA;
    private        View                   sensorViewB;
    private        View                   sensorViewC;
    private        View                   sensorViewD;
    /**
     * Slide count used by refreshBand: a low battery puts currentPage at 7 - 2 = 5.
     */
    private static int                    HELP_SLIDE_COUNT = 7;
    /**
     * Reloaded from the same anim resources by each page setup that animates, and each setup
     * attaches its own listeners; runnables read these fields when they run, not when posted.
     */
    private        Animation              fadeInAnimation;
    private        Animation              fadeOutAnimation;
    private        Animation.AnimationListener startListener;
    private        Animation.AnimationListener endListener;
    private        AnimationSet           animationSet;
    /**
     * Posts the delayed steps of both animation loops; page setups replace it with a new Handler,
     * and scheduling always goes through whatever the field holds at that moment.
     */
    Handler animationHandler = new Handler();
    /**
     * Number of pages the adapter reports; onCreate hides indicator views 4 to 6, so four
     * indicators remain, one per page.
     */
    private static int                    PAGE_COUNT       = 4;
    private ViewPager                     pager;
    private        RelativeLayout         helpLinkLayout;
    /**
     * Seven view ids indexed by page number; updateDots swaps images between two of them, so any
     * page index it receives must be within 0 to 6.
     */
    int[] sensorViewIds = {
        R.id.gC,
        R.id.gD,
        R.id.gE,
        R.id.gF,
        R.id.gG,
        R.id.gH,
        R.id.gI
    };
    /**
     * Page whose indicator is shown selected; updateDots reads it as the old page before
     * overwriting it, and refreshBand may move it before the pager is positioned.
     */
    private int currentPage = 0;
    /**
     * Caption-cycle state. The three-view cycle in bindCaptouchPage rebuilds all three flags from
     * the caption text at each fade-in and leaves exactly one true; the two-view cycle in
     * createPage only toggles showingPrimary.
     */
    private boolean showingPrimary = true;
    private boolean showingSecondary = false;
    private boolean showingTertiary = false;

    /**
     * Intent extra key; when its boolean is true, onCreate re-reads the current band and may open
     * on a later slide.
     */
    public static String FROM_BAND_MANAGEMENT_EXTRA = "from_band_management";
    /**
     * Current band, read in onCreate and again by refreshBand; null when BandManager has no
     * current band, which the help-link, refresh and captouch paths check before use.
     */
    JBand band = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The band is read first because the action bar title below is chosen from it.
        band = BandManager.getInstance().getCurrentBand();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Q)));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(R.drawable.lu);
        int bandNameResId = BandUtils.getBandNameResId(band);
        setActionBarTitleRes(bandNameResId);
        actionBar.setCustomView(R.layout.ac);
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.bU);
        title.setText(R.string.kF);
        WidgetUtil.applyCustomFont(actionBar.getCustomView().findViewById(R.id.bU));
        WidgetUtil.applyDefaultTypeface(this, actionBar.getCustomView());

        // Every findViewById call that follows depends on this layout being set first.
        setContentView(R.layout.dh);

        // Only the first four indicator views stay visible, matching the four pages the adapter
        // reports.
        findViewById(sensorViewIds[4]).setVisibility(View.GONE);
        findViewById(sensorViewIds[5]).setVisibility(View.GONE);
        findViewById(sensorViewIds[6]).setVisibility(View.GONE);

        // The pager is created in code at full parent size, and its adapter builds each page
        // through createPage.
        pager = new ViewPager(this);
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(new ImagePagerAdapter());
        // On each page change the indicators move and findHelpLink runs for its effect on the
        // help-link area's visibility; the link it returns is not used here.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
                findHelpLink(position);
            }
        });

        ViewGroup decor = (ViewGroup) findViewById(R.id.Iy);
        // refreshBand runs before setCurrentItem so a low battery can change the starting page; a
        // low-battery band sets currentPage to 5 before the pager and indicators read it.
        if (getIntent().getBooleanExtra(FROM_BAND_MANAGEMENT_EXTRA, false)) {
            refreshBand();
        }
        // Index 0 puts the pager first in the decor layout's child order, so Android draws it
        // beneath that layout's other children.
        decor.addView(pager, 0);

        pager.setCurrentItem(currentPage);
        // Called directly because when the starting page is 0 the pager is already on that item
        // and reports no selection.
        updateDots(currentPage);
    }

    /**
     * Picks the help link for a slide by band type: Pele bands use findPeleHelpLink, Sparta bands
     * use findHelpLinkForBand, and any other type or a null band gets no link. A returned link
     * whose type is not hide makes the relative layout visible; no link hides it. Example: a
     * Sparta band on slide 4 gets the charging link and the layout shows, while slide 5 maps to
     * nothing and the layout is set to GONE.
     */
    private BandHelpLinks.HelpLink findHelpLink(int slidePos)
    {
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        Configuration configuration = whatsNew.getConfiguration();
        BandHelpLinks.HelpLink helpLink = null;
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.oE);
        if (band != null && band.getBandType() == BandManager.BandType.Pele) {
            helpLink = findPeleHelpLink(slidePos, configuration);
        }
        else if(band != null && band.getBandType().isSparta()){
            helpLink = findHelpLinkForBand(slidePos,configuration);
        }
        if(helpLink != null && (!helpLink.link_type.equals(BandHelpLinks.LinkType.hide) || relativeLayout == null)){
            relativeLayout.setVisibility(View.VISIBLE);
        } else{
            relativeLayout.setVisibility(View.GONE);
        }
        return helpLink;
    }

    /**
     * Re-reads the current band; with a low battery the starting page becomes HELP_SLIDE_COUNT -
     * 2, that is 5, and otherwise currentPage keeps its value.
     */
    private void refreshBand() {
        band = BandManager.getInstance().getCurrentBand();
        if (band != null && band.isBatteryLow()) {
            currentPage = HELP_SLIDE_COUNT - 2;
        }
    }

    /**
     * Resolves the link for the page the pager shows now and opens it through HelpLinkUtils; the
     * lookup also refreshes the help-link area's visibility. Its public void (View) signature is
     * the form an XML click attribute requires.
     */
    public void playVideo(View view){
        int index = pager.getCurrentItem();
        BandHelpLinks.HelpLink helpLink = findHelpLink(index);
        if(helpLink != null){
            HelpLinkUtils.openHelpLink(STPBandAtAGlanceActivity.this, helpLink, "STPBandAtAGlanceActivity");
        }
    }

    /**
     * Maps Sparta slides to configuration link keys: 1 sleep mode, 2 stopwatch mode, 3 wearing, 4
     * charging, 6 payments. Slides 0 and 5, and any other number, return null.
     */
    private BandHelpLinks.HelpLink findHelpLinkForBand(int slidePos, Configuration configuration){
        BandHelpLinks.HelpLink link = null;
        switch (slidePos) {
            case 1:
                link = configuration.getBandHelpLink("sleep_mode");
                break;

            case 2:
                link = configuration.getBandHelpLink("stopwatch_mode");
                break;

            case 3:
                link = configuration.getBandHelpLink("wearing");
                break;

            case 4:
                link = configuration.getBandHelpLink("charging");
                break;

            case 6:
                link = configuration.getBandHelpLink("payments");
                break;
        }
        return link;
    }

    /**
     * Pele slides: 1 wearing, 2 sleep mode, 3 charging; every other slide, 0 included, returns
     * null and so hides the help-link area.
     */
    private BandHelpLinks.HelpLink findPeleHelpLink(int slidePos,Configuration configuration) {
        BandHelpLinks.HelpLink link = null;
        switch (slidePos) {
            case 1:
                link = configuration.getBandHelpLink("wearing");
                break;

            case 2:
                link = configuration.getBandHelpLink("sleep_mode");
                break;

            case 3:
                link = configuration.getBandHelpLink("charging");
                break;
        }
        return link;
    }

    /**
     * Runs after setContentView replaces the content; starting from the content view's root
     * reapplies the default typeface to the whole window tree, not only the new layout.
     */
    @Override
	public void onContentChanged()
	{
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}


    /**
     * Builds one pager page: the inflated page is added to the pager first, then the switch fills
     * its texts, hides views and, for position 0, starts the two-view caption cycle. The hero
     * image resource comes from the PELE_HERO provider keyed by the band's protocol version and
     * stays 0 when there is no band. The returned view doubles as the adapter's key object.
     */
    private View createPage(ViewGroup parent, int position) {

        View page = WidgetUtil.inflateWithFont(this, R.layout.dl, null);
        // Added before the lookups below, which go through the activity's view hierarchy and could
        // not reach a page not yet attached to it.
        parent.addView(page, 0);

        JBand band = BandManager.getInstance().getCurrentBand();
        BandManager.BandType bandType;
        int imageResId = 0;
        if(band != null){
            bandType = band.getBandType();
            int version = band.getProtocolVersion();
            imageResId = ImageFactory.getProvider(ImageType.PELE_HERO).getImageResource(version);
        }

        // Positions 0 to 3 cover every page the adapter reports, given PAGE_COUNT of 4.
        switch (position) {
            case 0:
                TextView wearTextView = (TextView) findViewById(R.id.abt);
                wearTextView.setText(Html.fromHtml(getString(R.string.UC)));

                TextView chargeTextView = (TextView) findViewById(R.id.abu);
                chargeTextView.setText(Html.fromHtml(getString(R.string.UB)));

                ImageView heroImage = (ImageView) findViewById(R.id.vB);
                heroImage.setImageResource(imageResId);
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.oE);
                // Invisible rather than gone, so the help-link area keeps its space on this slide.
                layout.setVisibility(View.INVISIBLE);
                captionText = (TextView) findViewById(R.id.aaz);
                secondaryView = findViewById(R.id.vE);
                primaryView = findViewById(R.id.vy);
                // Fresh animation objects are loaded here, so this cycle's listeners are the only
                // ones attached to them.
                fadeInAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.w);
                fadeOutAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.x);
                // Two-view cycle: at each fade-in start the caption flips between two strings with
                // matching drawables, and the primary and secondary views trade places.
                // showingPrimary is flipped here, after fade-out has already used it to pick which
                // view fades in, and the next fade-out is posted 5000 ms after this fade-in
                // starts.
                fadeInAnimation.setAnimationListener(new AnimationListenerAdapter() {



                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The caption text itself records the step: a caption equal to the hv
                        // string becomes hx, anything else becomes hv.
                        if (captionText.getText().toString().equals(getResources().getString(R.string.hv))){
                            captionText.setText(R.string.hx);
                            captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kF, 0, 0, 0);
                        }else{
                            captionText.setText(R.string.hv);
                            captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kB, 0, 0, 0);
                        }

                        if (showingPrimary) {
                            primaryView.setVisibility(View.GONE);
                            secondaryView.setVisibility(View.VISIBLE);
                            showingPrimary = false;
                        } else {
                            primaryView.setVisibility(View.VISIBLE);
                            secondaryView.setVisibility(View.GONE);
                            showingPrimary = true;
                        }

                        scheduleCaptionSwap();
                    }
                });

                // When fade-out ends, the caption fades back in; showingPrimary still holds its
                // pre-swap value, so it picks which view is hidden and which starts fading in.
                fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        captionText.startAnimation(fadeInAnimation);
                        if (showingPrimary) {
                            primaryView.setVisibility(View.GONE);
                            secondaryView.startAnimation(fadeInAnimation);
                        } else {
                            secondaryView.setVisibility(View.GONE);
                            primaryView.startAnimation(fadeInAnimation);
                        }
                    }
                });

                // Callbacks already posted through the current handler are removed first, so only
                // one cycle runs. Then a new Handler is created on the main thread.
                animationHandler.removeCallbacksAndMessages(null);
                animationHandler = new Handler();
                // The first swap fires 5000 ms from now; after that the two listeners keep the
                // loop running.
                scheduleCaptionSwap();

                break;
            // Positions 1 to 3 are text-only slides: after filling their texts, the hero image,
            // caption and both cycle views are hidden.
            case 1:
                TextView chargingText = (TextView) findViewById(R.id.aaF);
                chargingText.setText(Html.fromHtml(getString(R.string.hu)));

                TextView chargingWatchBattery = (TextView) findViewById(R.id.abt);
                chargingWatchBattery.setText(Html.fromHtml(getString(R.string.QM)));

                TextView chargingWirelessly = (TextView) findViewById(R.id.abu);
                chargingWirelessly.setText(Html.fromHtml(getString(R.string.QN)));

                TextView rapidlyChange = (TextView) findViewById(R.id.abv);
                rapidlyChange.setText(Html.fromHtml(getString(R.string.QO)));

                findViewById(R.id.vB).setVisibility(View.GONE);
                findViewById(R.id.aaz).setVisibility(View.GONE);
                findViewById(R.id.vE).setVisibility(View.GONE);
                findViewById(R.id.vy).setVisibility(View.GONE);

                break;
            case 2:
                TextView wearText = (TextView) findViewById(R.id.aaF);
                wearText.setText(Html.fromHtml(getString(R.string.ho)));

                TextView chargeWatchBattery = (TextView) findViewById(R.id.abt);
                chargeWatchBattery.setText(Html.fromHtml(getString(R.string.QG)));

                TextView replaceCharger = (TextView) findViewById(R.id.abu);
                replaceCharger.setText(R.string.QH);

                TextView disconnectCharger = (TextView) findViewById(R.id.abv);
                disconnectCharger.setText(R.string.QI);

                findViewById(R.id.vB).setVisibility(View.GONE);
                findViewById(R.id.aaz).setVisibility(View.GONE);
                findViewById(R.id.vE).setVisibility(View.GONE);
                findViewById(R.id.vy).setVisibility(View.GONE);

                break;
            case 3:
                TextView waterproof = (TextView) findViewById(R.id.aaF);
                waterproof.setText(Html.fromHtml(getString(R.string.hq)));

                TextView swim = (TextView) findViewById(R.id.abt);
                swim.setText(Html.fromHtml(getString(R.string.QJ)));

                TextView doNotDive = (TextView) findViewById(R.id.abu);
                doNotDive.setText(Html.fromHtml(getString(R.string.QL)));

                TextView doNotUse = (TextView) findViewById(R.id.abv);
                doNotUse.setText(Html.fromHtml(getString(R.string.QK)));

                findViewById(R.id.vB).setVisibility(View.GONE);
                findViewById(R.id.aaz).setVisibility(View.GONE);
                findViewById(R.id.vE).setVisibility(View.GONE);
                findViewById(R.id.vy).setVisibility(View.GONE);

                break;
        }

        return page;
    }


    /**
     * Posts one fade-out step 5000 ms ahead on the current animationHandler. When it runs, the
     * view matching the flags fades out together with the caption: the primary view when
     * showingPrimary is set, the modes view when showingSecondary is set and one exists, otherwise
     * the secondary view. The fade-out end listener then continues the cycle.
     */
    private void scheduleCaptionSwap() {
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showingPrimary) {
                    primaryView.startAnimation(fadeOutAnimation);
                }else if(showingSecondary && modesView != null){
                    modesView.startAnimation(fadeOutAnimation);
                } else {
                    secondaryView.startAnimation(fadeOutAnimation);
                }
                captionText.startAnimation(fadeOutAnimation);
            }

        }, 5000);
    }

    //sensor animations
    private void scheduleSensorAnimation() {
        // Posts a 2000 ms step that toggles the four sensor views together: if the first is
        // visible, all four fade out, otherwise all four fade in. Only sensorViewA's visibility is
        // read, since the four are always set together. The fade listeners from createHeroPage
        // slide 5 then set visibility and post the next step, so the views blink in a loop.
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sensorViewA.getVisibility() == View.VISIBLE) {
                    sensorViewA.startAnimation(fadeOutAnimation);
                    sensorViewB.startAnimation(fadeOutAnimation);
                    sensorViewC.startAnimation(fadeOutAnimation);
                    sensorViewD.startAnimation(fadeOutAnimation);

                } else {
                    sensorViewA.startAnimation(fadeInAnimation);
                    sensorViewB.startAnimation(fadeInAnimation);
                    sensorViewC.startAnimation(fadeInAnimation);
                    sensorViewD.startAnimation(fadeInAnimation);

                }
            }


        }, 2000);

    }

    /**
     * The action bar home item closes this screen; every other item goes to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bHandled = false;
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            bHandled = true;
        }
        else
        {
            bHandled = super.onOptionsItemSelected(item);
        }

        return bHandled;
    }

    /**
     * Moves the selected image from the indicator at currentPage to the one at position, then
     * records position. When both are equal, the same view gets the deselected image and then the
     * selected one, so it ends selected. Example: going from page 0 to 2 resets view 0, marks view
     * 2 and sets currentPage to 2.
     */
    private void updateDots(int position)
    {
        ImageView deSelected = (ImageView) findViewById(sensorViewIds[currentPage]);
        ImageView selected = (ImageView) findViewById(sensorViewIds[position]);
        deSelected.setImageResource(R.drawable.dH);
        selected.setImageResource(R.drawable.dG);
        currentPage = position;
    }

    /**
     * Pager adapter that reports PAGE_COUNT pages, delegates page building to createPage, and uses
     * the page view itself as the key object, which is why isViewFromObject compares by identity.
     */
    public class ImagePagerAdapter extends PagerAdapter


    {

        @Override
        public int getCount()
        {

            return PAGE_COUNT;
        }

        /**
         * Clearing the animation first stops any fade still attached to the page view; the
         * container is cast to ViewPager, so this adapter must only be set on a ViewPager.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {

            ((View) object).clearAnimation();
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // createPage adds the page to the container itself, so nothing more is added here.
            return createPage(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {

            return view == (View) object;
        }

        /**
         * Builds one of seven slides (positions 0 to 6) on the hero layout. With a band, the
         * THORPE_HERO provider picks the hero image by protocol version, and a layout listener on
         * that image re-places the sensor views each time its bounds change. Sky bands get their
         * own texts on slides 0, 3 and 4.
         */
        private View createHeroPage(ViewGroup container, int position) {
            final View view = WidgetUtil.inflateWithFont(STPBandAtAGlanceActivity.this, R.layout.dp, null);
            JBand band = BandManager.getInstance().getCurrentBand();
            final ImageView heroImage = (ImageView) view.findViewById(R.id.vB);
            // Defaults to Default so the Sky comparisons below still have a value when there is no
            // band.
            BandManager.BandType bandType = BandManager.BandType.Default;
            int heroResId = 0;
            if (band != null) {
                bandType = band.getBandType();
                final int version = band.getProtocolVersion();
                heroResId = ImageFactory.getProvider(ImageType.THORPE_HERO).getImageResource(version);
                heroImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View changedView, int left, int top, int right, int bottom, int left1, int top1, int right1, int bottom1) {
                        // Each layout pass hands the image's new height (bottom - top) and width
                        // (right - left) to positionSensors, with the protocol version choosing
                        // the coordinate set.
                        positionSensors(view, bottom - top, right - left, version);
                    }
                });

                heroImage.setImageResource(heroResId);
            }
            // Added before the switch so the activity-level lookups in each case can find the
            // page's views.
            container.addView(view, 0);

            switch (position) {
                case 0:
                    if (bandType == BandManager.BandType.Sky ) {
                        final TextView textView = (TextView) findViewById(R.id.aaF);
                        textView.setText(getString(R.string.lD));
                    } else {
                        TextView textView = (TextView) findViewById(R.id.aaF);
                        textView.setText(getString(R.string.oo));
                    }

                    // Slide 0 shares the three-view caption cycle with slide 0 of createSpitzPage.
                    bindCaptouchPage(heroResId, heroImage);
                    break;
                case 1: {
                    TextView chargingText = (TextView) findViewById(R.id.aaF);
                    chargingText.setText(R.string.os);

                    TextView chargingDescription = (TextView) findViewById(R.id.abt);
                    chargingDescription.setText(getString(R.string.ot));

                    heroImage.setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);
                    findViewById(R.id.aac).setVisibility(View.GONE);
                    findViewById(R.id.vF).setVisibility(View.GONE);
                    break; }
                case 2:
                    TextView offWristText = (TextView) findViewById(R.id.aaF);
                    offWristText.setText(Html.fromHtml(getString(R.string.oq)));

                    TextView offWristDescription = (TextView) findViewById(R.id.abt);
                    offWristDescription.setText(getString(R.string.or));

                    heroImage.setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);
                    break;
                case 3:
                    if (bandType == BandManager.BandType.Sky) {
                        final TextView textView = (TextView) findViewById(R.id.aaF);
                        textView.setText(getString(R.string.lG));

                        final TextView textView1 = (TextView) findViewById(R.id.abt);
                        textView1.setText(getString(R.string.lH));
                    } else {
                        TextView chargingWatchBattery = (TextView) findViewById(R.id.aaF);
                        chargingWatchBattery.setText(getString(R.string.oy));

                        TextView chargingDescription = (TextView) findViewById(R.id.abt);
                        chargingDescription.setText(getString(R.string.oz));
                    }
                    heroImage.setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);

                    final TextView kindlyNote = (TextView) findViewById(R.id.aac);
                    kindlyNote.setText(getResources().getString(R.string.WH));
                    break;
                case 4:
                    if (bandType == BandManager.BandType.Sky) {
                        TextView chargingText = (TextView) findViewById(R.id.aaF);
                        chargingText.setText(Html.fromHtml(getString(R.string.lE)));

                        TextView chargingDescription = (TextView) findViewById(R.id.abt);
                        chargingDescription.setText(getString(R.string.lF));
                    } else {
                        TextView chargingText = (TextView) findViewById(R.id.aaF);
                        chargingText.setText(Html.fromHtml(getString(R.string.ou)));

                        TextView chargingDescription = (TextView) findViewById(R.id.abt);
                        chargingDescription.setText(getString(R.string.ov));
                    }

                    heroImage.setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);


                    final TextView kindly = (TextView) findViewById(R.id.aac);
                    kindly.setText(getResources().getString(R.string.WF));
                    break;
                // Slide 5 shows the modes image with four blinking sensor views; it is the page
                // refreshBand starts on for a low battery (7 - 2 = 5).
                case 5:
                    TextView lowBatteryText = (TextView) findViewById(R.id.aaF);
                    lowBatteryText.setText(Html.fromHtml(getString(R.string.ow)));

                    TextView lowBatteryDescription = (TextView) findViewById(R.id.abt);
                    lowBatteryDescription.setText(getString(R.string.ox));
                    heroImage.setVisibility(View.VISIBLE);

                    // With no modes image URL yet, the asset configuration is requested, and 2000
                    // ms later on the activity's handler the URL is read again and applied only if
                    // it arrived, with the hero resource as fallback.
                    String modesUrl = ImageResource.getImageResource().getModes_image();
                    if(modesUrl == null) {
                        JBLog.debug("armstrong.help.BandAtAGlanceActivity","url is null for band image used for displaying heart rate sensors");
                        if (band != null) {
                            RemoteResourceLoader.getInstance().loadAssetConfiguration(band,STPBandAtAGlanceActivity.this,getUpHandler());
                            // heroResId is reassigned above, so it is copied into a final local
                            // for the inner runnable to capture.
                            final int fallbackRes = heroResId;
                            getUpHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String newUrl = ImageResource.getImageResource().getModes_image();
                                    JBLog.debug("armstrong.help.BandAtAGlanceActivity","url for for heart rate modes image after 2 sec delay ="+newUrl);
                                    if(newUrl != null){
                                        ImageRequest.setImage(newUrl, "hero_image", heroImage, fallbackRes);
                                    }

                                }
                            }, 2000);
                        }
                    }
                    // This request uses the URL as first read, with heroResId as fallback, whether
                    // or not a retry was posted above.
                    ImageRequest.setImage(modesUrl,"hero_image", heroImage, heroResId);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);
                    findViewById(R.id.oE).setVisibility(View.INVISIBLE);
                    //animate the heart rate sensors
                    sensorViewA = findViewById(R.id.om);
                    sensorViewB = findViewById(R.id.on);
                    sensorViewC = findViewById(R.id.oo);
                    sensorViewD = findViewById(R.id.op);
                    // All four start visible, so the first step 2000 ms later fades them out.
                    sensorViewA.setVisibility(View.VISIBLE);
                    sensorViewB.setVisibility(View.VISIBLE);
                    sensorViewC.setVisibility(View.VISIBLE);
                    sensorViewD.setVisibility(View.VISIBLE);
                    // Loaded fresh so the sensor listeners below are the only ones attached to
                    // these objects.
                    fadeInAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.w);
                    fadeOutAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.x);

                    // Visibility is set at fade-in start and at fade-out end, so the views are
                    // shown for the whole fade-in and hidden only once fade-out has finished; each
                    // listener posts the next step.
                    fadeInAnimation.setAnimationListener(new AnimationListenerAdapter() {


                        @Override
                        public void onAnimationStart(Animation animation) {

                            sensorViewA.setVisibility(View.VISIBLE);
                            sensorViewB.setVisibility(View.VISIBLE);
                            sensorViewC.setVisibility(View.VISIBLE);
                            sensorViewD.setVisibility(View.VISIBLE);
                            scheduleSensorAnimation();
                        }
                    });

                    fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {


                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sensorViewA.setVisibility(View.GONE);
                            sensorViewB.setVisibility(View.GONE);
                            sensorViewC.setVisibility(View.GONE);
                            sensorViewD.setVisibility(View.GONE);
                            scheduleSensorAnimation();
                        }
                    });

                    // A new Handler takes over scheduling before the first sensor step is posted.
                    animationHandler = new Handler();
                    scheduleSensorAnimation();

                    break;
                // Slide 6 is text-only apart from the note set at its end; the hero image, caption
                // and cycle views are hidden.
                case 6:
                    TextView sleepModeText = (TextView) findViewById(R.id.aaF);
                    sleepModeText.setText(Html.fromHtml(getString(R.string.oA)));

                    TextView sleepModeDescription = (TextView) findViewById(R.id.abt);
                    sleepModeDescription.setText(Html.fromHtml(getString(R.string.oB)));

                    findViewById(R.id.vB).setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);
                    findViewById(R.id.vF).setVisibility(View.GONE);


                    final TextView kindlyNotes = (TextView) findViewById(R.id.aac);
                    kindlyNotes.setText(getResources().getString(R.string.hT));
                    break;
            }

            return view;
        }

        /**
         * Sets up the three-view caption cycle for slide 0 of both createHeroPage and
         * createSpitzPage: the modes image is loaded with the same delayed retry as slide 5, the
         * help-link area is made invisible, and fade listeners rotate the primary, modes and
         * secondary views. It checks the activity's band field, not the caller's local band.
         */
        private void bindCaptouchPage(int heroResId, final ImageView heroImage) {
            TextView bandIssue = (TextView) findViewById(R.id.abt);
            bandIssue.setText(getString(R.string.op));

            String modesUrl = ImageResource.getImageResource().getModes_image();
            if(modesUrl == null) {
                JBLog.debug("armstrong.help.BandAtAGlanceActivity","url is null for modes image used in captouch anim");
                if (band != null) {
                    RemoteResourceLoader.getInstance().loadAssetConfiguration(band,STPBandAtAGlanceActivity.this,getUpHandler());
                    final int fallbackRes = heroResId;
                    getUpHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String newUrl = ImageResource.getImageResource().getModes_image();
                            JBLog.debug("armstrong.help.BandAtAGlanceActivity","url for for modes image for cap touch anim after 2 sec delay ="+newUrl);
                            if(newUrl != null) {
                                ImageRequest.setImage(newUrl, "hero_image", heroImage, fallbackRes);
                            }
                        }
                    }, 2000);
                }//end if band null
            }//end if modes url null
            // Applied with the URL as first read and the caller's hero resource as fallback,
            // whether or not a retry is pending.
            ImageRequest.setImage(modesUrl,"hero_image",heroImage,heroResId);

            findViewById(R.id.oE).setVisibility(View.INVISIBLE);


            // These fields are reassigned here, so scheduleCaptionSwap acts on this slide's views,
            // including the modes view it needs for the middle step.
            captionText = (TextView) findViewById(R.id.aaz);
            secondaryView = findViewById(R.id.vE);
            primaryView = findViewById(R.id.vy);
            modesView = findViewById(R.id.vC);

            fadeInAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.w);
            fadeOutAnimation = AnimationUtils.loadAnimation(STPBandAtAGlanceActivity.this, R.anim.x);

            // The caption text is the record of the current step, so the flags are rebuilt from it
            // first: hv means primary, hw means secondary, any other text means tertiary. The
            // rotation then goes hv with the primary view, to hw with the modes view, to hx with
            // the secondary view, and back. Example: caption hw hides the modes view, sets the
            // caption to hx, shows the secondary view and leaves only showingTertiary true.
            fadeInAnimation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (captionText.getText().toString().equals(getResources().getString(R.string.hv))){
                        showingPrimary = true;
                        showingSecondary = false;
                        showingTertiary = false;
                    }else if (captionText.getText().toString().equals(getResources().getString(R.string.hw))){
                        showingPrimary = false;
                        showingSecondary = true;
                        showingTertiary = false;
                    }else{
                        showingPrimary = false;
                        showingSecondary = false;
                        showingTertiary = true;
                    }

                    if (showingPrimary) {
                        primaryView.setVisibility(View.GONE);
                        captionText.setText(R.string.hw);
                        captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kQ, 0, 0, 0);
                        modesView.setVisibility(View.VISIBLE);
                        showingPrimary = false;
                        showingSecondary = true;
                        showingTertiary = false;
                    }else if(showingSecondary){
                        modesView.setVisibility(View.GONE);
                        captionText.setText(R.string.hx);
                        captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kE, 0, 0, 0);
                        secondaryView.setVisibility(View.VISIBLE);
                        showingSecondary = false;
                        showingTertiary = true;

                        showingPrimary = false;
                    }
                    else {
                        secondaryView.setVisibility(View.GONE);
                        captionText.setText(R.string.hv);
                        captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kC, 0, 0, 0);
                        primaryView.setVisibility(View.VISIBLE);
                        showingSecondary = false;
                        showingPrimary = true;
                        showingTertiary = false;
                    }

                    // The next fade-out is posted 5000 ms after this fade-in starts.
                    scheduleCaptionSwap();
                }
            });

            // At fade-out end the flags still describe the outgoing step, so they pick the
            // hand-off: primary to modes, modes to secondary, secondary to primary.
            fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    captionText.startAnimation(fadeInAnimation);
                    if (showingPrimary) {
                        primaryView.setVisibility(View.GONE);
                        modesView.startAnimation(fadeInAnimation);
                    } else if(showingSecondary){
                        modesView.setVisibility(View.GONE);
                        secondaryView.startAnimation(fadeInAnimation);
                    }else {
                        secondaryView.setVisibility(View.GONE);
                        primaryView.startAnimation(fadeInAnimation);
                    }
                }
            });

            // Scheduling moves to a new Handler, and the first swap is posted 5000 ms ahead.
            animationHandler = new Handler();
            scheduleCaptionSwap();
        }

        //this function is to equate to the px distance from top and left of view to sensor location
        private void positionSensors(View parent, int height, int width, int type){

            int sensorATopPadding;
            int sensorALeftPadding;
            int sensorBTopPadding;
            int sensorBLeftPadding;
            int sensorCTopPadding;
            int sensorCLeftPadding;
            int sensorDTopPadding;
            int sensorDLeftPadding;
            if(type == 1){
                sensorATopPadding = height * 134/238;
                sensorALeftPadding = width * 30/532;
                sensorBTopPadding = height * 150/238;
                sensorBLeftPadding = width * 78/532;
                sensorCTopPadding = height * 160/238;
                sensorCLeftPadding = width * 336/532;
                sensorDTopPadding = height * 150/238;
                sensorDLeftPadding = width * 394/532;
            }else{
                sensorATopPadding = height * 128/238;
                sensorALeftPadding = width * 36/532;
                sensorBTopPadding = height * 151/238;
                sensorBLeftPadding = width * 87/532;
                sensorCTopPadding = height * 161/238;
                sensorCLeftPadding = width * 351/532;
                sensorDTopPadding = height * 150/238;
                sensorDLeftPadding = width * 410/532;
            }
            // The sensor fields are reassigned from the parent passed in, so the next sensor
            // animation step acts on this page's views.
            sensorViewA = parent.findViewById(R.id.om);
            sensorViewA.setPadding(sensorALeftPadding,sensorATopPadding,0,0);

            sensorViewB = parent.findViewById(R.id.on);
            sensorViewB.setPadding(sensorBLeftPadding,sensorBTopPadding,0,0);

            sensorViewC = parent.findViewById(R.id.oo);
            sensorViewC.setPadding(sensorCLeftPadding,sensorCTopPadding,0,0);

            sensorViewD = parent.findViewById(R.id.op);
            sensorViewD.setPadding(sensorDLeftPadding,sensorDTopPadding,0,0);

        }

        /******************************** spitz pages ***************************************************/
        private View createSpitzPage(ViewGroup container, int position) {

            View page = WidgetUtil.inflateWithFont(STPBandAtAGlanceActivity.this, R.layout.do__2, null);
            ImageView heroImage = (ImageView) page.findViewById(R.id.vB);
            // Added before the switch so the activity-level lookups below can reach the page's
            // views.
            container.addView(page, 0);

            JBand band = BandManager.getInstance().getCurrentBand();
            BandManager.BandType bandType;
            int imageResId = 0;
            if (band != null) {
                bandType = band.getBandType();
                int version = band.getProtocolVersion();
                imageResId = ImageFactory.getProvider(ImageType.SPITZ_HERO).getImageResource(version);
            }

            switch (position) {
                case 0:
                    TextView wearText = (TextView) findViewById(R.id.aaF);
                    wearText.setText(getString(R.string.Uu));

                    bindCaptouchPage(imageResId, heroImage);

                    break;
                // Slides 1 to 4 are text-only: each fills its texts and hides the hero image,
                // caption and cycle views, and slides 3 and 4 also set a note text.
                case 1:
                    TextView chargingText3 = (TextView) findViewById(R.id.aaF);
                    chargingText3.setText(R.string.os);

                    TextView chargingDescription3 = (TextView) findViewById(R.id.abt);
                    chargingDescription3.setText(getString(R.string.ot));

                    findViewById(R.id.vB).setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);
                    findViewById(R.id.aac).setVisibility(View.GONE);
                    findViewById(R.id.vF).setVisibility(View.GONE);

                    break;
                case 2:
                    TextView offWristText = (TextView) findViewById(R.id.aaF);
                    offWristText.setText(Html.fromHtml(getString(R.string.oq)));

                    TextView offWristDescription = (TextView) findViewById(R.id.abt);
                    offWristDescription.setText(getString(R.string.or));

                    findViewById(R.id.vB).setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);

                    break;
                case 3:
                    TextView waterproof = (TextView) findViewById(R.id.aaF);
                    waterproof.setText(getString(R.string.Uu));

                    TextView swim = (TextView) findViewById(R.id.abt);
                    swim.setText(getString(R.string.Uv));

                    findViewById(R.id.vB).setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);


                    final TextView kindly = (TextView) findViewById(R.id.aac);
                    kindly.setText(getResources().getString(R.string.WH));

                    break;
                case 4:
                    TextView chargingText4 = (TextView) findViewById(R.id.aaF);
                    chargingText4.setText(Html.fromHtml(getString(R.string.vt)));

                    TextView chargingDescription4 = (TextView) findViewById(R.id.abt);
                    chargingDescription4.setText(getString(R.string.Ut));

                    findViewById(R.id.vB).setVisibility(View.GONE);
                    findViewById(R.id.aaz).setVisibility(View.GONE);
                    findViewById(R.id.vE).setVisibility(View.GONE);
                    findViewById(R.id.vy).setVisibility(View.GONE);

                    final TextView kindly4 = (TextView) findViewById(R.id.aac);
                    kindly4.setText(getResources().getString(R.string.WF));

                    break;
            }

            return page;
        }
    }

}
