/*
 * Screen where the user picks a duel opponent from a three-column grid. When the view is created,
 * it fetches the opponent list, and OpponentsTaskHandler rebuilds the opponents list with prompts,
 * headers and entries. Typing in the SearchView switches the adapter to a separate searchResults
 * list. SearchResultHandler fills that list, and the endless scroll listener pages it through
 * nextLink, with generation checks dropping stale pages. Tapping an entry writes it into the host
 * activity's shared DuelSetup and backs out. The email-invite blocks start a contact picker whose
 * result is sent as a duel email invite.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.DuelFoesRequest;
import com.pridarix.up.api.ExternalFriendEmailInviteRequest;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Search;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.duel.DuelFoes;
import com.pridarix.up.datamodel.duel.DuelOpponent;
import com.pridarix.up.datamodel.duel.DuelStat;
import com.pridarix.up.datamodel.friends.AddressBookContact;
import com.pridarix.up.duel.management.DuelColorTransformation;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.EndlessScrollListener;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.teammates.LoadContactsAsyncTask;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment responsible for finding an opponent for the duel set-up.
 */
public class SelectOpponentFragment extends AbstractDuelFragment {

    public final static String TAG = SelectOpponentFragment.class.getSimpleName();

    /**
     * Request code shared by both places that start the email contact picker, and matched in
     * onActivityResult to recognise that result.
     */
    private static final int PICK_CONTACT_REQUEST = 1;

    @InjectView(R.id.Ht)
    RecyclerView mRecyclerView;

    /**
     * Setup object owned by the hosting StartADuelActivity; the chosen opponent is written into it
     * when an entry is tapped.
     */
    private DuelSetup setup;

    /**
     * Default list of prompts, headers, invite blocks, connections and suggestions; it is cleared
     * and rebuilt on each non-null opponents response.
     */
    private final List<DuelOpponentViewModel> opponents = new ArrayList<DuelOpponentViewModel>();

    /**
     * List the adapter shows while showingSearchResults is true; a new first page replaces it and
     * further pages are appended to it.
     */
    private final List<DuelOpponentViewModel> searchResults = new ArrayList<DuelOpponentViewModel>();

    private OpponentRecycleViewAdapter adapter;

    private GridLayoutManager layoutManager;

    /**
     * Pages search results; its loadMore acts only while a next link exists, search is expanded
     * and no page is pending.
     */
    private EndlessScrollListener scrollListener = new SearchEndlessScrollListener();

    private SearchView searchView;

    private Menu menu;

    private MenuItem searchMenuItem;

    private ProgressView progressView;

    /**
     * URL of the next page of search results from the last response, or null when that response
     * had no links, which stops paging.
     */
    private String nextLink;

    /**
     * Set when the search item is selected or results arrive, and cleared on collapse; it gates
     * paging, the Back key and the disconnect menu item.
     */
    private boolean searchExpanded;

    /**
     * Keeps a second page request from starting while one is pending; both search handlers reset
     * it.
     */
    private boolean loadingMore;

    /**
     * Taken from the last opponents response; it chooses between the connect and disconnect flows
     * and whether the disconnect item is visible.
     */
    private boolean addressBookConnected;

    /**
     * Lets only the first tap choose an opponent; it is reset on attach and on resume.
     */
    private boolean opponentSelected;

    /**
     * Tells the span lookup which list the adapter is showing, so it must change together with
     * adapter.setOpponents.
     */
    private boolean showingSearchResults;

    private SearchResultHandler searchResultHandler;

    /**
     * Trimmed text of the last query actually sent; a search whose trimmed text matches it only
     * switches the view and sends nothing.
     */
    String lastQuery = "";

    /**
     * Incremented for each new search request; a page handler captures it when built and ignores
     * its result if a newer search was sent meanwhile.
     */
    private int searchGeneration;

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        // Submitting always searches, then clears focus from the field.
        @Override
        public boolean onQueryTextSubmit(final String query) {
            search(query);
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(final String text) {
            // Typing searches only once the text reaches three characters: "ab" does nothing and
            // "abc" searches, so shorter text leaves the current list shown.
            if (text.length() >= 3) {
                search(text);
            }
            return true;
        }

    };

    private ClickableSpan homeLinkSpan = new ClickableSpan() {

        @Override
        public void onClick(View widget) {
            // The span may fire after detach, so the activity is checked first; the intent opens
            // the home screen on its teammates view, then this activity finishes.
            if (getActivity() != null) {
                final Intent intent = new Intent(getActivity(), HomeFragmentActivity.class);
                intent.putExtra(HomeFragmentActivity.EXTRA_SHOW_TEAMMATES, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        }

    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a StartADuelActivity or the cast throws; the fragment also registers
        // itself with that activity.
        setup = ((StartADuelActivity)activity).getSetup();
        ((StartADuelActivity)activity).setOpponentFragment(this);
        setHasOptionsMenu(true);
        opponentSelected = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One handler is created here and reused for every first-page search request.
        searchResultHandler = new SearchResultHandler(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        SystemEvent.getPageViewEvent("duel.create.findduelers");
        opponentSelected = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new OpponentRecycleViewAdapter(getActivity(), opponents);
        searchExpanded = false;
        // Three columns: ordinary entries take one cell and full-width rows take all three.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(final int position) {
                // Reads the type from whichever list the adapter is showing; positions past its
                // end and types not listed take one cell. For example, a CONNECTION_HEADER at
                // position 0 spans 3, and the connections after it fill three per row.
                int size = 1;
                DuelOpponentViewModel.Type type = null;
                if (showingSearchResults) {
                    if (position < searchResults.size()) {
                        type = searchResults.get(position).getType();
                    }
                } else {
                    if (position < opponents.size()) {
                        type = opponents.get(position).getType();
                    }
                }

                if (type != null) {
                    switch (type) {
                        case LOADING:
                        case NO_CONNECTIONS:
                        case CONNECTION_HEADER:
                        case CONNECT_CONTACTS:
                        case SEARCH_NO_RESULT:
                        case SUGGESTION_HEADER:
                        case INVITE_EMAIL:
                            size = 3;
                            break;
                    }
                }

                return size;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);

        // This adapter, over the opponents list, is the one set on the view; later code swaps its
        // backing list instead of replacing it.
        adapter = new OpponentRecycleViewAdapter(getActivity(), opponents);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(scrollListener);

        // Focusable in touch mode so the root view gets key events. Back is consumed only when it
        // collapses an expanded search; otherwise it passes on to the activity.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && collapseSearchView();
            }

        });
        // Each time the view is created, the opponent list is fetched again.
        loadOpponents();
        return view;
    }

    /**
     * Returns true only when it collapsed the search item; the collapse listener then switches
     * back to the opponents list.
     */
    private boolean collapseSearchView() {
        boolean show = false;
        if (searchExpanded && searchMenuItem != null) {
            searchMenuItem.collapseActionView();
            show = true;
        }
        return show;
    }

    private void loadOpponents() {
        // Shown before the request and hidden as the first step of OpponentsTaskHandler, whatever
        // the response.
        progressView = ProgressView.show(getActivity(), "", "");
        new DuelFoesRequest(getActivity(), new OpponentsTaskHandler(getActivity())).enqueue();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.Bd);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.bL;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picks started with PICK_CONTACT_REQUEST and confirmed by the user are handled; a
        // cancelled pick does nothing.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Cursor c = null;
            String[] projection = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA4,
                    ContactsContract.CommonDataKinds.Email.DATA1
            };

            try {
                // Only the first row's email column is used, and the cursor is closed in finally
                // even if building the invite throws.
                c = getUpActivity().getContentResolver().query(uri, projection, null, null, null);
                if (c.moveToFirst()) {
                    String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    // Sends one DUEL-type email invite for the picked address;
                    // EmailInviteTaskHandler reports the outcome in a dialog.
                    ExternalFriendEmailInviteRequest invite = new ExternalFriendEmailInviteRequest(ExternalFriendEmailInviteRequest.InviteType.DUEL);
                    invite.addEmail(email);
                    invite.setListener(new EmailInviteTaskHandler(getUpActivity(), email));
                    invite.enqueue();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Maps a server opponent to a grid cell that selects itself on tap. Gender 0 is shown as male,
     * and the average-steps stat becomes the shown count only when the opponent has it.
     */
    private DuelOpponentViewModel createConnectionModel(final DuelOpponent op, DuelOpponentViewModel.Type type) {
        DuelOpponentViewModel model = new DuelOpponentViewModel(type);
        model.setFirstName(op.first);
        model.setLastName(op.last);
        model.setMale(op.gender == 0);
        model.setXid(op.xid);
        model.setImage(op.image);
        model.setClickListener(new OpponentOnClickListener(model));
        if (op.containsStat(DuelStat.Type.AVG_STEPS)) {
            model.setCount(Integer.valueOf(op.getStat(DuelStat.Type.AVG_STEPS)));
        }
        return model;
    }

    /**
     * Rebuilds the opponents list in this order: a connect-contacts prompt when the address book
     * is not connected, then either a single no-connections block or the top email invite block,
     * connections with their header, suggestions with their header, and the bottom email invite
     * block.
     */
    private class OpponentsTaskHandler extends TaskHandler<DuelFoes> {

        public OpponentsTaskHandler(final Context context) {
            super(context);
        }

        @Override
        public void handleResult(DuelFoes response, ArmstrongTask<DuelFoes> task) {
            // The placement flag decides whether the email invite block goes before the
            // connections or after the suggestions.
            progressView.hide();
            boolean emailInviteOnTop = WhatsNew.getWhatsNew().abtest_sides.isDuelsBtlPlacementTop();

            if (response != null) {
                // Clearing first makes a reload after connecting or disconnecting contacts replace
                // the list instead of appending to it.
                opponents.clear();
                addressBookConnected = response.containsNetwork(DuelFoes.Network.ADDRESSBOOK);

                if (!addressBookConnected) {
                    DuelOpponentViewModel contacts = new DuelOpponentViewModel(DuelOpponentViewModel.Type.CONNECT_CONTACTS);
                    contacts.setClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            importAddressBookContacts();
                        }

                    });
                    opponents.add(contacts);
                }

                // While search is open the disconnect item stays hidden; the collapse listener
                // restores it.
                if (!searchExpanded) {
                    menu.findItem(R.id.az).setVisible(addressBookConnected);
                }

                // The no-connections block appears only when the address book is connected and
                // both lists are empty. When it is not connected and both lists are empty, the
                // invite blocks and headers are all skipped, so only the connect prompt shows.
                if (response.connections.items.size() <= 0 && response.suggestion.items.size() <= 0 && addressBookConnected) {
                    DuelOpponentViewModel model = new DuelOpponentViewModel(DuelOpponentViewModel.Type.NO_CONNECTIONS);
                    model.setClickSpan(homeLinkSpan);
                    model.setClickListener(new OnInviteEmailClickListener());
                    opponents.add(model);
                } else {

                    // Top placement: the invite block follows any connect prompt, and is added
                    // only with a connected address book and the email-invite feature on.
                    if (emailInviteOnTop && addressBookConnected) {
                        WhatsNew whatsNewObj = WhatsNew.getWhatsNew();
                        if (whatsNewObj!=null && whatsNewObj.getFeatures().isEnabled("up_duel_email_invites")) {
                            DuelOpponentViewModel emailInviteBlock = new DuelOpponentViewModel(DuelOpponentViewModel.Type.INVITE_EMAIL);
                            emailInviteBlock.selected = emailInviteOnTop;
                            opponents.add(emailInviteBlock);
                            emailInviteBlock.setClickListener(new OnInviteEmailClickListener());
                        }
                    }

                    if (response.connections.items.size() > 0) {
                        opponents.add(new DuelOpponentViewModel(DuelOpponentViewModel.Type.CONNECTION_HEADER));
                    }
                    for (DuelOpponent op : response.connections.items) {
                        DuelOpponentViewModel model = createConnectionModel(op, DuelOpponentViewModel.Type.CONNECTION);
                        opponents.add(model);
                    }

                    if (response.suggestion.items.size() > 0) {
                        opponents.add(new DuelOpponentViewModel(DuelOpponentViewModel.Type.SUGGESTION_HEADER));
                    }
                    for (DuelOpponent op : response.suggestion.items) {
                        DuelOpponentViewModel model = createConnectionModel(op, DuelOpponentViewModel.Type.SUGGESTION);
                        opponents.add(model);
                    }

                    // Bottom placement: the same block with the same conditions, added after all
                    // suggestions.
                    if (!emailInviteOnTop && addressBookConnected) {
                        WhatsNew wn = WhatsNew.getWhatsNew();
                        if (wn !=null && wn.getFeatures().isEnabled("up_duel_email_invites")) {
                            DuelOpponentViewModel emailInviteBlock = new DuelOpponentViewModel(DuelOpponentViewModel.Type.INVITE_EMAIL);
                            opponents.add(emailInviteBlock);
                            emailInviteBlock.setClickListener(new OnInviteEmailClickListener());
                        }
                    }
                }
                // One full refresh after the whole list is rebuilt.
                adapter.notifyDataSetChanged();
            } else {
                JBLog.warn(TAG, "DuelOpponentsRequest returned null");
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.zM, Toast.LENGTH_SHORT).show();
                }
            }

            // Turns off the activity's progress indicator, including the one switched on after
            // contacts finish loading.
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }

    }

    /**
     * With the import feature off, shows the disabled dialog. When already connected, offers to
     * disconnect. Otherwise it asks for confirmation, loads contacts, and fetches opponents again
     * if the load returns a non-null result.
     */
    void importAddressBookContacts() {
        if (!Features.getFeatures().isEnabled("up_addressbook_import")) {
            Features.showDisabledDialog(getActivity());
        } else {
            if (addressBookConnected) {
                showDisconnectContactsDialog();
            } else {
                final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(getString(R.string.nX));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        new LoadContactsAsyncTask(getActivity(), new TaskHandler<String>(getActivity()) {

                            @Override
                            public void handleResult(String o, ArmstrongTask<String> task) {
                                if (o != null) {
                                    loadOpponents();
                                }
                            }

                        }, new LoadContactsAsyncTask.OnPostExecuteListener() {
                            @Override
                            public void onContactsLoaded(HashMap<String, ArrayList<AddressBookContact>> contacts) {
                                // Turns on the activity's progress indicator; OpponentsTaskHandler
                                // turns it off after the refetch.
                                getActivity().setProgressBarIndeterminateVisibility(true);
                            }
                        }
                        ).execute();
                    }

                });
                builder.setNegativeButton(getString(R.string.ba), null);
                builder.setTitle(getString(R.string.nZ));
                builder.show();
            }
        }
    }

    /**
     * Splits the display name on single spaces: the first word becomes the first name, and the
     * rest is joined back with spaces as the last name. For example, "A B C" gives "A" and "B C",
     * and a one-word name leaves the last name unset. Any user not reported as female is shown as
     * male.
     */
    private DuelOpponentViewModel createUserModel(final User user, DuelOpponentViewModel.Type type) {
        DuelOpponentViewModel model = new DuelOpponentViewModel(type);
        final String[] names = user.name.split(" ");
        if (names.length > 0) {
            model.setFirstName(names[0]);
        }
        if (names.length > 1) {
            StringBuilder sb = new StringBuilder(names[1]);
            for (int i = 2; i < names.length; i++) {
                sb.append(" ").append(names[i]);
            }
            model.setLastName(sb.toString());
        }
        model.setMale(!user.isFemale());
        model.setXid(user.xid);
        model.setImage(user.image);
        model.setClickListener(new OpponentOnClickListener(model));
        return model;
    }

    /**
     * Asks for confirmation before disconnecting; the cancel button only dismisses the dialog.
     */
    private void showDisconnectContactsDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setMessage(getString(R.string.ym));
        builder.setPositiveButton(getString(R.string.yl), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                disconnectContacts();
            }

        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Deletes the uploaded contacts. On a true result it fetches opponents again, so the list and
     * addressBookConnected come from a fresh response; a null or false result shows an error
     * toast.
     */
    private void disconnectContacts() {
        FriendsRequest.DeleteLocalContacts r = new FriendsRequest.DeleteLocalContacts(getActivity());
        r.setListener(new TaskHandler<Boolean>(this) {

            @Override
            public void handleResult(Boolean success, ArmstrongTask<Boolean> task) {
                if (success != null && success) {
                    JBLog.debug(TAG, "disconnect contacts success");
                    loadOpponents();
                } else {
                    JBLog.debug(TAG, "disconnect contacts failed");
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.UP, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        r.enqueue();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so the response handler and the expand listener can toggle the disconnect item;
        // clearing before inflating keeps repeated calls from duplicating items.
        this.menu = menu;
        menu.clear();
        inflater.inflate(R.menu.f, menu);

        searchMenuItem = menu.findItem(R.id.JY);
        // The search item is shown only when the search feature is enabled.
        searchMenuItem.setVisible(Features.getFeatures().isEnabled("up_search"));
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setIconifiedByDefault(false);

        // Clears the search plate backgrounds and shrinks the icon to zero size; each lookup is
        // applied only when the view is found.
        View searchPlate = searchView.findViewById(R.id.Kq);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(0x00000000);
        }
        ImageView iv = (ImageView) searchView.findViewById(R.id.Kp);
        if (iv != null) {
            iv.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }

        searchPlate = searchView.findViewById(R.id.Pn);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(0x00000000);
        }

        // Expanding hides the disconnect item. Collapsing switches the adapter back to the
        // opponents list and invalidates the span cache, since cell widths depend on the list
        // shown; the disconnect item returns only if the address book is connected.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                SelectOpponentFragment.this.menu.findItem(R.id.az).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                JBLog.debug(TAG, "Search closed.");
                getActivity().setProgressBarIndeterminate(false);
                searchExpanded = false;
                adapter.setOpponents(opponents);
                showingSearchResults = false;
                adapter.notifyDataSetChanged();
                layoutManager.getSpanSizeLookup().invalidateSpanIndexCache();
                if (addressBookConnected) {
                    SelectOpponentFragment.this.menu.findItem(R.id.az).setVisible(true);
                }
                return true;
            }
        });

        // If the menu is rebuilt while search is marked expanded, the search is reopened and its
        // field focused.
        if (searchExpanded) {
            searchMenuItem.expandActionView();
            searchView.requestFocus();
        }

        menu.findItem(R.id.az).setVisible(addressBookConnected);

        // Links the SearchView to the host activity's searchable configuration.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the two items handled here; selecting search marks it expanded
        // before any results arrive.
        boolean show = true;
        switch (item.getItemId()) {
            case R.id.az:
                showDisconnectContactsDialog();
                break;

            case R.id.JY:
                searchExpanded = true;
                break;

            default:
                show = false;
        }
        return show;
    }

    /**
     * Sets the query and submits it, which runs onQueryTextSubmit and so search; it does nothing
     * before the options menu has created the SearchView.
     */
    public void setQuery(String query) {
        if (searchView != null) {
            searchView.setQuery(query, true);
            searchView.requestFocus();
        }
    }

    /**
     * Null or blank queries are ignored. Otherwise the adapter switches to searchResults at once,
     * still showing the earlier results. A request is sent only when the trimmed text differs from
     * lastQuery: typing "abc" and then submitting "abc " sends one request.
     */
    protected void search(String query) {
        JBLog.debug(TAG, "Searching for : " + query);
        if (query != null && !query.trim().equals("")) {
            adapter.setOpponents(searchResults);
            showingSearchResults = true;
            adapter.notifyDataSetChanged();
            layoutManager.getSpanSizeLookup().invalidateSpanIndexCache();

            if (!lastQuery.equals(query.trim())) {
                FriendsRequest.SearchTeamMates request = new FriendsRequest.SearchTeamMates(getActivity());
                request.setListener(searchResultHandler);
                request.setQuery(query);
                // Bumping the generation makes any page load already in flight discard its result.
                searchGeneration++;
                request.enqueue();
                getActivity().setProgressBarIndeterminateVisibility(true);
                lastQuery = query.trim();
            }
        }
    }

    /**
     * Replaces searchResults with a first page of results and resets the paging state.
     */
    private class SearchResultHandler extends TaskHandler<Search> {

        public SearchResultHandler(final Context context) {
            super(context);
        }

        public void handleResult(Search results, ArmstrongTask<Search> task) {
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(false);
            }

            // On a null result, shows the no-network dialog if needed and leaves the current list
            // unchanged.
            if (results == null) {
                if (getActivity() != null) {
                    NoNetworkDialog.showIfNeeded(getActivity(), false);
                }
            } else {
                searchExpanded = true;

                searchResults.clear();
                loadingMore = false;

                showingSearchResults = true;
                // An empty page shows a single no-result row whose subtitle is the query text
                // returned in the response.
                if (results.results.items.length > 0) {
                    for (final User user : results.results.items) {
                        searchResults.add(createUserModel(user, DuelOpponentViewModel.Type.SEARCH_RESULT));
                    }
                } else {
                    DuelOpponentViewModel model = new DuelOpponentViewModel(DuelOpponentViewModel.Type.SEARCH_NO_RESULT);
                    model.setSubtitle(results.q);
                    searchResults.add(model);
                }

                if (results.results.links != null) {
                    JBLog.debug(TAG, "Got results with next link: " + results.results.links.next);
                    nextLink = results.results.links.next;
                } else {
                    JBLog.debug(TAG, "Got results without next link");
                    nextLink = null;
                }

                adapter.notifyDataSetChanged();
                layoutManager.getSpanSizeLookup().invalidateSpanIndexCache();
                // Marks loading as finished so the scroll listener can trigger the next page.
                scrollListener.finishLoading();
            }
        }

    }

    /**
     * Opens the system picker over email addresses; onActivityResult receives the choice.
     */
    private class OnInviteEmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            startActivityForResult(contactPicker, PICK_CONTACT_REQUEST);
            SystemEvent.duelInviteClicked();
        }

    }

    /**
     * Selects the opponent held in its model when its cell is tapped.
     */
    private class OpponentOnClickListener implements View.OnClickListener {

        private final DuelOpponentViewModel model;

        private OpponentOnClickListener(final DuelOpponentViewModel model) {
            this.model = model;
        }

        @Override
        public void onClick(View v) {
            // After the first tap, later taps are ignored until resume or reattach. The opponent
            // is stored in the shared setup, and the cell image is recoloured and the overlay view
            // shown only when a bitmap is loaded. After 400 ms the fragment backs out through the
            // activity.
            if (!opponentSelected) {
                opponentSelected = true;
                setup.opponent = model.toDuelOpponent();
                ImageView imageView = ButterKnife.findById(v, R.id.Gg);
                Bitmap bitmap = model.getBitmap();
                if (bitmap != null) {
                    Bitmap selectedImage = new DuelColorTransformation(getResources(), true, false).transform(bitmap);
                    imageView.setImageBitmap(selectedImage);
                    ButterKnife.findById(v, R.id.Gf).setVisibility(View.VISIBLE);
                }

                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }, 400);
            }
        }

    }

    private class SearchEndlessScrollListener extends EndlessScrollListener {

        private SearchEndlessScrollListener() {
            // Uses grid-aware detection of the first visible item.
            setFirstVisibleItemBehavior(new GridLayoutBehavior());
        }

        @Override
        public void loadMore() {
            // A LOADING row is appended as a placeholder at the end; LoadMoreSearchResults removes
            // the last entry, which is this row.
            if (nextLink != null && searchExpanded && !loadingMore) {
                searchResults.add(new DuelOpponentViewModel(DuelOpponentViewModel.Type.LOADING));
                adapter.notifyItemInserted(searchResults.size() - 1);
                loadingMore = true;
                if (getActivity() != null) {
                    FriendsRequest.SearchTeamMates r = new FriendsRequest.SearchTeamMates(getActivity());
                    r.setListener(new LoadMoreSearchResults(getActivity()));
                    r.setUrl(nextLink);
                    r.enqueue();
                    getActivity().setProgressBarIndeterminate(true);
                }
            }
        }

    }

    private class LoadMoreSearchResults extends TaskHandler<Search> {

        /**
         * Captured when the handler is built, which happens as the page request is made.
         */
        private final int generation = searchGeneration;

        public LoadMoreSearchResults(final Context context) {
            super(context);
        }

        @Override
        public void handleResult(Search results, ArmstrongTask<Search> task) {
            // A newer search has cleared and refilled the list since this request, so the result
            // is dropped; that search's handler resets loadingMore.
            if (generation != searchGeneration) {
                return;
            }
            // The placeholder is removed first so the new users follow the existing results.
            int pos = searchResults.size() - 1;
            searchResults.remove(pos);
            adapter.notifyItemRemoved(pos);

            if (results != null) {
                if (results.results.items.length > 0) {
                    for (final User user : results.results.items) {
                        searchResults.add(createUserModel(user, DuelOpponentViewModel.Type.SEARCH_RESULT));
                    }
                }

                if (results.results.links != null) {
                    nextLink = results.results.links.next;
                } else {
                    nextLink = null;
                }
                adapter.notifyDataSetChanged();
            } else {
                // On a null result the placeholder is still removed and nextLink is kept, so
                // scrolling again retries the same page.
                Log.e(TAG, "No response trying to load more opponents.");
            }
            loadingMore = false;
            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminate(false);
            }
            scrollListener.finishLoading();
        }

    }

    /**
     * On success, logs the invite event and shows a dialog whose negative button opens the picker
     * again for another invite. A null or false result shows an error message instead.
     */
    private class EmailInviteTaskHandler extends TaskHandler<Boolean> {

        String email;
        public EmailInviteTaskHandler(final Context context, String mail) {
            super(context);
            email = mail;
        }

        @Override
        public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getUpActivity());
            if (result != null && result) {
                SystemEvent.duelEmailContactInvited(email);

                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getUpActivity());
                dialogBuilder.setTitle(R.string.yq);
                dialogBuilder.setMessage(getString(R.string.yp, email));
                dialogBuilder.setIcon(R.drawable.ib);
                dialogBuilder.setPositiveButton(R.string.aY, null);
                dialogBuilder.setNegativeButton(R.string.yo, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                        startActivityForResult(contactPicker, PICK_CONTACT_REQUEST);
                        SystemEvent.duelInviteClicked();
                    }
                });
                dialogBuilder.create().show();
            } else {

                builder.setMessage(R.string.zP)
                        .setCancelable(true)
                        .setPositiveButton(R.string.aY, null);
                builder.show();
            }
        }

    }
}
