/*
 * Drives the settings screen for the paired band: it shows battery, model, firmware version and
 * any firmware-update progress, and it offers find, help, reset and unpair actions. onCreateView
 * binds the views once, and onResume registers this fragment with BandManager and calls
 * refreshBandView. refreshBandView redraws the static parts and sets idleState, then refreshUi
 * posts updateUiRunnable, which draws the update area only while idleState is true. Band events
 * arriving through onBandEvent trigger the same refresh path. Reset and unpair register a separate
 * ResetCompleteListener, show a ProgressView and finish the activity once the band is gone or
 * reset.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.FirmwareUpdater;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.FirmwareDescriptor;
import com.pridarix.up.datamodel.ImageResource;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.help.TroubleshootingActivity;
import com.pridarix.up.help.WirelessReconnectActivity;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.oobe.WhatsNewOverlayActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;
import com.pridarix.up.utils.RemoteResourceLoader;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Registers itself as a band listener only between onResume and onPause, so band events reach it
 * only while the screen is in the foreground.
 */
public class BandManagementFragment extends UpFragment implements View.OnClickListener, BandManager.OnBandEventListener {
    private static final String logTag = "com.pridarix.up.settings.BandManagementFragment";
    private TextView nameText;
    private TextView detailText;
    private TextView versionText;
    private ImageView bandIcon;
    private View rootView = null;
    private ImageView statusImage;
    private TextView statusText;
    private TextView stateText;
    private TextView messageText;
    private TextView notesLinkText;
    private ProgressBar otaProgressBar;
    private Animation spinAnimation;
    private TextView batteryText;
    private TextView batteryStatusText;
    /**
     * Unlike the other views this field has package access; refreshBandView and hideBatteryViews
     * both change its visibility.
     */
    ProgressBar batteryProgressBar;
    private ImageView heroImage;
    /**
     * Kept separate from this fragment's own listener so reset results can be registered and
     * removed on their own schedule, in reconnectBand and onResetResult.
     */
    private ResetCompleteListener resetListener = new ResetCompleteListener();
    /**
     * Holds the current ProgressView, or null when none is shown; showProgress and hideProgress
     * keep at most one open.
     */
    private ProgressView progressDialog;
    /**
     * Set by refreshBandView on each redraw. When it is false, updateUiRunnable hides the whole
     * update area; when it is true, the area shows the band's OTA state.
     */
    private boolean idleState = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The band can be null here, so each use below is guarded; refreshBandView closes the
        // screen later if it is still null.
        JBand band = BandManager.getInstance().getCurrentBand();

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fO, null);

        nameText = (TextView) rootView.findViewById(R.id.Dy);
        batteryText = (TextView) rootView.findViewById(R.id.aar);
        batteryStatusText = (TextView) rootView.findViewById(R.id.aae);
        detailText = (TextView) rootView.findViewById(R.id.Xt);
        versionText = (TextView) rootView.findViewById(R.id.Xu);
        if (band != null) {
            nameText.setText(band.getName());
        }
        bandIcon = (ImageView) rootView.findViewById(R.id.vu);

        statusImage = (ImageView) rootView.findViewById(R.id.vs);
        statusText = (TextView) rootView.findViewById(R.id.aak);
        stateText = (TextView) rootView.findViewById(R.id.aam);
        messageText = (TextView) rootView.findViewById(R.id.aan);

        notesLinkText = (TextView) rootView.findViewById(R.id.aal);

        otaProgressBar = (ProgressBar) rootView.findViewById(R.id.NE);

        spinAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.H);

        // Both values stay null without a band, and detailText then shows nothing.
        String modelName = band != null ? band.getModelName() : null;
        String hardwareRevision = band != null ? band.getHardwareRevision() : null;

        TextView findBandView = (TextView) rootView.findViewById(R.id.XY);
        // Without Google services the find-band row is hidden but keeps its click listener.
        if(!ArmstrongApplication.getInstance().hasGoogleServices()){
            findBandView.setVisibility(View.GONE);
        }
        if (band != null) {
            // Pele bands reuse the same rows with their own labels for find, unpair and reset.
            if (band.getBandType() == BandManager.BandType.Pele) {
                findBandView.setText(R.string.CA);
                ((TextView) rootView.findViewById(R.id.Zx)).setText(R.string.SE);
                ((TextView) rootView.findViewById(R.id.XT)).setText(R.string.Cj);
            } else {
                if (hardwareRevision != null) {
                    // For other types the revision is appended after a bar, e.g. model M and
                    // revision 2 give "M | 2".
                    modelName += " | " + hardwareRevision;
                }
            }
        }

        detailText.setText(modelName);

        //set the listeners on the list item rows
        rootView.findViewById(R.id.XY).setOnClickListener(this);

        rootView.findViewById(R.id.Xz).setOnClickListener(this);
        rootView.findViewById(R.id.Yk).setOnClickListener(this);
        rootView.findViewById(R.id.ZZ).setOnClickListener(this);
        rootView.findViewById(R.id.XT).setOnClickListener(this);
        rootView.findViewById(R.id.Zx).setOnClickListener(this);
        // Clicks on the status image only act during the OTA stage states; see the R.id.vs case in
        // onClick. The action image R.id.vr gets its listener in refreshBandView.
        rootView.findViewById(R.id.vs).setOnClickListener(this);

        batteryProgressBar = (ProgressBar) rootView.findViewById(R.id.cT);

        heroImage = (ImageView) rootView.findViewById(R.id.vm);

        WhatsNew wn = WhatsNew.getWhatsNew();

        // The help row is hidden only when a WhatsNew record exists and has the "up_help_support"
        // feature disabled; if there is no record, the row stays.
        if(wn!=null && !wn.getFeatures().isEnabled("up_help_support"))
            rootView.findViewById(R.id.Yk).setVisibility(View.GONE);


        return rootView;
    }

    /**
     * Formats string CL with the latest firmware version that FirmwareUpdater reports for this
     * band; it is used in the OTA_UPGRADE_START and OTA_STAGE_COMPLETED states.
     */
    private String getUpdateStatusText(JBand band) {
        String  latestFirmwareVersion = FirmwareUpdater.getInstance().getLatestFirmwareVersion(band);

        String statusText =  getString(R.string.CL, latestFirmwareVersion);

        return statusText;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must come before refreshBandView so that no band event is missed between drawing and
        // listening; onPause removes it.
        BandManager.getInstance().addBandListener(this);
        refreshBandView();

        JBand band = BandManager.getInstance().getCurrentBand();
        // refreshUi runs inside refreshBandView, and runOnUiThread runs at once on the UI thread,
        // so the success state has already been drawn when it is cleared here. Later resumes then
        // show the default state.
        if (band != null && band.getOtaEvent() == BandManager.BandEvent.OTA_UPGRADE_SUCCEEDED) {
            band.clearPendingEvent();
        }

        // here we send a page view event to user research service
        SystemEvent.getPageViewEvent("band_management").save();
    }

    /**
     * Redraws everything that depends on the current band and decides idleState. It ends by
     * calling refreshUi, so the update area always reflects the idleState set here.
     */
    private void refreshBandView() {
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band == null) {
            // No band left (e.g. after a reset or unpair), so close this screen
            hideProgress();
            // Finishing the activity here closes the screen once the band is gone.
            getActivity().finish();

            return;
        } else {
            if (band.getBandType() != BandManager.BandType.Pele) {
                int batteryPercent = band.getBattery();
                // The number that drives the power text comes from getBandModel. Below zero
                // selects aE, 0 selects aD, 1 selects aB, and anything larger is formatted into
                // aC, e.g. 5 gives aC with 5.
                int batteryStatus = band.getBandModel();
                String powerText;
                if (batteryStatus < 0) {
                    powerText = getString(R.string.aE);
                } else if (batteryStatus == 0) {
                    powerText = getString(R.string.aD);
                } else if (batteryStatus == 1) {
                    powerText = getString(R.string.aB);
                } else {
                    powerText = getString(R.string.aC, batteryStatus);
                }

                Resources resources = getResources();

                // A negative percent means there is no reading, and the else branch hides the
                // whole battery group.
                if (batteryPercent >= 0) {
                    batteryText.setText(getString(R.string.at, batteryPercent));
                    batteryStatusText.setText(powerText);

                    // Above 10% the bar uses the zD drawable; at 10% or below it uses zE.
                    if (batteryPercent > 10) {
                        batteryProgressBar.setProgressDrawable(resources.getDrawable(R.drawable.zD));
                    } else {
                        batteryProgressBar.setProgressDrawable(resources.getDrawable(R.drawable.zE));
                    }

                    if (batteryPercent >= 0) {
                        // Values 0 to 2 are raised to 3 for the bar only, e.g. 1% draws as 3,
                        // while batteryText above already shows the real 1%.
                        if (batteryPercent < 3) {
                            batteryPercent = 3;
                        }

                        batteryProgressBar.setProgress(batteryPercent);
                    }

                    batteryProgressBar.setVisibility(View.VISIBLE);

                    int visibility = band.getBandType() != BandManager.BandType.Pele ? View.VISIBLE : View.INVISIBLE;
                    batteryStatusText.setVisibility(visibility);
                    batteryText.setVisibility(visibility);
                } else {
                    hideBatteryViews();
                    batteryProgressBar.setVisibility(View.INVISIBLE);
                }

                // Only Pottier and Armstrong bands show bandIcon; other non-Pele types hide it.
                if (band.getBandType() == BandManager.BandType.Pottier ||
                    band.getBandType() == BandManager.BandType.Armstrong) {
                    bandIcon.setVisibility(View.VISIBLE);
                } else {
                    bandIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                hideBatteryViews();
                bandIcon.setVisibility(View.INVISIBLE);
            }

            ImageView actionImage = (ImageView) rootView.findViewById(R.id.vr);

            // Set hero image
            if (band.getBandType() == BandManager.BandType.Armstrong) {
                // Armstrong bands never show the update area, because updateUiRunnable hides it
                // whenever idleState is false.
                idleState = false;

                heroImage.setImageResource(getArmstrongImage(band.getProtocolVersion()));

                actionImage.setOnClickListener(this);

                // Set status
                if (band.isBatteryLow()) {
                    // For Armstrong the only status shown is the low-battery warning, with
                    // drawable po and string aG.
                    actionImage.setImageResource(R.drawable.po);
                    actionImage.setVisibility(View.VISIBLE);
                    statusText.setText(getResources().getString(R.string.aG));
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    actionImage.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                }
            } else {
                if (band.getBandType() == BandManager.BandType.Pele) {
                    statusText.setText(getResources().getString(R.string.aJ));
                    heroImage.setImageResource(BandUtils.getPeleHeroImage(band.getProtocolVersion()));
                } else {
                    statusText.setText(getResources().getString(R.string.aG));
                    // Local-type bands load their hero image from a remote URL. Other non-Pele
                    // bands use getBandDrawable keyed by protocol version.
                    if (band.isLocalType()) {
                        final String url = ImageResource.getImageResource().getHero_image();
                        final int nextComponentResource = getHeroImageResource(band);
                        // When no URL is known yet, asset loading is started and the URL is
                        // checked again after 2000 ms. The immediate setImage call below still
                        // runs with the current url and the resource from getHeroImageResource.
                        if (url == null && band != null) {
                            //Data incomplete show populate card until data is loaded up
                            JBLog.debug(logTag, "url and band = null for charge battery view, calling 2 sec delay");
                            RemoteResourceLoader.getInstance().loadAssetConfiguration(band, getActivity(), getUpHandler());
                            getUpHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String url = ImageResource.getImageResource().getHero_image();
                                    if (url != null) {
                                        JBLog.debug(logTag, "charge battery band image url after 2 sec");
                                        ImageRequest.setImage(url, "hero_image", heroImage, nextComponentResource);
                                    }
                                }
                            }, 2000);

                        }
                        ImageRequest.setImage(url, "hero_image", heroImage, nextComponentResource);
                    } else {
                        heroImage.setImageResource(getBandDrawable(band.getProtocolVersion()));
                    }
                }

                if (band.getBandType() == BandManager.BandType.Pottier) {
                    // The Bluetooth checks below can still set idleState back to true for a
                    // Pottier band with Bluetooth on and no fault or low battery.
                    idleState = false;
                }

                actionImage.setOnClickListener(this);

                // Bluetooth off takes priority over faults and low battery: it shows dF with
                // string aH and also greys out reset and unpair.
                if (!BandManager.getInstance().isBluetoothEnabled()) {
                    actionImage.setImageResource(R.drawable.dF);
                    actionImage.setVisibility(View.VISIBLE);
                    statusText.setText(getResources().getString(R.string.aH));
                    statusText.setVisibility(View.VISIBLE);
                    idleState = false;
                    setActionsEnabled(false);
                } else {

                    // A connection timeout or fatal fault shows the Er image with string aI.
                    // Tapping the image for a fatal fault opens reset help; see the R.id.vr case
                    // in onClick.
                    if (band.getSyncEvent() == BandManager.BandEvent.CONNECTION_TIMEOUT ||
                            band.getSyncEvent() == BandManager.BandEvent.FATAL_FAULT) {
                        int drawableId =  R.drawable.Er;
                        actionImage.setImageResource(drawableId);
                        actionImage.setVisibility(View.VISIBLE);
                        statusText.setText(getResources().getString(R.string.aI));
                        statusText.setVisibility(View.VISIBLE);
                        idleState = false;
                    } else if (band.isBatteryLow()) {
                        // A low-battery system event is saved on each redraw that finds the
                        // battery low, but only when getBandLowBatterWarningEvent returns one.
                        SystemEvent lowBatteryEvent = SystemEvent.getBandLowBatterWarningEvent(band);
                        if (lowBatteryEvent != null) {
                            lowBatteryEvent.save();
                        }
                        actionImage.setImageResource(R.drawable.po);
                        actionImage.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        idleState = false;
                    } else {
                        actionImage.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        // This is the only branch that sets idleState to true, and it lets
                        // updateUiRunnable show OTA progress.
                        idleState = true;
                    }
                }
            }

            if (band.getBandType() == BandManager.BandType.Pele) {
                getUpActivity().setActionBarTitle(getString(R.string.av));
            } else {
                getUpActivity().setActionBarTitle(getString(R.string.au));
            }

            // Show firmware version information
            showFirmwareVersion(band);

            // refreshUi may call setActionsEnabled(true), so the check below comes after it to
            // keep actions disabled during a sync.
            refreshUi();

            if (BandManager.getInstance().isSyncRunning()) {
                setActionsEnabled(false);
            }
        }
    }

    /**
     * Starts from the SPITZ_HERO image provider. Thorpe, Sky and Deion bands switch to the
     * THORPE_HERO provider, and every other type keeps the Spitz result.
     */
    private static int getHeroImageResource(JBand band) {
        int resourceId = getSpitzHeroImage(band.getProtocolVersion());
        switch (band.getBandType()) {
            case Thorpe:
            case Sky:
                resourceId = getThorpeHeroImage(band.getProtocolVersion());
                break;
            case Deion:
                resourceId = getThorpeHeroImage(band.getProtocolVersion());
                break;
        }
        return resourceId;
    }

    @Override
    public void onClick(View v) {
        // Only the R.id.vr branch sets and starts this intent; the other rows open their own
        // screens or dialogs.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.Xz:
                SubSettingsFragmentActivity.showAboutHelp(getActivity());
                break;

            case R.id.Yk:
                SubSettingsFragmentActivity.showHelpSupport(getActivity(), logTag);
                break;

            case R.id.XY:
                SubSettingsFragmentActivity.showFindBand(getActivity());
                break;

            case R.id.XT:
                showResetDialog();
                break;

            case R.id.Zx:
                showUnpairDialog();
                break;

            case R.id.vs:
                // Tapping the status image acts only after an OTA stage has completed or failed.
                // It then offers a dialog whose positive button cancels the pending update.
                BandManager.BandEvent bandEvent = BandManager.getInstance().getCurrentBand().getOtaEvent();
                switch (bandEvent) {
                    case OTA_STAGE_COMPLETED:
                    case OTA_STAGE_FAILED: {
                        showResetConfirmDialog();
                        break;
                    }
                }
                break;

            // Decides where the status action image leads. A band that is not ready is routed to
            // reconnect or troubleshooting. A ready band, or no band at all, reaches the code
            // after the if block.
            case R.id.vr: {
                JBand band = BandManager.getInstance().getCurrentBand();
                if (band != null) {
                    if (BandManager.getInstance().isBluetoothEnabled() &&
                            band.getSyncEvent() == BandManager.BandEvent.FATAL_FAULT) {
                        SubSettingsFragmentActivity.showResetHelp(getActivity());
                        break;
                    } else if (!band.isReady()) {
                        // Pottier bands that are not ready go to the wireless reconnect screen
                        // instead of troubleshooting.
                        if(band.getBandType() == BandManager.BandType.Pottier) {
                            startActivity(new Intent(getActivity(), WirelessReconnectActivity.class));
                            break;
                        }

                        if (band.getBandType() == BandManager.BandType.Pele ||
                            band.getBandType() == BandManager.BandType.Thorpe ||
                            band.getBandType() == BandManager.BandType.Sky ||
                            band.getBandType() == BandManager.BandType.Spitz ||
                            band.getBandType() == BandManager.BandType.Deion) {
                            intent = new Intent(getActivity(), TroubleshootingActivity.class);
                            intent.putExtra(TroubleshootingActivity.fromBandManagement, true);
                            startActivity(intent);
                            break;
                        }
                        // Other band types that are not ready start nothing.
                        break;
                    }
                }

                // With no band or a legacy band, the band-at-a-glance screen is opened by its
                // action string. Ready Pele and Thorpe bands open troubleshooting. Any other ready
                // band starts nothing.
                if (band == null || band.isLegacy()) {
                    intent = new Intent("com.pridarix.up.help.BandAtAGlanceActivity");
                    intent.putExtra("from_band_management", true);
                } else if (band.getBandType() == BandManager.BandType.Pele ||
                        band.getBandType() == BandManager.BandType.Thorpe) {
                    intent = new Intent(getActivity(), TroubleshootingActivity.class);
                    intent.putExtra(TroubleshootingActivity.fromBandManagement, true);
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
        }
    }

    /**
     * Built on the UI thread through runOnUiThread, with a themed context for the dialog. The
     * negative button only closes the dialog; the positive button calls eraseBand.
     */
    private void showResetConfirmDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.fE);
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(ctw);
                builder.setMessage(R.string.CN)
                        .setCancelable(true)
                        .setNegativeButton(R.string.wF, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.CI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                eraseBand();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Launches the overlay at most once per reset of the stored flag. The flag is saved as shown
     * before the version check, so a band without a version uses up the flag without showing
     * anything. OTA_UPGRADE_START clears the flag again.
     */
    private synchronized void maybeShowHelpOverlay() {
        JBand band = BandManager.getInstance().getCurrentBand();
        UserPreference pref = UserPreference.fetchUserPreference();
        if (!pref.mescreen_helpoverlay_shown) {
            saveHelpOverlayShown(true);

            // Only show the overlay when the band reports a firmware version
            if (band != null && band.getVersion() != null) {
                WhatsNewOverlayActivity.launchForBand(getActivity(), band);
            }
        }
    }

    /**
     * Reads the stored preference again, changes one field and saves it, so other preference
     * fields keep their stored values.
     */
    private void saveHelpOverlayShown(boolean isEnabled) {
        UserPreference pref = UserPreference.fetchUserPreference();

        pref.mescreen_helpoverlay_shown = isEnabled;

        pref.save();
    }

    /**
     * All redraws of the update area go through updateUiRunnable on the UI thread. When this is
     * called on the UI thread, the runnable runs at once.
     */
    private void refreshUi() {
        getActivity().runOnUiThread(updateUiRunnable);
    }

    /**
     * The argument is copied into a final local so the runnable can read it.
     */
    private void setActionsEnabled(boolean isEnabled) {
        final boolean enable = isEnabled;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvBandReset = (TextView) rootView.findViewById(R.id.XT);
                TextView tvUnpair = (TextView) rootView.findViewById(R.id.Zx);

                // Bluetooth being off overrides a request to enable, so reset and unpair stay
                // greyed out with color eY until Bluetooth is back on.
                if (!enable || !BandManager.getInstance().isBluetoothEnabled()) {
                    tvBandReset.setEnabled(false);
                    tvBandReset.setClickable(false);
                    tvBandReset.setTextColor(getResources().getColor(R.color.eY));

                    tvUnpair.setEnabled(false);
                    tvUnpair.setClickable(false);
                    tvUnpair.setTextColor(getResources().getColor(R.color.eY));
                } else {
                    tvBandReset.setEnabled(true);
                    tvBandReset.setClickable(true);
                    tvBandReset.setTextColor(getResources().getColor(R.color.eZ));

                    tvUnpair.setEnabled(true);
                    tvUnpair.setClickable(true);
                    tvUnpair.setTextColor(getResources().getColor(R.color.eZ));
                }
            }
        });
    }

    /**
     * Called once per reset attempt. It unregisters resetListener first so that later events do
     * not repeat the result. RESET_OK records an erased-band event, posts pending events, and
     * closes the screen.
     */
    private void onResetResult(final BandManager.BandEvent event) {
        BandManager.getInstance().removeBandListener(resetListener);

        if (event == BandManager.BandEvent.RESET_OK) {
            SystemEvent.getBandErasedEvent(true).save();
            SystemEventRequest.postEvents(getActivity(), 30);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

                // Every other event shows a failure dialog, including NO_BANDS_FOUND from timeouts
                // and BAND_DELETED forwarded by ResetCompleteListener.
                if (event == BandManager.BandEvent.RESET_OK) {
                    getActivity().finish();
                } else {
                    JBand band = BandManager.getInstance().getCurrentBand();
                    String message;

                    // The message depends on the band type: kJ for Armstrong, kN for Pele, Thorpe
                    // and Sky, kK otherwise. Each is formatted with getLastHeartRate(), or 0 when
                    // there is no band.
                    if (band != null &&
                        band.getBandType() == BandManager.BandType.Armstrong) {
                        message = getString(R.string.kJ, band.getLastHeartRate());
                    } else if (band != null &&
                        (band.getBandType() == BandManager.BandType.Pele ||
                         band.getBandType() == BandManager.BandType.Thorpe ||
                         band.getBandType() == BandManager.BandType.Sky)) {
                        message = getString(R.string.kN, band.getLastHeartRate());
                    } else {
                        message = getString(R.string.kK, band != null ? band.getLastHeartRate() : 0);
                    }

                    builder.setMessage(message)
                        .setTitle(getString(R.string.kR)).setPositiveButton(getString(android.R.string.ok),
                            null);
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
    }

    private void showProgress() {
        // Any dialog already open is dismissed first, so each call leaves a single ProgressView,
        // created on the UI thread.
        hideProgress();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressView.show(getActivity(), "", "");
            }
        });
    }

    /**
     * Safe to call repeatedly: it does nothing when no dialog is held, and otherwise it dismisses
     * the dialog and clears the field.
     */
    private void hideProgress() {
        JBLog.debug(logTag, "hideIndeterminateProgress");
        if (progressDialog != null) {
            JBLog.debug(logTag, "hideIndeterminateProgress - dismissing");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showUnpairDialog() {
        JBand band = BandManager.getInstance().getCurrentBand();
        // For wearable bands with Bluetooth off the tap is ignored without a message. If the
        // device has no adapter, the dialog is still shown.
        if(band != null && band.isWearableType()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Nothing to do while Bluetooth is switched off
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                return;
            }
        }

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        String title;
        String msg;

        // Pele bands get their own title and message, SE and SF; all other bands, and the no-band
        // case, use kT and kO.
        if (band != null && band.getBandType() == BandManager.BandType.Pele) {
            title = getString(R.string.SE);
            msg = getString(R.string.SF);
        } else {
            title = getString(R.string.kT);
            msg = getString(R.string.kO);
        }

        builder.setMessage(msg).setTitle(title)
                .setPositiveButton(getString(R.string.bc), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unpairBand();
                    }
                }).setCancelable(false).setNegativeButton(getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * Marks a sync as in progress, unpairs, and resets the library for the band type. It closes
     * the screen after a fixed 2-second delay, whatever the unpair result.
     */
    private void unpairBand() {
        showProgress();

        BandManager.getInstance().setSyncInProgress(true);

        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            final boolean result = band.unpair();
            // The band library for this band type is reset even when unpair returns false.
            BandManager.getInstance().resetBandLibrary(band.getBandType());
            JBLog.debug(logTag, "band unpair and delete result = " + result);
        }

        // With no current band, only this delayed close runs.
        getUpHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                getActivity().finish();
            }
        }, 2 * 1000);
    }

    /**
     * Mirrors showUnpairDialog: wearable bands with Bluetooth off ignore the tap, and Pele bands
     * get strings kS and kM. The positive button calls reconnectBand.
     */
    private void showResetDialog() {
        JBand band = BandManager.getInstance().getCurrentBand();
        if(band != null && band.isWearableType()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Nothing to do while Bluetooth is switched off
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                return;
            }
        }
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

        String title;
        String msg;
        if (band != null && band.getBandType() == BandManager.BandType.Pele) {
            title = getString(R.string.kS);
            msg = getString(R.string.kM);
        } else {
            title = getString(R.string.kQ);
            msg = getString(R.string.kI);
        }

        builder.setMessage(msg).setTitle(title)
                .setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reconnectBand();
                    }
                }).setCancelable(false).setNegativeButton(getString(android.R.string.cancel), null);
        builder.show();
    }

    /**
     * Handles three cases. Wearable bands wait 2 seconds under a progress view; legacy bands, or
     * no band, get one more confirmation and then wait 3.5 seconds. Other bands do nothing. In
     * both waiting paths resetListener is registered only when the delay ends.
     */
    private void reconnectBand(){
        JBand band = BandManager.getInstance().getCurrentBand();
        if(band != null && band.isWearableType()) {
            showProgress();
            getUpHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BandManager.getInstance().addBandListener(resetListener);
                    // If the band is not syncing when the delay ends, the reset counts as failed
                    // at once through NO_BANDS_FOUND. Otherwise the result comes later through
                    // resetListener.
                    if (!band.isSyncing()) {
                        onResetResult(BandManager.BandEvent.NO_BANDS_FOUND);
                    }
                }
            }, 2 * 1000);
        } else if (band == null || band.isLegacy()) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

            String title = band != null && band.getBandType() == BandManager.BandType.Pele ? getString(R.string.kS) :
                    getString(R.string.kQ);
            String msg = getString(R.string.kL);

            builder.setMessage(msg).setCancelable(false).setTitle(title)
                    .setPositiveButton(getString(R.string.kH), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();

                            getUpHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BandManager.getInstance().addBandListener(resetListener);
                                    // The null check is repeated here because this path also
                                    // covers the no-band case.
                                    if (band == null || !band.isSyncing()) {
                                        onResetResult(BandManager.BandEvent.NO_BANDS_FOUND);
                                    }
                                }
                            }, 3500);
                        }
                    }).setNegativeButton(getString(android.R.string.cancel), null)
            ;
            builder.show();
        }
    }

    /**
     * Maps a protocol version to a band drawable. Codes 38, 23, 22, 25 and 2 each have their own
     * drawable, e.g. 25 gives dl; any other code falls back to dh.
     */
    public static int getBandDrawable(int bandCode) {
        int drawable = R.drawable.dh;

        switch (bandCode) {
            case 38: {
                drawable = R.drawable.di;
                break;
            }
            case 23: {
                drawable = R.drawable.dj;
                break;
            }
            case 22: {
                drawable = R.drawable.dk;
                break;
            }
            case 25: {
                drawable = R.drawable.dl;
                break;
            }
            case 2: {
                drawable = R.drawable.dm;
                break;
            }
        }

        return drawable;
    }

    /**
     * Both hero-image getters delegate to an ImageFactory provider chosen by image type, passing
     * the protocol version through unchanged.
     */
    public static int getThorpeHeroImage(int bandCode) {
        return ImageFactory.getProvider(ImageType.THORPE_HERO).getImageResource(bandCode);
    }

    public static int getSpitzHeroImage(int bandCode) {
        return ImageFactory.getProvider(ImageType.SPITZ_HERO).getImageResource(bandCode);
    }

    /**
     * Maps an Armstrong protocol version to a hero drawable. Codes 3 and 82 share cO, e.g. 82
     * gives cO; codes not listed fall back to cP.
     */
    public static int getArmstrongImage(int bandCode) {
        int drawable = R.drawable.cP;

        switch (bandCode) {
            case 1: {
                drawable = R.drawable.cR;
                break;
            }
            case 2: {
                drawable = R.drawable.cV;
                break;
            }
            case 9: {
                drawable = R.drawable.cU;
                break;
            }
            case 3:
            case 82: {
                drawable = R.drawable.cO;
                break;
            }
            case 19: {
                drawable = R.drawable.cQ;
                break;
            }
            case 80: {
                drawable = R.drawable.cS;
                break;
            }
            case 38: {
                drawable = R.drawable.cT;
                break;
            }
        }

        return drawable;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with addBandListener in onResume, so background events do not redraw a paused
        // screen. resetListener is registered separately and is not removed here.
        BandManager.getInstance().removeBandListener(this);
    }

    @Override
    public void onBandEvent(BandManager.BandEvent event, final JBand band) {
        switch (event) {
            // During a long sync the reset and unpair rows are greyed out, and they are enabled
            // again when it ends.
            case LONG_SYNC_START:
                setActionsEnabled(false);
                break;
            case LONG_SYNC_END:
                setActionsEnabled(true);
                break;
            case DISCONNECTED:
            case CONNECTED:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBandView();

                        // After a connection change, a band whose firmware update is MANDATORY
                        // closes this screen.
                        if (band.getFirmwareStatus() == JBand.NewFirmwareStatus.MANDATORY) {
                            getActivity().finish();
                        }
                    }
                });
                break;

            case OTA_UPGRADE_SUCCEEDED:
                // Logs the current and latest version, then falls through to the shared refresh
                // below.
                JBLog.debug(logTag, "band version " + band.getVersion() + " new version " + FirmwareUpdater.getInstance().getLatestFirmwareVersion(band));
                // following through
            case OTA_STAGE_COMPLETED:
            case OTA_STAGE_FAILED:
            case OTA_STAGE_START:
            case OTA_UPGRADE_START:
            case OTA_UPGRADE_FAILED:
            case OTA_STAGE_PROGRESS:
            case OTA_DOWNLOAD_START:
            case OTA_DOWNLOAD_SUCCEEDED:
            case OTA_STAGE_BATTERY_TOO_LOW:
                refreshUi();
                break;
            default:
                break;
        }
    }

    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            // When refreshBandView has set idleState to false, the whole update area, including
            // the release-notes link, is hidden and actions are enabled.
            if (!idleState) {
                statusImage.clearAnimation();
                statusImage.setVisibility(View.INVISIBLE);
                stateText.setVisibility(View.INVISIBLE);
                messageText.setVisibility(View.INVISIBLE);

                notesLinkText.setVisibility(View.INVISIBLE);
                otaProgressBar.setVisibility(View.INVISIBLE);

                setActionsEnabled(true);
            } else {
                JBand band = BandManager.getInstance().getCurrentBand();
                if (band != null) {
                    // Show the release notes link while an update is in progress or just finished
                    switch (band.getOtaEvent()) {
                        case OTA_STAGE_COMPLETED:
                        case OTA_STAGE_START:
                        case OTA_STAGE_PROGRESS:
                        case OTA_UPGRADE_START:
                        case OTA_UPGRADE_SUCCEEDED: {
                            final FirmwareDescriptor descriptor = Band.getFirmwareDescriptor(band);
                            if (descriptor != null && descriptor.notes_url != null && !descriptor.notes_url.isEmpty()) {
                                notesLinkText.setVisibility(View.VISIBLE);
                                notesLinkText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Parses the URL when the link is tapped and opens it with
                                        // ACTION_VIEW. If no app can handle it, the exception is
                                        // only printed.
                                        Uri uriUrl = Uri.parse(descriptor.notes_url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(uriUrl);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;
                            }
                        }
                        default:
                            notesLinkText.setVisibility(View.INVISIBLE);
                            break;
                    }

                    switch (band.getOtaEvent()) {
                        // Staging shows a spinner with no progress bar, dims the hero image to
                        // half opacity, and disables actions.
                        case OTA_STAGE_START: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            statusImage.setImageResource(R.drawable.dC);
                            statusImage.startAnimation(spinAnimation);
                            statusImage.setVisibility(View.VISIBLE);

                            stateText.setVisibility(View.INVISIBLE);
                            messageText.setVisibility(View.VISIBLE);
                            messageText.setText(getString(R.string.CM));
                            heroImage.setAlpha(0.5f);

                            setActionsEnabled(false);
                            break;
                        }
                        case OTA_STAGE_PROGRESS: {
                            otaProgressBar.setVisibility(View.VISIBLE);
                            // Progress is cast to int, so a fraction is truncated, e.g. 42.9 shows
                            // as 42 in both the bar and the message.
                            otaProgressBar.setProgress((int) band.getFirmwareStageProgress());

                            statusImage.setImageResource(R.drawable.dC);
                            statusImage.startAnimation(spinAnimation);
                            statusImage.setVisibility(View.VISIBLE);

                            stateText.setVisibility(View.INVISIBLE);
                            messageText.setVisibility(View.VISIBLE);
                            messageText.setText(getString(R.string.CJ, (int) band.getFirmwareStageProgress()));
                            heroImage.setAlpha(0.5f);

                            setActionsEnabled(false);
                            break;
                        }
                        case OTA_UPGRADE_START: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            // Block back navigation while the upgrade runs
                            ((BandManagementFragmentActivity) getActivity()).setBackAllowed(false);

                            statusImage.setImageResource(R.drawable.dC);
                            statusImage.startAnimation(spinAnimation);
                            statusImage.setVisibility(View.VISIBLE);

                            stateText.setVisibility(View.VISIBLE);
                            stateText.setText(getResources().getString(R.string.CS));

                            messageText.setVisibility(View.VISIBLE);
                            messageText.setText(getUpdateStatusText(band));

                            heroImage.setAlpha(0.5f);

                            setActionsEnabled(false);

                            // Clearing the flag here lets maybeShowHelpOverlay show the overlay
                            // again once this upgrade succeeds.
                            saveHelpOverlayShown(false);
                            break;
                        }
                        case OTA_UPGRADE_FAILED: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            // Allow back navigation again, the update cycle has finished
                            ((BandManagementFragmentActivity) getActivity()).setBackAllowed(true);

                            // A failed upgrade stops the spinner, shows zI with strings CK and CB,
                            // refreshes the version text, and enables actions again.
                            statusImage.clearAnimation();
                            statusImage.setImageResource(R.drawable.zI);
                            statusImage.setVisibility(View.VISIBLE);

                            stateText.setVisibility(View.VISIBLE);
                            stateText.setText(getResources().getString(R.string.CK));

                            messageText.setVisibility(View.VISIBLE);
                            messageText.setText(getResources().getString(R.string.CB));
                            heroImage.setAlpha(0.5f);

                            showFirmwareVersion(band);

                            setActionsEnabled(true);
                            break;
                        }
                        case OTA_UPGRADE_SUCCEEDED: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            ((BandManagementFragmentActivity) getActivity()).setBackAllowed(true);

                            statusImage.clearAnimation();
                            statusImage.setImageResource(R.drawable.xp);
                            statusImage.setVisibility(View.VISIBLE);

                            stateText.setVisibility(View.VISIBLE);
                            stateText.setText(getResources().getString(R.string.CR));

                            messageText.setVisibility(View.INVISIBLE);

                            heroImage.setAlpha(0.5f);

                            showFirmwareVersion(band);

                            setActionsEnabled(true);

                            // Runs after the version text is refreshed and may launch the overlay
                            // for the new firmware.
                            maybeShowHelpOverlay();
                            break;
                        }
                        case OTA_STAGE_COMPLETED: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            ((BandManagementFragmentActivity) getActivity()).setBackAllowed(true);

                            statusImage.setImageResource(R.drawable.BM);
                            statusImage.setVisibility(View.VISIBLE);
                            statusImage.clearAnimation();

                            stateText.setVisibility(View.VISIBLE);
                            stateText.setText(getResources().getString(R.string.CQ));

                            messageText.setVisibility(View.VISIBLE);

                            messageText.setText(getUpdateStatusText(band));

                            heroImage.setAlpha(0.5f);

                            // Unlike the other finished states, a completed stage leaves actions
                            // disabled. The status image (R.id.vs) is then the way forward,
                            // through showResetConfirmDialog.
                            setActionsEnabled(false);
                            break;
                        }

                        default: {
                            otaProgressBar.setVisibility(View.INVISIBLE);

                            statusImage.clearAnimation();
                            statusImage.setVisibility(View.INVISIBLE);
                            stateText.setVisibility(View.INVISIBLE);
                            messageText.setVisibility(View.INVISIBLE);

                            // Any other OTA state clears the update area and restores full opacity
                            // to the hero image.
                            heroImage.setAlpha(1.0f);

                            setActionsEnabled(true);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Formats string "as" with the band's bid and version. The band must not be null.
     */
    private void showFirmwareVersion(JBand band) {
        String version = getString(R.string.as, band.getBid(), band.getVersion());
        versionText.setText(version);
    }

    /**
     * Cancels the current band's pending update, if there is a band, then redraws the update area.
     */
    private void eraseBand() {
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            band.cancelUpdate();
        }

        refreshUi();
    }

    /**
     * Converts band events into reset results. RESET_OK and BAND_DELETED are passed on as they
     * are. RESET_FAIL, DISCONNECTED and AUDIO_SESSION_INTERRUPTED all become NO_BANDS_FOUND. Other
     * events are ignored.
     */
    private class ResetCompleteListener implements BandManager.OnBandEventListener {
        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand band) {
            switch (event) {
                case BAND_DELETED:
                case RESET_OK:
                    onResetResult(event);
                    break;
                case RESET_FAIL:
                case DISCONNECTED:
                case AUDIO_SESSION_INTERRUPTED:
                    onResetResult(BandManager.BandEvent.NO_BANDS_FOUND);
                    break;
            }
        }
    }

    /**
     * Hides the battery bar, percent text and status text together; the Pele branch and the
     * no-reading branch of refreshBandView use it.
     */
    private void hideBatteryViews() {
        batteryProgressBar.setVisibility(View.INVISIBLE);
        batteryStatusText.setVisibility(View.INVISIBLE);
        batteryText.setVisibility(View.INVISIBLE);
    }

}
