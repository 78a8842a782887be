/*
 * Lets the user pick one of eight mood levels by dragging vertically on an image, edit a note,
 * choose whether to share, and save the pick as a Mood row whose type and text go back to the
 * caller. onCreate reads the optional current type and text extras and maps the type to an array
 * index through indexOfMoodType. From that index it sets the image level, the hint and the preset
 * note. The touch listener then moves selectedIndex and swaps preset note text. The save menu item
 * compares selectedIndex and the note with initialIndex and initialText to cancel when nothing
 * changed; otherwise it saves in a database transaction, queues a network post and returns
 * RESULT_OK. The static launch helpers add the extras only for types 1 to 8.
 */
package com.pridarix.up.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.MoodRequest;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.TimeZone;

import junit.framework.Assert;

/**
 * A screen for picking a mood, with a note and sharing options.
 * 
 */
public class MoodActivity extends UpActivity {

    public static final String        LOG_TAG                    = "armstrong.MoodActivity";

    /**
     * Extras read in onCreate to preselect the caller's current mood; both are added only by the
     * launch helpers and only together.
     */
    public static final String        EXTRA_CURRENT_MOOD_TYPE    = "armstrong.current_mood_type";
    public static final String        EXTRA_CURRENT_MOOD_TEXT    = "armstrong.current_mood_text";
    /**
     * Extras written into the result Intent on a successful save; the type is the MOOD_TYPE_VALUES
     * entry, not the array index.
     */
    public static final String        EXTRA_SET_MOOD_TYPE        = "armstrong.set_mood_type";
    public static final String        EXTRA_SET_MOOD_TEXT        = "armstrong.set_mood_text";

    public static final int           REQUEST_CODE               = 122;

    /**
     * Vertical pixels of drag per one-step change of the mood index, e.g. a 95 px drag gives
     * floor(95 / 30) = 3 steps.
     */
    private static final int          DRAG_STEP_PX               = 30;

    private static final int          INITIAL_INDEX              = 1;

    /**
     * Seeded from the current user's preference, flipped by the share menu item, and copied into
     * Mood.shared on save.
     */
    private boolean                   shareMood;

    private UserPreference            userPreference;

    /*
     * The order of IDs should match that of the MOOD_TYPE_VALUES array
     */
    public static int[]               MOOD_LABEL_IDS             = {
            R.string.gg,
            R.string.ge,
            R.string.ga,
            R.string.gc,
            R.string.gd,
            R.string.fZ,
            R.string.gb,
            R.string.fY, };

    /**
     * Parallel to MOOD_LABEL_IDS: the position is the on-screen index (also the image level), the
     * value is the stored sub_type. The order is not numeric, so type 8 sits at index 3 and types
     * 4 to 7 sit at indexes 4 to 7.
     */
    public static int[]               MOOD_TYPE_VALUES           = {
            1,
            2,
            3,
            8,
            4,
            5,
            6,
            7,

    };

    /**
     * Resolved label strings at the same indexes as MOOD_LABEL_IDS; they are used both as the
     * default note and to detect a note the user has not edited.
     */
    private String[]                  moodTexts;

    private ImageView                 moodImage,
            zeroHintImage;

    private EditText                  noteEditText;

    /**
     * selectedIndex is the current index in 0..7; initialIndex is the starting index, or -1 when
     * the activity was launched without extras.
     */
    private int                       selectedIndex,
            initialIndex;

    /**
     * Text passed in by the caller; it is only compared against, never shown, because the note
     * field starts with the preset label.
     */
    private String                    initialText;

    Mood                              currentMood;

    private Animation                 fadeAnimation;

    /**
     * Ensures the fade of the overlay view runs only once per activity instance, on the first real
     * drag step.
     */
    private boolean                   animationStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // make room for the overlaid action bar
        int actionBarHeight = getActionBarHeight();
        // With an overlaid action bar the content starts at the top of the window, so the bar
        // height is added to the root's top padding to keep the layout from sitting under it.
        View root = getLayoutInflater().inflate(R.layout.ep, null);
        root.setPadding(root.getPaddingLeft(), actionBarHeight + root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom());
        setContentView(root);

        Bundle bundle = getIntent().getExtras();

        userPreference = UserPreference.fetchUserPreference();

        // The intro dialog shows only until mood_visited is set; showIntroDialog sets and saves
        // that flag itself.
        if (userPreference != null && !userPreference.mood_visited) {
            showIntroDialog();
        }

        loadMoodTexts();

        shareMood = User.getCurrent().share_mood();

        // Without extras the default is type 8, which indexOfMoodType maps to index 3.
        int moodType = bundle != null ? bundle.getInt(EXTRA_CURRENT_MOOD_TYPE) : 8;
        initialText = bundle != null ? bundle.getString(EXTRA_CURRENT_MOOD_TEXT) : "";

        selectedIndex = indexOfMoodType(moodType);
        initialIndex = selectedIndex;

        // if extras is null, then initialIndex cannot be found from intent.
        // so keeping it (initialIndex) -1 to different set mood_type and
        // selectedIndex.
        if (bundle == null) {
            // -1 matches no valid index, so the unchanged-mood shortcut in onOptionsItemSelected
            // cannot cancel a save for a launch without extras.
            initialIndex = -1;
        }

        moodImage = (ImageView) findViewById(R.id.pX);

        // The selected index doubles as the drawable level, so changing the level changes the mood
        // picture.
        moodImage.setImageLevel(selectedIndex);
        moodImage.setOnTouchListener(moodTouchListener);

        zeroHintImage = (ImageView) findViewById(R.id.pY);

        updateHintVisibility(selectedIndex);

        noteEditText = (EditText) findViewById(R.id.fJ);

        // The note starts as the preset label for the index, which is what matchesPresetText later
        // recognises as unedited.
        noteEditText.setText(moodTexts[selectedIndex]);
        noteEditText.setCompoundDrawables(null, null, null, null);

        // Fades the overlay view from opaque to transparent over 500 ms; when the fade ends the
        // view is set to GONE so it does not return once the animation is cleared.
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                View v = findViewById(R.id.Bb);
                v.setAnimation(null);
                v.setVisibility(View.GONE);
            }
        });
        animationStarted = false;

        // Colour 0 is fully transparent, so the overlaid bar shows the content beneath it.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
        setActionBarTitleResWithColor(R.string.gh, false);
    }

    /**
     * The flag is saved before the dialog appears, so the intro is not shown again even if the
     * user leaves without dismissing it. Tapping anywhere on the intro layout closes it.
     */
    private void showIntroDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        userPreference.mood_visited = true;
        userPreference.save();

        dialog.setContentView(R.layout.eo);
        RelativeLayout rlIntro = (RelativeLayout) dialog.findViewById(R.id.Bf);

        WidgetUtil.applyDefaultTypeface(this, dialog.findViewById(android.R.id.content));

        rlIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when the text equals one of the preset labels, which lets a drag replace
     * the note only if the user has not typed their own; null returns false.
     */
    private boolean matchesPresetText(String text) {
        if (text != null) {
            for (int i = 0; i < moodTexts.length; i++) {
                if (moodTexts[i].equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False whenever the caller passed null or empty text, so in that case the save path never
     * takes the cancel shortcut.
     */
    private boolean isInitialText(String text) {
        return initialText != null && initialText.length() > 0 && initialText.equals(text);
    }

    /**
     * Turns vertical drags into index steps. Example: with selectedIndex 3, a drag from y=100 to
     * y=40 gives floor(60 / 30) = 2 steps upward, so offset -2 and the new index is 1. The index
     * is clamped to 0..7.
     */
    private View.OnTouchListener moodTouchListener = new View.OnTouchListener() {

        float downX, downY, moveX, moveY;

        private int   targetIndex = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveX = event.getX();
                    moveY = event.getY();
                    int offset = (int) Math.floor(Math.abs((moveY - downY) / DRAG_STEP_PX));

                    // Under one full step nothing changes and the anchor stays put, so small moves
                    // add up until they reach DRAG_STEP_PX.
                    if (offset == 0) {
                        JBLog.debug(LOG_TAG, "Offset = " + offset + " index = " + selectedIndex);
                        break;
                    }

                    // Dragging upward lowers the index; dragging downward raises it.
                    if (moveY < downY) {
                        offset = -offset;
                    }

                    targetIndex = selectedIndex + offset;
                    // Clamps to the table bounds, so a long drag stops at the first or last mood
                    // instead of running past them.
                    if (targetIndex < 0) {
                        targetIndex = 0;
                    } else if (targetIndex > MOOD_LABEL_IDS.length - 1) {
                        targetIndex = MOOD_LABEL_IDS.length - 1;
                    }
                    JBLog.debug(LOG_TAG, "Offset = " + offset + " index = " + targetIndex);
                    
                    ((ImageView) v).setImageLevel(targetIndex);
                    updateHintVisibility(targetIndex);

                    // A note the user has typed is kept; only an unedited preset label follows the
                    // new mood.
                    if (matchesPresetText(noteEditText.getText().toString())) {
                        noteEditText.setText(moodTexts[targetIndex]);
                    }

                    if (!animationStarted) {
                        JBLog.debug(LOG_TAG, "starting animation");
                        findViewById(R.id.Bb).startAnimation(fadeAnimation);
                        animationStarted = true;
                    }

                    // The anchor moves to the current point after each step, so any remainder
                    // beyond whole steps is dropped; e.g. a 95 px move applies 3 steps and
                    // discards 5 px.
                    downX = moveX;
                    downY = moveY;

                    selectedIndex = targetIndex;
                    break;
            }

            // Returning true consumes every event, including ACTION_DOWN, which is what keeps
            // ACTION_MOVE events arriving at this listener.
            return true;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onContentChanged() {
        // Runs after each content change and reapplies the default typeface to the whole window's
        // view tree.
        View v = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(this, v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WidgetUtil.recycleView(findViewById(R.id.Iy));
    }

    private void updateHintVisibility(int index) {
        if (index == 0) {
            zeroHintImage.setVisibility(View.VISIBLE);
        } else {
            zeroHintImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run before the note field is filled in onCreate and before any touch event, since both
     * index into moodTexts.
     */
    private void loadMoodTexts() {
        moodTexts = new String[MOOD_LABEL_IDS.length];
        Resources resources = getResources();
        for (int i = 0; i < MOOD_LABEL_IDS.length; i++) {
            moodTexts[i] = resources.getString(MOOD_LABEL_IDS[i]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.n, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the share icon in line with shareMood each time the menu is prepared: jI when
        // sharing, jJ when not.
        if (shareMood) {
            menu.findItem(R.id.xT).setIcon(R.drawable.jI);
        } else {
            menu.findItem(R.id.xT).setIcon(R.drawable.jJ);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.xT:
                // Flips the share choice and updates the icon at once; the value is used only when
                // the mood is saved.
                shareMood = !shareMood ? true : false;
                if (shareMood) {
                    item.setIcon(R.drawable.jI);
                } else {
                    item.setIcon(R.drawable.jJ);
                }

                break;
            case R.id.hR:
                String title = noteEditText.getEditableText().toString();
                if (title == null) {
                    title = "";
                }

                // Unchanged index plus a note equal to the non-empty text passed in means nothing
                // changed, so the screen closes with RESULT_CANCELED and writes nothing.
                if (initialIndex == selectedIndex && isInitialText(noteEditText.getText().toString())) {
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                    break;
                }

                // The save runs in a transaction that is marked successful only when save()
                // returns true. The finally block always ends the transaction and finishes, so a
                // failed save closes without setting a result.
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                try {
                    this.currentMood = new Mood();
                    currentMood.setUser(User.getCurrent());
                    // Creation time is stored in whole seconds since the epoch, with the device's
                    // time zone ID kept beside it.
                    currentMood.time_created = System.currentTimeMillis() / 1000L;
                    currentMood.details.tz = TimeZone.getDefault().getID();
                    currentMood.shared = shareMood;
                    currentMood.title = title;
                    currentMood.sub_type = MOOD_TYPE_VALUES[selectedIndex];
                    // A local xid is assigned before saving; the post request below is queued with
                    // that xid.
                    currentMood.setLocalXid();

                    // Location is optional; without a last known fix the place fields are left
                    // unset.
                    Location loc = LocationUtils.getLastLocation();
                    if (loc != null) {
                        currentMood.place_lat = loc.getLatitude();
                        currentMood.place_lon = loc.getLongitude();

                    }
                    if (currentMood.save()) {
                        db.setTransactionSuccessful();

                        new MoodRequest.PostMoodRequest(this, currentMood.xid, null).enqueue();
                        Toast.makeText(this, this.getResources().getString(R.string.gf), Toast.LENGTH_SHORT).show();

                        Intent data = new Intent();
                        data.putExtra(EXTRA_SET_MOOD_TYPE, MOOD_TYPE_VALUES[selectedIndex]);
                        data.putExtra(EXTRA_SET_MOOD_TEXT, title);
                        setResult(Activity.RESULT_OK, data);
                    }
                } finally {
                    db.endTransaction();
                    finish();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Linear lookup of a type value's array position, e.g. type 8 gives index 3 and type 4 gives
     * index 4.
     */
    public static int indexOfMoodType(int moodType) {
        for (int i = 0; i < MOOD_TYPE_VALUES.length; i++) {
            if (MOOD_TYPE_VALUES[i] == moodType) {
                return i;
            }
        }
        Assert.assertNull("Mood not in predefined list");
        return 0;
    }

    /**
     * launches this activity from a fragment
     * 
     * @param fragment
     *            the fragment wanting to launch this activity
     * @param requestCode
     */
    public static void launchFromFragment(Fragment fragment, int requestCode, int currentMoodType, String currentMoodText) {
        Intent mIntent = new Intent(fragment.getActivity(), MoodActivity.class);

        // If a currentMoodType is passed, we're already estimated a mood sub
        // type
        if (currentMoodType >= 1 && currentMoodType <= 8) {
            mIntent.putExtra(EXTRA_CURRENT_MOOD_TYPE, currentMoodType);
            mIntent.putExtra(EXTRA_CURRENT_MOOD_TEXT, currentMoodText);
        }

        fragment.startActivityForResult(mIntent, requestCode);
    }

    public static void launchFromActivity(Activity activity, int requestCode, int currentMoodType,
            String currentMoodText) {
        Intent mIntent = new Intent(activity, MoodActivity.class);

        // If a currentMoodType is passed, we're already estimated a mood sub
        // type
        if (currentMoodType >= 1 && currentMoodType <= 8) {
            mIntent.putExtra(EXTRA_CURRENT_MOOD_TYPE, currentMoodType);
            mIntent.putExtra(EXTRA_CURRENT_MOOD_TEXT, currentMoodText);
        }
        activity.startActivityForResult(mIntent, requestCode);
    }

}
