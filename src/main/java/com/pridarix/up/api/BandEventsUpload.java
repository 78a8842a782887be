/*
 * Uploads locally stored workouts and sleep sessions to the band endpoint in one gzipped POST and
 * deletes them locally once the server reports success. isProviderAvailable filters the inputs and
 * loads their ticks from the provider database. It turns sleeps into SleepRecording objects and
 * turns each workout into either a WorkoutRecording or entries in a flat tick list. Each group is
 * serialized to JSON as one form parameter, and when all groups are empty it returns false so
 * nothing is sent. parseBody then deletes every workout and sleep session passed to the
 * constructor, including ones skipped while building the request.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandRecordings;
import com.pridarix.up.datamodel.GSRTick;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.UpApiRequest;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Upload band data
 */

public class BandEventsUpload extends ArmstrongRequest<Boolean> {
    protected final static String TAG = "BandEventsUpload";

    /**
     * Either array may be null or empty; both are deleted in full by parseBody after a successful
     * upload.
     */
    Workout[] workouts = null;
    SleepSession[] sleepSessions = null;

    public BandEventsUpload(Context context, Workout[] workouts, SleepSession[] sleepSessions) {
        // No listener is passed, so the outcome is visible only through local deletion.
        super(context, 0, null);
        this.workouts = workouts;
        this.sleepSessions = sleepSessions;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable()) {
            return false;
        }

        // Filtered copies of the inputs. A single non-local workout abandons the whole upload,
        // while sleeps that are not local or have no ticks are skipped one by one.
        List<Workout> workoutsToUpload = new ArrayList<Workout>();
        List<SleepSession> sleepsToUpload = new ArrayList<SleepSession>();

        if (workouts != null && workouts.length > 0) {

            // First thing, check that all workouts have a local xid!!
            // we cannot upload a local workout without local xid.
            for (Workout workout : workouts) {
                // Returning false here also drops the sleeps of the same call, since none of the
                // request is built.
                if (!workout.isLocal()) {
                    JBLog.debug(TAG, "UploadBandWorkout >>> Workout does not have a local xid");
                    return false;
                }
                workoutsToUpload.add(workout);
            }
        }

        if (sleepSessions != null && sleepSessions.length > 0) {
            for (SleepSession sleep_session : sleepSessions) {
                if (!sleep_session.isLocal()) {
                    JBLog.debug(TAG, "UploadSleepSession >>> sleep does not have a local xid");
                } else {
                    SQLiteDatabase db = ArmstrongProvider.getDatabase();
                    // querySleepTicks fills sleep_ticks from the database; a session is kept only
                    // when the query succeeds and loads at least one tick.
                    boolean ret = sleep_session.querySleepTicks(db);
                    if (ret && sleep_session.sleep_ticks.length != 0) {
                        sleepsToUpload.add(sleep_session);
                    } else {
                        JBLog.debug(TAG, "UploadSleepSession >>> sleep does not have any ticks");
                    }
                }
            }
        }

        // Send request to provider
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Add workouts and sleeps
        BandRecordings.SleepRecording[] sleepRecordings = new BandRecordings.SleepRecording[sleepsToUpload
                .size()];
        // Overwritten by each sleep and then by each workout that gets past the tick check. The
        // value sent is from the last such workout, or from the last sleep when no workout
        // qualifies.
        int batteryLevel = 0;

        // SLEEP SESSIONS
        for (int i = 0; i < sleepsToUpload.size(); i++) {

            // Gather sleep sessions
            SleepSession sleep_session = sleepsToUpload.get(i);

            sleepRecordings[i] = new BandRecordings.SleepRecording();
            sleepRecordings[i].dbid = sleep_session.xid;
            sleepRecordings[i].start_time = sleep_session.time_created;
            sleepRecordings[i].end_time = sleep_session.time_completed;

            JBLog.debug(
                    TAG,
                    "time_created = " + sleep_session.time_created + " ,time_completed = "
                            + sleep_session.time_completed);
            sleepRecordings[i].tz = sleep_session.details.tz;
            sleepRecordings[i].bid = sleep_session.bid;
            sleepRecordings[i].band_type = sleep_session.band_type;
            sleepRecordings[i].smart_alarm_fire = sleep_session.details.smart_alarm_fire;
            sleepRecordings[i].time_to_sleep = sleep_session.details.time_to_sleep;
            sleepRecordings[i].sleep_secs_deep = sleep_session.details.sound;
            sleepRecordings[i].sleep_secs_light = sleep_session.details.light;
            sleepRecordings[i].sleep_secs_awake = sleep_session.details.awake;
            sleepRecordings[i].sleep_secs_clinical_deep = sleep_session.details.clinical_deep;
            sleepRecordings[i].sleep_secs_rem = sleep_session.details.rem;
            sleepRecordings[i].nap = sleep_session.details.nap;
            sleepRecordings[i].mind = sleep_session.details.mind;
            sleepRecordings[i].quality = sleep_session.details.quality;
            sleepRecordings[i].body = sleep_session.details.body;
            sleepRecordings[i].awakenings = sleep_session.details.awakenings;
            // Sized from the ticks loaded during filtering and filled by the loop below.
            sleepRecordings[i].ticks = new BandRecordings.SleepRecording.Tick[sleep_session.sleep_ticks.length];
            sleepRecordings[i].suggested_start_time = sleep_session.details.suggested_start_time;
            sleepRecordings[i].suggested_end_time = sleep_session.details.suggested_end_time;
            sleepRecordings[i].is_recovered = sleep_session.is_recovered;

            // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad tz gives
            // offset 0 rather than an error.
            TimeZone timeZone = TimeZone.getTimeZone(sleep_session.details.tz);
            // The sleep ticks
            for (int j = 0; j < sleep_session.sleep_ticks.length; j++) {
                sleepRecordings[i].ticks[j] = new BandRecordings.SleepRecording.Tick();
                sleepRecordings[i].ticks[j].depth = sleep_session.sleep_ticks[j].depth;
                sleepRecordings[i].ticks[j].time = sleep_session.sleep_ticks[j].time;
                // The raw offset ignores daylight saving and is the same for every tick of the
                // session; a UTC+2 zone gives 7200 seconds each time.
                sleepRecordings[i].ticks[j].time_offset = timeZone.getRawOffset() / 1000;
            }

            // sunrise and sunset come with the sleep session,
            // if not present compute them ourselves.
            if (sleep_session.details.sunrise != 0 && sleep_session.details.sunset != 0) {
                sleepRecordings[i].sunrise = sleep_session.details.sunrise;
                sleepRecordings[i].sunset = sleep_session.details.sunset;
            } else {
                // Session times are in seconds and are scaled to milliseconds for Utils; when it
                // returns null, sunrise and sunset keep their default values.
                Utils.SunriseSunset sun = Utils.getSunriseSunset(
                        sleep_session.time_completed * 1000L,
                        sleep_session.time_created * 1000L);
                if (sun != null) {
                    sleepRecordings[i].sunrise = sun.getSunrise();
                    sleepRecordings[i].sunset = sun.getSunset();
                }
            }

            batteryLevel = sleep_session.battery;

            // include the recovery xid when there is one
            String recoveryXid = sleep_session.recovery_xid;
            // A null or empty recovery xid is left out of the record.
            if (recoveryXid != null && recoveryXid.length() > 0) {
                sleepRecordings[i].recovery_xid = recoveryXid;
            }
        }

        // WORKOUTS SESSIONS
        long sunrise = 0;
        // Shared by all workouts: each one with a computed sun value overwrites the pair, so the
        // request-level values come from the last such workout and stay 0 when there is none.
        long sunset = 0;
        List<BandRecordings.WorkoutRecording> uploadWorkoutList = new ArrayList<BandRecordings.WorkoutRecording>();
        // Holds both WorkoutTick and GSRTick objects, hence Object, and is serialized as one mixed
        // "ticks" JSON array.
        List<Object> uploadTickList = new ArrayList<Object>();
        int bandTicksSize = 0;
        int gsrTicksSize = 0;

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        for (int i = 0; i < workoutsToUpload.size(); i++) {

            // Gather workout
            Workout workout = workoutsToUpload.get(i);

            // Manual workouts are not uploaded here
            if (workout.is_manual) {
                continue;
            }

            // Add its band ticks
            workout.queryBandEvents(db);
            // A workout with no band ticks is deleted from local storage on the spot and not
            // uploaded.
            if (workout.band_ticks == null || workout.band_ticks.length == 0) {
                JBLog.debug(TAG, "BandEventsUpload >>> Workout with no ticks... Invalid workout!");
                workout.delete();
                continue;
            }

            // Add gsr ticks
            workout.queryGSRTickBandEvents(db);
            // GSR ticks are optional; a workout without them is still uploaded.
            if (workout.gsr_ticks == null || workout.gsr_ticks.length == 0) {
                JBLog.debug(TAG, "BandEventsUpload >>> Workout with no gsr ticks");
            }

            // get the sunrise and sunset directly, keeping the last one
            Utils.SunriseSunset sun = Utils.getSunriseSunset(workout.time_completed * 1000L,
                    workout.time_created * 1000L);
            if (sun != null) {
                sunrise = sun.getSunrise();
                sunset = sun.getSunset();
            }

            // a non background workout is sent as a whole recording,
            // otherwise its ticks are added to the tick list
            if (!workout.background) {
                JBLog.debug(TAG, "workout is background");
                // This form carries only the band tick array; gsr ticks go out only for background
                // workouts.
                BandRecordings.WorkoutRecording uploadWorkout = new BandRecordings.WorkoutRecording();

                uploadWorkout.dbid = workout.xid;
                uploadWorkout.start_time = workout.time_created;
                uploadWorkout.end_time = workout.time_completed;
                uploadWorkout.tz = workout.details.tz;
                uploadWorkout.bid = workout.bid;
                uploadWorkout.resolution = workout.resolution;
                uploadWorkout.ticks = workout.band_ticks;
                uploadWorkout.sunrise = sunrise;
                uploadWorkout.sunset = sunset;

                uploadWorkoutList.add(uploadWorkout);

            } else {
                // Background workouts add their ticks to the shared list instead; the two counters
                // below feed only the log message.
                for (WorkoutTick tick : workout.band_ticks) {

                    uploadTickList.add(tick);
                    if (tick.steps > 50) {
                    }
                }

                if (workout.gsr_ticks != null) {
                    for (GSRTick gsrTick : workout.gsr_ticks) {
                        uploadTickList.add(gsrTick);
                    }
                }

                if (workout.band_ticks != null) {
                    bandTicksSize += workout.band_ticks.length;
                }
                if (workout.gsr_ticks != null) {
                    gsrTicksSize += workout.gsr_ticks.length;
                }
            }

            batteryLevel = workout.battery;

        }

        // Set by any of the three JSON groups; if it stays false the method returns false and no
        // request is made.
        boolean expectResult = false;

        // Reflects whether the app is in the foreground when the request is built, not any
        // workout's background flag.
        params.add(new BasicNameValuePair("is_background", ArmstrongApplication.getInstance()
                .isForeground() ? "false" : "true"));

        if (uploadWorkoutList != null && uploadWorkoutList.size() > 0) {
            JBLog.debug(TAG, "Workout Recordings needs upload");

            String workoutRecordings = Builder.generateJson(uploadWorkoutList);
            params.add(new BasicNameValuePair("workout_recordings", workoutRecordings));
            expectResult = true;
        }
        if (uploadTickList != null && uploadTickList.size() > 0) {
            JBLog.debug(TAG, "WorkoutUpload : Uploading %d workout ticks %d gsr ticks. Total %d",
                    bandTicksSize, gsrTicksSize, bandTicksSize + gsrTicksSize);
            String ticksString = Builder.generateJson(uploadTickList);
            params.add(new BasicNameValuePair("ticks", ticksString));
            expectResult = true;
        }

        // sleepRecordings is always a freshly allocated array here, so only its length decides
        // whether sleeps are sent.
        if (sleepRecordings != null && sleepRecordings.length > 0) {
            JBLog.debug(TAG, "Sleeps Recordings needs upload");
            String sleeps = Builder.generateJson(sleepRecordings);
            params.add(new BasicNameValuePair("sleep_recordings", sleeps));
            expectResult = true;
        }

        if (expectResult) {
            stopThreading();

            // Request-level tz is the device's current offset in seconds including daylight
            // saving: a ZONE_OFFSET of 3,600,000 ms plus a DST_OFFSET of 3,600,000 ms gives 7200.
            // This differs from the per-tick offset, which uses the raw offset.
            Calendar c = Calendar.getInstance();
            int offset = c.get(Calendar.DST_OFFSET);
            offset += c.get(Calendar.ZONE_OFFSET);
            offset /= 1000;

            params.add(new BasicNameValuePair("process", "1"));

            params.add(new BasicNameValuePair("tz", String.valueOf(offset)));

            if (batteryLevel > 0) {
                // The sent value is one less than the stored value, so a stored 80 is sent as
                // "79"; zero or less omits the parameter.
                params.add(new BasicNameValuePair("battery", String.valueOf(batteryLevel - 1)));
            }

            // Only workout-derived values reach this level; sleep sunrise and sunset travel inside
            // each sleep record.
            if (sunrise != 0 && sunset != 0) {
                params.add(new BasicNameValuePair("sunrise", String.valueOf(sunrise)));
                params.add(new BasicNameValuePair("sunset", String.valueOf(sunset)));
            }
            // Take the band type from the first workout if available,
            // otherwise from the current band.
            if (workouts != null && workouts.length > 0) {
                // Read from the first element of the original array, whether or not that workout
                // was uploaded.
                JBLog.debug(TAG, "workout :band_type value = " + (workouts[0]).band_type);
                params.add(new BasicNameValuePair("band_type",
                        String.valueOf((workouts[0]).band_type)));
            } else {
                // With no current band, band_type is omitted.
                JBand band = BandManager.getInstance().getCurrentBand();
                if (band != null) {
                    JBLog.debug(TAG, "band :band_type value = " + (band).getBandType().getCode());
                    params.add(new BasicNameValuePair("band_type",
                            String.valueOf((band).getBandType().getCode())));
                }
            }

            description = NudgeUrl.getBandUrl();
            apiRequest.withUrl(description);
            apiRequest.withGzip();
            apiRequest.withPostParams(params);
        } else {
            return false;
        }

        // Reached only on the request path, because the else branch returns first.
        apiRequest.disableRetry();
        apiRequest.withMethod("POST");
        return true;
    }

    @Override
    protected boolean parseBody(String jsonString) {
        // Deletion happens only on a success status; otherwise local data is left in place. Either
        // way parseBody returns true.
        if (UpApiRequest.isSuccess(getStatusCode())) {
            if (workouts != null) {
                for (Workout workout : workouts) {
                    workout.delete();
                }
            }

            if (sleepSessions != null) {
                for (SleepSession session : sleepSessions) {
                    session.delete();
                }
            }
        }

        return true;
    }
}
