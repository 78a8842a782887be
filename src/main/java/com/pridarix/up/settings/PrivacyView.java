/*
 * Settings page where the user toggles five data-sharing switches, push notifications, and per-app
 * sharing for third-party apps, and then saves the changes. Building the view wires every switch
 * to one listener, which recomputes a dirty bitmask on the owning SubSettingsFragment. It also
 * starts an asynchronous load whose handler fills galleries and adds one switch row per installed
 * app. refresh copies the current user's settings into the switches; getItemCount later compares
 * them again and writes any changes into the given user, push registration and the app table.
 * Long-pressing an app row offers to delete that app from the server and from the local table.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.AppPortalRequest;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.AppList;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

public class PrivacyView extends AbstractSettingsView {

    static final String TAG = PrivacyView.class.getName();
    /**
     * Every app from the last non-empty load, installed or not; only installed ones get a row, and
     * the dirty check and the save compare rows against these objects. It is replaced by the list
     * saveThirdPartyApps returns after each save or delete.
     */
    ArrayList<AppGallery> galleries = new ArrayList<AppGallery>();
    /**
     * Attached to each app row; returning true consumes the long press so no click follows it.
     */
    private View.OnLongClickListener longClickListener= new View.OnLongClickListener() {

        public boolean onLongClick(View longClickedView) {
            JBLog.debug(TAG, "onLongButtonPress");
            showDeleteConfirmation(longClickedView);
            return true;
        }
    };

    /**
     * Shared by all six fixed switches and every app row switch. It rebuilds the whole mask on
     * each change rather than toggling bits, so turning a switch back to its saved state clears
     * its bit. Share settings set 1, push sets 0x80 and apps set 0x100; for example, a changed
     * mood switch plus a changed app row gives 0x101.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            JBLog.debug(TAG, "onCheckedChanged() = " + isChecked);
            int dirtyFlags = 0;
            if (isShareSettingsDirty()) {
                dirtyFlags = 1;
            }
            if (isPushSettingDirty()) {
                dirtyFlags |= 0x80;
            }
            if (isThirdPartyAppsDirty()) {
                JBLog.debug(TAG, "isThirdPartyAppsDirty");
                dirtyFlags |= 0x100;
            }
            settingsFragment.setDirty(dirtyFlags);
        }
    };
    private SubSettingsFragment settingsFragment;
    private SwitchCompat moveSwitch;
    private SwitchCompat eatSwitch;
    private SwitchCompat sleepSwitch;
    private SwitchCompat moodSwitch;
    private SwitchCompat bodySwitch;
    private SwitchCompat pushSwitch;
    private AppsDBRequestHandler appsHandler;

    /**
     * Each fixed switch is created in code, appended to its row from the inflated layout, and
     * given the listener at once, so any later setChecked, including those in refresh, recomputes
     * the dirty mask.
     */
    protected PrivacyView(SubSettingsFragment fragment) {
        super(fragment.getActivity());
        settingsFragment = fragment;
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        WidgetUtil.inflateWithFont(getContext(), R.layout.gT, this);

        RelativeLayout moveRow = (RelativeLayout) findViewById(R.id.Qg);
        moveSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iV);
        moveRow.addView(moveSwitch);
        moveSwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout eatRow = (RelativeLayout) findViewById(R.id.PO);
        eatSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iU);
        eatRow.addView(eatSwitch);
        eatSwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout sleepRow = (RelativeLayout) findViewById(R.id.PZ);
        sleepSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iS);
        sleepRow.addView(sleepSwitch);
        sleepSwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout moodRow = (RelativeLayout) findViewById(R.id.PT);
        moodSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iX);
        moodRow.addView(moodSwitch);
        moodSwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout bodyRow = (RelativeLayout) findViewById(R.id.Qe);
        bodySwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        bodyRow.addView(bodySwitch);
        bodySwitch.setOnCheckedChangeListener(checkedChangeListener);
        RelativeLayout pushRow = (RelativeLayout) findViewById(R.id.PX);
        pushSwitch = MaterialUIUtils.createSwitchCompat(getContext(), R.style.iR);
        pushRow.addView(pushSwitch);
        pushSwitch.setOnCheckedChangeListener(checkedChangeListener);
        // The handler must exist before loadApps enqueues the request that reports to it.
        appsHandler = new AppsDBRequestHandler(fragment.getActivity());

        // Asynchronous. App rows appear later in handleAppList. Until then galleries is empty, so
        // isThirdPartyAppsDirty returns false.
        loadApps();

    }

    @Override
    public void onHide() {
        super.onHide();

        // The heart-rate row shows only when the application holds Boolean true under this key; a
        // missing value or false hides it.
        RelativeLayout heartRateRow = (RelativeLayout) findViewById(R.id.KW);
        Boolean isSupportHeartRate = (Boolean) ArmstrongApplication.getInstance().takeValue("is_heartrates_supported");
        if (isSupportHeartRate != null && isSupportHeartRate) {
            heartRateRow.setVisibility(View.VISIBLE);
        } else {
            heartRateRow.setVisibility(View.GONE);
        }
    }

    private void loadApps() {
        new AppPortalRequest.AppsDBRequest(settingsFragment.getActivity(), appsHandler).enqueue();
    }

    /**
     * Confirming acts only when the pressed row carries an xid tag and a network is available;
     * otherwise the dialog just closes with nothing changed. On success the server delete is
     * queued and the row removed. saveThirdPartyApps then rewrites the local table from the
     * remaining rows, which drops the deleted app because it was installed and no longer has a
     * row.
     */
    private void showDeleteConfirmation(final View theView) {
        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(settingsFragment.getActivity());
        alertDialog.setTitle(settingsFragment.getString(R.string.aq));
        alertDialog.setMessage(settingsFragment.getString(R.string.ap));
        alertDialog.setPositiveButton(settingsFragment.getString(R.string.aZ), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JBLog.debug(TAG, "dismiss dialog");
                dialog.dismiss();
                String xid = (String) theView.getTag(R.id.bL);
                if (xid != null && isNetworkAvailable()) {
                    new AppPortalRequest.AppsDeleteRequest(settingsFragment.getActivity(), xid, null).enqueue();
                    ViewGroup group = (ViewGroup) findViewById(R.id.KT);
                    group.removeView(theView);
                    galleries = saveThirdPartyApps();
                    // galleries still counts apps that were never installed, so the recycle-bin
                    // view hides only when no app at all is left.
                    if (galleries.size() == 0) {
                        View recycleBin = findViewById(R.id.Rv);
                        recycleBin.setVisibility(View.GONE);
                    }
                }
            }
        });

        alertDialog.setNegativeButton(settingsFragment.getString(R.string.bb), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JBLog.debug(TAG, "Stay Here");
            }
        });

        alertDialog.show();
    }

    /**
     * For each loaded app, scans the rows for the one whose bL tag equals its xid and reports
     * dirty as soon as that row's switch differs from the app's sharing flag. Apps without a row
     * never match. Because saveThirdPartyApps writes the switch states into these same objects,
     * the check turns false right after a save.
     */
    protected boolean isThirdPartyAppsDirty() {
        ViewGroup group = (ViewGroup) findViewById(R.id.KT);
        int size = group.getChildCount();
        for (AppGallery current : galleries) {
            {
                for (int i = size - 1; i >= 0; i--) {
                    View v = group.getChildAt(i);
                    String tag = (String) v.getTag(R.id.bL);
                    if (tag != null && tag.equals(current.xid)) {
                        RelativeLayout switcLayout = (RelativeLayout) v.findViewById(R.id.Rx);
                        // The row's switch is the first child of its switch container, which is
                        // where handleAppList adds it.
                        SwitchCompat createdSwitch = (SwitchCompat) switcLayout.getChildAt(0);
                        if (createdSwitch.isChecked() != current.sharing)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares against User.getCurrent(), not against the user passed to getItemCount.
     */
    protected boolean isShareSettingsDirty() {
        User currentUser = User.getCurrent();
        return currentUser.share_move() != moveSwitch.isChecked() ||
                currentUser.share_eat() != eatSwitch.isChecked() ||
                currentUser.share_sleep() != sleepSwitch.isChecked() ||
                currentUser.share_mood() != moodSwitch.isChecked() ||
                currentUser.share_body() != bodySwitch.isChecked();
    }

    protected boolean isPushSettingDirty() {
        User currentUser = User.getCurrent();
        return currentUser.allow_push_notification() != pushSwitch.isChecked();
    }

    /**
     * Applies whatever is dirty, checking each part on its own. Share switches are copied into the
     * given user and bit 1 of its sync_state is set. A push change is stored and registration is
     * brought in line with it. Enabling registers if not yet registered on the server and records
     * an enabled event; disabling unregisters and records a disabled event on a new thread.
     * Changed apps are saved only when a network is available; offline, the app switch states stay
     * only in the views.
     */
    @Override
    public int getItemCount(User user) {
        if (isShareSettingsDirty()) {
            user.sync_state |= 1;
            user.share_move = moveSwitch.isChecked();
            user.share_eat = eatSwitch.isChecked();
            user.share_sleep = sleepSwitch.isChecked();
            user.share_mood = moodSwitch.isChecked();
            user.share_body = bodySwitch.isChecked();
        }
        if (isPushSettingDirty()) {
            user.allow_push_notification = pushSwitch.isChecked();
            if (user.allow_push_notification()) {
                if (!GCMRegistrar.isRegisteredOnServer(getContext())) {
                    JBLog.debug(TAG, "onSave() register push");
                    GCMClient.getInstance().register();
                    SystemEvent.getPushNotificationsEvent("android.pushnotification.settings_enabled").save();
                }
            } else {
                if (GCMRegistrar.isRegisteredOnServer(getContext())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JBLog.debug(TAG, "onSave() unregister push");
                            GCMClient.getInstance().unregister();
                            SystemEvent.getPushNotificationsEvent("android.pushnotification.settings_disabled").save();
                        }
                    }).start();
                }
            }
        }

        if (isThirdPartyAppsDirty()) {
            if (isNetworkAvailable()) {
                JBLog.debug(TAG, "isThirdPartyAppsDirty()");
                // Every app is saved locally, but only installed ones, the ones with rows, go to
                // the server update request, and none is sent when no installed app remains.
                galleries = saveThirdPartyApps();
                ArrayList<AppGallery> rows = new ArrayList<AppGallery>();
                for (AppGallery current : galleries) {
                    if (current.installed)
                        rows.add(current);
                }
                AppGallery[] itemList = new AppGallery[rows.size()];
                itemList = rows.toArray(itemList);
                if (itemList.length > 0)
                    new AppPortalRequest.AppsUpdateRequest(settingsFragment.getActivity(), rows, null).enqueue();
            }
        }

        return 0;
    }

    /**
     * Copies each row's switch state into the AppGallery held in the bI tag, mutating the same
     * objects that are in galleries. The result is in view order, followed by the loaded apps that
     * were not installed and so have no row. It then replaces all of the
     * current user's stored apps in one transaction.
     */
    private ArrayList<AppGallery> saveThirdPartyApps() {
        ArrayList<AppGallery> selectedGalleries = new ArrayList<AppGallery>();
        ViewGroup group = (ViewGroup) findViewById(R.id.KT);
        int size = group.getChildCount();

        for (int i = 0; i < size; i++) {
            View v = group.getChildAt(i);

            AppGallery gallery = (AppGallery) v.getTag(R.id.bI);
            if (gallery != null) {
                RelativeLayout switcLayout = (RelativeLayout) v.findViewById(R.id.Rx);
                SwitchCompat createdSwitch = (SwitchCompat) switcLayout.getChildAt(0);

                gallery.sharing = createdSwitch.isChecked();

                selectedGalleries.add(gallery);
            }
        }
        // Apps that were not installed have no row, so they are carried over unchanged to keep
        // them in the table.
        for (AppGallery current : galleries) {
            if (!current.installed)
                selectedGalleries.add(current);
        }

        AppGallery[] itemList = new AppGallery[selectedGalleries.size()];
        itemList = selectedGalleries.toArray(itemList);
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String userXid = User.getCurrent().xid;
        String[] xids = new String[]{userXid};
        db.beginTransaction();
        try {
            // If anything in this block throws, setTransactionSuccessful is skipped and
            // endTransaction rolls the transaction back. The error is only logged, and the caller
            // still gets the in-memory list.
            AppGallery.builder.delete(db, "user_xid = ?", xids);

            for (AppGallery obj : itemList) {
                // Each saved row is stamped with the current user's xid, so the next delete by
                // user_xid finds it.
                obj.user_xid = userXid;
                obj.save();
            }

            db.setTransactionSuccessful();
        } catch (final Throwable e) {

            JBLog.error(TAG, "AppPortalRequest >>> SQLException: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
        return selectedGalleries;
    }

    /**
     * True when an active network exists and is connected or connecting; it gates the delete and
     * update requests in this view.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) settingsFragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public String getHelpId() {
        return "settings.privacy";
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.nw);
    }

    /**
     * Resets the switches to the current user's stored values, then brings push registration in
     * line with the stored setting, unregistering on a separate thread. Unlike getItemCount, it
     * records no system event.
     */
    @Override
    public void refresh() {
        JBLog.debug(TAG, "onUpdate()");
        User currentUser = User.getCurrent();
        moveSwitch.setChecked(currentUser.share_move());
        eatSwitch.setChecked(currentUser.share_eat());
        sleepSwitch.setChecked(currentUser.share_sleep());
        moodSwitch.setChecked(currentUser.share_mood());
        bodySwitch.setChecked(currentUser.share_body());
        pushSwitch.setChecked(currentUser.allow_push_notification());

        if (currentUser.allow_push_notification()) {
            if (!GCMRegistrar.isRegisteredOnServer(getContext())) {
                JBLog.debug(TAG, "onUpdate() register push");
                GCMClient.getInstance().register();
            }
        } else {
            if (GCMRegistrar.isRegisteredOnServer(getContext())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JBLog.debug(TAG, "onUpdate() unregister push");
                        GCMClient.getInstance().unregister();
                    }
                }).start();
            }
        }
    }

    /**
     * Receives the asynchronous app list and builds the app rows on this view.
     */
    private class AppsDBRequestHandler extends TaskHandler {

        public AppsDBRequestHandler(Context context) {
            super(context);
        }

        @Override
        public void handleResult(Object object, ArmstrongTask task) {
            AppList appList = (AppList) object;
            handleAppList(appList, task);
        }

        public void handleAppList(AppList data, ArmstrongTask<AppList> task) {
            // A null result or an empty list leaves galleries and the rows as they are, and the
            // recycle-bin view is not shown here.
            if (data != null) {
                int count = data.apps.items.size();
                JBLog.debug(TAG, "GOT message " + count);
                if (count != 0) {
                    galleries.clear();
                    galleries.addAll(data.apps.items);
                    JBLog.debug(TAG, "Installed APPS " + galleries.size());
                    View recycleBin = findViewById(R.id.Rv);
                    recycleBin.setVisibility(View.VISIBLE);

                    ViewGroup group = (ViewGroup) findViewById(R.id.KT);

                    // Only installed apps get a row. Each row carries its AppGallery under bI for
                    // saving, and its xid under bL on both the row and the switch for the dirty
                    // check and delete; the switch also gets bw set to true.
                    for (AppGallery gallery : galleries) {
                        if (gallery.installed) {
                            View viewToAdd = WidgetUtil.inflateWithFont(settingsFragment.getActivity(), R.layout.gU, null);
                            TextView text = (TextView) viewToAdd.findViewById(R.id.Ry);
                            text.setText(gallery.name);

                            RelativeLayout switcLayout = (RelativeLayout) viewToAdd.findViewById(R.id.Rx);
                            SwitchCompat createdSwitch = MaterialUIUtils.createSwitchCompat(PrivacyView.this.getContext(), R.style.iR);
                            switcLayout.addView(createdSwitch);
                            // The state is set before the listener is attached, so filling the
                            // rows does not trigger a dirty recompute.
                            if (gallery.sharing)
                                createdSwitch.setChecked(true);
                            else
                                createdSwitch.setChecked(false);
                            createdSwitch.setOnCheckedChangeListener(checkedChangeListener);
                            createdSwitch.setTag(R.id.bw, true);
                            createdSwitch.setTag(R.id.bL, new String(gallery.xid));
                            viewToAdd.setOnLongClickListener(longClickListener);
                            viewToAdd.setTag(R.id.bL, new String(gallery.xid));
                            viewToAdd.setTag(R.id.bI, gallery);

                            group.addView(viewToAdd);
                        }
                    }
                }
            }

        }
    }
}
