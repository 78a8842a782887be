/*
 * Shows the user's ended duels in a RecyclerView and pages through more as the list is scrolled.
 * onCreate wires the adapter to the shared items list, and loadDuels requests the first page; that
 * page's handler replaces the list and stores the next page link. Scrolling calls loadMore, which
 * appends a loading footer and requests nextPageUrl; the load-more handler removes that footer
 * before appending new duels. The loading flag keeps scrolling from starting another request while
 * one is pending, and each row's listeners open the duel's detail or a rematch setup.
 */
package com.pridarix.up.duel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.duel.DuelListRequest;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelListResponse;
import com.pridarix.up.datamodel.duel.DuelStatus;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.duel.management.DuelManagementViewAdapter;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.EndlessScrollListener;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Displays a list of the user's ended duels.
 */
public class DuelHistoryActivity extends UpActivity {
    public static final String TAG = DuelHistoryActivity.class.getSimpleName();

    private DuelManagementViewAdapter adapter;
    private String nextPageUrl;
    private boolean loading;
    /**
     * The adapter reads this same list, so each add, remove or clear here is paired with an
     * adapter notify call.
     */
    private final List<DuelListViewItem> items = new CopyOnWriteArrayList<DuelListViewItem>();
    @InjectView(R.id.ih)
    RecyclerView mRecyclerView;

    private EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void loadMore() {
            // Runs only when a next page link exists and no request is pending; the footer added
            // below must still be the last item when the load-more handler removes it by index.
            if (nextPageUrl != null && !loading) {
                // Loading footer item
                items.add(new DuelListViewItem(9));
                adapter.notifyItemInserted(items.size() - 1);

                loading = true;
                new DuelListRequest(DuelHistoryActivity.this, nextPageUrl, new LoadMoreDuelListResponseHandler(DuelHistoryActivity.this)).enqueue();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("duel.history.allduels").save();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Indeterminate progress indicator in the action bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature requested above has to come before the content is set, which is why
        // it precedes setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg);
        // Injection needs the layout set first, because it looks up mRecyclerView among the
        // activity's views.
        ButterKnife.inject(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            setActionBarStyleRes(R.string.yW, android.R.color.white, R.drawable.cX, true);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        adapter = new DuelManagementViewAdapter(this, items);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(scrollListener);
        loadDuels();
    }

    private void loadDuels() {
        setProgressBarIndeterminateVisibility(true);
        // Set before enqueueing so that a scroll during the first request does not start a page
        // load; it is cleared only when a response with data arrives.
        loading = true;
        new DuelListRequest(this, Utils.getUserXid(this), new DuelStatus[]{DuelStatus.ENDED}, 10, new DuelListResponseHandler(true)).enqueue();
    }

    private void addDuels(DuelListResponse response) {
        // Sorts the response array in place, newest closeout time first; sorting is per page, so
        // each new page is appended after the earlier ones rather than merged into them.
        Arrays.sort(response.items, Collections.reverseOrder(Duel.SORT_CLOSEOUT_TIME));
        for (Duel item : response.items) {
            // Items whose status is not ENDED are dropped, so a page can add fewer rows than it
            // returned.
            if (Duel.Status.ENDED == item.getStatus()) {
                DuelListViewItem i = new DuelListViewItem(5, item);
                i.clickListener = new OnDuelClickedListener(i);
                i.rematchClickListener = new OnRematchClickedListener(i);
                items.add(i);
                adapter.notifyItemInserted(items.size() - 1);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home button enabled in onCreate, is handled as back.
        onBackPressed();
        return true;
    }

    private void showRetryDialog() {
        final AlertDialog.Builder messageDlgBuilder = new MaterialAlertDialogBuilder(this);
        messageDlgBuilder
                .setMessage(R.string.zR)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.BJ, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reruns the first-page request, whose handler clears the list
                        // before refilling it.
                        loadDuels();
                    }
                });

        messageDlgBuilder.show();
    }

    private class OnDuelClickedListener implements View.OnClickListener {
        private final DuelListViewItem item;

        public OnDuelClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Intent detailView = new Intent(DuelHistoryActivity.this, DuelDetailActivity.class);
            DuelDetailActivity.putDuelExtra(detailView, (Duel) item.getData());
            startActivity(detailView);
        }
    }

    private class OnRematchClickedListener implements View.OnClickListener {

        private final DuelListViewItem item;

        public OnRematchClickedListener(DuelListViewItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            final Intent intent = new Intent(DuelHistoryActivity.this, StartADuelActivity.class);
            StartADuelActivity.putSetupFromDuel(intent, (Duel) item.getData());
            startActivity(intent);
        }
    }

    private class DuelListResponseHandler extends TaskHandler {

        /**
         * Only a first-page handler updates nextPageUrl; loadDuels always passes true.
         */
        private final boolean firstPage;

        public DuelListResponseHandler(boolean firstPage) {
            super(DuelHistoryActivity.this);
            this.firstPage = firstPage;
        }

        @Override
        public void handleResult(Object object, ArmstrongTask task) {
            handleResponse((DuelListResponse) object, task);
        }

        public void handleResponse(DuelListResponse data, ArmstrongTask<DuelListResponse> task) {
            setProgressBarIndeterminateVisibility(false);
            if (data != null) {
                Log.d(TAG, "Got some duels from my DuelListRequest. Duel count: " + data.items.length);
                // Clearing first makes a retried or repeated first-page load replace the list
                // instead of duplicating rows.
                items.clear();
                addDuels(data);
                if (firstPage) {
                    if (data.links != null) {
                        nextPageUrl = data.links.next;
                    } else {
                        nextPageUrl = null;
                    }
                }
                loading = false;
                adapter.notifyDataSetChanged();
            } else {
                // On failure loading stays true, so scrolling cannot request more pages until a
                // retry succeeds.
                showRetryDialog();
                NoNetworkDialog.showIfNeeded(DuelHistoryActivity.this, false);
            }
        }
    }

    private class LoadMoreDuelListResponseHandler extends TaskHandler {

        public LoadMoreDuelListResponseHandler(UpActivity activity) {
            super(activity);
        }

        @Override
        public void handleResult(Object object, ArmstrongTask task) {
            handleLoadMoreResponse((DuelListResponse) object, task);
        }

        public void handleLoadMoreResponse(DuelListResponse data, ArmstrongTask<DuelListResponse> task) {
            // Assumes the loading footer from loadMore is still last; e.g. ten duels plus the
            // footer gives size 11, so index 10 is removed.
            int removeIndex = items.size() - 1;
            items.remove(removeIndex);
            adapter.notifyItemRemoved(removeIndex);
            if (data != null) {
                addDuels(data);
                // A missing links block ends paging, since loadMore needs a non-null nextPageUrl.
                if (data.links != null) {
                    nextPageUrl = data.links.next;
                } else {
                    nextPageUrl = null;
                }
                loading = false;
                adapter.notifyDataSetChanged();
                scrollListener.finishLoading();
            } else {
                // On failure nextPageUrl is kept and loading is cleared, so a later scroll
                // requests the same page again.
                loading = false;
                scrollListener.finishLoading();
                NoNetworkDialog.showIfNeeded(DuelHistoryActivity.this, false);
            }
        }
    }
}
