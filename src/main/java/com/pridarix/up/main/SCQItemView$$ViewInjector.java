/*
 * Binds the views of an SCQItemView layout to its fields and clears them again. inject looks up
 * each required id on the source through the finder, then casts the result to the field's widget
 * type. reset nulls the same fields. SCQItemView.init calls ButterKnife.inject(this) right after
 * inflating scq_item_layout, so that layout's children must already be attached when inject runs.
 * init then copies several of these fields into its answer arrays.
 */
package com.pridarix.up.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

/**
 * The bound T lets one injector serve SCQItemView and any subclass. Because the fields are
 * assigned directly, they must stay non-private in SCQItemView.
 */
public class SCQItemView$$ViewInjector<T extends SCQItemView> implements ButterKnife.Injector<T> {
    /**
     * The last argument of each call is the field description that the finder puts in its error
     * message. With findRequiredView, a missing id fails at injection instead of leaving the field
     * null.
     */
    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // The single view variable is reused: each id is first found as a plain View and then cast
        // to the exact type of its field, so a layout widget of the wrong class fails here.
        view = (View) finder.findRequiredView(source, R.id.scq_body_title, "field 'scqBodyTitle'");
        target.scqBodyTitle = (TextView) finder.castView(view, R.id.scq_body_title, "field 'scqBodyTitle'");
        view = (View) finder.findRequiredView(source, R.id.scq_body_text, "field 'scqBodyText'");
        target.scqBodyText = (TextView) finder.castView(view, R.id.scq_body_text, "field 'scqBodyText'");
        view = (View) finder.findRequiredView(source, R.id.scq_navigation_text, "field 'scqNavigationText'");
        target.scqNavigationText = (TextView) finder.castView(view, R.id.scq_navigation_text, "field 'scqNavigationText'");
        // The four row layouts, texts and icons are bound as separate numbered fields. init
        // gathers each group into a four-element array in the order 1 to 4, so the number in the
        // id becomes array index minus one.
        view = (View) finder.findRequiredView(source, R.id.scq_question1_layout, "field 'scqQuestionLayout1'");
        target.scqQuestionLayout1 = (RelativeLayout) finder.castView(view, R.id.scq_question1_layout, "field 'scqQuestionLayout1'");
        view = (View) finder.findRequiredView(source, R.id.scq_question2_layout, "field 'scqQuestionLayout2'");
        target.scqQuestionLayout2 = (RelativeLayout) finder.castView(view, R.id.scq_question2_layout, "field 'scqQuestionLayout2'");
        view = (View) finder.findRequiredView(source, R.id.scq_question3_layout, "field 'scqQuestionLayout3'");
        target.scqQuestionLayout3 = (RelativeLayout) finder.castView(view, R.id.scq_question3_layout, "field 'scqQuestionLayout3'");
        view = (View) finder.findRequiredView(source, R.id.scq_question4_layout, "field 'scqQuestionLayout4'");
        target.scqQuestionLayout4 = (RelativeLayout) finder.castView(view, R.id.scq_question4_layout, "field 'scqQuestionLayout4'");
        view = (View) finder.findRequiredView(source, R.id.scq_navigation_layout, "field 'scqNavigation'");
        target.scqNavigation = (RelativeLayout) finder.castView(view, R.id.scq_navigation_layout, "field 'scqNavigation'");
        view = (View) finder.findRequiredView(source, R.id.scq_action_selection, "field 'scqActionSelection'");
        target.scqActionSelection = (RelativeLayout) finder.castView(view, R.id.scq_action_selection, "field 'scqActionSelection'");
        view = (View) finder.findRequiredView(source, R.id.scq_question1, "field 'question1'");
        target.question1 = (TextView) finder.castView(view, R.id.scq_question1, "field 'question1'");
        view = (View) finder.findRequiredView(source, R.id.scq_question2, "field 'question2'");
        target.question2 = (TextView) finder.castView(view, R.id.scq_question2, "field 'question2'");
        view = (View) finder.findRequiredView(source, R.id.scq_question3, "field 'question3'");
        target.question3 = (TextView) finder.castView(view, R.id.scq_question3, "field 'question3'");
        view = (View) finder.findRequiredView(source, R.id.scq_question4, "field 'question4'");
        target.question4 = (TextView) finder.castView(view, R.id.scq_question4, "field 'question4'");
        // The icon fields hold whatever drawable the layout gives them; init snapshots those
        // drawables as the default to restore after a selection.
        view = (View) finder.findRequiredView(source, R.id.scq_q_icon1, "field 'qIcon1'");
        target.qIcon1 = (ImageView) finder.castView(view, R.id.scq_q_icon1, "field 'qIcon1'");
        view = (View) finder.findRequiredView(source, R.id.scq_q_icon2, "field 'qIcon2'");
        target.qIcon2 = (ImageView) finder.castView(view, R.id.scq_q_icon2, "field 'qIcon2'");
        view = (View) finder.findRequiredView(source, R.id.scq_q_icon3, "field 'qIcon3'");
        target.qIcon3 = (ImageView) finder.castView(view, R.id.scq_q_icon3, "field 'qIcon3'");
        view = (View) finder.findRequiredView(source, R.id.scq_q_icon4, "field 'qIcon4'");
        target.qIcon4 = (ImageView) finder.castView(view, R.id.scq_q_icon4, "field 'qIcon4'");
        view = (View) finder.findRequiredView(source, R.id.scq_question_layout, "field 'scqQuestionLayout'");
        target.scqQuestionLayout = (LinearLayout) finder.castView(view, R.id.scq_question_layout, "field 'scqQuestionLayout'");
        view = (View) finder.findRequiredView(source, R.id.scq_header, "field 'scqHeader'");
        target.scqHeader = (LinearLayout) finder.castView(view, R.id.scq_header, "field 'scqHeader'");
        view = (View) finder.findRequiredView(source, R.id.scq_negative_selection, "field 'scqNegativeSelection'");
        target.scqNegativeSelection = (TextView) finder.castView(view, R.id.scq_negative_selection, "field 'scqNegativeSelection'");
        view = (View) finder.findRequiredView(source, R.id.scq_positive_selection, "field 'scqPositiveSelection'");
        target.scqPositiveSelection = (TextView) finder.castView(view, R.id.scq_positive_selection, "field 'scqPositiveSelection'");
        // mainLayout is the container whose padding setMainPadding changes.
        view = (View) finder.findRequiredView(source, R.id.scq_main, "field 'mainLayout'");
        target.mainLayout = (RelativeLayout) finder.castView(view, R.id.scq_main, "field 'mainLayout'");
    }

    /**
     * Clears all 22 injected fields. The answer arrays built in init hold their own references
     * and are not cleared here.
     */
    @Override public void reset(T target) {
        // The fields are cleared in the same order inject set them; after reset, any stage method
        // of the target that touches a bound view would meet null.
        target.scqBodyTitle = null;
        target.scqBodyText = null;
        target.scqNavigationText = null;
        target.scqQuestionLayout1 = null;
        target.scqQuestionLayout2 = null;
        target.scqQuestionLayout3 = null;
        target.scqQuestionLayout4 = null;
        target.scqNavigation = null;
        target.scqActionSelection = null;
        target.question1 = null;
        target.question2 = null;
        target.question3 = null;
        target.question4 = null;
        target.qIcon1 = null;
        target.qIcon2 = null;
        target.qIcon3 = null;
        target.qIcon4 = null;
        target.scqQuestionLayout = null;
        target.scqHeader = null;
        target.scqNegativeSelection = null;
        target.scqPositiveSelection = null;
        target.mainLayout = null;
    }
}
