/*
 * Shows one sleep session as an inflated layout that wraps a SleepRecordingView, a
 * ManualRecordingView and several labels, with guide lines drawn over them. Every constructor
 * calls initView, which picks the layout by goalsEnabled. The two XML constructors leave
 * goalsEnabled false, so they always get the layout without the goals control. setSession stores
 * the session, sends it to the manual or the recorded child view and toggles sections.
 * dispatchDraw then reads the stored session, spitzBand and hasRestingHr to set the label text and
 * draw the lines.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;

/**
 * View to show STP sleep data.
 */
public class StpRecordingView extends RelativeLayout {
    private View   layout;
    private SleepRecordingView sleepRecordingView;
    private Paint  linePaint  = null;

    private boolean goalsEnabled;
    private TextView messageLabel;
    private View anchorView;
    private TextView stateLabel;
    /**
     * Starts as the constructor argument; setSession overwrites it from the session for STP
     * sessions that are not manual, and dispatchDraw reads it to choose the message text.
     */
    private boolean spitzBand;
    private SleepSession session;
    /**
     * True only when the session has a positive resting heart rate and belongs to the current
     * user; it adds the bottom line in dispatchDraw.
     */
    private boolean hasRestingHr;

    public StpRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StpRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public StpRecordingView (Context context, boolean goalsEnabled, boolean spitzBand){
        super(context);
        this.goalsEnabled = goalsEnabled;
        this.spitzBand = spitzBand;
        initView();
    }

    private void initView(){
        if (goalsEnabled){
            layout = WidgetUtil.inflateWithFont(getContext(), R.layout.hz, null);
            // The LD view is looked up only in the goals layout; tapping it opens the goals
            // settings screen.
            layout.findViewById(R.id.LD).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoalsSettingFragmentActivity.start(getContext());
                }
            });
        } else {
            layout = WidgetUtil.inflateWithFont(getContext(), R.layout.ht, null);
        }
        // The child references are looked up once, and setSession and dispatchDraw use them, so
        // both layouts must contain these ids.
        sleepRecordingView = (SleepRecordingView) layout.findViewById(R.id.LS);
        stateLabel = (TextView) layout.findViewById(R.id.wA);
        messageLabel = (TextView) layout.findViewById(R.id.wx);
        anchorView = layout.findViewById(R.id.Ly);

        addView(layout);
        setWillNotDraw(false);
        
        // linePaint keeps the default stroke width of 0, so each guide line is drawn one pixel
        // wide.
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.gI));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The label state is refreshed on every draw from spitzBand, so a change made by
        // setSession shows on the invalidate that follows it.
        if(spitzBand) {
            stateLabel.setVisibility(View.GONE);
            messageLabel.setText(R.string.mi);
        } else {
            stateLabel.setVisibility(View.VISIBLE);
            messageLabel.setText(R.string.mf);
        }

        // The result supplies the line positions: entries 0, 1 and 2 are used below as y values
        // for rules that run from the layout's left padding to anchorView's right edge.
        int[] init = sleepRecordingView.init();

        // don't draw lines for user created entries.
        if ( sleepRecordingView == null || init == null || session == null || session.isStpSleep() == false || session.is_manual == true)
            return;

        // The first rule is skipped for Spitz band sessions, which leaves two.
        if(!session.isSpitzBand()) {
            canvas.drawLine(layout.getPaddingLeft(), init[0], anchorView.getRight(), init[0], linePaint);
        }
        canvas.drawLine(layout.getPaddingLeft(), init[1], anchorView.getRight(), init[1], linePaint);
        canvas.drawLine(layout.getPaddingLeft(), init[2], anchorView.getRight(), init[2], linePaint);
        // The resting heart rate line sits 2 px above the bottom of sleepRecordingView.
        if(hasRestingHr) {
            canvas.drawLine(layout.getPaddingLeft(), sleepRecordingView.getHeight() - 2, anchorView.getRight(), sleepRecordingView.getHeight()-2, linePaint);
        }
    }

    public void setUserEvents(ArrayList<UserEvent> events){
        sleepRecordingView.setUserEvents(events);
    }

    public void setSession(SleepSession session) {
        ManualRecordingView manualRecordingView = (ManualRecordingView) findViewById(R.id.yH);
        this.session = session;
        
        // A null session clears the resting line flag and redraws, so the guard in dispatchDraw
        // skips every line; the child views keep whatever they last showed.
        if (session != null) {
            hasRestingHr = (session.resting_heartrate > 0) && (session.user_xid.equals(User.getCurrent().xid));
        } else {
            hasRestingHr = false;
            invalidate();
            return;
        }
        
        // Manual entries go to ManualRecordingView and recorded ones to sleepRecordingView, and
        // only one of the two is left visible.
        if ( session.is_manual ) {
            manualRecordingView.setSleepSession(session);
            manualRecordingView.setVisibility(View.VISIBLE);
            sleepRecordingView.setVisibility(View.GONE);
        }else{
            sleepRecordingView.setSleepSession(this.session);
            sleepRecordingView.setVisibility(View.VISIBLE);
            manualRecordingView.setVisibility(View.GONE);
        }
        
        // The OD and Xk sections apply only to STP sessions that are not manual; Xk is toggled
        // only when goals are off.
        if (!session.isStpSleep() || this.session.is_manual){
            findViewById(R.id.OD).setVisibility(View.GONE);
            if (!goalsEnabled){
                findViewById(R.id.Xk).setVisibility(View.GONE);
            }
        }else{
            // spitzBand is taken from the session here, replacing the constructor value for the
            // draws that follow.
            if (this.session != null && this.session.isSpitzBand()) {
                spitzBand = true;
            } else {
                spitzBand = false;
            }

            findViewById(R.id.OD).setVisibility(View.VISIBLE);
            // For Spitz band sessions Xk is not shown again here, so it keeps its earlier
            // visibility.
            if (!goalsEnabled && !spitzBand){
                findViewById(R.id.Xk).setVisibility(View.VISIBLE);
            }
        }

        invalidate();
    }

}
