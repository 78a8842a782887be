/*
 * Callback that receives a Comment to delete and returns a boolean result.
 */
package com.pridarix.up.ui.listviewitem;

import com.pridarix.up.datamodel.Comment;

public interface OnDeleteCommentListener {
    boolean onDeleteComment(Comment comment);
}
