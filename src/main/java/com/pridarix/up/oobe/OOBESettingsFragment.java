/*
 * Finishes onboarding once an account exists, moving choices from the shared UserProfileSelection
 * into the user and then onto the server. onAccountReady binds the current band, makes the user
 * current and sets the first-time preference. If the user has no settings, saveProfile runs at
 * once as a first-time save. Otherwise server settings are fetched and merged first, and goals,
 * sharing and bandless setup are skipped. saveProfile then starts three uploads in a fixed order,
 * settings, sharing and goals, each begun only when the previous one returned true. A null or
 * false result stops the chain with a toast and onUploadFailed, while success at the end calls
 * completeOobe.
 */
package com.pridarix.up.oobe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.utils.CrashlyticsUtils;
import com.pridarix.up.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class OOBESettingsFragment extends WizardFragment
{
    private static final String TAG = OOBESettingsFragment.class.getSimpleName();
    /**
     * Preference key that onAccountReady sets to true on both branches, whether or not the user
     * already had settings.
     */
    public static String FIRST_TIME_USER_KEY = "first_time_user";

    private UserProfileSelection profileSelection;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shared singleton read by bindBandToUser, saveProfile and saveGoals, so onAccountReady
        // must not run before the view has been created.
        profileSelection = UserProfileSelection.getInstance();
    }

    /**
     * user account exists; bind the band, store the user as current and save the profile
     */
    protected void onAccountReady(User user)
    {
        // The spinner shown here is hidden only by completeOobe or onUploadFailed, so every path
        // through the upload chain must reach one of them.
        showProgress();
        bindBandToUser(user, BandManager.getInstance().getCurrentBand());

        JBLog.info(TAG, "UserXID onUserAccountReady:setUserXid =" + user.xid);
        Utils.setUserXid(getActivity(), user.xid);
        User.setCurrent(user);

        SharedPreferences.Editor editor =
                ArmstrongApplication.getInstance().getPreferences().edit();
        editor.putBoolean(FIRST_TIME_USER_KEY, true);
        editor.apply();

        // A user with no settings is treated as first-time, so saveProfile adds goals, sharing and
        // bandless setup. A user with settings is first merged with the server copy and saved
        // without them.
        if (user.settings == null)  {
            saveProfile(user, true);
        } else {
            final SettingsRequest.GetUserSettingsFromServer getUserInterface = new SettingsRequest.GetUserSettingsFromServer(getActivity(), new TaskHandler(this) {
                @Override
                public void handleResult(Object result, ArmstrongTask task) {
                    onSettingsFetched((User)result, task);
                }

                public void onSettingsFetched(User fromServer, ArmstrongTask<User> asyncTask) {
                    User u = User.getCurrent();
                    u.update(fromServer, true); // load settings
                    saveProfile(u, false);
                }
            });
            getUserInterface.detach();
            getUserInterface.enqueue();
        }

    }

    private void bindBandToUser(User user, JBand band)
    {
        user.band_name = profileSelection.getNickname();

        // Clearing bid when there is no band keeps an earlier band id from staying on the user
        // record before User.updateBand.
        if (band != null)
            user.bid = band.getBid();
        else
            user.bid = null;

        User.updateBand(user);

        if (band != null) {
            JBLog.info(TAG, band.toString());
            band.assignUser(user);
        }

        JBLog.info(TAG, user.toString());
        // Only a wearable-type band cancels Armstrong pairing. No band, or a band of another type,
        // starts it.
        if (band != null && band.isWearableType()) {
            BandManager.getInstance().cancelPairing(BandManager.BandType.Armstrong);
        } else {
            BandManager.getInstance().startPairing(BandManager.BandType.Armstrong);
        }

        CrashlyticsUtils.setBandInfo(user.xid, user.name, user.email);
        BandManager.getInstance().switchUserWithCacheReset(user, true);

    }

    private void saveProfile(User user, boolean isFirstTimeUser)
    {
        // update user settings based on oobe profile settings selections
        Calendar cal = new GregorianCalendar();
        // The selection's start time is in seconds and Calendar wants milliseconds, so 86400
        // becomes 86400000. The long literal keeps the product from overflowing int.
        cal.setTimeInMillis(profileSelection.getStartTime() * 1000L);

        String birth_date = User.dobFormat.format(cal.getTime());
        user.band_name = profileSelection.getNickname();

        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            // The nickname is copied to the band as well, so band and user carry the same name
            // before the upload.
            band.setName(user.band_name);
            band.assignUser(user);
        }

        // update basic_info
        User.BasicInfo info = user.basic_info();
        info.height = profileSelection.getHeight();
        info.weight = profileSelection.getWeight();
        info.gender = profileSelection.getGender();
        // The units selection is stored through its code, not as the enum itself.
        info.metric = profileSelection.getUnits().getCode();
        info.dob = birth_date;

        // Goals, sharing and bandless setup are written only on the first-time path, so existing
        // server values are not overwritten by the merge path.
        if(isFirstTimeUser){
            saveGoals();
            user.saveSharing(true);
            user.enable_bandless = enableBandless(user.xid);
        }
        user.saveSettings(true, true);
        // includeBandType is true only for first-time users and is passed on to setIncludeBandType
        // in uploadSettings.
        submitSettings(user.xid, isFirstTimeUser);
    }

    protected void completeOobe()
    {
        // profile info is uploaded
        hideProgress();
        routeToNextScreen();
    }

    protected void onUploadFailed()
    {
        hideProgress();
    }


    private void submitSettings(String xid, boolean includeBandType)
    {
        uploadSettings(xid, includeBandType);
    }



    private void saveGoals()
    {
        User current = User.getCurrent();

        // The step goal is multiplied by 60 before storage, so a selection of 150 is saved as
        // 9000. The last argument is always 0 here.
        current.up_goals =
            new User.UpGoals(profileSelection.getAge(), profileSelection.getStepGoal() * 60, 0);

        Utils.WeightGoalType weightGoalType = profileSelection.getWeightGoalType();
        // Weight tracking is switched on only for these three goal types. Any other type leaves
        // the default body goals.
        if (weightGoalType == Utils.WeightGoalType.LOSE_WEIGHT
            || weightGoalType == Utils.WeightGoalType.MAINTAIN_WEIGHT
            || weightGoalType == Utils.WeightGoalType.GAIN_WEIGHT) {

            current.up_goals.body.weight_tracking = true;
            // The enum ordinal is what gets stored, so reordering WeightGoalType would change the
            // saved intent values.
            current.up_goals.body.weight_intent = weightGoalType.ordinal();
            current.up_goals.body.weight = profileSelection.getWeightGoal();
        }

        current.saveGoals(true);
    }

    // turn on the motion sensor setting when bandless tracking is available; true only if it was saved here
    private boolean enableBandless(String xid) {
        // Returns false for a null or empty xid, no coprocessor pairing, missing settings, a
        // setting that is already on, or a failed save. The band listener is registered even when
        // nothing is saved.
        boolean result = false;
        if (xid != null && xid.isEmpty() == false) {
            if(BandManager.getInstance().isCoprocessorPairingAvailable()){
                BandlessStepCollector.getInstance().registerBandListener(JBand.RecordingState.TIMED_STEP, getActivity());
                ApplicationSettings settings = ApplicationSettings.getEvent(xid);
                // If the motion sensor setting is already on, the result stays false, so
                // user.enable_bandless is set to false in that case.
                if (settings != null && settings.motion_sensor_setting == false) {
                    settings.motion_sensor_setting = true;
                    settings.xid = xid;
                    try {
                        settings.save();
                        result = true;
                    } catch (Exception e) {
                        JBLog.error(TAG, e.getMessage());
                        result = false;
                    }
                }
            }
        }
        return  result;
    }

    private void uploadSettings(final String xid, final boolean includeBandType)
    {
        JBLog.debug(TAG, "uploadSettings ");

        SettingsRequest.UpdateSettings updateSettings = new SettingsRequest.UpdateSettings(getActivity(), xid, new TaskHandler(this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onResult((Boolean)result, task);
            }
            public void onResult(Boolean result, ArmstrongTask<Boolean> asyncTask) {
                JBLog.debug(TAG, "uploadSettings: "+result);
                // A null or false result ends the chain here, and the sharing and goals uploads
                // are never sent.
                if (result == null || result == Boolean.FALSE) {
                    Toast.makeText(OOBESettingsFragment.this.getActivity(), R.string.upload_settings_failed, Toast.LENGTH_LONG).show();
                    onUploadFailed();
                } else {
                    // Sharing is uploaded only after settings succeed, which gives the chain its
                    // strict order.
                    uploadSharing(xid);
                }
            }
        }, false);
        updateSettings.setIncludeBandType(includeBandType);
        updateSettings.enqueue();
    }

    private void uploadSharing(final String xid)
    {
        JBLog.debug(TAG, "uploadSharing ");

        SettingsRequest.UpdateSharing req = new SettingsRequest.UpdateSharing(getActivity(), xid, new TaskHandler(this) {

            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onResult((Boolean)result, task);
            }

            public void onResult(Boolean result, ArmstrongTask<Boolean> asyncTask) {
                JBLog.debug(TAG, "uploadSharing: "+result);
                if (result == null || result == Boolean.FALSE) {
                    Toast.makeText(OOBESettingsFragment.this.getActivity(), R.string.upload_sharing_failed, Toast.LENGTH_LONG).show();
                    onUploadFailed();
                } else {
                    // Goals follow sharing only on success. Any failure has already hidden the
                    // progress spinner through onUploadFailed.
                    uploadGoals(xid);
                }
            }
        }, false);
        req.enqueue();
    }

    private void uploadGoals(final String xid)
    {
        JBLog.debug(TAG, "uploadGoals");

        SettingsRequest.UpdateGoals req = new SettingsRequest.UpdateGoals(getActivity(), xid, new TaskHandler(this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onResult((Boolean)result, task);
            }

            public void onResult(Boolean result, ArmstrongTask<Boolean> asyncTask) {
                JBLog.debug(TAG, "uploadGoals: "+result);
                if (result == null || result == Boolean.FALSE) {
                    Toast.makeText(OOBESettingsFragment.this.getActivity(), R.string.upload_goals_failed, Toast.LENGTH_LONG).show();
                    onUploadFailed();
                } else {
                    // This is the only place the chain succeeds, after settings, sharing and goals
                    // have all returned true.
                    completeOobe();
                }
            }
        }, false);
        req.enqueue();
    }

    protected void routeToNextScreen() {
        // Subclasses can override this to change where the wizard goes after a successful upload.
        AfterCreateAccountBehavior.routeAfterAccountCreation(activity, getWizard());
    }
}
