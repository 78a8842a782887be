/*
 * Binds the four CommentViewHolder fields to views found by id in a row, and clears them again.
 */
package com.pridarix.up.duel;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pridarix.up.R;

public class CommentAdapter$CommentViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CommentAdapter.CommentViewHolder target, Object source) {
    target.leftPic = (ImageView) finder.findRequiredView(source, R.id.uO, "field 'leftPic'");
    target.commentBody = (TextView) finder.findRequiredView(source, R.id.fi, "field 'commentBody'");
    target.commentDateTime = (TextView) finder.findRequiredView(source, R.id.fj, "field 'commentDateTime'");
    target.rightPic = (ImageView) finder.findRequiredView(source, R.id.CV, "field 'rightPic'");
  }

  /**
   * Drops the view references the holder keeps.
   */
  public static void reset(CommentAdapter.CommentViewHolder target) {
    target.leftPic = null;
    target.commentBody = null;
    target.commentDateTime = null;
    target.rightPic = null;
  }
}
