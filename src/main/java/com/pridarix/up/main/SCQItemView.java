/*
 * Renders one question card that moves through three stages: an intro with decline and accept
 * buttons, a question with up to four answer rows, and a closing message with a link. A caller
 * passes a ConversationItem through setConversation or setConversationWithStage. refresh then
 * derives a stage with computeStage and has showStage draw it without animation. Click handlers
 * move the card forward: accept shows the question, and an answer either shows the end stage or
 * dismisses the host and stores progress. init must run first, since it binds the views and
 * snapshots the default colors and drawables that the stage methods restore.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.SCQActivity;
import com.pridarix.up.api.SCQRequest;
import com.pridarix.up.datamodel.SmartCoachQuestion;
import com.pridarix.up.datamodel.scquestion.ConversationItem;
import com.pridarix.up.datamodel.scquestion.Question;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.settings.SubSettingsFragmentActivity;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.SCQEvent;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

/**
 * View used for rendering the Smart Coach Question Conversation Card in the Main feed
 */
public class SCQItemView extends LinearLayout {

    /**
     * Log tag for JBLog debug output.
     */
    private static final String TAG = SCQItemView.class.getSimpleName();

    // current stage - either displaying the intro screen or the multiple question

    public static final int STAGE_INTRO = 23;       // header/intro stage
    /**
     * The ordering INTRO < QUESTION < ANSWERED lets refresh move only forward with a plain
     * comparison. computeStage's 0 and the initial -1 sit below all three, and showStage ignores
     * both.
     */
    public static final int STAGE_QUESTION = 24;    // multiple answer question/thank you stage
    public static final int STAGE_ANSWERED = 25;    // question answered stage


    /**
     * Duration in milliseconds for the primary and secondary panel animations.
     */
    public static final int ANIM_DURATION = 400;

    /**
     * Filled by ButterKnife.inject in init. Package-private so the injector can assign it.
     */
    @InjectView(R.id.scq_main)
    RelativeLayout mainLayout;

    @InjectView(R.id.scq_body_title)
    TextView scqBodyTitle;

    @InjectView(R.id.scq_body_text)
    TextView scqBodyText;

    @InjectView(R.id.scq_navigation_text)
    TextView scqNavigationText;

    @InjectView(R.id.scq_question1)
    TextView question1;

    @InjectView(R.id.scq_question2)
    TextView question2;

    @InjectView(R.id.scq_question3)
    TextView question3;

    @InjectView(R.id.scq_question4)
    TextView question4;

    @InjectView(R.id.scq_q_icon1)
    ImageView qIcon1;

    @InjectView(R.id.scq_q_icon2)
    ImageView qIcon2;

    @InjectView(R.id.scq_q_icon3)
    ImageView qIcon3;

    @InjectView(R.id.scq_q_icon4)
    ImageView qIcon4;

    /**
     * The four answer rows; row i shows answer i + 1.
     */
    @InjectView(R.id.scq_question1_layout)
    RelativeLayout scqQuestionLayout1;

    @InjectView(R.id.scq_question2_layout)
    RelativeLayout scqQuestionLayout2;

    @InjectView(R.id.scq_question3_layout)
    RelativeLayout scqQuestionLayout3;

    @InjectView(R.id.scq_question4_layout)
    RelativeLayout scqQuestionLayout4;

    @InjectView(R.id.scq_question_layout)
    LinearLayout scqQuestionLayout;

    @InjectView(R.id.scq_header)
    LinearLayout scqHeader;

    @InjectView(R.id.scq_navigation_layout)
    RelativeLayout scqNavigation;

    @InjectView(R.id.scq_action_selection)
    RelativeLayout scqActionSelection;

    @InjectView(R.id.scq_negative_selection)
    TextView scqNegativeSelection;

    @InjectView(R.id.scq_positive_selection)
    TextView scqPositiveSelection;

    /**
     * Parallel arrays over the four rows, built in init after injection; the same index picks a
     * row's layout, text and icon.
     */
    private RelativeLayout[] answerLayouts;
    private TextView[] answerTexts;
    private ImageView[] answerIcons;

    /**
     * Default text colors, icons, backgrounds and title color captured once in init.
     * showQuestionStage and showIntroStage put them back, undoing selected, tapped or accent
     * styling left from an earlier card.
     */
    private ColorStateList[] answerTextColors;
    private Drawable[] answerIconDrawables;
    private Drawable[] answerBackgrounds;
    private ColorStateList titleTextColors;

    /**
     * Used to dismiss this page after an answer in non-interactive mode; the header tap also uses
     * the position.
     */
    private SCQActivity.SCQPagerAdapter pagerAdapter;
    private int pagerPosition;

    private ConversationItem conversation;
    private Context context;
    private FeedListeners.SCQActionListener actionListener;

    /**
     * Every delayed animation step and every dismissal is posted to this handler, which is created
     * when the view is constructed.
     */
    private Handler handler = new Handler();
    /**
     * -1 means nothing has been rendered; showStage draws nothing for it.
     */
    private int stage = -1;
    private boolean interactive = true;
    private SCQActivity activity;
    private String eventSource;
    /**
     * xid of the conversation last rendered by refresh; isQuestionChanged compares it to tell a
     * new item from a redraw of the same one.
     */
    private String currentXid;

    /**
     * Every constructor stores the context and runs init, so the views are bound before any setter
     * can be called.
     */
    public SCQItemView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public SCQItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SCQItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * The conversation is stored before init, but nothing is rendered until setConversation or
     * refresh runs.
     */
    public SCQItemView(ConversationItem conversation, Context c) {
        super(c);
        this.conversation = conversation;
        this.context = c;
        init();
    }

    /**
     * Only stores the values; they are read later by the answer and header click handlers.
     */
    public void setPager(SCQActivity.SCQPagerAdapter adapter, int position) {
        this.pagerAdapter = adapter;
        this.pagerPosition = position;
    }

    /**
     * Stores the item and redraws it at once through refresh.
     */
    public void setConversation(ConversationItem conversation) {
        this.conversation = conversation;
        refresh();
    }

    public void setActionListener(FeedListeners.SCQActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Only stores the stage without redrawing. In interactive mode the next refresh may raise it,
     * but it never lowers it for the same xid.
     */
    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * stage and interactive must be set before setConversation because refresh reads both. In
     * non-interactive mode the given stage is drawn as is, even if the item itself is further
     * along.
     */
    public void setConversationWithStage(ConversationItem conversation, int stage, boolean interactive) {
        this.stage = stage;
        this.interactive = interactive;
        setConversation(conversation);
    }

    public void setEventSource(String source) {
        eventSource = source;
    }

    public void setActivity(SCQActivity smartCoachQuestionActivity) {
        this.activity = smartCoachQuestionActivity;
    }

    /**
     * Initialization and initial setup of user interface
     */
    private void init() {
        // Inflation must come before inject, because the injector finds required ids among the
        // children just inflated.
        JBLog.debug(TAG, "init()");

        WidgetUtil.inflateWithFont(getContext(), R.layout.scq_item_layout, this);
        ButterKnife.inject(this);

        WidgetUtil.applyCustomFont(scqBodyTitle);
        WidgetUtil.applyLightFont(scqBodyText);

        // The arrays are built after inject so that they hold the bound views rather than nulls.
        answerLayouts = new RelativeLayout[]{
                scqQuestionLayout1,
                scqQuestionLayout2,
                scqQuestionLayout3,
                scqQuestionLayout4
        };

        answerTexts = new TextView[] {
                question1,
                question2,
                question3,
                question4
        };


        answerIcons = new ImageView[] {
                qIcon1,
                qIcon2,
                qIcon3,
                qIcon4
        };

        // Snapshots run once, before any stage changes the colors, so they capture the layout's
        // defaults.
        titleTextColors = scqBodyTitle.getTextColors();
        answerTextColors = new ColorStateList[answerLayouts.length];
        answerIconDrawables = new Drawable[answerLayouts.length];
        answerBackgrounds = new Drawable[answerLayouts.length];
        // All arrays share answerLayouts.length, four, so one index covers every row.
        for (int i = 0; i < answerLayouts.length; i++) {
            answerTextColors[i] = answerTexts[i].getTextColors();
            answerIconDrawables[i] = answerIcons[i].getDrawable();
            answerBackgrounds[i] = answerLayouts[i].getBackground();
        }
    }

    /**
     * Refresh the screen based on conversation progress; no animations, for use mostly in
     * ListView getView calls
     */
    private void refresh() {
        // Example in interactive mode: the stage is QUESTION and computeStage gives INTRO for the
        // same xid, so QUESTION stays. If the xid changed, stage first drops to -1 and the
        // computed value wins, even when it is lower (ANSWERED to INTRO). If the result is 0, the
        // stored stage becomes 0 and showStage draws nothing.
        int stage = computeStage();
        if (interactive) {
            // only overwrite if xid is different
            if (isQuestionChanged()) {
                this.stage = -1; // reset stage
            }

            // don't animate to earlier stages
            if (this.stage < stage) {
                this.stage = stage;
            }
        }

        // currentXid is updated only after the comparison above, so the next refresh compares
        // against this item.
        if (conversation != null) {
            currentXid = conversation.xid;
        }
        // This shows the stored stage, not the local one, so a non-interactive caller's stage is
        // drawn unchanged.
        showStage(this.stage);
    }

    /**
     * Returns false when there is no previous xid or no conversation, so the first render never
     * resets the stage.
     */
    private boolean isQuestionChanged() {
        // only update if xids don't match
        return !(currentXid == null || conversation == null
                || currentXid.equals(conversation.xid));
    }

    /**
     * Returns current stage (0 if no stage applies)
     */
    private int computeStage() {
        // The checks run in priority order. Any stored answer means ANSWERED. A null status with a
        // non-empty start title and start text means INTRO. Accepted, or a null status with both
        // strings empty, means QUESTION. Example: a null status with title "" and text "Hi"
        // matches none of them and gives 0.
        int progress = 0;
        if (conversation != null) {
            String scq_status = conversation.conversation_status;
            String scq_title_start = conversation.title_start;
            String scq_text_start = conversation.text_start;
            // answer is 1-based (answerClickListener stores index + 1), so 0 means unanswered.
            // With no questions the value is also 0.
            int option_selected = conversation.questions.length > 0 ? conversation.questions[0].answer : 0;
            if (option_selected > 0) {
                progress = STAGE_ANSWERED;
            } else if (scq_status == null
                    && scq_title_start.length() > 0 && scq_text_start.length() > 0) {
                progress = STAGE_INTRO;
            } else if (conversation.isAccepted()
                    || (scq_status == null && scq_title_start.length() == 0 && scq_text_start.length() == 0)) {
                progress = STAGE_QUESTION;
            }
        }
        return progress;
    }

    /**
     * Any value other than the three stage constants leaves the view as it was.
     */
    private void showStage(int stage) {
        switch (stage) {
            case STAGE_INTRO:
                showIntroStage();
                break;
            case STAGE_QUESTION:
                showQuestionStage();
                break;
            case STAGE_ANSWERED:
                showEndStage();
                break;
            default:
                break;
        }
    }

    /**
     * Displays intro stage; non-animated (to be used by overloaded screen as well as conversation preview)
     */
    private void showIntroStage() {
        // With no conversation, nothing changes, including stage.
        if (conversation != null) {
            stage = STAGE_INTRO;
            scqBodyTitle.setText(conversation.title_start);
            // Restores the saved title color, because showEndStage tints the title with the accent
            // color.
            scqBodyTitle.setTextColor(titleTextColors);
            scqBodyText.setText(conversation.text_start);
            scqBodyText.setVisibility(VISIBLE);

            // show decline/accept buttons
            scqActionSelection.setVisibility(View.VISIBLE);
            // Only the accept and decline row is shown at this stage; the question panel and
            // navigation are hidden.
            scqNavigation.setVisibility(GONE);
            scqQuestionLayout.setVisibility(GONE);

            WidgetUtil.applyLightFont(scqNegativeSelection);
            // Each click handler checks the connection first, so nothing is changed or sent while
            // offline.
            scqNegativeSelection.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!ConnectionListener.isConnected()) {
                        NoNetworkDialog.showIfNeeded(getContext(), true);
                        return;
                    }

                    // The status changes locally before the request, so computeStage no longer
                    // returns INTRO for this item.
                    conversation.conversation_status = "declined";
                    SCQEvent.logDeclined(conversation);

                    // The listener hears of the decline only after the request reports true, and
                    // only if a listener is set and the conversation is still present.
                    sendConversationResponse(conversation.xid, false, new TaskHandler<Boolean>(context) {

                        @Override
                        public void handleResult(Boolean status, ArmstrongTask<Boolean> task) {
                            JBLog.debug(TAG, "notifyConversationStatus " + status);
                            if (status && actionListener != null
                                    && conversation != null) {
                                actionListener.onScqDeclined(conversation.xid);
                            }

                        }

                    });

                }
            });

            WidgetUtil.applyCustomFont(scqPositiveSelection);
            scqPositiveSelection.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!ConnectionListener.isConnected()) {
                        NoNetworkDialog.showIfNeeded(getContext(), true);
                        return;
                    }

                    // dispatch an async call to tell the server we've accepted
                    // optimistically update current conversation item
                    conversation.conversation_status = "accepted";
                    // Accept passes no handler, so its request result is not observed here.
                    SCQEvent.logAccepted(conversation);
                    sendConversationResponse(conversation.xid, true, null);
                    // The question is shown at once, without waiting for the server to confirm the
                    // accept.
                    showQuestionStage();
                }
            });

            // Logged on every intro render, including redraws from refresh.
            SCQEvent.logIntroDisplayed(conversation);
        }
    }

    /**
     * Displays multiple choice question stage; non animations
     */
    private void showQuestionStage() {
        // With no questions, nothing is drawn and stage keeps its previous value.
        if (conversation.questions.length > 0) {
            stage = STAGE_QUESTION;
            Question question = conversation.questions[0];
            scqBodyTitle.setText(question.title);
            scqBodyTitle.setTextColor(titleTextColors);
            if (question.text != null && question.text.length() > 0) {
                scqBodyText.setText(question.text);
                scqBodyText.setVisibility(VISIBLE);
            } else {
                scqBodyText.setVisibility(GONE);
            }

            // check if any answer has been selected
            int selection = conversation.questions[0].answer - 1;
            // selection is the 0-based stored answer, so unanswered (0) gives -1 and matches no
            // row; answer 3 highlights row index 2.
            List<String> answers = conversation.getAnswerList();
            // Every row is first hidden and restored to its default look, so a reused view shows
            // no styling left from a previous card.
            for (int i = 0; i < answerLayouts.length; i++) {
                answerLayouts[i].setVisibility(GONE);
                answerLayouts[i].setBackgroundDrawable(answerBackgrounds[i]);
                answerTexts[i].setTextColor(answerTextColors[i]);
                answerIcons[i].setImageDrawable(answerIconDrawables[i]);
            }
            // If there is no answer list, the question panel's visibility is left as it was.
            if (answers != null) {
                scqQuestionLayout.setVisibility(VISIBLE);

                // Each answer takes the row at its own index, one row per answer across the four
                // rows.
                for (int i = 0; i < answers.size(); i++) {
                    answerLayouts[i].setVisibility(VISIBLE);
                    answerTexts[i].setText(answers.get(i));
                    answerLayouts[i].setOnClickListener(answerClickListener);
                    // The tag carries the row index that answerClickListener reads back.
                    answerLayouts[i].setTag(i);

                    if (selection == i) {
                        answerTexts[i].setTextColor(ContextCompat.getColor(context, R.color.scq_answer_text_selected));
                        answerIcons[i].setImageResource(R.drawable.scq_answer_icon_selected);
                    }
                }
            }

            scqActionSelection.setVisibility(GONE);
            scqNavigation.setVisibility(GONE);
            // A header tap asks the activity to select this question by pager position; it does
            // nothing when no activity is set.
            scqHeader.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.selectQuestion(pagerPosition);
                    }
                }

            });

            SCQEvent.logQuestionDisplayed(conversation, eventSource);
        }
    }

    /**
     * Animates each question
     */
    private void animateQuestions() {
        // Timeline in milliseconds: the title slides out at 0 and the body at 100, then at 550 the
        // texts are replaced and slide back in. Row i slides in at (i + 1) * 100 + 400, so row 0
        // at 500 and row 3 at 800. The action buttons animate out at 300 and the question panel in
        // at 500.
        JBLog.debug(TAG, "animateSCQQuestions");
        if (conversation.questions.length > 0) {
            stage = STAGE_QUESTION;

            // run animation on body text
            fadeOut(scqBodyTitle, 0, true);
            fadeOut(scqBodyText, 100, true);

            // update body text *after* animation
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Question question = conversation.questions[0];
                    // The new text is set before fading in, and fadeInWithText sets it again when
                    // its animation ends.
                    if (question != null) {
                        scqBodyTitle.setText(question.title);
                        scqBodyText.setText(question.text);

                        fadeInWithText(scqBodyTitle, question.title, 0);
                        fadeInWithText(scqBodyText, question.text, 100);
                    }

                };

            }, 550);

            List<String> answers = conversation.getAnswerList();
            if (answers != null) {
                for (int i = 0; i < answers.size(); i++) {
                    answerTexts[i].setText(answers.get(i));
                    answerLayouts[i].setOnClickListener(answerClickListener);
                    answerLayouts[i].setTag(i);
                    fadeIn(answerLayouts[i], ((i + 1) * 100) + 400);
                }

                // turn off decline button and make visible
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Animation outAnim = AnimationUtils.loadPrimaryAnimation(context);
                        outAnim.setDuration(ANIM_DURATION);
                        outAnim.setAnimationListener(new AnimationListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The buttons are hidden only once the outgoing animation ends, so
                                // the animation stays visible.
                                scqActionSelection.setVisibility(GONE);
                            }

                        });
                        scqActionSelection.startAnimation(outAnim);

                    }
                }, 300);

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Animation inAnim = AnimationUtils.loadSecondaryAnimation(context);
                        inAnim.setDuration(ANIM_DURATION);
                        inAnim.setAnimationListener(new AnimationListenerAdapter() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The panel becomes visible as the animation starts; if it stayed
                                // GONE, the slide-in would not be seen.
                                scqQuestionLayout.setVisibility(VISIBLE);
                            }

                        });
                        scqQuestionLayout.startAnimation(inAnim);

                    }
                }, 500);

            }

            SCQEvent.logQuestionDisplayed(conversation, eventSource);
        }

    }

    /**
     * Saves the answered stage of the current conversation
     */
    private void saveStageProgress() {
        // Records this xid as ANSWERED with the current time; it is used only in the
        // non-interactive answer path.
        if (conversation != null) {
            SmartCoachQuestion scq = new SmartCoachQuestion();
            scq.scq_xid = conversation.xid;
            scq.scq_stage = STAGE_ANSWERED;
            scq.scq_timestamp = System.currentTimeMillis();
            scq.save();
        }
    }

    /**
     * Setup conclusion stage; non-animated
     */
    private void showEndStage() {
        // Unlike showIntroStage, this reads conversation with no null check.
        stage = STAGE_ANSWERED;

        // turn off question layout, turn on navigation button
        scqQuestionLayout.setVisibility(GONE);
        scqActionSelection.setVisibility(GONE);
        scqBodyTitle.setText(conversation.title_end);
        // Accent title color for the closing message; the other stages restore the saved title
        // colors.
        scqBodyTitle.setTextColor(ContextCompat.getColor(context, R.color.scq_accent));

        scqBodyText.setText(conversation.text_end);
        scqBodyText.setVisibility(VISIBLE);

        scqNavigation.setVisibility(VISIBLE);

        // The link logs the tap and then opens the user settings screen.
        scqNavigationText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SCQEvent.logProfileTapped(conversation);
                SubSettingsFragmentActivity.showUsersSettings(context);
            }

        });
        SCQEvent.logOutroDisplayed(conversation);
    }

    /**
     * Animates end stage (from question stage); question panel is hidden and navigation
     * panel is visible
     */
    private void animateEndStage() {
        // Same timeline as animateQuestions, reversed: the texts swap at 550, the question panel
        // leaves at 300, and navigation enters at 500.
        stage = STAGE_ANSWERED;

        // animate out question elements
        fadeOut(scqBodyTitle, 0, true);
        fadeOut(scqBodyText, 100, true);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scqBodyTitle.setText(conversation.title_end);
                scqBodyText.setText(conversation.text_end);
                fadeIn(scqBodyTitle, 0);
                fadeIn(scqBodyText, 100);
            };

        }, 550);

        // All four rows slide out, even hidden ones, 100 ms apart, so row 3 starts at 300.
        for (int i = 0; i < answerLayouts.length; i++) {
            answerLayouts[i].setTag(i);
            int position = i;
            fadeOut(answerLayouts[i], (position * 100), true);
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Animation outAnim = AnimationUtils.loadPrimaryAnimation(context);
                outAnim.setDuration(ANIM_DURATION);
                outAnim.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scqQuestionLayout.setVisibility(GONE);
                    }

                });
                scqQuestionLayout.startAnimation(outAnim);

            }
        }, 300);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Animation inAnim = AnimationUtils.loadSecondaryAnimation(context);
                inAnim.setDuration(ANIM_DURATION);
                inAnim.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        scqNavigation.setVisibility(VISIBLE);
                    }

                });
                scqNavigation.startAnimation(inAnim);

            }
        }, 500);

        scqNavigationText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SCQEvent.logProfileTapped(conversation);
                SubSettingsFragmentActivity.showUsersSettings(context);
            }

        });
        SCQEvent.logOutroDisplayed(conversation);

    }

    /**
     * INVISIBLE keeps the view's space, so the surrounding layout does not jump. With hideWhenDone
     * false, the view reappears once the slide ends.
     */
    private void fadeOut(final View v, int delay, final boolean hideWhenDone) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation outAnim = AnimationUtils.slideOutLeft();
                if (hideWhenDone) {
                    outAnim.setAnimationListener(new AnimationListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            v.setVisibility(INVISIBLE);
                        }

                    });
                }

                v.startAnimation(outAnim);

            }
        }, delay);
    }

    /**
     * Slides the view in without changing its text.
     */
    private void fadeIn(View v, int i) {
        fadeInWithText(v, null, i);
    }

    /**
     * The text is applied only when the slide-in ends, only to a TextView, and only when it is
     * non-null; otherwise the current text stays.
     */
    private void fadeInWithText(final View v, final String text, int delay) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Animation inAnim = AnimationUtils.slideInFromRight();
                inAnim.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        v.setVisibility(VISIBLE);
                        if (v instanceof TextView && text != null) {
                            TextView textV = (TextView) v;
                            textV.setText(text);
                        }
                    }

                });
                v.startAnimation(inAnim);
            }
        }, delay);
    }

    /**
     * Send cloud server an accepted / declined response; if task handler is provided when declining,
     * it will alert it once the response has been received
     * @param xid conversation xid
     * @param handler handler notified of the result, may be null
     * @param accepted if True, user accepted intro; if False, it's declined
     */
    private void sendConversationResponse(String xid, boolean accepted, TaskHandler<Boolean> handler) {
        // dispatch an async call to tell the server we've accepted or declined
        if (xid != null && xid.length() > 0) {
            // A null or empty xid sends nothing, and the handler is then never called, so a
            // decline with no xid never reaches actionListener.
            SCQRequest.SCQConversationResponse resp = new SCQRequest.SCQConversationResponse(context, xid, accepted, handler);
            resp.enqueue();
        }
    }

    /**
     * Send answer for given question to cloud server
     * @param xid question xid
     * @param number answer selecion
     */
    private void sendAnswer(String xid, int number) {
        // dispatch an async call to tell the server the answer
        if (xid != null && xid.length() > 0) {
            // The same xid guard applies; number is the 1-based answer.
            SCQRequest.SCQAnswerResponse resp = new SCQRequest.SCQAnswerResponse(context, xid, number);
            resp.enqueue();
        }
    }

    /**
     * Shared by all answer rows; the row is identified by the index stored in its tag.
     */
    private OnClickListener answerClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (!ConnectionListener.isConnected()) {
                    NoNetworkDialog.showIfNeeded(getContext(), true);
                    return;
                }
                // The tag was set to an Integer by showQuestionStage or animateQuestions.
                final int index = (Integer) v.getTag();

                // optimistically update answers
                answerIcons[index].setImageResource(R.drawable.scq_answer_icon_tapped);
                // The row is restyled at once, before the server responds; showQuestionStage later
                // resets these colors from the snapshots.
                answerTexts[index].setTextColor(ContextCompat.getColor(context, R.color.scq_answer_text_tapped));

                // change background color of selected answer choice
                answerLayouts[index].setBackgroundColor(ContextCompat.getColor(context, R.color.scq_accent));

                // dispatch an async call to tell the server what the answer was
                if (conversation.questions.length > 0) {
                    // Example: tapping the third row (index 2) stores 3, which computeStage then
                    // reads as ANSWERED.
                    conversation.questions[0].answer = index + 1;
                    sendAnswer(conversation.questions[0].xid, index + 1);
                }

                SCQEvent.logQuestionAnswered(conversation);

                // Non-interactive hosts are dismissed after 200 ms, leaving the tapped styling
                // visible briefly; the pager takes priority over the activity. saveStageProgress
                // runs at once, not after the delay.
                if (!interactive) {
                    if (pagerAdapter != null) {
                        //
                        // Hide modal dialog after 200 ms delay
                        //
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                pagerAdapter.dismissPage(pagerPosition);
                            }
                        }, 200);
                    } else if (activity != null) {
                        //
                        // Hide activity after 200 ms delay
                        //
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.dismiss();
                            }
                        }, 200);
                    }
                    saveStageProgress();
                } else {
                    // In interactive mode the end stage replaces the question at once, without
                    // animation.
                    showEndStage();
                }
            } catch (Exception e) {
                // Any exception from the steps above is printed and swallowed, so a failed tap
                // leaves the view as far as it got.
                e.printStackTrace();
            }



        }
    };

    /**
     * Sets the padding on all sides of the main container layout
     * @param dp padding to set
     */
    public void setMainPadding(int dp) {
        // Converts dp to pixels for this context and applies the same padding to all four sides.
        int p = (int) Utils.dpToPx(dp, context);
        mainLayout.setPadding(p, p, p, p);
    }

}
