/*
 * Binds ClientConfigurationActivity's annotated fields and its save handler when
 * ButterKnife.inject runs. inject finds each view by id, fails with the quoted field description
 * when a view is absent, and casts the view to the field's type. reset clears the same six fields.
 */
package com.pridarix.up;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ClientConfigurationActivity$$ViewInjector<T extends ClientConfigurationActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.GV, "field 'rgEndPoint'"), R.id.GV, "field 'rgEndPoint'");
    target.rgEndPoint = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.gQ, "field 'viewUrlEdits'");
    target.viewUrlEdits = view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.iM, "field 'etApiUrl'"), R.id.iM, "field 'etApiUrl'");
    target.etApiUrl = (EditText) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.iO, "field 'etImageUrl'"), R.id.iO, "field 'etImageUrl'");
    target.etImageUrl = (EditText) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.IS, "field 'cbScheme'"), R.id.IS, "field 'cbScheme'");
    target.cbScheme = (CheckBox) view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.PG, "field 'chinaBuildSection'"), R.id.PG, "field 'chinaBuildSection'");
    target.chinaBuildSection = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.dS, "method 'onSaveNewEndPoint'");
    // The debouncing listener ignores clicks that come in quick succession, so onSaveNewEndPoint
    // does not run twice for a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onSaveNewEndPoint();
      }
    });
  }

  /**
   * Only the six view fields are nulled. The click listener stays on the save button.
   */
  @Override public void reset(T target) {
    target.rgEndPoint = null;
    target.viewUrlEdits = null;
    target.etApiUrl = null;
    target.etImageUrl = null;
    target.cbScheme = null;
    target.chinaBuildSection = null;
  }
}
