/*
 * Binds the comment dialog's views and click handlers for ButterKnife. inject looks up each view
 * by id in source, casts it into the target's field and attaches debounced click listeners that
 * call the target's handlers. reset clears the bound fields after the view is gone.
 * findRequiredView fails with an exception carrying the given description when a view is absent.
 */
package com.pridarix.up;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class CommentDialogFragment$$ViewInjector<T extends CommentDialogFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fJ, "field 'commentText'");
    target.commentText = finder.castView(view, R.id.fJ, "field 'commentText'");
    view = finder.findRequiredView(source, R.id.MM, "field 'mSmileButton' and method 'OnSmileClick'");
    target.mSmileButton = finder.castView(view, R.id.MM, "field 'mSmileButton'");
    // DebouncingOnClickListener drops rapid repeat taps, so one burst of clicks calls the handler
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View v) {
        target.OnSmileClick();
      }
    });
    view = finder.findRequiredView(source, R.id.aex, "field 'mYayButton' and method 'OnYayClick'");
    target.mYayButton = finder.castView(view, R.id.aex, "field 'mYayButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View v) {
        target.OnYayClick();
      }
    });
    target.mView = finder.findRequiredView(source, R.id.gR, "field 'mView'");
    // The save view is not stored in a field; only its click handler is wired.
    view = finder.findRequiredView(source, R.id.ec, "method 'onClickSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View v) {
        target.onClickSave();
      }
    });
  }

  /**
   * Only the four fields are cleared; the listeners stay on views that are being discarded anyway.
   */
  @Override public void reset(T target) {
    target.commentText = null;
    target.mSmileButton = null;
    target.mYayButton = null;
    target.mView = null;
  }
}
