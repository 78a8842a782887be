/*
 * Shows the detail screen for one app gallery entry as a pager. Its first page describes the app,
 * and each later page shows one screenshot. An authorize or delete button sits below the pager.
 * The gallery is taken first from a value stashed in the application under APP_GALLERY_KEY, then
 * from AppGallery.getAppGallery with the xid intent extra, and last from a network request whose
 * handler builds the screen once it arrives. Authorizing fetches a token, appends it to the app
 * site URL and opens the result with an ACTION_VIEW intent. Deleting asks for confirmation, sends
 * a delete request and finishes the screen on success.
 */
package com.pridarix.up.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.AppPortalRequest;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

public class AppLaunchActivity extends UpActivity {

    final static public String EXTRA_XID = "xid";
    final static public String USER_XID_KEY = "user_xid";
    final static public String APP_GALLERY_KEY = "appGallery";
    protected static final String LOG_TAG = "armstrong.main.AppsFragment";

    private AppGallery gallery;
    private String[] screenShots;

    private ViewPager viewPager;
    private ScreenShotPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A gallery stashed by another screen takes precedence over the intent extra.
        gallery = (AppGallery) ArmstrongApplication.getInstance().takeValue(APP_GALLERY_KEY);

        if (gallery == null) {
            String xid = getIntent().getStringExtra(EXTRA_XID);
            // With no stashed gallery and no xid there is nothing to show, so the screen closes
            // before any layout is set.
            if (xid == null) {
                finish();
                return;
            }
    
            gallery = AppGallery.getAppGallery(xid);
            if (gallery == null) {
                // On this path no content view exists until RequestAppInfo receives the result and
                // calls showGallery.
                loadAppInfo(xid);
            } else {
                showGallery(gallery);
            }
        } else {
            showGallery(gallery);
            // Storing null clears the stashed gallery once it has been shown.
            ArmstrongApplication.getInstance().stashValue(APP_GALLERY_KEY, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the foreground, so a page view is logged each time and not
        // only on creation.
        SystemEvent.getPageViewEvent("app_detail_page").save();
    }

    /**
     * This is called from onCreate or from the info request's handler, and it rebuilds the content
     * view, the pager adapter and both button listeners from the given gallery.
     */
    private void showGallery(final AppGallery gallery) {
        screenShots = gallery.getScreenShots();

        setActionBarTitle(gallery.name);

        setContentView(R.layout.Y);

        int count = 1;
        if (screenShots==null) {
            count=1;
        } else {
            // Page 0 is the description, so the page count is one more than the screenshot count.
            // For example, 3 screenshots give 4 pages, and a null array gives only the description
            // page.
            count=screenShots.length+1;
        }
        pagerAdapter = new ScreenShotPagerAdapter(count);
        viewPager = (ViewPager) findViewById(R.id.JN);
        viewPager.setAdapter(pagerAdapter);
        final BreadCrumbView breadCrumb = (BreadCrumbView) findViewById(R.id.JO);
        // A single page hides the crumb indicator with INVISIBLE, so its space in the layout is
        // kept.
        if (count>1) {
            breadCrumb.setInverted(true);
            breadCrumb.setCrumbCount(count);
        } else {
            breadCrumb.setVisibility(View.INVISIBLE);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The crumb follows the page that is scrolling, so it updates during the drag;
                // onPageSelected is left empty.
                breadCrumb.setSelectedIndex(position);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        final Button authorize_btn = (Button) findViewById(R.id.e);
        authorize_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemEvent.getThirdPartyAppAuthorizationEvent(gallery.name).save();
                requestAuthUrl();
            }
        });

        final View delete_btn = findViewById(R.id.f);
        delete_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDelete();

            }
        });

        if(gallery.android) {
            //Show Delete button if we already installed the app, or the authorize button if it's not.
            if(gallery.installed) {
                delete_btn.setVisibility(View.VISIBLE);
                authorize_btn.setVisibility(View.GONE);
            } else {
                delete_btn.setVisibility(View.GONE);
                authorize_btn.setVisibility(View.VISIBLE);
            }
        } else {
            //Hide authorize button
            authorize_btn.setVisibility(View.GONE);

            //Show Delete button if we already installed the app, or hide the delete button if it's not.
            if(gallery.installed) {
                delete_btn.setVisibility(View.VISIBLE);
            } else {
                delete_btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each page's layout is created on first request and kept in layouts, then reattached to the
     * pager when that page is requested again.
     */
    private class ScreenShotPagerAdapter extends PagerAdapter {

        int count;
        AppLaunchLayout[] layouts;
        public ScreenShotPagerAdapter(int count) {
            this.count = count;
            // Slots are filled lazily and are never cleared, so destroyItem only detaches a page
            // and never causes it to be rebuilt.
            layouts = new AppLaunchLayout[this.count];
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AppLaunchLayout viewHolder;
            if (layouts[position] == null) {
                viewHolder = new AppLaunchLayout(AppLaunchActivity.this, gallery, position);
                layouts[position] = viewHolder;
                container.addView(viewHolder, 0);
            } else {
                viewHolder = layouts[position];
                // A cached page is re-added only when destroyItem has detached it, because adding
                // a view that already has a parent throws IllegalStateException.
                if (viewHolder.getParent() == null) {
                    container.addView(viewHolder, 0);
                }
            }

            return viewHolder;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page layout itself is the key object returned by instantiateItem, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state for the pager to save or restore.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {

        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }
    }

    /**
     * Receives the result of the request sent by loadAppInfo.
     */
    private class RequestAppInfo extends TaskHandler<AppGallery> {

        public RequestAppInfo() {
            super(AppLaunchActivity.this);
        }

        @Override
        public void handleResult(AppGallery result, ArmstrongTask<AppGallery> task) {
            onAppInfoLoaded(result, task);
        }

        public void onAppInfoLoaded(AppGallery result, ArmstrongTask<AppGallery> task) {
            // On a null result the screen closes, since onCreate set no layout on this path.
            if (result == null) {
                finish();
                return;
            } else {
                gallery = result;
                showGallery(gallery);
            }
        }

    }

    private void loadAppInfo(String xid) {
        // The request is enqueued and returns at once; the result arrives later through
        // RequestAppInfo.handleResult.
        new AppPortalRequest.AppInfoRequest(AppLaunchActivity.this, new RequestAppInfo(), xid).enqueue();
    }

    @Override
    public void onContentChanged() {
        // This runs after each setContentView, so every rebuild done by showGallery gets the
        // default typeface applied across the whole view tree.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    private void confirmDelete() {

        AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle(getString(R.string.aq));
        alert.setMessage(getString(R.string.ap));

        alert.setNegativeButton(getString(R.string.bb), null);
        alert.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                JBLog.debug(LOG_TAG, "dismiss dialog");
                dialog.dismiss();
                // The xid is read when the button is pressed; if the gallery has no xid, no delete
                // request is sent.
                String xid = gallery.xid;
                if (xid == null) {
                    return;
                }
                new AppPortalRequest.AppsDeleteRequest(AppLaunchActivity.this, xid, deleteHandler).enqueue();
            }
        });

        alert.show();
    }

    private TaskHandler<Boolean> deleteHandler = new TaskHandler<Boolean>(this) {

        @Override
        public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
            handleDeleteResult(result, task);
        }

        public void handleDeleteResult(Boolean result, ArmstrongTask<Boolean> task) {
            // A null or false result leaves the screen open and the gallery unchanged.
            if (result != null && result) {
                // On success the gallery is stashed, marked not installed and deleted locally, and
                // then the screen closes.
                ArmstrongApplication.getInstance().stashValue(APP_GALLERY_KEY, gallery);
                gallery.installed = false;
                gallery.delete();
                finish();
            }
        }
    };

    /**
     * This holds the token request only while it is pending; the handler sets it back to null when
     * the result comes.
     */
    AppPortalRequest.AppTokenRequest tokenRequest = null;
    private void requestAuthUrl() {
        final String galleryXid = gallery.xid;
        // A StringBuffer lets the anonymous handler append to an object it captures through a
        // final reference.
        final StringBuffer authUrl = new StringBuffer();

        if (gallery != null) {
            tokenRequest = new AppPortalRequest.AppTokenRequest(this, new TaskHandler<String>(this) {

                @Override
                public void handleResult(String result, ArmstrongTask<String> task) {
                    onResult(result, task);
                }

                public void onResult(String result, ArmstrongTask<String> task) {

                    if (result != null) {
                        JBLog.debug(LOG_TAG, "result token received");

                        // The auth URL is the app site URL for this xid followed directly by the
                        // token, with no separator added here.
                        authUrl
                            .append(NudgeUrl.getAppSiteUrl(galleryXid))
                            .append(result);
                        JBLog.debug(LOG_TAG, "AUTH_URL built");
                    }
                    tokenRequest = null;

                    // The buffer stays empty when the token result is null, and then nothing is
                    // opened.
                    if (authUrl.length() > 0) {
                        // Cache the app gallery object
                        ArmstrongApplication.getInstance().stashValue(APP_GALLERY_KEY, gallery);

                        // The stash above lets onCreate show this gallery directly if this screen
                        // is created again.
                        Uri uri;
                        uri = Uri.parse(authUrl.toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
            tokenRequest.enqueue();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Home finishes the screen, but the item is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
