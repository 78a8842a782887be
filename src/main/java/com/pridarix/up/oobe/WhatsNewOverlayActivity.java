/*
 * Shows a swipeable overlay of what's-new pages for the current band, with a close button and a
 * next/done label that follows the pager. onCreate reads four boolean intent extras, then
 * computePageCount sizes the pager from the band type, those flags and a feature flag.
 * ImagePagerAdapter builds each page on demand through the same decision tree, picking one page
 * factory per flow, so the two trees must stay in step. launchForBand decides whether to start the
 * activity, records firmware versions in shared preferences and sets the firmware extras.
 */
package com.pridarix.up.oobe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.WidgetUtil;

public class WhatsNewOverlayActivity extends UpActivity {
    /**
     * Intent extra keys, each read in onCreate with a default of false; launchForBand sets only
     * the two firmware keys, so a launch from there leaves the new-user and OOBE flags false.
     */
    public static final String NEW_USER_EXTRA = "IS_NEW_USER";
    public static final String FW_UPDATED_OOBE_1_3_EXTRA = "IS_FW_UPDATED_OOBE_1_3";
    public static final String FW_12_UP_13_EXTRA = "IS_FW_12_UP_13";
    public static final String FW_11_UP_13_EXTRA = "IS_FW_11_UP_13";

    /**
     * Page counts returned by computePageCount. Each flow's count has to equal the number of
     * positions its page factory handles, because a factory returns null for any other position
     * and instantiateItem adds that result to the pager.
     */
    private final static int FOUR_PAGES_A = 4;
    private final static int THREE_PAGES_A = 3;
    private final static int TWO_PAGES_A = 2;
    private final static int FIVE_PAGES_A = 5;

    private final static int FOUR_PAGES_B = 4;
    private final static int THREE_PAGES_B = 3;
    private final static int FIVE_PAGES_B = 5;
    private final static int TWO_PAGES_B = 2;

    private static final String LOG_TAG = WhatsNewOverlayActivity.class.getName();

    private ViewPager pager;
    private ImagePagerAdapter adapter;
    BreadCrumbView breadCrumb;

    private TextView buttonLabel;

    /**
     * Set once in onCreate and read by the scroll listener and trackCurrentPage; the adapter keeps
     * its own copy, so changing this field later would not resize the pager.
     */
    int pageCount;
    /**
     * Copies of the intent extras; computePageCount, the adapter and the page factories read them
     * on every page build.
     */
    private boolean isNewUser = false;
    private boolean isFwUpdatedOobe13 = false;
    private boolean isFw12UpTo13 = false;
    private boolean isFw11UpTo13 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JBLog.debug(LOG_TAG, "onCreate()");
        setContentView(R.layout.activity_whats_new_overlay);

        this.isFwUpdatedOobe13 = getIntent().getBooleanExtra(
                WhatsNewOverlayActivity.FW_UPDATED_OOBE_1_3_EXTRA, false);
        this.isNewUser = getIntent().getBooleanExtra(WhatsNewOverlayActivity.NEW_USER_EXTRA,
                false);
        this.isFw12UpTo13 = getIntent().getBooleanExtra(WhatsNewOverlayActivity.FW_12_UP_13_EXTRA,
                false);
        this.isFw11UpTo13 = getIntent().getBooleanExtra(WhatsNewOverlayActivity.FW_11_UP_13_EXTRA,
                false);

        // Must run after the extras are read, since the count branches on them; the same value
        // sizes the adapter and the breadcrumb, so there is one crumb per page.
        pageCount = computePageCount();

        this.adapter = new ImagePagerAdapter(pageCount);

        pager = (ViewPager) findViewById(R.id.whats_new_pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        breadCrumb = (BreadCrumbView) findViewById(R.id.bread_crumb);
        breadCrumb.setInverted(true);
        breadCrumb.setCrumbCount(pageCount);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int j) {
                // i is the page at the left edge of the scroll. Example: with pageCount 3, i
                // reaches 2 only once the last page is in place, so 2 + 1 == 3 gives the done
                // label; dragging back toward page 1 reports i = 1 at once and restores a next
                // label.
                breadCrumb.setSelectedIndex(i);
                if (i + 1 == pageCount) {
                    buttonLabel.setText(R.string.whats_new_done);
                } else {
                    // New users get their own next label, but only from the first scroll callback
                    // on; until then the generic label set in setupOverlayControls shows.
                    if (isNewUser) {
                        buttonLabel.setText(R.string.whats_new_new_user_next);
                    } else {
                        buttonLabel.setText(R.string.whats_new_next);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Called last in onCreate; the scroll listener above dereferences buttonLabel, which is
        // only assigned in this call.
        setupOverlayControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Saved on every resume, so returning to the overlay from the background records another
        // page view.
        SystemEvent.getPageViewEvent("WhatsNewOverlay").save();
    }

    /**
     * Compute the number of pages for the current band and onboarding flow.
     */
    private int computePageCount() {
        // The two-page default covers no band, a band without a version, and any band type that is
        // neither Spitz nor Thorpe-or-later; instantiateItem uses createNewUserPage for those same
        // cases.
        int pageCount = TWO_PAGES_A;

        // Without a band with a known firmware version the default page count is used
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null && band.getVersion() != null) {
            BandManager.BandType bandType = band.getBandType();

			// Spitz is tested first, so a Spitz band never reaches the Thorpe-or-later branch
			// here; new users get 2 pages (createNewUserPage) and others 3 (createStandardPage).
			if (bandType == BandManager.BandType.Spitz) {
                pageCount = this.isNewUser ? TWO_PAGES_A : THREE_PAGES_A;
			
			}else if (band.getBandType().isThorpeOrLater()) {
				// The upgrade flags are tested before isFwUpdatedOobe13, and the 1.2 flag wins
				// over the 1.1 flag; launchForBand sets at most one of the two true.
				if (isFw12UpTo13) {
					if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
						pageCount = TWO_PAGES_B;
					} else {
						// With the feature flag off, position 0 of createFeaturePage falls through
						// to the card page, so a single page is shown.
						pageCount = 1;
					}
				} else if (isFw11UpTo13) {
					if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
						pageCount = FIVE_PAGES_B;
					} else {
						// Example: flag off gives 4 pages; createOnDemandPage lets position 3 fall
						// through to the card, so the sequence is welcome, update, tracking, card.
						pageCount = FOUR_PAGES_B;
					}
				} else {
					// Sky takes the longer flows (no band in the tree reports a variant of its own).
					if (bandType == BandManager.BandType.Sky) {
						// Sky: 4 pages through createThorpePage when isFwUpdatedOobe13 is set,
						// otherwise 5 through createLongPage.
						if (isFwUpdatedOobe13) {
							pageCount = FOUR_PAGES_B;
						} else {
							pageCount = FIVE_PAGES_B;
						}
					} else {
						// Other Thorpe-or-later bands: 3 pages through createShortPage or 4
						// through createBriefPage.
						if (isFwUpdatedOobe13) {
							pageCount = THREE_PAGES_A;
						} else {
							pageCount = FOUR_PAGES_A;
						}
					}
                }
            }
        }

        JBLog.debug(LOG_TAG, "pageCount = " + pageCount);

        return pageCount;

    }

    /**
     * Set up the button label and the close button of the overlay and mark the overlay as shown.
     */
    private void setupOverlayControls() {
        buttonLabel = (TextView) findViewById(R.id.overlay_button_label);
        buttonLabel.setText(R.string.whats_new_next);
        WidgetUtil.applyDefaultTypeface(buttonLabel);
        ((ImageView) findViewById(R.id.overlay_close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing works from any page, not only the last one.
                finish();
            }
        });
        // The overlay is flagged as shown as soon as it is created, before the user pages through
        // or closes it.
        UserPreference pref = UserPreference.fetchUserPreference();
        pref.mescreen_helpoverlay_shown = true;
        pref.save();
    }

    /**
     * Track an event for the current page of the pager. The event includes the title of the page,
     * the position of the page and the total pages in the what's new flow.
     * 
     * @see SystemEvent#getWhatsNewViewEvent
     */
    private void trackCurrentPage() {
        if (pager != null) {
            // The done string is the default name; it stays in place on the last page, when the
            // page view is not found, or when that view has no page_title.
            String name = getString(R.string.whats_new_done);
            // instantiateItem tags each page with LOG_TAG plus its position, so this finds the
            // current page only while the pager still holds its view.
            View view = pager.findViewWithTag(LOG_TAG + pager.getCurrentItem());

            if (view != null && pager.getCurrentItem() < pageCount - 1) {
                if (view.findViewById(R.id.page_title) != null) {
                    name = ((TextView) view.findViewById(R.id.page_title)).getText().toString();
                }
            }

            // The position is reported 1-based: on item 1 of 4 the event carries that page's
            // title, 2 and 4.
            SystemEvent event = SystemEvent.getWhatsNewViewEvent(name, pager.getCurrentItem() + 1,
                    pageCount);
            event.save();
        }
    }
    
    /**
     * Two-page flow: update page, then the card layout. It is also the fallback in instantiateItem
     * when no band-specific flow applies; there band may be null and isNewUser false, giving a
     * card with its layout's own texts. Any position above 1 yields null.
     */
    private View createNewUserPage(int currentPage, JBand band) {
		View view = null;

		switch (currentPage) {
		case 0:
			view = createUpdatePage(band);
			break;
		case 1:
			view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
			if (isNewUser) {
				populateNewUserCard(view);
			}
			
			break;
		}
		
		return view;
    }

    /**
     * Define which page should be instantiated for an existing user of a Spitz band.
     * 
     * @param currentPage
     * @param band
     * @return
     */
    private View createStandardPage(int currentPage, JBand band) {
        // Three pages: welcome, update, then the card layout, matching THREE_PAGES_A.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createWelcomePage();
                break;
            case 1:
                view = createUpdatePage(band);
                break;
            case 2:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                if (isNewUser) {
                    populateNewUserCard(view);
                }
                break;
        }

        return view;
    }

    /**
     * Define which page should be instantiated when the firmware went from 1.2 to 1.3.
     * 
     * @param currentPage
     * @param band
     * @return
     */
    private View createFeaturePage(int currentPage, JBand band) {
        // Example: with the feature flag on, computePageCount reports 2 pages, so position 0 is
        // the band-name hint and position 1 the card.
        View view = null;

        switch (currentPage) {
            case 0:
                // With the flag off there is no break, so position 0 continues into case 1 and
                // becomes the card page; computePageCount reports one page in that case.
                if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
                    view = createBandNameHintPage(band);
                    break;
                }
            case 1:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;

        }

        return view;
    }

    /**
     * Define which page should be instantiated when the firmware went from 1.1 to 1.3.
     */
    private View createOnDemandPage(int currentPage, JBand band) {
        // Five positions with the flag on: welcome, update, tracking, band-name hint, card.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createWelcomePage();
                break;
            case 1:
                view = createUpdatePage(band);
                break;
            case 2:
                view = createTrackingPage();
                break;
            case 3:
                // Same fall-through as in createFeaturePage: with the flag off, position 3 builds
                // the card and position 4 is never requested, because computePageCount reports 4
                // pages.
                if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
                    view = createBandNameHintPage(band);
                    break;
                }
            case 4:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;
        }

        return view;
    }

    /**
     * Define which page should be instantiated for a Sky or variant band after a firmware update.
     */
    private View createThorpePage(int currentPage, JBand band) {
        // Four pages for a Sky band with isFwUpdatedOobe13: update, band name, final, card.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createUpdatePage(band);
                break;
            case 1:
                view = createBandNamePage(band);
                break;
            case 2:
                view = createFinalPage();
                break;
            case 3:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;
        }

        return view;
    }

    /**
     * Define what page should be shown based on what position the page is currently at in the
     * pager.
     * 
     * @param currentPage
     * @param band
     * @return
     */
    private View createLongPage(int currentPage, JBand band) {
        // Five pages for a Sky band without isFwUpdatedOobe13: welcome, update, tracking, final,
        // card.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createWelcomePage();
                break;
            case 1:
                view = createUpdatePage(band);
                break;
            case 2:
                view = createTrackingPage();
                break;
            case 3:
                view = createFinalPage();
                break;
            case 4:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;
        }

        return view;
    }

    /**
     * Define what page should be shown based on what position the page is currently at in the
     * pager.
     * 
     * @param currentPage
     * @param band
     * @return
     */
    private View createShortPage(int currentPage, JBand band) {
        // Three pages for other Thorpe-or-later bands with isFwUpdatedOobe13: update, band name,
        // card.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createUpdatePage(band);
                break;
            case 1:
                view = createBandNamePage(band);
                break;
            case 2:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;
        }

        return view;
    }

    /**
     * Define what page should be shown based on what position the page is currently at in the
     * pager.
     * 
     * @param currentPage
     * @param band
     * @return
     */
    private View createBriefPage(int currentPage, JBand band) {
        // Four pages for other Thorpe-or-later bands without isFwUpdatedOobe13: welcome, update,
        // tracking, card.
        View view = null;

        switch (currentPage) {
            case 0:
                view = createWelcomePage();
                break;
            case 1:
                view = createUpdatePage(band);
                break;
            case 2:
                view = createTrackingPage();
                break;
            case 3:
                view = WidgetUtil.inflateWithFont(this, R.layout.card_management, null);
                populateCard(view);
                break;
        }

        return view;
    }

    /**
     * This method populates the card management layout, with texts that differ between new and
     * existing users.
     * 
     * @param context The inflated card view.
     */
    private void populateCard(View context) {
        ImageView cardIcon = (ImageView) context.findViewById(R.id.card_icon);

        TextView cardTitle = (TextView) context.findViewById(R.id.card_title);

        TextView cardSubtitle = (TextView) context.findViewById(R.id.card_subtitle);

        TextView cardMessageLine1 = (TextView) context.findViewById(R.id.card_message_line1);

        TextView cardMessageLine2 = (TextView) context.findViewById(R.id.card_message_line2);

        // The icon is set for both kinds of user; existing users get only a new title and
        // subtitle, so their two message lines keep whatever the card_management layout holds.
        cardIcon.setImageResource(R.drawable.ic_card);
        if (isNewUser) {
            cardTitle.setText(R.string.new_user_card_title);
            cardSubtitle.setText(R.string.new_user_card_subtitle);
            cardMessageLine1.setText(R.string.new_user_card_message_line1);
            cardMessageLine2.setText(R.string.new_user_card_message_line2);
        } else {
            cardTitle.setText(R.string.existing_user_card_title);
            cardSubtitle.setText(R.string.existing_user_card_subtitle);
        }
    }

    /**
     * Replaces only the title and subtitle with the new-user intro strings; the icon and message
     * lines stay as inflated. The Spitz flows use this, while the Thorpe-or-later flows use
     * populateCard.
     */
    private void populateNewUserCard(View context) {
        TextView cardTitle = (TextView) context.findViewById(R.id.card_title);

        TextView cardSubtitle = (TextView) context.findViewById(R.id.card_subtitle);

        cardTitle.setText(R.string.new_user_intro_card_title);
        cardSubtitle.setText(R.string.new_user_intro_card_subtitle);
    }

    /**
     * Create the tracking page of the pager.
     */
    private View createTrackingPage() {
        // Like every page builder here, this inflates a fresh view on each call; pages are not
        // cached, so a page the pager destroyed and the user revisits is rebuilt.
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);
        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);

        title.setText(getString(R.string.tracking_page_title));
        text.setText(getString(R.string.tracking_page_text));
        image.setImageResource(R.drawable.tracking_page_image);
        logo.setImageResource(R.drawable.page_logo_default);

        return view;
    }

    /**
     * Create the page whose text names the type of the band.
     */
    private View createBandNamePage(JBand band) {
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);
        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);
        
        title.setText(getString(R.string.band_name_page_title));
        
        // Without a band the text view keeps its layout default; any band type other than the four
        // named ones falls back to the Thorpe name.
        if (band != null) {
        	if (band.getBandType() == BandManager.BandType.Spitz) {
        		text.setText(getString(R.string.band_name_page_text,getString(R.string.band_name_spitz)));
        	} else if (band.getBandType() == BandManager.BandType.Thorpe) {
        		text.setText(getString(R.string.band_name_page_text,getString(R.string.band_name_thorpe)));
        	} else if (band.getBandType() == BandManager.BandType.Sky) {
        		text.setText(getString(R.string.band_name_page_text,getString(R.string.band_name_sky)));
        	} else if (band.getBandType() == BandManager.BandType.Deion) {
        		text.setText(getString(R.string.band_name_page_text,getString(R.string.band_name_deion)));
        	} else {
        		text.setText(getString(R.string.band_name_page_text,getString(R.string.band_name_thorpe)));
        	}
        }
                
        image.setImageResource(R.drawable.tracking_page_image);
        logo.setImageResource(R.drawable.page_logo_default);

        return view;
    }

    /**
     * Create the hint page whose text names the type of the band. Shown when the
     * "disabled_on_client_up_ondemand_hr" feature is enabled.
     */
    private View createBandNameHintPage(JBand band) {
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);
        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);

        title.setText(getString(R.string.band_name_hint_title));

        // Same band-name fallbacks as createBandNamePage, with the hint format string.
        if (band != null) {
            if (band.getBandType() == BandManager.BandType.Spitz) {
				text.setText(getString(R.string.band_name_hint_text,getString(R.string.band_name_spitz)));
            } else if (band.getBandType() == BandManager.BandType.Thorpe) {
                text.setText(getString(R.string.band_name_hint_text, getString(R.string.band_name_thorpe)));
            } else if (band.getBandType() == BandManager.BandType.Sky) {
                text.setText(getString(R.string.band_name_hint_text, getString(R.string.band_name_sky)));
            } else if (band.getBandType() == BandManager.BandType.Deion) {
                text.setText(getString(R.string.band_name_hint_text, getString(R.string.band_name_deion)));
            } else {
                text.setText(getString(R.string.band_name_hint_text, getString(R.string.band_name_thorpe)));
            }
        }

        // Differs from createBandNamePage only in its title, its text format and this image.
        image.setImageResource(R.drawable.band_name_hint_image);
        logo.setImageResource(R.drawable.page_logo_default);

        return view;
    }

    /**
     * Create the update page of the pager, with a text for new or existing users.
     */
    private View createUpdatePage(JBand band) {
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);
        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);

        title.setText(getString(R.string.update_page_title));

        // Same null-band and band-name fallbacks as createBandNamePage; isNewUser only selects the
        // format string.
        if (band != null) {
        	if(isNewUser) {
        		if (band.getBandType() == BandManager.BandType.Spitz) {
            		text.setText(getString(R.string.update_page_text_new_user,getString(R.string.band_name_spitz)));
            	} else if (band.getBandType() == BandManager.BandType.Thorpe) {
            		text.setText(getString(R.string.update_page_text_new_user,getString(R.string.band_name_thorpe)));
            	} else if (band.getBandType() == BandManager.BandType.Sky) {
            		text.setText(getString(R.string.update_page_text_new_user,getString(R.string.band_name_sky)));
            	} else if (band.getBandType() == BandManager.BandType.Deion) {
            		text.setText(getString(R.string.update_page_text_new_user,getString(R.string.band_name_deion)));
            	} else {
            		text.setText(getString(R.string.update_page_text_new_user,getString(R.string.band_name_thorpe)));
            	}
        	} else {
	        	if (band.getBandType() == BandManager.BandType.Spitz) {
	        		text.setText(getString(R.string.update_page_text,getString(R.string.band_name_spitz)));
	        	} else if (band.getBandType() == BandManager.BandType.Thorpe) {
	        		text.setText(getString(R.string.update_page_text,getString(R.string.band_name_thorpe)));
	        	} else if (band.getBandType() == BandManager.BandType.Sky) {
	        		text.setText(getString(R.string.update_page_text,getString(R.string.band_name_sky)));
	        	} else if (band.getBandType() == BandManager.BandType.Deion) {
	        		text.setText(getString(R.string.update_page_text,getString(R.string.band_name_deion)));
	        	} else {
	        		text.setText(getString(R.string.update_page_text,getString(R.string.band_name_thorpe)));
	        	}
			}
        }
        // Logo and image are set even when there is no band.
        logo.setImageResource(R.drawable.update_page_logo);
        image.setImageResource(R.drawable.update_page_image);

        return view;
    }

    /**
     * Create the welcome page at the start of the pager.
     */
    private View createWelcomePage() {
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);

        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);

        title.setText(getString(R.string.welcome_page_title));
        text.setText(getString(R.string.welcome_page_text));

        image.setImageResource(R.drawable.welcome_page_image);

        // The welcome page has no logo; GONE also removes the space it would take.
        logo.setVisibility(View.GONE);

		// The existing params object is changed before the page is attached to the pager, so the
		// first layout uses the new sizes; any exception, such as from null params, is swallowed
		// and the image keeps its inflated size.
		try {
			ViewGroup.LayoutParams params = image.getLayoutParams();
			// Wrap the width and fill the height
			params.width = -2;
			params.height = -1;
		} catch (Exception e) {

		}
        
        return view;
    }

    /**
     * Create the final page of the pager.
     */
    private View createFinalPage() {
        // Only createThorpePage and createLongPage use this page, the two Sky flows.
        View view = WidgetUtil.inflateWithFont(this, R.layout.whats_new_page, null);

        TextView title = (TextView) view.findViewById(R.id.page_title);
        TextView text = (TextView) view.findViewById(R.id.page_text);
        ImageView image = (ImageView) view.findViewById(R.id.page_image);
        ImageView logo = (ImageView) view.findViewById(R.id.page_logo);

        title.setText(getString(R.string.final_page_title));
        text.setText(getString(R.string.final_page_text));

        image.setImageResource( R.drawable.final_page_image);
        logo.setImageResource(R.drawable.final_page_logo);

        return view;
    }
    

    /**
     * The page count is fixed at construction; pages are built and discarded by the pager, not
     * stored here.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * Copy of the activity's pageCount taken when the adapter is built.
         */
        private int pageTotal;

        /**
         * Instantiate the adapter with how many pages need to be displayed.
         * 
         * @param pages
         */
        public ImagePagerAdapter(int pages) {
            pageTotal = pages;
        }

        @Override
        public int getCount() {
            return pageTotal;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == o;
        }

        /**
         * Removes the page built by instantiateItem; the container is cast to ViewPager, so this
         * requires a ViewPager as the parent.
         */
        @Override
        public void destroyItem(View parent, int position, Object object) {
            ((ViewPager) parent).removeView((View) object);
        }
        	
        /**
         * This method evaluates the type of band and onboarding flow, and based on those states,
         * return a different pager flow with certain pages during the flow.
         * 
         * @param view The view that the current page is getting attached to.
         * @param position The position that the page is currently in the pager.
         */
        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View pageContainer = null;


            JBLog.debug(LOG_TAG, "position =" + position);

            // Fetched on every page build rather than kept from onCreate; the branches below must
            // reach the same flow that computePageCount chose.
            JBand band = BandManager.getInstance().getCurrentBand();

			// Default for no band, no version, or a type that is neither Spitz nor
			// Thorpe-or-later; the branches below overwrite it otherwise.
			pageContainer = createNewUserPage(position, band);

			// This tree mirrors computePageCount branch for branch; a change to one needs the same
			// change to the other, or positions fall outside the chosen factory's cases.
			if (band != null && band.getVersion() != null) {
				BandManager.BandType bandType = band.getBandType();

				if (bandType == BandManager.BandType.Spitz) {
					if (WhatsNewOverlayActivity.this.isNewUser) {
						pageContainer = createNewUserPage(position, band);
					} else {
						pageContainer = createStandardPage(position, band);
					}
				} else if (band.getBandType().isThorpeOrLater()) {
					if (isFw12UpTo13) {
						pageContainer = createFeaturePage(position, band);
					} else if (isFw11UpTo13) {
						pageContainer = createOnDemandPage(position, band);
					} else {
						if (bandType == BandManager.BandType.Sky) {
							if (isFwUpdatedOobe13) {
								pageContainer = createThorpePage(position, band);
							} else {
								pageContainer = createLongPage(position, band);
							}
						} else {
							if (isFwUpdatedOobe13) {
								pageContainer = createShortPage(position, band);
							} else {
								pageContainer = createBriefPage(position, band);
							}
						}
					}
				}
            }

            view.addView(pageContainer, 0);
            // The tag lets trackCurrentPage find this page through findViewWithTag.
            pageContainer.setTag(LOG_TAG + position);

            return pageContainer;
        }

    }

	/**
	 * Launch the What's New activity if it is appropriate for the band and its
	 * current firmware version.
	 */
	public static void launchForBand(Context context, JBand band) {
		// Defaults assume a 1.1-to-1.3 upgrade; only a stored previous version that passes the
		// 1.2.0 test below switches to the 1.2 flow.
		boolean isFw12UpTo13 = false;
		boolean isFw11UpTo13 = true;

		Intent intent = new Intent(context, WhatsNewOverlayActivity.class);
		// band must be non-null, and on the 1.3.0 path its version too, since both are read here
		// without checks.
		if (band.getBandType().isThorpeOrLater()) {
			// This branch runs when VersionUtils.isGreaterVersion reports 1.3.0 as not greater
			// than the band's version; the else branch applies the same test against 1.2.0
			// instead.
			if (!VersionUtils.isGreaterVersion("1.3.0", band.getVersion())) {
				String prevFwVersion = ArmstrongApplication.getInstance().getPreferences().getString("CurrentFwVersion", null);
				// Versions are rotated only when a current version was stored before and the band
				// now reports a different one. Example: stored 1.2.5 and band reporting 1.3.1, so
				// 1.2.5 becomes PrevFwVersion and 1.3.1 becomes CurrentFwVersion. If
				// CurrentFwVersion was never stored, nothing is written here.
				if (prevFwVersion != null && !band.getVersion().equalsIgnoreCase(prevFwVersion)) {
					// Store the previous firmware version before recording the current one
					ArmstrongApplication.getInstance().getPreferences().edit().putString("PrevFwVersion", prevFwVersion).apply();
					ArmstrongApplication.getInstance().getPreferences().edit().putString("CurrentFwVersion", band.getVersion()).apply();
				}

				// Reread from preferences, so a previous version stored on an earlier launch also
				// counts, not only one written just above.
				prevFwVersion = ArmstrongApplication.getInstance().getPreferences().getString("PrevFwVersion", null);
				if (prevFwVersion != null && !VersionUtils.isGreaterVersion("1.2.0", prevFwVersion)) {
					// The previous firmware was 1.2 or later
					isFw12UpTo13 = true;
					isFw11UpTo13 = false;
				}

				// Exactly one of the two flags is true here; the activity tests the 1.2 flag
				// before the 1.1 flag.
				intent.putExtra(WhatsNewOverlayActivity.FW_11_UP_13_EXTRA, isFw11UpTo13);
				intent.putExtra(WhatsNewOverlayActivity.FW_12_UP_13_EXTRA, isFw12UpTo13);
				context.startActivity(intent);
			} else if (!VersionUtils.isGreaterVersion("1.2.0", band.getVersion())) {
				// Started with no extras, so the activity takes the flows for isFwUpdatedOobe13
				// false: createLongPage for Sky and createBriefPage for other Thorpe-or-later
				// bands.
				context.startActivity(intent);
			}

		} else if (band.getBandType() == BandManager.BandType.Spitz
				&& Features.getFeatures().isEnabled("up_auto_sleep")
				&& !VersionUtils.isGreaterVersion("1.2.0", band.getVersion())) {
			// A Spitz launch needs the up_auto_sleep feature as well as the 1.2.0 version test;
			// with no extras, isNewUser is false and the activity picks createStandardPage.
			context.startActivity(intent);
		}
	}
}
