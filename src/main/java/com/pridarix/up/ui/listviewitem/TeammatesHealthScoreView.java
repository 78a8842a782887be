/*
 * Inflates a layout holding two meter views and gives each a fixed meter type once, right after
 * inflation. Later calls forward scores and animation skips to those same two views, looked up by
 * id each time.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Displays the teammates' health meters
 *
 */
public class TeammatesHealthScoreView extends LinearLayout {

    public TeammatesHealthScoreView(Context context) {
        super(context);

        initView();
    }

    public TeammatesHealthScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.hH, this);

        ((TeammatesHealthMeterView) findViewById(R.id.QN)).setMeterType(3);
        ((TeammatesHealthMeterView) findViewById(R.id.QG)).setMeterType(2);
    }

    /**
     * healthyScore goes to the meter given type 3 and activeScore to the meter given type 2.
     */
    public void setScores(Integer healthyScore, Integer activeScore, Integer restedScore) {
        ((TeammatesHealthMeterView) findViewById(R.id.QN)).setScore(healthyScore);
        ((TeammatesHealthMeterView) findViewById(R.id.QG)).setScore(activeScore);
    }

    public void reset() {
        ((TeammatesHealthMeterView) findViewById(R.id.QN)).skipAnimations();
        ((TeammatesHealthMeterView) findViewById(R.id.QG)).skipAnimations();
    }
}
