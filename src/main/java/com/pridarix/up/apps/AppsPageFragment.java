/*
 * Shows one category tab of an app catalogue: a swipeable strip of featured banners above a
 * scrolling list of apps. Data comes from an AppPortalRequest built in fetchAppList, and the
 * AppsRequestHandler given to that request gets the AppList back in handleResult. handleAppList
 * filters and stores that AppList in mAppList, which both adapters and the banner click listener
 * then read. onResume and pull-to-refresh both start a fetch. State shared with other tabs lives
 * in AppsFragment.tabEnabled and AppsFragment.tabUrls, both indexed by this tab's position. A tap
 * on a banner or a list row stores the chosen AppGallery in the application's stash under
 * "appGallery" and then starts AppLaunchActivity.
 */
package com.pridarix.up.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.AppPortalRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.AppList;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The view tree is built once and kept in rootLayout, so adapters, listeners and mAppList outlive
 * view recreation for as long as this fragment instance lives.
 */
public class AppsPageFragment extends UpFragment implements AbsListView.RecyclerListener{
    protected static final String TAG = "armstrong.main.AppsPageFragment";
    /**
     * Number of apps in the most recent non-null result; it bounds both loops in handleAppList.
     */
    private int appCount = 0;
    /**
     * Argument keys written by newInstance and read back once, in the first onCreateView.
     */
    public static final String KEY_URL = "KeyUrl";
    public static final String KEY_TAG = "KeyTag";
    public static final String KEY_POS = "KeyPos";

    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout rootLayout;

    private BreadCrumbView breadCrumbView;
    private ViewPager featuredPager;
    private String categoryUrl;
    private String categoryTag;
    private int position;
    AppList mAppList;
    private AppsRequestHandler requestHandler;
    private AppListAdapter listAdapter;
    private AppImageAdapter imageAdapter;
    private static final String INSTALLED = "installed";

    /**
     * The values go into the fragment's arguments Bundle rather than into fields, because Android
     * restores arguments when it recreates a fragment.
     */
    static AppsPageFragment newInstance(int position, String categoryUrl, String categoryTag) {
        AppsPageFragment fragment = new AppsPageFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(KEY_POS, position);
        args.putString(KEY_URL, categoryUrl);
        args.putString(KEY_TAG, categoryTag);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");
        // Only the first call builds the layout and reads the arguments; later calls return the
        // same cached layout. If the arguments are missing, categoryUrl, categoryTag and position
        // keep their defaults (null, null, 0).
        if (rootLayout == null) {
            Bundle args = getArguments();
            if (args != null) {
                categoryUrl = args.getString(KEY_URL);
                categoryTag = args.getString(KEY_TAG);
                position =  args.getInt(KEY_POS);
            }

            rootLayout = (RelativeLayout) WidgetUtil.inflateWithFont(getActivity(), R.layout.fragment_apps_page, null);

            mSwipeRefreshLayout = (SwipeRefreshLayout) rootLayout.findViewById(R.id.apps_swipe_refresh);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A Handler made on the main thread posts to the main looper, so the fetch
                    // runs on a later loop pass, not inside the refresh callback. Passing true
                    // makes a refresh always take the detached path in fetchAppList.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchAppList(true, categoryUrl);
                        }
                    });
                }
            });
            // Must exist before onResume calls fetchAppList, because every request is given this
            // handler.
            requestHandler = new AppsRequestHandler(getActivity());

            mRecyclerView = (RecyclerView) rootLayout.findViewById(R.id.apps_recycler_view);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            listAdapter = new AppListAdapter(getActivity());
            mRecyclerView.setAdapter(listAdapter);

            breadCrumbView    = (BreadCrumbView)  rootLayout.findViewById(R.id.featured_bread_crumbs);
            featuredPager = (ViewPager)rootLayout.findViewById(R.id.featured_pager);

            featuredPager.setOnPageChangeListener(pageChangeListener);
            featuredPager.setOnClickListener(featuredClickListener);

            // Keeps up to three banner pages on each side of the current one alive, so nearby
            // banners are not rebuilt while swiping.
            featuredPager.setOffscreenPageLimit(3);
            // Until the first result arrives, getCount returns 0 because mAppList is still null,
            // so the pager starts empty.
            imageAdapter = new AppImageAdapter();
            featuredPager.setAdapter(imageAdapter);

            rootLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.apps_page_background));
        }


        return rootLayout;
    }

    @Override
    public void onResume() {
        JBLog.debug(TAG, "onResume()");
        super.onResume();
        // If the shared flags are missing or too short for this tab, nothing is fetched and the
        // tab stays empty.
        if (AppsFragment.tabEnabled == null || AppsFragment.tabEnabled.length <= position){
            return;
        }
        // The installed tab always passes true. Other tabs pass their shared flag, which
        // handleAppList clears. Example: on the first resume tabEnabled[2] is true, so the request
        // is detached; after that result the flag is false, so the next resume enqueues without
        // detaching.
        fetchAppList(categoryTag.equals(INSTALLED) ? true : AppsFragment.tabEnabled[position], categoryUrl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*************************************** private methods *********************************************/


    private void fetchAppList(boolean fetchfromServer, String categoryUrl) {
        JBLog.debug(TAG, "fetchAppList refresh " + fetchfromServer + " categoryUrl " + categoryUrl);

        // The spinner stays on until handleAppList turns it off, whether or not the result is
        // null.
        mSwipeRefreshLayout.setRefreshing(true);
        AppPortalRequest req = new AppPortalRequest(getActivity(), requestHandler, categoryUrl);
        // The category URL is also the request's tag.
        req.setTag(categoryUrl);
        if (fetchfromServer) {
            req.detach();
        }
        req.enqueue();
    }

    @Override
    public void onMovedToScrapHeap(View view) {

    }


    /****************************** TaskHandler to handle requests *****************************************************/
    private class AppsRequestHandler extends TaskHandler {

        /**
         * The result is cast to AppList without a check; a null result passes the cast and is
         * handled in handleAppList.
         */
        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            handleAppList((AppList)result, task);
        }

        public AppsRequestHandler(Context context) {
            super(context);
        }

        public void handleAppList(AppList result, ArmstrongTask<AppList> ignoredTask) {
            // A null result leaves the old mAppList, list and banners in place; only the spinner
            // stops.
            if (result != null) {
                mAppList = result;
                // An AppList result is assumed to carry non-null featured.items and apps.items
                // lists.
                // Remove non-Android featured items
                for (int i = 0; i < mAppList.featured.items.size(); i++) {
                    if (!mAppList.featured.items.get(i).android) {
                        mAppList.featured.items.remove(i);
                        i--;
                    }
                }
                if (mAppList.featured.items.size() > 0) {
                    featuredPager.setVisibility(View.VISIBLE);
                } else {
                    featuredPager.setVisibility(View.GONE);
                }

                // Because getItemPosition returns POSITION_NONE, this rebuilds every banner page
                // from the filtered list.
                imageAdapter.notifyDataSetChanged();
                // Page dots appear only when there are at least two banners; their count is set in
                // every case.
                if (mAppList.featured.items.size() > 1) {
                    breadCrumbView.setVisibility(View.VISIBLE);
                } else {
                    breadCrumbView.setVisibility(View.GONE);
                }
                breadCrumbView.setCrumbCount(mAppList.featured.items.size());
                // Each new result scrolls the banners back to the first one.
                featuredPager.setCurrentItem(0);

                appCount = result.apps.items.size();
                listAdapter.clearItems();
                // On the installed tab, apps are sorted in place by String.compareTo, which is
                // case-sensitive: "Zoo" comes before "apple" because capitals have lower code
                // points. The sort also reorders mAppList.apps.items, since both names point to
                // the same list.
                if(categoryTag.equals(INSTALLED)){
                    Collections.sort(result.apps.items, new Comparator(){
                        public int compare(Object obj1, Object obj2) {
                            return compareGalleries((AppGallery) obj1, (AppGallery) obj2);
                        }

                        public int compareGalleries(AppGallery o1, AppGallery o2) {
                            return o1.name.compareTo(o2.name);
                        }
                    });
                }
                // Rebuilds the adapter's items in the order of the result list, sorted first on
                // the installed tab.
                for (int i = 0; i < appCount; i++) {
                    AppsItem item = new AppsItem(AppListAdapter.ITEM_VIEW_TYPE);
                    item.setData(result.apps.items.get(i));
                    listAdapter.addItem(item);
                }

                listAdapter.notifyDataSetChanged();

                // The shared URL list for this tab is reused if one exists, then cleared and
                // refilled. Its entries follow the same order as the rows shown.
                List<String> list = AppsFragment.tabUrls.get(position);
                if(list ==null){
                    list = new ArrayList<>();
                }
                list.clear();
                for (int i = 0; i < appCount; i++) {
                    new AppsItem(AppListAdapter.ITEM_VIEW_TYPE).setData(result.apps.items.get(i));
                    list.add(result.apps.items.get(i).url);
                }
                AppsFragment.tabUrls.put(position, list);
                // Clearing the flag makes later onResume calls for this tab
                // pass false. The installed tab is the exception: onResume always passes true for
                // it.
                AppsFragment.tabEnabled[position] = false;
            }
            // Runs for null results as well, so a failed fetch still stops the spinner.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds one ImageView per featured item; each view also serves as its own page key.
     */
    private class AppImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Returns 0 before any result arrives, so the pager asks for no pages.
            if (mAppList != null && mAppList.featured != null) {
                return mAppList.featured.items.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (View) arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = null;
            try {
                // The banner URL is built from the pager's current pixel width and height, and the
                // ImageView gets the same size.
                String imageUrl = Utils.getModdedImageUrl(mAppList.featured.items.get(position).banner_image, featuredPager.getWidth(),
                        featuredPager.getHeight());

                image = new ImageView(getActivity());
                ImageRequest.setImage(imageUrl, image);
                image.setOnClickListener(featuredClickListener);
                image.setLayoutParams(new LinearLayout.LayoutParams(featuredPager.getWidth(),
                        featuredPager.getHeight()));
                // Adding the view at index 0 puts it first among the container's children; the
                // ViewPager positions pages itself.
                container.addView(image, 0);
            } catch (OutOfMemoryError | Exception e) {
                getActivity().finish();
                image = null;
            }
            return image;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged destroys and re-creates all of
            // them. Without this, banners that are already shown would keep their old images.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    }
    /**
     * Opens the banner at the pager's current index, not the view that was tapped. Before
     * launching, it copies the installed flag from the first app-list entry with the same xid; if
     * none matches, the banner keeps its own flag.
     */
    private View.OnClickListener featuredClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentIndex = featuredPager.getCurrentItem();
            AppGallery currentItem = mAppList.featured.items.get(currentIndex);

            Intent toAppWeb = new Intent(getActivity(), AppLaunchActivity.class);

            for(int i = 0; i < mAppList.apps.items.size(); i++){
                if(mAppList.apps.items.get(i).xid.equals(currentItem.xid)){
                    currentItem.installed = mAppList.apps.items.get(i).installed;
                    break;
                }
            }
            ArmstrongApplication.getInstance().stashValue("appGallery", currentItem);
            startActivity(toAppWeb);
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // While dragging, the dot follows arg0, the index of the leftmost page on screen.
            breadCrumbView.setSelectedIndex(arg0);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {

        }
    };
    /****************************** Adapter to show app list view *****************************************************/
    private class AppListAdapter extends RecyclerView.Adapter<ViewHolder>{
        private Context context;

        public AppListAdapter(Context c) {
            context = c;
        }

        private ArrayList<AppsItem> items = new ArrayList<AppsItem>();

        /**
         * This constant is only passed into each AppsItem. getItemViewType is not overridden, so
         * RecyclerView sees the default type 0 for every row.
         */
        public static final int ITEM_VIEW_TYPE = 1;

        public AppsItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = WidgetUtil.inflateWithFont(context, R.layout.apps_list_item, null);
            WidgetUtil.applyCustomFont(view.findViewById(R.id.app_name));

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
                View view = viewHolder.itemView;
                bindItem(view, getItem(position));
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Fills a recycled row from the AppGallery wrapped in the item. An installed app gets the
         * installed icon at full opacity; any other app gets the not-installed icon at 24% alpha.
         * A failure while binding finishes the host activity.
         */
        private void bindItem(View view, AppsItem item) {
            try {
                AppGallery appGallery = (AppGallery) item.getData();
                JBLog.debug(TAG, "STATUS = " + appGallery.installed);
                ImageView logo = (ImageView) view.findViewById(R.id.app_logo);
                ImageRequest.setImage(appGallery.logo, logo);

                ImageView installed = (ImageView) view.findViewById(R.id.app_installed_status);
                if (appGallery.installed) {
                    installed.setImageResource(R.drawable.app_installed);
                    installed.setAlpha(1.0f);
                } else {
                    installed.setImageResource(R.drawable.app_not_installed);
                    installed.setAlpha(0.24f);
                }

                // The click handler reads the gallery from the view's tag when the row is tapped,
                // so a recycled row opens the item it currently shows.
                view.setTag(appGallery);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        JBLog.debug(TAG, "CLICKED");
                        Intent toAppWebScreen = new Intent(getActivity(), AppLaunchActivity.class);
                        ArmstrongApplication.getInstance().stashValue("appGallery", v.getTag());
                        startActivity(toAppWebScreen);
                    }
                });

                TextView name = (TextView) view.findViewById(R.id.app_name);
                name.setText(appGallery.name);

                TextView description = (TextView) view.findViewById(R.id.app_description);
                description.setText(appGallery.description);
            }catch (OutOfMemoryError | Exception e){
                getActivity().finish();
            }
        }

        public void addItem(AppsItem item) {
            items.add(item);
        }

        public void clearItems() {
            items.clear();
        }
    }

    /**
     * Holds no cached child views, so bindItem calls findViewById again on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wraps one AppGallery through ListViewItem's setData and getData; bindItem casts the stored
     * data back to AppGallery.
     */
    public class AppsItem extends ListViewItem {
        public AppsItem(int itemViewType) {
            super(itemViewType);
        }
    }
}
