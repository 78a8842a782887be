/*
 * Shows one duel between two players: it loads the duel by xid, then its details, and draws a
 * scrollable score history with two animated bars, a countdown clock and comment bubbles placed
 * along the timeline. Each onResume calls loadDuel, whose handler binds the duel (clock, avatars,
 * names, result or hint text, history) and then requests the details, which fill summaryInfo and
 * place the comments. Scrolling the history changes the active tick, which moves the clock and
 * recomputes both scores and bar heights, while the raw scroll offset moves the overlay and fades
 * the result text. The loading and transitioning flags gate the comments transition, which blurs
 * the screen and opens DuelCommentsActivity; the next onResume fades the blur out again. The duel,
 * both players, summaryInfo and the options menu are all set from callbacks whose order can vary.
 */
package com.pridarix.up.duel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.api.duel.DuelDetailsRequest;
import com.pridarix.up.api.duel.DuelRequest;
import com.pridarix.up.api.duel.DuelSurrenderRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.datamodel.duel.DuelDetails;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.datamodel.duel.DuelSummaryInfo;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.utils.ColorUtils;
import com.pridarix.up.utils.DuelUtils;
import com.pridarix.up.utils.ImageUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DuelReviewActivity extends AbstractDetailActivity implements ObservableScrollView.ScrollViewListener {

    private static final String TAG = "DuelReviewActivity";
    /**
     * Intent extra key for the duel xid. putMatchXid and startForResult write it, and onCreate
     * reads it once into matchXid.
     */
    private static final String EXTRA_MATCH_XID = "DuelReviewActivity#matchXid";

    /**
     * Height of each comment bubble, passed straight into layout params and so in pixels.
     * addCommentViews also uses it as the minimum vertical gap between two bubbles of the same
     * player.
     */
    private static final int COMMENT_HEIGHT = 54;

    // Ratios of the history anchor height used to size and place the score bars
    private static final double TIMELINE_TOP_RATIO = 0.65;    // 65%

    /**
     * Bar midpoint used when an ended duel is scrolled to the top. In every other case
     * computeBarHeight replaces it with a value interpolated for the current tick.
     */
    private static final double TIMELINE_MID_RATIO = 0.72;

    /**
     * Fixed height ratio for the lower-scoring bar in that same case: an ended duel scrolled to
     * the top.
     */
    private static final double TIMELINE_BOTTOM_RATIO = 0.7;  // 70%

    // The minimum size ratio of the timeline bars
    private static final double TIMELINE_MIN_RATIO = 0.4;     // 40%

    /**
     * When false, animateHeight sets bar heights directly and skips the animators.
     */
    private boolean useAnimations = true;

    /**
     * Set in initAnimators. It is true from API 19, the level at which ValueAnimator gained pause
     * and resume.
     */
    private boolean pauseSupported = false;

    /**
     * Set when the comments transition starts and cleared in onResume. While it is set, further
     * transitions are refused.
     */
    private boolean transitioning = false;

    /**
     * True between showLoading and hideLoading. A successful duel load is followed by a details
     * load, so the flag stays set until the details arrive.
     */
    private boolean loading = false;

    private String matchXid;

    private Duel duel;

    /**
     * Recreated by bindDuel on every load. It is paused and resumed with the activity lifecycle
     * and by changes of the history index.
     */
    private CountdownClock countdownClock;

    /**
     * Set in bindDuel from duel.getPlayer(). It stays null until the first duel has loaded.
     */
    private DuelPlayer player;

    /**
     * Set in bindDuel from duel.getOpponent(). It stays null until the first duel has loaded.
     */
    private DuelPlayer opponent;

    /**
     * While the activity is resumed, reports scroll offsets and active-tick changes to this
     * activity.
     */
    ObservableScrollView historyScrollView;

    View historyAnchor;

    View historyContainer;

    ImageView backgroundImage;

    /**
     * Holds the comment bubble views and is installed as the scroll view's content.
     * populateHistory sets its height and clears it on each bind.
     */
    RelativeLayout commentsLayer;
    
    ImageView playerAvatar;
    
    ImageView opponentAvatar;

    TextView playerScoreText;

    TextView opponentScoreText;

    View playerBar;

    View opponentBar;

    TextView playerNameText;

    TextView opponentNameText;

    TextView countdownText;

    View topBanner;

    View bottomBanner;

    View scoreDivider;

    View timelineBar;

    View timelineBackground;

    RelativeLayout timelineScroll;

    TextView subtitleText;

    /**
     * Created in onResume, then released and set to null in onPause, so it exists only while the
     * screen is resumed.
     */
    private ScreenBlurrer screenBlurrer;

    private View blurredImageView;

    private View blurPlaceholder;

    private View blurredBackground;

    private RelativeLayout overlayLayout;

    private TextView resultText;

    private TextView hintText;

    private TextView ownerLabel;

    /**
     * Built from the duel in bindDuel and later filled by processDetails. It is the source of both
     * scores at any time and of each player's comments.
     */
    private DuelSummaryInfo summaryInfo;

    /**
     * Kept from onCreateOptionsMenu so that later callbacks can show or hide the surrender and
     * comments items.
     */
    private Menu optionsMenu;

    /**
     * Each bar gets its own animator, bound to that bar's view. animateHeight reuses it and
     * retargets it on every score update.
     */
    private ValueAnimator playerBarAnimator;

    private ValueAnimator opponentBarAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the xid of the duel to show
        Intent intent = getIntent();
        // Read before anything else, because loadDuel, called from onResume, sends this xid in
        // both requests.
        matchXid = intent.getStringExtra(EXTRA_MATCH_XID);

        setContentView(R.layout.bp);

        historyContainer = findViewById(R.id.CZ);
        backgroundImage = (ImageView) findViewById(R.id.iL);
        commentsLayer = (RelativeLayout) findViewById(R.id.hy);
        historyScrollView = (ObservableScrollView) findViewById(R.id.hx);
        playerAvatar = (ImageView) findViewById(R.id.ge);
        opponentAvatar = (ImageView) findViewById(R.id.zg);
        playerAvatar.setOnClickListener(mAvatarClickListener);
        opponentAvatar.setOnClickListener(mAvatarClickListener);
        playerScoreText = (TextView) findViewById(R.id.gf);
        opponentScoreText = (TextView) findViewById(R.id.zh);
        playerBar = findViewById(R.id.gd);
        opponentBar = findViewById(R.id.zf);
        playerNameText = (TextView) findViewById(R.id.Af);
        opponentNameText = (TextView) findViewById(R.id.ze);
        countdownText = (TextView) findViewById(R.id.ho);
        topBanner = findViewById(R.id.eK);
        bottomBanner = findViewById(R.id.Ag);
        scoreDivider = findViewById(R.id.zi);
        timelineBar = findViewById(R.id.Bz);
        timelineBackground = findViewById(R.id.BA);
        timelineScroll = (RelativeLayout) findViewById(R.id.Gu);
        subtitleText = (TextView) findViewById(R.id.Gv);
        blurredImageView = findViewById(R.id.cY);
        blurPlaceholder = findViewById(R.id.cZ);
        blurredBackground = findViewById(R.id.cX);
        overlayLayout = (RelativeLayout) findViewById(R.id.kb);
        resultText = (TextView) findViewById(R.id.UP);
        hintText = (TextView) findViewById(R.id.mh);
        ownerLabel = (TextView) findViewById(R.id.Cg);
        historyAnchor = findViewById(R.id.Dc);

        JBLog.debug(TAG, "Duel Xid is " + matchXid);

        Drawable colorDrawable = getResources().getDrawable(R.drawable.af);
        colorDrawable.setAlpha(100);//40%
        // Skipped when the window has no action bar.
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(colorDrawable);
        }

        // Only these two texts get the bold typeface here.
        resultText.setTypeface(FontUtil.boldTypeface);
        hintText.setTypeface(FontUtil.boldTypeface);

        // Initialize the animators for the player/opponent bars
        initAnimators();
    }

    /**
     * Pauses the clock and detaches the scroll listener before super.onPause, so no clock or
     * scroll callback updates the views while the screen is paused.
     */
    @Override
    public void onPause() {
        // Tell the clock to stop
        if (countdownClock != null) {
            countdownClock.pause();
        }

        // With no listener, onScrollChanged and onActiveIndexChanged stop running until onResume
        // attaches this activity again.
        historyScrollView.setScrollViewListener(null);

        super.onPause();

        // Clean up the screen blurrer
        screenBlurrer.release();
        // Setting it to null makes onResume build a fresh blurrer, and it makes the placeholder
        // fade-out handler skip clearBlur.
        screenBlurrer = null;
    }

    @Override
    public void onResume() {
        // Every resume reloads the duel, so returning from the comments screen or the surrender
        // dialog shows the current state from the server.
        super.onResume();

        loadDuel();

        // Unpause the countdown clock
        if (countdownClock != null) {
            // This resumes the clock from the previous bind. bindDuel replaces it once the new
            // duel arrives.
            countdownClock.resume();
        }

        // Reattached because startCommentsTransition and onPause both remove the listener.
        historyScrollView.setScrollViewListener(this);

        // Set up the screen blurrer
        if (screenBlurrer == null) {
            screenBlurrer = new ScreenBlurrer(this);
        }

        // The menu may already exist from an earlier creation. Here the surrender item is shown
        // again and the comments item is recomputed, since the transition hid both.
        if (optionsMenu != null) {
            if (duel != null && duel.getStatus() != Duel.Status.ENDED && player.isMe()) {
                optionsMenu.findItem(R.id.Ig).setVisible(true);
            }
            updateCommentsMenuItem();
        }

        // After coming back from the comments screen, this fades the blur away and allows the next
        // transition.
        hideBlurPlaceholder();
        transitioning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the bitmaps from every image view, so the views no longer keep them alive.
        clearBitmaps();
    }

    private void clearBitmaps() {
        playerAvatar.setImageBitmap(null);
        opponentAvatar.setImageBitmap(null);
        backgroundImage.setImageBitmap(null);

        // These fields are declared as View but hold ImageViews, which is why they are cast.
        if (blurredImageView != null) {
            ((ImageView) blurredImageView).setImageBitmap(null);
        }

        if (blurredBackground != null) {
            ((ImageView) blurredBackground).setImageBitmap(null);
        }
    }

    private void hideBlurPlaceholder() {
        // Fade out the blurred image placeholder
        if (blurPlaceholder.getVisibility() == View.VISIBLE) {
            // Runs only while the placeholder is visible, which after a resume means a comments
            // transition was shown.
            JBLog.debug(TAG, "-=-=-=- HIDING THE BLURRED IMAGE PLACEHOLDER -=-=-=-");
            blurPlaceholder.animate().alpha(0f).setDuration(300).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // We only need to clear the blur image once this is invisible
                            if (screenBlurrer != null) {
                                screenBlurrer.clearBlur(blurredImageView);
                            }

                            // GONE, rather than a zero alpha alone, takes the placeholder out of
                            // layout and touch handling.
                            blurPlaceholder.setVisibility(View.GONE);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // bindDuel calls invalidateOptionsMenu, which runs this again. Clearing first keeps the
        // inflated items from being added twice.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.d, menu);
        optionsMenu = menu;

        // We only ever want to let the user surrender if they are the player
        if (duel != null && duel.getStatus() != Duel.Status.ENDED && player.isMe()) {
            optionsMenu.findItem(R.id.Ig).setVisible(true);
        }
        // The comments item is recomputed on every rebuild, because inflation restores its default
        // visibility.
        updateCommentsMenuItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the surrender and comments items are handled here. Any other item goes to the base
        // class, which gives the result.
        switch (item.getItemId()) {
            case R.id.Ig:
                confirmSurrender();
                break;
            case R.id.aM:
                openComments();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Only the positive button sends a request. The negative button just dismisses the dialog.
     */
    private void confirmSurrender() {
        AlertDialog.Builder surrenderDialog = new AlertDialog.Builder(this);
        surrenderDialog.setMessage(R.string.BB);
        surrenderDialog.setTitle(R.string.BD);
        surrenderDialog.setPositiveButton(R.string.yV, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request uses the xid of duel.getPlayer(), the same player checked by isMe()
                // before the surrender item is shown.
                DuelSurrenderRequest request = new DuelSurrenderRequest(DuelReviewActivity.this,
                        duel.getPlayer().xid,
                        new TaskHandler<DuelPlayer>(DuelReviewActivity.this) {
                            @Override
                            public void handleResult(DuelPlayer result, ArmstrongTask task) {
                                onSurrendered(result, task);
                            }

                            public void onSurrendered(DuelPlayer result, ArmstrongTask<DuelPlayer> task) {
                                // A non-null player result means the surrender succeeded, so the
                                // duel is reloaded to show its ended state. A null result only
                                // shows a toast.
                                if (result != null) {
                                    loadDuel();
                                } else {
                                    Toast.makeText(DuelReviewActivity.this, R.string.BC, 1).show();
                                }
                                // The spinner is hidden after either outcome.
                                setProgressBarIndeterminateVisibility(false);
                            }
                        });
                // This spinner runs apart from the loading flag, so a comments transition is not
                // blocked while the surrender request is running.
                setProgressBarIndeterminateVisibility(true);
                request.enqueue();
            }
        });
        surrenderDialog.setNegativeButton(R.string.zS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        surrenderDialog.show();
    }

    /**
     * The first of two loads: the duel, then its details. showLoading marks the screen busy until
     * the details handler finishes.
     */
    private void loadDuel() {
        showLoading();

        DuelRequest request = new DuelRequest(this, matchXid, duelHandler);
        request.enqueue();
    }

    private TaskHandler<Duel> duelHandler = new TaskHandler<Duel>(this) {
        @Override
        public void handleResult(Duel result, ArmstrongTask task) {
            onDuelLoaded(result, task);
        }

        public void onDuelLoaded(Duel result, ArmstrongTask<Duel> task) {
            // bindDuel has to run before loadDuelDetails, because the details handler writes into
            // the summaryInfo that bindDuel creates.
            if (result != null) {
                bindDuel(result);
                // The loading flag stays set here. It is cleared only by the details handler, or
                // by the failure branch below.
                loadDuelDetails();
            } else {
                // TODO: add error handling
                hideLoading();
            }
        }
    };

    private void loadDuelDetails() {
        showLoading();

        DuelDetailsRequest detailsRequest = new DuelDetailsRequest(this, matchXid, new TaskHandler<DuelDetails>(this) {
            @Override
            public void handleResult(DuelDetails result, ArmstrongTask task) {
                onDetailsLoaded(result, task);
            }

            public void onDetailsLoaded(DuelDetails result, ArmstrongTask<DuelDetails> task) {
                if (result != null) {
                    JBLog.debug(TAG, "Received match details: " + result);
                    // processDetails fills summaryInfo, which bindComments then reads. A null
                    // result leaves summaryInfo and the bubbles as they were, but still ends
                    // loading.
                    summaryInfo.processDetails(result);
                    bindComments();
                }

                hideLoading();
            }
        });
        detailsRequest.enqueue();
    }

    private void showLoading() {
        loading = true;
        setProgressBarIndeterminateVisibility(true);
    }

    private void hideLoading() {
        loading = false;
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Lets callers that build their own intent set the duel xid under the key this screen reads.
     */
    public static void putMatchXid(Intent intent, String matchXid) {
        intent.putExtra(EXTRA_MATCH_XID, matchXid);
    }

    @Override
    protected void refreshContent() {
        // Ignore
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // Ignore
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Ignore
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return null;
    }

    @Override
    protected String getCommentTarget() {
        // Fixed target name handed to the base class for comment handling.
        return "duel";
    }

    /**
     * This screen keeps its own comment flow through DuelCommentsActivity, so the base class's
     * comment hooks above do nothing; a duel is no shared user event.
     */
    @Override
    protected boolean isShared() {
        return false;
    }

    public void openComments() {
        // A null xid opens the comments screen without selecting a particular comment.
        startCommentsTransition(null);
    }

    private void startCommentsTransition(final String commentXid) {
        // Don't do anything if we are transitioning already or if it's still loading
        if (transitioning || loading) {
            // Refusing while loading makes sure the duel passed to DuelCommentsActivity is fully
            // bound.
            return;
        }

        // Set before any work starts, so a second tap during the fade is ignored until onResume
        // clears it.
        transitioning = true;

        // Stop listening to scroll events
        historyScrollView.setScrollViewListener(null);

        // Hide the comment and surrender options in the action bar
        optionsMenu.findItem(R.id.aM).setVisible(false);
        optionsMenu.findItem(R.id.Ig).setVisible(false);

        // Blur the entire scrollview
        screenBlurrer.blurInto(blurredImageView);

        // Prepare and show the blurred image view
        blurPlaceholder.setAlpha(0f);
        // Alpha is set to zero before the view becomes visible, so it fades in instead of
        // flashing. blurInto runs while the placeholder is still hidden.
        blurPlaceholder.setVisibility(View.VISIBLE);
        blurPlaceholder.bringToFront();

        blurredBackground.setAlpha(0f);
        blurredBackground.animate().alpha(1f).setDuration(300).start();

        // Fade in the blurred image view
        blurPlaceholder.animate().alpha(1f).setDuration(300).setListener(new
                                                                                 AnimatorListenerAdapter() {
                    // The comments screen launches when the fade starts, not when it ends, so it
                    // opens while the blur is still appearing.
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Actually show the comments pane
                        launchComments(commentXid);
                    }
                }

        ).start();
    }

    private void launchComments(String commentXid) {
        // Pop down the comments panel and allow the user to interact/add comments
        Intent intent = new Intent(this, DuelCommentsActivity.class);

        // Add the duel as an extra
        intent.putExtra("DuelConstants.Extras#duelModel", duel);
        // Carries the duel itself and the chosen comment xid, which may be null, to
        // DuelCommentsActivity.
        intent.putExtra("DuelConstants.Extras#commentXid", commentXid);
        startActivity(intent);

        // The new screen fades in and this one gets no exit animation, so the blurred layer stays
        // visible underneath.
        overridePendingTransition(android.R.anim.fade_in, 0);
    }

    public static void startForResult(Fragment fragment, String matchXid, int requestCode) {
        // Builds the intent with the class name as its action rather than with an explicit
        // component.
        Intent intent = new Intent(DuelReviewActivity.class.getName());
        intent.putExtra(EXTRA_MATCH_XID, matchXid);
        fragment.startActivityForResult(intent, requestCode);
    }

    private View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DuelPlayer player;
            // Only the player avatar is checked by id. Any other view that uses this listener
            // opens the opponent's profile.
            if (v.getId() == playerAvatar.getId()) {
                player = DuelReviewActivity.this.player;
            } else {
                player = opponent;
            }
            ProfileFragmentActivity.startProfile(DuelReviewActivity.this, player.uid, player.name());
        }
    };

    private void bindDuel(Duel duel) {
        this.duel = duel;

        // Rebuilt on every bind, so details processed later always apply to this duel.
        summaryInfo = new DuelSummaryInfo(this.duel);

        // Make sure the options menu updates
        invalidateOptionsMenu();

        // Set up our clock
        DateTime endDate = new DateTime(TimeUnit.SECONDS.toMillis(this.duel.getMatchEndTime()));
        // The old clock is paused before it is replaced, so it stops writing to countdownText.
        if (countdownClock != null) {
            countdownClock.pause();
        }
        // getMatchEndTime is in seconds and is converted to milliseconds for DateTime. For
        // example, 1,700 s becomes 1,700,000 ms.
        countdownClock = new CountdownClock(getApplicationContext(), endDate, countdownText);
        countdownClock.resume();

        player = this.duel.getPlayer();
        opponent = this.duel.getOpponent();

        ImageUtils.loadImage(this.getApplicationContext(), player.image, playerAvatar);
        ImageUtils.loadImage(this.getApplicationContext(), opponent.image, opponentAvatar);

        if (this.duel.getPlayer().isMe()) {
            // For the current user, the player label is a fixed string resource instead of the
            // first name.
            playerNameText.setText(R.string.Ac);
        } else {
            playerNameText.setText(player.first);
        }
        opponentNameText.setText(opponent.first);

        if (this.duel.getStatus() == Duel.Status.ENDED) {
            // Look up the appropriate result text
            switch (this.duel.getWinStatus()) {
                case PLAYER_SURRENDERED:
                    if (this.duel.getPlayer().isMe()) {
                        resultText.setText(getResources().getString(R.string.BS));
                    } else {
                        // For a surrender by someone else, the player's first name is passed as a
                        // format argument. OPPONENT_SURRENDERED below does the same with the
                        // opponent's name.
                        resultText.setText(getResources().getString(R.string.zY, player.first));
                    }
                    break;

                case OPPONENT_WON:
                    resultText.setText(String.format(getResources().getString(R.string.Ae), opponent.first));
                    break;

                case OPPONENT_SURRENDERED:
                    resultText.setText(getResources().getString(R.string.zY, opponent.first));
                    break;

                case PLAYER_WON:
                    if (this.duel.getPlayer().isMe()) {
                        resultText.setText(getResources().getString(R.string.BW));
                    } else {
                        // Uses the same format string as OPPONENT_WON, but with the player's first
                        // name, for a win viewed by someone other than the player.
                        resultText.setText(String.format(getResources().getString(R.string.Ae), player.first));
                    }
                    break;

                case TIE:
                    resultText.setText(getResources().getString(R.string.xU));
                    break;
            }
        } else {
            // The duel is still pending, show a hint to the action user if appropriate
            if (duel.getMatchEndTime() < duel.getMatchTime()) {
                // Reached only for a duel that has not ended, when its end time is below its match
                // time. The current user as player, whose last update comes before the end time,
                // gets one hint; everyone else gets the other.
                hintText.setVisibility(View.VISIBLE);
                if (player.isMe() && player.last_updated_time < duel.getMatchEndTime()) {
                    hintText.setText(R.string.yJ);
                } else {
                    hintText.setText(R.string.yK);
                }
            }

            // If we are the player, allow to surrender
            if (player.isMe() && optionsMenu != null) {
                // Also shown here because the menu may already have been built before this duel
                // arrived.
                optionsMenu.findItem(R.id.Ig).setVisible(true);
            }
        }

        // Populate the history scroll view
        populateHistory();
    }

    /**
     * The player's comments are added with false and so align left. The opponent's are added with
     * true and align right.
     */
    private void bindComments() {
        // Show the comment menu option if there are any comments
        updateCommentsMenuItem();

        // populate the comments
        addCommentViews(summaryInfo.getPlayerComments(player.xid), false);
        addCommentViews(summaryInfo.getPlayerComments(opponent.xid), true);
    }

    private void updateCommentsMenuItem() {
        if (summaryInfo != null && summaryInfo.hasComments()) {
            // Visible when there are any comments. With none, it is visible only for the current
            // user as player while the match time is still before the end time.
            optionsMenu.findItem(R.id.aM).setVisible(true);
        } else {
            if (duel != null && player != null && player.isMe() && duel.getMatchTime() < duel.getMatchEndTime()) {
                // If the match is ongoing let the player comment anyway
                optionsMenu.findItem(R.id.aM).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.aM).setVisible(false);
            }
        }
    }

    private void addCommentViews(DuelDetails.DuelPlayerComments duelPlayerComments, boolean mine) {
        // TODO handle scaling of comment margins based on duration so that they stay in one place
        long matchStart = duel.getMatchStartTime();
        // Comment times are measured back from this end point: the earlier of the match time and
        // the end time.
        long matchEnd = Math.min(duel.getMatchTime(), duel.getMatchEndTime());
        int matchDurationMins = (int) duel.getActualMatchLengthMinutes();
        // Content length in pixels for the whole duration, as the tick count for the range times
        // the minutes.
        int scaledDuration = TickUtils.ticksForRange(matchDurationMins) * matchDurationMins;
        int historyScrollHeight = historyScrollView.getHeight();
        int timelineAnchorHeight = historyAnchor.getHeight();
        double topOfActiveRegion = (timelineAnchorHeight * TIMELINE_TOP_RATIO);
        double bottomOfActiveRegion = timelineAnchorHeight * TIMELINE_MIN_RATIO;
        // The active-region top moves from 40% toward 65% of the anchor height as the duel
        // progresses. With an anchor of 1000 and 50% remaining: 250 × 0.5 + 400 = 525.
        double offsetTop = (topOfActiveRegion - bottomOfActiveRegion) * (1f - duel.getPercentRemaining())
                + bottomOfActiveRegion;
        double offsetBottom = historyScrollHeight - topOfActiveRegion;
        // Pixels per second of match time. With a scaled duration of 600, a scroll height of 1200,
        // a bottom region of 400, an offset bottom of 550 and 60 minutes, this is
        // (600+1200-400-550)/3600 ≈ 0.236.
        double pixelsPerSecond = (scaledDuration + historyScrollHeight - (int) bottomOfActiveRegion - (int) offsetBottom)
                / (matchDurationMins * 60d);
        // Where the most recent moment sits: 1200 − 525 = 675 in that example. A comment made 600
        // s before the end lands at 600 × 0.236 + 675 ≈ 816.
        int activeStart = (int) (historyScrollHeight - offsetTop);
        // Each bubble takes half the layer width, one side for each player.
        int width = commentsLayer.getWidth() / 2;
        if (duelPlayerComments != null) {

            // Starting one height above zero lets the first bubble through at any margin of 0 or
            // more. A negative margin is skipped.
            int lastRowBottom = -COMMENT_HEIGHT;
            for (final DuelComment comment : duelPlayerComments.comments) {
                int commentTopMargin = (int) ((matchEnd - comment.time_created) * pixelsPerSecond
                        + activeStart);
                // Don't render this comment if we can't fit it
                if (commentTopMargin < (lastRowBottom + COMMENT_HEIGHT)) {
                    // A bubble is placed only if its top is at least COMMENT_HEIGHT below the last
                    // placed one. For example, after a bubble at 816, one at 850 is dropped (850 <
                    // 870) and one at 880 is kept.
                    continue;
                }
                lastRowBottom = commentTopMargin;
                DuelCommentView duelCommentView = new DuelCommentView(this, mine);
                ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(width, COMMENT_HEIGHT);
                ((RelativeLayout.LayoutParams) lp).topMargin = commentTopMargin;
                if (mine) {
                    ((RelativeLayout.LayoutParams) lp)
                            .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    ((RelativeLayout.LayoutParams) lp)
                            .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                duelCommentView.setLayoutParams(lp);
                // Remove excess whitespace in comments
                String message = comment.message.replaceAll("\\s+", " ");
                // Runs of spaces, tabs and newlines become single spaces before display. The log
                // line below still shows the original text.
                duelCommentView.setCommentText(message);
                duelCommentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a bubble opens the comments screen focused on that comment's
                        // xid.
                        startCommentsTransition(comment.xid);
                    }
                });
                JBLog.debug(TAG, "Adding comment '" + comment.message + "' at " + commentTopMargin);
                commentsLayer.addView(duelCommentView);
            }
        }
    }

    /**
     * Returns the bar height for the side scoring myScore. The leader, ties included, gets the
     * full midpoint, and the trailer gets a height scaled between the 40% floor and that midpoint.
     */
    private int computeBarHeight(long myScore, long theirScore) {
        // Get the current tick
        int currTick = historyScrollView.getActiveIndex();
        long tickTime = TickUtils.timeAtTick(duel.getMatchStartTime(), currTick);

        int timelineAnchorHeight = historyAnchor.getHeight();
        double topOfActiveRegion = (timelineAnchorHeight * TIMELINE_TOP_RATIO);
        double bottomOfActiveRegion = (timelineAnchorHeight * TIMELINE_MIN_RATIO);
        double midPoint = timelineAnchorHeight * TIMELINE_MID_RATIO;
        double bottomOfDeadSpace = timelineAnchorHeight * TIMELINE_BOTTOM_RATIO;

        // If the user is at the top of the scroll view && the match has ended, the bars use fixed heights.
        // Otherwise, shift the division up as appropriate for the current tick

        boolean isAtBottom = false;
        int scrollY = historyScrollView.getScrollY();
        // This fixed-height case holds only when the view is scrolled to offset 0 or less and the
        // duel's status code maps to ENDED.
        if (scrollY <= 0 && Duel.Status.ENDED.equals(Duel.Status.fromCode(duel.status))) {
            isAtBottom = true;
        }

        if (!isAtBottom) {
            double ratio = 1f - duel.getPercentRemaining(tickTime);
            double distance = topOfActiveRegion - bottomOfActiveRegion;
            // The midpoint follows progress at the viewed tick. With an anchor of 1000 and 25%
            // remaining: 250 × 0.75 + 400 = 587.5, so maxSize becomes 587.
            midPoint = distance * ratio + bottomOfActiveRegion;
        }
        int maxSize = (int) midPoint;

        int size = maxSize;
        if (myScore < theirScore) {
            // The score ratio is floored at 0.1, so a trailing bar never sits right at the floor.
            // For example, 30 against 120 gives 0.25 × 187.5 + 400 ≈ 446, while 0 against 50 gives
            // 0.1 and about 418.
            double cappedPercent = Math.max(0.1, ((double) myScore / (double) theirScore));
            int myHeight = (int) (Math.max(bottomOfActiveRegion,
                    (int) (cappedPercent * (midPoint - bottomOfActiveRegion)
                            + bottomOfActiveRegion)));
            size = myHeight;
            if (isAtBottom) {
                // In the ended, top-of-scroll case the trailer gets a fixed 70% of the anchor, and
                // the leader gets the 72% midpoint.
                size = (int) bottomOfDeadSpace;
            }
        }
        return size;
    }

    private void animateHeight(final View view, int newHeight, ValueAnimator animator) {
        if (!useAnimations || animator == null) {
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        } else {
            // The update listener writes each frame into the layout params, so this is the height
            // currently on screen, and a retarget continues from there.
            int oldHeight = view.getLayoutParams().height;

            if (animator.isRunning()) {
                // On API 19 and up, the running animation is paused while its values change and
                // then resumed. On older versions the values are replaced in place.
                if (pauseSupported) {
                    animator.pause();
                    animator.setIntValues(oldHeight, newHeight);
                    animator.resume();
                } else {
                    animator.setIntValues(oldHeight, newHeight);
                }
            } else {
                animator.setIntValues(oldHeight, newHeight);
                animator.start();
            }
        }
    }

    private void initAnimators() {
        playerBarAnimator = createBarAnimator(playerBar);
        opponentBarAnimator = createBarAnimator(opponentBar);
        pauseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    private ValueAnimator createBarAnimator(final View view) {
        // The single value 0 is a placeholder. animateHeight sets the real start and end values
        // before each start.
        ValueAnimator animator = ValueAnimator.ofInt(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = val;
                view.setLayoutParams(layoutParams);
            }
        });
        // 250 ms with ease-in-out. The zero start delay makes a retarget take effect at once.
        animator.setDuration(250);
        animator.setStartDelay(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    private void updateScores(long timeAtIndex) {
        // Both scores are read from summaryInfo at the given time, which is the time of the tick
        // being viewed.
        long mine = summaryInfo.getMyScore(timeAtIndex);
        long theirs = summaryInfo.getOpponentScore(timeAtIndex);
        playerScoreText.setText(Long.toString(mine));
        opponentScoreText.setText(Long.toString(theirs));

        // Update the z-ordering of views
        playerAvatar.bringToFront();
        opponentAvatar.bringToFront();
        // The bar brought to front last draws on top. With a tie or a lead, the player's bar
        // covers the opponent's; otherwise the opponent's covers the player's.
        if (mine >= theirs) {
            opponentBar.bringToFront();
            playerBar.bringToFront();
        } else {
            playerBar.bringToFront();
            opponentBar.bringToFront();
        }
        // These views are then raised above both bars in this order, so the banners, divider and
        // timeline always draw over the bars.
        topBanner.bringToFront();
        bottomBanner.bringToFront();
        scoreDivider.bringToFront();

        timelineBar.bringToFront();
        timelineScroll.bringToFront();

        // Update the bar heights
        int meSize = computeBarHeight(mine, theirs);
        // The same calculation with the arguments swapped gives the opponent's height, so only the
        // trailing side shrinks.
        int themSize = computeBarHeight(theirs, mine);
        animateHeight(playerBar, meSize, playerBarAnimator);
        animateHeight(opponentBar, themSize, opponentBarAnimator);
    }

    private void populateHistory() {
        JBLog.debug(TAG, "Populating history scroll");
        // The count of elapsed ticks up to the earlier of the match time and the end time, so an
        // ended duel stops at its final tick.
        int activeIndex = TickUtils.ticksElapsed(this.duel.getMatchStartTime(), Math.min(this.duel.getMatchTime(), this.duel.getMatchEndTime()));
        // Clears the bubbles from any earlier bind. The details handler adds them again for this
        // duel.
        commentsLayer.removeAllViews();
        historyScrollView.setContentView(commentsLayer);
        // The item count and the active index are equal, so the latest tick is selected and
        // onActiveIndexChanged treats it as live.
        historyScrollView.setItemCount(activeIndex);
        historyScrollView.setActiveIndex(activeIndex);
        final long timeAtIndex = TickUtils.timeAtTick(this.duel.getMatchStartTime(), activeIndex);

        // Set up the scores, the remaining time, and configure the UI for the duel status
        historyScrollView.post(new Runnable() {
            // Posted so that it runs after layout, when the view heights used below are no longer
            // zero.
            @Override
            public void run() {
                // Adjust the size of the scroll view contents so they fill the popup
                int matchDurationMins = (int) duel.getActualMatchLengthMinutes();
                // Content height is the scaled offset for the duration plus one view height, so
                // the latest tick can still scroll into place.
                int scaledDuration = historyScrollView.getScaledOffset(matchDurationMins)
                        + historyScrollView.getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, scaledDuration);
                commentsLayer.setLayoutParams(layoutParams);
                historyContainer.getLayoutParams().height = scaledDuration;

                timelineBar.bringToFront();

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The overlay is sized to the full display height, which updateLayoutForScroll
                // uses for its offsets and fade range.
                overlayLayout.getLayoutParams().height=dm.heightPixels;
                // Call this to do initial setup for scaling
                updateLayoutForScroll(0);
                // Sets the first scores and bar heights once the sizes are known.
                updateScores(timeAtIndex);
            }
        });
    }

    @Override
    public void onActiveIndexChanged(int activeIndex) {
        // Update the clock
        if (activeIndex >= 0 && activeIndex <= historyScrollView.getItemCount()) {
            // Accepts indexes from 0 up to the item count, inclusive. Anything outside that range
            // pauses the clock instead.
            long timeAtIndex = TickUtils.timeAtTick(duel.getMatchStartTime(), historyScrollView.getActiveIndex());
            // Resume if we are looking at the live data
            if (activeIndex == historyScrollView.getItemCount()) {
                // The last index is the live state, so the clock runs again. An earlier index
                // freezes the clock at that tick's time.
                countdownClock.resume();
            } else {
                countdownClock.setMatchTime(timeAtIndex);
            }
            updateScores(timeAtIndex);
        } else {
            countdownClock.pause();
        }
    }

    private void refreshScores() {
        // Scroll events can arrive before the duel has loaded, so this does nothing until then.
        if (duel != null) {
            long timeAtIndex = TickUtils.timeAtTick(duel.getMatchStartTime(), historyScrollView.getActiveIndex());
            updateScores(timeAtIndex);
        }
    }

    /**
     * Tracks whether the scroll view is at the top. Bar heights depend on that in
     * computeBarHeight, so scores are recomputed only when the view crosses it.
     */
    private boolean atTop = false;

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (t <= 0) {
            if (!atTop) {
                atTop = true;
                refreshScores();
            }
        } else {
            if (atTop) {
                atTop = false;
                refreshScores();
            }
        }
        // Runs on every scroll event, not only when the view crosses the top.
        updateLayoutForScroll(t);
    }

    private void updateLayoutForScroll(int t) {
        // Adjust the overlay to match the current scroll
        int matchDurationMins = 0;
        // Until the duel has loaded, the duration is taken as zero.
        if (duel != null) {
            matchDurationMins = (int) duel.getActualMatchLengthMinutes();
        }
        int scaledDuration = historyScrollView.getScaledOffset(matchDurationMins);

        int matchDuration = matchDurationMins * TickUtils.ticksForRange(matchDurationMins);
        int timelineBarHeight = timelineBar.getHeight();
        int scrollThird = this.timelineScroll.getHeight() / 3;
        int overlayOffset = (int) (overlayLayout.getHeight() * TIMELINE_TOP_RATIO);
        // Timeline offset. With a bar height of 100, a third of the scroll of 200, a scaled
        // duration of 900 and t = 0, it is 100 − (200 − 900) = 800. At t = 850 it is −50.
        float translation = timelineBarHeight - (scrollThird - (scaledDuration - t));
        // The overlay moves up as the view scrolls, starting 65% of its height above zero and
        // shifted by the gap between the tick-based duration and the scaled duration.
        float opponentTopBannerTranslation = -t - overlayOffset - (matchDuration - scaledDuration);
        // Padding never drops below zero. In the example it is 0 at t = 0 and 150 at t = 850.
        int newHeight = Math.max(0, timelineBarHeight - Math.round(translation));

        timelineBackground.setPadding(0, 0, 0, newHeight);
        overlayLayout.setY(opponentTopBannerTranslation);
        timelineScroll.setY(translation);

        // Made visible here, after its position is set, so it first appears in place.
        overlayLayout.setVisibility(View.VISIBLE);

        boolean showVictoryText = duel != null && duel.getStatus() == Duel.Status.ENDED;
        // The result text shows only for an ended duel while some of the overlay is still on
        // screen.
        if (opponentTopBannerTranslation > overlayLayout.getHeight() * -1 && showVictoryText) {
            // How far the overlay has moved up. DuelUtils.smoothStep maps it over the range 0.65
            // to 0.75 of the overlay height, and the result sets the fade.
            double ratio = opponentTopBannerTranslation * -1;
            double denom = overlayLayout.getHeight() * 0.75;
            double numer = overlayLayout.getHeight() * 0.65;
            double ratioVis = 1 - DuelUtils.smoothStep(numer, denom, ratio);
            double outt = 255 * ratioVis;
            int alpha = (int) Math.round(outt);

            // The owner label shows only for the current user as player. Its own color is kept,
            // and only its alpha changes.
            if(player != null && player.isMe()) {
                int base = ownerLabel.getTextColors().getDefaultColor();

                int newCol = ColorUtils.withAlpha(base, alpha);

                ownerLabel.setTextColor(newCol);
                ownerLabel.setVisibility(View.VISIBLE);

            }
            // The result text is black, with the same alpha as the owner label.
            resultText.setTextColor(Color.argb(alpha, 0, 0, 0));
            resultText.setVisibility(View.VISIBLE);
        } else {
            // Both labels are removed from layout once the overlay has scrolled away or the duel
            // has not ended.
            resultText.setVisibility(View.GONE);


            ownerLabel.setVisibility(View.GONE);
        }
    }

    public void onRematchClick(View view) {
        JBLog.debug(TAG, "Rematch clicked");
        // Starts a new invitation to the same opponent with the same length in minutes, sent as
        // the current user.
        Intent intent = new Intent(this, SendDuelInvitationActivity.class);
        SendDuelInvitationActivity.putDuelExtras(intent, User.getCurrent().xid,
                opponent.uid, opponent.first, opponent.name(), opponent.image,
                duel.length_minutes);
        startActivity(intent);
        // Finishes this screen so that pressing back from the invitation does not return to the
        // old duel.
        finish();
    }
}
