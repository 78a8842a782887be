/*
 * Shows a feed of a user's logged events as a LinearLayout that holds one ListView backed by an
 * ActivityLogAdapter. refresh drives the data path. It copies the current tab from the
 * InspireFragment and can move the last-viewed time forward. It then reloads feed entries from the
 * database, sorts them, and turns each into a typed adapter row, with header, marker and footer
 * rows around them. The int row types chosen in populateItems are the same ones
 * ListViewClickListener switches on to open a screen for the tapped row. Two paths ask the
 * fragment for the next day: an upward drag on a list that cannot scroll, and a scroll listener
 * that is active only between attachScrollListener and detachScrollListener.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.ActivityLogFeedItem;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.social.InspireFragment;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightEventReviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row types are plain ints shared between populateItems and the click listener. addHeaderItem adds
 * 22 and populateItems starts with 23. 24 is the today label, 26 the last-viewed marker and 25 the
 * footer. Each event row reuses its case's id, except the extra workout summary row 28.
 */
public class ActivityLogView extends LinearLayout {

    private static final String TAG = "main.ActivityLogView";

    private Context context;

    private InspireFragment inspireFragment;

    /**
     * Reset to 0 in initView, so addHeaderItem passes daysBack - 1, which is -1 while it stays 0.
     */
    private int daysBack = 0;

    private ListView listView;

    private ActivityLogAdapter adapter;

    private ArrayList<List<UserEvent>> eventGroups = new ArrayList<List<UserEvent>>();

    /**
     * Copied from the fragment on each refresh. The last-viewed marker is added only while this is
     * above 0, so with no fragment it keeps its default 0 and the marker never appears.
     */
    private int currentTab;

    /**
     * Seconds, like item.timestamp. It is set only by updateLastViewed, so it stays 0 until a
     * refresh asks for the last-viewed time to be updated.
     */
    private Long lastViewedTime = 0L;

    /**
     * Touch slop in pixels, scaled for the device and read once in initView. The upward-drag
     * threshold is five times this value.
     */
    private int touchSlop;

    /**
     * Y position of the last ACTION_DOWN, used as the origin when measuring an upward drag.
     */
    private float touchStartY;

    /**
     * Limits the touch path to one nextDay call per gesture and is cleared on each ACTION_DOWN.
     */
    private boolean nextDayRequested;


    /**
     * With this constructor and the AttributeSet one, inspireFragment stays null, so neither the
     * touch path nor the scroll listener calls nextDay.
     */
    public ActivityLogView(Context context) {
        super(context);
        this.context = context;

        initView();
    }

    public ActivityLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initView();
    }

    /**
     * Only constructor that sets inspireFragment, which the next-day paths and the
     * result-returning click launches pass along.
     */
    public ActivityLogView(Context context, InspireFragment fragment) {
        super(context);
        this.context = context;
        this.inspireFragment = fragment;
        initView();
    }

    /**
     * Builds the view once per construction. It inflates the layout into this view, wires the
     * adapter and click listener, seeds the list with the header row and installs the drag
     * detector. The scroll listener is not set here and waits for attachScrollListener.
     */
    private void initView() {
        JBLog.debug(TAG, "init()");

        // Initializing layout and UI elements.
        View v = WidgetUtil.inflateWithFont(getContext(), R.layout.Q, this);

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView = (ListView) v.findViewById(R.id.aF);
        listView.setDivider(null);

        adapter = new ActivityLogAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListViewClickListener());

        daysBack = 0;
        eventGroups.clear();
        // Puts the type 22 header row in place so the list shows it before the first refresh has
        // loaded any entries.
        addHeaderItem();

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        JBLog.debug(TAG, "touch Slop =%d", touchSlop);

        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag detector acts only when the list cannot scroll either way. A scrollable
                // list is left to the scroll listener for reaching the end.
                if (isScrollable()) {
                    // already scrollable, so nothing to do
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Each new gesture starts a fresh measurement and may request the next
                            // day once more.
                            touchStartY = event.getY();
                            nextDayRequested = false;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // we are not scrollable, so check for intent on over scrolling top/bottom
                            final float height = event.getY() - touchStartY;
                            // Only half the finger travel counts. With a touch slop of 8 px the
                            // distance must exceed 40, so the finger has to move up more than 80
                            // px from where it went down. Only the first move event past that
                            // point calls nextDay for the gesture.
                            final float distance = Math.abs(height / 2);

                            // A negative height means the finger moved up from where it went down,
                            // so downward drags never request the next day.
                            if (height < 0) {
                                // over scrolling the bottom of a listview that doesn't scroll
                                if (distance > touchSlop * 5 && inspireFragment != null && !nextDayRequested) {
                                    // the distance over scrolled is enough to take an action
                                    nextDayRequested = true;
                                    // The flag was set just above, so later move events in this
                                    // drag skip this branch even if the finger keeps moving.
                                    inspireFragment.nextDay();
                                }
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }

                return false;   // don't consume the gesture so normal scrolling can continue
            }
        });
    }

    /**
     * Clears every adapter row and then adds the type 22 header, so each call starts the list over
     * instead of appending to old rows.
     */
    private void addHeaderItem() {

        adapter.clearItems();

        UserEventsSync.getDatefordaysback(daysBack - 1);
        adapter.addItem(new ActivityLogListItem(22, null, (Long) null));
    }

    /**
     * Order matters. currentTab and lastViewedTime must be set before loadActivityItems, because
     * populateItems reads both to place the last-viewed marker. Passing false keeps the previous
     * lastViewedTime, so the marker stays where it was. Without a fragment, currentTab keeps its
     * last value.
     */
    public void refresh(boolean updateLastViewed) {
        JBLog.debug(TAG, "refresh(): updateLastView =" + updateLastViewed);

        if (inspireFragment != null) {
            currentTab = inspireFragment.getCurrentTab();
        }

        if (updateLastViewed)
            updateLastViewed();

        loadActivityItems();

        // Returns to row 0, the header, after each reload.
        if (listView != null)
            listView.setSelection(0);
    }

    /**
     * Only a non-empty result replaces the list. With null or zero entries the old rows stay and
     * the adapter is not notified.
     */
    private void loadActivityItems() {
        ActivityLogFeedItem[] items = ActivityLogFeedItem.fetchDatabaseEntries();

        if (items != null && items.length > 0) {
            eventGroups.clear();
            addHeaderItem();
            // Arrays.sort uses ActivityLogFeedItem's natural ordering, so that type must implement
            // Comparable. populateItems then walks the sorted array backwards.
            Arrays.sort(items);
            populateItems(items);
            // A single notify after all rows are added, so the list redraws once per reload.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends rows after the header: a type 23 row, then each entry's event row, then the type 25
     * footer. Each entry's object is loaded by event_xid according to its type id. When that
     * lookup returns null the entry adds nothing, not even a marker. Markers go just before an
     * event row, last-viewed (26) before the today label (24). Each marker is placed before the
     * first visited entry whose timestamp is below its threshold.
     */
    private void populateItems(final ActivityLogFeedItem[] items) {
        adapter.addItem(new ActivityLogListItem(23, null, (Long) null));
        // These two flags keep each marker to one copy per call, so later older entries do not
        // repeat it.
        boolean isLastViewedItemAdded = false;
        boolean isTodayLabelAdded = false;

        // Start of today in milliseconds, divided by 1000 to match item.timestamp in seconds. For
        // example, 86,400,000 ms becomes 86,400.
        long todayDate = Utils.getStartOfDayDaysAgo(0) / 1000;

        // items are walked from the end of the sorted array to the start
        for (int i = items.length - 1; i >= 0; i--) {
            ActivityLogFeedItem item = items[i];
            JBLog.debug(TAG, "activity log type = %s, timeStamp = %d lastViewedTime = %d", item.type, item.timestamp, lastViewedTime);

            try {
                // Entries whose type maps to no handled id reach default and are skipped after
                // logging.
                switch (Common.eventTypeToId(item.type)) {
                    case 9: {
                        JBLog.debug(TAG, "USER JOINED nugget");
                        // Example: lastViewedTime 1000, todayDate 900, currentTab 1. An entry at
                        // 950 gets the 26 marker first (1000 > 950) but no label (900 > 950
                        // fails). A following entry at 800 gets the 24 label, and the marker is
                        // not repeated.
                        if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                            JBLog.debug(TAG, "Put Last Viewed Item After Move");
                            adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                            isLastViewedItemAdded = true;
                        }

                        // insert today label if we hit the threshold
                        if (!isTodayLabelAdded && todayDate > item.timestamp) {
                            adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                            isTodayLabelAdded = true;
                        }

                        // User-joined entries need no lookup, so the row carries null data and
                        // only the timestamp.
                        adapter.addItem(new ActivityLogListItem(9, null, item.timestamp));
                        break;
                    }
                    case 14:

                        // Pledge entries appear only when Pledge.getPledge finds the record;
                        // otherwise the case adds no rows.
                        final Pledge pledge = Pledge.getPledge(item.event_xid);
                        if (null != pledge) {
                            JBLog.debug(TAG, "Pledge date = %s", pledge.date);

                            // if LastViewedItem line is not added yet,
                            // then check if it's time to add LastViewedItem
                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Move");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(14, pledge, item.timestamp));
                        }
                        break;
                    case 3: {
                        SleepSession session = SleepSession.getEvent(item.event_xid);
                        if (null != session) {
                            JBLog.debug(TAG, "sleep date = %s", session.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Sleep");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(3, session, item.timestamp));
                        }
                        break;
                    }
                    case 2: {
                        Food meal = Food.getEvent(item.event_xid);
                        if (null != meal) {
                            JBLog.debug(TAG, "meal date = %s", meal.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Meal");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(2, meal, item.timestamp));
                        }
                        break;
                    }
                    case 4: {
                        // Move entries are also loaded as Workout records. Only the row type, 4
                        // rather than 1, tells them apart, and the click listener opens a
                        // different screen for each.
                        Workout move = Workout.getEvent(item.event_xid);
                        if (null != move) {
                            JBLog.debug(TAG, "move date = %s", move.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Move");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(4, move, item.timestamp));
                        }
                        break;
                    }
                    case 1: {
                        Workout workout = Workout.getEvent(item.event_xid);
                        if (null != workout) {
                            JBLog.debug(TAG, "workout date = %s", workout.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Workout");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            // A workout whose sub_type is null or 0 gets an extra type 28 summary
                            // row placed above its type 1 row. Both rows share the same Workout
                            // object.
                            if (workout.sub_type == null || workout.sub_type == 0) {
                                // Adding Workout summary
                                adapter.addItem(new ActivityLogListItem(28, workout, item.timestamp));
                            }

                            adapter.addItem(new ActivityLogListItem(1, workout, item.timestamp));
                        }
                        break;
                    }
                    case 8: {
                        Mood mood = Mood.getEvent(item.event_xid);
                        if (null != mood) {
                            JBLog.debug(TAG, "mood date = %s", mood.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Mood");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }


                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }


                            adapter.addItem(new ActivityLogListItem(8, mood, item.timestamp));
                        }
                        break;
                    }
                    case 10: {
                        JBLog.debug(TAG, "USER JOINED nugget");
                        BodyEvent event = BodyEvent.getEvent(item.event_xid);

                        if (null != event) {
                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Move");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(10, event, item.timestamp));
                        }

                        break;
                    }
                    case 13: {
                        Achievement achievement = Achievement.getEvent(item.event_xid);
                        if (null != achievement) {
                            JBLog.debug(TAG, "achievement date = %s", achievement.date);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After Achievement");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }

                            adapter.addItem(new ActivityLogListItem(13, achievement, item.timestamp));
                        }
                        break;
                    }
                    case 27: {
                        // Sleep recovery entries are shown only with a connected active network.
                        // With no active network, or one that is not connected, the case breaks
                        // before the lookup and the entry adds no rows.
                        final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();

                        if (null != network) {
                            if (!network.isConnected()) {
                                break;
                            }
                        } else {
                            break;
                        }

                        SleepRecovery sleepRecovery = SleepRecovery.getEvent(item.event_xid);
                        if (null != sleepRecovery) {
                            JBLog.debug(TAG, "sleepRecovery data = %s", sleepRecovery.start_time);

                            if (!isLastViewedItemAdded && 0 != lastViewedTime && lastViewedTime > item.timestamp && currentTab > 0) {
                                JBLog.debug(TAG, "Put Last Viewed Item After SleepRecovery");
                                adapter.addItem(new ActivityLogListItem(26, null, (Long) null, lastViewedTime));
                                isLastViewedItemAdded = true;
                            }

                            // insert today label if we hit the threshold
                            if (!isTodayLabelAdded && todayDate > item.timestamp) {
                                adapter.addItem(new ActivityLogListItem(24, null, item.timestamp));
                                isTodayLabelAdded = true;
                            }


                            adapter.addItem(new ActivityLogListItem(27, sleepRecovery, item.timestamp));
                        }
                        break;
                    }
                    default:
                        JBLog.debug(TAG, "Unknown Type = %s", item.type);
                        break;
                }
            } catch (Exception e) {
                // A failure on one entry is logged and the loop moves on to the next. Rows this
                // entry had already added, such as a marker, stay in the adapter.
                JBLog.error(TAG, "Exception =" + e.getMessage());
            }
        }

        // add footer item that can be recognized during clicks
        adapter.addItem(new ActivityLogListItem(25, null, (Long) null));
    }

    /**
     * Reads the stored time of the previous view and converts it from milliseconds to seconds for
     * lastViewedTime, then stores the current time for the next call. The read must come before
     * the write, or the marker would point at now. Example: a stored 7,200,000 ms becomes 7,200 s.
     */
    private void updateLastViewed() {
        lastViewedTime = Utils.getNewActivityLogTime() / 1000;
        Utils.setNewActivityLogTime(System.currentTimeMillis());
    }

    /**
     * Requests the next day when the user settles at the bottom of a scrollable list twice.
     * onScroll clears atEnd on every callback, so nextDay fires only on an idle change that finds
     * atEnd still set from an earlier idle at the last row, with no onScroll call in between.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        int totalItemCount;
        int lastVisiblePosition;
        boolean atEnd;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            JBLog.debug(TAG, "scroll State = " + scrollState);

            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            } else if (scrollState == SCROLL_STATE_IDLE) {
                // The last row is visible when lastVisiblePosition + 1 equals totalItemCount, for
                // example position 19 of 20 rows. isScrollable is required here because the touch
                // listener serves lists that cannot scroll.
                if (atEnd && inspireFragment != null && this.totalItemCount == this.lastVisiblePosition + 1
                        && isScrollable()) {
                    inspireFragment.nextDay();
                } else if (this.totalItemCount == this.lastVisiblePosition + 1) {
                    // The first idle at the bottom only arms atEnd; a later idle there triggers
                    // nextDay.
                    atEnd = true;
                } else {
                    atEnd = false;
                }
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.totalItemCount = totalItemCount;
            // The position comes from the view itself, so it reflects the rows laid out at this
            // callback.
            lastVisiblePosition = view.getLastVisiblePosition();
            this.atEnd = false;
        }
    };

    /**
     * True when the list can move in either direction: 1 checks scrolling down and -1 checks
     * scrolling up. A list whose rows all fit returns false, which switches on the drag detector.
     */
    private boolean isScrollable() {
        if (listView.canScrollVertically(1) || listView.canScrollVertically(-1)) {
            return true;
        }

        return false;
    }

    /**
     * The scroll path requests the next day only after this call. detachScrollListener removes the
     * listener again, and the path stays silent until the next attach.
     */
    public void attachScrollListener() {
        if (null != listView) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    public void detachScrollListener() {
        if (null != listView) {
            listView.setOnScrollListener(null);
        }
    }

    /**
     * Opens a screen for the tapped row by its row type. Launches that report back go through
     * inspireFragment with request code 34. Pledge, body event, achievement and footer rows start
     * from the view's context instead. Rows 22, 23, 24 and 26 reach default and open nothing.
     */
    public class ListViewClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JBLog.debug(TAG, "clicked position = " + position);
            if (adapter != null) {
                // The position indexes the adapter directly, and the adapter holds header, marker
                // and footer rows alongside the event rows.
                ActivityLogListItem item = (ActivityLogListItem) adapter.getItem(position);
                if (null != item) {
                    switch (item.getType()) {
                        case 14:
                            Pledge pledge = (Pledge) item.getData();
                            if (null != pledge) {
                                PledgeReviewActivity.startWithCategory(getContext(), pledge.xid, pledge.category);
                            }

                            break;
                        case 2: {
                            Food food = (Food) item.getData();
                            if (null != food) {
                                if (null != food.xid) {
                                    FoodReviewActivity.startForResult(inspireFragment, food.xid, 34);
                                }
                            }
                            break;
                        }

                        case 8: {
                            Mood mood = (Mood) item.getData();
                            if (null != mood) {
                                if (null != mood.xid) {
                                    MoodReviewActivity.launchFromFragment(inspireFragment, mood.xid, 34);
                                }
                            }

                            break;
                        }

                        case 4:
                            Workout move = (Workout) item.getData();
                            if (null != move) {
                                if (null != move.xid) {
                                    MoveReviewActivity.launchForFragment(inspireFragment, move.xid, 34);
                                }
                            }

                            break;
                        case 3:
                            SleepSession session = (SleepSession) item.getData();
                            if (null != session) {
                                if (null != session.xid) {
                                    SleepReviewActivity.launchFromFragment(inspireFragment, session.xid, 34);
                                }
                            }

                            break;
                        case 9:
                            JBLog.debug(TAG, "ACTIVITY_TYPE_USER_JOINED");

                            break;

                        // The footer row carries no data. It opens the profile of
                        // User.getCurrent() using its xid and name.
                        case 25:
                            User user = User.getCurrent();
                            ProfileFragmentActivity.startProfile(getContext(), user.xid, user.name);

                            break;

                        case 1:
                            Workout workout = (Workout) item.getData();
                            if (null != workout) {
                                if (null != workout.xid) {
                                    WorkoutReviewActivity.start(inspireFragment, workout.xid, 34);
                                }
                            }
                            break;

                        case 28:
                            // Summary rows hold the same Workout as the type 1 row below them but
                            // open workout setup instead of the review.
                            workout = (Workout) item.getData();
                            if (null != workout) {
                                if (null != workout.xid) {
                                    // The intent uses WorkoutSetupActivity's class name as its
                                    // action. The Workout goes through the application stash under
                                    // the key "workout" rather than as an extra, and it is stashed
                                    // before the activity is started.
                                    Intent intent = new Intent(WorkoutSetupActivity.class.getName());
                                    ArmstrongApplication.getInstance().stashValue("workout", workout);
                                    inspireFragment.startActivityForResult(intent, 34);
                                }
                            }
                            break;

                        case 10:
                            BodyEvent e = (BodyEvent) item.getData();
                            if (null != e) {
                                WeightEventReviewActivity.launchFromContext(getContext(), e.xid);
                            }
                            break;

                        case 13:
                            Achievement achievement = (Achievement) item.getData();
                            if (null != achievement) {
                                if (null != achievement.xid) {
                                    // sub_type is unboxed to an int for the achievement screen.
                                    AchievementReviewActivity.startFromContextWithSubType(getContext(), achievement.xid, achievement.sub_type.intValue());
                                }
                            }
                            break;

                        case 27:
                            SleepRecovery sleepRecovery = (SleepRecovery) item.getData();
                            if (null != sleepRecovery) {
                                // The SleepRecovery object goes through the application stash,
                                // while the extras mark the sleep-recovery mode and the day
                                // offset.
                                Intent intent = new Intent(getContext(), SleepActivity.class);

                                ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_SLEEP_RECOVERY, sleepRecovery);
                                intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true);

                                JBLog.debug(TAG, "sleep recovery: end_time = " + sleepRecovery.end_time);
                                // Days back is 1 when the recovery ended before the start of today
                                // and 0 otherwise, with end_time compared in seconds. Example: a
                                // start of today of 86,400,000 ms is 86,400 s, so an end_time of
                                // 80,000 gives 1 and 90,000 gives 0.
                                intent.putExtra("extra_param_days_back", sleepRecovery.end_time < Utils.getStartOfDayDaysAgo(0) / 1000 ? 1 : 0);
                                inspireFragment.startActivityForResult(intent, 34);
                            }

                            break;
                        default:
                            JBLog.debug(TAG, "not supported event clicked");
                            break;
                    }

                }
            }
        }
    }
}
