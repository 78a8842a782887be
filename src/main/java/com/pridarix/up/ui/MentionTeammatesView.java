/*
 * Shows a horizontal strip of teammates matching a search query, or an empty-state message when
 * none match. showSearchResults asks Teammate for matches and rebuilds one inflated row per match
 * with name and photo. Each row's click goes to the MentionListener stored by setMentionListener,
 * and showEmptyState switches the visible views back.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Teammate;
import com.pridarix.up.utils.WidgetUtil;

public class MentionTeammatesView extends LinearLayout {
	
	private TextView emptyText;
	private HorizontalScrollView scrollView;
	private LinearLayout resultContainer;

	/**
	 * Results of the latest search, replaced on each showSearchResults call.
	 */
	Teammate[] teammates;
	private MentionListener mentionListener;
	
	public interface MentionListener {
		/**
		 * Receives the teammate's first name, the search query that produced the row (passed as
		 * displayName), and the teammate's xid.
		 */
		void onMention(String first, String displayName, String xid);
	}

	public MentionTeammatesView(Context context) {
		super(context);
		this.initViews();
	}

	public MentionTeammatesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initViews();
	}

	public MentionTeammatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	private void initViews() {
		// Inflates the layout into this view; the findViewById calls below depend on it running
		// first.
		WidgetUtil.inflateWithFont(getContext(), R.layout.ef, this);
		
		emptyText = (TextView) findViewById(R.id.YU);
		scrollView = (HorizontalScrollView) findViewById(R.id.QU);
		scrollView.setHorizontalScrollBarEnabled(false);
		resultContainer = (LinearLayout) findViewById(R.id.QT);
	}
	
	public void setMentionListener(MentionListener listener) {
		this.mentionListener = listener;
	}

	public void showSearchResults(final String query) {
		// Fetch matching teammates
		teammates = Teammate.searchTeammates(query);
		
		// Show results
		if (teammates != null && teammates.length > 0) {
			scrollView.setVisibility(VISIBLE);
			emptyText.setVisibility(GONE);
			// Clears rows from the previous query so results do not stack up.
			resultContainer.removeAllViews();
			
			for (int i = 0; i < teammates.length; i++) {
				final Teammate teammate = teammates[i];
				
				// inflate view
				View v = WidgetUtil.inflateWithFont(getContext(), R.layout.ee, null);
				
				// add teammate name
				TextView name = (TextView) v.findViewById(R.id.ZQ);
				name.setText(teammate.first);

				// set teammate image
				ImageView image = (ImageView) v.findViewById(R.id.QK);
				// Placeholder drawable given to ImageRequest for the photo, chosen by isFemale.
				int placeHolderRes = teammate.isFemale() ? R.drawable.EO : R.drawable.EQ;
				ImageRequest.setImage(teammate.image, image, placeHolderRes);

				// on teammate clicked
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener field is read at tap time, so a listener set after the rows
						// were built still gets calls. While it is null, taps do nothing.
						if (mentionListener != null) {
							mentionListener.onMention(teammate.first, query, teammate.xid);
						}
					}
				});
				
				// add view to container
				resultContainer.addView(v);
			}
		} else {
			showEmptyState();
		}
		
		// redraw all
		postInvalidate();
	}

	public void showEmptyState() {
		// show default no results message
		emptyText.setVisibility(VISIBLE);
		scrollView.setVisibility(GONE);
		resultContainer.removeAllViews();
	}
}
