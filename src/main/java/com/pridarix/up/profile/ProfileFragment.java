/*
 * Displays a user's profile screen: a header bound from a Profile, followed by a list of feed
 * events loaded one page at a time. resetAndRefresh starts a profile request. Its handler,
 * ProfileRequestResponse, binds the header. When friendship status is 1, it also adds a teammates
 * item and starts the first feed request. That request's handler, FeedResponse, appends event
 * items and stores the next-page URL, which the infinite scroll listener later uses through
 * loadNextPage. The options menu and activity results drive picture upload, teammate removal,
 * duels, and updating or removing feed items when a detail screen returns. onDestroyView releases
 * views, the adapter and running tasks, but the cached profile field survives.
 */
package com.pridarix.up.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.CommentsRequest;
import com.pridarix.up.api.FeedTask;
import com.pridarix.up.api.ProfileTask;
import com.pridarix.up.api.TeamInvitationTask;
import com.pridarix.up.api.UploadProfilePictureRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Profile;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Social;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.DuelOpponent;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.duel.StartADuelActivity;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.InfiniteScrollListener;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.util.List;

/**
 * Shows a user's profile. When it's the current user, the edit profile options are shown.
 * For a teammate, removing the teammate and starting a duel are offered.
 */
@SuppressWarnings({"ConstantConditions"})
public class ProfileFragment extends UpFragment {

    // Argument keys that onCreate reads into userXid and userName, so callers must put both into
    // the fragment's arguments before it is created.
    public static final String EXTRA_PARAM_USERXID = "extra_param_userxid";
    public static final String EXTRA_PARAM_USERNAME = "extra_param_username";

    // Request codes passed to ImagePickerActivity and matched again in onActivityResult to start
    // the profile picture upload.
    private static final int REQUEST_CAMERA = 4;
    private static final int REQUEST_GALLERY = 5;
    // Dimensions read in onCreateView and added to the action bar height to place the
    // pull-to-refresh spinner below the toolbar.
    float progressOffset;
    float progressSize;
    private ProfileView profileView = null;
    private ProfileViewAdapter adapter = null;
    private String userXid = null;
    private String userName = null;
    // URL of the next feed page from the last feed response; null means there is nothing more to
    // load, and resetAndRefresh clears it.
    private String nextPageUrl = null;
    // Last profile returned by the server. It outlives onDestroyView, so a recreated view can bind
    // it immediately instead of showing an empty header.
    private Profile profile;
    private ProgressDialog progressDialog;
    // Profile request in flight. Each new request cancels the previous one, and the handler clears
    // this field when it finishes.
    private ProfileTask.GetUserProfile getProfileTask;
    private FeedListeners.FeedListenersImpl feedListeners;
    // Handler reused for every next-page feed request; the first page after a profile load uses a
    // fresh FeedResponse instead.
    private FeedResponse feedResponse = new FeedResponse();
    private TeamInvitationTask.AcceptTeamInvitation acceptInvitationTask;
    private TeamInvitationTask.RemoveTeammateRequest removeTeammateTask;
    private UploadProfilePictureRequest uploadPictureTask;
    private FeedTask.GetUserFeed getFeedTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loadingFooter;
    // Set to true after a teammate invitation is accepted or a teammate is removed successfully;
    // it is public so other code can read it.
    public boolean teamChanged = false;
    // True while a feed request is running; loadNextPage refuses to start another page while it is
    // set.
    private boolean loading = false;
    // Action bar background whose alpha onScroll changes as the header scrolls; the initial colour
    // 0 is fully transparent.
    private ColorDrawable actionBarBackground = new ColorDrawable(0);
    private View rootView;
    private View transitionBar;
    private static final String TAG = "armstrong.main.ProfileFragment";
    private Toolbar toolbar;
    // Wraps the item's title in a black ForegroundColorSpan spanning the whole text, so the colour
    // applies no matter what the menu theme uses.
    private void tintMenuItem(MenuItem item) {
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
        item.setTitle(s);
    }
    // Opens the teammates list filtered to mutual ones, but only when the profile reports at least
    // one mutual friend; it assumes profile has already been loaded.
    View.OnClickListener mutualFriendsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (profile.mutual_friends.items.length > 0) {
                Intent i = new Intent(getActivity(), TeamMatesActivity.class);
                i.putExtra("user_xid", userXid);
                i.putExtra("param_show_only_mutual", Boolean.TRUE);
                startActivity(i);
            }
        }
    };

    // Accepts a team invitation for the shown user's primary team, then reloads the whole profile
    // on a 200 response so the header and menu show the new friendship.
    View.OnClickListener acceptFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JBLog.debug(TAG, "accept friend clicked");
            // Replaces any earlier task reference without cancelling it; "@me" is passed as given.
            acceptInvitationTask = new TeamInvitationTask.AcceptTeamInvitation(getActivity(), "@me");
            acceptInvitationTask.addTeamXid(profile.user.primary_team_xid);
            acceptInvitationTask.setListener(new TaskHandler(ProfileFragment.this) {
                @Override
                public void handleResult(Object result, ArmstrongTask task) {
                    // The generic result is cast to the JSON string this request produces.
                    onAcceptResult((String) result, task);
                }

                public void onAcceptResult(String json, ArmstrongTask<String> task) {
                    if (null != json) {
                        JBLog.debug(TAG, "OnTeaminvitation Accept request" + json);
                        Response<Object> response = Response.getBuilder(Object.class).createFromJson(json);
                        // Only a 200 meta code counts as success. Any other code, or a null body,
                        // leaves the screen unchanged.
                        if (response.meta.code == 200) {
                            teamChanged = true;
                            resetAndRefresh();
                        }
                    }

                    // Cleared whether or not the request succeeded, so onDestroyView does not
                    // cancel a task that has already finished.
                    acceptInvitationTask = null;
                }
            });
            acceptInvitationTask.enqueue();
        }
    };

    // Handles taps on the list. Only the teammates item (type 25) reacts: it opens
    // TeamMatesActivity for this user and records a page-view event.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // ListView positions include header views, so the header count is subtracted to get
            // the adapter index. For example, with one header, tapping position 1 reads adapter
            // item 0.
            i = i - profileView.getHeaderViewsCount();
            ListViewItem lvi = (ListViewItem) adapter.getItem(i);

            if ((null != lvi) && (25 == lvi.getType())) {
                Intent x = new Intent(getActivity(), TeamMatesActivity.class);
                x.putExtra("user_xid", userXid);
                startActivity(x);
                SystemEvent.getPageViewEvent("my_profile.teammates").save();
            }
        }
    };


    public ProfileFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // Get UserXID and UserName
        this.userXid = getArguments().getString(ProfileFragment.EXTRA_PARAM_USERXID);
        this.userName = getArguments().getString(ProfileFragment.EXTRA_PARAM_USERNAME);

        // Required so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the host activity's overlay when the fragment is destroyed, but only when the host
        // is HomeFragmentActivity, which is the only host known to have one.
        if (getActivity() instanceof HomeFragmentActivity) {
            ((HomeFragmentActivity) getActivity()).getOverlayView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");

        // inflate layout
        int actionBarHeight = getUpActivity().getActionBarHeight();
        // The layout is inflated without a parent, so rootView is returned as is and attached by
        // the framework.
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.gk, null);
        toolbar = (android.support.v7.widget.Toolbar) rootView.findViewById(R.id.RX);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.Gs);
        transitionBar = rootView.findViewById(R.id.if__2);
        // Pushes the transition bar down by the action bar height so it sits directly under the
        // toolbar. It stays invisible until onScroll shows it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) transitionBar.getLayoutParams();
        params.setMargins(0, actionBarHeight, 0, 0);
        transitionBar.setLayoutParams(params);
        transitionBar.setVisibility(View.INVISIBLE);
        progressOffset = getActivity().getResources().getDimension(R.dimen.eQ);
        progressSize = getActivity().getResources().getDimension(R.dimen.eR);

        // The spinner's end offset is the action bar height plus progressOffset plus half the
        // spinner size. For example, 56 + 16 + 40/2 gives 92 pixels from the top.
        swipeRefreshLayout.setProgressViewOffset(true, 0, (int)(actionBarHeight+progressOffset+progressSize/2));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshProfileList();
            }
        });
        // The list is looked up inside the refresh layout. Its three click listeners are the
        // fields defined above.
        profileView = (ProfileView) swipeRefreshLayout.findViewById(R.id.Gt);
        profileView.setUserXid(userXid);
        profileView.setCreditClickListener(acceptFriendClickListener);
        profileView.setShowMoreClickListener(mutualFriendsClickListener);
        profileView.setOnItemClickListener(itemClickListener);

        // create a new feed listener for events in the profile view
        this.feedListeners = new FeedListeners.FeedListenersImpl(this, this.userXid);
        // The adapter is null on first creation and after onDestroyView. Building it here also
        // starts a full profile reload, so each new view gets fresh data.
        if (adapter == null) {
            adapter = new ProfileViewAdapter(getActivity(), profileView);
            resetAndRefresh();
        }
        adapter.setListeners(this.feedListeners);
        profileView.setProfileAdapter(adapter);
        // Footer added while a next page loads and removed by FeedResponse; it is created once per
        // view.
        loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.cn, null);


        // if we have cached profile, use that data instead of refreshing the
        // list
        if (profile != null) {
            // A profile kept from an earlier view is shown at once. The reload started above will
            // replace it when it returns.
            profileView.bindProfile(profile);
            profileView.loadProfileImage(profile);
        }


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared image cache together with the view, since the bitmaps belonged to
        // views that no longer exist.
        LruCacheManager.getInstance().clear();

        if (getProfileTask != null) {
            getProfileTask.cancel();
        }

        // Detaches listeners and the adapter so neither keeps the destroyed list alive.
        // onCreateView sees the null adapter and builds a new one.
        adapter.setListeners((FeedListeners.FeedListenersImpl) null);
        adapter = null;
        profileView.setProfileAdapter((BaseAdapter) null);
        profileView = null;
        this.feedListeners = null;
        WidgetUtil.recycleView(swipeRefreshLayout);
        swipeRefreshLayout = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Cancels every outstanding request, so no handler touches the null views after this
        // point.
        if (acceptInvitationTask != null) {
            acceptInvitationTask.cancel();
        }
        if (removeTeammateTask != null) {
            removeTeammateTask.cancel();
        }
        if (uploadPictureTask != null) {
            uploadPictureTask.cancel();
        }
        if(getFeedTask!=null){
            getFeedTask.cancel();
        }

        uploadPictureTask = null;
        removeTeammateTask = null;
        acceptInvitationTask = null;
        rootView = null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the header image that onPause cleared, when both a cached profile and a view
        // exist.
        if (profile != null && null != this.profileView) {
            this.profileView.loadProfileImage(profile);
        }

        // Inside HomeFragmentActivity the fragment styles its own toolbar; any other host gets the
        // toolbar hidden, presumably because that host provides its own.
        if (getActivity() instanceof HomeFragmentActivity) {
            if (toolbar != null) {
                getUpActivity().applyToolbarStyle(toolbar, R.string.VD, R.color.hq, R.drawable.sT, false);
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // Records a page view each time the fragment resumes, not only on first display.
        SystemEvent.getPageViewEvent("my_profile").save();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the header image while paused; onResume loads it again.
        if (null != this.profileView) {
            this.profileView.clearProfileImage();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        JBLog.debug(TAG, "OnCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);

        // Clears menu items added by the host or other fragments, so only this fragment's menu is
        // shown.
        menu.clear();

        inflater.inflate(R.menu.u, menu);

        // The camera entry stays visible but is disabled on devices without a camera.
        if (!ArmstrongApplication.getInstance().hasCamera()) {
            menu.findItem(R.id.eu).setEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        JBLog.debug(TAG, "onPrepareOptionsMenu()");
        super.onPrepareOptionsMenu(menu);

        // Menu visibility depends on the viewer: the current user gets the edit-profile submenu
        // with its first two entries tinted black, and any other user with friendship status 1
        // gets remove-teammate and duel entries.
        if (this.userXid.equals(Utils.getUserXid((Context) getActivity()))) {
            // this is me!!! Allow edit profile.
            MenuItem editProfile_menu = menu.findItem(R.id.KD);
            if (null != editProfile_menu) {
                editProfile_menu.setVisible(true);
                tintMenuItem(editProfile_menu.getSubMenu().getItem(0));
                tintMenuItem(editProfile_menu.getSubMenu().getItem(1));
            }
        } else if (null != profile) {
            // This branch is only reached after the profile has loaded. ProfileRequestResponse
            // calls invalidateOptionsMenu so this runs again once the profile arrives.
            if (profile.user.friendShipStatus() == 1) {
                MenuItem menGedItem = menu.findItem(R.id.HJ);
                if (menGedItem != null) {
                    menGedItem.setVisible(true);
                }
                MenuItem newItem = menu.findItem(R.id.NN);
                if (newItem != null) {
                    newItem.setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The same target filename is passed to the picker for both camera and gallery; the picker
        // returns the resulting path in the "picker_filename" extra.
        String filename = getActivity().getResources().getString(R.string.iO);

        switch (item.getItemId()) {
            case R.id.eu: // Camera
                ImagePickerActivity.start(getActivity(), true, filename, REQUEST_CAMERA);
                break;
            case R.id.mR: // Photo
                ImagePickerActivity.start(getActivity(), false, filename, REQUEST_GALLERY);
                break;
            case R.id.HJ:
                showRemoveTeammateDialog();
                break;
            case R.id.NN:
                // Duel
                // create a DuelOpponent object from the profile's user.
                DuelOpponent ou = new DuelOpponent();
                // Copies the shown user into a DuelOpponent. Gender is encoded as 1 for female and
                // 0 otherwise.
                ou.first = profile.user.first;
                ou.last = profile.user.last;
                ou.gender = profile.user.isFemale() ? 1 : 0;
                ou.image = profile.user.image;
                ou.xid = profile.user.xid;
                Intent intent = new Intent(getActivity(), StartADuelActivity.class);
                intent.putExtra("from_friends_screen", true);
                StartADuelActivity.putSetupFromOpponent(intent, ou, false);
                // A RESULT_FIRST_USER result for this request code makes onActivityResult show a
                // snackbar.
                startActivityForResult(intent, StartADuelActivity.REQUEST_DUEL_SETUP);
                break;
            default:
                // Unknown items go to the superclass so the host can handle navigation items.
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Restores the toolbar title to the user's name whenever the fragment is shown again.
        if (!hidden && null != this.toolbar) {
            this.toolbar.setTitle(this.userName);
        }
    }

    private void showRemoveTeammateDialog() {

        // Asks for confirmation before removing the teammate. Cancel does nothing, and the removal
        // task starts only from the positive button.
        final AlertDialog.Builder alert_dialog = new MaterialAlertDialogBuilder(getActivity());

        alert_dialog.setTitle(R.string.RI);
        alert_dialog.setMessage(R.string.iU);
        alert_dialog.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // remove teammate.
                if (null != removeTeammateTask) {
                    removeTeammateTask.cancel();
                }
                // Any earlier removal is cancelled before a new one starts, so only one removal
                // can be running.
                removeTeammateTask = null;
                removeTeammateTask = new TeamInvitationTask.RemoveTeammateRequest(getActivity(), userXid, new TaskHandler(ProfileFragment.this) {
                    @Override
                    public void handleResult(Object result, ArmstrongTask task) {
                        onRemoveResult((Boolean) result, task);
                    }

                    public void onRemoveResult(Boolean bResult, ArmstrongTask<Boolean> task) {
                        // A null result counts as failure. Only true marks the team as changed and
                        // reloads the profile.
                        if ((null != bResult) && bResult) {
                            teamChanged = true;
                            resetAndRefresh();
                        }
                        removeTeammateTask = null;
                    }

                });
                removeTeammateTask.enqueue();
            }
        });
        alert_dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        });
        alert_dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JBLog.debug(TAG, "onActivityResult");

        // Request code 34 with RESULT_OK replaces the matching feed item (type 23) with the event
        // returned by the detail screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 34) {
                Event event = AbstractDetailActivity.getEventFromIntent(data);
                if (event != null) {
                    adapter.updateItem(event, 23);
                }
            } else if ((requestCode == REQUEST_CAMERA) || (requestCode == REQUEST_GALLERY)) {
                // The picker reports the written file's path, which is uploaded. The return skips
                // the detail-screen checks below, which do not apply to picker results.
                String filename = data.getStringExtra("picker_filename");
                JBLog.debug(TAG, "Cropped filename is " + filename);
                uploadProfilePicture(filename);
                return;
            }
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            // A RESULT_FIRST_USER result from duel setup shows the R.string.zx snackbar.
            if(requestCode == StartADuelActivity.REQUEST_DUEL_SETUP){
                Snackbar.make(getView(),getString(R.string.zx), Snackbar.LENGTH_LONG).show();
            }
        }

        // Results from request codes 33 and 34 come from detail screens. Result code 4 removes the
        // event from the list, and result code 6 pushes updated comments and share state into the
        // matching item.
        if (requestCode == 34 || requestCode == 33) {
            if (resultCode == 4) {
                String targetEventXid = AbstractDetailActivity.getEventXid(data);
                if (null != targetEventXid) {
                    adapter.removeItem(targetEventXid);
                }
            }

            else if (resultCode == 6) {
                String eventXid = AbstractDetailActivity.getEventXid(data);
                String activityXid = AbstractDetailActivity.getActivityXid(data);
                Comment.Comments comments = AbstractDetailActivity.getCommentsFromIntent(data);
                // The share extra arrives as a string; a missing extra leaves isShare null, and
                // the adapter receives that null.
                String sharedParam = data.getStringExtra("extra_param_share_unshare");
                Boolean isShare = null;
                if (sharedParam != null) {
                    isShare = Boolean.valueOf(sharedParam);
                    // The parsed value is inverted before being passed on. For example, the string
                    // "true" becomes false.
                    isShare = Boolean.valueOf(isShare.booleanValue() ? false : true);
                }
                adapter.updateEventDetails(eventXid, activityXid, comments, isShare);
            }
        }
    }

    private void uploadProfilePicture(final String filename) {
        // Cancels any earlier upload, so only the latest chosen picture is uploaded.
        if (null != uploadPictureTask) {
            uploadPictureTask.cancel();
        }
        uploadPictureTask = null;
        uploadPictureTask = new UploadProfilePictureRequest(getActivity(), filename, new TaskHandler(ProfileFragment.this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onUploadResult((String) result, task);
            }

            public void onUploadResult(String result, ArmstrongTask<String> task) {
                // done with indeterminate progress.
                JBLog.debug(TAG, "clearing indeterminate progress");
                // The progress dialog is dismissed whether the upload succeeded or not. Otherwise
                // the non-cancelable dialog would block the screen.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (null != result) {
                    resetAndRefresh();

                    // After a successful upload the local picked file is deleted and the profile
                    // reloaded to show the new image. On failure the file is kept.
                    File f = new File(filename);
                    f.delete();
                }

                uploadPictureTask = null;
            }
        });
        uploadPictureTask.enqueue();
        JBLog.debug(TAG, "setting indeterminate progress");

        // The blocking dialog is shown after the upload is queued. Any older dialog is dismissed
        // first, so only one is shown at a time.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.iX));
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss the dialog; only the upload handler or onDestroyView closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    // Scroll listener installed by resetAndRefresh. It fades the action bar as the header scrolls,
    // refreshes insight views when scrolling stops, and asks for the next feed page through the
    // base class's onLoadMore.
    private class ProfileInfiniteScrollListener extends InfiniteScrollListener {

        public ProfileInfiniteScrollListener(int visibleThreshold) {
            super(visibleThreshold);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // Only runs when scrolling settles, to avoid work on every frame.
            if (view != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int startIndex = view.getFirstVisiblePosition();
                int endIndex = view.getLastVisiblePosition();
                // The visible range maps to child indexes starting at 0. For example, first
                // visible 3 and last visible 7 update children 0 to 4.
                for (int i = 0; i <= endIndex - startIndex; i++) {
                    if (profileView != null) {
                        View childView = profileView.getChildAt(i);
                        profileView.updateInsightViews(childView);
                    }
                }

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // All fading depends on a support action bar; without one, the base class's onScroll
            // is skipped too, and with it the load-more check.
            if (getUpActivity().getSupportActionBar() != null) {
                // fade in the action bar background as the header scrolls away
                boolean hasTransitionBar = false;
                int actionBarHeight = getUpActivity().getSupportActionBar().getHeight();
                // Fading happens over the first five action-bar heights of upward header scroll.
                // For example, a height of 56 gives startTranslucent -280.
                int startTranslucent = -5 * actionBarHeight;
                View firstView = view.getChildAt(0);
                if (firstView != null) {
                    float contentTop = firstView.getTop();

                    // The bar is fully opaque once the header has scrolled past the fade range or
                    // is no longer the first visible row. The drawable is only reset when the
                    // alpha actually changes.
                    if (contentTop < startTranslucent || firstVisibleItem >= 1) {
                        hasTransitionBar = true;
                        actionBarBackground.setColor(getResources().getColor(R.color.em));
                        if (actionBarBackground.getAlpha() < 255) {
                            actionBarBackground.setAlpha(255);
                            getUpActivity().getSupportActionBar().setBackgroundDrawable(actionBarBackground);
                        }
                    } else if (contentTop < 0 && contentTop > startTranslucent) {
                        // Alpha grows linearly with scroll. With startTranslucent -280 and
                        // contentTop -140, alpha is 255 × -140 / -280 = 127. The transition bar
                        // appears above 150, which is reached at about -165.
                        int alphaChannel = (int) (255 * contentTop / startTranslucent);
                        actionBarBackground.setColor(getResources().getColor(R.color.em));
                        actionBarBackground.setAlpha(alphaChannel);
                        getUpActivity().getSupportActionBar().setBackgroundDrawable(actionBarBackground);
                        if (alphaChannel > 150) hasTransitionBar = true;
                    } else {
                        // At or below the top of the list the background returns to fully
                        // transparent.
                        if (actionBarBackground.getAlpha() > 0) {
                            actionBarBackground.setAlpha(0);
                            getUpActivity().getSupportActionBar().setBackgroundDrawable(actionBarBackground);
                        }
                    }
                }

                // The transition bar follows the opaque state computed above. The drawable is set
                // again on every scroll event.
                transitionBar.setVisibility(hasTransitionBar ? View.VISIBLE : View.INVISIBLE);
                getUpActivity().getSupportActionBar().setBackgroundDrawable(actionBarBackground);
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            JBLog.debug(TAG, " loadMore >>> page = " + page + " totalItemsCount = " + totalItemsCount);
            // loadNextPage ignores the call when there is no next URL or a request is still
            // loading.
            loadNextPage();
        }
    }

    // Handles the profile request result: stores and binds the profile, clears the list on a
    // refresh, adds the teammates item, and starts loading the first feed page.
    private class ProfileRequestResponse extends TaskHandler {

        public ProfileRequestResponse() {
            super(ProfileFragment.this);
        }

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            handleProfileResponse((Profile) result, task);
        }

        public void handleProfileResponse(Profile profile, ArmstrongTask<Profile> task) {
            // The spinner is stopped before the cancellation check, so a cancelled request does
            // not leave it spinning.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A cancelled task's result is dropped, because the view may already have been torn
            // down.
            if (task.isCancelled()) {
                return;
            }


            // An invalid-token result is handled by Utils and nothing else is done here.
            if (Utils.handleInvalidToken(getActivity(), task)) {
                return;
            }
            // Show the no network dialog
            if (!((ArmstrongRequest) task).isSuccessful()) {
                // A failed request only shows the no-network dialog. Processing continues with
                // whatever profile was returned.
                NoNetworkDialog.showIfNeeded(getActivity(), false);
            }

            // With no profile returned, another user's screen is left as it was. For the current
            // user, the views are bound with the null profile.
            if (profile == null) {
                if (!userXid.equals(User.getCurrent().xid)) {
                    getProfileTask = null;
                    return;
                }
                profileView.bindProfile(profile);
                profileView.loadProfileImage(profile);
                getProfileTask = null;
                return;
            }

            // The tag "refreshing" is set by resetAndRefresh; it is what makes the adapter clear
            // its items before they are rebuilt.
            ProfileFragment.this.profile = profile;
            boolean refreshing = false;
            Object tag = task.getTag();
            if (tag != null && ((String) tag).equals("refreshing")) {
                refreshing = true;
            }

            // delete any current items if refreshing
            if (refreshing) {
                adapter.clear();
            }

            profileView.bindProfile(profile);
            profileView.loadProfileImage(profile);

            // show the friends view if this is a friend
            if (profile.user.friendShipStatus() == 1) {
                // add a team item if user has teammates
                if (profile.friends.size > 0) {
                    // Type 25 is the teammates item that itemClickListener reacts to. It carries
                    // the friends list and the mutual friend count as an extra.
                    ListViewItem item = new ListViewItem(25);
                    item.setData(profile.friends);
                    item.setExtra("mutualfriends", Integer.valueOf(profile.mutual_friends.size));
                    adapter.addItem(item);
                }

                // When viewing oneself, the stored current user's image is synchronised with the
                // server copy, so other screens show the new picture.
                User user = User.getCurrent();
                if (user != null && userXid.equals(user.xid)) {
                    // update the current user's profile picture
                    user.image = profile.user.image;
                    User.updateImage(user.xid, profile.user.image);
                }

                // Marks a feed load as running before starting it, so the scroll listener cannot
                // request a second page at the same time. Any earlier feed request is cancelled
                // first.
                loading = true;
                if (getFeedTask != null) {
                    getFeedTask.cancel();
                }
                getFeedTask = new FeedTask.GetUserFeed(getActivity(), userXid,
                        new FeedResponse());
                // The first feed page is tagged like a refresh and shows the spinner until
                // FeedResponse stops it.
                getFeedTask.setTag("refreshing");
                swipeRefreshLayout.setRefreshing(true);
                getFeedTask.enqueue();
            }

            // invalidateOptionsMenu makes onPrepareOptionsMenu run again, now that the profile
            // (and with it the friendship status) is known.
            adapter.notifyDataSetChanged();
            // call invalidate so the menu can be recreated if needed
            getActivity().invalidateOptionsMenu();

            // Clearing the field marks the profile request as finished.
            getProfileTask = null;
        }
    }

    // Handles a feed page: appends each non-null event as a type 23 item and stores the next-page
    // URL for loadNextPage.
    private class FeedResponse extends TaskHandler {

        public FeedResponse() {
            super(ProfileFragment.this);
        }

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            handleFeedResponse((Social) result, task);
        }

        public void handleFeedResponse(Social social, ArmstrongTask<Social> task) {
            // A cancelled result is ignored entirely, including resetting loading, because the
            // request that replaced it will reset the flag.
            if (task.isCancelled()) {
                return;
            }
            // The footer is removed even on failure, so a failed page does not leave the loading
            // indicator in the list.
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
            profileView.removeFooterView(loadingFooter);

            // An invalid-token result stops processing after the loading state has already been
            // reset above.
            if (Utils.handleInvalidToken(getActivity(), task)) {
                return;
            }

            // Show the no network dialog
            if (!((ArmstrongRequest) task).isSuccessful()) {
                NoNetworkDialog.showIfNeeded(getActivity(), false);
            }
            // The refreshing flag is computed but not used below. Items are always appended, and
            // clearing is done in the profile handler instead.
            boolean refreshing = false;
            Object tag = task.getTag();
            if (tag != null && ((String) tag).equals("refreshing")) {
                refreshing = true;
            }


            // Null entries in the feed are skipped. notifyDataSetChanged runs once after the whole
            // page has been added.
            if (social != null) {
                if (social.feed != null) {
                    for (Event e : social.feed) {
                        if (e != null) {
                            ListViewItem item = new ListViewItem(23);
                            item.setData(e);
                            adapter.addItem(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The URL is reset before reading links, so a response without a next link ends
                // paging. A null social leaves the previous URL in place.
                nextPageUrl = null;
                if (social.links != null && social.links.next != null) {
                    nextPageUrl = social.links.next;

                }
            }

            if (profileView != null) {
            }

            // Clearing the field marks the feed request as finished.
            getFeedTask = null;
        }
    }

    // Loads the feed page after the last one shown. It appends to the current list and shows the
    // footer while loading.
    private void loadNextPage() {
        JBLog.debug(TAG, "loadNextPage");
        // A null URL means the last page has been reached or no feed has been loaded yet. The
        // loading flag stops duplicate requests from rapid scroll events.
        if ((this.nextPageUrl == null) || loading) {
            return;
        }
        loading = true;

        if (getFeedTask != null) {
            getFeedTask.cancel();
            getFeedTask = null;
        }
        // The footer is added before the request starts; FeedResponse removes it.
        profileView.addFooterView(loadingFooter);
        getFeedTask = new FeedTask.GetUserFeed(getActivity(), userXid, feedResponse);
        // The stored URL replaces the default first-page request, so the server's paging link is
        // followed as given.
        getFeedTask.setNextUrl(this.nextPageUrl);
        getFeedTask.enqueue();

    }

    // Public entry point for a full reload, also used by pull-to-refresh.
    public void refreshProfileList() {
        JBLog.debug(TAG, "refreshProfileList()");
        resetAndRefresh();
    }

    // Reloads the profile from scratch. It needs profileView and swipeRefreshLayout, so it must
    // only run while the view exists.
    private void resetAndRefresh() {
        JBLog.debug(TAG, "resetAndRefresh");
        if (getProfileTask != null) {
            getProfileTask.cancel();
            getProfileTask = null;
        }
        this.nextPageUrl = null;
        // A new scroll listener resets the base class's paging state along with the cleared next
        // URL, so paging starts again from the first page.
        profileView.setOnScrollListener(new ProfileInfiniteScrollListener(10));
        swipeRefreshLayout.setRefreshing(true);
        getProfileTask = new ProfileTask.GetUserProfile(getActivity(), this.userXid,
                new ProfileRequestResponse());
        // The "refreshing" tag makes ProfileRequestResponse clear the adapter before adding items
        // again.
        getProfileTask.setTag("refreshing");
        getProfileTask.enqueue();
    }

    // Posts a comment on an event's activity. On success the comment is added to the event in
    // place, or the whole profile is reloaded when there is no comment list to add it to.
    public void postComment(String comment, Event e, List<String> eventUpdateMentions) {
        CommentsRequest.PostComment postComment = new CommentsRequest.PostComment(getActivity(), new TaskHandler(this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onCommentResult((Comment) result, task);
            }

            public void onCommentResult(Comment comment, ArmstrongTask<Comment> task) {
                if (null != comment) {
                    // Adding to the existing comment list avoids a full reload. Only
                    // notifyDataSetChanged is needed, because the item holds this same event
                    // object.
                    if (null != e && null != e.comments) {
                        e.comments.addItem(comment);
                        adapter.notifyDataSetChanged();
                    } else {
                        resetAndRefresh();
                    }
                }
            }
        });
        // Without an event there is no activity to comment on, so nothing is posted.
        if (e != null) {
            postComment.setFeedItemComment(comment, e.activity_xid, eventUpdateMentions);
            postComment.enqueue();
        }

    }

    // Safe to call when no view exists; it does nothing in that case.
    public void refreshNuggets() {
        if (this.profileView != null) {
            profileView.refreshNuggets();
        }
    }

    // Returns null before onCreateView and after onDestroyView.
    public ProfileViewAdapter getAdapter() {
        return this.adapter;
    }
}
