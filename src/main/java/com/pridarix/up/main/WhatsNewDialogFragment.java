/*
 * Shows a paged slideshow of new-feature images once after the installed version changes.
 * showIfNeeded compares the stored last version with the installed one, fetches slideshow URLs
 * through WhatsNewRequest, preloads every image through ImageRequest, and only then creates the
 * dialog. The dialog pages the URLs in a ViewPager, with a BreadCrumbView marking the current
 * page. show stores the current version, so the same version does not trigger the slideshow again.
 * ArmstrongApplication.versionLabel and the static loadedImageCount carry state between these
 * steps.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.utils.VersionUtils;

public class WhatsNewDialogFragment extends DialogFragment {

    private String[] slideshowUrls;
    private BreadCrumbView breadCrumbView;

    public WhatsNewDialogFragment() {
    }

    /**
     * The URLs go into the arguments bundle rather than a field, because a recreated fragment is
     * built with the empty constructor and only its arguments are restored.
     */
    public WhatsNewDialogFragment(String[] slideshowUrls) {
        Bundle arguments = new Bundle();
        arguments.putStringArray(SLIDESHOW_URLS_KEY, slideshowUrls);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slideshowUrls = getArguments().getStringArray(SLIDESHOW_URLS_KEY);
        View view = inflater.inflate(R.layout.ij, container);
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.adU);
        viewPager.setAdapter(new WhatsNewPagerAdapter(getActivity(), slideshowUrls));
        view.findViewById(R.id.ft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {        //for close button
                getDialog().dismiss();
            }
        });
        // One crumb per image. onPageSelected below moves the highlight as pages change, so crumb
        // index i always matches pager page i.
        breadCrumbView = (BreadCrumbView)view.findViewById(R.id.adS);
        breadCrumbView.setBackgroundColor(Color.TRANSPARENT);
        breadCrumbView.setCrumbCount(slideshowUrls.length);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                breadCrumbView.setSelectedIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // These window features are requested before DialogFragment gives the dialog its content
        // view, since requestFeature fails once content has been set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color
            .TRANSPARENT));
        // A touch outside no longer dismisses the slideshow; the close button wired above does.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    private static final String logTag = WhatsNewDialogFragment.class.getSimpleName();

    @Override
    public void onResume() {
        JBLog.debug(logTag, "onResume");
        super.onResume();
    }

    @Override
    public void show(FragmentManager fragmentManager, String s) {
        super.show(fragmentManager, s);

        // Storing the version here makes the next non-forced showIfNeeded see equal versions and
        // skip. commit writes to disk synchronously before show returns.
        SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
        editor.putString(LAST_APP_VERSION_KEY, ArmstrongApplication.versionLabel);
        editor.commit();
    }

    /**
     * Builds each page on demand as an ImageView whose image is loaded from the URL at that
     * position.
     */
    private class WhatsNewPagerAdapter extends PagerAdapter {
        Context context;
        String[] imageUrls;

        public WhatsNewPagerAdapter(Context c, String[] images) {
            context = c;
            this.imageUrls = images;
        }

        @Override
        public int getCount() {
            // A null URL array yields zero pages rather than an exception.
            return imageUrls == null ? 0 : imageUrls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // right match.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // FIT_END with adjusted bounds scales the image to fit and aligns it to the
            // bottom-right of its view.
            imageView.setScaleType(ImageView.ScaleType.FIT_END);
            imageView.setAdjustViewBounds(true);
            ImageRequest.setImage(imageUrls[position], imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instantiateItem added, because the key object is that view.
            container.removeView((View)object);
        }
    }

    /**
     * Static and shared by all image callbacks of one showIfNeeded run. It is reset to 0 when a
     * slideshow list arrives.
     */
    private static int loadedImageCount = 0;
    /**
     * force skips the version and fresh-install checks and reuses whatever versionLabel already
     * holds. A null activity returns without doing anything.
     */
    public static void showIfNeeded(final FragmentActivity activity, boolean force) {
        if (activity == null) return;

        String lastVersion = null;
        if (!force) {
            try {
                // Refreshes the shared versionLabel from the package manager. If the package
                // lookup fails, nothing is shown.
                ArmstrongApplication.versionLabel = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
            // The flag defaults to true, so when it is unset or true the current version is only
            // recorded and the slideshow is skipped.
            if (preferences.getBoolean("is_fresh_install", true)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(LAST_APP_VERSION_KEY, ArmstrongApplication.versionLabel);
                editor.commit();
                JBLog.debug(logTag, "whatsnew fresh install or first time user");
                return;
            }

            // A missing stored version falls back to "0".
            lastVersion = preferences.getString(LAST_APP_VERSION_KEY, "0");
        }

        // With force, short-circuiting keeps the null lastVersion out of the comparison. Otherwise
        // the request runs only when compareVersionsPrefix with a prefix of 3 returns a negative
        // number.
        if (force || VersionUtils.compareVersionsPrefix(lastVersion, ArmstrongApplication.versionLabel, 3) < 0) {
            new WhatsNewRequest(activity, new ArmstrongTask.OnTaskResultListener<WhatsNew>() {
                @Override
                public void onResult(WhatsNew whatsNew, ArmstrongTask<WhatsNew> task) {
                    String lang = activity.getResources().getConfiguration().locale.getLanguage();
                    lang = activity.getResources().getConfiguration().locale.getLanguage();
                    // Chinese is split by country: zh with CN becomes zh-Hans, and zh with any
                    // other country, for example TW, becomes zh-Hant. Other languages pass as
                    // their bare code, such as "en".
                    if (lang.equals("zh")) {
                        String country = activity.getResources().getConfiguration().locale.getCountry();
                        if (country.equalsIgnoreCase("cn"))
                            lang = "zh-Hans";
                        else lang = "zh-Hant";
                    }
                    // first four characters of the version name followed by "0"
                    String majorMinor = ArmstrongApplication.versionLabel.substring(0, 4) + "0";
                    final String[] slideshows = Features.getFeatures().getSlideshows(lang, majorMinor);

                    // An empty or missing list ends the run with no dialog and no version
                    // recorded.
                    if (slideshows == null || slideshows.length == 0) {
                        return;
                    } else {
                        loadedImageCount = 0;
                        for (String imageUrl : slideshows) {
                            new ImageRequest(activity, imageUrl, new ImageRequest.ImageListener() {
                                @Override
                                public void onImageReady(boolean success) {
                                    JBLog.debug(logTag, "whatsnew onImageReady " + success);
                                    // A failed image never adds to the count, so if any image
                                    // fails the count never reaches the list length and no dialog
                                    // appears.
                                    if (success) {
                                        ++loadedImageCount;

                                        // Exact equality fires the show once, when the last image
                                        // arrives. Once the user has left, show would throw: the
                                        // dialog is then added allowing state loss, shows when the
                                        // user comes back, and the version stays unrecorded.
                                        if (loadedImageCount == slideshows.length) {
                                            DialogFragment dialog = new WhatsNewDialogFragment(slideshows);
                                            if (activity.getSupportFragmentManager().isStateSaved()) {
                                                activity.getSupportFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
                                            } else {
                                                dialog.show(activity.getSupportFragmentManager(), "");
                                            }
                                        }
                                    }
                                }
                            }).enqueue(); //enqueue image download but don't use its return value
                        }
                    }
                }
            }).enqueue();
        }
    }

    private static final String LAST_APP_VERSION_KEY = "last_app_version";
    private static final String SLIDESHOW_URLS_KEY = "slideshow_urls";
}
