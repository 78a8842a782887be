/*
 * Builds the top-level settings screen: it inflates its layout, gives every entry one shared click
 * listener, and sends each tap to a SubSettingsFragmentActivity screen or to the clear-data
 * dialog. Which band-related entries appear depends on the current band from BandManager and, for
 * help, a WhatsNew feature flag; this is decided in the constructor and again on each refresh.
 * refresh registers a band listener that starts a sync when a band may have connected, and
 * onReload removes it, so the two are meant to be called in pairs. Clearing data asks for
 * confirmation, shows progress on the UI thread, logs out on a background thread and then hides
 * the progress if the app is still in the foreground.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class MainSettingsView extends AbstractSettingsView {
    private static final String TAG = "MainSettingsView";
    /**
     * Kept as passed in because showProgress and hideProgress cast it to Activity, so this view
     * must be built with an Activity context or those casts throw ClassCastException.
     */
    private Context context;
    private View settingsCenterView;
    private View lookAndFeelView;
    private View notificationView;
    private View aboutView;
    private View helpView;
    /**
     * Set once at construction; refresh passes BandManager's current band straight to
     * updateBandViews and does not update this field.
     */
    JBand band;
    private View appSettingsView;
    private View clearDataView;
    private View debugView;
    private View bandSettingsView;
    private View bandStatusView;

    /**
     * Shared by showProgress and hideProgress, which both read and replace it only inside
     * runOnUiThread, so all access happens on the UI thread.
     */
    private ProgressView progressView;

    public MainSettingsView(Context ctx) {
        super(ctx);
        this.context = ctx;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout must be inflated into this view before the findViewById calls below, or they
        // return null and the setOnClickListener calls throw.
        WidgetUtil.inflateWithFont(ctx, R.layout.gR, this);
        WidgetUtil.applyCustomFont(this);
        settingsCenterView = findViewById(R.id.aco);
        settingsCenterView.setOnClickListener(clickListener);
        lookAndFeelView = findViewById(R.id.Lf);
        lookAndFeelView.setOnClickListener(clickListener);
        notificationView = findViewById(R.id.Cu);
        notificationView.setOnClickListener(clickListener);
        appSettingsView = findViewById(R.id.bY);
        appSettingsView.setOnClickListener(clickListener);
        aboutView = findViewById(R.id.aa);
        aboutView.setOnClickListener(clickListener);
        bandSettingsView = findViewById(R.id.nf);
        bandSettingsView.setOnClickListener(clickListener);
        helpView = findViewById(R.id.PA);
        helpView.setOnClickListener(clickListener);
        bandStatusView = findViewById(R.id.jK);
        bandStatusView.setOnClickListener(clickListener);

        // updateBandViews touches bandStatusView, bandSettingsView and helpView, so it has to run
        // after all three lookups above.
        band = BandManager.getInstance().getCurrentBand();
        updateBandViews(band);
        clearDataView = findViewById(R.id.yo);
        clearDataView.setOnClickListener(clickListener);
        debugView = findViewById(R.id.hd);
        // The debug settings entry is always hidden and not clickable
        debugView.setVisibility(GONE);
        debugView.setOnClickListener(null);
    }

    /**
     * Picks one of two states. The status entry is shown and band settings and help are hidden
     * when there is no band but the bandless collector reports its co-processor on, or when the
     * band is of type Android_wear. Otherwise band settings are shown, and help appears only if
     * WhatsNew exists and enables "up_help_support". Example: no band and co-processor off gives
     * the else branch, with help hidden if getWhatsNew returns null.
     */
    private void updateBandViews(JBand band) {
        if ((band == null && BandlessStepCollector.getInstance().isCoProcessorOn()) ||
                (band != null && band.getBandType() == BandManager.BandType.Android_wear)) {
            ((TextView)bandStatusView.findViewById(R.id.Ud)).setText(R.string.Wj);
            bandStatusView.setVisibility(VISIBLE);
            bandSettingsView.setVisibility(GONE);
            helpView.setVisibility(GONE);
        } else {
            bandStatusView.setVisibility(GONE);
            bandSettingsView.setVisibility(VISIBLE);
            final WhatsNew whatsNew = WhatsNew.getWhatsNew();
            if (whatsNew != null && whatsNew.getFeatures().isEnabled("up_help_support")) {
                helpView.setVisibility(VISIBLE);
            } else {
                helpView.setVisibility(GONE);
            }
        }
    }

    /**
     * Any progress view already showing is dismissed before a new one is shown, so repeated
     * confirmations leave only one on screen.
     */
    private void showProgress() {

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.dismiss();
                    progressView = null;
                }
                progressView = ProgressView.show((Activity) context, "", "");
            }

        });

    }

    private void hideProgress() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressView != null) {
                    progressView.dismiss();
                    progressView = null;
                }
            }
        });
    }

    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    public int getItemCount(User user) {
        return 0;
    }

    /**
     * Added in refresh and removed in onReload; only MAYBE_CONNECTED leads to a sync, and every
     * other event is ignored.
     */
    private BandManager.OnBandEventListener bandEventListener = new BandManager.OnBandEventListener() {
        @Override
        public void onBandEvent(BandManager.BandEvent ev, JBand band) {
            if (ev == BandManager.BandEvent.MAYBE_CONNECTED) {
                BandSyncActivity.launchSync(context, true);
            }
        }
    };

    /**
     * One listener serves every entry and dispatches by the clicked view's id; the help and status
     * entries pass TAG so the opened screen receives the caller's tag.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.aco:
                    SubSettingsFragmentActivity.showUsersSettings(getContext());
                    break;
                case R.id.Lf:
                    SubSettingsFragmentActivity.showPrivacySettings(getContext());
                    break;
                case R.id.Cu:
                    JBLog.debug(TAG, "XYZ:Notification Layout Clicked");
                    SubSettingsFragmentActivity.showNotificationsSettings(getContext());
                    break;
                case R.id.bY:
                    JBLog.debug(TAG, "Application Settings Layout Clicked");
                    SubSettingsFragmentActivity.showApplicationSettings(getContext());
                    break;
                case R.id.aa:
                    SubSettingsFragmentActivity.showAboutHelp(getContext());
                    break;
                case R.id.nf:
                    SubSettingsFragmentActivity.showGettingStarted(getContext());
                    break;
                case R.id.PA:
                    SubSettingsFragmentActivity.showHelpSupport(getContext(), TAG);
                    break;
                case R.id.jK:
                    SubSettingsFragmentActivity.showFaq(getContext(), TAG);
                    break;
                case R.id.yo:
                    showClearDataDialog(getContext());
                    break;
                case R.id.hd:
                    JBLog.debug("DebugSettingsView", "Debug Settings Layout Clicked");
                    throw new RuntimeException("Debug settings shouldn't be accessible on external release!");
                default:
                    break;
            }
        }
    };

    /**
     * Only the positive button does any work; the negative button just cancels the dialog.
     */
    private void showClearDataDialog(final Context ctx) {

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setTitle(ctx.getString(R.string.lq))
                .setMessage(ctx.getString(R.string.lr))
                .setPositiveButton(ctx.getString(R.string.aY),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Progress is shown before the logout thread starts, so it is on
                                // screen while the logout runs.
                                showProgress();

                                // The logout runs off the UI thread; hideProgress posts its work
                                // back to the UI thread. When the app is not in the foreground,
                                // hideProgress is not called and the progress view is left as it
                                // is.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.logout(getContext(), 8);
                                        if (ArmstrongApplication.getInstance().isForeground()) {
                                            hideProgress();
                                        }
                                    }
                                }).start();
                            }
                        }
                ).setNegativeButton(ctx.getString(R.string.ba),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void refresh() {
        // The listener is registered before the views are updated, so a band event that arrives
        // while refreshing still reaches bandEventListener.
        BandManager.getInstance().addBandListener(bandEventListener);
        updateBandViews(BandManager.getInstance().getCurrentBand());
    }

    @Override
    public void onReload() {
        // Undoes the registration made in refresh; without it the listener could keep launching
        // syncs after this view is reloaded.
        BandManager.getInstance().removeBandListener(bandEventListener);
    }
}
