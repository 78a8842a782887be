/*
 * Runs the band sync step of first-time setup: it reads the user's profile values from shared
 * preferences, listens to BandManager events while resumed, and reflects them on screen. Each time
 * sync progress first crosses a threshold, one profile value is revealed. Errors show a connection
 * message and, when pairing mode is needed, a dialog. A successful sync records the band and an
 * event, shows a finished view, and after five seconds asks the hosting LaunchActivity to complete
 * setup. View changes from listener callbacks are posted through UpHandler rather than applied
 * directly.
 */
package com.pridarix.up.oobe;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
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

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandArmstrong;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.WidgetUtil;

public class OOBEPersonalizeBandFragment extends UpFragment
{
    private static final String logTag = "armstrong.oobe.OOBEPersonalizeBandFragment";

    private TextView statusText;
    private TextView progressText;
    private TextView bandLabelText;
    private TextView bandDetailText;
    private TextView connectionErrorText;
    private TextView syncingText;
    private TextView bandNameText;
    private LinearLayout detailsLayout;
    private LinearLayout finishedLayout;
    private RelativeLayout syncLayout;
    private ImageView animationView;
    private ImageView bandImage;
    private ImageView leftImage;

    /**
     * Filled by loadProfile; any key missing from preferences leaves its field null, and the value
     * is then passed as-is into the status message format strings.
     */
    private String bandName;
    private String gender;
    private String height;
    private String weight;
    private String birthdate;

    /**
     * One listener instance is kept so onPause removes the same object onResume added; its
     * threshold flags therefore survive a pause and resume.
     */
    private FirstSyncImpl firstSyncListener = new FirstSyncImpl();

    /**
     * Started in onCreateView and stopped in finishSetup.
     */
    AnimationDrawable animation;

    /**
     * Created lazily by showWhatsNowDialog and reused afterwards; the first SYNC_PROGRESS event
     * dismisses it.
     */
    OOBEWhatsNowDialogFragment whatsNowDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        JBLog.debug(logTag, "onCreate");

        super.onCreate(savedInstanceState);

        // Must run before onCreateView, which puts bandName into bandNameText, and before any
        // message Runnable formats the other profile fields.
        loadProfile();
        showWhatsNowDialog();

    }

    /**
     * Each value is read with a null default, so an absent preference yields null rather than an
     * empty string.
     */
    public void loadProfile()
    {
        SharedPreferences sharedPrefs = ArmstrongApplication.getInstance().getPreferences();
        this.bandName = sharedPrefs.getString("bandname", null);
        this.gender = sharedPrefs.getString("gender", null);
        this.height = sharedPrefs.getString("height", null);
        this.weight = sharedPrefs.getString("weight", null);
        this.birthdate = sharedPrefs.getString("birthdate", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View main = WidgetUtil.inflateWithFont(getActivity(), R.layout.di, null);

        statusText = (TextView) main.findViewById(R.id.LF);
        progressText = (TextView) main.findViewById(R.id.Lq);
        bandLabelText = (TextView) main.findViewById(R.id.Ke);
        bandDetailText = (TextView) main.findViewById(R.id.JV);
        connectionErrorText = (TextView) main.findViewById(R.id.Lu);
        syncLayout = (RelativeLayout) main.findViewById(R.id.xK);
        syncingText = (TextView) main.findViewById(R.id.Lt);
        bandNameText = (TextView) main.findViewById(R.id.JT);
        detailsLayout = (LinearLayout) main.findViewById(R.id.AY);
        finishedLayout = (LinearLayout) main.findViewById(R.id.xD);
        animationView = (ImageView) main.findViewById(R.id.qR);

        // The background is set from an animation resource and then read back and cast, so the
        // cast holds only while that resource defines an AnimationDrawable.
        animationView.setBackgroundResource(R.anim.i);

        animation = (AnimationDrawable) animationView.getBackground();
        animation.start();

        leftImage = (ImageView) main.findViewById(R.id.rD);
        bandImage = (ImageView) main.findViewById(R.id.rd);

        // Uses the static flag kept by LaunchActivity; if it is false, the error text is shown as
        // soon as the view exists.
        if(!LaunchActivity.bandConnected) showConnectionError();

        bandNameText.setText(bandName);

        // With no current band, the band image keeps whatever the layout defines.
        JBand jband = BandManager.getInstance().getCurrentBand();
        if (jband != null)
        {
            int bandID = jband.getBandId();
            bandImage.setImageResource(BandUtils.getBandImageResource(bandID));
        }

        // Both start hidden: genderMessage reveals detailsLayout at the first progress step, and
        // finishSetup reveals finishedLayout.
        detailsLayout.setVisibility(View.INVISIBLE);
        finishedLayout.setVisibility(View.INVISIBLE);

        return main;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BandManager band = BandManager.getInstance();
        // The listener is registered before the band type is set to Armstrong and the manager is
        // enabled.
        band.addListener(firstSyncListener);
        BandManager.getInstance().setBandType(BandManager.BandType.Armstrong);
        band.setEnabled(true);


    }

    @Override
    public void onPause()
    {
        super.onPause();

        BandManager band = BandManager.getInstance();
        // Removing the listener and disabling the manager on pause keeps band events from reaching
        // this fragment while it is not resumed.
        band.removeListener(firstSyncListener);
        band.setEnabled(false);
    }

    /**
     * Called from listener callbacks, so the visibility changes are posted through UpHandler
     * instead of touching the views directly.
     */
    private void showConnectionError()
    {
        UpHandler.post(this, new Runnable()
        {
            @Override
            public void run()
            {
                connectionErrorText.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Shows the dialog only while ActiveBand reports no connection. The dialog is built once with
     * the Armstrong type, this fragment as target with request code 1, and dialog type 2. The
     * isAdded check keeps repeated calls, such as from tryAgainConnecting, from showing it twice.
     */
    private void showWhatsNowDialog() {
        UpHandler.post(this, new Runnable() {
            @Override
            public void run() {

                if(!ActiveBand.getInstance().isConnected(false))
                {

                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    if (whatsNowDialog == null) {
                        whatsNowDialog = new OOBEWhatsNowDialogFragment();
                        whatsNowDialog.setBandType(BandManager.BandType.Armstrong);
                        whatsNowDialog.setTargetFragment(OOBEPersonalizeBandFragment.this, 1);
                        whatsNowDialog.setDialogType(2);
                    }

                    if (!whatsNowDialog.isAdded())
                        whatsNowDialog.show(trans, "whtsNow");
                }
            }
        });
    }

    private void hideConnectionError()
    {
        UpHandler.post(this, new Runnable()
        {
            @Override
            public void run()
            {
                connectionErrorText.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Retries only by showing the pairing dialog again; the connection error text stays until a
     * later event hides it.
     */
    public void tryAgainConnecting()
    {
        JBLog.debug(logTag, "tryAgainConnecting");

        showWhatsNowDialog();

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        WidgetUtil.releaseView(this.getView());
    }

    /**
     * Translates BandManager events into screen steps. The reachedXPercent flags make each profile
     * message post once per sync run.
     */
    private class FirstSyncImpl implements BandManager.OnBandEventListener
    {
        boolean reached75Percent = false;
        boolean reached50Percent = false;
        boolean reached30Percent = false;
        boolean reached1Percent = false;
        int progressPercent;

        public void onMaybeConnected()
        {
            hideConnectionError();
        }

        public void onProgress(double percentCompleted)
        {

            hideConnectionError();

            progressPercent = (int)percentCompleted;
            // A progress of exactly 0 marks a new sync run, so all flags are cleared and the
            // messages can play again.
            if(percentCompleted == 0)
            {
                reached75Percent = false;
                reached50Percent = false;
                reached30Percent = false;
                reached1Percent = false;
            }

            // The else-if chain posts at most one message per callback, checking the highest
            // threshold first. Example: from 0 a jump to 80 posts only birthdate; a later 85 fails
            // the 75 test, since that flag is set, and posts weight, so skipped steps catch up one
            // per callback.
            if (percentCompleted >= 75 && reached75Percent == false)
            {
                reached75Percent = true;
                UpHandler.post(OOBEPersonalizeBandFragment.this, birthdateMessage);
            }
            else if (percentCompleted >= 50 && reached50Percent == false)
            {
                reached50Percent = true;
                UpHandler.post(OOBEPersonalizeBandFragment.this, weightMessage);
            }
            else if (percentCompleted >= 30 && reached30Percent == false)
            {
                reached30Percent = true;
                UpHandler.post(OOBEPersonalizeBandFragment.this, heightMessage);
            }
            else if (percentCompleted >= 1 && reached1Percent == false)
            {
                reached1Percent = true;
                UpHandler.post(OOBEPersonalizeBandFragment.this, genderMessage);
            }

            // Posted on every callback; the cast truncates, so 42.9 shows as 42.
            UpHandler.post(OOBEPersonalizeBandFragment.this, new ShowProgress((int)percentCompleted));

        }

        public void onBandError(JBand jband, boolean needPairingMode)
        {
            // The log message guards against a null band and logs "null" in that case.
            JBLog.debug(logTag, "Band error > " + (jband != null ? jband.getErrorMessage() : null));

            boolean specialError = false;
            // handleError's return value decides whether the pairing dialog is skipped; only
            // BandArmstrong bands get this special handling.
            if(jband instanceof BandArmstrong)
            {
                specialError = ((BandArmstrong) jband).handleError(OOBEPersonalizeBandFragment.this.getActivity());
            }

            showConnectionError();

            if(needPairingMode && !specialError)
            {
                showWhatsNowDialog();
            }

            if (jband != null)
            {
                jband.release();
            }
        }

        public void onSyncSucceeded(JBand jband)
        {
            // Clears the user's sync-required flag and makes this band the user's current band
            // before the provider refresh and the "oobe_sync" event are saved and sent.
            User.getCurrent().bandSyncRequired = false;
            User.getCurrent().setCurrentBand(jband);
            ArmstrongProvider.refresh();
            SystemEvent.wiredBandSyncEvent(jband, "oobe_sync").save();

            SystemEventRequest.send(OOBEPersonalizeBandFragment.this.getActivity(), 30);

            // finishSetup reads the band from BandManager rather than from this argument, so
            // releasing jband right after posting does not change what it shows.
            UpHandler.post(OOBEPersonalizeBandFragment.this, finishSetup);

            if (jband != null)
            {
                jband.release();
            }
        }

        @Override
        public void onBandEvent(BandManager.BandEvent evt, JBand jband)
        {
            switch(evt)
            {
                // Seven error events call onBandError without pairing mode; only NO_BANDS_FOUND
                // requests it. Any other event is ignored.
                case MAYBE_CONNECTED:
                    onMaybeConnected();
                    break;
                case AUDIO_SESSION_INTERRUPTED:
                case SYNC_FAILED:
                case CANCELED:
                case BAD_PROTOCOL:
                case LOW_AUDIO:
                case REPLUG_DEVICE:
                case UNSUPPORTED_DEVICE:
                    onBandError(jband, false);
                    break;
                case NO_BANDS_FOUND:
                    onBandError(jband, true);
                    break;
                case SYNC_PROGRESS:
                    // Progress means the band is responding, so a pairing dialog still on screen
                    // is dismissed before the progress is handled.
                    if(whatsNowDialog != null)
                        whatsNowDialog.dismiss();
                    onProgress(jband.getSyncProgress());
                    break;
                case SYNC_SUCCEEDED:
                    onSyncSucceeded(jband);
                    break;
            }
        }
    }

    /**
     * Each of these Runnables formats one profile value into a string resource and shows it in
     * statusText, replacing the previous message.
     */
    private Runnable birthdateMessage = new Runnable() {
        @Override
        public void run(){
            String output = getResources().getString(R.string.AZ, birthdate);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(output);
        }
    };

    private Runnable weightMessage = new Runnable() {
        @Override
        public void run(){
            String output = getResources().getString(R.string.Bc, weight);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(output);
        }
    };

    private Runnable heightMessage = new Runnable() {
        @Override
        public void run(){
            String output = getResources().getString(R.string.Bb, height);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(output);
        }
    };

    private Runnable genderMessage = new Runnable() {
        @Override
        public void run(){

            String genderString;
            // Only the exact string "Male" picks the first label; any other value, null included,
            // picks the other.
            if("Male".equals(gender))
                genderString = getString(R.string.Au);
            else
                genderString = getString(R.string.At);

            String output = getResources().getString(R.string.Ba, genderString);
            // This is the 1% step and so the first message of a sync, which is why the details
            // area is revealed here.
            detailsLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(output);
        }
    };

    private Runnable finishSetup = new Runnable() {

        @Override
        public void run() {

            // Stops the animation, swaps the syncing texts and details for the finished layout,
            // and dims both images to half opacity.
            animation.stop();
            syncLayout.setVisibility(View.VISIBLE);
            syncingText.setVisibility(View.INVISIBLE);
            bandNameText.setVisibility(View.INVISIBLE);
            detailsLayout.setVisibility(View.INVISIBLE);
            finishedLayout.setVisibility(View.VISIBLE);

            leftImage.setAlpha(0.5f);
            bandImage.setAlpha(0.5f);

            JBand jband = BandManager.getInstance().getCurrentBand();
            if (jband != null) {
                String bandLabel = LaunchActivity.formatDayCount(getActivity(), jband.getDayCount());
                // The label is wrapped in another string only above five days: a day count of 6
                // uses the wrapping string, while 5 shows the plain label.
                if(jband.getDayCount()>5)
                {
                    bandLabelText.setText(getResources().getString(R.string.An, bandLabel));
                }
                else
                    bandLabelText.setText(bandLabel);

                // The string resource is passed through Html.fromHtml, so any markup in it is
                // rendered rather than shown as text.
                bandDetailText.setText(Html.fromHtml(getResources().getString(R.string.Al, jband.getDayCount())));
            }

            // After 5000 ms setup completes only if the fragment still has an activity; the cast
            // requires that activity to be a LaunchActivity.
            UpHandler.postDelayed(OOBEPersonalizeBandFragment.this, new Runnable() {
                @Override
                public void run() {

                    if(getActivity()!=null)
                        ((LaunchActivity) getActivity()).completeSetup();
                }
            }, 5000);

        }
    };

    /**
     * Captures the percent when it is posted, so each queued update shows the value it was created
     * with, not the latest one.
     */
    private class ShowProgress implements Runnable
    {
        final int percent;

        ShowProgress(int per)
        {

            this.percent = per;
        }

        @Override
        public void run()
        {
            // The text is the number, then "% ", then a resource string; for example, 42 gives
            // "42% " followed by that string.
            progressText.setText(String.valueOf(this.percent) + "% " + getResources().getString(R.string.Ao));
            progressText.setVisibility(View.VISIBLE);
        }
    }

}
