/*
 * Three-page swipeable guide for resetting a band, with a breadcrumb that follows the page being
 * scrolled. ImagePagerAdapter inflates each page on demand and varies its images and text with the
 * current band's type and protocol version. The last page shows a button whose click, routed
 * through onClick, opens an email chooser with a prefilled support message. When a band is
 * present, it also saves a system event carrying that band's id.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;
import com.pridarix.up.utils.WidgetUtil;

public class SoftResetView extends AbstractSettingsView implements View.OnClickListener
{

    BreadCrumbView breadCrumb = null;

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private boolean initialized;

    public SoftResetView(Context context)
    {
        super(context);

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        WidgetUtil.inflateWithFont(context, R.layout.ho, this);

        // The page count passed here and the crumb count below are both 3 and must agree, so that
        // every page has a crumb.
        pagerAdapter = new ImagePagerAdapter(3);
        viewPager = (ViewPager)findViewById(R.id.MX);
        viewPager.setAdapter(pagerAdapter);

        breadCrumb = (BreadCrumbView)findViewById(R.id.MY);
        breadCrumb.setInverted(true);
        breadCrumb.setCrumbCount(3);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // During a drag, position is the page at the left edge, so the crumb changes while
                // the user swipes rather than only once a page settles.
                breadCrumb.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }


    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        switch (viewId)
        {
        // Only the button on page 3 registers this view as its click listener.
        case R.id.dW:
            sendResetEmail();
            break;
        }
    }


    @Override
    public String getTitle()
    {
        return getContext().getString(R.string.ff);
    }


    @Override
    public String getHelpId()
    {
        return "help.reset";
    }


    public class ImagePagerAdapter extends PagerAdapter
    {

        private int pageCount;

        public ImagePagerAdapter(int pageCount)
        {
            this.pageCount = pageCount;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = null;
            // The band is looked up each time a page is built, so each page reflects the band that
            // is current at that moment.
            JBand band = BandManager.getInstance().getCurrentBand();

            switch (position)
            {
            case 0:
                // Instruction page 1
                view = WidgetUtil.inflateWithFont(getContext(), R.layout.hn, null);
                // This branch builds the whole page and breaks out of case 0, skipping the generic
                // image and text below.
                if (band != null && band.getBandType() == BandManager.BandType.Pele)
                {
                    int protocolVersion = band.getProtocolVersion();
                    // The hero image depends on the band's protocol version.
                    int heroImageId = ImageFactory.getProvider(ImageType.PELE_HERO).getImageResource(protocolVersion);
                	
                    view.findViewById(R.id.rY).setVisibility(View.GONE);
                    view.findViewById(R.id.sK).setVisibility(View.GONE);
                    ImageView image = (ImageView)view.findViewById(R.id.rW);
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(heroImageId);
                    
                    ((TextView)view.findViewById(R.id.MZ)).setText(Html.fromHtml(getContext().getString(R.string.nm)));
                    break;
                }

                // Without a band, a fixed default image is used instead of one chosen by protocol
                // version.
                int imageResourceId = 0;
                if (band != null)
                    imageResourceId = BandUtils.getPottierOnWristImage(band.getProtocolVersion());
                else
                    imageResourceId = R.drawable.uO;

                ((TextView)view.findViewById(R.id.MZ)).setText(Html.fromHtml(getContext().getString(R.string.nj)));
                ((ImageView)view.findViewById(R.id.rY)).setImageResource(imageResourceId);

                view.findViewById(R.id.sK).setVisibility(View.GONE);

                break;

            case 1:
                // Instruction page 2
                view = WidgetUtil.inflateWithFont(getContext(), R.layout.hp, null);
                
                // Other band types keep the text from the layout unchanged.
                if (band != null && band.getBandType() == BandManager.BandType.Pele)
                {
                	view.findViewById(R.id.tG).setVisibility(View.GONE);
                	view.findViewById(R.id.Nd).setVisibility(View.GONE);
                	
                	// Pele-specific instruction text
                	((TextView) view.findViewById(R.id.Nf)).setText(getResources().getString(R.string.mW));
                	((TextView) view.findViewById(R.id.Nh)).setText(getResources().getString(R.string.mZ));
                	((TextView) view.findViewById(R.id.Ng)).setText(getResources().getString(R.string.nc));
                	((TextView) view.findViewById(R.id.Ne)).setText(getResources().getString(R.string.nf));
                }
                

                break;

            case 2:
                // Instruction page 3
                view = WidgetUtil.inflateWithFont(getContext(), R.layout.hn, null);
                ((TextView)view.findViewById(R.id.Na)).setText(getContext().getString(R.string.nr));
                ((TextView)view.findViewById(R.id.MZ)).setText(Html.fromHtml(getContext().getString(R.string.ns)));
                // The button is made visible and wired to this view's onClick, which sends the
                // email.
                view.findViewById(R.id.dW).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dW).setOnClickListener(SoftResetView.this);
                view.findViewById(R.id.rY).setVisibility(View.GONE);
                view.findViewById(R.id.sK).setVisibility(View.VISIBLE);
                break;
            }

            // getCount limits position to 0 to 2, and each case assigns view. The same view is
            // returned as the page key, which isViewFromObject relies on.
            container.addView(view, 0);
            return view;
        }


        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are keyed by their own view, so comparing identity is enough.
            return view == ((View)object);
        }


        /**
         * Removes the page view that instantiateItem added; container is the ViewPager itself.
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager)container).removeView((View)object);

        }

    }


    private void sendResetEmail()
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            "support@mail.example"
        });

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.mS));

        // bid stays empty when no band is present, and in that case no event is saved.
        JBand band = BandManager.getInstance().getCurrentBand();
        String bid = "";
        if (band != null)
        {
            bid = band.getBid();
            SystemEvent event = SystemEvent.getCCEmailSentEvent(bid);
            event.save();
        }

        // The body format receives the band id and the current user's name.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getContext().getString(R.string.mQ, bid, User.getCurrent().name)));
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.mR)));
    }

}
