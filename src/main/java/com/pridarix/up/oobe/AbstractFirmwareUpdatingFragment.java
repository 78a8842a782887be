/*
 * Runs a wizard screen that updates a band's firmware and turns each band event into header text,
 * subtext, a busy indicator and wizard navigation. onResume registers a connectivity receiver and
 * a band listener, then replays the band's last event. handleBandEvent either starts an update
 * attempt (on CONNECTED or OTA_STAGE_FAILED) or routes the event to the screen-specific UI. When
 * the band is not ready, a three-minute timeout is armed; when it fires, it sets upgradePending
 * and replays the last event with failures counted. Per-kind counters move repeated failures to a
 * final failure screen with a support link, and onLeft or getNextFragment re-enables staging and
 * retries. Subclasses supply the band image, name, error text and success fragment.
 */
package com.pridarix.up.oobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.FirmwareUpdater;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.bands.JBand.NewFirmwareStatus;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.main.HomeFragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractFirmwareUpdatingFragment extends WizardFragment implements BandManager.OnBandEventListener {

	private static final String TAG = AbstractFirmwareUpdatingFragment.class.getSimpleName();

	@InjectView(R.id.DA) protected TextView mHeaderText;
	@InjectView(R.id.DK) protected TextView mSubText;
	@InjectView(R.id.SC) ImageView mBandLookingForImage;
	@InjectView(R.id.ed) ImageView mBusyIndicator;
    @InjectView(R.id.DL) View mSupportLink;

	/**
	 * Counts only failures reported with countFailure set; once it reaches 3 (for example after
	 * the third counted OTA_UPGRADE_FAILED), the final failure screen replaces the retry screen.
	 */
	protected int failureCount = 0;
	/**
	 * Each of these counters is post-incremented and compared with its old value, so old values 0,
	 * 1 and 2 show the retry-style screen and the fourth call (old value 3) shows the final
	 * failure screen.
	 */
	private int batteryLowCount = 0;
	private int notConnectedCount = 0;
	private int downloadFailedCount = 0;

	/**
	 * Prevents the spin animation from restarting on every progress event; stopBusyIndicator
	 * clears it.
	 */
	private boolean busyAnimating = false;
	/**
	 * Set to true during the onResume/resetBackState replay so updateBandFirmware does not arm the
	 * timeout, set to false during the timeout replay, and removed right after each replay; both
	 * replays run synchronously on the same thread, which is why a ThreadLocal works.
	 */
	private ThreadLocal<Boolean> resumingBandState = new ThreadLocal<Boolean>();
	/**
	 * Set by the timeout and consumed by getAndSet in handleBandEvent; it is cleared again by
	 * onLeft and getNextFragment before a retry.
	 */
	private AtomicBoolean upgradePending = new AtomicBoolean();
	/**
	 * True while the timeout is posted or was cancelled by onPause, so onResume can post it again.
	 */
	private boolean timeoutArmed = false;
	
	/**
	 * Loaded in onViewCreated and started only through showBusyIndicator.
	 */
	protected Animation busyAnimation;
	protected ConnectivityListener connectivityListener;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		busyAnimation = AnimationUtils.loadAnimation(activity, R.anim.H);

		applyBandImage(mBandLookingForImage);
		
		// Created here but registered in onResume and unregistered in onPause, so each
		// registration is paired.
		connectivityListener = new ConnectivityListener();

	}

	private void applyBandImage(ImageView image) {
		// The colour code is only logged; the image itself comes from the subclass's
		// getBandImageResource.
		final int bandColorCode = getWizardArguments().getInt("color_code", -1);
		JBLog.debug(TAG, "Using bandColorCode = " + bandColorCode);
		image.setImageResource(getBandImageResource());
	}

	protected abstract int getBandImageResource();

	@Override
	public void onResume() {
		super.onResume();
		connectivityListener.register();
		subscribeToBand();
		// onPause removed the callback but left timeoutArmed true, so a full 180000 ms (3 minutes)
		// is posted again, not the time that remained.
		if(timeoutArmed) UpHandler.postDelayed(this, timeoutTask,  180000);
	}

	@Override
	public void resetBackState() {
		super.resetBackState();
		subscribeToBand();
	}

	private void dispatchCurrentBandState(boolean dispatchRepeats) {
		JBand band = BandManager.getInstance().getCurrentBand();
		// With no current band, IDLE is dispatched with a null band, which handleBandEvent's
		// default branch turns into the not-connected or final failure screen.
		handleBandEvent(band == null ? BandEvent.IDLE : band.getLastEvent(), band, dispatchRepeats);
	}

	private void subscribeToBand() {
		JBLog.debug(TAG, "OTA FirmwareUpdatingFragment onResume");

		BandManager.getInstance().addBandListener(this);
		
		//Play through current band state.
		resumingBandState.set(true);
		// Passing false means a replayed failure event is shown but not added to failureCount.
		dispatchCurrentBandState(false);
		resumingBandState.remove();
	}

	@Override
	public void onPause() {
		super.onPause();
		JBLog.debug(TAG, "OTA FirmwareUpdatingFragment onPause");
		// timeoutArmed is left as it is so onResume can re-post the removed timeout.
		BandManager.getInstance().removeBandListener(this);
		UpHandler.removeCallbacks(this, timeoutTask);
		connectivityListener.unregister();
	}

	@Override
	public void onRight() {
		JBand band = BandManager.getInstance().getCurrentBand();
		// Skipping a MANDATORY update unpairs the band before going home.
		if(band != null && band.getFirmwareStatus() == NewFirmwareStatus.MANDATORY){
			band.unpair();
		}
		Intent intent = new Intent(activity, HomeFragmentActivity.class);
		intent.putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, true);
		// NEW_TASK with CLEAR_TASK starts home as the root of a fresh task, and finish ends this
		// activity as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		activity.finish();
	}

	@Override
	public void onLeft() {
		// Staging is re-enabled because showUpdateFailed disables it; clearing upgradePending lets
		// the next CONNECTED or OTA_STAGE_FAILED start another attempt.
		BandManager.setFirmwareStagingAllowed(true);
		upgradePending.set(false);
		checkFirmwareAndUpdate();
	}
	
	@OnClick(R.id.DC) 
	public void onHeaderClicked() {
		//Intentionally does nothing.
	}
	
	@OnClick(R.id.DL) 
	public void onSupportLinkClicked() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@help.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getSupportEmailSubject());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getSupportEmailBody());
        startActivity(emailIntent);
	}
	
    protected String getSupportEmailBody() {
    	return getString(R.string.Lp, getBandName());
    }
	
	protected String getSupportEmailSubject() {
		return getString(R.string.Ln, getBandName());
	}

	private void showBusyIndicator() {
		// Starts the animation only once until stopBusyIndicator resets the flag.
		if(!busyAnimating){
			mBusyIndicator.setImageResource(R.drawable.dC);
			mBusyIndicator.startAnimation(busyAnimation);
			busyAnimating = true;
		}
	}

	/**
	 * countFailure is true for live band events and the timeout replay and false for the resume
	 * replay and for updateBandFirmware's own in-progress call; all UI work is posted to the UI
	 * thread.
	 */
	protected void updateUiForEvent(final BandEvent event, final boolean countFailure) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JBand band = BandManager.getInstance().getCurrentBand();
				// Events with no case here, such as CONNECTED falling through from
				// handleBandEvent, leave the UI unchanged.
				switch (event) {
					case OTA_UPGRADE_FAILED:
					case OTA_STAGE_FAILED:
						if(countFailure) failureCount++;
						if(failureCount < 3)  showUpgradeRetry();
						else                 showUpdateFailed();
						break;
					case OTA_UPGRADE_SUCCEEDED:
						stopBusyIndicator();
						onFirmwareUpgradeSuccess();
						break;
					case OTA_DOWNLOAD_FAILED:
						showDownloadFailed();
						break;
					case IDLE:
					case OTA_STAGE_START://pass through (general 'in progress' state)
					case OTA_DOWNLOAD_START://pass through (general 'in progress' state)
					case OTA_DOWNLOAD_SUCCEEDED://pass through (general 'in progress' state)
						mSubText.setVisibility(View.INVISIBLE);
						mHeaderText.setText(R.string.Lu);
						getWizard().applyNavigationConfig(NavigationConfig.SKIP_NAV);
                        getWizard().setContinueEnabled(false);
						showBusyIndicator();
						break;
					case OTA_STAGE_COMPLETED:
						mHeaderText.setText(R.string.Lu);
						showProgress(100);
						getWizard().applyNavigationConfig(NavigationConfig.SKIP_NAV);
                        getWizard().setContinueEnabled(false);
						showBusyIndicator();
						break;
					case OTA_STAGE_PROGRESS:
						mHeaderText.setText(R.string.Lu);
						// A positive stage progress is shown as a percentage; otherwise the
						// subtext is hidden and only the spinner shows.
						if(band != null && band.getFirmwareStageProgress() > 0){
							showProgress((int) band.getFirmwareStageProgress());
						} else {
							//Show indefinite progress only
							mSubText.setVisibility(View.INVISIBLE);
						}
						getWizard().applyNavigationConfig(NavigationConfig.SKIP_NAV);
                        getWizard().setContinueEnabled(false);
						showBusyIndicator();
						break;
					case OTA_STAGE_BATTERY_TOO_LOW:
						showBatteryLow();
						break;
					case OTA_UPGRADE_START: 
						mHeaderText.setText(R.string.Lu);
						mSubText.setVisibility(View.VISIBLE);
						mSubText.setText(R.string.Lt);
						getWizard().applyNavigationConfig(NavigationConfig.SKIP_NAV);
                        getWizard().setContinueEnabled(false);
						showBusyIndicator();
						break;
				}
			}
		});
	}
	
	private void showDownloadFailed(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With downloadFailedCount at 3 before this call, 3 > 2 holds and the final
				// failure screen is shown.
				if(downloadFailedCount++ > 2){
					//Repeated download failures end in the final failure screen with the support link.
					showUpdateFailed();
				} else {

					mHeaderText.setText(R.string.Ls);
					mSubText.setVisibility(View.VISIBLE);
					mSubText.setText(getErrorMessage());
					mBusyIndicator.setImageResource(R.drawable.zI);
					stopBusyIndicator();
					getWizard().applyNavigationConfig(NavigationConfig.withTitle(R.string.KY));
                    getWizard().setContinueEnabled(true);
				}
			}
		});
	}

	private void showBatteryLow(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(batteryLowCount++ > 2){
					//Offer the same call to action as download failed.
					showUpdateFailed();
				} else {
					mHeaderText.setText(R.string.Lk);
					mSubText.setVisibility(View.VISIBLE);
					mSubText.setText(R.string.Lj);
					mBusyIndicator.setImageResource(R.drawable.db);
					stopBusyIndicator();
					getWizard().applyNavigationConfig(NavigationConfig.withTitle(R.string.KY));
					getWizard().setContinueEnabled(true);
				}
			}
		});
	}
	
	private void showUpgradeRetry(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHeaderText.setText(R.string.OW);
				mSubText.setVisibility(View.VISIBLE);
				mSubText.setText(getErrorMessage());
				mBusyIndicator.setImageResource(R.drawable.Er);
				stopBusyIndicator();
				getWizard().applyNavigationConfig(NavigationConfig.withTitle(R.string.KY));
                getWizard().setContinueEnabled(true);
			}
		});
	}

	private void showUpdateFailed(){
		// Runs on the calling thread before the UI post; onLeft and getNextFragment turn staging
		// back on.
		BandManager.setFirmwareStagingAllowed(false);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHeaderText.setText(R.string.Lq);
				mSubText.setVisibility(View.VISIBLE);
				mSubText.setText(getString(R.string.Lr, getBandName()));
				mBusyIndicator.setImageResource(R.drawable.Er);
				stopBusyIndicator();
				// Unlike the retry screens, this screen shows two labels and does not call
				// setContinueEnabled.
				getWizard().applyNavigationConfig(NavigationConfig.withLabels(R.string.OV,R.string.Lf));
				// Fades the support link in; updateBandFirmware fades it out again at the start of
				// every attempt.
				mSupportLink.animate().alpha(1).setDuration(300).start();
			}
		});
	}

	private void showNotConnected(){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(notConnectedCount++ > 2){
					//Offer the same call to action as download failed.
					showUpdateFailed();
				} else {
					mHeaderText.setText(R.string.OW);
					mSubText.setVisibility(View.VISIBLE);
					mSubText.setText(R.string.Ll);
					mBusyIndicator.setImageResource(R.drawable.dF);
					stopBusyIndicator();
					getWizard().applyNavigationConfig(NavigationConfig.withTitle(R.string.KY));
					getWizard().setContinueEnabled(true);
				}
			}
		});
	}

	
	private void stopBusyIndicator(){
		mBusyIndicator.clearAnimation();
		busyAnimating = false;
	}
	
	@Override
	public NavigationConfig getNavigationConfig() {
		return NavigationConfig.withTitle(R.string.Li).setProgressVisible(false).hide();
	}

	@Override
	public WizardFragment getNextFragment() {
		//Stay on this screen and retry the update.
		BandManager.setFirmwareStagingAllowed(true);
		upgradePending.set(false);
		checkFirmwareAndUpdate();
		return null;
	}

	protected void onFirmwareUpgradeSuccess() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JBLog.debug(TAG, "onFirmwareUpgradeSuccess");
				getWizard().showFragment(getUpgradeSuccessFragment());
			}
		});
	}

	@Override
	public void onBandEvent(BandEvent which, JBand band) {
		handleBandEvent(which, band, true);
	}

	/**
	 * ignoreError is passed on to updateUiForEvent as countFailure, so true means failures are
	 * counted.
	 */
	public void handleBandEvent(BandEvent which, JBand band, boolean ignoreError){
		switch (which) {
			// CONNECTED cancels the timeout and has no break, so it continues into the
			// OTA_STAGE_FAILED retry logic.
			case CONNECTED:
				UpHandler.removeCallbacks(this, timeoutTask);
				timeoutArmed = false;
			case OTA_STAGE_FAILED://pass through
				//Unless the timeout has already fired, try the update again.
				if(!upgradePending.getAndSet(false)){
					updateBandFirmware(band);
					break;
				}
			/*
			 * Remove the timeout handler as soon as we see the following events,
			 * so that we don't trigger a timeout.
			 */
			case OTA_DOWNLOAD_START: 
			case OTA_DOWNLOAD_SUCCEEDED: 
			case OTA_STAGE_START: 
			case OTA_STAGE_COMPLETED: 
			case OTA_STAGE_PROGRESS:
			case OTA_UPGRADE_START:
			case OTA_UPGRADE_SUCCEEDED:
				// Any of these events shows the band is progressing, so the timeout is cancelled
				// before falling into the default UI handling.
				UpHandler.removeCallbacks(this, timeoutTask);
				timeoutArmed = false;
			default :
				// The checks run in order: Bluetooth off, then a null band, then low battery, and
				// only then the per-event UI.
				if (!BandManager.getInstance().isBluetoothEnabled()) showNotConnected();
				else if (band == null )                              showUpdateFailed();
				else if (band.isBatteryLow())                        showBatteryLow();
				else                                                 updateUiForEvent(which, ignoreError);
				break;
		}
	}	
	
	protected abstract WizardFragment getUpgradeSuccessFragment();
	
	protected void showProgress(final int progress) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSubText.setVisibility(View.VISIBLE);
				mSubText.setText(getString(R.string.CJ, progress));
			}
		});
	}

	private boolean checkFirmwareAndUpdate() {
		final JBand band = BandManager.getInstance().getCurrentBand();
		return updateBandFirmware(band);
	}
	
	private boolean updateBandFirmware(JBand band){
		mSupportLink.animate().alpha(0).setDuration(300).start();
		if (band == null || !band.isReady()) {
			//We currently wait 3 minutes for the band to get to an upload point, and give up after that.
			
			//Only arm the timeout when we're not replaying the current band state.
			if(resumingBandState.get() == null || !resumingBandState.get())
			{
				// Removing the callback first keeps at most one timeout pending.
				UpHandler.removeCallbacks(this, timeoutTask);									
				UpHandler.postDelayed(this, timeoutTask,  180000);
				timeoutArmed = true;
			}
			// Shows the in-progress UI without counting a failure.
			updateUiForEvent(BandEvent.OTA_STAGE_START, false);			
			return false;
		} else {
			// UNAVAILABLE is routed through handleBandEvent as a success, which cancels the
			// timeout and shows the success fragment.
			if(FirmwareUpdater.getInstance()
					.checkForFirmwareUpdates(WhatsNew.getWhatsNew(), band) == NewFirmwareStatus.UNAVAILABLE) {
				//No newer firmware available: treat the band as already upgraded.
				handleBandEvent(BandEvent.OTA_UPGRADE_SUCCEEDED, band, false);
			}else{
				FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
			}
			return true;
		}
	}
	
	/**
	 * Runs 180000 ms after arming unless a progress event or CONNECTED has removed it first.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			timeoutArmed = false;
			// Setting this before the replay makes a last event of CONNECTED or OTA_STAGE_FAILED
			// fall through to the UI instead of starting another attempt, and the replay passes
			// true so failures are counted.
			upgradePending.set(true);
			//Replay the current band state, counting failures.
			resumingBandState.set(false);
			dispatchCurrentBandState(true);
			resumingBandState.remove();
		}
	};
	
	private void onConnectivityChanged(boolean connected) {
		JBand band = BandManager.getInstance().getCurrentBand();
		if(band != null){
			// Only a band whose last event is a download start or failure reacts: a restored
			// connection restarts the download, and a lost one counts as another download failure.
			switch (band.getLastEvent()) {
				case OTA_DOWNLOAD_START: 
				case OTA_DOWNLOAD_FAILED:
					if(connected) FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
					else showDownloadFailed();
					break;
				default:return;
			}
		}
	}

	protected abstract String getBandName();
	
	protected abstract String getErrorMessage();

	protected abstract boolean isBandSupported(JBand band);

	/**
	 * Receives connectivity broadcasts between register in onResume and unregister in onPause.
	 */
	private class ConnectivityListener extends BroadcastReceiver{
		
		void register(){
			 IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			 getActivity().registerReceiver(this, filter);
		}
		
		void unregister(){
			 getActivity().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            // No active network is treated the same as a disconnected one.
	            if (info != null && info.isConnected()) {
	            	onConnectivityChanged(true);
	            } else {
	            	onConnectivityChanged(false);
	            }
	        }
		}
	}
}
