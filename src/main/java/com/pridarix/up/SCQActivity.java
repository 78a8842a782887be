/*
 * Shows either one ConversationItem question or a list of them, read from a nested Bundle under
 * QUESTIONS_KEY. A single question goes into an SCQItemView; a list is paged through a
 * VerticalViewPager by SCQPagerAdapter. The adapter fakes an endless cycle by reporting 500 pages
 * and mapping each page to its position modulo the list size. It hands itself and each page
 * position to SCQItemView through setPager. dismissPage drops an answered question, except that
 * with two questions left the removal is deferred until the pager goes idle and pageChangeListener
 * calls removePendingItem. dismiss fades out the visible view, then closes with a custom exit
 * transition.
 */
package com.pridarix.up;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.scquestion.ConversationItem;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.SCQItemView;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.VerticalViewPager;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class SCQActivity extends UpActivity implements View.OnClickListener{

    private final static String TAG = SCQActivity.class.getSimpleName();

    // single question
    public static final String SINGLE_QUESTION_KEY = "SINGLE_QUESTION";
    // list of questions
    public static final String LIST_OF_QUESTIONS_KEY = "LIST_OF_QUESTIONS";

    public static final String QUESTIONS_KEY = "QUESTIONS";

    /**
     * questionType stays null when the bundle holds neither key; then neither view is shown and
     * only the close controls work.
     */
    public static enum questionsType {SINGLE_QUESTION, LIST_OF_QUESTIONS};
    private questionsType questionType;

    /**
     * Outer-instance reference passed to each page view the adapter builds.
     */
    private SCQActivity self = this;

    private ArrayList<ConversationItem> questionList = null;
    private ConversationItem singleQuestion = null;

    private LinearLayout questionContainer;

    private SCQItemView singleQuestionView;
    private VerticalViewPager questionsPager;

    private SCQPagerAdapter pagerAdapter = null;

    private Handler handler2 = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JBLog.debug(TAG, "onCreate()");
        setContentView(R.layout.gr);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null && b.containsKey(QUESTIONS_KEY)){
            Bundle qb = b.getBundle(QUESTIONS_KEY);
            if (qb != null){
                if (qb.containsKey(SINGLE_QUESTION_KEY)){
                    singleQuestion = qb.getParcelable(SINGLE_QUESTION_KEY);
                    questionType = questionsType.SINGLE_QUESTION;
                }
                // When both keys are present the list wins, because this check runs second and
                // overwrites questionType.
                if (qb.containsKey(LIST_OF_QUESTIONS_KEY)){
                    questionList = qb.getParcelableArrayList(LIST_OF_QUESTIONS_KEY);
                    questionType = questionsType.LIST_OF_QUESTIONS;
                }
            }
        }

        RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.Jj);
        parentLayout.setOnClickListener(this);

        questionContainer = (LinearLayout)findViewById(R.id.bs);
        singleQuestionView = (SCQItemView)findViewById(R.id.MJ);
        questionsPager = (VerticalViewPager)findViewById(R.id.JL);

        // Padding is 5 for the lone question view and 3 for pager pages, as set in
        // instantiateItem.
        singleQuestionView.setMainPadding(5);

        if (questionType == questionsType.SINGLE_QUESTION){
            singleQuestionView.setVisibility(View.VISIBLE);
            singleQuestionView.setEventSource("settings");
            singleQuestionView.setConversationWithStage(singleQuestion, 24, false);
            singleQuestionView.setActivity(this);
            showView(singleQuestionView);
        }
        else if (questionType == questionsType.LIST_OF_QUESTIONS){
            questionsPager.setVisibility(View.VISIBLE);
            pagerAdapter = new SCQPagerAdapter(this);
            questionsPager.setAdapter(pagerAdapter);
            // START_POSITION is 250, the middle of the 500 virtual pages, so a multi-question list
            // can be swiped either way for about 250 pages before reaching an end.
            questionsPager.setCurrentItem(SCQPagerAdapter.START_POSITION);
            //set the page margin
            int pageMargin = (int) getResources().getDimension(R.dimen.eX);
            // A negative page margin pulls neighbouring pages closer, overlapping them by the
            // dimension's size.
            questionsPager.setPageMargin(-pageMargin);

            pagerAdapter.setQuestions(questionList);
            //set the viewpager distance from the top
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;
            // The pager starts a quarter of the way down the screen, e.g. 1920 px high gives a 480
            // px top margin.
            int top = (int) (screenHeight * 0.25);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)questionsPager.getLayoutParams();
            params.setMargins(0, top, 0, 0);
            questionsPager.setLayoutParams(params);
            questionsPager.setDurationScale(3.0);
            // This listener drives the deferred removal used when two questions remain.
            questionsPager.addOnPageChangeListener(pageChangeListener);

            showView(questionsPager);
        }
        
        ImageView closeButton = (ImageView)findViewById(R.id.fu);
        closeButton.setOnClickListener(this);
        
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Tapping the background layout or the close icon closes at once, without the fade
            // that dismiss plays.
            case R.id.Jj:
            case R.id.fu:
                closeActivity();
                break;        
        }
    }

    /**
     * The fade takes 400 ms; hideView is called with close set, so the activity finishes when the
     * animation ends.
     */
    public void dismiss(){
        //if singleQuestionView is visible means we are just showing one SCQuestion. Fadeout it.
        if (singleQuestionView != null && singleQuestionView.getVisibility() == View.VISIBLE){
            hideView(singleQuestionView, true);
        }
        //if questionsPager is visible means we are reviewing pending SCQuestions. Fadeout it.
        else if (questionsPager != null && questionsPager.getVisibility() == View.VISIBLE){
            hideView(questionsPager, true);
        }
    }

    /**
     * overridePendingTransition must follow finish to replace the default exit animation.
     */
    public void closeActivity(){
        finish();
        //play finish activity animation
        overridePendingTransition(R.anim.I, R.anim.J);
    }

    /**
     * Reached from dismissPage when the last question is dismissed. The container becomes visible
     * and the pager is removed from layout.
     */
    private void showEmptyState(){
        if (questionContainer != null){
            questionContainer.setVisibility(View.VISIBLE);
        }
        if (questionsPager != null) {
            questionsPager.setVisibility(View.GONE);
        }
    }

    public void selectQuestion(int position){
        if (questionsPager != null){
            questionsPager.setCurrentItem(position);
        }
    }


    public class SCQPagerAdapter extends PagerAdapter {

        public static final int VIRTUAL_COUNT = 500;

        public static final int START_POSITION = VIRTUAL_COUNT / 2;

        private int pendingPosition = -1;

        private List<ConversationItem> questions;
        private Context context;

        public SCQPagerAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            //we use a cyclical approach, so here we return the virtual count
            //As known, the ViewPager does not support wrapping like ListView
            if (questions == null || questions.isEmpty()){
                return 0;
            }
            else {
                return questions.size() == 1 ? 1 : VIRTUAL_COUNT;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps the virtual page to a real question; with 3 questions, page 250 shows index 250
            // % 3 = 1.
            int index = position % questions.size();
            View view = WidgetUtil.inflateWithFont(context, R.layout.gs, null);
            SCQItemView scqItemView = (SCQItemView) view.findViewById(R.id.MI);
            scqItemView.setConversationWithStage(questions.get(index), 24, false);
            scqItemView.setPager(this, position);
            scqItemView.setActivity(self);
            scqItemView.setMainPadding(3);
            scqItemView.setEventSource("settings");
            // The inflated View is itself the page key, which isViewFromObject checks by identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Each case below depends on how many questions remain before removal.
         */
        public void dismissPage(int _position) {
            int indexToRemove = _position % questions.size();
            if (questions == null || questions.size() <= indexToRemove) {
                return;
            }
            int currentPosition = 0;
            try {
                currentPosition = _position + 1;
                switch(questions.size()) {
                    // The last question is not removed from the list; the empty state is shown
                    // instead.
                    case 1:
                    	SCQActivity.this.showEmptyState();
                        break;
                    case 2:
                        // Advances to the next page, which shows the other question, and records
                        // the index so that removePendingItem deletes it once scrolling stops.
                        SCQActivity.this.questionsPager.setCurrentItem(currentPosition);  
                        pendingPosition = indexToRemove;
                        break;
                    default:
                    	questions.remove(indexToRemove);                   	
                        // Keeps the pager on the question that followed the removed one. With 4
                        // questions at page 250, indexToRemove is 2; after removal there are 3
                        // left, and 250 − (250 % 3 = 1) + (2 % 3 = 2) = 251, which maps to index
                        // 2, the old fourth question.
                        currentPosition = _position - (_position % questions.size()) + (indexToRemove % questions.size());
                        notifyDataSetChanged();
                        SCQActivity.this.questionsPager.setCurrentItem(currentPosition);
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        public void removePendingItem() {
            // Reads pendingPosition as a list index and checks it against the current size before
            // removing, then resets it to -1 so that a later idle state removes nothing.
            if (pendingPosition > -1 && questions != null && questions.size() > pendingPosition) {
                questions.remove(pendingPosition);
                notifyDataSetChanged();
                pendingPosition = -1;
            }      
        }
        
        public void setQuestions(List<ConversationItem> questions) {
            this.questions= questions;
            notifyDataSetChanged();
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes 99% of the pager's extent instead of the full page.
            return 0.99f;
        }

        @Override
        public int getItemPosition(Object object) {
            // Page objects are the Views from instantiateItem. When the list does not contain the
            // object, POSITION_NONE tells the pager to destroy and rebuild that page on
            // notifyDataSetChanged.
            int position = POSITION_NONE;
            if(questions != null && questions.contains(object)){
                position = questions.indexOf(object);
            }
            return position;
        };
    }

    @Override
    public void onBackPressed() {
        // Plays the same exit transition as closeActivity, so leaving with the back button looks
        // the same.
        super.onBackPressed();
        //play finish activity animation
        overridePendingTransition(R.anim.I, R.anim.J);
    }

    /**
     * Plays a 600 ms entrance animation and sets the view VISIBLE when it ends; onCreate has
     * already made the view visible before calling this.
     */
    private void showView(final View view) {
        if (view != null) {
            // Show animation
            Animation anim = AnimationUtils.loadTertiaryAnimation(this);
            anim.setDuration(600);
            anim.setAnimationListener(new AnimationListenerAdapter(){

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });

            // Start the animation
            view.startAnimation(anim);
        }
    }

    /**
     * Plays a 400 ms exit animation, then sets the view GONE. When close is true it also finishes
     * the activity, which is how dismiss closes the screen.
     */
    private void hideView(final View view, final boolean close) {
        if (view != null) {
            // Hide animation
            Animation anim = AnimationUtils.loadQuaternaryAnimation(this);
            anim.setDuration(400);
            anim.setAnimationListener(new AnimationListenerAdapter() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);

                    view.setVisibility(View.GONE);                    

                    if (close){
                        closeActivity();
                    }
                    
                }
            });

            // Set animation
            view.startAnimation(anim);
        }
    }


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) { }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only an idle pager triggers removal, so a question recorded by dismissPage is
            // removed after its scroll has settled.
            if (state == ViewPager.SCROLL_STATE_IDLE && pagerAdapter != null) {
                pagerAdapter.removePendingItem();
            }
        }
    };
}
