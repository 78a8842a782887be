/*
 * Static helpers that turn integer workout sub-type codes into drawable and string resource ids,
 * format elapsed times and durations for display, and estimate calories burned. The nested enum
 * pairs each code from 0 to 29 with a lowercase label and offers lookups in both directions. The
 * many switch-based methods each map the same codes to a different family of resources, and each
 * has its own fallback for codes it does not list. The time helpers compare a timestamp in epoch
 * seconds with the current clock and pick a minute, hour, day or formatted-date string. The
 * calorie estimate reads a MET value for the type and level from a flat table and scales it by a
 * sex-specific formula over weight, height and age; the methods keep no state between calls, so
 * they can be called in any order.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.feed.Event;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Holds only static members. The int TYPE_ constants carry the same values as the enum ids, so
 * either form can stand in for the other after converting with getId or fromId.
 */
public class ActivityUtil {
    /**
     * Sub-type codes used by the switch methods below. Several switches use the literal value (22,
     * 23, 26, 27, 28) instead of the constant that has that value, so searching for a constant's
     * name misses those cases.
     */
    public static final int TYPE_WALK = 1;
    public static final int TYPE_RUN = 2;
    public static final int TYPE_LIFT_WEIGHTS = 3;
    public static final int TYPE_CROSS_TRAIN = 4;
    public static final int TYPE_NIKE_TRAINING = 5;
    public static final int TYPE_BIKE = 14;
    public static final int TYPE_ELLIPTICAL = 15;
    public static final int TYPE_TENNIS = 18;
    public static final int TYPE_BASKETBALL = 19;
    public static final int TYPE_SOCCER = 21;
    public static final int TYPE_SKI_SNOWBOARD = 22;
    public static final int TYPE_DANCE = 23;
    public static final int TYPE_HIKE = 24;
    public static final int TYPE_STATIONARY_BIKE = 26;
    public static final int TYPE_CARDIO = 27;
    public static final int TYPE_GAME = 28;
    public static final int TYPE_OTHER = 29;

    /**
     * The null-tolerant methods below substitute this 0 for a null Integer sub-type before
     * switching, and fromId maps 0 to UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * Same value as TYPE_OTHER, so the two names are interchangeable in comparisons, and one
     * switch cannot list both as case labels.
     */
    public static final int TYPE_OTHER_ALIAS = 29;

    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_SIX = 6;
    public static final int LEVEL_SEVEN = 7;
    public static final int LEVEL_EIGHT = 8;
    public static final int LEVEL_NINE = 9;
    public static final int LEVEL_TEN = 10;

    public static final int GRADE_ZERO = 0;
    public static final int GRADE_ONE = 1;
    public static final int GRADE_TWO = 2;
    public static final int GRADE_THREE = 3;
    public static final int GRADE_FOUR = 4;
    public static final int GRADE_FIVE = 5;

    public static final int OPTION_ONE = 1;
    public static final int OPTION_TWO = 2;

    public static final int CODE_101 = 101;
    public static final int CODE_102 = 102;

    //calorie burn calculation
    public static final float CALORIE_BASE_MALE = 66.473f;
    /**
     * Each male/female pair feeds one term of calculateCaloriesBurned: weight times the weight
     * coefficient, plus height times 100 times the height coefficient, plus the base, minus age
     * times the age coefficient. The values are those of the original Harris–Benedict equation,
     * whose height term works in centimetres.
     */
    public static final float CALORIE_BASE_FEMALE = 655.0955f;
    public static final float CALORIE_HEIGHT_MALE = 5.0033f;
    public static final float CALORIE_HEIGHT_FEMALE = 1.8496f;
    public static final float CALORIE_WEIGHT_MALE = 13.7516f;
    public static final float CALORIE_WEIGHT_FEMALE = 9.5634f;
    public static final float CALORIE_AGE_MALE = 6.755f;
    public static final float CALORIE_AGE_FEMALE = 4.6756f;

    /**
     * Ids run from 0 to 29 with no gaps or repeats, and each label is a distinct lowercase string,
     * so each lookup below finds at most one constant. Declaration order follows ascending id, but
     * neither lookup depends on that order.
     */
    public enum WorkoutSubType {
        UNKNOWN(TYPE_UNKNOWN, "unknown"),
        WALK(TYPE_WALK, "walk"),
        RUN(TYPE_RUN, "run"),
        LIFT_WEIGHTS(TYPE_LIFT_WEIGHTS, "lift_weights"),
        CROSS_TRAIN(TYPE_CROSS_TRAIN, "cross_train"),
        NIKE_TRAINING(TYPE_NIKE_TRAINING, "nike_training"),
        YOGA(6, "yoga"),
        PILATES(7, "pilates"),
        BODY_WEIGHT_EXERCISE(8, "body_weight_exercise"),
        CROSSFIT(9, "crossfit"),
        P90X(10, "p90x"),
        ZUMBA(11, "zumba"),
        TRX(12, "trx"),
        SWIM(13, "swim"),
        BIKE(TYPE_BIKE, "bike"),
        ELLIPTICAL(TYPE_ELLIPTICAL, "elliptical"),
        BAR_METHOD(16, "bar_method"),
        KINECT_EXERCISES(17, "kinect_exercises"),
        TENNIS(TYPE_TENNIS, "tennis"),
        BASKETBALL(TYPE_BASKETBALL, "basketball"),
        GOLF(20, "golf"),
        SOCCER(TYPE_SOCCER, "soccer"),
        SKI_SNOWBOARD(TYPE_SKI_SNOWBOARD, "ski_snowboard"),
        DANCE(TYPE_DANCE, "dance"),
        HIKE(TYPE_HIKE, "hike"),
        CROSS_COUNTRY_SKIING(25, "cross_country_skiing"),
        STATIONARY_BIKE(TYPE_STATIONARY_BIKE, "stationary_bike"),
        CARDIO(TYPE_CARDIO, "cardio"),
        GAME(TYPE_GAME, "game"),
        OTHER(TYPE_OTHER, "other");


        /**
         * Numeric code shared with the TYPE_ constants and with the literal cases in the switch
         * methods.
         */
        private final int id;
        /**
         * Lowercase text key that fromLabel matches without regard to case.
         */
        private final String label;

        private WorkoutSubType(int id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Scans values() in order and uses equalsIgnoreCase, so "RUN" and "Run" both return RUN. A
         * null or unmatched label returns null rather than UNKNOWN, so callers must handle null;
         * the text "unknown" does match UNKNOWN.
         */
        public static WorkoutSubType fromLabel(String label) {
            if (label != null) {
                for (WorkoutSubType type : WorkoutSubType.values()) {
                    if (label.equalsIgnoreCase(type.label)) {
                        return type;
                    }
                }
            }
            return null;
        }

        /**
         * Takes a boxed Integer so that a missing id passes through as null, and intValue() runs
         * only after the null check. For example fromId(13) returns SWIM, fromId(0) returns
         * UNKNOWN, and fromId(30) or fromId(null) returns null.
         */
        public static WorkoutSubType fromId(Integer id) {
            if (id != null) {
                for (WorkoutSubType type : WorkoutSubType.values()) {
                    if (id.intValue() == type.id) {
                        return type;
                    }
                }
            }
            return null;
        }

        public String getLabel() {
            return label;
        }

        public int getId() { return id; }

    }

    // MET values, five intensity levels per workout type
    static float[] MET_VALUES = {
            3.7f, 4.8f, 6.2f, 7.2f, 8.0f,
            3.5f, 4.3f, 5.0f, 7.2f, 9.5f,
            6.0f, 7.4f, 9.0f, 11.0f, 13.3f,
            3.5f, 4.3f, 5.1f, 6.0f, 7.0f,
            3.7f, 4.8f, 6.2f, 7.2f, 8.0f,
            2.8f, 3.5f, 4.3f, 6.1f, 8.0f,
            2.0f, 2.5f, 3.3f, 3.6f, 4.0f,
            1.9f, 2.3f, 3.0f, 3.5f, 4.0f,
            2.8f, 3.8f, 5.0f, 6.5f, 8.0f,
            5.0f, 6.4f, 8.0f, 10.0f, 12.0f,
            4.5f, 5.7f, 6.5f, 7.8f, 10.0f,
            5.0f, 5.5f, 7.3f, 8.6f, 9.5f,
            3.7f, 4.7f, 5.8f, 7.2f, 8.0f,
            3.5f, 6.0f, 8.3f, 10.3f, 13.8f,
            4.0f, 5.8f, 7.5f, 11.8f, 13.0f,
            3.5f, 4.3f, 5.0f, 7.2f, 9.5f,

            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,

            4.5f, 6.0f, 7.3f, 8.0f, 8.7f,
            4.5f, 6.0f, 6.5f, 8.0f, 9.3f,
            3.5f, 4.3f, 4.8f, 5.3f, 5.3f,
            4.6f, 5.8f, 7.0f, 8.5f, 10.0f,
            4.3f, 4.8f, 5.3f, 6.6f, 8.0f,
            5.0f, 6.0f, 7.3f, 8.5f, 9.5f,
            5.4f, 6.5f, 7.3f, 8.5f, 11.0f,
            6.8f, 7.9f, 9.0f, 13.5f, 15.5f,
            3.5f, 4.8f, 6.8f, 11.0f, 14.0f,
            2.8f, 4.5f, 6.0f, 7.8f, 9.5f,
            2.3f, 3.0f, 3.8f, 5.0f, 7.2f,
            3.7f, 4.8f, 6.2f, 7.2f, 8.0f,

    };

    /**
     * Intensity levels 1 to 5 as read by getIntensityLabel, which treats null as INTENSITY_LOW and
     * returns an empty string for any value outside this range.
     */
    public static final int INTENSITY_LOW = 1;
    public static final int INTENSITY_MEDIUM = 2;
    public static final int INTENSITY_HIGH = 3;
    public static final int INTENSITY_VERY_HIGH = 4;
    public static final int INTENSITY_MAX = 5;

    /**
     * Same value as INTENSITY_MAX, so the two names cannot both appear as case labels in one
     * switch.
     */
    public static final int INTENSITY_MAX_ALIAS = 5;

    /**
     * Tag passed to JBLog.debug by getMealsDataPath and calculateCaloriesBurned.
     */
    protected static final String LOG_TAG = "armstrong.utils.ActivityUtil";

    /**
     * Category codes 1 to 8 as plain ints.
     */
    public static final int CATEGORY_ONE = 1;
    public static final int CATEGORY_TWO = 2;
    public static final int CATEGORY_THREE = 3;
    public static final int CATEGORY_FOUR = 4;
    public static final int CATEGORY_FIVE = 5;
    public static final int CATEGORY_SIX = 6;
    public static final int CATEGORY_SEVEN = 7;
    public static final int CATEGORY_EIGHT = 8;

    /**
     * Aliases carrying the same values as CATEGORY_ONE and CATEGORY_EIGHT.
     */
    public static final int CATEGORY_ONE_ALIAS = 1;
    public static final int CATEGORY_EIGHT_ALIAS = 8;

    /**
     * A second category set whose values 1–4, 6 and 7 overlap the set above, so an int on its own
     * cannot show which set it came from. The values 5, 8–10 and 12 have no name in this set.
     */
    public static final int CATEGORY_ZERO = 0;
    public static final int CATEGORY_ONE_B = 1;
    public static final int CATEGORY_TWO_B = 2;
    public static final int CATEGORY_THREE_B = 3;
    public static final int CATEGORY_FOUR_B = 4;
    public static final int CATEGORY_SIX_B = 6;
    public static final int CATEGORY_SEVEN_B = 7;
    public static final int CATEGORY_ELEVEN = 11;
    public static final int CATEGORY_THIRTEEN = 13;

    /**
     * A null sub_type returns R.drawable.rh directly. Otherwise the boxed code is unboxed and
     * passed to getSubTypeColorIconRes, whose fallback is also rh, so null, 0, 29 and every other
     * unlisted code get the same icon. w itself must be non-null, because sub_type is read from it
     * first.
     */
    public static int getWorkoutIconRes(Workout w) {
        return w.sub_type == null ? R.drawable.rh : getSubTypeColorIconRes(w.sub_type.intValue());
    }

    /**
     * Compares the plan's milestones_type with five fixed strings by calling equals on the field,
     * so event, event.plan and the field must all be non-null. The match is case-sensitive, so
     * "Move" does not match. An unmatched type returns -1, which is not a resource id, so callers
     * must test for it before using the result as a drawable.
     */
    public static int getMilestoneIconRes(Event event) {
        String type = event.plan.milestones_type;
        if (type.equals("move")) {
            return R.drawable.iv;
        }
        if (type.equals("workout")) {
            return R.drawable.ix;
        }
        if (type.equals("sleep")) {
            return R.drawable.iw;
        }
        if (type.equals("meal")) {
            return R.drawable.it;
        }
        if (type.equals("mixed")) {
            return R.drawable.iu;
        }
        return -1;
    }

    /**
     * Builds a new bitmap of the same size whose corners are clipped to a 32-pixel radius; the
     * input bitmap is only read. Because the radius is fixed in pixels, a 64x64 input comes out as
     * a circle, while a 1000x500 input shows only slight rounding.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, which the SRC_IN step below relies on to mark which
        // pixels are kept.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        // Anti-aliasing gives the rounded edge partial alpha, so the clipped corners fade out
        // instead of showing steps.
        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the rounded rectangle
        // stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Only this colour's full opacity matters. Under SRC_IN the gray is replaced by the
        // bitmap's own pixels, so any fully opaque colour gives the same output.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, 32.0f, 32.0f, paint);

        // keep only the bitmap pixels that fall inside the rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The source and destination rectangles both span the full bitmap, so pixels are copied
        // one-to-one with no scaling. The rounded rectangle must be drawn before the xfermode is
        // set. With SRC_IN active on the transparent canvas, that draw would leave nothing, and
        // the bitmap would then be masked against an empty canvas.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Maps a code to the list icon set. Codes without a case (0, 5, 8–10, 12, 16, 17, 20, 25, and
     * anything outside 0–29) return 0, which is not a valid resource id. Unlike
     * getSubTypeColorIconRes, this table has an entry for TYPE_OTHER (29).
     */
    public static int getSubTypeListIconRes(int type){

        // Stays 0 when no case matches, and that 0 is what gets returned.
        int resource = 0;

        switch (type) {
            case TYPE_WALK:
                resource =  R.drawable.Gn;
                break;
            case TYPE_RUN:
                resource =  R.drawable.Gh;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource =  R.drawable.Go;
                break;
            case TYPE_CROSS_TRAIN:
                resource =  R.drawable.Ga;
                break;
            case 11:
                resource =  R.drawable.Gq;
                break;
            case 6:
                resource =  R.drawable.Gp;
                break;
            case 7:
                resource =  R.drawable.Gg;
                break;
            case 26:
                resource =  R.drawable.Gk;
                break;
            case 27:
                resource =  R.drawable.FZ;
                break;
            case 13:
                resource =  R.drawable.Gl;
                break;
            case TYPE_BIKE:
                resource =  R.drawable.FY;
                break;
            case TYPE_ELLIPTICAL:
                resource =  R.drawable.Gc;
                break;
            case 28:
                resource =  R.drawable.Gd;
                break;
            case 23:
                resource =  R.drawable.Gb;
                break;
            case TYPE_SOCCER:
                resource =  R.drawable.Gj;
                break;
            case TYPE_TENNIS:
                resource =  R.drawable.Gm;
                break;
            case TYPE_BASKETBALL:
                resource =  R.drawable.FX;
                break;
            case TYPE_HIKE:
                resource =  R.drawable.Ge;
                break;
            case 22:
                resource =  R.drawable.Gi;
                break;
            case TYPE_OTHER:
                resource =  R.drawable.Gf;
                break;

            default:
                break;
        }

        return resource;
    }

    /**
     * Coloured icon set; any code without a case falls back to R.drawable.rh, including 0, 5 and
     * 29. getSubTypeEnumIconRes and getSubTypeDrawable use exactly the same code-to-drawable
     * pairs. Changing a pair here without changing it there makes the id-based, enum-based and
     * Drawable-based lookups disagree.
     */
    public static int getSubTypeColorIconRes(int type) {

        int resource = R.drawable.rh;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.rp;
                break;
            case TYPE_RUN:
                resource = R.drawable.rj;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.rg;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.rb;
                break;
            case 11:
                resource = R.drawable.rr;
                break;
            case 6:
                resource = R.drawable.rq;
                break;
            case 7:
                resource = R.drawable.ri;
                break;
            case 26:
                resource = R.drawable.rm;
                break;
            case 27:
                resource = R.drawable.ra;
                break;
            case 13:
                resource = R.drawable.rn;
                break;
            case TYPE_BIKE:
                resource = R.drawable.qZ;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.rd;
                break;
            case 28:
                resource = R.drawable.re;
                break;
            case 23:
                resource = R.drawable.rc;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.rl;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.ro;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.qY;
                break;
            case TYPE_HIKE:
                resource = R.drawable.rf;
                break;
            case 22:
                resource = R.drawable.rk;
                break;

            default:
                break;
        }

        return resource;
    }

    /**
     * Uses the same pairs as getSubTypeColorIconRes but is keyed by enum constant; for example
     * SWIM gives rn, just as code 13 does. Constants without a case, such as UNKNOWN, OTHER and
     * GOLF, keep rh.
     */
    public static int getSubTypeEnumIconRes(WorkoutSubType type) {

        int resource = R.drawable.rh;

        // Switching on a null enum reference throws NullPointerException, so null is screened out
        // here and keeps the rh fallback.
        if (type != null) {
            switch (type) {
                case WALK:
                    resource = R.drawable.rp;
                    break;
                case RUN:
                    resource = R.drawable.rj;
                    break;
                case LIFT_WEIGHTS:
                    resource = R.drawable.rg;
                    break;
                case CROSS_TRAIN:
                    resource = R.drawable.rb;
                    break;
                case ZUMBA:
                    resource = R.drawable.rr;
                    break;
                case YOGA:
                    resource = R.drawable.rq;
                    break;
                case PILATES:
                    resource = R.drawable.ri;
                    break;
                case STATIONARY_BIKE:
                    resource = R.drawable.rm;
                    break;
                case CARDIO:
                    resource = R.drawable.ra;
                    break;
                case SWIM:
                    resource = R.drawable.rn;
                    break;
                case BIKE:
                    resource = R.drawable.qZ;
                    break;
                case ELLIPTICAL:
                    resource = R.drawable.rd;
                    break;
                case GAME:
                    resource = R.drawable.re;
                    break;
                case DANCE:
                    resource = R.drawable.rc;
                    break;
                case SOCCER:
                    resource = R.drawable.rl;
                    break;
                case TENNIS:
                    resource = R.drawable.ro;
                    break;
                case BASKETBALL:
                    resource = R.drawable.qY;
                    break;
                case HIKE:
                    resource = R.drawable.rf;
                    break;
                case SKI_SNOWBOARD:
                    resource = R.drawable.rk;
                    break;
                default:
                    break;
            }
        }
        return resource;
    }

    /**
     * Badge icon set; null, 0, 29 and every other unlisted code return the default R.drawable.Hq.
     */
    public static int getSubTypeBadgeRes(Integer type) {

        int resource = R.drawable.Hq;
        // Switching on a null Integer would throw NullPointerException when it unboxes, so null is
        // first replaced by TYPE_UNKNOWN. The value 0 has no case, so it reaches the default.
        type = type == null ? TYPE_UNKNOWN : type;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.Hz;
                break;
            case TYPE_RUN:
                resource = R.drawable.Hs;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.HA;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.Hm;
                break;
            case 11:
                resource = R.drawable.HC;
                break;
            case 6:
                resource = R.drawable.HB;
                break;
            case 7:
                resource = R.drawable.Hr;
                break;
            case 26:
                resource = R.drawable.Hv;
                break;
            case 27:
                resource = R.drawable.Hl;
                break;
            case 13:
                resource = R.drawable.Hw;
                break;
            case TYPE_BIKE:
                resource = R.drawable.Hk;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.Ho;
                break;
            case 28:
                resource = R.drawable.Hy;
                break;
            case 23:
                resource = R.drawable.Hn;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.Hu;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.Hx;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.Hj;
                break;
            case TYPE_HIKE:
                resource = R.drawable.Hp;
                break;
            case 22:
                resource = R.drawable.Ht;
                break;
            default:
                break;
        }

        return resource;
    }

    /**
     * Selected-state icon set with the default R.drawable.Jl. Code 28 has no case in this table,
     * so it gets the same default as null and unknown codes, while the other icon tables give 28
     * its own drawable.
     */
    public static int getSubTypeSelectedIconRes(Integer type) {

        int resource = R.drawable.Jl;
        // Null becomes 0 before the switch unboxes it, and 0 then falls through to Jl.
        type = type == null ? TYPE_UNKNOWN : type;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.JJ;
                break;
            case TYPE_RUN:
                resource = R.drawable.Jr;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.JM;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.IY;
                break;
            case 11:
                resource = R.drawable.JS;
                break;
            case 6:
                resource = R.drawable.JP;
                break;
            case 7:
                resource = R.drawable.Jo;
                break;
            case 26:
                resource = R.drawable.JA;
                break;
            case 27:
                resource = R.drawable.IV;
                break;
            case 13:
                resource = R.drawable.JD;
                break;
            case TYPE_BIKE:
                resource = R.drawable.IS;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.Je;
                break;
            case 23:
                resource = R.drawable.Jb;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.Jx;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.JG;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.IP;
                break;
            case TYPE_HIKE:
                resource = R.drawable.Ji;
                break;
            case 22:
                resource = R.drawable.Ju;
                break;
            default:
                break;
        }

        return resource;
    }

    /**
     * Level icon set. It covers the same codes as getSubTypeListIconRes, including 29, and returns
     * 0 rather than a drawable for any other code, so the caller must check the result.
     */
    public static int getLevelIconRes(int type) {

        int resource = 0;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.JK;
                break;
            case TYPE_RUN:
                resource = R.drawable.Js;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.JN;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.IZ;
                break;
            case 11:
                resource = R.drawable.JT;
                break;
            case 6:
                resource = R.drawable.JQ;
                break;
            case 7:
                resource = R.drawable.Jp;
                break;
            case 26:
                resource = R.drawable.JB;
                break;
            case 27:
                resource = R.drawable.IW;
                break;
            case 13:
                resource = R.drawable.JE;
                break;
            case TYPE_BIKE:
                resource = R.drawable.IT;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.Jf;
                break;
            case 28:
                resource = R.drawable.Jg;
                break;
            case 23:
                resource = R.drawable.Jc;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.Jy;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.JH;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.IQ;
                break;
            case TYPE_HIKE:
                resource = R.drawable.Jj;
                break;
            case 22:
                resource = R.drawable.Jv;
                break;
            case TYPE_OTHER:
                resource = R.drawable.Jm;
                break;

            default:
                break;
        }

        return resource;
    }

    /**
     * Small icon set; null, 0, 29 and other unlisted codes return the default R.drawable.tO.
     */
    public static int getSubTypeSmallIconRes(Integer type) {

        int resource = R.drawable.tO;
        type = type == null ? TYPE_UNKNOWN : type;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.tW;
                break;
            case TYPE_RUN:
                resource = R.drawable.tQ;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.tX;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.tJ;
                break;
            case 11:
                resource = R.drawable.tZ;
                break;
            case 6:
                resource = R.drawable.tY;
                break;
            case 7:
                resource = R.drawable.tP;
                break;
            case 26:
                resource = R.drawable.tT;
                break;
            case 27:
                resource = R.drawable.tI;
                break;
            case 13:
                resource = R.drawable.tU;
                break;
            case TYPE_BIKE:
                resource = R.drawable.tH;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.tL;
                break;
            case 28:
                resource = R.drawable.tM;
                break;
            case 23:
                resource = R.drawable.tK;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.tS;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.tV;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.tG;
                break;
            case TYPE_HIKE:
                resource = R.drawable.tN;
                break;
            case 22:
                resource = R.drawable.tR;
                break;
            default:
                break;
        }

        return resource;
    }

    /**
     * Loads the Drawable itself rather than returning its id, using the same pairs as
     * getSubTypeColorIconRes. The explicit TYPE_OTHER case and the default both load rh, so for
     * every int the drawable matches the id that getSubTypeColorIconRes returns. Every branch
     * calls c.getResources(), so c must be non-null.
     */
    public static Drawable getSubTypeDrawable(int type, Context c) {

        Drawable mode;

        switch (type) {
            case TYPE_WALK:
                mode = c.getResources().getDrawable(R.drawable.rp);
                break;
            case TYPE_RUN:
                mode = c.getResources().getDrawable(R.drawable.rj);
                break;
            case TYPE_LIFT_WEIGHTS:
                mode = c.getResources().getDrawable(R.drawable.rg);
                break;
            case TYPE_CROSS_TRAIN:
                mode = c.getResources().getDrawable(R.drawable.rb);
                break;
            case 11:
                mode = c.getResources().getDrawable(R.drawable.rr);
                break;
            case 6:
                mode = c.getResources().getDrawable(R.drawable.rq);
                break;
            case 7:
                mode = c.getResources().getDrawable(R.drawable.ri);
                break;
            case 26:
                mode = c.getResources().getDrawable(R.drawable.rm);
                break;
            case 27:
                mode = c.getResources().getDrawable(R.drawable.ra);
                break;
            case 13:
                mode = c.getResources().getDrawable(R.drawable.rn);
                break;
            case TYPE_BIKE:
                mode = c.getResources().getDrawable(R.drawable.qZ);
                break;
            case TYPE_ELLIPTICAL:
                mode = c.getResources().getDrawable(R.drawable.rd);
                break;
            case 28:
                mode = c.getResources().getDrawable(R.drawable.re);
                break;
            case 23:
                mode = c.getResources().getDrawable(R.drawable.rc);
                break;
            case TYPE_SOCCER:
                mode = c.getResources().getDrawable(R.drawable.rl);
                break;
            case TYPE_TENNIS:
                mode = c.getResources().getDrawable(R.drawable.ro);
                break;
            case TYPE_BASKETBALL:
                mode = c.getResources().getDrawable(R.drawable.qY);
                break;
            case TYPE_HIKE:
                mode = c.getResources().getDrawable(R.drawable.rf);
                break;
            case 22:
                mode = c.getResources().getDrawable(R.drawable.rk);
                break;
            case TYPE_OTHER:
                mode = c.getResources().getDrawable(R.drawable.rh);
                break;

            default:
                mode = c.getResources().getDrawable(R.drawable.rh);
                break;
        }
        return mode;
    }

    /**
     * Title string id for each code. Null becomes 0, and 0, 29 and any other unlisted code get
     * R.string.sW. The literal 24 here has the same value as TYPE_HIKE.
     */
    public static int getSubTypeTitleRes(Integer subType) {

        subType = subType == null ? TYPE_UNKNOWN : subType;
        int id;
        switch (subType) {
            case TYPE_WALK:
                id = R.string.tg;
                break;
            case TYPE_RUN:
                id = R.string.sY;
                break;
            case TYPE_LIFT_WEIGHTS:
                id = R.string.th;
                break;
            case TYPE_CROSS_TRAIN:
                id = R.string.sQ;
                break;
            case 11:
                id = R.string.tj;
                break;
            case 6:
                id = R.string.ti;
                break;
            case 26: // stationary bike
                id = R.string.sR;
                break;
            case 27: // cardio
                id = R.string.sP;
                break;
            case 28: // game
                id = R.string.sU;
                break;
            case 23:
                id = R.string.sS;
                break;
            case 24:
                id = R.string.sV;
                break;
            case 7:
                id = R.string.sX;
                break;
            case 13:
                id = R.string.td;
                break;
            case TYPE_BIKE:
                id = R.string.sO;
                break;
            case TYPE_ELLIPTICAL:
                id = R.string.sT;
                break;
            case TYPE_TENNIS:
                id = R.string.te;
                break;
            case TYPE_BASKETBALL:
                id = R.string.sN;
                break;
            case TYPE_SOCCER:
                id = R.string.tb;
                break;
            case 22:
                id = R.string.sZ;
                break;

            default:
                id = R.string.sW;
                break;
        }
        return id;
    }

    /**
     * Resolves the label text and upper-cases only its first character, so a resource reading
     * "abc" comes back as "Abc". Unlike the id-returning tables, this switch has explicit cases
     * for TYPE_OTHER and TYPE_UNKNOWN, and a null subType is read as TYPE_UNKNOWN.
     */
    public static String getSubTypeLabel(Context context, Integer subType) {

        subType = subType == null ? TYPE_UNKNOWN : subType;
        // Stays empty for codes without a case (5, 8–10, 12, 16, 17, 20, 25, or outside 0–29), and
        // that empty string is returned unchanged.
        String label = "";
        Resources resources = context.getResources();

        switch (subType) {
            case TYPE_WALK: // walk
                label = resources.getString(R.string.rV);
                break;
            case TYPE_RUN: // run
                label = resources.getString(R.string.rN);
                break;
            case TYPE_LIFT_WEIGHTS: // lift weights
                label = resources.getString(R.string.rK);
                break;
            case TYPE_CROSS_TRAIN: // cross train
                label = resources.getString(R.string.rG);
                break;
            case 22: // ski / snowboard
                label = resources.getString(R.string.rO);
                break;
            case 26: // stationary bike
                label = resources.getString(R.string.rQ);
                break;
            case 27: // cardio
                label = resources.getString(R.string.rF);
                break;
            case 28: // game
                label = resources.getString(R.string.rU);
                break;
            case 23: // dance
                label = resources.getString(R.string.rH);
                break;
            case 24: // hike
                label = resources.getString(R.string.rJ);
                break;
            case 11: // zumba
                label = resources.getString(R.string.rX);
                break;
            case 6: // yoga
                label = resources.getString(R.string.rW);
                break;
            case 7: // pilates
                label = resources.getString(R.string.rM);
                break;
            case TYPE_BIKE:
                label = resources.getString(R.string.rE);
                break;
            case TYPE_ELLIPTICAL:
                label = resources.getString(R.string.rI);
                break;
            case TYPE_TENNIS:
                label = resources.getString(R.string.rS);
                break;
            case TYPE_BASKETBALL:
                label = resources.getString(R.string.rD);
                break;
            case TYPE_SOCCER:
                label = resources.getString(R.string.rP);
                break;
            case 13:
                label = resources.getString(R.string.rR);
                break;
            case TYPE_OTHER:
                label = resources.getString(R.string.rL);
                break;
            case TYPE_UNKNOWN:
                label = resources.getString(R.string.rT);
                break;
        }
        // Protects substring(0,1) below, which would throw StringIndexOutOfBoundsException on an
        // empty label.
        if (label.isEmpty()) {
            return label;
        }
        // toUpperCase() without arguments follows the device's default locale, so the resulting
        // capital letter can vary with locale for some characters.
        return label.substring(0,1).toUpperCase() + label.substring(1);
    }

    /**
     * Generic icon set with two fallbacks. R.drawable.iB is returned only for codes 4 and 27,
     * which break without assigning. Unlisted codes (0, 5, 8–10, 12, 16, 17, 20, 25 and anything
     * out of range) get R.drawable.iK from the default branch, as does 29 through its own case.
     */
    public static int getSubTypeIconRes(int type) {

        int resource = R.drawable.iB;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.ja;
                break;
            case TYPE_RUN:
                resource = R.drawable.iN;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.jc;
                break;
            case TYPE_CROSS_TRAIN:
            case 27: // cardio
                // keeps the generic icon
                break;
            case 11:
                resource = R.drawable.je;
                break;
            case 6:
                resource = R.drawable.jd;
                break;
            case 28:
                resource = R.drawable.iZ;
                break;
            case 23:
                resource = R.drawable.iC;
                break;
            case 13:
                resource = R.drawable.iS;
                break;
            case TYPE_BIKE:
                resource = R.drawable.iA;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.iE;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.iU;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.iz;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.iQ;
                break;
            case TYPE_HIKE:
                resource = R.drawable.iG;
                break;
            case 22: // ski / snowboard
                resource = R.drawable.iO;
                break;
            case 26:
                resource = R.drawable.iR;
                break;
            case 7: // pilates
                resource = R.drawable.iM;
                break;
            case TYPE_OTHER:
                resource = R.drawable.iK;
                break;

            default:
                resource = R.drawable.iK;
                break;
        }

        return resource;
    }

    /**
     * Chooses between two parallel tables: a non-null tag selects the first set of string ids, and
     * only null selects the second. Both sets cover the same codes, and each sends 0, 29 and
     * unlisted codes to its own default. Strings are read through the application singleton rather
     * than a passed Context, so that instance must already exist.
     */
    public static String getSubTypeDescription(Integer subType, String tag) {

        // Null becomes 0, which reaches the default in either table.
        subType = subType == null ? TYPE_UNKNOWN : subType;
        int strId;
        String rtn;
        if (tag != null) {
            switch (subType) {
                case TYPE_WALK:
                    strId = R.string.qR;
                    break;
                case TYPE_RUN:
                    strId = R.string.qM;
                    break;
                case TYPE_LIFT_WEIGHTS:
                    strId = R.string.qH;
                    break;
                case TYPE_CROSS_TRAIN:
                    strId = R.string.qz;
                    break;
                case 11: //zumba
                    strId = R.string.qF;
                    break;
                case 6: //yoga
                    strId = R.string.qE;
                    break;
                case 7: //pilates
                    strId = R.string.qD;
                    break;
                case 26: // stationary bike
                    strId = R.string.qP;
                    break;
                case 27: // cardio
                    strId = R.string.qC;
                    break;

                case 28: // game
                    strId = R.string.qJ;
                    break;
                case 23: // dance
                    strId = R.string.qB;
                    break;
                case 24: // hike
                    strId = R.string.qG;
                    break;
                case 13: //游泳
                    strId = R.string.qQ;
                    break;
                case TYPE_BIKE: //自行车
                    strId = R.string.qA;
                    break;
                case TYPE_ELLIPTICAL://椭圆机
                    strId = R.string.qN;
                    break;
                case TYPE_TENNIS: //网球
                    strId = R.string.qL;
                    break;
                case TYPE_BASKETBALL: //篮球
                    strId = R.string.qI;
                    break;
                case TYPE_SOCCER: //足球
                    strId = R.string.qK;
                    break;
                case 22: // ski / snowboard
                    strId = R.string.qO;
                    break;
                default:
                    strId = R.string.qS;
                    break;
            }
            // getString(int, Object...) formats the resource with tag as its single argument,
            // placing the tag's text into any format specifiers the resource contains.
            rtn = ArmstrongApplication.getInstance().getString(strId, tag);
        } else {
            switch (subType) {
                case TYPE_WALK:
                    strId = R.string.rl;
                    break;
                case TYPE_RUN:
                    strId = R.string.rg;
                    break;
                case TYPE_LIFT_WEIGHTS:
                    strId = R.string.rb;
                    break;
                case TYPE_CROSS_TRAIN:
                    strId = R.string.qT;
                    break;
                case 11: //zumba
                    strId = R.string.qZ;
                    break;
                case 6: //yoga
                    strId = R.string.qY;
                    break;
                case 7: //pilates
                    strId = R.string.qX;
                    break;
                case 26: // stationary bike
                    strId = R.string.rj;
                    break;
                case 27: // cardio
                    strId = R.string.qW;
                    break;

                case 28: // game
                    strId = R.string.rd;
                    break;
                case 23: // dance
                    strId = R.string.qV;
                    break;
                case 24: // hike
                    strId = R.string.ra;
                    break;
                case 13: //游泳
                    strId = R.string.rk;
                    break;
                case TYPE_BIKE: //自行车
                    strId = R.string.qU;
                    break;
                case TYPE_ELLIPTICAL://椭圆机
                    strId = R.string.rh;
                    break;
                case TYPE_TENNIS: //网球
                    strId = R.string.rf;
                    break;
                case TYPE_BASKETBALL: //篮球
                    strId = R.string.rc;
                    break;
                case TYPE_SOCCER: //足球
                    strId = R.string.re;
                    break;
                case 22: // ski / snowboard
                    strId = R.string.ri;
                    break;
                default:
                    strId = R.string.rm;
                    break;
            }
            rtn = ArmstrongApplication.getInstance().getString(strId, tag);
        }
        return rtn;
    }

    /**
     * Returns one of two drawables for each code: the first when now is true, the second
     * otherwise. Unlisted codes, including 0 and 29, get the GK/GJ pair from the default. There is
     * no null check, so type must be non-null, because switching on a null Integer throws
     * NullPointerException.
     */
    public static int getSubTypeStateIconRes(Integer type, boolean now) {

        // Every case and the default assign resource, so this initial 0 is never returned.
        int resource = 0;

        switch (type) {
            case TYPE_WALK:
                resource = now ? R.drawable.Hc : R.drawable.Hb;
                break;
            case TYPE_RUN:
                resource = now ? R.drawable.GO : R.drawable.GN;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = now ? R.drawable.He : R.drawable.Hd;
                break;
            case TYPE_CROSS_TRAIN:
                resource = now ? R.drawable.GA : R.drawable.Gz;
                break;
            case 11:
                resource = now ? R.drawable.Hi : R.drawable.Hh;
                break;
            case 6:
                resource = now ? R.drawable.Hg : R.drawable.Hf;
                break;
            case 26: // stationary bike
                resource = now ? R.drawable.GU : R.drawable.GT;
                break;
            case 27: // cardio
                resource = now ? R.drawable.GI : R.drawable.GH;
                break;
            case 13: // swim
                resource = now ? R.drawable.GW : R.drawable.GV;
                break;
            case TYPE_BIKE: //自行车
                resource = now ? R.drawable.Gy : R.drawable.Gx;
                break;
            case TYPE_ELLIPTICAL://椭圆机
                resource = now ? R.drawable.GE : R.drawable.GD;
                break;
            case TYPE_TENNIS: //网球
                resource = now ? R.drawable.GY : R.drawable.GX;
                break;
            case TYPE_BASKETBALL: //篮球
                resource = now ? R.drawable.Gw : R.drawable.Gv;
                break;
            case TYPE_SOCCER: //足球
                resource = now ? R.drawable.GS : R.drawable.GR;
                break;
            case 23: // dance
                resource = now ? R.drawable.GC : R.drawable.GB;
                break;
            case 7:
                // pilates
                resource = now ? R.drawable.GM : R.drawable.GL;
                break;
            case 24: //hike
                resource = now ? R.drawable.GG : R.drawable.GF;
                break;
            case 28: // game
                resource = now ? R.drawable.Ha : R.drawable.GZ;
                break;
            case 22: // ski / snowboard
                resource = now ? R.drawable.GQ : R.drawable.GP;
                break;
            default:
                resource = now ? R.drawable.GK : R.drawable.GJ;
                break;
        }

        return resource;
    }

    /**
     * Background drawable for each code, with the default R.drawable.aS. TYPE_RUN (2) has no case
     * here, so run gets aS, the same as 0 and the other unlisted codes.
     */
    public static int getSubTypeBackgroundRes(int type) {

        int resource = R.drawable.aS;

        switch (type) {
            case TYPE_WALK:
                resource = R.drawable.aZ;
                break;
            case TYPE_LIFT_WEIGHTS:
                resource = R.drawable.ba;
                break;
            case TYPE_CROSS_TRAIN:
                resource = R.drawable.aK;
                break;
            case 11:
                resource = R.drawable.bc;
                break;
            case 6:
                resource = R.drawable.bb;
                break;
            case 7:
                resource = R.drawable.aR;
                break;
            case 26:
                resource = R.drawable.aV;
                break;
            case 27:
                resource = R.drawable.aO;
                break;
            case 28:
                resource = R.drawable.aY;
                break;
            case 23:
                resource = R.drawable.aL;
                break;
            case 13:
                resource = R.drawable.aW;
                break;
            case TYPE_BIKE:
                resource = R.drawable.aJ;
                break;
            case TYPE_ELLIPTICAL:
                resource = R.drawable.aM;
                break;
            case TYPE_TENNIS:
                resource = R.drawable.aX;
                break;
            case TYPE_BASKETBALL:
                resource = R.drawable.aI;
                break;
            case TYPE_SOCCER:
                resource = R.drawable.aU;
                break;
            case 22:
                resource = R.drawable.aT;
                break;
            case TYPE_HIKE:
                resource = R.drawable.aN;
                break;
            case TYPE_OTHER:
                resource = R.drawable.aQ;
                break;

            default:
                break;
        }

        return resource;
    }

    /**
     * Null is read as INTENSITY_LOW, so a missing level shows the low label rather than nothing.
     * Values outside 1–5 match no case and return the empty string.
     */
    public static String getIntensityLabel(Context context, Integer level) {
        level = level == null ? INTENSITY_LOW : level;
        String result = "";
        Resources resources = context.getResources();

        switch (level) {
            case INTENSITY_LOW:
                result = resources.getString(R.string.rv);
                break;
            case INTENSITY_MEDIUM:
                result = resources.getString(R.string.ry);
                break;
            case INTENSITY_HIGH:
                result = resources.getString(R.string.rx);
                break;
            case INTENSITY_VERY_HIGH:
                result = resources.getString(R.string.ru);
                break;
            case INTENSITY_MAX:
                result = resources.getString(R.string.rw);
                break;
        }

        return result;
    }

    /**
     * Maps status codes 1–9 to strings. Null is turned into 0, which, like any other value outside
     * 1–9, returns the empty string.
     */
    public static String getStatusLabel(Context context, Integer state) {

        state = state == null ? 0 : state;

        String mode = "";

        Resources resources = context.getResources();

        switch (state) {
            case 1:
                mode = resources.getString(R.string.dV);
                break;
            case 2:
                mode = resources.getString(R.string.dY);
                break;
            case 3:
                mode = resources.getString(R.string.ed);
                break;
            case 4:
                mode = resources.getString(R.string.dW);
                break;
            case 5:
                mode = resources.getString(R.string.dZ);
                break;
            case 6:
                mode = resources.getString(R.string.ec);
                break;
            case 7:
                mode = resources.getString(R.string.ea);
                break;
            case 8:
                mode = resources.getString(R.string.eb);
                break;
            case 9:
                mode = resources.getString(R.string.dX);
                break;
        }
        return mode;
    }

    /**
     * Describes how long ago a timestamp in epoch seconds was: under a minute, whole minutes,
     * whole hours or calendar days, each with a singular and a plural string chosen by whether the
     * count is 1. For example, a diff of 59 picks the first string, 60 gives 1 minute (singular),
     * 3599 gives 59 minutes, 3600 gives 1 hour and 86399 gives 23 hours. From 86400 on, days are
     * counted.
     */
    public static String getRelativeTimeString(Context context, long timestamp, String timeZone) {
        Calendar cal = Calendar.getInstance();

        // A null timeZone falls back to the device default. TimeZone.getTimeZone returns GMT for
        // an id it does not recognise.
        if (timeZone != null) {
            cal.setTimeZone(TimeZone.getTimeZone(timeZone));
        } else {
            cal.setTimeZone(TimeZone.getDefault());
        }

        // Converts the current time to seconds so it can be compared directly with timestamp,
        // which therefore must be in seconds. A millisecond value would make diff hugely negative
        // and land in the first branch.
        long nowTime = cal.getTimeInMillis() / 1000;
        long diff = nowTime - timestamp;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d h:mm a");
        String ret = null;
        // A timestamp in the future gives a negative diff, which also lands in this branch.
        if (diff < (60)) {
            ret = context.getString(R.string.Gv);
        } else if (diff < (60 * 60)) {
            // Integer division floors the minutes, so 119 seconds reports 1 minute and uses the
            // singular string.
            long diffInMinute = diff / (60);
            if (diffInMinute == 1) {
                ret = context.getString(R.string.JR, diffInMinute);
            } else {
                ret = context.getString(R.string.JS, diffInMinute);
            }
        } else if (diff < (60 * 60 * 24)) {
            // Hours are floored the same way, so 7199 seconds reports 1 hour.
            long diffInHour = diff / (60 * 60);
            if (diffInHour == 1) {
                ret = context.getString(R.string.JP, diffInHour);
            } else {
                ret = context.getString(R.string.JQ, diffInHour);
            }
        } else {
            // Past 24 hours this counts calendar dates in Joda's default zone rather than elapsed
            // time. A timestamp at 23:00 yesterday checked at 23:30 today gives 1 day. One at
            // 00:30 two days ago checked at 23:30 gives 2, even though only about 47 hours have
            // passed. timestamp * 1000 turns seconds back into the milliseconds DateTime expects.
            Days diffInDays = Days.daysBetween(new DateTime(timestamp * 1000).toLocalDate(), DateTime.now().toLocalDate());
            if (diffInDays.getDays() == 1) {
                ret = context.getString(R.string.JN, diffInDays.getDays());
            } else {
                ret = context.getString(R.string.JO, diffInDays.getDays());
            }
        }

        return ret;
    }

    /**
     * Uses the same minute, hour and day steps as getRelativeTimeString, but counts days only
     * while diff is under three days (259200 seconds); beyond that the timestamp is formatted as
     * month and day. Here timeZone is used only in that last formatting step, and elapsed time is
     * measured from the device clock.
     */
    public static String getRelativeDateString(Context context, long timestamp, String timeZone) {
        Calendar cal = Calendar.getInstance();
        // Seconds again, so timestamp must be in epoch seconds for the comparisons to line up.
        long nowTime = cal.getTimeInMillis() / 1000;
        long diff = nowTime - timestamp;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        String ret = null;
        if (diff < (60)) {
            ret = context.getString(R.string.Gv);
        } else if (diff < (60 * 60)) {
            long diffInMinute = diff / (60);
            if (diffInMinute == 1) {
                ret = context.getString(R.string.JR, diffInMinute);
            } else {
                ret = context.getString(R.string.JS, diffInMinute);
            }
        } else if (diff < (60 * 60 * 24)) {
            long diffInHour = diff / (60 * 60);
            if (diffInHour == 1) {
                ret = context.getString(R.string.JP, diffInHour);
            } else {
                ret = context.getString(R.string.JQ, diffInHour);
            }
        } else if (diff < (60 * 60 * 24 * 3)) {
            // This branch is reached only with diff between one and three days, so the
            // calendar-date difference here comes out as 1, 2 or 3, depending on the time of day
            // at each end.
            Days diffInDays = Days.daysBetween(new DateTime(timestamp * 1000).toLocalDate(), DateTime.now().toLocalDate());
            if (diffInDays.getDays() == 1) {
                ret = context.getString(R.string.JN, diffInDays.getDays());
            } else {
                ret = context.getString(R.string.JO, diffInDays.getDays());
            }
        } else {
            // The "MMM d" formatter and the zone id go to TimeZoneUtils.formatForTimezone, whose
            // result becomes the returned text.
            ret = TimeZoneUtils.formatForTimezone(timestamp, sdf, timeZone);
        }

        return ret;
    }

    /**
     * Maps the values 1–7 to seven string ids; any other value, such as 0 or 8, gets R.string.gc.
     */
    public static String getWeekdayName(int dayInt, Context context) {
        Resources resources = context.getResources();
        int strId = R.string.gc;
        switch (dayInt) {
            case 1:
                strId = R.string.gg;
                break;
            case 2:
                strId = R.string.ge;
                break;
            case 3:
                strId = R.string.ga;
                break;
            case 4:
                strId = R.string.gd;
                break;
            case 5:
                strId = R.string.fZ;
                break;
            case 6:
                strId = R.string.gb;
                break;
            case 7:
                strId = R.string.fY;
                break;
        }
        return resources.getString(strId);
    }

    /**
     * Passes only the calendar's instant, so the calendar's own zone is not carried over;
     * getDayNumber builds a fresh GregorianCalendar in the default zone.
     */
    public static int getDayNumberFromCalendar(Calendar cal) {
        return getDayNumber(cal.getTimeInMillis());
    }

    /**
     * Returns a day index. The instant is moved to local midnight in the default zone and then
     * divided by the number of milliseconds in a day. Two instants on the same local date give the
     * same number, so subtracting two results counts days. In UTC, 1970-01-02 10:00 gives 1. In
     * UTC+8 the same local time gives 0, because local midnight falls on the previous UTC day, but
     * the numbers stay consistent within that zone.
     */
    public static int getDayNumber(long time) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // The division runs in long arithmetic, and the quotient is cast to int afterwards; day
        // counts since 1970 are far inside int range.
        return (int) (cal.getTimeInMillis() / (24L * 60 * 60 * 1000));
    }

    /**
     * Splits a duration in seconds into whole hours and remaining whole minutes, dropping leftover
     * seconds, and uses a two-argument format when there is at least one hour. For 3725 seconds,
     * hours is 1 and minutes is 2. For 59 seconds both are 0, so the minutes-only string receives
     * 0. Html.fromHtml then turns markup in the formatted string into styled spans.
     */
    public static Spanned formatDurationHtml(long durationAsSeconds, Context context) {
        final int hours = (int) (durationAsSeconds / 3600);
        // Math.max clamps negative minutes to 0; a duration of -120 seconds would otherwise give
        // -2.
        final int minutes =
                Math.max(0, (int) ((durationAsSeconds - (hours * 3600)) / 60));
        Spanned durationText;
        if (hours > 0) {
            durationText =
                    Html.fromHtml(context.getString(R.string.cf, hours, minutes));
        } else {
            durationText =
                    Html.fromHtml(context.getString(R.string.ch, minutes));
        }
        return durationText;
    }

    /**
     * Map icon for each code. Only codes 1–9 have entries, codes 3 and 7 share one drawable, and
     * every other code returns 0, which callers must not use as a drawable.
     */
    public static int getSubTypeMapIconRes(int type) {
        switch (type) {
            case 1: //walk
                return R.drawable.rM;
            case 2:// run
                return R.drawable.rP;
            case 3://lift_weight
            case 7: //pilates
                return R.drawable.rU;
            case 4://cross_train
                return R.drawable.rN;
            case 5: //nike_training
                return R.drawable.rQ;
            case 6: //yoga
                return R.drawable.rT;
            case 8: //body_weight_exercise
                return R.drawable.rS;
            case 9: //crossfit
                return R.drawable.rO;
        }
        return 0;
    }

    /**
     * Returns true for null, 0 and the codes 1, 2, 11, 18, 19, 21, 24, 27 and 29, and false for
     * all others, such as 3 or 14. The null test comes first, so the == comparisons that follow
     * never see null. Those comparisons unbox subType and compare values, not references.
     */
    public static boolean isIndoorSubType(Integer subType) {
        return subType == null || subType == TYPE_UNKNOWN || subType == TYPE_HIKE || subType == TYPE_RUN || subType == TYPE_WALK || subType == TYPE_CARDIO || subType == TYPE_BASKETBALL || subType == 11 || subType == TYPE_TENNIS || subType == TYPE_SOCCER || subType == TYPE_OTHER;
    }

    /**
     * Builds the path of a "meals" entry inside the app's private files directory and logs it at
     * debug level. It only composes the string and does not create the meals entry on disk.
     */
    public static String getMealsDataPath(Context context) {
        // Concatenating the File from getFilesDir() with a String uses the File's path text.
        String path = context.getFilesDir() + File.separator + "meals";
        JBLog.debug(LOG_TAG, "Data Path = " + path);

        return path;
    }

    /**
     * Estimates calories as floor(3.5 / v × MET × weight × hours). The MET value is picked by type
     * and level, an energy figure is computed from weight, height, sex and age, and v scales that
     * figure per kilogram of weight. Because height is multiplied by 100, a height given in metres
     * enters the formula as centimetres. Duration is in seconds.
     */
    public static float calculateCaloriesBurned(int workoutType, int level, float height, float weight, boolean isMale, int age, int duration) {
        double calories;

        // Row-major index into the flat MET table, with five columns per type: code 2 at level 3
        // gives 2*5+3-1 = 12, the third value of row 2. Row n belongs to code n. Rows 16 and 17
        // hold only zeros, so those codes give 0 calories. Levels 1–5 select the column within the
        // row.
        int metsIndex = workoutType * 5 + level - 1;

        // The table holds 150 values (30 rows for codes 0–29), so code 29 at level 5 reaches index
        // 149, the last one. A code of 30 or more returns 0 here instead of indexing past the end.
        if (metsIndex >= MET_VALUES.length) {
            return 0f;
        }

        float met = MET_VALUES[metsIndex];

        JBLog.debug(LOG_TAG, "met = %f", met);

        // height is scaled by 100 before the height coefficient is applied
        float result = (isMale ? CALORIE_WEIGHT_MALE : CALORIE_WEIGHT_FEMALE) * weight
                + ((isMale ? CALORIE_HEIGHT_MALE : CALORIE_HEIGHT_FEMALE) * height * 100f
                + (isMale ? CALORIE_BASE_MALE : CALORIE_BASE_FEMALE))
                - (isMale ? CALORIE_AGE_MALE : CALORIE_AGE_FEMALE) * age;

        // The denominator of v below is 7200 × weight, so a zero weight returns 0 here before that
        // division runs.
        if (weight == 0) {
            return 0;
        }

        // Example: male, weight 70, height 1.75, age 30. result = 13.7516×70 + 5.0033×175 + 66.473
        // − 6.755×30 ≈ 1702.01, so v ≈ 1702.01 / 504000 × 1000 ≈ 3.377.
        float v = ((result / (7200 * weight)) * 1000f);
        // Continuing the example with code 2, level 3 (MET 9.0) and a duration of 3600: 3.5 /
        // 3.377 ≈ 1.0364, and × 9.0 × 70 × 1.0 ≈ 652.9. Dividing duration by 3600f keeps fractions
        // of an hour, so 1800 seconds halves the figure instead of truncating it to zero.
        calories = 3.5f / v * met * weight * (duration / 3600f);
        // Floors to whole calories, so the example returns 652.0.
        calories = Math.floor(calories);

        JBLog.debug(LOG_TAG, "calories burned = %f", (float) calories);

        return (float) calories;
    }
}
