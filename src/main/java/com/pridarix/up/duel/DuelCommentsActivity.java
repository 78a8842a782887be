/*
 * Shows the comments of one duel, newest first, and lets the duel's own player post new ones.
 * onCreate builds a DuelCommentViewModel from the intent's duel or a stub duel, binds the views
 * and adapter, and hides the input area when posting is not allowed. onStart requests the comments
 * asynchronously, and onResult sorts them into the adapter and may scroll to and flash a selected
 * comment. A layout listener infers keyboard visibility from the root view's height and switches
 * modes, animating the input container's height. Posting inserts the comment at once and removes
 * it if the request fails.
 */
package com.pridarix.up.duel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.api.duel.DuelCommentRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.datamodel.duel.DuelCommentViewModel;
import com.pridarix.up.datamodel.duel.DuelPlayer;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.DuelUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registered as the result listener when loadComments builds the request, so the fetched comment
 * array arrives in onResult.
 */
public class DuelCommentsActivity extends UpActivity implements ArmstrongTask.OnTaskResultListener<DuelComment[]> {

    private static final String TAG = DuelCommentsActivity.class.getSimpleName();

    @InjectView(R.id.comment_actions) View mCommentActions;
    @InjectView(R.id.comment_list) ListView mCommentListView;
    @InjectView(R.id.comment_message_input) EditText mCommentMessageInput;
    @InjectView(R.id.root_view) View mRootView;
    @InjectView(R.id.add_comment_container) RelativeLayout mAddCommentContainer;

    /**
     * ADD_COMMENT_MODE is entered while the soft keyboard is judged open and VIEW_COMMENTS_MODE
     * otherwise.
     */
    private enum ViewState { VIEW_COMMENTS_MODE, ADD_COMMENT_MODE };

    private DuelCommentViewModel viewModel;
    private ArrayList<DuelComment> comments = new ArrayList<DuelComment>();
    private CommentAdapter commentAdapter;
    private ViewState viewState = ViewState.VIEW_COMMENTS_MODE;
    /**
     * Height of the input container when collapsed, captured from its layout params the first time
     * adding mode starts; zero means not yet captured.
     */
    private int collapsedHeight;
    /**
     * Set once the selected comment has been scrolled to, so later list updates do not highlight
     * it again.
     */
    private boolean highlighted;
    /**
     * Gate for posting: set from isMyDuel() on entering adding mode, cleared while a post is sent,
     * restored only when validation fails.
     */
    private boolean canAddComment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JBLog.debug(TAG, "onCreate()");

        // Window features must be requested before setContentView; the progress feature backs the
        // spinner shown during requests.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_duel_comments);
        ButterKnife.inject(this);

        handler = new Handler();

        boolean matchEnded = false;
        final Intent intent = getIntent();
        if(intent != null) {
            final Duel duel = (Duel) intent.getSerializableExtra("DuelConstants.Extras#duelModel");
            if(duel != null) {
                viewModel = new DuelCommentViewModel(duel, intent.getStringExtra("DuelConstants.Extras#commentXid"));
                // matchEnded is true when the duel's match end time is less than its match time,
                // and such duels get no comment input.
                matchEnded =  duel.getMatchEndTime() < duel.getMatchTime();
            }
        }

        // Fall back to stub data when no duel was passed in.
        if(viewModel == null) {
            viewModel = new DuelCommentViewModel(createStubDuel(), null);
        }

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable background = getResources().getDrawable(R.drawable.theme_gray_bg_actionbar);
            // Alpha 100 of 255 makes the action bar translucent over the overlaid content.
            background.setAlpha(100);
            actionBar.setBackgroundDrawable(background);
        }

        // heightAnimator must exist before any view-state change, since updateViewStateUi animates
        // it.
        heightAnimator = new HeightAnimator(mAddCommentContainer);
        // The adapter starts empty; rows come later from onResult through updateCommentList.
        commentAdapter = new CommentAdapter(this, R.layout.duel_comment_item, viewModel, new ArrayList<DuelComment>());
        mCommentListView.setAdapter(commentAdapter);

        // Only the duel's own player on a duel not yet ended sees the input area.
        if(!viewModel.isMyDuel() || matchEnded) {
            JBLog.debug(TAG, "Disabiling ability to enter comments.");
            canAddComment = false;
            mAddCommentContainer.setVisibility(View.GONE);
        }

        setupKeyboardListener();
        WidgetUtil.applyDefaultTypeface(mRootView);
    }

    /**Click listener**/
    @OnClick(R.id.add_comment_container)
    public void onAddCommentAreaClicked(View view) {
        showKeyboard();
    }

    /**
     * Focus is requested first so the input method has a focused target; SHOW_IMPLICIT asks for
     * the keyboard without forcing it.
     */
    private void showKeyboard() {
        mCommentMessageInput.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentMessageInput, InputMethodManager.SHOW_IMPLICIT);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupKeyboardListener() {
        final View rootView = findViewById(R.id.root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // heightDiff is the space the window's root takes beyond this layout, which grows
                // when the keyboard shrinks it. E.g. root 1920 and layout 1100 give 820, above
                // 400, so adding mode; a difference of exactly 400 matches neither branch and
                // leaves the state as it was.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                final int KEYBOARD_HEIGHT_THRESHOLD = 400;
                boolean keyboardVisible = heightDiff > KEYBOARD_HEIGHT_THRESHOLD;
                boolean keyboardHidden = heightDiff < KEYBOARD_HEIGHT_THRESHOLD;

                if(keyboardVisible) {
                    setViewState(ViewState.ADD_COMMENT_MODE);
                } else if(keyboardHidden) {
                    setViewState(ViewState.VIEW_COMMENTS_MODE);
                }
            }
        });
    }

    private Handler handler;
    private Duel createStubDuel() {
        JBLog.warn(TAG, "Using STUB data.  Remove this soon.");
        Duel duel = new Duel();
        duel.xid = "t6d22whseX0";
        DuelPlayer playerOne = new DuelPlayer();
        playerOne.uid = User.getCurrent().xid;
        playerOne.xid = "KlegGnu1vkw";
        playerOne.image = "user/image/i/53d03d9e1a6a11391114000f_3GUeaBAQMOs_140615619008_6888918_photo.jpeg";

        DuelPlayer playerTwo = new DuelPlayer();
        playerTwo.uid = "sdf";
        playerTwo.xid = "svaLBjE7ASM";
        playerTwo.image = "user/image/i/53d03d5e1a6a11391114000d_ZsSUnAZCx7Q_140615612692_8980438_photo.jpeg";

        duel.players.add(playerOne);
        duel.players.add(playerTwo);
        return duel;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Comments are reloaded each time the activity starts, not only on creation.
        JBLog.debug(TAG, "Loading duel comments for duel " + viewModel.getMatchXid());
        loadComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JBLog.debug(TAG, "onResume, view state = " + viewState);
        // The refresh timer runs only between onResume and onPause.
        scheduleRefresh();
        mRootView.requestFocus();
        // Resets to the viewing layout directly, without animation.
        mCommentActions.setVisibility(View.GONE);
        mCommentListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic refresh and collapses the input area so it is not left expanded while
        // paused.
        handler.removeCallbacks(refreshRunnable);
        setViewState(ViewState.VIEW_COMMENTS_MODE);
    }

    @Override
    public void finish() {
        // The keyboard is hidden only when the input holds focus, and failures are logged so
        // finishing still goes ahead.
        if(mCommentMessageInput.hasFocus()) {
            try {
                DuelUtils.hideKeyboard(this);
            } catch (Exception e) {
                JBLog.warn(TAG, "Encountered an issue attempting to hide keyboard.", e);
            }
        }
        super.finish();
    }

    private void setViewState(ViewState newState) {
        // Layout callbacks report the same state many times; only a real change starts an
        // animation.
        if(newState != viewState) {
            viewState = newState;
            updateViewStateUi();
        }
    }

    private Animator currentAnimator;
    private void updateViewStateUi() {
        JBLog.debug(TAG, "View state changed to " + viewState);
        // Listeners are removed before cancel, because cancel also fires onAnimationEnd, which
        // would otherwise toggle views for the state being left.
        if(currentAnimator != null) {
            currentAnimator.removeAllListeners();
            currentAnimator.cancel();
        }
        switch (viewState) {
            case ADD_COMMENT_MODE:

                // Each entry into adding mode re-enables posting for the duel's own player,
                // undoing the lock set by the last post.
                canAddComment = viewModel.isMyDuel();

                if(collapsedHeight == 0) {
                    collapsedHeight = mAddCommentContainer.getLayoutParams().height;
                }
                // The container grows to fill the root. E.g. root height 1000, container bottom
                // padding 20 and root top padding 0 give 980.
                int expandedHeight = mRootView.getHeight() - mAddCommentContainer.getPaddingBottom() - mRootView.getPaddingTop();
                currentAnimator = ObjectAnimator.ofInt(heightAnimator, "height", collapsedHeight, expandedHeight).setDuration(215);
                currentAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The list is hidden while the input fills the screen, and the action
                        // buttons fade in over 200 ms after the expansion ends.
                        mCommentListView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCommentActions.setAlpha(0f);
                        mCommentActions.setVisibility(View.VISIBLE);
                        mCommentActions.animate().alpha(1f).setDuration(200).start();
                    }
                });
                currentAnimator.start();
                break;

            case VIEW_COMMENTS_MODE:
                // Collapsing starts from the current height, so a cancelled expansion shrinks from
                // wherever it stopped.
                int startHeight = mAddCommentContainer.getLayoutParams().height;
                int endHeight = collapsedHeight;
                currentAnimator = ObjectAnimator.ofInt(heightAnimator, "height", startHeight, endHeight).setDuration(215);
                currentAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mCommentActions.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCommentListView.setVisibility(View.VISIBLE);
                    }
                });
                currentAnimator.start();
                break;
        }
    }

    private HeightAnimator heightAnimator;
    // Target of the "height" property animation on a view's layout params
    class HeightAnimator {
        private final View view;
        public HeightAnimator(View view) {
            this.view = view;
        }

        public int getHeight() {
            return view.getLayoutParams().height;
        }

        /**
         * ObjectAnimator calls this setter through the property name "height"; requestLayout is
         * needed because changing the layout params alone does not lay the view out again.
         */
        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }


    /**Add comments**/

    @OnClick(R.id.cancel_add_comment_button)
    public void onCancelAddCommentButtonClicked(View view) {
        clearAndHideInput();
    }

    @OnClick(R.id.add_comment_button)
    public void onAddCommentButtonClicked(View view) {
        // A click while posting is locked is dropped.
        if(!canAddComment) {
            JBLog.debug(TAG, "Add comment is disabled.  A request must be in progress.");
            return;
        }
        // The button is disabled only during this synchronous handling; the request itself runs
        // asynchronously.
        view.setEnabled(false);
        canAddComment = false;
        String messageText = mCommentMessageInput.getText().toString();
        if(isValidComment(messageText)) {
            // The text is read again here and trimmed inside postComment.
            postComment(mCommentMessageInput.getText().toString());
        } else {
            final String errorMessage = getResources().getString(R.string.invalid_comment_message);
            DuelUtils.showToast(this, errorMessage);
            // Invalid input sends nothing, so posting is unlocked again.
            canAddComment = true;
        }
        view.setEnabled(true);

    }

    /**
     * Null, empty and whitespace-only text are rejected.
     */
    private boolean isValidComment(String commentValue) {
        return commentValue != null && !commentValue.trim().isEmpty();
    }

    private void clearAndHideInput() {
        mCommentMessageInput.setText("");
        mCommentMessageInput.clearFocus();
        DuelUtils.hideKeyboard(this);
    }

    public void postComment(String commentValue) {
        final DuelComment newComment = viewModel.createNewComment(commentValue.trim());

        // The untyped handleResult casts the result to DuelComment and forwards it to the typed
        // overload below.
        DuelCommentRequest.AddDuelCommentRequest task = new DuelCommentRequest.AddDuelCommentRequest(this, newComment, new TaskHandler(this) {
            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                handleResult((DuelComment) result, task);
            }

            public void handleResult(DuelComment result, ArmstrongTask<DuelComment> task) {
                JBLog.debug(TAG, "Result of the post: " + result);
                JBLog.debug(TAG, "Resulting task: " + task);
                // Success needs a non-null result and, when the task is an ArmstrongRequest,
                // status 201; a task of another type keeps the null check alone. E.g. status 200
                // with a body still counts as failure.
                boolean success = result != null;
                if(result != null) {
                    try {

                        ArmstrongRequest request = (ArmstrongRequest) task;
                        int statusCode = request.getStatusCode();
                        if(statusCode != 201) {
                            success = false;
                        }
                    } catch(ClassCastException e) { }
                }
                if(!success) {
                    String errorMessage = DuelCommentsActivity.this.getResources().getString(R.string.post_comment_failed_message);
                    DuelUtils.showToast(DuelCommentsActivity.this, errorMessage);
                    // On failure the row inserted ahead of the answer is taken out again.
                    commentAdapter.remove(newComment);
                }
                DuelCommentsActivity.this.setProgressBarIndeterminateVisibility(false);
            }
        });

        setProgressBarIndeterminateVisibility(true);
        task.enqueue();

        // The new comment goes on top right after the request is queued, matching newest-first
        // order, before the server answers.
        commentAdapter.insert(newComment, 0);
        clearAndHideInput();
    }

    private void loadComments() {
        setProgressBarIndeterminateVisibility(true);
        DuelCommentRequest.GetDuelCommentsRequest task = new DuelCommentRequest.GetDuelCommentsRequest(this, viewModel.getMatchXid(), this);
        task.enqueue();
    }

    /**
     * One minute between adapter refreshes.
     */
    private static final long REFRESH_TIME = 60000;

    private void updateCommentList() {
        JBLog.debug(TAG, comments.size() + " comments have been loaded.  Updating adapter.");
        // comments is sorted in place and then copied into the adapter, replacing every row.
        Collections.sort(comments, new CommentComparator());
        commentAdapter.clear();
        commentAdapter.addAll(comments);
        commentAdapter.notifyDataSetChanged();
        // The highlight happens at most once and is posted to the list so it runs after the new
        // rows are laid out.
        if(viewModel.getSelectedCommentXid() != null && !highlighted) {
            highlighted = true;
            mCommentListView.post(new Runnable() {
                @Override
                public void run() {
                    JBLog.debug(TAG, "Highlighting view comment with xid = " + viewModel.getSelectedCommentXid());
                    String selectedXid = viewModel.getSelectedCommentXid();
                    int position = -1;
                    // The scan covers every comment, so when several share the xid the last one
                    // wins; no match leaves -1 and nothing is scrolled.
                    for(DuelComment comment : comments) {
                        position = comment.xid.equals(selectedXid)
                                ? commentAdapter.getPosition(comment)
                                : position;
                    }
                    if(position >= 0 && position < commentAdapter.getCount()) {
                        JBLog.debug(TAG, "Selecting item at position " + position);
                        mCommentListView.smoothScrollToPosition(position);
                        highlightComment(position);
                    }
                }
            });
        }
    }

    @Override
    public void onResult(final DuelComment[] result, ArmstrongTask<DuelComment[]> task) {
        // The callback may arrive off the UI thread, so all view and list work is moved there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                // A null or empty result leaves the comments already shown untouched.
                if(result != null && result.length > 0) {
                    comments.clear();

                    for (DuelComment comment : result) {
                        comments.add(comment);
                    }

                    updateCommentList();
                } else {
                    JBLog.debug(TAG, "No comments found for duel " + viewModel.getMatchXid());
                }
            }
        });
    }

    class CommentComparator implements Comparator<DuelComment> {

        @Override
        public int compare(DuelComment lhs, DuelComment rhs) {
            return compareTimes(lhs, rhs);
        }

        // Newest comments first
        public int compareTimes(DuelComment lhs, DuelComment rhs) {
            // Descending by time_created: e.g. lhs 5 and rhs 9 return 1, putting the comment
            // created at 9 first.
            return lhs.time_created < rhs.time_created
                    ? 1
                    : lhs.time_created > rhs.time_created
                        ? -1
                        : 0;

        }
    }

    private void highlightComment(final int position) {
        // The 350 ms delay gives smoothScrollToPosition time to bring the row into view.
        mCommentListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getChildAt takes an index among visible rows, so the adapter position is shifted
                // by the first visible position; a row still off screen gives null and is skipped.
                View selectedView = mCommentListView.getChildAt(position - mCommentListView.getFirstVisiblePosition());
                if (selectedView != null) {
                    int color = getResources().getColor(R.color.comment_highlight);
                    selectedView.setBackgroundColor(color);
                    // ArgbEvaluator blends each color channel, fading to transparent white after a
                    // 175 ms hold and over 625 ms.
                    ObjectAnimator animator = ObjectAnimator.ofInt(selectedView, "backgroundColor", color, 0x00FFFFFF);
                    animator.setStartDelay(175);
                    animator.setDuration(625);
                    animator.setEvaluator(new ArgbEvaluator());
                    animator.start();
                }
            }
        }, 350);
    }

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws the current rows without reloading from the server, then queues the next
            // run.
            commentAdapter.notifyDataSetChanged();
            scheduleRefresh();
        }
    };

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending when scheduleRefresh is called again.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, REFRESH_TIME);

    }
}
