/*
 * Plain data holders for band recordings, with no logic. SleepRecording carries a night's times,
 * scores, sleep-stage durations and arrays of depth and heart-rate ticks. WorkoutRecording carries
 * a workout's times, resolution and WorkoutTick samples.
 */
package com.pridarix.up.datamodel;

public class BandRecordings {

    public static class SleepRecording {

        public String dbid;

        public String bid;
        public String tz;

        public long start_time;
        public long end_time;
        public int time_to_sleep;
        public long sunrise;
        public long sunset;
        public int body;
        public int mind;
        public int awakenings;
        public int quality;

        public long suggested_start_time;
        public long suggested_end_time;
        public long smart_alarm_fire;

        /**
         * Per-sample sleep depth and heart-rate readings; either array may be null when not filled
         * in.
         */
        public Tick[] ticks;
        public HrTick[] hr_ticks;

        public boolean is_recovered;
        public boolean nap;
        public int sleep_secs_awake;
        public int sleep_secs_light;
        public int sleep_secs_deep;
        public int sleep_secs_rem;
        public int sleep_secs_clinical_deep;

        public int band_type;
        public String recovery_xid;

        /**
         * One sleep sample: its time, depth and time offset.
         */
        public static class Tick {
            public long time;
            public int  depth;
            public long time_offset;
        }

        public static class HrTick {
            public long time;
            public int  hr;
        }
    }

    public static class WorkoutRecording {
        public String dbid;
        public String bid;
        /**
         * Starts as null until a name is assigned.
         */
        public String name = null;
        public String tz;

        public long sunrise;
        public long sunset;
        public long start_time;
        public long end_time;
        public int resolution;

        public WorkoutTick[] ticks;
    }
}
