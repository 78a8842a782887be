/*
 * Base screen for detail pages. It reads an event id and a feed-activity id from the launching
 * intent and installs a shared layout into which subclasses place their content through
 * setDetailView. It provides a comment box with @mention autocompletion and comment posting and
 * deleting through queued requests. Their handlers set commentsChanged, and the visibility handler
 * sets shareChanged. On back, those flags decide whether a result intent carrying the ids, the
 * comments JSON and the share state is returned, and the static helpers read those extras back in
 * the receiving activity. mentionedUsers is filled by the mention listener and consumed and
 * cleared by postComment.
 */
package com.pridarix.up.move;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.GCMIntentService;
import com.pridarix.up.R;
import com.pridarix.up.api.CommentsRequest;
import com.pridarix.up.api.EventViewedRequest;
import com.pridarix.up.api.EventVisiblitySettingRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.api.SocialShareRequest;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.MentionTeammatesView;
import com.pridarix.up.ui.listviewitem.OnDeleteCommentListener;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Subclasses supply the content, the comment list, the share state and the comment target, and
 * react to posted comments and refresh requests through the abstract hooks.
 */
public abstract class AbstractDetailActivity extends UpActivity {

	private static final String TAG = "AbstractDetailActivity";
	
	//extras/params:
	public static final String EXTRA_EVENT_XID = "event_xid";
	public static final String EXTRA_EVENT_APP_VERB = "event_app_verb";

	public static final String EXTRA_PARAM_DATE = "extra_param_date";
	public static final String EXTRA_PARAM_DAYS_BACK = "extra_param_days_back";
	public static final String EXTRA_PARAM_SHARE_UNSHARE = "extra_param_share_unshare";
	public static final String EXTRA_BOOL_OPEN_COMMENT = "extra_bool_open_comment";
	/**
	 * The same key carries different payloads: onBackPressed writes a comments JSON read by
	 * getCommentsFromIntent, while getEventFromIntent expects event JSON or the literal "delete".
	 */
	protected static final String EXTRA_PARAM_RESULT = "extra_param_result";
	protected static final int RESULT_CODE_LEGACY = 15;
	/**
	 * onActivityResult acts on this request code only when the returned result code is 4, the code
	 * finishWithEventXid sets.
	 */
	protected static final int REQUEST_CODE_EVENT_RETURN = 12;
	
	public static String EXTRA_PARAM_FEED_ACTIVITY_XID = "extra_param_feed_activity_xid";
	
	private MentionTeammatesView mentionView;
	private EditText commentInput;
	
	protected String eventXid;
	/**
	 * When set, comments are posted to this feed item instead of to eventXid with
	 * getCommentTarget.
	 */
	protected String activityXid;
	
	/**
	 * When false, a comment can only be deleted by its own author; see deleteCommentListener.
	 */
	protected boolean isLoggedInUser = false;
	
	/**
	 * Set only by visibilityHandler after a successful privacy change; read in onBackPressed.
	 */
	protected boolean shareChanged;
	
	DetailViewCommentSectionView commentSectionView = null;
	/**
	 * Set by both the post and the delete handlers so the caller receives the updated comments on
	 * back.
	 */
	protected boolean commentsChanged = false;
	/**
	 * Chooses between the pledge privacy request and the event visibility request in
	 * showVisibilityDialog.
	 */
	protected boolean isPledge = false;
	public boolean contentVisible;
	/**
	 * Taken from the action bar height in setDetailView; the scroll fade thresholds are multiples
	 * of it.
	 */
	private int headerHeight;
	/**
	 * Maps a mentioned user's xid to the display name that was inserted; only the first name
	 * picked per xid is kept.
	 */
	private Hashtable mentionedUsers;
	
	/**
	 * One drawable is mutated and reused across all scroll events; it starts fully transparent,
	 * colour 0.
	 */
	private ColorDrawable actionBarBackground = new ColorDrawable(0);
	/**
	 * Looked up again on every scroll event, so a subclass may change it with setActionBarColorRes
	 * at any time.
	 */
	private int actionBarColorRes;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		JBLog.debug(TAG, "onCreate()");

		// Android only accepts window features before content is added, so this request has to
		// come before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        actionBarColorRes = R.color.bm;
        
        eventXid = getIntent().getStringExtra(EXTRA_EVENT_XID);
        activityXid = getIntent().getStringExtra(EXTRA_PARAM_FEED_ACTIVITY_XID);
        
        // Must precede every findViewById below, which all search this layout.
        setContentView(R.layout.activity_detail_base);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
	        // The bar starts transparent and the scroll observer fades the colour in later.
	        bar.setBackgroundDrawable(new ColorDrawable(0));
	        bar.setTitle("");
        }
        
        mentionedUsers = new Hashtable();
        
        commentInput = (EditText) findViewById(R.id.fJ);
        mentionView = (MentionTeammatesView) findViewById(R.id.As);
    	// The listener replaces the partial "@query" word just before the cursor with the chosen
    	// name and remembers the xid for postComment.
    	mentionView.setMentionListener(new MentionTeammatesView.MentionListener() {

			@Override
			public void onMention(String name, String queryText, String xid) {
				
				// create the new text
				
				int cursor = commentInput.getSelectionStart();
				String existingText = commentInput.getText().toString();
				// Example: text "hi @jo rest" with the cursor after "jo" splits into before "hi
				// @jo" and after " rest".
				String textAfterCursor = existingText.substring(cursor, existingText.length());
				String textBeforeCursor = existingText.substring(0, cursor);
				
				// The words before the cursor are split on whitespace and rejoined with one space
				// each, so runs of spaces collapse and a trailing space always follows the
				// inserted name. "hi @jo" becomes "hi @John " before the remaining text.
				String[] parts = textBeforeCursor.toString().split("\\s+");
				String lastPart = parts[parts.length-1];
				
				String tmpText = lastPart.replace("@" + queryText, "@" + name);
				parts[parts.length-1] = tmpText;
						
				StringBuilder newBeforeText = new StringBuilder();
				for (int i = 0; i < parts.length; i++ ) {
					newBeforeText.append(parts[i]);
					newBeforeText.append(" ");
				}
				
				String newText = newBeforeText.append(textAfterCursor).toString();
				
				commentInput.setText(newText);
				mentionView.setVisibility(View.GONE);
				
				// The cursor is put at the end of the whole text, not just after the inserted
				// name.
				commentInput.setSelection(newText.length());
				
				// keep track of what the mentioned users were, so we can send that up with the comment
				if (!mentionedUsers.containsKey(xid))
					mentionedUsers.put(xid, name);
				
			}
    		
    	});
        
        // Without either id there is nothing to comment on, so the comment area is hidden and no
        // input listeners are attached.
        if (eventXid == null && activityXid == null)
        	findViewById(R.id.ng).setVisibility(View.GONE);
        else {
	        
	        commentInput.setOnEditorActionListener(editorActionListener);
	        
	        commentInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// The cursor position is read from the widget, and only the text before it
					// decides whether a mention is being typed.
					int cursor = commentInput.getSelectionStart();
					
					if (s.length() > 0) {
						

						CharSequence substr = s.subSequence(0, cursor);
						
						// A space right before the cursor ends any mention word, so the suggestion
						// list is closed.
						if (substr.toString().endsWith(" ")) {
							mentionView.setVisibility(View.GONE);
						} else {
							
							String[] parts = substr.toString().split("\\s+");
			
							// Example: "hey @ma" gives the last word "@ma". It is longer than 1,
							// so the text after the first '@', "ma", is searched. A bare "@" shows
							// the empty state instead.
							if (parts != null && parts.length > 0 && parts[parts.length-1].contains("@")) {
								
								// mentioned partial name
								String searchStr = parts[parts.length-1];
								
								if (mentionView.getVisibility() != View.VISIBLE) {
									mentionView.setVisibility(View.VISIBLE);
								}
								
								if (searchStr.length() > 1) {
									String query = searchStr.substring(searchStr.indexOf("@") + 1);
									mentionView.showSearchResults(query);
								} 
								
								if (searchStr.endsWith("@")) {
									mentionView.showEmptyState();
								}
								
								
								
							} else {
								
								mentionView.setVisibility(View.GONE);
							}
							
						}
						
					} else {
						
						mentionView.setVisibility(View.GONE);
					}
					
					
				}

				@Override
				public void afterTextChanged(Editable s) {}
	        	
	        });
        }
        
        // The input starts hidden and disabled; onResume or a subclass shows it.
        setCommentInputVisible(false);

        // report GCM push
        if (getIntent().getBooleanExtra(GCMIntentService.EXTRA_FROM_GCM, false)) {
        	
            // The push-opened event is saved locally first and then posted with the stored events.
            SystemEvent se = SystemEvent.getPushNotificationsEvent("android.pushnotification.todetailpage");
            se.save();
            
            SystemEventRequest.postEvents(this, 0);
        }

    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    	
		// The flag is checked on every resume, so the input reopens each time while the same
		// intent is kept.
		if (getIntent().getBooleanExtra(EXTRA_BOOL_OPEN_COMMENT, false)) {
			setCommentInputVisible(true);
			commentInput.requestFocus();
			// The keyboard request is queued on the view and runs 100 ms later on the UI thread,
			// after onResume has returned.
			commentInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(commentInput, 0);
				}
			}, 100);
		}
		
	}

	@Override
	public void onContentChanged() {
        // Each time the content changes, the default typeface is applied to the whole view tree
        // from the root.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	protected void onDataLoaded() {
		
	}
	
	protected void markViewed() {
		// A null or empty event id sends no viewed request.
		if ((eventXid != null) && (eventXid.length() > 0)) {
			new EventViewedRequest(this, eventXid).enqueue();
		}
	}

	/**
	 * The container is emptied first, so each call fully replaces the previous detail view.
	 */
	protected void setDetailView(View contentView) {

		ViewGroup contents = (ViewGroup) findViewById(R.id.acG);
		contents.removeAllViews();
		contents.addView(contentView);

        headerHeight = getActionBarHeight();

        // May be null when the current layout has no comment section; the delete listener is
        // attached only when it exists.
        commentSectionView = (DetailViewCommentSectionView) findViewById(R.id.hv);
        if (commentSectionView != null) {
        	commentSectionView.setOnDeleteCommentListener(deleteCommentListener);
        }
		
        setupObserver(contentView);

    }

	private void setupObserver(final View contentView) {
		
        // Fade in the action bar background as the content scrolls
        final View scrollView = contentView.findViewById(R.id.IB);
        // The fade only works when the subclass content has a ScrollView with this id; otherwise
        // the bar stays transparent.
        if (scrollView != null && scrollView instanceof ScrollView) {
        	ViewTreeObserver vto = ((ScrollView) scrollView).getViewTreeObserver();
        	vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						// Example: with headerHeight 56, end is 168. A scrollY of 56 or less gives
						// alpha 0, a scrollY of 100 gives 100*220/168 = 130, and 168 or more caps
						// it at 220.
						int end = headerHeight * 3;
						float scrollY = ((ScrollView)scrollView).getScrollY();
						if (scrollY >= end) {
							actionBarBackground.setColor( getResources().getColor( actionBarColorRes ) );
							// The drawable is reassigned only when the alpha actually changes, so
							// repeated scrolls past the end do no extra work.
							if (actionBarBackground.getAlpha() < 220) {
								actionBarBackground.setAlpha(220);
								actionBar.setBackgroundDrawable(actionBarBackground);
							}
						} else if (scrollY > headerHeight) {
							actionBarBackground.setColor( getResources().getColor( actionBarColorRes ) );
							actionBarBackground.setAlpha((int) (scrollY * 220 / end));
							actionBar.setBackgroundDrawable(actionBarBackground);
						} else {
							// Likewise reset only once when scrolling back into the header area.
							if (actionBarBackground.getAlpha() > 0) {
								actionBarBackground.setAlpha(0);
								actionBar.setBackgroundDrawable(actionBarBackground);
							}
						}
					}
				}
			});
        }
		
	}

	protected void hideFooter() {
		ViewGroup contents = (ViewGroup) findViewById(R.id.acG);
		View root = contents.getRootView();
		View footer = root.findViewById(R.id.hE);
		root.findViewById(R.id.hE).setVisibility(View.GONE);
	}

	/**
	 * The input is disabled as well as hidden, so it cannot take focus or keystrokes while gone.
	 */
	protected void setCommentInputVisible(boolean visible) {

		commentInput.setEnabled(visible);
		if (visible)
			commentInput.setVisibility(View.VISIBLE);
		else
			commentInput.setVisibility(View.GONE);

	}

    protected void setBackgroundRes(int resource) {
		ViewGroup contents = (ViewGroup) findViewById(R.id.acG);
		contents.setBackgroundResource(resource);
    }

    /**
     * Returns false without a dialog when the user may not delete the comment. Otherwise it
     * returns true after showing a confirmation dialog, and the delete request is sent only on the
     * positive button.
     */
    protected OnDeleteCommentListener deleteCommentListener = new OnDeleteCommentListener() {

		@Override
		public boolean onDeleteComment(final Comment comment) {
			
			boolean canDelete = true;
			
			JBLog.debug(TAG, "OnDeletecomment clicked " + (isLoggedInUser ? "Logged in user" : "Teammate"));
			
			// A null comment is refused here only on a teammate's item.
			if (!isLoggedInUser) {
				// on a teammate's item only the author may delete a comment
				if (comment == null || !comment.user.xid.equals(User.getCurrent().xid)) {
					return false;
				}
			}
			
			final AlertDialog.Builder dialog = new MaterialAlertDialogBuilder(AbstractDetailActivity.this);
			dialog.setMessage(R.string.ck);
	        
			dialog.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	CommentsRequest.DeleteComment deleteComment = new CommentsRequest.DeleteComment(AbstractDetailActivity.this, comment.xid, deleteCommentHandler);
					deleteComment.enqueue();
	            }
	        });
			
			dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {			
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            }
	        });
	        dialog.show();
			
	        return canDelete;
		}
    
    };
    
    /**
     * The request returns the removed comment's uri, which also identifies the row to drop from
     * the comment section.
     */
    private TaskHandler<String> deleteCommentHandler = new TaskHandler<String>(this) {

        @Override
        public void handleResult(String uri, ArmstrongTask<String> task) {
        	
        	JBLog.debug(TAG, "Comment deleted");
            
        	if (uri != null) {
        		
        		// clear comment
        		commentsChanged = true;        	
        		commentSectionView.removeComment(uri);
        	}
        }
	           		
    };

    protected void setBackgroundColor(int color) {
		ViewGroup contents = (ViewGroup) findViewById(R.id.acG);
		contents.setBackgroundColor(color);
    }
    
    protected void setActionBarColorRes(int color) {
    	actionBarColorRes = color;
    }
    
	protected abstract void onCommentsLoaded(UpArrayList<Comment> comments);

	@Override
    protected void onDestroy() {
        super.onDestroy();
		JBLog.debug(TAG, "onDestroy()");
        // Fields are cleared and the view tree under this id is recycled after super.onDestroy.
        ViewGroup contentView = (ViewGroup) findViewById(R.id.Iy);
        commentSectionView = null;
        eventXid = null;
        WidgetUtil.recycleView(contentView);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed so the result intent below is still built.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	protected void clearEditTextDrawables() {
		commentInput.setCompoundDrawables(null, null, null, null);
	}

	protected abstract void refreshContent();

    /**
     * One intent collects both kinds of change. If both flags are set, the second setResult
     * returns the same intent with comments and share state together. If neither is set, no result
     * is set. setResult has to run before super.onBackPressed finishes the activity.
     */
    @Override
	public void onBackPressed() {
		JBLog.debug(TAG, "onBackPressed()");

		Intent details = new Intent();
                
        if (commentsChanged) {
			
            String commentsJson = Builder.generateJson(getComments());
            details.putExtra(EXTRA_EVENT_XID, eventXid);
            details.putExtra(EXTRA_PARAM_FEED_ACTIVITY_XID, activityXid);
            details.putExtra(EXTRA_PARAM_RESULT, commentsJson);
            setResult(6, details);
        }
        
        if (shareChanged) {
            // return a code to the top level activity that an item was shared.
            details.putExtra(EXTRA_EVENT_XID, eventXid);
            // The share state travels as the string "true" or "false", not as a boolean extra.
            details.putExtra(EXTRA_PARAM_SHARE_UNSHARE, Boolean.toString(isShared()));
            setResult(6, details);
        }
        
        super.onBackPressed();
    }

    protected abstract UpArrayList<Comment> getComments();
    protected abstract boolean isShared();
    protected abstract String getCommentTarget();
	protected abstract void onCommentPosted(Comment comment);
	
    protected void onEventUpdated(String eventXid) {
		
	}

    /**
     * Only result code 4 with REQUEST_CODE_EVENT_RETURN is handled; the event id is read from the
     * returned intent.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == 4) {
            switch (requestCode) {
	            case REQUEST_CODE_EVENT_RETURN:
	            	onEventUpdated(getEventXid(data));
	            	break;
            }
			
		} 
	}
    
    /**
     * On the Done key the text is posted, the field cleared and the keyboard hidden. Returning
     * false leaves the action to the default handling as well.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	
        	boolean result = false;
        	
        	if (actionId == EditorInfo.IME_ACTION_DONE) {
        		
        		postComment(v.getText().toString());
        	    v.getEditableText().clear();

               InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
        	
        	return result;
        }
    };

	protected void postComment(String text) {
    	
    	ArrayList<String> mentions = new ArrayList<String>();
    	
    	// Null or empty text sends nothing and keeps the remembered mentions.
    	if ((text != null) && text.length() > 0) {
	    	CommentsRequest.PostComment comment = new CommentsRequest.PostComment(AbstractDetailActivity.this, postCommentHandler);
	    	
	    	// A remembered xid is sent only if "@name" still appears in the text. For example,
	    	// with {x1: "Ann", x2: "Bob"} and text "thanks @Ann", mentions is [x1].
	    	Enumeration keys = mentionedUsers.keys();
        	while (keys.hasMoreElements()) {
        		String key = (String) keys.nextElement();
        		if (text.contains("@" + (String)mentionedUsers.get(key))) {
        			mentions.add(key);
        		}
        			
        	}
	    	
	    	if (activityXid == null) {
	    		comment.setCommentOnTarget(text, eventXid, getCommentTarget(), mentions);
	    	} else {
	    		comment.setFeedItemComment(text, activityXid, mentions);
	    	}
	    	
	    	comment.enqueue();
	    	// Cleared as soon as the request is queued, before its outcome is known.
	    	mentionedUsers.clear();
    	}
    	
    }

    private TaskHandler<Comment> postCommentHandler = new TaskHandler<Comment>(this) {

        @Override
        public void handleResult(Comment comment, ArmstrongTask<Comment> task) {
        	
        	// A null comment leaves the screen unchanged.
        	if (comment != null) {
        		commentsChanged = true;
        		onCommentPosted(comment);
        	}
        }
    	
    };
    
    public static Event getEventFromIntent(Intent data) {
		Event event = null;
		if (data != null) {
			String result = data.getStringExtra(EXTRA_PARAM_RESULT);

			// A missing extra or the "delete" marker yields null; anything else is parsed as event
			// JSON.
			if (result != null && !result.equals("delete")) {
				event = Event.getBuilder().createFromJson(result);
			}
		}
		
		return event;
	}
    
    public static Comment.Comments getCommentsFromIntent(Intent data) {
    	
    	if (data == null)
    		return null;
    	
		
		String result = data.getStringExtra(EXTRA_PARAM_RESULT);

		// Parse failures are printed and end in the shared null return, the same as a missing
		// extra.
		if (result != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				Comment.Comments comments = mapper.readValue(result, Comment.Comments.class);
				return comments;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
    
    public static String getEventXid(Intent data) {
    	
    	return (data == null ? null : data.getStringExtra(EXTRA_EVENT_XID));
    }
    
    public static String getActivityXid(Intent data) {
    	
    	return (data == null ? null : data.getStringExtra(EXTRA_PARAM_FEED_ACTIVITY_XID));
    }

    /**
     * The float is rounded to a whole number first. For example, 1234.6 becomes 1235, shown as
     * "1,235" in an English locale.
     */
    protected Spanned formatHtmlValue(float b, int stringRes) {

    	// Format number
    	long value = (long) Utils.round(b);
    	
    	return formatHtmlResource(value, stringRes);
	}

	/**
	 * NumberFormat uses the default locale, so grouping separators follow the device settings.
	 */
	protected Spanned formatHtmlResource(long value, int stringRes) {
		Spanned text;
		
    	// Format number
    	String formattedValue = NumberFormat.getInstance().format(value);

    	// Build string
    	String string = getString(R.string.ci, formattedValue, getString(stringRes));
    	
    	// Format as styled spanned
    	text = Html.fromHtml(string);
		return text;
	}
	
	protected String formatDateText(long date, String dateFormat) {
		return Utils.formatRelativeDay(date, dateFormat, this);
	}

	protected Spanned formatDuration(long timeLong) {
    	
    	Spanned text;
    	
    	// Calculate hour/minutes
    	int hours = (int) (timeLong / 3600);
    	// timeLong is treated as seconds. For example, 3725 gives 1 hour and (3725-3600)/60 = 2
    	// minutes. With integer division, 45 gives 0 hours and 0 minutes, and negative input also
    	// ends with 0 minutes.
    	int mins = Math.max(0, (int) ((timeLong - (hours*3600)) / 60));

    	// Format up to hours
    	if (hours > 0) {
        	String string = getString(R.string.cf, hours, mins);
        	text = Html.fromHtml(string);
    	}
    	
    	// Format minutes
    	else {
        	String string = getString(R.string.ch, mins);
        	text = Html.fromHtml(string);
    	}
    	
    	return text;
	}
	
	/**
	 * The count is shown as plain digits, without locale grouping.
	 */
	protected Spanned formatCount(int value, String units) {
		Spanned text;
		String valueText = String.valueOf(value);
		text = formatHtmlPair(valueText, units);
		return text;
	}
	
	protected Spanned formatHtmlPair(String value1, String value2) {
		Spanned text;
    	// Build string
    	String string = getString(R.string.cj, value1, value2);
    	// Format as styled spanned
    	text = Html.fromHtml(string);
		return text;
	}

    /**
     * priv is the current state. The dialog text follows it, and confirming requests the opposite
     * value, !priv.
     */
    protected void showVisibilityDialog(final boolean priv, final String eventXid) {

		final AlertDialog.Builder dialog = new AlertDialog.Builder(AbstractDetailActivity.this);
		if (priv) {
			dialog.setTitle(R.string.cd);
			dialog.setMessage(R.string.cb);
		} else {
			dialog.setTitle(R.string.ce);
			dialog.setMessage(R.string.cc);
		}
        
		dialog.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

				if (isPledge) {
                	new PledgeRequest.PledgePrivacyRequest(AbstractDetailActivity.this, !priv, eventXid, visibilityHandler).enqueue();
                } else {
                	new EventVisiblitySettingRequest(AbstractDetailActivity.this, !priv, eventXid, visibilityHandler).enqueue();
                } 
            }
        });
		
		dialog.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {			
            public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
        dialog.show();
	}
	
    /**
     * Any non-null result marks the share state changed, reloads the content and rebuilds the
     * options menu.
     */
    TaskHandler<Boolean> visibilityHandler = new TaskHandler<Boolean>(this) {
        @Override
        public void handleResult(Boolean result, ArmstrongTask<Boolean> task) {
        	if (result != null) {
        		JBLog.debug(TAG, "result = " + result);
        		shareChanged = true;
        		refreshContent();
        		invalidateOptionsMenu();
        	}
        }
    	
    };

	/**
	 * The flag is stored even when the layout has no content view to toggle.
	 */
	public void setContentVisible(boolean visible) {
		contentVisible = visible;
        
        View contentLayout = findViewById(R.id.mO);
        if (contentLayout != null) {
        	contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Result code 4 is the code onActivityResult checks for, together with the event id.
	 */
	protected void finishWithEventXid () {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_EVENT_XID, eventXid);
		setResult(4, intent);
		finish();
	}
	
	protected void shareEvent(String eventXid, String appDisplayName, String image, boolean isImage) {
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
	
		// With isImage the image argument is a file path sent as a JPEG stream; otherwise the same
		// string is sent as plain text.
		if (isImage) {
			
			Uri imageUri = Uri.fromFile(new File(image));
			sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			sendIntent.setType("image/jpeg");
			
			// let the receiving app read the image file
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
		} else {

	    	sendIntent.putExtra(Intent.EXTRA_TEXT, image);
 	        sendIntent.setType("text/plain");
		}
        
		// startActivity returns at once, so the share is marked and reported before the user picks
		// a target or completes the share.
		Intent share = Intent.createChooser(sendIntent, getString(R.string.Iz));
        startActivity(share);
        
        // mark the event as shared
        SocialShareRequest.MarkEventShared markShared = new SocialShareRequest.MarkEventShared(this, eventXid, appDisplayName, null);
        markShared.enqueue();
        
        // report share to SE
        SystemEvent.userEventSharedClicked(appDisplayName,eventXid);
    	
	}
    
}
