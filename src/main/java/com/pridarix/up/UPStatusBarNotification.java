/*
 * Keeps one shared instance that listens to band events and turns them into a status bar icon
 * resource id handed to a single listener. An icon is computed only when the current band is a
 * wearable type and Bluetooth is on; otherwise 0 is sent, which unregistering also uses. The
 * instance is created, and refreshIcon first runs, at class load, before any listener can be set.
 * A caller therefore has to set the listener and call refreshIcon again to receive the initial
 * icon.
 */
package com.pridarix.up;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.OnBandEventListener;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.User;

/**
 * Follows band events and reports the status bar icon to a listener.
 */
public class UPStatusBarNotification implements OnBandEventListener {
	
	public static final String TAG = "up.Armstrong.UPStatusBarNotification";

	private static UPStatusBarNotification INSTANCE  = new UPStatusBarNotification();

	public static UPStatusBarNotification getInstance() {
		return INSTANCE;
	}
	
	//keep the current visibility
	private boolean showIcon = false;

    private BandStateChanged stateListener;

    public interface BandStateChanged {
        void onIconChanged(int iconDrawableId);
	}

    public void setStateListener(BandStateChanged listener) {
        this.stateListener = listener;
    }
	
	private UPStatusBarNotification () {
		//load the icon preference
		refreshIcon();
	}
	
	/**
	 * showIcon changes only when a current user and that user's settings both exist; otherwise it
	 * keeps its last value. The icon is then recomputed as if for a button press on the current
	 * band.
	 */
	public void refreshIcon() {
		if (User.getCurrent() != null) {
			ApplicationSettings settings = ApplicationSettings.getEvent(User.getCurrent().xid);
			if (settings != null) {
				this.showIcon = settings.show_notification_icon;
			}
		}
		updateNotificationIcon(computeIconState(BandEvent.BUTTON_PRESS, BandManager.getInstance().getCurrentBand(), true));
	}


	/**
	 * Register for band events
	 */
	public void registerBandStateListener() {
		JBLog.debug(TAG, "registerBandStateListener()");
		BandManager.getInstance().addBandListener(this);
	}

	/**
     * Unregister from band events and clear the icon
     */
    public void unregisterBandStateListener() {
    	BandManager.getInstance().removeBandListener(this);
    	JBLog.debug(TAG, "de-registerBandStateListener()");
        updateNotificationIcon(0);
    }

    private void updateNotificationIcon(int resource) {
		JBLog.debug(TAG, "updateNotificationIcon()");
		// Negative ids are dropped, while 0 is passed on.
		if (stateListener != null && resource >= 0) {
            stateListener.onIconChanged(resource);
        }
    }

    @Override
    public void onBandEvent(BandEvent event, JBand jBand) {
        // Sync, import and error events, and any event not named here, recompute the icon.
        // CONNECTING leaves the icon unchanged, and pairing and device events reset it to 0.
        switch (event) {
            case CANCELED:
            case NO_BANDS_FOUND:
            case CANCEL_BAND_SEARCH:
            case AUDIO_SESSION_INTERRUPTED:
            case SYNC_ENABLED:
            case SYNC_DISABLED:
            case SYNC_START_MODE_FAILED:
            case SYNC_STOP_MODE_FAILED:
            case SYNC_PROGRESS:
            case UNSUPPORTED_DEVICE:
            case SYNC_FAILED:
            case BAD_PROTOCOL:
            case REPLUG_DEVICE:
            case VOLUME_OVERRIDE:
            case SYNC_SUCCEEDED:
            case LOW_AUDIO:
            case DATA_IMPORT_START:
            case DATA_IMPORT_END:
            case DATA_IMPORT_PROGRESS:
            case DISCONNECTED:
                updateNotificationIcon(computeIconState(event, jBand, true));
                break;
            case CONNECTING:
                break;
            case BT_STATE_CHANGE:
                // A Bluetooth change keeps the current icon only while Bluetooth is on and the
                // band is a wearable; otherwise the icon is reset to 0.
                if (BandManager.getInstance().isBluetoothEnabled() &&
                        jBand != null && jBand.isWearableType()) {
                    break;
                }
                updateNotificationIcon(0);
                break;
            case PAIR_CONNECTING:
            case PAIR_BAND_AGAIN:
            case PAIRING_START:
            case PAIRING_FAILED:
            case DEVICE_INFO:
            case BAND_DELETED:
            case MAYBE_CONNECTED:
                updateNotificationIcon(0);
                break;
            default:
                updateNotificationIcon(computeIconState(event, jBand, true));
                break;
        }
    }

    /**
     * isVisible and the stored showIcon preference are passed straight to
     * BandUtils.getBandStatusIcon.
     */
    private int computeIconState(BandEvent event, JBand jBand, boolean isVisible) {
        return (jBand != null
                && jBand.isWearableType()
                && BandManager.getInstance().isBluetoothEnabled()) ?
                BandUtils.getBandStatusIcon(event, jBand, this.showIcon, isVisible) : 0;
    }
}
