/*
 * Hosts a screen of debug controls that each run one app action on a button press, such as marking
 * the current band for sync, pinging a connected watch, opening review screens with fixed ids, or
 * firing a notification. Its main shared state is rateConfig, a rating-dialog config loaded once
 * when the activity is built. Three spinners that share one 0–10 adapter edit that config in
 * memory, and it is written back only when the save button is pressed. Most handlers look up the
 * current band from BandManager each time and return without doing anything when there is none.
 */
package com.pridarix.up.staging;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.DataLinkManager;
import com.pridarix.framework.wearlink.wearmodel.WearableInfo;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.api.FeaturesRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBWear;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.bands.MockJBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.localnotifications.RhrNotificationsUtils;
import com.pridarix.up.main.AppUpgradeActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.ui.JRateDialog;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HealthChartingActivity extends UpActivity {

    protected static final String TAG = "HealthChartingActivity";
    /**
     * Created with the activity, so spinner edits made here stay in this object until the save
     * handler passes it to saveDebugConfig.
     */
    private JRateDialog.Config rateConfig = JRateDialog.loadDebugConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(WidgetUtil.inflateWithFont(this, R.layout.a, null));

        BreadCrumbView crumb = (BreadCrumbView) findViewById(R.id.dQ);
        // Ten crumbs give onNext and onPrev a fixed range to step through.
        crumb.setCrumbCount(10);

        GoalSliderView goalSliderView = (GoalSliderView) findViewById(R.id.nj);
        // Only the progress callback does anything, and it just logs the value.
        goalSliderView.setSeekChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "The Progress is " + progress);                
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
                
            }
        });
        
        findViewById(R.id.KM).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                JBand band = BandManager.getInstance().getCurrentBand();
                if (band == null) {
                    return;
                }
                // The key joins the user's xid with the band id, so each user and band pair has
                // its own flag; for example, xid "u1" and bid "b2" give "u1b2".
                String key = User.getCurrent().xid + band.getBid();
                // Uses commit rather than apply so the flag is written before the sync below is
                // triggered.
                ArmstrongApplication.getInstance().getPreferences().edit().putBoolean(key, true).commit();
                UPService.triggerSync();
            }
        });
        
        findViewById(R.id.li).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Registers the receiver before pinging so a reply to this ping can reach it.
                DataLinkManager.getInstance(HealthChartingActivity.this).registerDataReceiver(echoReceiver);
                JBWear.getInstance().pingConnectedNode();                
            }
        });

        findViewById(R.id.acS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JBand band = BandManager.getInstance().getCurrentBand();
                // Only Android Wear bands take this path; any other band type, or no band at all,
                // does nothing.
                if(band != null && band.getBandType() == BandManager.BandType.Android_wear) {
                    band.isCharging();
                }                
            }
        });

        findViewById(R.id.Er).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               JBWear.getInstance().refreshConnectedNode(true);
            }
        });
        
        // Each value equals its own index, so indexOf(n) is n for stored values 0 to 10 and -1 for
        // anything else.
        final List<Integer> values = new ArrayList<Integer>(Arrays.asList(0,1,2,3,4,5,6,7,8,9,10));
        
        // One adapter is shared by all three spinners, so they all offer the same 0–10 choices.
        final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, values);
        
        final Spinner launchCountSpinner = (Spinner)findViewById(R.id.wl);        
        launchCountSpinner.setAdapter(adapter);
        
        // Copies the stored count into the in-memory config before the spinner shows it, so saving
        // without any change writes the same value back.
        rateConfig.setLaunchCount(JRateDialog.getConfigLaunchCount());
        launchCountSpinner.setSelection(values.indexOf(JRateDialog.getConfigLaunchCount()));
        
        launchCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                JBLog.debug(TAG, " launchCountSpinner i "+i+" val "+values.get(i));
                rateConfig.setLaunchCount(values.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        final Spinner minuteRangeSpinner = (Spinner)findViewById(R.id.wk);        
        minuteRangeSpinner.setAdapter(adapter);
        
        // Passes false when seeding from the stored value and true when the user picks a value
        // below.
        rateConfig.setInstallMinuteRange(JRateDialog.getConfigInstallMinuteRange(), false);
        minuteRangeSpinner.setSelection(values.indexOf(JRateDialog.getConfigInstallMinuteRange()));
        
        minuteRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                JBLog.debug(TAG, " minuteRangeSpinner i "+i+" val "+values.get(i));
                rateConfig.setInstallMinuteRange(values.get(i), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        final Spinner dayRangeSpinner = (Spinner)findViewById(R.id.wn);        
        dayRangeSpinner.setAdapter(adapter);
        
        // Although it sits in the day-range spinner, this drives the reminder minute range, using
        // the same false-then-true pattern as the install range.
        rateConfig.setReminderMinuteRange(JRateDialog.getConfigReminderMinuteRange(), false);
        dayRangeSpinner.setSelection(values.indexOf(JRateDialog.getConfigReminderMinuteRange()));
        
        dayRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                JBLog.debug(TAG, " dayRangeSpinner i "+i+" val "+values.get(i));
                rateConfig.setReminderMinuteRange(values.get(i), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        findViewById(R.id.wp).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Persists everything the spinners have changed; leaving the screen without
                // pressing this loses those edits.
                JRateDialog.saveDebugConfig(rateConfig);
            }
        });
        
        findViewById(R.id.wo).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                JRateDialog.reset();
            }
        });
        
        ((TextView)findViewById(R.id.wj)).setText(String.valueOf(rateConfig.getInstallDayRange()));
        ((TextView)findViewById(R.id.wm)).setText(String.valueOf(rateConfig.getReminderDayRange()));
    }

    /**
     * Overwrites the token on the in-memory current user only; nothing here saves it.
     */
    public void onInvalidateUserToken(View v) {
        User current = User.getCurrent();
        current.token = "bad_token";
    }

    public void onFetchFeatures(View v) {
        FeaturesRequest fr = new FeaturesRequest(this, null);
        fr.enqueue();
    }

    public void onGetContacts(View v) {
        // Opens the system picker over email contacts with request code 1.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    public void onAddFakeSteps(View v) {
        JBand band = BandManager.getInstance().getCurrentBand();
        // Fake steps are imported only when the current band is a MockJBand; with a real band or
        // no band the call does nothing.
        if (band instanceof MockJBand) {
            ((MockJBand) band).importBackgroundSteps();
        }
    }

    public void onOpenSleepReview(View v) {
        // Each launch handler below passes a fixed id or offset, so every press opens the same
        // item.
        SleepReviewActivity.launch(this, "K7XxHzKGRnY");
    }

    public void onOpenMoveReview(View v) {
        MoveReviewActivity.launchForEvent(this, "T2_4Yc-_DiQ");
    }

    public void onAppUpgrade(View v) {
        Intent intent = new Intent(this, AppUpgradeActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onTriggerRHR(View v) {
        RhrNotificationsUtils.showNotification(getApplicationContext(), RhrNotificationsUtils.RhrNotificationType.FIRST_MOVE, 0);
    }

    public void onTriggerBandImport(View v) {
        BandManager.getInstance().resetBandSync();
    }

    public void onFoodReview(View v) {
        FoodReviewActivity.start(this, "l-B3RJnypDw");
    }

    public void onOpenMoveReviewDay(View v) {
        // Passes 0 days back, meaning the current day's review.
        MoveReviewActivity.launchForDaysBack(this, 0);
    }

    public void onNext(View v) {
        // Looks the crumb view up again on each press instead of keeping a field.
        BreadCrumbView crumb = (BreadCrumbView) findViewById(R.id.dQ);
        crumb.selectNext();
    }

    public void onPrev(View v) {
        BreadCrumbView crumb = (BreadCrumbView) findViewById(R.id.dQ);
        crumb.selectPrevious();
    }

    public void onInsightAction(View v) {
        Intent intent = new Intent(this, InsightActionURLTestActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * The receiver is registered by the ping handler, and its callback ignores the info and data
     * it receives.
     */
    final EchoReceiver echoReceiver = new EchoReceiver();
    private class EchoReceiver extends JBWear.AbstractEchoReceiver {
        @Override public void onInfoReceived(WearableInfo info, String data) {
        }
    }
}
