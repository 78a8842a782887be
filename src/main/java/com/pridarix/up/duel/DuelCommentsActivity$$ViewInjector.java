/*
 * Binds the views of DuelCommentsActivity's layout to its fields and click handlers. inject looks
 * up each id in source through the Finder and casts where the field type needs it. It attaches
 * listeners that forward clicks to the activity's handler methods, and reset clears the five view
 * fields again. inject must run after the layout is set, since every lookup is required.
 */
package com.pridarix.up.duel;

import android.view.View;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class DuelCommentsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.pridarix.up.duel.DuelCommentsActivity target, Object source) {
    View view;
    // Each lookup is required, and the description string names the field or method that the id
    // feeds, for use if the view is not found.
    view = finder.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.comment_list, "field 'mCommentListView'");
    target.mCommentListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.comment_message_input, "field 'mCommentMessageInput'");
    target.mCommentMessageInput = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.comment_actions, "field 'mCommentActions'");
    target.mCommentActions = view;
    // The add-comment container is both stored in a field and given a click listener, so one
    // lookup serves both bindings.
    view = finder.findRequiredView(source, R.id.add_comment_container, "field 'mAddCommentContainer' and method 'onAddCommentAreaClicked'");
    target.mAddCommentContainer = (android.widget.RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View clickedView
        ) {
          target.onAddCommentAreaClicked(clickedView);
        }
      });
    // The two buttons are only wired to handlers and are not kept in fields, so reset has nothing
    // of theirs to clear.
    view = finder.findRequiredView(source, R.id.cancel_add_comment_button, "method 'onCancelAddCommentButtonClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View clickedView
        ) {
          target.onCancelAddCommentButtonClicked(clickedView);
        }
      });
    view = finder.findRequiredView(source, R.id.add_comment_button, "method 'onAddCommentButtonClicked'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View clickedView
        ) {
          target.onAddCommentButtonClicked(clickedView);
        }
      });
  }

  /**
   * reset nulls only the fields; the listeners set by inject stay on the views.
   */
  public static void reset(com.pridarix.up.duel.DuelCommentsActivity target) {
    target.mRootView = null;
    target.mCommentListView = null;
    target.mCommentMessageInput = null;
    target.mCommentActions = null;
    target.mAddCommentContainer = null;
  }
}
