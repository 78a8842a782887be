/*
 * Shows one night of sleep, either as a single event or as a whole day. When eventXid is set,
 * SleepRequest.GetSleepDetail fetches one session. sessionHandler stores it in session, converts
 * it through toSleepDetails, renders it with showDetails, and then asks for tick data, which
 * snapshotHandler draws through showStpRecording. Without eventXid the activity runs in date-only
 * mode: a SleepSummaryPrivate for the date loads the day. Package-visible methods such as
 * applySessions, showDashboard and showBandSyncPrompt take the results and render them into the
 * same views, sharing the fields session, details, dateOnlyMode and hasMultipleSessions. Menu
 * actions start the edit, log and delete flows, and onActivityResult routes their outcomes by
 * request code.
 */
package com.pridarix.up.sleep;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.SleepRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.DashboardView;
import com.pridarix.up.ui.DetailViewAppSectionView;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.recordingviews.ManualRecordingView;
import com.pridarix.up.ui.recordingviews.StpRecordingView;
import com.pridarix.up.ui.recordingviews.SummaryDetailHrRecordingView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.ScoreUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class SleepReviewActivity extends AbstractDetailActivity {

    private static final String LOG_TAG = "armstrong.sleep.SleepReviewActivity";

    /**
     * The SleepDetails most recently passed to showDetails. In date-only mode onResume re-derives
     * its goal and shows it again, so it stays null until data has arrived.
     */
    SleepDetails details;

    /**
     * Fetched in onCreate. showUpTutorial reads and saves the sleep_tutorial_shown flag on it, so
     * the tutorial auto-shows at most once per stored preference.
     */
    UserPreference preferences;

    private SleepDetailView detailView;

    private SleepSummaryPrivate summaryView;

    /**
     * The day string from the "extra_param_date" extra. It is set only in date-only mode and is
     * handed to SleepSummaryPrivate.
     */
    private String date;

    /**
     * Set to true exactly when onCreate finds no eventXid. It selects the branch taken in
     * showDetails, applySleepGoal, onResume, the delete callback and onActivityResult.
     */
    private boolean dateOnlyMode = false;

    /**
     * Set by applySessions when the day holds more than one session. When true, a deleted or
     * changed session causes the day to be reloaded; otherwise the screen finishes.
     */
    private boolean hasMultipleSessions;

    /**
     * Integer.MIN_VALUE stands for an absent EXTRA_DAYS_BACK_FOR_HEARTHEALTH extra. Any other
     * value hides the edit and delete items in onPrepareOptionsMenu.
     */
    private int daysBack;

    /**
     * Extra key written only by launchWithDaysBack.
     */
    public static final String EXTRA_DAYS_BACK_FOR_HEARTHEALTH = "daysback_for_hearthealth";
    /**
     * Handled together with request code 34 in onActivityResult. Both codes reload the day or
     * finish the screen.
     */
    public static final int REQUEST_CODE_DETAIL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.gu));
        // onOptionsItemSelected ignores every tap while contentVisible is true. showDetails calls
        // setContentVisible(false) once data is rendered, so menu items stay inert until then.
        setContentVisible(true);

        preferences = UserPreference.fetchUserPreference();

        // A non-null eventXid selects single-event mode. The detail view is built with the gY
        // layout, and the fetched session arrives asynchronously in sessionHandler.
        if (eventXid != null) {
            detailView = new SleepDetailView(this, false);
            new SleepRequest.GetSleepDetail(this, eventXid, sessionHandler).enqueue();
        } else {
            dateOnlyMode = true;
            date = getIntent().getStringExtra("extra_param_date");
            // summaryView must exist before SleepDetailView(this, true) is constructed, because
            // that constructor calls summaryView.setView with the inflated layout.
            summaryView = new SleepSummaryPrivate(this, date);
            summaryView.loadEvents();
            detailView = new SleepDetailView(this, true);
            hasSpitzBand();
        }

        setBackgroundRes(R.drawable.Bf);
        // Starts fully transparent so that fadeInDetailView, called from showDetails, can animate
        // it to opaque once data is ready.
        detailView.setAlpha(0f);
        setActionBarColorRes(R.color.gu);
        setDetailView(detailView);

        // Read after the views are set up. The MIN_VALUE default marks the extra as absent, which
        // both onBackPressed and onPrepareOptionsMenu test for.
        daysBack = getIntent().getIntExtra(EXTRA_DAYS_BACK_FOR_HEARTHEALTH, Integer.MIN_VALUE);
    }

    @Override
    public void onBackPressed() {
        if (daysBack != Integer.MIN_VALUE) {
            super.onBackPressed();
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false while no session is loaded. Both this and hasStpSleep are re-evaluated on
     * every call, so results change as soon as session is replaced.
     */
    private boolean hasSpitzBand() {
        return session != null &&  this.session.isSpitzBand();
    }

    private boolean hasStpSleep() {
        return session != null && this.session.isStpSleep();
    }

    /**
     * Shows the full-screen tutorial dialog when it has not been shown before or when force is
     * true. Taps on the detail view's help targets pass force as true, so they always open it. The
     * shown flag is saved as soon as the dialog appears, so a dialog dismissed without reading
     * still counts as seen.
     */
    void showUpTutorial(Context c, boolean force) {
        JBLog.debug(LOG_TAG, "showUpTutorial()");
        if (!preferences.sleep_tutorial_shown || force) {
            final Dialog dialog = new Dialog(c, android.R.style.Theme_Translucent_NoTitleBar);
            View v = WidgetUtil.inflateWithFont(c, R.layout.he, null);
            dialog.setContentView(v);
            dialog.show();
            preferences.sleep_tutorial_shown = true;
            preferences.save();
            v.findViewById(R.id.LX).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            final String sleepTutorialUrl = WhatsNew.getWhatsNew().getConfiguration()
                    .getSleepTutorialUrl();
            // The video link button appears only when the configuration holds a non-empty URL. The
            // click handler then opens that URL with ACTION_VIEW.
            if (sleepTutorialUrl != null && !sleepTutorialUrl.isEmpty()) {
                v.findViewById(R.id.abk).setVisibility(View.VISIBLE);
                v.findViewById(R.id.abk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sleepTutorialUrl != null) {
                            final Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sleepTutorialUrl));
                            startActivity(videoIntent);
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the dialog layout, so the
                // layout does not shift when no URL is configured.
                v.findViewById(R.id.abk).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only date-only mode redisplays on resume. sleepGoal is recomputed from the day's current
        // Score first, so the percentage reflects the stored goal. The first resume after onCreate
        // does nothing because details is still null.
        if (details != null && dateOnlyMode) {
            applySleepGoal(details);
            showDetails(details);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops references to the session, the details and both views. summaryView.destroy lets
        // the summary loader release its own state before the reference is cleared.
        session = null;
        details = null;
        if (summaryView != null)
            summaryView.destroy();
        summaryView = null;
        detailView = null;
    }

    /**
     * SleepSession.Details extended with the display-only fields showDetails needs. It is filled
     * from one session by toSleepDetails, or summed over a day's sessions by applySessions.
     */
    private class SleepDetails extends SleepSession.Details {
        String xid;
        String userName;
        long createdTime;
        long completedTime;
        int sleepGoal;
        boolean isManual;
        String userXid;
        UpArrayList<Comment> comments;
        UpArrayList<Emotion> emotions;
        UserEvent.PartnerApp app;
        boolean isStpSleep;
    }

    /**
     * The session currently on screen. In single-event mode it is the fetched event; in date-only
     * mode it is the winner chosen by applySessions. After an edit it is replaced by the stashed
     * edited session.
     */
    SleepSession session;

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Comments are stored on session, so getComments and onCommentPosted work on the same
        // list. This requires session to be loaded first.
        session.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(session.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return session.comments;
    }

    @Override
    protected String getCommentTarget() {
        return session.type;
    }

    @Override
    protected boolean isShared() {
        return session.shared;
    }

    @Override
    protected void refreshContent() {
        // Only inverts the local shared flag instead of refetching. onPrepareOptionsMenu reads it
        // to choose between the jI and jJ icons.
        session.shared = !session.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // A null comment leaves both the list and the view unchanged. Otherwise the comment is
        // appended to session.comments, shown on its own, and the scroll view jumps to the bottom
        // after its 300 ms delay.
        if (comment != null) {
            session.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    /**
     * Receives the single session requested in onCreate. Each successful result replaces session,
     * renders it, and starts the tick snapshot request.
     */
    private TaskHandler<SleepSession> sessionHandler = new TaskHandler<SleepSession>(this) {

        @Override
        public void handleResult(SleepSession result, ArmstrongTask<SleepSession> task) {

            // When the token is invalid, Utils.handleInvalidToken has already dealt with the
            // screen, so nothing else runs.
            if (Utils.handleInvalidToken(SleepReviewActivity.this, task)) {
                return;
            }

            if (result != null) {
                session = result;
                if (session.is_auto_sleep) {
                    JBLog.debug(LOG_TAG, "AUTO-SLEEP: Found auto sleep");
                }
                // Ownership is decided by comparing the session user's xid with the current user's
                // xid. invalidateOptionsMenu makes onPrepareOptionsMenu run again with
                // isLoggedInUser now true.
                if (SleepReviewActivity.this.session.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                    invalidateOptionsMenu();
                }


                // A manual entry has no stage breakdown. Its whole duration is booked as light
                // sleep, the manual recording view receives the session, and the view with id OD
                // is hidden.
                if (session.is_manual) {
                    if (session.details != null)
                        session.details.light = session.details.duration;
                    ((ManualRecordingView) findViewById(R.id.yH)).setSleepSession(session);
                    findViewById(R.id.OD).setVisibility(View.GONE);
                }
                hasSpitzBand();
                // Rendering happens before the snapshot request. The snapshot handler later fills
                // session.sleep_ticks and redraws the recording; loadSleepSnapshot skips manual
                // sessions.
                showDetails(toSleepDetails(session));
                loadSleepSnapshot(session);

            } else {
                // A null result always finishes the screen. The no-network dialog is shown only
                // when the request itself did not succeed.
                if (!((ArmstrongRequest) task).isSuccessful())
                    NoNetworkDialog.showIfNeeded(SleepReviewActivity.this, true);
                SleepReviewActivity.this.finish();
            }
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.x, menu);
        menu.findItem(R.id.aH).setVisible(false); // the duel selection's "New duel", which this screen does not handle
        return true;
    }

    /**
     * Sets item visibility from ownership, sharing state, the days-back extra and the mode. The
     * summaryView block runs last and overrides earlier choices: in date-only mode with a session,
     * edit (DZ) and delete (DY) become visible whatever daysBack or ownership say, while Ea is
     * always hidden. Example: an owner in single-event mode, with a shared session, no share_url
     * and no days-back extra, gets DZ and DY visible, Ea with icon jI, and Ed hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLoggedInUser) {
            menu.findItem(R.id.DZ).setVisible(true);
            if (session != null) {
                if (session.shared) {
                    menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
                } else {
                    menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
                }

                // The share item Ed is offered only when the server supplied a share_url.
                // shareEvent is then given that URL.
                if (session.share_url != null) {
                    menu.findItem(R.id.Ed).setVisible(true);
                } else {
                    menu.findItem(R.id.Ed).setVisible(false);
                }
            }
            // When opened with the heart-health days-back extra, edit and delete are hidden even
            // for the owner.
            if (daysBack != Integer.MIN_VALUE) {
                menu.findItem(R.id.DY).setVisible(false);
                menu.findItem(R.id.DZ).setVisible(false);
            } else {
                menu.findItem(R.id.DY).setVisible(true);
                menu.findItem(R.id.DZ).setVisible(true);
            }
        } else {
            menu.findItem(R.id.DZ).setVisible(false);
            menu.findItem(R.id.Ea).setVisible(false);
            menu.findItem(R.id.DY).setVisible(false);
        }
        if (summaryView != null) {
            JBLog.debug(LOG_TAG, "showing log workout");

            if (session != null) {
                menu.findItem(R.id.DZ).setVisible(true);
                menu.findItem(R.id.DY).setVisible(true);
            }
            menu.findItem(R.id.Ea).setVisible(false);
        } else {
            JBLog.debug(LOG_TAG, "hiding log sleep");
            // In single-event mode the log item Eb is always hidden, so new sleep can only be
            // logged from the day view.
            menu.findItem(R.id.Eb).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While contentVisible is true, every item, including home, is consumed without action.
        if (contentVisible)
            return true;
        switch (item.getItemId()) {
            case R.id.DZ:
                JBLog.debug(LOG_TAG, "Edit sleep clicked");
                Intent intent = new Intent(SleepReviewActivity.this, SleepActivity.class);
                intent.putExtra("extra_param_days_back",
                        getIntent().getIntExtra("extra_param_days_back", 0));
                intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_EDIT, true);
                // The session travels to SleepActivity through the application's value stash
                // rather than the Intent. onActivityResult with request code 6 takes the edited
                // copy back under the same key.
                ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_EDITED_SLEEP,
                        session);
                startActivityForResult(intent, 6);
                return true;
            case R.id.Ea:
                // Passes the current shared state and xid to the base class dialog. refreshContent
                // later flips the local flag.
                showVisibilityDialog(session.shared, session.xid);
                return true;
            case R.id.DY:
                showDeleteConfirmation();
                return true;
            case R.id.Ed:
                shareEvent(session.xid, session.type, session.share_url, false);
                return true;
            case R.id.Eb:
                JBLog.debug(LOG_TAG, "Log sleep clicked");
                Intent logSleepIntent = new Intent(SleepReviewActivity.this, SleepActivity.class);
                logSleepIntent.putExtra("extra_param_days_back",
                        getIntent().getIntExtra("extra_param_days_back", 0));
                // Request code 10 is handled in onActivityResult. RESULT_OK closes this screen,
                // and result 4 forwards a recovered sleep xid.
                startActivityForResult(logSleepIntent, 10);
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                // Special case : When the activity is finish task root, go to home
                if (isTaskRoot()) {
                    JBLog.debug(LOG_TAG, "Go To Home Fragment");
                    final Intent homeFragmentIntent = new Intent(SleepReviewActivity.this,
                            HomeFragmentActivity.class);
                    startActivity(homeFragmentIntent);
                }
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Routes results by request code. For code 10 (log), OK finishes the screen, and result 4
     * copies "sleep_recovery" into this activity's own result 4 before finishing. For codes 100
     * and 34, OK reloads the day and 4 reloads only when several sessions exist. For code 6
     * (edit), OK redisplays the edited session in single-event mode and finishes in date-only
     * mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                this.finish();
            } else if (resultCode == 4) {
                if (data != null) {
                    // setResult(4) is applied only when the returned Intent carries a non-null
                    // xid; without one, the screen still finishes with whatever result it already
                    // had.
                    final String xid = data.getStringExtra("sleep_recovery");
                    if (xid != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.putExtra("sleep_recovery", xid);
                        setResult(4, resultIntent);
                    }
                }
                this.finish();
            }
        } else if (requestCode == REQUEST_CODE_DETAIL || requestCode == 34) {
            // This branch calls summaryView.loadEvents, so it relies on summaryView, which exists
            // only in date-only mode.
            if (resultCode == Activity.RESULT_OK) {
                setContentVisible(true);
                summaryView.loadEvents();
            } else if (resultCode == 4) {
                // Example: a day with one session whose detail screen returns 4 has
                // hasMultipleSessions false, so this screen finishes instead of reloading an empty
                // day.
                if (hasMultipleSessions) {
                    setContentVisible(true);
                    summaryView.loadEvents();
                } else {
                    this.finish();
                }
            }
        } else if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                if (!dateOnlyMode) {
                    // takeValue retrieves the session stashed under EXTRA_EDITED_SLEEP when
                    // editing started. toSleepDetails reads this.session through applySleepGoal,
                    // so session must be assigned before conversion.
                    session = (SleepSession) ArmstrongApplication.getInstance().takeValue(
                            SleepActivity.EXTRA_EDITED_SLEEP);
                    showDetails(toSleepDetails(session));
                    showStpRecording(session);
                    detailView.invalidate();
                } else {
                    this.finish();
                }
            }
        }
    }

    /**
     * Asks for confirmation and then deletes session through DeleteUserEvent. contentVisible is
     * set before the request is queued, so menu taps are ignored while it runs. Success reloads
     * the day when other sessions remain in date-only mode, otherwise finishWithEventXid ends the
     * screen. Failure restores the content and shows a long error toast. The negative button only
     * closes the dialog.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.lM);
        builder.setTitle(R.string.lN);
        builder.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DeleteUserEvent.DeleteEvent deleteEvent = new DeleteUserEvent.DeleteEvent(SleepReviewActivity.this, session,
                        new ArmstrongTask.OnTaskResultListener<Boolean>() {

                            @Override
                            public void onResult(Boolean result, ArmstrongTask<Boolean> task) {
                                // A null result counts as failure, like false.
                                if (result != null && result) {
                                    if (dateOnlyMode && hasMultipleSessions) {
                                        summaryView.loadEvents();
                                    } else {
                                        finishWithEventXid();
                                    }
                                } else {
                                    // The view change goes through UpHandler.post, while the toast
                                    // is made directly in the callback.
                                    UpHandler.post(SleepReviewActivity.this, new Runnable() {
                                        @Override
                                        public void run() {
                                            setContentVisible(false);
                                        }
                                    });
                                    Toast.makeText(SleepReviewActivity.this,
                                            getString(R.string.lW), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                setContentVisible(true);
                deleteEvent.enqueue();
            }
        });
        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.show();
    }

    private void fadeInDetailView() {
        // Animates from the alpha of 0 set in onCreate to 1 over 1000 ms. When the animation ends
        // the background changes from the drawable to the bm color; the other callbacks do
        // nothing.
        detailView.animate().alpha(1).setDuration(1000).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setBackgroundRes(R.color.bm);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Manual sessions carry no tick data, so only other sessions request a snapshot; the answer
     * goes to snapshotHandler.
     */
    void loadSleepSnapshot(SleepSession session) {
        if (!session.is_manual) {
            new SleepRequest.GetSleepSnapshot(this, session.xid, snapshotHandler).enqueue();
        }
    }

    public void setSession(SleepSession session) {
        this.session = session;
    }

    void setEvents(ArrayList<UserEvent> events) {
        ((SleepSummaryRecordingView) findViewById(R.id.LV)).addEvents(events);
    }

    /**
     * Turns a day's sessions into one main session plus naps, and one summed SleepDetails. Callers
     * must pass at least one session, because size and get(0) are used on the list. Sessions are
     * first ordered by time_created, ascending. The winner is the longest non-manual session, or
     * the longest session of any kind when all are manual. Because the comparison is strict, ties
     * keep the earlier session.
     */
    void applySessions(ArrayList<SleepSession> sessions) {
        hasMultipleSessions = (sessions != null && sessions.size() > 1);
        SleepSession winner = null;
        if (sessions.size() > 1) {
            Collections.sort(sessions, new Comparator<SleepSession>() {
                @Override
                public int compare(SleepSession lhs, SleepSession rhs) {
                    // time_created values are subtracted as longs and then cast to int for the
                    // comparator's sign.
                    return (int) (lhs.time_created - rhs.time_created);
                }
            });

            /** First : try to get the longest non-manual session **/
            for (SleepSession session : sessions) {
                // Example: A is manual and lasts 8 h, B is automatic and lasts 1 h, C is automatic
                // and lasts 3 h. The winner is C and the naps are A and B, even though A is
                // longer.
                if (winner == null && !session.is_manual)
                    winner = session;
                if (winner != null && session.details.duration > winner.details.duration
                        && !session.is_manual)
                    winner = session;
            }

            /** Then get the longest one **/
            if (winner == null) {
                for (SleepSession session : sessions) {
                    if (winner == null)
                        winner = session;
                    if (session.details.duration > winner.details.duration)
                        winner = session;
                }
            }
        } else {
            winner = sessions.get(0);
        }

        ArrayList<SleepSession> naps = new ArrayList<SleepSession>();
        for (SleepSession session : sessions) {
            // Naps are every session whose xid differs from the winner's, so any entry sharing the
            // winner's xid is left out of the naps too.
            if (!session.xid.equals(winner.xid)) {
                naps.add(session);
            }
        }
        showNaps(naps);
        // session must point to the winner before applySunriseSunset and addSleep run, because
        // both read it. applySunriseSunset writes sunrise and sunset into the winner's details.
        session = winner;

        SleepSummaryRecordingView sessionView = (SleepSummaryRecordingView) findViewById(R.id.LV);
        applySunriseSunset();
        sessionView.addSleep(winner, hasSpitzBand());

        this.details = new SleepDetails();
        if (sessions.size() > 0) {
            // The totals start from the earliest session after sorting, not from the winner. Every
            // later session is then added in.
            SleepSession primary = sessions.get(0);
            if (primary.is_manual) {
                // Mutates the session object itself, so its manual duration counts as light sleep
                // both here and wherever the object is used later.
                primary.details.light = primary.details.duration;
            }
            details = toSleepDetails(primary);
            long createdTime = primary.time_created;
            long completedTime = primary.time_completed;

            for (int i = 1; i < sessions.size(); i++) {
                SleepSession session = sessions.get(i);
                createdTime = Math.min(createdTime, session.time_created);
                completedTime = Math.max(completedTime, session.time_completed);
                // asleep_time takes the minimum across sessions, while awake, duration, sound,
                // awakenings, rem and clinical_deep are summed. Example: a primary with duration
                // 25200 plus a manual nap with duration 3600 gives duration 28800, and light grows
                // by 3600.
                details.asleep_time = Math.min(details.asleep_time, session.details.asleep_time);
                details.awake += session.details.awake;
                details.duration += session.details.duration;
                details.sound += session.details.sound;
                details.awakenings += session.details.awakenings;
                details.rem += session.details.rem;
                details.clinical_deep += session.details.clinical_deep;
                if (!session.is_manual)
                    details.light += session.details.light;
                else
                    details.light += session.details.duration;
                // The day counts as Stp sleep if any of its sessions is.
                details.isStpSleep |= session.isStpSleep();
            }
            // The day's start and end shown are taken from the recording view's range, which
            // addSleep has just filled.
            details.createdTime = sessionView.startTime;
            details.completedTime = sessionView.endTime;
        }
        showDetails(details);
    }

    /**
     * Fills details.sleepGoal. Date-only mode uses the goal total[1] from the Score of
     * summaryView's date, falling back to the default when no Score exists. Single-event mode uses
     * this.session.goals.total, not the session being converted, so it requires session to be set
     * first.
     */
    void applySleepGoal(SleepDetails details) {
        if (dateOnlyMode) {
            final Score score = Score.getScore(summaryView.date);
            details.sleepGoal = ScoreUtils.SleepGoal
                    .sleepDurationGoalOrDefault((score != null) ? score.sleep.goals.total[1]: null);
        } else {
            details.sleepGoal = ScoreUtils.SleepGoal
                    .sleepDurationGoalOrDefault(session.goals.total);
        }
    }

    /**
     * Copies one session's header and stage fields into a new SleepDetails. The timezone comes
     * from the session's own details and the goal from applySleepGoal.
     */
    private SleepDetails toSleepDetails(SleepSession session) {
        SleepDetails details = new SleepDetails();
        details.tz = session.details.tz;
        details.createdTime = session.time_created;
        details.completedTime = session.time_completed;
        details.xid = session.xid;
        details.userName = session.user().first;
        details.isManual = session.is_manual;
        details.emotions = session.emotions;
        details.comments = session.comments;
        details.app = session.app;
        applySleepGoal(details);

        details.asleep_time = session.details.asleep_time;
        details.awake_time = session.details.awake_time;
        details.awake = session.details.awake;
        details.duration = session.details.duration;
        details.light = session.details.light;
        details.sound = session.details.sound;
        details.awakenings = session.details.awakenings;
        details.rem = session.details.rem;
        details.clinical_deep = session.details.clinical_deep;
        details.userXid = session.user().xid;
        // When the embedded user has no xid, the session's own user_xid is used. The snoring
        // section in showDetails compares this value with the current user.
        if (details.userXid == null) {
            details.userXid = session.user_xid;
        }

        // The same manual rule as applySessions: the whole duration counts as light sleep.
        if (session.is_manual) {
            details.light = session.details.duration;
        }

        details.isStpSleep = session.isStpSleep();

        return details;
    }

    /**
     * The scrollable body of the screen. With sessionView true it inflates the day layout hA and
     * registers it with summaryView; with false it inflates the single-event layout gY. Its draw
     * override paints a vertical guide line through the stage section.
     */
    private class SleepDetailView extends LinearLayout {
        Paint linePaint;

        ScrollView scrollView;

        float density;

        int topOffset;

        int leftOffset;

        public SleepDetailView(Context context, boolean sessionView) {
            super(context);
            View.OnClickListener showTutorial = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpTutorial(SleepDetailView.this.getContext(), true);
                }
            };

            // Every help target in either layout opens the tutorial with force true, ignoring the
            // shown flag.
            if (sessionView) {
                View v = WidgetUtil.inflateWithFont(getContext(), R.layout.hA, this);
                summaryView.setView(v);
                v.findViewById(R.id.No).setOnClickListener(showTutorial);
                v.findViewById(R.id.xs).setOnClickListener(showTutorial);
                v.findViewById(R.id.cn).setOnClickListener(showTutorial);
            } else {
                View v = WidgetUtil.inflateWithFont(getContext(), R.layout.gY, this);
                v.findViewById(R.id.abY).setOnClickListener(showTutorial);
                v.findViewById(R.id.abW).setOnClickListener(showTutorial);
                v.findViewById(R.id.abV).setOnClickListener(showTutorial);
                View.OnClickListener tutorialClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUpTutorial(SleepDetailView.this.getContext(), true);
                    }
                };
                v.findViewById(R.id.Og).setOnClickListener(tutorialClick);
                v.findViewById(R.id.OA).setOnClickListener(tutorialClick);
                v.findViewById(R.id.Ot).setOnClickListener(tutorialClick);
            }
            WidgetUtil.applyCustomFont(findViewById(R.id.Ma));
            WidgetUtil.applyCustomFont(findViewById(R.id.LD));
            WidgetUtil.applyCustomFont(findViewById(R.id.xr));
            WidgetUtil.applyCustomFont(findViewById(R.id.Nn));
            WidgetUtil.applyCustomFont(findViewById(R.id.kW));
            WidgetUtil.applyCustomFont(findViewById(R.id.qt));
            WidgetUtil.applyCustomFont(findViewById(R.id.co));
            WidgetUtil.applyCustomFont(findViewById(R.id.aef));
            WidgetUtil.applyCustomFont(findViewById(R.id.hj));
            WidgetUtil.applyCustomFont(findViewById(R.id.HB));
            WidgetUtil.applyCustomFont(findViewById(R.id.On));
            WidgetUtil.applyCustomFont(findViewById(R.id.Op));
            WidgetUtil.applyCustomFont(findViewById(R.id.Oi));
            WidgetUtil.applyCustomFont(findViewById(R.id.Pi));
            WidgetUtil.applyCustomFont(findViewById(R.id.Zz));
            WidgetUtil.applyCustomFont(findViewById(R.id.Ij));

            // A LinearLayout does not call its own drawing by default. Clearing willNotDraw lets
            // the draw override below run.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);
            // density is the number of pixels in one dp, so the guide line is one dp wide on any
            // screen.
            density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics());
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(density);
        }

        /**
         * Scrolls to the end on the scroll view's message queue 300 ms later rather than
         * immediately.
         */
        public void scrollToBottom() {
            scrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }

            }, 300);
        }

        /**
         * Hiding jC also stops draw from painting the guide line, because draw checks jC's
         * visibility.
         */
        public void hideDetailSection() {
            findViewById(R.id.jC).setVisibility(View.GONE);
        }

        /**
         * Records where jC sits in this view's coordinates by adding its offset inside jB to jB's
         * own offset. Example: jB top 40 and jC top 120 give topOffset 160. draw uses these values
         * on every frame.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            View outer = findViewById(R.id.jB);
            topOffset = outer.getTop();
            leftOffset = outer.getLeft();
            View inner = findViewById(R.id.jC);
            topOffset += inner.getTop();
            leftOffset += inner.getLeft();
        }

        @Override
        public void draw(Canvas canvas) {
            // The line is painted after the children, so it lies on top of them.
            super.draw(canvas);

            boolean shouldDraw = findViewById(R.id.jC).getVisibility() == View.VISIBLE;
            if (shouldDraw) {
                View one;
                View two;
                View three;
                // Stp sessions anchor the line to the Od, Oe and Of views; other sessions use A, B
                // and C. Only the first view's width and the third's bottom are used.
                if (session != null && session.isStpSleep()) {
                    one = findViewById(R.id.Od);
                    two = findViewById(R.id.Oe);
                    three = findViewById(R.id.Of);
                } else {
                    one = findViewById(R.id.A);
                    two = findViewById(R.id.B);
                    three = findViewById(R.id.C);
                }
                // Subtracting the scroll position keeps the line aligned with the scrolled
                // content. Example: topOffset 160 and scrollY 50 start the line at y 110, with x
                // at half of the first view's width plus leftOffset.
                int y = topOffset - scrollView.getScrollY();
                int x = leftOffset;
                linePaint.setColor(getResources().getColor(R.color.bp));

                for (int i = 0; i < 1; i++) {
                    canvas.drawLine(one.getWidth() / 2 + x, y + 0, one.getWidth() / 2 + x, y
                            + three.getBottom(), linePaint);
                    linePaint.setColor(getResources().getColor(R.color.bq));
                    x += density;
                }
            }
        }

        /**
         * For Stp sleep, OY is shown when hasSpitzBand is true and OE otherwise, and abX is
         * hidden. For other sleep, OE is hidden and abX shown; OY is left as it was.
         */
        public void setSleepTypeVisibility(boolean isStpSleep) {
            if (isStpSleep) {
                if (hasSpitzBand()) {
                    findViewById(R.id.OE).setVisibility(View.GONE);
                    findViewById(R.id.OY).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.OE).setVisibility(View.VISIBLE);
                    findViewById(R.id.OY).setVisibility(View.GONE);
                }
                findViewById(R.id.abX).setVisibility(View.GONE);
            } else {
                findViewById(R.id.OE).setVisibility(View.GONE);
                findViewById(R.id.abX).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the detail view with the hB sync prompt and picks the wording from the current
     * band. With no band, the tappable Qi layout is hidden. A wearable-type band also hides it,
     * and the message says whether data already reached the requested day. A legacy band shows the
     * layout, and tapping it starts BandSyncActivity and finishes this screen. Other bands leave
     * the header and text as inflated.
     */
    void showBandSyncPrompt() {
        setContentVisible(false);
        final View v = WidgetUtil.inflateWithFont(this, R.layout.hB, null);
        setDetailView(v);
        hideFooter();

        setBackgroundRes(R.drawable.Bc);
        final View layout = v.findViewById(R.id.Qi);
        final TextView text = (TextView) v.findViewById(R.id.LW);
        final TextView header = (TextView) v.findViewById(R.id.RJ);
        if (layout != null) {

            final JBand band = BandManager.getInstance().getCurrentBand();
            if (band == null) {
                layout.setVisibility(View.GONE);
            } else {
                if (band.isWearableType()) {
                    layout.setVisibility(View.GONE);

                    long lastSync = band.getLastEventSyncTime();
                    final int daysBack = this.getIntent().getIntExtra(
                            "extra_param_days_back", 0);

                    // lastSync is compared in seconds, so the day start in milliseconds is divided
                    // by 1000. Example: daysBack 1 compares against the start of yesterday; a last
                    // sync of 0 always takes the not-synced branch.
                    if (lastSync != 0 && lastSync > (Utils.getStartOfDayDaysAgo(daysBack) / 1000)) {
                        if (band.getBandType() == BandManager.BandType.Pottier) {
                            header.setText(R.string.Uf);
                            text.setText(R.string.nG);
                        } else if (band.getBandType() == BandManager.BandType.Pele) {
                            header.setText(R.string.Uf);
                            text.setText(R.string.nF);
                        } else {
                            header.setText(R.string.Uf);
                            text.setText(R.string.nE);
                        }
                    } else {
                        header.setText(R.string.nH);
                        text.setText(getString(R.string.Ud, BandUtils.getBandTypeDescription()));
                    }
                } else if (band.isLegacy()) {
                    layout.setVisibility(View.VISIBLE);
                    header.setText(R.string.nH);
                    text.setText(R.string.mb);
                    layout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BandSyncActivity.launchSync(SleepReviewActivity.this, false);
                            SleepReviewActivity.this.finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sunrise and sunset are written into session before the recording view receives it. The
     * resting heart rate graph then uses the session's hr_tick_server values.
     */
    void showStpRecording(SleepSession session) {
        final StpRecordingView sessionView = (StpRecordingView) findViewById(R.id.LT);
        applySunriseSunset();
        sessionView.setSession(session);

        updateRestingHrGraph(session.hr_tick_server);
    }

    /**
     * Runs on the activity's handler. A non-empty list fills the nap view and forces a new layout
     * and redraw of detailView, so onLayout recomputes the guide line offsets. An empty list hides
     * the nap view.
     */
    public void showNaps(final ArrayList<SleepSession> naps) {
        UpHandler.post(this, new Runnable() {
            @Override
            public void run() {
                SleepSummaryNapView napView = (SleepSummaryNapView) findViewById(R.id.BM);
                if (naps.size() > 0) {
                    napView.showNapSessions(naps, SleepReviewActivity.this);
                    napView.setVisibility(View.VISIBLE);
                    detailView.requestLayout();
                    detailView.invalidate();
                } else {
                    napView.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Posted to the activity's handler, so details is read when the Runnable runs, not when it is
     * posted. The LU graph section appears only for Stp sleep with at least one tick, viewed by
     * the owner or in date-only mode. The graph spans details.createdTime to completedTime in
     * details.tz.
     */
    public void updateRestingHrGraph(final UpArrayList<HrTick> hrTicks) {
        UpHandler.post(this, new Runnable() {
            @Override
            public void run() {
                JBLog.debug(LOG_TAG, "updateRHRGraph method");
                final SummaryDetailHrRecordingView rhrGraph =
                        (SummaryDetailHrRecordingView) findViewById(R.id.Pt);

                final TextView mTextRHR = (TextView) findViewById(R.id.Zy);
                if (mTextRHR != null) {
                    mTextRHR.setText(getResources().getString(R.string.Ty));
                }

                RelativeLayout hrLayout = (RelativeLayout) findViewById(R.id.LU);
                if ((details != null) && details.isStpSleep) {
                    if ((hrTicks != null) && (hrTicks.size > 0) && (isLoggedInUser || dateOnlyMode)) {
                        rhrGraph.setData(hrTicks, details.createdTime, details.completedTime, details.tz);
                        if (hrLayout != null) hrLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (hrLayout != null) hrLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (hrLayout != null) hrLayout.setVisibility(View.GONE);
                }

                if (dateOnlyMode) {
                    detailView.invalidate();
                }
            }
        });
    }

    /**
     * Each row of the result is a pair [time, depth], with depth narrowed to int. Example: a row
     * {t, 3} becomes a SleepTick with time t and depth 3. The ticks are stored on session and the
     * recording is redrawn; a null result leaves everything unchanged.
     */
    private TaskHandler<long[][]> snapshotHandler = new TaskHandler<long[][]>(this) {

        @Override
        public void handleResult(long[][] result, ArmstrongTask<long[][]> task) {
            if (result != null) {
                SleepTick[] ticks = new SleepTick[result.length];
                for (int i = 0; i < result.length; i++) {
                    ticks[i] = new SleepTick();
                    ticks[i].time = result[i][0];
                    ticks[i].depth = (int) result[i][1];
                }
                session.sleep_ticks = ticks;
                showStpRecording(session);
            }

        }
    };

    /**
     * Renders details and marks loading as finished. Single-event mode marks the event viewed,
     * sets an owner or "name's" title, and shows start and end from details. Date-only mode shows
     * the winner session's own start and end, and an offline banner. It then fills the stage
     * fields for the sleep type, the comment and emotion sections, and the goal badge.
     */
    void showDetails(SleepDetails details) {
        JBLog.debug(LOG_TAG, "The sleep user xid is : " + details.xid);
        fadeInDetailView();
        setContentVisible(false);
        this.details = details;
        detailView.setSleepTypeVisibility(details.isStpSleep);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        if (!dateOnlyMode) {
            markViewed();
            if (isLoggedInUser && session != null && session.resting_heartrate > 0)
                showRestingHeartRate(session.resting_heartrate, false);

            // Other users' names are truncated to 15 characters with an ellipsis before they go
            // into the title.
            final String title = isLoggedInUser ? getString(R.string.ma) : getString(
                    R.string.lX, Common.truncateWithEllipsis(details.userName, 15));
            ((TextView) findViewById(R.id.aea)).setText(title);
            ((TextView) findViewById(R.id.NO)).setText(TimeZoneUtils.formatForTimezone(
                    details.createdTime, timeFormat, details.tz));
            ((TextView) findViewById(R.id.jv)).setText(TimeZoneUtils.formatForTimezone(
                    details.completedTime, timeFormat, details.tz));
        } else {
            ((TextView) findViewById(R.id.Pv)).setText(TimeZoneUtils.formatForTimezone(
                    session.time_created, timeFormat, details.tz));
            ((TextView) findViewById(R.id.Pu)).setText(TimeZoneUtils.formatForTimezone(
                    session.time_completed, timeFormat, details.tz));

            int rhr = session.resting_heartrate;
            // In date-only mode the resting heart rate comes from the session only for Stp sleep
            // without a Spitz band; showDashboard can also set it from day data.
            if (hasStpSleep() && !hasSpitzBand() && rhr > 0) {
                showRestingHeartRate(rhr, false);
            }

            if (!ConnectionListener.isConnected()) {
                findViewById(R.id.Cp).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.Cp).setVisibility(View.GONE);
            }

        }

        ((TextView) findViewById(R.id.Ma)).setText(formatDuration(details.total_sleep()));
        final Integer effiency = Integer.valueOf(details.total_sleep());
        final Integer sleepGoal = Integer.valueOf(details.sleepGoal);
        // The percentage of the goal reached. Whole seconds of total_sleep are compared with the
        // goal, and sleepDurationGoalOrDefault supplies a default when the goal is not usable.
        int percent = ScoreUtils.percent(effiency.intValue(),
                ScoreUtils.SleepGoal.sleepDurationGoalOrDefault(sleepGoal));
        ((TextView) findViewById(R.id.LD)).setText(formatCount(percent, "%"));

        // Manual entries show no light sleep of their own, even though their light field was set
        // to the duration.
        int light = details.isManual ? 0 : details.light;

        setActionBarTitle(formatDateText(details.completedTime, details.tz));

        if (details.isManual && !dateOnlyMode) {
            findViewById(R.id.yH).setVisibility(View.VISIBLE);
            findViewById(R.id.LS).setVisibility(View.GONE);
            detailView.hideDetailSection();
        } else {
            if (!dateOnlyMode) {
                findViewById(R.id.yH).setVisibility(View.GONE);
                findViewById(R.id.LS).setVisibility(View.VISIBLE);
            } 

            // Each part is floored to a multiple of 60 before summing. Example: light 3661, sound
            // 1859 and awake 300 become 61 + 30 + 5 = 96, times 60, which is 5760.
            int totalSound = (details.light / 60 + details.sound / 60 + details.awake / 60) * 60;
            if (details.isStpSleep) {
                if (hasSpitzBand()) {
                    ((TextView) findViewById(R.id.OZ)).setText(formatDuration(details.sound));
                    ((TextView) findViewById(R.id.OU)).setText(formatDuration(details.light));
                    ((TextView) findViewById(R.id.OI)).setText(formatDuration((details.asleep_time - details.createdTime)));
                    ((TextView) findViewById(R.id.OM)).setText(formatDuration(totalSound));
                    ((TextView) findViewById(R.id.OQ)).setText(formatDuration(details.awake));
                    ((TextView) findViewById(R.id.Pe)).setText(formatCount(details.awakenings,
                            getResources().getQuantityString(R.plurals.h, details.awakenings)));
                } else {
                    ((TextView) findViewById(R.id.hj)).setText(formatDuration(details.clinical_deep));
                    ((TextView) findViewById(R.id.HB)).setText(formatDuration(details.rem));
                    ((TextView) findViewById(R.id.On)).setText(formatDuration(details.light));
                    ((TextView) findViewById(R.id.Op)).setText(formatDuration(details.awake));
                    // For auto-detected sleep, the time-to-sleep field shows the Ef label instead
                    // of a duration. This reads session rather than details.
                    if (session.is_auto_sleep) {
                        ((TextView) findViewById(R.id.Oi)).setText(formatHtmlPair(
                                getString(R.string.Ef), ""));
                    } else {
                        ((TextView) findViewById(R.id.Oi)).setText(formatDuration((details.asleep_time - details.createdTime)));
                    }
                    ((TextView) findViewById(R.id.Pi)).setText(formatCount(details.awakenings,
                            getResources().getQuantityString(R.plurals.h, details.awakenings)));
                    // The snoring section appears only for the current user's own sleep with some
                    // sound recorded. Tapping it opens the tutorial URL when one is configured.
                    if (details.sound > 0 && details.userXid != null
                            && details.userXid.equals(User.getCurrent().xid)) {
                        View snoringSection = findViewById(R.id.Om);
                        snoringSection.setVisibility(View.VISIBLE);
                        snoringSection.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final String sleepTutorialUrl = WhatsNew.getWhatsNew()
                                        .getConfiguration().getSleepTutorialUrl();
                                if (sleepTutorialUrl != null) {
                                    final Intent videoIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(sleepTutorialUrl));
                                    startActivity(videoIntent);
                                }
                            }
                        });
                        ((TextView) findViewById(R.id.Ow)).setText(getString(
                                R.string.lZ, formatDuration(details.sound)));
                    }
                }
            } else {
                // A manual entry that is not Stp sleep reaches here in date-only mode too. It
                // swaps in the manual view and hides the stage section, as the single-event branch
                // above does.
                if (details.isManual) {
                    findViewById(R.id.yH).setVisibility(View.VISIBLE);
                    findViewById(R.id.LS).setVisibility(View.GONE);
                    detailView.hideDetailSection();
                } else {
                    ((TextView) findViewById(R.id.Nn)).setText(formatDuration(details.sound));
                    ((TextView) findViewById(R.id.xr)).setText(formatDuration(light));
                    ((TextView) findViewById(R.id.kW)).setText(formatDuration((details.asleep_time - details.createdTime)));
                    ((TextView) findViewById(R.id.qt)).setText(formatDuration(totalSound));
                    ((TextView) findViewById(R.id.co)).setText(formatDuration(details.awake));
                    ((TextView) findViewById(R.id.aef)).setText(formatCount(details.awakenings,
                            getResources().getQuantityString(R.plurals.h, details.awakenings)));
                }
            }
        }

        setCommentInputVisible(true);

        if (!dateOnlyMode) {
            // Emotions are shown only when the list has items; the value 3 is handed to the
            // section view together with the list.
            if (details.emotions != null && details.emotions.items != null
                    && details.emotions.items.size() > 0) {
                ((DetailViewEmotionSectionView) findViewById(R.id.hw)).setEmotions(
                        details.emotions, 3, this);
            }
            ((DetailViewAppSectionView) findViewById(R.id.bK)).setPartnerApp(details.app);
            ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(details.comments);
        } else {
            ((SleepSummaryRecordingView) findViewById(R.id.LV)).init();
        }

        // The goal badge is only ever made visible here and never hidden again by this method.
        if (percent >= 100) {
            findViewById(R.id.vd).setVisibility(View.VISIBLE);
        }
        // Re-runs onPrepareOptionsMenu, which now sees the loaded session and ownership.
        invalidateOptionsMenu();
    }

    /**
     * Each launcher that sets "event_xid" opens single-event mode. This one returns a result to
     * the fragment.
     */
    public static void launchFromFragment(Fragment fragment, String eventXid, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), SleepReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchWithComment(Fragment fragment, String eventXid, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), SleepReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        // Same as launchFromFragment, but also sets the "extra_bool_open_comment" flag.
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launch(Context context, String eventXid) {
        Intent intent = new Intent(context, SleepReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        context.startActivity(intent);
    }

    public static void launchFromActivity(Activity activity, String eventXid, int requestCode) {
        Intent intent = new Intent(activity, SleepReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchWithDaysBack(Activity activity, String eventXid, int daysBack) {
        Intent intent = new Intent(activity, SleepReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        // The days-back extra hides edit and delete in the menu.
        intent.putExtra(EXTRA_DAYS_BACK_FOR_HEARTHEALTH, daysBack);
        activity.startActivity(intent);
    }

    /**
     * Passes the date for the given days back, with no event xid, so the screen opens in date-only
     * mode. The days-back value is reused for editing, logging and the sync prompt.
     */
    public static void launchForDaysBack(Context context, int daysBack) {
        String date = UserEventsSync.getDatefordaysback(daysBack);
        Intent intent = new Intent(context, SleepReviewActivity.class);
        intent.putExtra("extra_param_date", date);
        intent.putExtra("extra_param_days_back", daysBack);
        context.startActivity(intent);
    }

    public static void launchDateFromFragment(Fragment fragment, int daysBack, int requestCode) {
        String date = UserEventsSync.getDatefordaysback(daysBack);
        Intent intent = new Intent(fragment.getActivity(), SleepReviewActivity.class);
        intent.putExtra("extra_param_date", date);
        intent.putExtra("extra_param_days_back", daysBack);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Fills the dashboard when the layout contains it. The resting heart rate is then taken from
     * the first day entry, when that entry exists.
     */
    void showDashboard(DailyDashBoard dashboard, boolean isManual) {
        DashboardView dashboardView = (DashboardView) findViewById(R.id.gV);
        if (dashboardView != null) {
            if (session != null && !session.is_manual) {
                View snippetView = dashboardView.findViewById(R.id.Yi);
                snippetView.setPadding(snippetView.getPaddingLeft(),
                        snippetView.getPaddingTop(),
                        snippetView.getPaddingRight(),
                        snippetView.getPaddingBottom());
            }
            dashboardView.setData(dashboard, getIntent().getIntExtra("extra_param_days_back", 0), this);
            dashboardView.setVisibility(View.VISIBLE);
            if (dashboard != null && dashboard.days != null && dashboard.days[0] != null) {
                showRestingHeartRate(dashboard.days[0].resting_heartrate, isManual);
            }
        }
    }

    /**
     * A positive value reveals the oq and wy views and writes the number to Ij, padded with spaces
     * for manual data. Zero or below hides them.
     */
    void showRestingHeartRate(int rhr, boolean isManual) {
        JBLog.debug(LOG_TAG, "Updating rhr:" + rhr);
        if (rhr > 0) {
            findViewById(R.id.oq).setVisibility(View.VISIBLE);
            findViewById(R.id.wy).setVisibility(View.VISIBLE);
            if (isManual)
                ((TextView) findViewById(R.id.Ij)).setText(" " + rhr + " ");
            else
                ((TextView) findViewById(R.id.Ij)).setText(String.valueOf(rhr));
        } else {
            findViewById(R.id.oq).setVisibility(View.GONE);
            findViewById(R.id.wy).setVisibility(View.GONE);
        }
    }

    void hideDashboard() {
        findViewById(R.id.gV).setVisibility(View.GONE);
    }

    /**
     * Session times are multiplied by 1000 into Calendars, and their millisecond values are passed
     * to Utils.getSunriseSunset with the end time first. Only positive results overwrite
     * session.details, so earlier sunrise or sunset values stay otherwise. Nothing happens while
     * session is null.
     */
    private void applySunriseSunset() {
        if (session != null) {
            Calendar startC = Calendar.getInstance();
            startC.setTimeInMillis(session.time_created * 1000L);

            Calendar endC = Calendar.getInstance();
            endC.setTimeInMillis(session.time_completed * 1000L);

            Utils.SunriseSunset sunriseSunset = Utils.getSunriseSunset(endC.getTimeInMillis(),
                    startC.getTimeInMillis());
            if (null != sunriseSunset) {
                long sunrise = sunriseSunset.getSunrise();
                if (sunrise > 0) {
                    session.details.sunrise = sunrise;
                }

                long sunset = sunriseSunset.getSunset();
                if (sunset > 0) {
                    session.details.sunset = sunset;
                }
            }
        }
    }
}
