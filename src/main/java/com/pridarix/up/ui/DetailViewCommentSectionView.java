/*
 * Renders an event's comments as a vertical stack of inflated rows, one per comment, each showing
 * the author name, text, relative time and avatar. setComments rebuilds every row from an
 * UpArrayList and keeps that list in a field. removeComment edits that stored list and rebuilds,
 * while showOnlyComment appends a row without touching the list. The last row gets a different
 * background and hides its fK view, and this styling is reapplied whenever rows are added. Long
 * presses go to an optional delete listener, and avatar taps open the author's profile.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.ui.listviewitem.OnDeleteCommentListener;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

public class DetailViewCommentSectionView extends LinearLayout {
	protected static final String TAG = "DetailViewCommentSectionView";
	private UpArrayList<Comment> comments;
	private OnDeleteCommentListener deleteListener;

	private FeedListeners.AuthorListener authorListener = new FeedListeners.AuthorListener() {
		@Override
		public void onAuthorClicked(User author) {
			if (author != null)
				ProfileFragmentActivity.startProfile(getContext(), author.xid,
						author.name);

		}
	};

	public DetailViewCommentSectionView(Context context) {
		super(context);
		initView();
	}

	public DetailViewCommentSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DetailViewCommentSectionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {

		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The layout editor has no data, so a fixed 50-pixel height keeps the preview visible.
		if (this.isInEditMode()) {

			setMeasuredDimension(getMeasuredWidth(), 50);

		}

	}

	public void setOnDeleteCommentListener(OnDeleteCommentListener listener) {
		this.deleteListener = listener;
	}

	public void setComments(UpArrayList<Comment> comments) {

		this.comments = comments;
		// comments itself must be non-null; only a null or empty items list hides the section.
		if (comments.items != null && comments.items.size() > 0) {
			this.setVisibility(View.VISIBLE);
			this.removeAllViews();

			// createCommentView already adds each row to this layout, so the loop only styles it:
			// every row but the last gets fG, and the last gets fF with its fK view hidden. For
			// three comments, rows 0 and 1 get fG and row 2 gets fF.
			for (int i = 0; i < comments.items.size(); i++) {
				if (i < comments.items.size() - 1) {
					View v = createCommentView(comments.items.get(i));
					v.setBackgroundResource(R.drawable.fG);
				} else {
					View v = createCommentView(comments.items.get(i));
					v.setBackgroundResource(R.drawable.fF);
					v.findViewById(R.id.fK).setVisibility(View.GONE);
				}
			}
		} else {
			this.setVisibility(View.GONE);

		}

	}

	public void showOnlyComment(Comment comment) {

		int childCount = this.getChildCount();

		// Turns every existing row, including the previous last one, into a non-last row before
		// the new comment is appended as the last.
		for (int i = 0; i < childCount; i++) {
			View v = this.getChildAt(i);
			v.findViewById(R.id.fK).setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.fG);
		}

		View v = createCommentView(comment);
		v.setBackgroundResource(R.drawable.fF);
		v.findViewById(R.id.fK).setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	public void removeComment(String commentXid) {
		if (comments != null && comments.items != null
				&& comments.items.size() > 0) {
			for (Comment c : comments.items) {
				if (c.xid.equals(commentXid)) {
					comments.items.remove(c);
					comments.size--;
					// Stopping right after the removal avoids continuing a for-each over a list
					// that was just modified; only the first comment with that xid is removed.
					break;
				}
			}
			// Rebuilds even when nothing matched; if the list is now empty, setComments hides the
			// section.
			setComments(comments);
		} else {
			return;// no comment...return
		}

	}

	private View createCommentView(final Comment comment) {
		View view = WidgetUtil
				.inflateWithFont(getContext(), R.layout.aV, null);

		String modName = comment.user.name;
		// Names over 20 characters are cut to 17 plus an ellipsis, keeping 20 in total: a
		// 25-character name shows its first 17 characters and "...".
		if (modName.length() > 20) {
			modName = modName.substring(0, 17) + "...";
		}
		((TextView) view.findViewById(R.id.jW)).setText(modName);
		((TextView) view.findViewById(R.id.jU)).setText(comment.comment);

		String timeText = ActivityUtil.getRelativeTimeString(getContext(),
				comment.time_created, null);
		((TextView) view.findViewById(R.id.fP)).setText(timeText);

		final int avatarSize = (int) (getResources()
				.getDimension(R.dimen.be));
		String image_url = comment.user.image_mod(avatarSize, avatarSize);
		ImageView avatar = (ImageView) view.findViewById(R.id.jX);
		avatar.setTag(comment);
		ImageRequest.setImage(image_url, avatar, R.drawable.EQ);

		view.setTag(comment);

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				JBLog.debug(TAG, "On Long press clicked");
				boolean longClickStatus = false;
				if (deleteListener != null) {
					Comment comment = (Comment) v.getTag();
					// The comment comes from the row's tag; without a listener, returning false
					// leaves the long press unconsumed.
					longClickStatus = deleteListener.onDeleteComment(comment);
				}
				return longClickStatus;
			}

		});

		avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (authorListener != null) {

					Comment comment = (Comment) v.getTag();
					authorListener.onAuthorClicked(comment.user);
				}
			}

		});

		addView(view);
		return view;
	}
}
