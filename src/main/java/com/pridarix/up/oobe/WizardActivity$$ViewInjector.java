/*
 * Binds the wizard screen's views to a WizardActivity. Each of the five buttons is looked up by
 * id, stored in its field and given a debounced click listener that calls the matching handler,
 * while the navigation bar is only stored. inject has to run after the activity's layout is set,
 * because ButterKnife's findRequiredView throws when an id is absent from it. reset clears the
 * same six fields.
 */
package com.pridarix.up.oobe;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

public class WizardActivity$$ViewInjector<T extends WizardActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string only feeds the exception message raised when the view is missing
        // or castView finds the wrong type.
        view = (View) finder.findRequiredView(source, R.id.Cc, "field 'nextButton' and method 'onNextClicked'");
        target.nextButton = (TextView) finder.castView(view, R.id.Cc, "field 'nextButton'");
        // DebouncingOnClickListener ignores further clicks until the posted reset runs, so a quick
        // double tap calls onNextClicked once rather than advancing two steps.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onNextClicked();
            }
        });
        // The local view is reused for each binding, so every listener goes on the view found just
        // before it.
        view = (View) finder.findRequiredView(source, R.id.ex, "field 'cancelButton' and method 'onCancelClicked'");
        target.cancelButton = (TextView) finder.castView(view, R.id.ex, "field 'cancelButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onCancelClicked();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.gg, "field 'continueButton' and method 'onContinueClicked'");
        target.continueButton = (TextView) finder.castView(view, R.id.gg, "field 'continueButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onContinueClicked();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.xh, "field 'leftButton' and method 'onLeftClicked'");
        target.leftButton = (TextView) finder.castView(view, R.id.xh, "field 'leftButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onLeftClicked();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.Ip, "field 'rightButton' and method 'onRightClicked'");
        target.rightButton = (TextView) finder.castView(view, R.id.Ip, "field 'rightButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.onRightClicked();
            }
        });
        // navBar has no click handler, so it is found and stored as a plain View with no castView
        // step.
        target.navBar = (View) finder.findRequiredView(source, R.id.BT, "field 'navBar'");
    }

    /**
     * Nulling the fields drops the activity's view references; listeners already set on the views
     * stay attached.
     */
    @Override public void reset(T target) {
        target.nextButton = null;
        target.cancelButton = null;
        target.continueButton = null;
        target.leftButton = null;
        target.rightButton = null;
        target.navBar = null;
    }
}
