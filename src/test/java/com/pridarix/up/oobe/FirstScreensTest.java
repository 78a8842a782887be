/*
 * Drives the opening screens under Robolectric and checks what each one shows and where each one
 * leads: launch routing, the forced-upgrade page, the band wizard's steps, its profile and goals
 * pages, the account page's terms box, and the pairing pages. Most tests build UPWizardActivity
 * from an intent carrying the FIRST_FRAGMENT extra, put one fragment on screen with showFragment
 * and idle the main looper before looking up views. The join, up3WakeUpPage and goalsStep helpers
 * reach deeper pages by real clicks. drag feeds raw touch events through the window. Tests that
 * keep a controller run it through pause, stop and destroy at the end.
 */
package com.pridarix.up.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.main.AppUpgradeActivity;
import com.pridarix.up.oobe.armstrong.PluginBandFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.time.Duration;

/** The first screens: launch routing, the forced upgrade, the plug-in, goals, weight goal and UP3 pairing-failed steps of the band wizard. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    /**
     * The Robolectric application context, used to build intents and read strings and the package
     * manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithoutSignedInUserRoutesToSignInAfterTimeout() {
        // A launcher-style MAIN intent, so the activity sees the same intent a home-screen tap
        // delivers.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

        // Advances the paused main looper's clock by two seconds, so work that LaunchActivity
        // posts with a delay of up to that long runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // getNextStartedActivity returns the intent the activity passed to startActivity; it is
        // null if nothing started, and the line below then throws.
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void forcedUpgradeButtonOpensTheStoreAndCloses() {
        // as SignInActivity and HomeFragmentActivity start it when the app's version is turned off
        AppUpgradeActivity upgrade = Robolectric.buildActivity(AppUpgradeActivity.class, new Intent(app, AppUpgradeActivity.class)).setup().get();
        // The update button is found by position: it is taken to be the last child of the view
        // group that holds the Rh view, and the cast fails if that child is not a Button.
        ViewGroup page = (ViewGroup) upgrade.findViewById(R.id.Rh).getParent();
        Button update = (Button) page.getChildAt(page.getChildCount() - 1);
        // A non-empty label shows that the button's text resource resolved.
        assertTrue(update.length() > 0);

        update.performClick();

        // Any ACTION_VIEW start passes, whatever its URI; the assertion on the next line also
        // needs the page to finish after the click.
        assertEquals(Intent.ACTION_VIEW, shadowOf(upgrade).getNextStartedActivity().getAction());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void plugInStepShowsItsHeadline() {
        // FIRST_FRAGMENT set to SELECT_BAND_WIZARD picks the wizard's starting step; the fragment
        // under test then replaces it.
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD);
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        // the step the UP band's selection shows
        wizard.showFragment(new PluginBandFragment());
        // Runs what the main looper has queued, so the new fragment's views are attached before
        // findViewById looks for them.
        shadowOf(Looper.getMainLooper()).idle();

        TextView headline = (TextView) wizard.findViewById(R.id.aaN);
        assertTrue(headline.isShown() && headline.length() > 0);
    }

    @Test
    public void up3TooManyBandsStepSaysWhatToDo() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD);
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        // the step the UP3 pairing shows when a second search also finds more than one band
        wizard.showFragment(new com.pridarix.up.oobe.thorpe.TooManyBandsFragment());
        shadowOf(Looper.getMainLooper()).idle();

        java.util.ArrayList<View> words = new java.util.ArrayList<>();
        // findViewsWithText gathers every view in the window whose text contains the string,
        // ignoring case, so the check needs exactly one visible match: none means the text is
        // absent, and two mean it is duplicated.
        wizard.getWindow().getDecorView().findViewsWithText(words, wizard.getString(R.string.pairing_too_many_bands), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(words.size() == 1 && words.get(0).isShown());
    }

    @Test
    public void bandChoiceShowsNoTroubleshootingButtonsItDoesNotHook() {
        // Reached through the sign-in page's Join tap rather than a hand-built intent, so the
        // wizard gets the intent SignInActivity really sends.
        ActivityController<UPWizardActivity> controller = join();
        UPWizardActivity wizard = controller.get();

        assertTrue(wizard.findViewById(R.id.AD).isShown());
        assertFalse(wizard.findViewById(R.id.Ql).isShown());
        assertFalse(wizard.findViewById(R.id.or).isShown());
        // Drives the activity to destroyed, so its fragments and posted callbacks end with this
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void up3WakeUpPageShowsWhatNowWhole() {
        ActivityController<UPWizardActivity> controller = up3WakeUpPage();

        View whatNow = controller.get().findViewById(R.id.JD);
        // The message carries the measured height, so a failure reports how short the view came
        // out against its minimum height.
        assertTrue(whatNow.getHeight() + " px", whatNow.getHeight() >= whatNow.getMinimumHeight());
        controller.pause().stop().destroy();
    }

    @Test
    public void up3WhatNowPageGoesBackToTheWakeUpPage() {
        ActivityController<UPWizardActivity> controller = up3WakeUpPage();
        UPWizardActivity wizard = controller.get();
        wizard.findViewById(R.id.JD).performClick(); // What now?
        shadowOf(Looper.getMainLooper()).idle();
        // The kc view only becomes visible after the JD click, which shows that a new page
        // replaced the previous one.
        assertTrue(wizard.findViewById(R.id.kc).isShown());

        // Back has to pop the fragment back stack; if the step had not been added to it, the
        // activity would finish instead and the next check fails.
        wizard.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(wizard.isFinishing());
        // The mM container has to hold the wake-up fragment again after the pop.
        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.mM) instanceof com.pridarix.up.oobe.thorpe.WakeUpFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void wizardStartedWithoutExtrasShowsTheBandChoice() {
        // With no FIRST_FRAGMENT extra at all, the wizard has to fall back to the band choice.
        ActivityController<UPWizardActivity> controller = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.mM) instanceof SelectBandFragment);
        controller.pause().stop().destroy();
    }

    /** Join on the sign-in page: the wizard's band choice. */
    private ActivityController<UPWizardActivity> join() {
        // A fresh sign-in activity; only the intent its Join click starts is kept.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        signIn.get().findViewById(R.id.DM).performClick(); // Join
        Intent wizard = shadowOf(signIn.get()).getNextStartedActivity();
        // The sign-in activity is torn down before the wizard is built from its captured intent,
        // so only one activity stays live.
        signIn.pause().stop().destroy();
        return Robolectric.buildActivity(UPWizardActivity.class, wizard).setup();
    }

    /** UP3 on the band choice of a phone with Bluetooth LE: the UP3's wake-up page, once 'No lights?' has slid in. */
    private ActivityController<UPWizardActivity> up3WakeUpPage() {
        // The feature flag is set before the wizard is built, so the band choice reads a phone
        // with Bluetooth LE when it creates its views.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<UPWizardActivity> controller = join();
        controller.get().findViewById(R.id.AD).performClick();
        // Four seconds of looper time lets the delayed slide-in of the follow-up view finish
        // before callers measure or click it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return controller;
    }

    @Test
    public void up3BatteryCheckShowsItsSupportButtonWithoutMealPortions() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD);
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        // the step the UP3's wake-up step shows when the band does not wake
        wizard.showFragment(new com.pridarix.up.oobe.thorpe.CheckBatteryFragment());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wizard.findViewById(R.id.kc).isShown());
        // zJ has to stay hidden on this page while kc, checked just above, is shown.
        assertFalse(wizard.findViewById(R.id.zJ).isShown());
    }

    /** Join, then the profile step a band that is ready to wear leads to, each section picked and confirmed, then Next. */
    private ActivityController<UPWizardActivity> goalsStep() {
        // This repeats join(), but keeps the wizard's controller so that callers can tear it down.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        signIn.get().findViewById(R.id.DM).performClick(); // Join
        ActivityController<UPWizardActivity> controller = Robolectric.buildActivity(UPWizardActivity.class, shadowOf(signIn.get()).getNextStartedActivity()).setup();
        signIn.pause().stop().destroy();
        UPWizardActivity wizard = controller.get();
        wizard.showFragment(new OOBEUserProfileFragment());
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the four sections opens a dialog. Tapping its positive button accepts the preset
        // value, which fills every field the profile needs before Next at Cc.
        for (int section : new int[] {R.id.mY, R.id.dt, R.id.oA, R.id.adp}) {
            wizard.findViewById(section).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        wizard.findViewById(R.id.Cc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void profileStepKeepsItsUnitsWhenTheHeightPickerIsCancelled() {
        ActivityController<UPWizardActivity> controller = join();
        UPWizardActivity wizard = controller.get();
        wizard.showFragment(new OOBEUserProfileFragment());
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.oA).performClick(); // height
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker unit = (NumberPicker) dialog.findViewById(R.id.ES);
        // NumberPicker.setValue does not call the value-change listener, so the next line calls it
        // by hand, with old value 0 and new value 1, as a user's turn of the wheel would.
        unit.setValue(1);
        shadowOf(unit).getOnValueChangeListener().onValueChange(unit, 0, 1); // the user turns it to centimetres

        // Cancelling has to throw away the unit change made inside the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The profile selection is a process-wide singleton, so its units are read straight from
        // it rather than from a view.
        assertEquals(com.pridarix.up.oobe.model.UserProfileSelection.UnitMeasure.IMPERIAL,
                com.pridarix.up.oobe.model.UserProfileSelection.getInstance().getUnits());
        controller.pause().stop().destroy();
    }

    /** A finger put on the view's middle row at fromX of its width, moved to toX and byY pixels down, and lifted. */
    private static void drag(Activity activity, View view, float fromX, float toX, float byY) {
        // getLocationInWindow gives the view's top-left corner in window pixels; the events are
        // dispatched to the decor view, so they use the same coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a view at x=40 that is 200 px wide, with fromX 0.5 and toX 0.6, gives x0 = 140
        // and x1 = 160; y stays on the vertical middle, plus byY.
        float x0 = at[0] + view.getWidth() * fromX, x1 = at[0] + view.getWidth() * toX, y0 = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten evenly spaced moves, 10 ms apart, give touch handlers a steady drag rather than one
        // jump.
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + byY * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x1, y0 + byY, 0));
        // One second of looper time lets flings, scroll animations and posted listener work settle
        // before callers read the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void goalsStepShowsTheDraggedMoveGoal() {
        UPWizardActivity wizard = goalsStep().get();

        // Only one of the two goal layouts is visible at a time, so the shown one supplies the
        // SeekBar.
        View slider = wizard.findViewById(R.id.Bw).isShown() ? wizard.findViewById(R.id.Bw) : wizard.findViewById(R.id.Bx); // either side of the goals A/B switch
        SeekBar move = (SeekBar) slider.findViewById(R.id.Kv);
        move.setProgress(20);
        // setProgress called from code reports fromUser as false, so the listener is called again
        // here with fromUser true to act as a drag.
        shadowOf(move).getOnSeekBarChangeListener().onProgressChanged(move, 20, true); // the user's drag

        // Progress 20 maps to 20 × 500 + 2000 = 12000, the same mapping the test below checks; the
        // grouping comma assumes a default locale that uses one.
        assertEquals("12,000", ((TextView) wizard.findViewById(R.id.Oa)).getText().toString());
    }

    @Test
    public void goalsStepScrollsToTheStepSliderAndAFingerDragsIt() {
        ActivityController<UPWizardActivity> controller = goalsStep();
        UPWizardActivity wizard = controller.get();

        // fromX equals toX, so the finger moves straight up by 150 px on the page container, which
        // scrolls the content up.
        drag(wizard, wizard.findViewById(R.id.mM), 0.5f, 0.5f, -150); // swipe the page up
        View slider = wizard.findViewById(R.id.Bw).isShown() ? wizard.findViewById(R.id.Bw) : wizard.findViewById(R.id.Bx); // either side of the goals A/B switch
        SeekBar steps = (SeekBar) slider.findViewById(R.id.Kv);
        Rect shown = new Rect();
        // The visible rectangle must be as tall as the bar itself, so no part of it is clipped
        // off-screen, and the height must be non-zero.
        assertTrue(steps.getGlobalVisibleRect(shown) && shown.height() == steps.getHeight() && steps.getHeight() > 0);
        int before = steps.getProgress();
        // The thumb's centre as a fraction of the width. Example: left and right padding of 16 on
        // a 400 px bar, progress 20, max 40: (16 + 20 × 368 / 40) / 400 = 200 / 400 = 0.5.
        float thumb = (steps.getPaddingLeft() + before * (steps.getWidth() - steps.getPaddingLeft() - steps.getPaddingRight()) / (float) steps.getMax()) / steps.getWidth();
        // Starts on the thumb and moves a tenth of the bar's width to the right.
        drag(wizard, steps, thumb, thumb + 0.1f, 0);

        assertTrue(steps.getProgress() > before);
        // The label is checked against the same mapping, progress × 500 + 2000, in the default
        // locale's number format. Progress 21, for example, reads 12,500.
        assertEquals(NumberFormat.getNumberInstance().format(steps.getProgress() * 500 + 2000), ((TextView) wizard.findViewById(R.id.Oa)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void weightGoalSliderSpansThePageShowsNowAndAFingerDragsIt() {
        ActivityController<UPWizardActivity> controller = goalsStep();
        UPWizardActivity wizard = controller.get();
        wizard.findViewById(R.id.Cc).performClick(); // past the goals step
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.DI).performClick(); // set a weight goal
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.mQ).performClick(); // gain weight
        shadowOf(Looper.getMainLooper()).idle();

        View slider = wizard.findViewById(R.id.adj);
        TextView now = (TextView) slider.findViewById(R.id.weight_goal_label);
        Rect shown = new Rect();
        // The label's visible width must equal its full width, so no part of it is cut off
        // horizontally.
        assertTrue(now.getText().toString(), now.getGlobalVisibleRect(shown) && shown.width() == now.getWidth() && now.getWidth() > 0);
        // The track must be exactly as wide as its slider container.
        assertEquals(slider.getWidth(), slider.findViewById(R.id.weight_track_seek_bar).getWidth());
        TextView goal = (TextView) wizard.findViewById(R.id.adq);
        String before = goal.getText().toString();
        // The finger moves left by a fifth of the slider's width, and the assertion below expects
        // the number to go up.
        drag(wizard, slider, 0.95f, 0.75f, 0); // from the thumb, which a stored goal above the range puts at the end

        // parseInt needs the goal text to be a plain integer; a grouping separator or a unit would
        // throw NumberFormatException.
        assertTrue(before + " -> " + goal.getText(), Integer.parseInt(goal.getText().toString()) > Integer.parseInt(before));
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void accountStepsTermsBoxReadsEmptyUntilTickedThenDark() {
        ActivityController<UPWizardActivity> controller = goalsStep();
        UPWizardActivity wizard = controller.get();
        wizard.findViewById(R.id.Cc).performClick(); // past the goals step
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.Cc).performClick(); // no weight goal: the account step
        shadowOf(Looper.getMainLooper()).idle();
        ImageView terms = (ImageView) wizard.findViewById(R.id.uq);
        // Only the top-left pixel is sampled. The drawable must be a BitmapDrawable, or the cast
        // throws.
        int empty = ((BitmapDrawable) terms.getDrawable()).getBitmap().getPixel(0, 0);

        terms.performClick();

        int ticked = ((BitmapDrawable) terms.getDrawable()).getBitmap().getPixel(0, 0);
        // Contrast with white is (1 + 0.05) / (L + 0.05), so a contrast of at least 1.5 holds for
        // L up to 0.65. The unticked pixel's luminance must therefore lie between 0.4 and 0.65:
        // light, but still visible against white.
        assertTrue(Integer.toHexString(empty), ColorUtils.calculateLuminance(empty) > 0.4 && ColorUtils.calculateContrast(empty, Color.WHITE) >= 1.5);
        // Luminance below 0.05 means the ticked box reads as near-black.
        assertTrue(Integer.toHexString(ticked), ColorUtils.calculateLuminance(ticked) < 0.05);
        controller.pause().stop().destroy();
    }

    @Test
    public void up3PairingFailedPageShowsNoFormatPlaceholder() {
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup().get();
        // the page the UP3's pairing shows when no band pairs
        wizard.showFragment(new com.pridarix.up.oobe.thorpe.PairingFailedFragment());
        shadowOf(Looper.getMainLooper()).idle();

        // Every sibling of the wA view is checked, not just one known label.
        ViewGroup page = (ViewGroup) wizard.findViewById(R.id.wA).getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof TextView && child.isShown()) {
                // A '%' in visible text points to a format string shown without its arguments
                // filled in, such as %s or %1$d.
                assertTrue(((TextView) child).getText().toString(), ((TextView) child).getText().toString().indexOf('%') < 0);
            }
        }
    }

    @Test
    public void up3PairingFailedPageAfterFindAnotherTriesAgain() {
        // Turns on the shadowed default adapter, so the pairing page can start its search.
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<UPWizardActivity> controller = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup();
        UPWizardActivity wizard = controller.get();
        // the search the UP3's wake-up step leads to
        wizard.showFragment(new com.pridarix.up.oobe.thorpe.PairingFragment());
        shadowOf(Looper.getMainLooper()).idle();

        wizard.findViewById(R.id.XX).performClick(); // Not this band? Find another
        // One second of looper time lets the search stop and the page switch land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView tryAgain = (TextView) wizard.findViewById(R.id.gg);
        assertTrue(wizard.findViewById(R.id.wA).isShown()); // the pairing-failed page
        // The button's text must be exactly the BW string.
        assertEquals(wizard.getString(R.string.BW), tryAgain.getText().toString());
        assertTrue(tryAgain.isShown() && tryAgain.isEnabled());

        tryAgain.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView looking = (TextView) wizard.findViewById(R.id.YB);
        // After the retry, the YB view must be visible and show exactly the NO string.
        assertTrue(looking.isShown() && looking.getText().toString().equals(wizard.getString(R.string.NO)));
        controller.pause().stop().destroy();
    }

    @Test
    public void up24SearchPageShowsNoVideoButtonItDoesNotHook() {
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<UPWizardActivity> controller = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup();
        // the search the UP24's wake-up step leads to: "Looking for your UP24..."
        controller.get().showFragment(new com.pridarix.up.oobe.pottier.PairingFragment());
        // Runs only the pending fragment transaction, not the looper, so the page is checked as it
        // opens and before any delayed search result arrives.
        controller.get().getFragmentManager().executePendingTransactions(); // as it opens, before its search ends
        assertTrue(controller.get().findViewById(R.id.YB).isShown());
        assertFalse(controller.get().findViewById(R.id.vF).isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void up24SearchPagesButtonSaysItFindsAnotherBand() {
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<UPWizardActivity> controller = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup();
        controller.get().showFragment(new com.pridarix.up.oobe.pottier.PairingFragment()); // the UP24's search
        controller.get().getFragmentManager().executePendingTransactions();
        // The cast fails unless XX is a Button.
        Button another = (Button) controller.get().findViewById(R.id.XX); // stops the search and starts it again
        assertTrue(another.isShown());
        assertEquals(app.getString(R.string.pairing_find_another), another.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void up3BandNotFoundStepSaysSoAndOffersNoVideoTheWizardCannotPlay() {
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup().get();
        // the page the UP3's pairing shows when its search finds no band
        wizard.showFragment(new com.pridarix.up.oobe.thorpe.BandNotFoundFragment());
        shadowOf(Looper.getMainLooper()).idle();

        // the band-at-a-glance page's video button shares the layout; its playVideo is STPBandAtAGlanceActivity's
        View video = wizard.findViewById(R.id.vF);
        // The button is clicked only if it is visible; the check below then requires that the
        // click neither crashes the wizard nor moves it off the page.
        if (video.isShown()) {
            video.performClick();
        }
        java.util.ArrayList<View> words = new java.util.ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(words, wizard.getString(R.string.band_not_found), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(words.size() == 1 && words.get(0).isShown());
    }
}
