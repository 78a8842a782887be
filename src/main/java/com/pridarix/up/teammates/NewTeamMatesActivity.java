/*
 * Screen for finding and adding teammates. It shows friends and phone contacts loaded from the
 * server, lets the user connect or disconnect Facebook and the address book as friend sources, and
 * searches teammates by keyword. Each server call is a queued FriendsRequest whose TaskHandler
 * fills one of two ExternalFriendsAdapter instances. loadExternalFriends rebuilds the friend list;
 * it runs at creation, after a token update succeeds and after a successful disconnect. A Facebook
 * token can come from the click listener, the AccessTokenTracker or the LoginManager callback, and
 * each sends it with tokenUpdateHandler. The searching flag decides which adapter and header view
 * the list shows.
 */
package com.pridarix.up.teammates;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.Search;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NewTeamMatesActivity extends UpActivity {
    private static final String TAG = "NewTeamMatesActivity";

    /**
     * Values passed to confirmDisconnect and disconnect; confirmDisconnect returns without a
     * dialog for any other value.
     */
    private static final int TYPE_ADDRESS_BOOK = 0;
    private static final int TYPE_FACEBOOK = 1;

    ListView listView;
    ExternalFriendsAdapter friendsAdapter;
    ExternalFriendsAdapter searchAdapter;
    TeammatesListViewHeader header;
    View headerView;
    View emptyView;
    Bundle savedInstanceState;
    boolean facebookRequested;
    AccessToken accessToken;
    /**
     * Both flags are set true only from a server response in externalFriendsHandler and set false
     * only after a successful disconnect. They decide whether a header tap offers to disconnect or
     * to connect, and which header icon is drawn.
     */
    boolean facebookConnected;
    boolean addressBookConnected;
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapter, final View view, int index, long l) {
            // Position relative to the list content, without the header views
            final ListView listView = (ListView) findViewById(R.id.jH);
            index -= listView.getHeaderViewsCount();
        }
    };

    View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "Add facebook Friends");
            // A disabled feature flag shows the shared disabled dialog and nothing else happens.
            if (!Features.getFeatures().isEnabled("up_fb_import")) {
                Features.showDisabledDialog(NewTeamMatesActivity.this);
            } else {
                facebookRequested = true;

                // An already connected account gets a disconnect confirmation instead of a new
                // connection.
                if (facebookConnected) {
                    confirmDisconnect(1);
                } else {
                    accessToken = AccessToken.getCurrentAccessToken();

                    // Without a cached token the login screen opens; its result comes back through
                    // onActivityResult, callbackManager and onSuccess, which sends the token the
                    // same way as the branch below.
                    if (accessToken == null) {
                        // No token yet: ask the user to log in to Facebook.
                        LoginManager.getInstance().logInWithReadPermissions(NewTeamMatesActivity.this, Arrays.asList("user_friends"));
                    } else {
                        facebookToken = accessToken.getToken();
                        // The third argument is false here; if the server answers 403,
                        // tokenUpdateHandler asks the user and confirmForceFacebookTokenUpdate
                        // resends the same token with true.
                        FriendsRequest.UpdateFacebookToken request = new FriendsRequest.UpdateFacebookToken(NewTeamMatesActivity.this, facebookToken, false);
                        request.setListener(tokenUpdateHandler);
                        request.enqueue();
                    }
                }
            }
        }
    };

    View.OnClickListener addressBookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JBLog.debug(TAG, "Add Addressbook Friends");
            if (!Features.getFeatures().isEnabled("up_addressbook_import")) {
                Features.showDisabledDialog(NewTeamMatesActivity.this);
            } else if (addressBookConnected) {
                confirmDisconnect(0);
            } else {
                // Not yet connected: only the OK button starts the import, and the negative button
                // has no listener, so it just closes the dialog.
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(NewTeamMatesActivity.this);
                builder.setMessage(getString(R.string.nX));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        importAddressBookContacts();
                    }
                });

                builder.setNegativeButton(getString(R.string.ba), null);
                builder.setTitle(getString(R.string.nZ));
                builder.show();
            }
        }
    };

    private String facebookToken;
    private CallbackManager callbackManager;

    private AccessTokenTracker accessTokenTracker;
    private boolean resumed;
    boolean searching = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(WidgetUtil.inflateWithFont(this, R.layout.X, null));
        // The header is inflated without a parent so it can be added to and removed from the list
        // as a header view.
        headerView = WidgetUtil.inflateWithFont(this, R.layout.W, null);

        setActionBarTitleRes(R.string.oi);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        facebookRequested = false;

        // The SDK is initialised before the tracker, the callback manager and the LoginManager
        // below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The tracker runs until onDestroy stops it. A null new token, as on logout, only clears
        // the field and sends nothing.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    com.facebook.AccessToken oldAccessToken,
                    com.facebook.AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
                if (accessToken == null) {
                    return;
                }
                facebookToken = accessToken.getToken();
                FriendsRequest.UpdateFacebookToken request = new FriendsRequest.UpdateFacebookToken(NewTeamMatesActivity.this, facebookToken, false);
                request.setListener(tokenUpdateHandler);
                request.enqueue();
            }
        };

        callbackManager = CallbackManager.Factory.create();
        // onSuccess only runs because onActivityResult forwards results to callbackManager. A
        // cancelled login changes nothing, and an error is only logged.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        facebookToken = loginResult.getAccessToken().getToken();
                        FriendsRequest.UpdateFacebookToken request = new FriendsRequest.UpdateFacebookToken(NewTeamMatesActivity.this, facebookToken, false);
                        request.setListener(tokenUpdateHandler);
                        request.enqueue();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        JBLog.debug(TAG, "Facebook onError :" + exception.getMessage());
                    }
                });

        this.savedInstanceState = savedInstanceState;


        // Add the header. We will add it before we set the adapter
        if (ArmstrongApplication.getInstance().hasGoogleServices()) {
            headerView.findViewById(R.id.bf).setOnClickListener(facebookClickListener);
        }else{
            headerView.findViewById(R.id.bf).setVisibility(View.GONE);
        }

        headerView.findViewById(R.id.be).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.be).setOnClickListener(addressBookClickListener);


        final SearchView seachView = (SearchView) findViewById(R.id.QM);
        seachView.setOnSearchKeywordListener(searchKeywordListener);


        // With search disabled, SearchView.setEnabled(false) disables its text field and swaps in
        // a different hint.
        if (!Features.getFeatures().isEnabled("up_search")) {
            seachView.setEnabled(false);
        }

        header = new TeammatesListViewHeader(this);
        header.setHeaderText(getString(R.string.UU));

        listView = (ListView) findViewById(R.id.jH);
        listView.setOnItemClickListener(itemClickListener);
        listView.addHeaderView(headerView);
        listView.setDivider(null);
        // friendsAdapter holds the external friends and contacts, and searchAdapter holds search
        // results; setSearching swaps which one the list shows.
        friendsAdapter = new ExternalFriendsAdapter(this);
        searchAdapter = new ExternalFriendsAdapter(this);

        listView.setAdapter(friendsAdapter);
        

        // emptyView is added as a list header only when a search returns zero hits while in search
        // mode.
        emptyView = View.inflate(this, R.layout.hF, null);
        // Starts the first load; externalFriendsHandler fills friendsAdapter when the response
        // arrives.
        loadExternalFriends();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        AppEventsLogger.activateApp(this);
        // A page-view event is saved on every resume, not only the first.
        SystemEvent.getPageViewEvent("team.add_friends").save();

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops token callbacks from sending updates after the screen is gone.
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onContentChanged() {
        // Applies the app's default typeface to every view under the root each time the content
        // view changes.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook SDK; without this the login callback registered in
        // onCreate never fires.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing when the mode does not change. Entering search mode drops the friend-source
     * header; leaving it removes any empty-result header and restores the original header and
     * adapter.
     */
    private void setSearching(boolean searching) {
        if (this.searching != searching) {
            if (searching) {
                listView.setAdapter(searchAdapter);
                listView.removeHeaderView(headerView);
            } else {
                listView.removeHeaderView(emptyView);
                // The adapter is detached before the header is re-added and then set again, so the
                // header goes in before an adapter, the same order onCreate uses.
                listView.setAdapter(null);
                listView.addHeaderView(headerView);
                listView.setAdapter(friendsAdapter);
                header.setHeaderText(getString(R.string.UU));
            }
            this.searching = searching;
        }
    }

    private void loadExternalFriends() {
        final FriendsRequest.GetExternalFriends request = new FriendsRequest.GetExternalFriends(this);
        request.setListener(externalFriendsHandler);
        request.enqueue();
        // The loading state shown here is hidden by externalFriendsHandler once a non-null result
        // arrives.
        header.showLoading();
    }

    private TaskHandler<Friendship.External> externalFriendsHandler = new TaskHandler<Friendship.External>(this) {
        @Override
        public void handleResult(final Friendship.External external, final ArmstrongTask<Friendship.External> source) {
            // Reveals the list and hides the other view once any response arrives, even a null
            // one.
            findViewById(R.id.QV).setVisibility(View.GONE);
            findViewById(R.id.jH).setVisibility(View.VISIBLE);

            // A null result leaves the adapter, the icons and the loading state as they were.
            if (external != null) {
                // The flags are only turned on here; a response without a source does not turn
                // them off.
                if (!addressBookConnected && external.isAddressBook()) {
                    addressBookConnected = true;
                }

                if (!facebookConnected && external.isFacebook()) {
                    facebookConnected = true;
                }
                // The adapter is rebuilt from scratch on every response. View types used: 2
                // friends title, 0 friend, 3 contacts title, 1 contact. Example: 2 friends and 1
                // phone contact with email invites enabled give 5 items: title, friend, friend,
                // title, contact.
                friendsAdapter.clear();

                ListViewItem item;

                if (external.friends.items != null && external.friends.items.length > 0) {

                    item = new ListViewItem(2);
                    item.setData((Object) getString(R.string.UU));
                    friendsAdapter.addItem(item);

                    for (final Friendship.Friend person : external.friends.items) {
                        JBLog.debug(TAG, "handle contacts info " + person.name + " isAddressBook " + external.isAddressBook());
                        item = new ListViewItem(0);
                        item.setData(person);
                        friendsAdapter.addItem(item);
                    }
                }
                // Phone contacts are listed only while email invites are enabled.
                if (Features.getFeatures().isEnabled("up_team_email_invites")) {
                    if (external.phoneContacts != null && external.phoneContacts.size() > 0) {

                        item = new ListViewItem(3);
                        item.setData((Object) getString(R.string.UW));
                        friendsAdapter.addItem(item);

                        // Each contact is turned into a User so the adapter can draw it like a
                        // person; xid is set to an empty string.
                        for (AddressBookContact contact : external.phoneContacts) {
                            User person = new User();
                            person.name = contact.displayName;

                            // A contact with a null or empty display name is shown by its email.
                            if (person.name == null || person.name.isEmpty()) {
                                person.name = contact.email;
                            }
                            person.xid = "";
                            person.email = contact.email;
                            person.image = contact.thumnail_photo_uri;
                            // Status 3 is set only while the invitation has not expired at the
                            // current time; otherwise the new User keeps its default status.
                            if (!contact.invitationExpired(System.currentTimeMillis())) {
                                person.setFriendshipStatus(3);
                            }
                            item = new ListViewItem(1);
                            item.setData(person);
                            friendsAdapter.addItem(item);
                        }
                    }

                }
                // Icons are refreshed after the connection flags above may have changed.
                updateAddressBookIcon();
                updateFacebookIcon();
                friendsAdapter.notifyDataSetChanged();
                header.hideLoading();
            }
        }
    };

    /**
     * Used by every token send and by the contact import. A non-null result reloads the friend
     * list; a null result with HTTP 403 asks whether to force the update, and any other failure is
     * silent. The cast assumes the task source is an ArmstrongRequest.
     */
    private TaskHandler<String> tokenUpdateHandler = new TaskHandler<String>(this) {
        @Override
        public void handleResult(final String token, final ArmstrongTask<String> source) {
            if (token != null) {
                loadExternalFriends();

            } else if (((ArmstrongRequest) source).getStatusCode() == 403) {
                confirmForceFacebookTokenUpdate();
            }
        }
    };

    private void updateFacebookIcon() {
        ImageView iv = (ImageView) headerView.findViewById(R.id.bf);
        if (facebookConnected) {
            iv.setImageResource(R.drawable.oJ);
        } else {
            iv.setImageResource(R.drawable.oI);
        }
    }


    private void updateAddressBookIcon() {
        ImageView iv = (ImageView) headerView.findViewById(R.id.be);

        if (addressBookConnected) {
            iv.setImageResource(R.drawable.oH);
        } else {
            iv.setImageResource(R.drawable.oG);
        }
    }

    /**
     * The address-book strings are the defaults; Facebook replaces them.
     */
    private void confirmDisconnect(final int type) {
        int title = R.string.UO;
        int message = R.string.UN;

        if (type == TYPE_FACEBOOK) {
            title = R.string.UR;
            message = R.string.UQ;
        } else if (type != TYPE_ADDRESS_BOOK) {
            return;
        }

        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(title));
        builder.setMessage(getString(message));
        builder.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, final int arg1) {
                arg0.dismiss();
                disconnect(type);
            }
        });

        builder.setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, final int arg1) {
                arg0.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Each branch clears its flag and reloads only when the server returns true; otherwise it
     * shows a toast. The Facebook branch also redraws its icon at once, while the address-book
     * icon is redrawn when the reload finishes.
     */
    private void disconnect(final int type) {
        if (type == TYPE_ADDRESS_BOOK) {
            final FriendsRequest.DeleteLocalContacts request = new FriendsRequest.DeleteLocalContacts(this);
            request.setListener(new TaskHandler<Boolean>(this) {
                @Override
                public void handleResult(final Boolean result, final ArmstrongTask<Boolean> source) {
                    if (result != null && result) {
                        JBLog.debug(TAG, "disconnect contacts success");
                        addressBookConnected = false;
                        loadExternalFriends();
                    } else {
                        JBLog.debug(TAG, "disconnect contacts failed");
                        Toast.makeText(getApplicationContext(), R.string.UP, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            request.enqueue();
        } else if (type == TYPE_FACEBOOK) {
            final FriendsRequest.DeleteFacebookToken request = new FriendsRequest.DeleteFacebookToken(this);
            request.setListener(new TaskHandler<Boolean>(this) {
                @Override
                public void handleResult(final Boolean result, final ArmstrongTask<Boolean> source) {
                    if (result != null && result) {
                        JBLog.debug(TAG, "disconnect fb success");
                        facebookConnected = false;
                        loadExternalFriends();
                        updateFacebookIcon();
                    } else {
                        JBLog.debug(TAG, "disconnect fb failed");
                        Toast.makeText(getApplicationContext(), R.string.UM, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            request.enqueue();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * The loader gets tokenUpdateHandler, so its result follows the same path as a token update.
     * The loaded-contacts callback only shows the header's loading state and does not read the
     * map.
     */
    private void importAddressBookContacts() {
        LoadContactsAsyncTask contactsLoader = new LoadContactsAsyncTask(this, tokenUpdateHandler, new LoadContactsAsyncTask.OnPostExecuteListener() {
            @Override
            public void onContactsLoaded(HashMap<String, ArrayList<AddressBookContact>> map) {
                header.showLoading();
            }
        });
        contactsLoader.execute();
    }


    /**
     * Resends the last Facebook token with the force flag true, and only after the user confirms.
     */
    public void confirmForceFacebookTokenUpdate() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.oa);
        builder.setMessage(R.string.nY)
                .setCancelable(true)
                .setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        FriendsRequest.UpdateFacebookToken request = new FriendsRequest.UpdateFacebookToken(NewTeamMatesActivity.this, facebookToken, true);
                        request.setListener(tokenUpdateHandler);
                        request.enqueue();
                    }
                })
                .setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    /**
     * Each result clears searchAdapter and removes the empty view. The empty view returns only for
     * zero hits while still in search mode, because the user may have cleared the search while the
     * request was pending. Every hit becomes a type 0 item.
     */
    private TaskHandler<Search> searchHandler = new TaskHandler<Search>(this) {
        @Override
        public void handleResult(final Search result, final ArmstrongTask<Search> source) {
            if (result != null) {
                int hits = result.results.size;

                searchAdapter.clear();
                listView.removeHeaderView(emptyView);

                if (hits == 0 && searching) {
                    listView.addHeaderView(emptyView);
                }

                ListViewItem item;

                for (final User teammate : result.results.items) {
                    item = new ListViewItem(0);
                    item.setData(teammate);
                    searchAdapter.addItem(item);
                }

                searchAdapter.notifyDataSetChanged();
                header.hideLoading();
            }
        }
    };


    private SearchView.OnSearchKeywordListener searchKeywordListener
            = new SearchView.OnSearchKeywordListener() {
        // Holds the trimmed keyword of the last search sent. It is not reset when the search is
        // cleared, so typing the same keyword again re-enters search mode with the earlier results
        // and sends no request.
        String lastKeyword = "";

        @Override
        public void onKeywordChanged(String keyword) {
            JBLog.debug(TAG, "Search keyword is : " + keyword);
            search(keyword, false);
        }

        @Override
        public void onKeywordSubmitted(String keyword) {
            search(keyword, true);
        }

        private void search(String keyword, boolean force) {
            // Typing searches only after more than 3 characters, while submitting searches at any
            // length. Example: "anna" (4) searches, but "ann" returns to the friend list unless it
            // is submitted.
            if (keyword.length() > 3 || force) {
                setSearching(true);
                // Keywords are compared trimmed, so "anna " after "anna" sends nothing new; the
                // query itself is sent untrimmed.
                if (!lastKeyword.equals(keyword.trim())) {
                    FriendsRequest.SearchTeamMates request = new FriendsRequest.SearchTeamMates(NewTeamMatesActivity.this);
                    request.setListener(searchHandler);
                    request.setQuery(keyword);
                    request.enqueue();
                    header.showLoading();
                    // The header shows the keyword while the result loads.
                    header.setHeaderText(getString(R.string.oe, keyword));
                    lastKeyword = keyword.trim();
                }
            } else {
                setSearching(false);
                friendsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSearchCleared() {
            // Also hides a loading state left by a search that has not answered yet.
            header.hideLoading();
            setSearching(false);
            friendsAdapter.notifyDataSetChanged();
        }
    };
}
