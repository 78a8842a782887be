/*
 * Saves the user's band personalization, runs the band's first sync during setup and reports its
 * progress. onCreate saves the band name and posts a sync start, opening a help dialog if the sync
 * does not start. onCreateView binds the views and starts a spinner. onResume registers
 * FirstSyncImpl with BandManager and turns on band detection; onPause reverses both. The listener
 * posts UI runnables through UpHandler: staged profile messages and a percent label while syncing,
 * a retry prompt on errors, and on success a done screen with battery text before going home after
 * 5 seconds.
 */
package com.pridarix.up.oobe.armstrong;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandArmstrong;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.WizardFragment;
import com.pridarix.up.ui.bands.ImageFactory;
import com.pridarix.up.ui.bands.ImageType;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.WidgetUtil;

public class PersonalizeBandFragment extends WizardFragment {

	private static final String TAG = "armstrong.oobe.OOBEPersonalizeBandFragment";
	private TextView messageView;
	private TextView bandNameView;
	private TextView syncCountView;
	private TextView retryView;
	private TextView doneTitleView;
	private TextView skipView;
	private RelativeLayout readyLayout;
	private LinearLayout statsLayout;
	private LinearLayout doneLayout;
	private TextView progressText;
	private ImageView spinnerView;
	/**
	 * Taken from the spinner's background and started in onCreateView; only syncDoneRunnable stops
	 * it.
	 */
	AnimationDrawable spinnerAnimation;
	private ImageView leftBandImage;
	private ImageView bandImage;

	/**
	 * One instance for the fragment's life, so its threshold flags carry across pause and resume
	 * while it is unregistered.
	 */
	private FirstSyncImpl syncListener = new FirstSyncImpl();
	/**
	 * Read once in onCreate; the message runnables and the weight and height helpers dereference
	 * it.
	 */
	User.BasicInfo basicInfo;
	/**
	 * Created on the first failed sync start and reused after that; every SYNC_PROGRESS event
	 * dismisses it once it exists.
	 */
	HelpDialogFragment helpDialog;

	/**
	 * Posted once progress reaches 75; the date of birth goes into MX as stored, with no
	 * formatting.
	 */
	private Runnable dobRunnable = new Runnable() {

		@Override
		public void run() {
			String dob = basicInfo.dob;
			String msg = getResources().getString(R.string.MX, dob);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	};

	/**
	 * Posted once progress reaches 50.
	 */
	private Runnable weightRunnable = new Runnable() {
		@Override
		public void run() {
			String weight = getWeightText();
			String msg = getResources().getString(R.string.Na, weight);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	};

	/**
	 * Posted once progress reaches 30.
	 */
	private Runnable heightRunnable = new Runnable() {
		@Override
		public void run() {
			String height = getHeightText();
			String msg = getResources().getString(R.string.MZ, height);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	};

	/**
	 * This is the first message, at 1% progress, so it is also the one runnable that reveals
	 * statsLayout.
	 */
	private Runnable genderRunnable = new Runnable() {
		@Override
		public void run() {
			String gender = basicInfo.gender;
			String msg = null;
			// Any value other than exactly "Male", including null, uses Mq.
			if (gender != null && gender.equals("Male")){
				gender = getString(R.string.Mr);
			}else{
				gender = getString(R.string.Mq);
			}
			msg = getResources().getString(R.string.MY, gender);
			statsLayout.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		JBLog.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		basicInfo = User.getCurrent().basic_info();
		// Runs synchronously, while the sync start in showHelpDialogIfNeeded is posted and runs
		// later.
		saveBandPersonalization();
		showHelpDialogIfNeeded();
	}


	/**
	 * Switches from the progress view to the done view and dims both band images to half opacity.
	 */
	private Runnable syncDoneRunnable = new Runnable() {

		@Override
		public void run() {
			spinnerAnimation.stop();
			readyLayout.setVisibility(View.VISIBLE);
			doneTitleView.setVisibility(View.INVISIBLE);
			statsLayout.setVisibility(View.INVISIBLE);
			doneLayout.setVisibility(View.VISIBLE);

			leftBandImage.setAlpha(0.5f);
			bandImage.setAlpha(0.5f);
			// With no band, the battery texts keep their layout defaults.
			JBand band = BandManager.getInstance().peekBand();
			if (band != null) {
				String str = getSyncHelpText(getActivity(),
						band.getBattery());
				// A battery level above 5 wraps the help text in the Mk string; 5 or fewer show it
				// as is.
				if (band.getBattery() > 5) {
					bandNameView.setText(getResources().getString(
							R.string.Mk, str));
				} else
					bandNameView.setText(str);
				// Mi is filled with the battery level and rendered as HTML.
				syncCountView.setText(Html.fromHtml(getResources().getString(
						R.string.Mi, band.getBattery())));
			}

			/*
			 * Post a runnable after 5 seconds and take user home
			 */
			UpHandler.postDelayed(PersonalizeBandFragment.this, new Runnable() {

				
				@Override
				public void run() {
					// Runs 5000 ms after the done screen is posted.
					launchHome();
				}
			}, 5000);

		}

	};

	private void showRetryPrompt() {

		// Posted so the listener callbacks can call it; besides showing the retry text, it hides
		// the stats and message views.
		UpHandler.post(this, new Runnable() {

			@Override
			public void run() {
				retryView.setVisibility(View.VISIBLE);
				statsLayout.setVisibility(View.INVISIBLE);
				messageView.setVisibility(View.INVISIBLE);
			}

		});

	}

	private void showHelpDialogIfNeeded() {
		UpHandler.post(this, new Runnable() {
			@Override
			public void run() {

				// startSync(false) returning false is the only case that shows the dialog; request
				// code 1 targets this fragment.
				if (!ActiveBand.getInstance().startSync(false)) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();

					// Reusing the instance keeps one dialog object across calls from onCreate and
					// from onError.
					if (helpDialog == null) {
						helpDialog = new HelpDialogFragment();
						helpDialog.setTargetFragment(PersonalizeBandFragment.this, 1);
					}
					helpDialog.show(transaction, "helpDialog");
				}
			}
		});

	}

	private void hideRetryPrompt() {
		UpHandler.post(this, new Runnable() {

			@Override
			public void run() {
				retryView.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void saveBandPersonalization() {
		JBLog.debug(TAG, "Saving band personalization");
		User user = User.getCurrent();

		// The band name is derived from the user's first name.
		user.band_name = BandUtils.getBandString(user.first);
		JBLog.debug(TAG, "Setting band name to " + user.band_name);

		JBand band = BandManager.getInstance().peekBand();
		// With no band present, only the name is set on the user.
		if (band != null) {
			band.setName(user.band_name);
			band.assignUser(user);
			user.setCurrentBand(band);
		}

		// Called whether or not a band was found.
		user.saveSettings(true, true);

	}

	/**
	 * The percent parameter receives the band's battery level from syncDoneRunnable. Values above 19
	 * fall into bands of 9 and map to a count of 2 to 10 for gZ, e.g. 20 gives 2, 50 gives 5, 92
	 * and above give 10. Values 11 to 19 use gY, 6 to 10 use ha, and 5 or less (including zero and
	 * negatives) use hb.
	 */
	public static String getSyncHelpText(Context context, int percent) {
		// Set only on the branches above 19; the lower branches return their string directly. At
		// 28, "> 28" fails and "> 19" holds, so the count is 2.
		int howmanyCommas;
		if (percent > 91)
			howmanyCommas = 10;
		else if (percent > 82)
			howmanyCommas = 9;
		else if (percent > 73)
			howmanyCommas = 8;
		else if (percent > 64)
			howmanyCommas = 7;
		else if (percent > 55)
			howmanyCommas = 6;
		else if (percent > 46)
			howmanyCommas = 5;
		else if (percent > 37)
			howmanyCommas = 4;
		else if (percent > 28)
			howmanyCommas = 3;
		else if (percent > 19)
			howmanyCommas = 2;
		else if (percent > 10)
			return context.getString(R.string.gY);
		else if (percent > 5)
			return context.getString(R.string.ha);
		else
			return context.getString(R.string.hb);
		return context.getString(R.string.gZ, howmanyCommas);
	}

	private void launchHome() {
		// `activity` is the hosting activity; NEW_TASK with CLEAR_TASK starts home in a fresh
		// task, and the wizard activity is then finished.
		Intent i = new Intent(activity, HomeFragmentActivity.class);
		i.putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		activity.finish();
	}

	@Override
	public NavigationConfig getNavigationConfig() {
		return new NavigationConfig(NavigationConfig.HIDDEN_NAV).hide();
	}

	/**
	 * Weight is held in kilograms and rounded after any conversion, so 70.6 kg in metric gives 71.
	 * Metric is checked on User.getCurrent() for the value and on basicInfo for the format string.
	 */
	private String getWeightText() {
		int weight;
		if (User.getCurrent().basic_info().isMetricUnit()) {
			weight = Math.round(basicInfo.weight.floatValue());
		} else {
			weight = Math.round(Common.kgToPounds(basicInfo.weight.floatValue()));
		}
		return basicInfo.isMetricUnit() ? getString(R.string.pY, weight)
				: getString(R.string.pZ, weight);
	}

	/**
	 * Height is held in meters. Metric shows whole centimeters, so 1.80 gives 180 through qd.
	 * Otherwise metersToFeetAndInches supplies feet at index 0 and inches at index 1 for qb.
	 */
	private String getHeightText() {
		String height;
		if (User.getCurrent().basic_info().isMetricUnit()) {
			height = getString(R.string.qd,
					Integer.toString(Math.round(basicInfo.height.floatValue() * 100.0f)));
		} else {
			int[] feetInches = Common.metersToFeetAndInches(basicInfo.height.floatValue());
			height = getString(R.string.qb, feetInches[0], feetInches[1]);
		}
		return height;
	}

	/**
	 * Holds the progress value at post time, so each queued update shows its own percent.
	 */
	private class ShowProgress implements Runnable {
		final int progress;

		ShowProgress(int progress) {
			this.progress = progress;
		}

		@Override
		public void run() {
			progressText.setText(String.valueOf(progress) + "% "
					+ getResources().getString(R.string.Ml));
			progressText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout itself with no parent and does not use the inflater or container
		// parameters.
		View v = WidgetUtil.inflateWithFont(getActivity(),
				R.layout.fg, null);

		messageView = (TextView) v.findViewById(R.id.ZC);

		progressText = (TextView) v.findViewById(R.id.Zk);

		bandNameView = (TextView) v.findViewById(R.id.XD);

		syncCountView = (TextView) v.findViewById(R.id.Xx);

		retryView = (TextView) v.findViewById(R.id.Zn);

		readyLayout = (RelativeLayout) v.findViewById(R.id.EU);

		doneTitleView = (TextView) v.findViewById(R.id.Zm);

		skipView = (TextView) v.findViewById(R.id.Xv);

		statsLayout = (LinearLayout) v.findViewById(R.id.KS);

		doneLayout = (LinearLayout) v.findViewById(R.id.EK);

		spinnerView = (ImageView) v.findViewById(R.id.vk);
		// The spinner frames are set as the background, and the next line casts that background to
		// AnimationDrawable.
		spinnerView.setBackgroundResource(R.anim.z);
		spinnerAnimation = (AnimationDrawable) spinnerView.getBackground();
		spinnerAnimation.start();

		leftBandImage = (ImageView) v.findViewById(R.id.vR);
		bandImage = (ImageView) v.findViewById(R.id.vt);

		// The plug-in image is picked by band color; with no band, the layout's image remains.
		JBand band = BandManager.getInstance().peekBand();
		if (band != null) {
			int pv =band.getColor();
			bandImage.setImageResource(ImageFactory.getProvider(ImageType.ARMSTRONG_PLUG_IN).getImageResource(pv));
		}
		// Stats stay hidden until the first progress message, and the done view stays hidden until
		// sync succeeds.
		statsLayout.setVisibility(View.INVISIBLE);
		doneLayout.setVisibility(View.INVISIBLE);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so events reach the listener only while the fragment
		// is resumed.
		BandManager.getInstance().addBandListener(syncListener);
		BandManager.setDefaultBandType(BandManager.BandType.Armstrong);
		ActiveBand.getInstance().setBandDetection(true);

		// Analytics report
		SystemEvent.getPageViewEvent("PersonalizeBand").save();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detection is switched off while the fragment is not resumed.
		BandManager.getInstance().removeBandListener(syncListener);
		ActiveBand.getInstance().setBandDetection(false);
	}

	/*
	 * Listens for the events of the first band sync
	 */
	private class FirstSyncImpl implements BandManager.OnBandEventListener {
		/*
		 * Whether the message for each progress threshold has already been
		 * shown, so that repeated progress calls do not post it again
		 */
		boolean reached75 = false, reached50 = false, reached30 = false,
				reached1 = false;

		/*
		 * Indicates the %progress when last update to UI
		 */
		int lastProgress;


		/**
		 * A possible connection clears any retry prompt.
		 */
		public void onMaybeConnected() {
			hideRetryPrompt();
		}

		/**
		 * Each call posts at most one message, the highest unmet threshold. If the first call
		 * reports 80, it posts only the date of birth; later calls at 80 or more then post weight,
		 * height and gender, one per call, so a jump shows them in reverse order.
		 */
		public void onProgress(double progress) {

			hideRetryPrompt();

			lastProgress = (int) progress;

			// Only an exact 0 clears the flags.
			if (progress == 0) {
				// progress started over, so show the messages again
				reached75 = false;
				reached50 = false;
				reached30 = false;
				reached1 = false;
			}

			if (progress >= 75 && !reached75) {
				reached75 = true;
				UpHandler.post(PersonalizeBandFragment.this, dobRunnable);
			} else if (progress >= 50 && !reached50) {
				reached50 = true;
				UpHandler.post(PersonalizeBandFragment.this, weightRunnable);
			} else if (progress >= 30 && !reached30) {
				reached30 = true;
				UpHandler.post(PersonalizeBandFragment.this, heightRunnable);
			} else if (progress >= 1 && !reached1) {
				reached1 = true;
				UpHandler.post(PersonalizeBandFragment.this, genderRunnable);
			}
			// update the progress text
			UpHandler.post(PersonalizeBandFragment.this,
					new ShowProgress((int) progress));
		}

		/**
		 * Pairing is tried only for a BandArmstrong, and its result decides recoverability. The
		 * retry prompt is shown on every error. The help dialog reopens only when restartSync is
		 * set, which happens only for NO_BANDS_FOUND, and pairing did not recover. The band's
		 * state is reset last.
		 */
		public void onError(JBand band, boolean restartSync) {
			boolean isRecoverable = false;
			// A null band is logged as "null".
			JBLog.debug(TAG, "Band error > " + (band != null ? band.getName() : null));

			if (band instanceof BandArmstrong) {
				isRecoverable = ((BandArmstrong) band)
						.startPairing(getActivity());
			}

			showRetryPrompt();

			if (restartSync && !isRecoverable) {
				showHelpDialogIfNeeded();
			}

			if (band != null) {
				band.resetState();
			}
		}

		/**
		 * Posts the done screen, clears the sync-required flag and makes the synced band current.
		 * It then records a sync event once the location refresh calls back.
		 */
		public void onSyncSucceeded(JBand band) {

			/*
			 * Show that we are done with sync
			 */
			UpHandler.post(PersonalizeBandFragment.this, syncDoneRunnable);

			User.getCurrent().bandSyncRequired = false;

			// Make the synced band the user's current band
			User.getCurrent().setCurrentBand(band);
			// Built before the location refresh; the callback adds the location, saves the event
			// and posts events with 30 as the argument.
			final SystemEvent event = SystemEvent.wiredBandSyncEvent(band,
					"oobe_sync");
			LocationUtils.refreshLocation(new Runnable() {
				@Override
				public void run() {
					SystemEvent.updateLocation(event);
					event.save();
					SystemEventRequest.postEvents(getActivity(), 30);
				}
			}, false);
			if (band != null) {
				band.resetState();
			}

		}

		@Override
		public void onBandEvent(BandManager.BandEvent event, JBand band) {
			switch (event) {
			case MAYBE_CONNECTED:
				onMaybeConnected();
				break;
			case SYNC_PROGRESS:
				if(helpDialog!=null){
					helpDialog.dismiss();	
				}
				onProgress(band.getDistance());
				break;
			case SYNC_SUCCEEDED:
				onSyncSucceeded(band);
				break;
			case LOW_AUDIO:
			case REPLUG_DEVICE:
			case UNSUPPORTED_DEVICE:
			case AUDIO_SESSION_INTERRUPTED:
			case SYNC_START_MODE_FAILED:
			case SYNC_STOP_MODE_FAILED:
			case BAD_PROTOCOL:
			case CANCELED:
			case SYNC_FAILED:
				onError(band, false);
				break;
			case NO_BANDS_FOUND:
				onError(band, true);
				break;
			default:
				break;
			}
		}
	}


}
