/*
 * Renders one insight card from a Score.InsightItem inside a LinearLayout and wires its like,
 * dislike, share, source and action controls. Construction inflates one of two layouts and calls
 * bindInsight, which picks colours and icons by category and switches between the sponsored and
 * regular control sets. For pledge insights, bindInsight hands off to bindPledge. Taps go out as
 * InsightRequest or PledgeRequest tasks whose handlers update the insight's flags or the pledge
 * and then save the shared Score. openInsightAction routes pridarix-up action URLs to in-app
 * screens and other URLs to ACTION_VIEW, and trackVisibility logs a display event when the card
 * becomes fully visible.
 */
package com.pridarix.up.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.InsightRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.eat.EatFragmentActivity;
import com.pridarix.up.eat.LightWeightFoodLoggingActivity;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.payment.PaymentFragmentActivity;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;
import com.pridarix.up.settings.SubSettingsFragmentActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.InsightActionUtil;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hosting Context must be an UpActivity, because initView casts it. likeButton, dislikeButton
 * and shareButton point at whichever control set the last bindInsight chose.
 */
public class InsightItemView extends LinearLayout {

	private static final String TAG = "main.InsightItem";
	private static final String VIDEO_URL_PREFIX = "pridarix-up://navigate/video/";
	/**
	 * The path constants below are matched with String.contains, not equality, so a longer path
	 * such as AUTO_REMINDERS_PATH also matches REMINDERS_PATH. The order of the checks in
	 * openInsightAction decides which one wins.
	 */
	private static final String REMINDERS_PATH = "/reminders";
	private static final String AUTO_REMINDERS_PATH = "/reminders/auto";
	private static final String SMART_ALARM_PATH = "/smart-alarm";
	private static final String MOOD_PATH = "/mood";
	private static final String MOVE_GOAL_PATH = "/move-goal";
	private static final String AUTO_MOVE_GOAL_PATH = "/move-goal/auto";
	private static final String APPS_PATH = "/apps";
	private static final String DAILY_MOVE_PATH = "/daily-dashboard/move";
	private static final String LINK_PAYMENT_PATH = "/navigate/link-payment";
	private static final String MEAL_PATH = "/meal";
	private static final String TEAM_URL = "pridarix-up://navigate/team";
	private static final String ADD_TEAMMATES_URL = "pridarix-up://navigate/add-teammates";
	private static final String DUEL_INVITE_URL = "pridarix-up://navigate/duel-invite";
	/**
	 * Preference key holding the next index into the like-feedback title and description arrays.
	 * onLikeClicked reads it, shows that entry and stores the following index, wrapping to 0.
	 */
	private static final String FEEDBACK_POS_INDEX_KEY = "insight_feedback_pos_index";
	private static final String LIGHTWEIGHT_FOOD_PATH = "/lightweight-food";
	/**
	 * Card position passed to every SystemEvent logged here and to the action listener.
	 * setPosition updates it when the card is reused.
	 */
	private int position;

	/**
	 * Callback for the host. onItemChanged receives the card position after a pledge decline was
	 * enqueued while connected.
	 */
	public interface InsightActionListener {
		void onItemChanged(int i);
	}

	private View feedbackDialogView;
	/**
	 * Colour resource applied to the headline, action text and pledge progress views. bindInsight
	 * overwrites it for every category except a null or empty one, where the prior value (dC at
	 * first) stays.
	 */
	private int tintColor = R.color.dC;
	ImageView likeButton = null;
	ImageView dislikeButton = null;
	ImageView shareButton = null;
	Score score;
	private Score.InsightItem insight;
	private int daysBack;
	private InsightActionListener actionListener;
	/**
	 * Feedback dialog built once in initView and reused on every like; its content is
	 * feedbackDialogView.
	 */
	Dialog dialog;
	UpActivity activity;
	
	/**
	 * Whether the card was fully inside the reference view on the last trackVisibility call, so
	 * that a display event fires only on the change from not shown to fully shown.
	 */
	private boolean wasVisible = false;


	private Context context;

	public InsightItemView(Context context) {
		super(context);
		this.context = context;
		initView(false);
	}

	public InsightItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(false);
	}

	/**
	 * Only this constructor supplies an insight, so only it binds content during initView. The
	 * other two bind nothing until setInsight is called.
	 */
	public InsightItemView(Context context, Score.InsightItem insight,
			int daysBack, Score score, int position, boolean newVersion) {
		super(context);
		this.context = context;
		this.insight = insight;
		this.daysBack = daysBack;
		this.score = score;
		this.position = position;

		initView(newVersion);
	}

	public void setActionListener(InsightActionListener listener) {
		this.actionListener = listener;
	}

	private void initView(boolean newVersion) {
		JBLog.debug(TAG, "init()");

		// newVersion selects layout dF, otherwise dG. Both are inflated into this view, so the
		// later findViewById calls must find the same ids in either layout.
		View sView;
		if (!newVersion) {
			sView = WidgetUtil.inflateWithFont(getContext(),
					R.layout.dG, this);
		} else {
			sView = WidgetUtil.inflateWithFont(getContext(),
					R.layout.dF, this);
		}

		// With no insight yet, bindInsight returns at once. It reads the views inflated just
		// above, so it must follow the inflation.
		bindInsight(false);
		dialog = new Dialog(getContext(), R.style.cf);
		dialog.setCancelable(true);

		feedbackDialogView = WidgetUtil.inflateWithFont(getContext(), R.layout.dE, null);

		feedbackDialogView.findViewById(R.id.pE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(feedbackDialogView);

		// activity is assigned after the first bind, but the handlers set there read it only when
		// tapped. The cast throws ClassCastException if the view's Context is not an UpActivity.
		activity = (UpActivity) getContext();
		WidgetUtil.applyCustomFont(sView.findViewById(R.id.qN));

	}

	/**
	 * True when at least one activity answers the intent under MATCH_DEFAULT_ONLY. Used to hide
	 * the qJ row and to decide whether the action text shows.
	 */
	private boolean canResolveIntent(Intent intent) {
		List<ResolveInfo> resolveInfo = context
				.getPackageManager()
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	/**
	 * A null insight is ignored and the previous one stays bound. hideShare hides the share button
	 * instead of wiring it.
	 */
	public void setInsight(Score.InsightItem insight, boolean hideShare) {
		if (insight != null) {
			this.insight = insight;
			bindInsight(hideShare);
		}
	}

	/**
	 * Does nothing when insight is null. Categories are compared ignoring case, so "Workout" takes
	 * the same tint and icon as "move", and "meal" with a pledge of type "pledge_calorie" gets fn
	 * and op instead of dw and oo.
	 */
	private void bindInsight(boolean hideShare) {
		if (insight != null) {
			int linkImage = 0;
			boolean sponsored = false;
			if (insight.category == null || insight.category.isEmpty()) {
				linkImage = R.drawable.on;
			} else if (insight.category.equalsIgnoreCase("move")
					|| insight.category.equalsIgnoreCase("workout")) {
				tintColor = R.color.dA;
				linkImage = R.drawable.oz;
			} else if (insight.category.equalsIgnoreCase("sleep")) {
				tintColor = R.color.dB;
				linkImage = R.drawable.oB;
			} else if (insight.category.equalsIgnoreCase("eat")
					|| insight.category.equalsIgnoreCase("meal")) {
				// When a pledge is present, its type must be non-null, since equalsIgnoreCase is
				// called on it.
				if (insight.pledge != null
						&& insight.pledge.type
								.equalsIgnoreCase("pledge_calorie")) {
					tintColor = R.color.fn;
					linkImage = R.drawable.op;
				} else {
					tintColor = R.color.dw;
					linkImage = R.drawable.oo;
				}

			} else if (insight.category.equalsIgnoreCase("mood")) {
				tintColor = R.color.dz;
				linkImage = R.drawable.oy;

			} else if (insight.category.equalsIgnoreCase("heartrate")) {
				tintColor = R.color.dy;
				linkImage = R.drawable.oq;
			} else {
				tintColor = R.color.dC;
				linkImage = R.drawable.on;
			}

			String sponsorText = insight.sponsor_name;
			String sponsorImgUrl = insight.sponsor_icon_url;
			// A card counts as sponsored only when both the sponsor name and the sponsor icon URL
			// are non-empty. With only one of them, it takes the regular branch.
			if (sponsorText != null && !sponsorText.isEmpty()
					&& sponsorImgUrl != null && !sponsorImgUrl.isEmpty()) {
				sponsored = true;
				findViewById(R.id.qP).setBackgroundColor(
						getResources().getColor(R.color.W));
				findViewById(R.id.Nz).setVisibility(View.VISIBLE);
				TextView insightTitle = (TextView) findViewById(R.id.qT);
				if(insightTitle != null){
					insightTitle.setVisibility(View.INVISIBLE);
				}
				

				findViewById(R.id.Hv).setVisibility(View.GONE);

				TextView sponsorLabel = (TextView) findViewById(R.id.NA);
				sponsorLabel.setText(insight.sponsor_name);

				ImageView sponsorImg = (ImageView) findViewById(R.id.Ny);
				// The icon is requested square, with dimen dO as both width and height, through
				// Utils.getModdedImageUrl before ImageRequest loads it into Ny.
				int dimens = (int) this.getResources().getDimension(
						R.dimen.dO);
				String imgURI = Utils.getModdedImageUrl(
						insight.sponsor_icon_url, dimens, dimens);
				ImageRequest.setImage(imgURI, sponsorImg);

				likeButton = (ImageView) findViewById(R.id.Nv);
				dislikeButton = (ImageView) findViewById(R.id.Nu);
				shareButton = (ImageView) findViewById(R.id.Nt);

				// The source link view Bl is made visible only when some installed activity can
				// view source_url. Otherwise it keeps whatever visibility the layout or an earlier
				// bind left.
				if (insight.source_url != null
						&& insight.source_url.length() > 0
						&& canHandleUrl(insight.source_url)) {
					TextView sourceUrl = (TextView) findViewById(R.id.Bl);
					sourceUrl.setVisibility(View.VISIBLE);
					sourceUrl.setBackgroundDrawable(getResources().getDrawable(
							linkImage));
					sourceUrl.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Logs the tap before starting the viewer. A missing handler is caught
							// and only printed, so the tap then has no visible effect.
							SystemEvent
									.insightSourceTapped(insight, position).save();

							Uri webpage = Uri.parse(insight.source_url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(webpage);

							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});

				}
			} else {
				// A card reused after a sponsored insight gets back the layout's colour band,
				// title, buttons row and hidden sponsor rows.
				findViewById(R.id.qP).setBackgroundColor(Color.parseColor("#26A69A"));
				findViewById(R.id.Nz).setVisibility(View.GONE);
				findViewById(R.id.qT).setVisibility(View.VISIBLE);
				findViewById(R.id.Hv).setVisibility(View.VISIBLE);
				findViewById(R.id.Bl).setVisibility(View.GONE);
				// Regular cards take their like, dislike and share buttons from qY, qX and qW.
				// bindPledge later hides these same ids.
				likeButton = (ImageView) findViewById(R.id.qY);
				dislikeButton = (ImageView) findViewById(R.id.qX);
				shareButton = (ImageView) findViewById(R.id.qW);
			}

			// The source URL goes through the same video rewrite used by openInsightAction before
			// the check. The row qJ is hidden when no activity can view the resulting URI.
			if (insight.source_url != null && insight.source_url.length() > 0) {
				Uri uri;
				if(insight.source_url.startsWith("pridarix-up:") && insight.source_url.contains(VIDEO_URL_PREFIX)){
					String videoID = insight.source_url.substring(VIDEO_URL_PREFIX.length());
					uri = Uri.parse(NudgeUrl.getYoutubeUrl()+videoID);
				}else{
					uri = Uri.parse(insight.source_url);
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				if (!canResolveIntent(intent)) {
					findViewById(R.id.qJ).setVisibility(View.GONE);
				}
			}

			// The headline takes the category tint chosen above, so the tint must be set before
			// this point.
			TextView headline = (TextView) findViewById(R.id.qN);
			headline.setText(insight.head);
			headline.setTextColor(getResources().getColor(tintColor));

			TextView text = (TextView) findViewById(R.id.qM);
			String insightText = insight.text;

			// Only heartrate insights whose text contains "bpm" are rewritten. The first match of
			// digits followed by bpm is wrapped in strings ER and ES, e.g. "Rate was 58bpm today"
			// becomes "Rate was " + ER + "58bpm" + ES + " today". Text where no digits directly
			// precede "bpm" stays unchanged.
			if (insight.category != null && insight.text != null
					&& insight.category.equalsIgnoreCase("heartrate")
					&& insight.text.indexOf("bpm") != -1) {
				String pattern = "[0-9]+bpm";
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(insight.text);

				if (m.find()) {
					int start = m.start();
					int end = m.end();

					String startr = getResources().getString(R.string.ER);
					String endstr = getResources().getString(R.string.ES);
					String first = insight.text.substring(0, start);
					String last = insight.text.substring(end,
							insight.text.length());
					String bpmStr = insight.text.substring(start, end);
					insightText = first + startr + bpmStr + endstr + last;

				}
			}

			// Newlines become <br> because Html.fromHtml treats them as plain whitespace. Without
			// this, multi-line insight text would render on one line.
			if (insightText != null) {
				insightText = insightText.replace("\n", "<br>");
			}
			text.setText(Html.fromHtml(insightText), TextView.BufferType.SPANNABLE);

			TextView actionButton = (TextView) findViewById(R.id.qZ);
			actionButton.setTextColor(getResources().getColor(tintColor));

			likeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onLikeClicked((ImageView) v);
				}
			});

			if (hideShare) {
				shareButton.setVisibility(GONE);
			} else {
				shareButton.setVisibility(VISIBLE);
				shareButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SystemEvent.insightShared(insight, position).save();

						// Share link
						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND);
						share.putExtra(
								Intent.EXTRA_SUBJECT,
								getContext().getString(R.string.Fz,
										insight.head));
						share.putExtra(
								Intent.EXTRA_TEXT,
								getContext().getString(R.string.Fy,
										insight.head, insight.share_url));
						share.setType("text/plain");
						activity.startActivity(Intent.createChooser(
								share,
								getContext().getString(
										R.string.FA)));

					}
				});

			}

			// Icons are set from the stored flags on every bind, so a reused card never keeps the
			// previous insight's like or dislike state.
			if (insight.liked) {
				likeButton.setImageResource(R.drawable.nb);
			} else {
				likeButton.setImageResource(R.drawable.nc);
			}

			if (insight.disliked) {
				dislikeButton.setImageResource(R.drawable.mZ);
			} else {
				dislikeButton.setImageResource(R.drawable.na);
			}

			// onDislikeClicked sends the request first. The feedback fragment then opens only if
			// insight.disliked is still false at this point, that is when the tap is turning a
			// dislike on and the request's result has not yet been applied.
			dislikeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final ImageView iView = (ImageView) v;
					onDislikeClicked((ImageView) v);
					if (!insight.disliked) {

						FragmentTransaction ft = activity
								.getFragmentManager().beginTransaction();
						InsightFeedbackDialogFragment fragment = new InsightFeedbackDialogFragment();

						fragment.setCallBack(new InsightFeedbackDialogFragment.insightfeedBackCallBack() {
							@Override
							public void onFeedbackDone() {
								SystemEvent.insightFlagTapped(
										insight, position).save();
								insight.disliked = true;
								// The fragment's callback, not the request, marks the insight
								// disliked, swaps both icons and saves the shared score.
								iView.setImageResource(R.drawable.mZ);
								likeButton.setImageResource(R.drawable.nc);
								if (score != null) {
									score.save();
								}
							}

						});

						ArmstrongApplication.getInstance().stashValue(
								"feedback_insight", insight);

						fragment.show(ft, "InsightFeedback");

					}
				}
			});

			// The qJ row gets the tap handler when either URL is non-empty. The text in qZ prefers
			// action_url with action_url_text, falls back to source_url with source_url_text, and
			// is made invisible when neither URL exists.
			if (((insight.source_url != null && insight.source_url.length() > 0) || (insight.action_url != null && insight.action_url.length() > 0))) {

				JBLog.debug(TAG, "insight action url = " + insight.action_url);
				findViewById(R.id.qJ).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openInsightAction();
							}
						});
				TextView sourceText = (TextView) findViewById(R.id.qZ);
				if(insight.action_url != null && insight.action_url.length() >0 && insight.action_url_text != null && insight.action_url_text.length() >0){
					
					Uri uri = Uri.parse(insight.action_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);

					// The action text shows if the URL names a path that openInsightAction handles
					// in-app, or if some activity resolves it. Otherwise qZ turns invisible, but
					// the row still answers taps.
					if (insight.action_url.contains(VIDEO_URL_PREFIX)	
							|| insight.action_url.contains(REMINDERS_PATH) 
							|| insight.action_url.contains(MOOD_PATH) 
							|| insight.action_url.contains(MOVE_GOAL_PATH) 
							|| insight.action_url.contains(DAILY_MOVE_PATH)
							|| insight.action_url.contains(AUTO_REMINDERS_PATH) 
							|| canResolveIntent(intent) 
							|| insight.action_url.contains(LINK_PAYMENT_PATH)	
							|| insight.action_url.contains(DUEL_INVITE_URL)	
							|| insight.action_url.contains(TEAM_URL) 
							|| insight.action_url.contains(ADD_TEAMMATES_URL)	
							|| insight.action_url.contains(SMART_ALARM_PATH) 
							|| insight.action_url.contains(APPS_PATH) 
							|| insight.action_url.contains(AUTO_MOVE_GOAL_PATH) 
							|| insight.action_url.contains(MEAL_PATH) 
							|| insight.action_url.contains(AUTO_REMINDERS_PATH)
							|| insight.action_url.contains(LIGHTWEIGHT_FOOD_PATH))
					{
						sourceText.setText(insight.action_url_text);
						sourceText.setVisibility(VISIBLE);
						sourceText.setTextColor(getResources().getColor(tintColor));
					}else{
						sourceText.setVisibility(View.INVISIBLE);
					}
				}else if(insight.source_url != null && insight.source_url.length()>0 && insight.source_url_text != null && insight.source_url_text.length() >0){
					sourceText.setText(insight.source_url_text);
					sourceText.setVisibility(VISIBLE);
					sourceText.setTextColor(getResources().getColor(tintColor));

				}
			} else {
				findViewById(R.id.qZ).setVisibility(View.INVISIBLE);
			}

			// Pledge insights prefer the stored pledge with the same xid over the copy in the
			// insight, so locally saved flags such as repeatTomorrowDeclined and
			// expiredButInForTomorrow survive a fresh insight. A pledge not yet stored is saved
			// first.
			if (insight.group_key != null
					&& insight.group_key.equals("insights.group.pledge")) {
				Pledge insightPledge = insight.pledge;
				if (insightPledge != null) {

					
					Pledge dbPledge = Pledge.getPledge(insightPledge.xid);
					if(dbPledge == null){
						JBLog.debug(TAG, "XYZ:fresh Pledge Entry xid = " + insightPledge.xid);
						insightPledge.save();
					}else{
						JBLog.debug(
								TAG,
								"XYZ:DB exists: updateForPledge : daysBack = %d, category = %s, status = %s, xid = %s, repeatTomorrowDeclined = %s",
								daysBack, dbPledge.category, dbPledge.status,
								dbPledge.xid, dbPledge.repeatTomorrowDeclined);
						
						insightPledge = dbPledge;
					}
					
					bindPledge(insightPledge);

				}
			} else if (insight.is_smart_coach || sponsored) {

				if (sponsored) {
					((TextView) findViewById(R.id.qS))
							.setText(R.string.Fk);
					((ImageView) findViewById(R.id.qU)).setImageResource(R.drawable.nA);
				}
				findViewById(R.id.qR).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.qR).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Sends the inverse of the like state captured at tap time. Icons and flags change only when
	 * the response carries a non-null result, so a failed request leaves the card as it was.
	 */
	private void onLikeClicked(final ImageView img) {
		final boolean currentState = insight.liked;
		new InsightRequest.InsightLikeUnLike(getContext(), !currentState, insight.xid,
				new TaskHandler(getContext()) {

					@Override
					public void handleResult(Object o, ArmstrongTask task) {
						onResult((Boolean) o, task);
					}

					public void onResult(Boolean result,
							ArmstrongTask<Boolean> task) {

						if (result != null) {

							if (currentState) {
								img.setImageResource(R.drawable.nc);
								insight.liked = false;
							} else {
								img.setImageResource(R.drawable.nb);
								dislikeButton.setImageResource(R.drawable.na);
								insight.liked = true;
								insight.disliked = false;
								SharedPreferences prefs = ArmstrongApplication.getInstance()
										.getPreferences();

								int index = prefs.getInt(FEEDBACK_POS_INDEX_KEY, 0);

								String[] title = getResources().getStringArray(
										R.array.c);
								String[] desc = getResources().getStringArray(
										R.array.b);

								TextView titleTxtView = (TextView) feedbackDialogView
										.findViewById(R.id.abG);
								titleTxtView.setText(title[index]);

								TextView descTxtView = (TextView) feedbackDialogView
										.findViewById(R.id.abF);
								descTxtView.setText(desc[index]);

								ImageView imgView = (ImageView) feedbackDialogView
										.findViewById(R.id.pF);
								imgView.setImageResource(R.drawable.mV);

								SharedPreferences.Editor edit = prefs.edit();
								if (index == (title.length - 1)) {
									index = 0;
								} else {
									index++;
								}

								edit.putInt(FEEDBACK_POS_INDEX_KEY, index);
								edit.commit();


								// qQ and eb inside the dialog are hidden every time it opens for a
								// like.
								feedbackDialogView.findViewById(R.id.qQ)
										.setVisibility(View.GONE);
								feedbackDialogView.findViewById(R.id.eb)
										.setVisibility(View.GONE);
								dialog.show();

								SystemEvent.insightLikeTapped(insight, position)
										.save();
							}

							// The shared Score is saved in both directions, so the flags persist
							// with the rest of the day's insights.
							if (score != null) {
								score.save();
							}
						} else {
							// A null result means the request failed. The no-network dialog
							// appears only if the request itself did not succeed.
							if (!((ArmstrongRequest) task).isSuccessful()) {
								NoNetworkDialog.showIfNeeded(getContext(), true);
							}
						}
					}
				}).enqueue();
	}

	/**
	 * Mirrors onLikeClicked for dislikes: the inverse of the captured state is sent, and a
	 * non-null result flips the flags. Setting a dislike also clears the like and its icon, and no
	 * dialog opens here.
	 */
	private void onDislikeClicked(final ImageView img) {
		final boolean currentState = insight.disliked;
		new InsightRequest.InsightDislikeUnDislike(getContext(), !currentState, insight.xid,
				new TaskHandler(getContext()) {
					@Override
					public void handleResult(Object o, ArmstrongTask task) {
						onResult((Boolean) o, task);
					}

					public void onResult(Boolean result,
							ArmstrongTask<Boolean> task) {
						if (result != null) {
							if (currentState) {
								img.setImageResource(R.drawable.na);
								insight.disliked = false;
							} else {
								img.setImageResource(R.drawable.mZ);
								likeButton.setImageResource(R.drawable.nc);
								insight.disliked = true;
								insight.liked = false;
							}
							if (score != null) {
								score.save();
							}

						} else {
							if (!((ArmstrongRequest) task).isSuccessful()) {
								NoNetworkDialog.showIfNeeded(getContext(), true);
							}
						}
					}
				}).enqueue();

	}

	/**
	 * Same resolution check as canResolveIntent but built from a raw URL; used only for the
	 * sponsored source link.
	 */
	private boolean canHandleUrl(String url) {
		List<ResolveInfo> activities = context.getPackageManager()
				.queryIntentActivities(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
						PackageManager.MATCH_DEFAULT_ONLY);

		return activities.size() > 0;
	}

	/**
	 * source_url takes precedence over action_url. Only pridarix-up action URLs are routed in-app.
	 * Any other action URL opens with ACTION_VIEW.
	 */
	public void openInsightAction() {
		Intent intent = null;

		// Only a non-empty source_url or action_url leads anywhere. source_url wins, so an insight
		// with both logs a source tap and never runs its action.
		if ((insight.source_url != null && insight.source_url.length() > 0)
				|| (insight.action_url != null && insight.action_url.length() > 0)) {
			if (insight.source_url != null && insight.source_url.length() > 0) {
				Uri sourceUri;
				if(insight.source_url.startsWith("pridarix-up:") && insight.source_url.contains(VIDEO_URL_PREFIX)){
					String videoID = insight.source_url.substring(VIDEO_URL_PREFIX.length());
					sourceUri = Uri.parse(NudgeUrl.getYoutubeUrl()+videoID);
					intent = new Intent(Intent.ACTION_VIEW, sourceUri);
				}else{
					sourceUri = Uri.parse(insight.source_url);
					intent = new Intent(Intent.ACTION_VIEW, sourceUri);

				}

				SystemEvent.insightSourceTapped(insight, position).save();
			} else if (insight.action_url != null
					&& insight.action_url.length() > 0) {
				SystemEvent.insightActionTapped(insight, position).save();
				// Within pridarix-up URLs, the first matching contains check wins.
				// AUTO_REMINDERS_PATH is tested before REMINDERS_PATH, and AUTO_MOVE_GOAL_PATH
				// before MOVE_GOAL_PATH, because each auto path contains the shorter one; swapping
				// them would send auto links to the settings screens. Branches that return skip
				// the final startActivity.
				if (insight.action_url.startsWith("pridarix-up:")) {
					if (insight.action_url.contains(VIDEO_URL_PREFIX)) {
						String videoID = insight.action_url.substring(VIDEO_URL_PREFIX.length());
						Uri uri = Uri.parse(NudgeUrl.getYoutubeUrl()+videoID);
						intent = new Intent(Intent.ACTION_VIEW, uri);
					} else if (insight.action_url.contains(AUTO_REMINDERS_PATH)) {

						// Shared by both SetAlarmsTask calls below. It shows RK as a long toast
						// when the task reports true and stays silent otherwise.
						final TaskHandler toastHandler = new TaskHandler(context) {
							@Override
							public void handleResult(Object o, ArmstrongTask task) {
								onResult((Boolean) o, task);
							}

							public void onResult(Boolean result,
									ArmstrongTask<Boolean> task) {
								if (result) {
									Toast.makeText(
											context,
											getResources().getString(
													R.string.RK),
											Toast.LENGTH_LONG).show();
								}
							}
						};

						InsightActionUtil.GetAlarmsFromDb alarmDbTask = new InsightActionUtil.GetAlarmsFromDb(
								context, new TaskHandler(context) {

									@Override
									public void handleResult(Object o,
											ArmstrongTask task) {
										onResult((List<Alarm>) o, task);
									}

									public void onResult(
											List<Alarm> dbAlarmList,
											ArmstrongTask<List<Alarm>> task) {
										if (dbAlarmList != null) {
											// check if adding this alarm would exceed the limit
											if (dbAlarmList.size() == 4) {

												// With exactly four stored alarms, a dialog appears
												// whose positive button opens the default reminders
												// screen, and no alarm is added.
												AlertDialog.Builder builder = new MaterialAlertDialogBuilder(
														context);
												builder.setTitle(R.string.RM);
												builder.setMessage(R.string.RL);

												builder.setNegativeButton(
														R.string.sg,
														null);
												builder.setPositiveButton(
														R.string.va,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface di,
																	int which) {
																SubSettingsFragmentActivity
																		.showDefaultReminders(getContext());
															}
														});
												builder.show();
											} else {
												// A null parse result adds nothing. Otherwise the
												// parsed alarm is appended to the stored list, and
												// the whole list goes to SetAlarmsTask with false
												// for Pele or Android_wear bands and with true for
												// other non-legacy bands. A legacy band opens the
												// reminders screen with the URL instead, and with no
												// current band nothing is sent.
												Alarm autoAlarm = InsightActionUtil.parseAutoAlarm(insight.action_url);

												if (autoAlarm != null) {
													dbAlarmList.add(autoAlarm);

													final JBand band = BandManager
															.getInstance()
															.getCurrentBand();

													if ((band != null && band
															.getBandType() == BandManager.BandType.Pele)
															|| (band != null && band
																	.getBandType() == BandManager.BandType.Android_wear)) {
														new InsightActionUtil.SetAlarmsTask(
																dbAlarmList,
																false,
																toastHandler)
																.enqueue();
													} else if (band != null) {
														if (band.isLegacy()) {
															SubSettingsFragmentActivity
																	.showReminders(
																			getContext(),
																			insight.action_url);
														} else {
															new InsightActionUtil.SetAlarmsTask(
																	dbAlarmList,
																	true,
																	toastHandler)
																	.enqueue();
														}
													}

												}
											}
										}

									}
								});
						alarmDbTask.enqueue();

					} else if (insight.action_url.contains(REMINDERS_PATH)) {

						SubSettingsFragmentActivity.showReminders(getContext(),
								insight.action_url);

						return;
					}  else if (insight.action_url.contains(SMART_ALARM_PATH)) {
						SubSettingsFragmentActivity
								.showSmartAlarmSetting(getContext());

						return;
					} else if (insight.action_url.contains(AUTO_MOVE_GOAL_PATH)) {
						// Only a positive parsed goal is applied. On success, the toast shows the
						// goal through the default locale's NumberFormat (e.g. 12000 as "12,000"
						// in a US locale), and the "UPDATE_HEALTH_CREDITS" local broadcast goes
						// out.
						int newGoal = InsightActionUtil.parseMoveGoal(insight.action_url);

						JBLog.debug(TAG, "moveGoal  " + newGoal);

						if (newGoal > 0) {
							boolean success = InsightActionUtil.updateMoveGoal(newGoal, context);
							if (success) {
								Toast.makeText(context, getResources().getString(R.string.Jc,NumberFormat.getNumberInstance().format(newGoal)), Toast.LENGTH_LONG).show();
								Intent broadcast = new Intent(
										"UPDATE_HEALTH_CREDITS");
								LocalBroadcastManager.getInstance(
										context.getApplicationContext())
										.sendBroadcast(broadcast);
							}

						}
					} else if (insight.action_url.contains(MOVE_GOAL_PATH)) {

								GoalsSettingFragmentActivity
										.start(getContext());

						return;
					} else if (insight.action_url.contains(MOOD_PATH)) {

						MoodActivity.launchFromActivity(activity, 0,
								0, null);

						return;
					} else if (insight.action_url.contains(APPS_PATH)
							&& activity instanceof HomeFragmentActivity) {

						 ((HomeFragmentActivity) activity).showAppsFromCallback();
						 return;

					} else if (insight.action_url.contains(DAILY_MOVE_PATH)) {
						MoveReviewActivity.launchForDaysBack(activity,
								daysBack);
						return;
					} else if (insight.action_url.contains(MEAL_PATH)) {
						Intent eatIntent = new Intent(activity,
								EatFragmentActivity.class);
						activity.startActivity(eatIntent);
						return;
					} else if (insight.action_url.contains(LINK_PAYMENT_PATH)) {

						PaymentFragmentActivity.launch(getContext());
						return;
					}else if(insight.action_url.contains(DUEL_INVITE_URL)){
						// Duel and team links open HomeFragmentActivity with a fixed URL in the
						// extras rather than the insight's own URL. ADD_TEAMMATES_URL is passed on
						// as TEAM_URL, so both arrive as the team link.
						Intent homeIntent = new Intent(getContext(), HomeFragmentActivity.class);
						homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true);
						homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, DUEL_INVITE_URL);
						activity.startActivity(homeIntent);

						return;
					} else if(insight.action_url.contains(TEAM_URL) || insight.action_url.contains(ADD_TEAMMATES_URL)){
						Intent homeIntent = new Intent(getContext(), HomeFragmentActivity.class);
						homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true);
						homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, TEAM_URL);
						activity.startActivity(homeIntent);

						return;
					}else if (insight.action_url.contains(LIGHTWEIGHT_FOOD_PATH)) {
						Intent eatIntent = new Intent(getContext(),
								LightWeightFoodLoggingActivity.class);
						activity.startActivity(eatIntent);
						return;
					} 
				} else {
					// Any action URL without the pridarix-up: prefix is opened with ACTION_VIEW,
					// just as a source URL is.
					Uri uri = Uri.parse(insight.action_url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
				}
			}

			// Reached by external URLs, videos and the branches that act in place (auto reminders,
			// auto move goal, unmatched pridarix-up paths). Those in-place branches leave intent
			// null. Every exception from launching is caught and dropped.
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			} catch (Exception e) {
			}
		} else if (insight.action_url != null && !insight.action_url.isEmpty()) {
			SystemEvent.insightActionTapped(insight, position).save();
			Intent homeIntent = new Intent(getContext(), HomeFragmentActivity.class);
			homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION, true);
			homeIntent.putExtra(HomeFragmentActivity.EXTRA_INSIGHT_ACTION_URL, insight.action_url);
			activity.startActivity(homeIntent);
		}
	}

	/**
	 * Saves the pledge if no stored copy with its xid exists, then repaints the card for the
	 * pledge's status. The common steps show qR, hide qZ and the regular like, dislike and share
	 * buttons, and fill qN and qM from pledge.content, so content and status must be non-null.
	 * Each status branch then uses the calorie views (rh, rq, rl, rn) or the others (rg, rk, rm,
	 * ro). A status that matches no branch gets only the common steps and the multi-day step.
	 */
	void bindPledge(final Pledge pledge) {

		Pledge dbPledge = Pledge.getPledge(pledge.xid);
		if (dbPledge == null) {
			JBLog.debug(TAG, "fresh Pledge Entry xid = %s", pledge.xid);
			pledge.save();
		} else {
			JBLog.debug(
					TAG,
					"DB exists: updateForPledge : daysBack = %d, category = %s, status = %s, xid = %s, repeatTomorrowDeclined = %s",
					daysBack, dbPledge.category, dbPledge.status, dbPledge.xid,
					dbPledge.repeatTomorrowDeclined);
		}

		pledge.dumpInfo();
		JBLog.debug(
				TAG,
				"Pledge id:  %s, accepted: %b, pledge.is_multi_day: %b, pledge.is_multi_day_end: %b",
				pledge.xid, pledge.accepted, pledge.is_multi_day,
				pledge.is_multi_day_end);

		this.findViewById(R.id.qR).setVisibility(View.VISIBLE);
		this.findViewById(R.id.qZ).setVisibility(View.GONE);
		this.findViewById(R.id.qX).setVisibility(GONE);
		this.findViewById(R.id.qY).setVisibility(GONE);
		this.findViewById(R.id.qW).setVisibility(GONE);

		TextView bodyTitle = (TextView) this.findViewById(R.id.qN);
		String bodyTitleText = pledge.content.insight_card_title;
		JBLog.debug(TAG, "body title text : %s", bodyTitleText);
		bodyTitle.setText(bodyTitleText);

		TextView body = (TextView) this.findViewById(R.id.qM);
		String bodyText = pledge.content.insight_card_body;
		JBLog.debug(TAG, "body text : %s", bodyText);
		body.setText(bodyText);

		ImageView leftImage = (ImageView) this.findViewById(R.id.FC);
		ImageView statusImage = (ImageView) this.findViewById(R.id.Fl);
		leftImage.setImageDrawable(null);
		leftImage.setVisibility(GONE);

		// PLEDGE_STATUS_NEW
		if (pledge.status.equals("new")) {

			JBLog.debug(TAG, "PLEDGE_STATUS_NEW");
			// a new pledge that expired and was repeated is shown as ready for tomorrow
			if (pledge.expiredButInForTomorrow) {
				JBLog.debug(TAG, "expiredButInForTomorrow");
				final Pledge formattedPledge = pledge;
				bindReadyForTomorrow(formattedPledge);
				return;
			}

			final Pledge formattedPledge = pledge;
			TextView pledgeButton1, pledgeButton2;
			View acceptContainer;
			// is calorie pledge
			if (PledgeUtils.isCaloriePledge(formattedPledge)) {
				JBLog.debug(TAG, "is Cal Pledge");
				acceptContainer = this.findViewById(R.id.rq);
				pledgeButton1 = (TextView) this.findViewById(R.id.rl);
				pledgeButton2 = (TextView) this.findViewById(R.id.rn);
			} else {
				// is normal pledge
				acceptContainer = this.findViewById(R.id.rk);
				pledgeButton1 = (TextView) this.findViewById(R.id.rm);
				pledgeButton2 = (TextView) this.findViewById(R.id.ro);
				acceptContainer.setBackgroundResource(PledgeUtils
						.getCategoryDrawable(formattedPledge));
			}
			acceptContainer.setVisibility(VISIBLE);
			this.findViewById(R.id.rp).setVisibility(View.GONE);

			this.findViewById(R.id.rg).setVisibility(View.GONE);
			this.findViewById(R.id.rb).setVisibility(View.GONE);

			// The left button enqueues a decline. When the decline enqueues and the device is
			// connected, the listener receives this card's position, posted to the UI thread.
			pledgeButton1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JBLog.debug(TAG, "Left Side Clicked");
					PledgeRequest.PledgeDeclineRequest request = new PledgeRequest.PledgeDeclineRequest(
							getContext(), formattedPledge.xid,
							new PledgeRequestHandler(formattedPledge));
					if (request.enqueue()) {
						JBLog.debug(TAG, "DECLINE SUBMITTED");
						if (ConnectionListener.isConnected() && actionListener != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									actionListener.onItemChanged(position);
								}
							});
						}
					}
				}
			});
			if (PledgeUtils.isCaloriePledge(formattedPledge)) {
				pledgeButton2.setText(R.string.is);
				pledgeButton1.setText(R.string.io);

			} else {
				pledgeButton2.setText(R.string.im);
				pledgeButton1.setText(R.string.ip);

			}

			// For calorie pledges, the right button repeats: the pledge is marked
			// expiredButInForTomorrow and saved only when connected, but the ready-for-tomorrow
			// view appears whenever the request enqueues. For other pledges it accepts.
			pledgeButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					JBLog.debug(TAG, "Right Side Clicked");
					if (PledgeUtils.isCaloriePledge(formattedPledge)) {
						JBLog.debug(TAG, "Repeat Request");
						PledgeRequest.PledgeRepeatRequest repeatRequest = new PledgeRequest.PledgeRepeatRequest(
								getContext(), formattedPledge.xid,
								new PledgeRequestHandler(formattedPledge));
						if (repeatRequest.enqueue()) {
							if (ConnectionListener.isConnected()) {
								formattedPledge.expiredButInForTomorrow = true;
								formattedPledge.save();
							}
							bindReadyForTomorrow(formattedPledge);
						}
					} else {
						PledgeRequest.PledgeAcceptRequest acceptRequest = new PledgeRequest.PledgeAcceptRequest(
								getContext(), formattedPledge.xid,
								new PledgeRequestHandler(formattedPledge));
						if (acceptRequest.enqueue()) {
							// After an accept enqueues, the button loses its listener, so a second
							// tap cannot enqueue a second accept; PledgeRequestHandler repaints
							// the card from the response.
							JBLog.debug(TAG, "Disabling Click Listener");
							v.setOnClickListener(null);
						}
					}
				}
			});

			// PLEDGE_STATUS_IN_PROGRESS
		} else if (pledge.status.equals("in_progress")) {
			
			JBLog.debug(TAG, "PLEDGE_STATUS_IN_PROGRESS");
			// Divided by 1000 before it is compared with pledge.time_pledge_ended. A non-bedtime
			// pledge ending after this value returns here with only the common steps applied,
			// while bedtime pledges always go on to the progress view.
			long todaysNightTime = Utils.getStartOfDayDaysAgo(-1)/1000;		
			JBLog.debug(TAG, "todays night time =" + todaysNightTime);

			if((todaysNightTime < pledge.time_pledge_ended) && !pledge.type.equals("pledge_bedtime")){
				return;
			}
			
			this.findViewById(R.id.rk).setVisibility(View.GONE);
			this.findViewById(R.id.rq).setVisibility(View.GONE);

			final Pledge formattedPledge = pledge;

			View progressView;
			TextView progressText;

			// Calorie pledges show progress in rh, with an fn background and rc text. Others use
			// rg with re text in the tint colour. Tapping either opens the pledge detail.
			if (PledgeUtils.isCaloriePledge(formattedPledge)) {
				progressView = this.findViewById(R.id.rh);
				progressView.setBackgroundColor(ContextCompat.getColor(context,
						R.color.fn));
				progressText = (TextView) progressView.findViewById(R.id.rc);
			} else {
				progressView = this.findViewById(R.id.rg);
				progressText = (TextView) progressView.findViewById(R.id.re);
				progressText.setTextColor(ContextCompat
						.getColor(context, tintColor));
			}

			progressView.setVisibility(VISIBLE);
			progressText.setText(PledgeUtils.getCategoryLabel(formattedPledge,
					getContext()));
			((ImageView) findViewById(R.id.ri))
					.setBackgroundColor(getResources().getColor(tintColor));

			progressView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JBLog.debug(TAG, "Show Progress");
					openPledgeDetail(formattedPledge);

				}
			});

			// PLEDGE_STATUS_COMPLETED_ACTIVE / PLEDGE_STATUS_COMPLETED_EXPIRED
		} else if (pledge.status
				.equals("completed_active")
				|| pledge.status
						.equals("completed_expired")) {
			JBLog.debug(TAG,
					"PLEDGE_STATUS_COMPLETED_ACTIVE || PLEDGE_STATUS_COMPLETED_EXPIRED");

			// A completed card turns to the pledge's category colour with white title and body
			// text. A repeated pledge then shows the ready-for-tomorrow state and returns.
			final Pledge formattedPledge = pledge;
			View progressContainer;
			TextView finishedText, action1, action2;

			((ImageView) findViewById(R.id.qU))
					.setImageResource(R.drawable.nY);
			((TextView) findViewById(R.id.qS)).setTextColor(Color.WHITE);

			((CardView) findViewById(R.id.qL))
					.setCardBackgroundColor(getResources().getColor(
									PledgeUtils
											.getCategoryColor(pledge)));
			bodyTitle.setTypeface(null, Typeface.BOLD);
			bodyTitle.setTextColor(Color.WHITE);

			WidgetUtil
					.applyDefaultTypeface(bodyTitle);
			body.setTextColor(Color.WHITE);

			if (pledge.repeated) {
				bindReadyForTomorrow(formattedPledge);
				return;
			}

			this.findViewById(R.id.rb).setVisibility(GONE);

			if (PledgeUtils.isCaloriePledge(formattedPledge)) {
				statusImage.setImageResource(R.drawable.yj);
				statusImage.setVisibility(VISIBLE);
				progressContainer = this.findViewById(R.id.rh);
				progressContainer.setBackgroundColor(ContextCompat.getColor(
						context, R.color.fk));
				finishedText = (TextView) progressContainer
						.findViewById(R.id.rc);
				finishedText.setText(R.string.ir);
				finishedText.setTextColor(ContextCompat
						.getColor(context, tintColor));
			} else {
				leftImage.setImageResource(R.drawable.om);
				leftImage.setVisibility(VISIBLE);
				progressContainer = this.findViewById(R.id.rg);
				progressContainer.setBackgroundResource(0);
				finishedText = (TextView) progressContainer
						.findViewById(R.id.re);
				finishedText.setText(R.string.il);
				finishedText.setTextColor(Color.WHITE);
			}

			((ImageView) findViewById(R.id.ri))
					.setBackgroundColor(Color.WHITE);
			progressContainer.setVisibility(VISIBLE);
			progressContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPledgeDetail(formattedPledge);
					JBLog.debug(TAG, "Show Progress");

				}
			});

			final View declineContainer = this.findViewById(R.id.rk);
			final View repeatContainer = this.findViewById(R.id.rq);
			
			// Repeat and decline are offered only when daysBack is at most 1, no decline is stored
			// and the pledge is not a calorie pledge. Otherwise both containers hide, and the
			// method returns before the multi-day step.
			if (daysBack > 1 || pledge.repeatTomorrowDeclined || PledgeUtils.isCaloriePledge(formattedPledge)) {
				declineContainer.setVisibility(GONE);
				repeatContainer.setVisibility(GONE);
				return;

			} else {
				if (PledgeUtils.isCaloriePledge(formattedPledge)) {
					repeatContainer.setVisibility(VISIBLE);
					action1 = (TextView) this.findViewById(R.id.rl);
					action2 = (TextView) this.findViewById(R.id.rn);
				} else {
					declineContainer.setVisibility(VISIBLE);
					declineContainer
							.setBackgroundResource(PledgeUtils
									.getCategoryDrawable(formattedPledge));
					action1 = (TextView) this.findViewById(R.id.rm);
					action2 = (TextView) this.findViewById(R.id.ro);
				}
				// The repeat button reads ik for completed_expired and is for completed_active.
				if (pledge.status
						.equals("completed_expired")) {
					action2.setText(R.string.ik);
				} else {
					action2.setText(R.string.is);
				}
				action2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JBLog.debug(TAG, "Right Side Clicked");
						PledgeRequest.PledgeRepeatRequest request = new PledgeRequest.PledgeRepeatRequest(
								getContext(), formattedPledge.xid,
								new PledgeRequestHandler(formattedPledge));
						if (request.enqueue()) {
							bindReadyForTomorrow(formattedPledge);
						}
					}
				});

				action1.setText(R.string.io);
				// Declining the repeat is kept locally. With a connection, the pledge stores
				// repeatTomorrowDeclined and both containers hide, which also keeps the buttons
				// off on later binds. Offline, the tap does nothing.
				action1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JBLog.debug(TAG, "Left Side Clicked");
						if (ConnectionListener.isConnected()) {
							formattedPledge.repeatTomorrowDeclined = true;
							formattedPledge.save();
							declineContainer.setVisibility(GONE);
							repeatContainer.setVisibility(GONE);

						}
					}
				});
			}
			// end of PLEDGE_COMPLETED_ ... STATUSES

			// PLEDGE_STATUS_INCOMPLETE_PENDING
		} else if (pledge.status
				.equals("incomplete_pending_data")) {
			JBLog.debug(TAG, "PLEDGE_STATUS_INCOMPLETE_PENDING");

			// Pending-data pledges show only rg with text il, which opens the detail on tap. No
			// repeat or decline is offered.
			this.findViewById(R.id.rq).setVisibility(GONE);
			this.findViewById(R.id.rk).setVisibility(GONE);
			final Pledge formattedPledge = pledge;
			View pendingContainer = this.findViewById(R.id.rg);
			pendingContainer.setVisibility(VISIBLE);
			pendingContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPledgeDetail(formattedPledge);
					JBLog.debug(TAG, "Show Progress");
				}
			});
			TextView pendingText = (TextView) pendingContainer
					.findViewById(R.id.re);
			pendingText.setText(R.string.il);
			pendingText.setTextColor(getResources().getColor(tintColor));
			((ImageView) findViewById(R.id.ri))
					.setBackgroundColor(getResources().getColor(tintColor));

			this.findViewById(R.id.rb).setVisibility(GONE);

			// PLEDGE_STATUS_INCOMPLETE_EXPIRED
		} else if (pledge.status
				.equals("incomplete_expired")) {
			JBLog.debug(TAG, "PLEDGE_STATUS_INCOMPLETE_EXPIRED");

			findViewById(R.id.rb).setVisibility(GONE);
			final Pledge formattedPledge = pledge;

			View incompleteExpiredContainer;
			TextView incompleteExpiredText;

			if (PledgeUtils.isCaloriePledge(formattedPledge)) {
				incompleteExpiredContainer = this.findViewById(R.id.rh);
				incompleteExpiredContainer.setBackgroundColor(ContextCompat
						.getColor(context, R.color.fk));
				incompleteExpiredText = (TextView) incompleteExpiredContainer
						.findViewById(R.id.rc);
				incompleteExpiredText.setText(R.string.ir);
				incompleteExpiredText.setTextColor(ContextCompat.getColor(
						context, tintColor));
			} else {
				incompleteExpiredContainer = this.findViewById(R.id.rg);
				incompleteExpiredText = (TextView) incompleteExpiredContainer
						.findViewById(R.id.re);
				incompleteExpiredText.setTextColor(ContextCompat.getColor(
						context, tintColor));
				incompleteExpiredText.setText(R.string.il);
			}

			incompleteExpiredContainer.setVisibility(VISIBLE);

			incompleteExpiredContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPledgeDetail(formattedPledge);
					JBLog.debug(TAG, "Show Progress");
				}
			});

			((ImageView) findViewById(R.id.ri))
					.setBackgroundColor(getResources().getColor(tintColor));

			final View incompleteDeclineContainer = this
					.findViewById(R.id.rk);
			final View incompleteRepeatContainer = this.findViewById(R.id.rq);
			// Incomplete expired pledges offer repeat and decline only when daysBack is 0 or less
			// and no decline is stored. Otherwise both containers hide, and the method returns
			// before the multi-day step.
			if (daysBack <= 0 && !pledge.repeatTomorrowDeclined) {
				TextView action1, action2;
				if (PledgeUtils.isCaloriePledge(formattedPledge)) {
					this.findViewById(R.id.rq).setVisibility(VISIBLE);
					action1 = (TextView) this.findViewById(R.id.rl);
					action2 = (TextView) this.findViewById(R.id.rn);
				} else {
					this.findViewById(R.id.rk).setVisibility(VISIBLE);
					incompleteDeclineContainer
							.setBackgroundResource(PledgeUtils
									.getCategoryDrawable(formattedPledge));
					action1 = (TextView) this.findViewById(R.id.rm);
					action2 = (TextView) this.findViewById(R.id.ro);
				}
				if (daysBack == 1) {
					action2.setText(R.string.it);
				} else {
					action2.setText(R.string.is);
				}
				action2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JBLog.debug(TAG, "Right Side Clicked");
						PledgeRequest.PledgeRepeatRequest request = new PledgeRequest.PledgeRepeatRequest(
								getContext(), formattedPledge.xid,
								new PledgeRequestHandler(formattedPledge));
						// A repeat that enqueues switches to the ready-for-tomorrow view at once,
						// before any response arrives.
						if (request.enqueue()) {
							bindReadyForTomorrow(formattedPledge);
						}
					}
				});

				action1.setText(R.string.io);
				action1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JBLog.debug(TAG, "Left Side Clicked");
						if (ConnectionListener.isConnected()) {
							formattedPledge.repeatTomorrowDeclined = true;
							formattedPledge.save();
							incompleteDeclineContainer.setVisibility(GONE);
							incompleteRepeatContainer.setVisibility(GONE);

						}
					}
				});
			} else {
				incompleteDeclineContainer.setVisibility(GONE);
				incompleteRepeatContainer.setVisibility(GONE);
				return;
			}
		}
		// end of PLEDGE_STATUS ...

		if (pledge.is_multi_day) {
			if (pledge.is_multi_day_end) {
				if (PledgeUtils.isFinished(pledge))
					this.findViewById(R.id.rk).setVisibility(GONE);
			} else if (PledgeUtils.isFinished(pledge)
					&& !PledgeUtils.isCaloriePledge(pledge)) {
				// a finished multi-day pledge that has not reached its last day is shown as ready for tomorrow
				bindReadyForTomorrow(pledge);
			}
		}
	}

	/**
	 * Hides both action containers and shows rg. A pledge marked expiredButInForTomorrow gets text
	 * in on its category background, with ri hidden and no click handler set here. Otherwise rg
	 * opens the detail on tap and shows il, and the rb row's text depends on status; for example,
	 * completed_expired shows iv, except for a calorie pledge, where rb hides.
	 */
	private void bindReadyForTomorrow(final Pledge pledge) {
		JBLog.debug(TAG, "maeReadyForTomorrow() status = %s", pledge.status);

		String status = pledge.status;
		View acceptContainer = this.findViewById(R.id.rq);
		acceptContainer.setVisibility(GONE);
		this.findViewById(R.id.rk).setVisibility(GONE);
		View pendingContainer = this.findViewById(R.id.rg);
		pendingContainer.setVisibility(VISIBLE);
		((ImageView) findViewById(R.id.ri)).setBackgroundColor(Color.WHITE);

		if (pledge.expiredButInForTomorrow) {
			TextView readyText = (TextView) pendingContainer
					.findViewById(R.id.re);
			readyText.setText(R.string.in);
			pendingContainer
					.setBackgroundResource(PledgeUtils
							.getCategoryDrawable(pledge));
			readyText.setTextColor(Color.WHITE);
			findViewById(R.id.ri).setVisibility(GONE);
		} else {
			if (status.equals("incomplete_expired")) {
			}

			pendingContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPledgeDetail(pledge);
					JBLog.debug(TAG, "Show Progress");
				}
			});

			TextView pendingText = (TextView) pendingContainer
					.findViewById(R.id.re);
			pendingText.setText(R.string.il);
			// The il text takes the tint for incomplete_expired and white for every other status.
			if (status.equals("incomplete_expired")) {
				pendingText.setTextColor(getResources().getColor(tintColor));
			} else {
				pendingText.setTextColor(Color.WHITE);
			}

			View pendingInfoContainer = this.findViewById(R.id.rb);
			pendingInfoContainer.setVisibility(VISIBLE);
			TextView pendingInfoText = (TextView) pendingInfoContainer
					.findViewById(R.id.rf);

			// Statuses other than the three below leave rb visible with whatever text it already
			// had.
			if (status.equals("completed_active")) {
				pendingInfoText.setText(R.string.in);
				pendingInfoText.setTextColor(Color.WHITE);
			} else if (status.equals("completed_expired")) {
				if (PledgeUtils.isCaloriePledge(pledge)) {
					pendingInfoContainer.setVisibility(GONE);
				} else {
					pendingInfoText.setText(R.string.iv);
				}
				pendingInfoText.setTextColor(Color.WHITE);
			} else if (status.equals("incomplete_expired")) {
				pendingInfoText.setText(R.string.iw);
				pendingInfoText.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Eat pledges of type pledge_calorie open PledgeProgressActivity. Every other pledge opens
	 * PledgeReviewActivity for a result with request code 35. category and type must be non-null.
	 */
	private void openPledgeDetail(final Pledge pledge) {
		if (pledge.category.equalsIgnoreCase("eat")
				&& pledge.type.equalsIgnoreCase("pledge_calorie")) {
			PledgeProgressActivity.start(activity, pledge.xid,
					pledge.category);
		} else {
			PledgeReviewActivity.startForResult(activity, pledge.xid,
					35, pledge.category);
		}
	}

	/**
	 * Logs a display event on every call, unlike trackVisibility, which logs only on the change to
	 * fully visible.
	 */
	public void trackDisplayed() {
		SystemEvent.insightDisplayed(insight, score, daysBack,
				position).save();
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Logs a display event when this card's on-screen rectangle lies fully inside viewRef's, and
	 * stores the result so the event fires once each time the card comes into full view. With
	 * shouldAddActionBarHeight, the theme's actionBarSize is added to the top of viewRef's
	 * rectangle. Example: viewRef at y 0 with height 1000 and a bar of 56 gives top 56 and bottom
	 * 1000, so a card at y 40 is not contained, but one at y 60 with height 300 is. A null viewRef
	 * changes nothing.
	 */
	public void trackVisibility(View viewRef,boolean shouldAddActionBarHeight) {
		if (viewRef != null) {
			int[] offsets = new int[2];
			this.getLocationOnScreen(offsets);

			Rect trackingRect = new Rect(offsets[0], offsets[1], offsets[0]
					+ this.getWidth(), offsets[1] + this.getHeight());

			TypedValue tv = new TypedValue();
			int actionBarHeight = 0;
			if(shouldAddActionBarHeight){
				if (this.getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				{
				    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
				} 
			}
			
			// The offsets array is reused; the card's coordinates are already copied into
			// trackingRect.
			viewRef.getLocationOnScreen(offsets);

			Rect viewRect = new Rect(offsets[0], actionBarHeight + offsets[1],
					offsets[0] + viewRef.getWidth(), offsets[1] + viewRef.getHeight() );

			
			JBLog.error("main.InsightItem", "INSIGHT FOUND > " + trackingRect.toString() + " | " + viewRect.toString() + " > " + viewRect.contains(trackingRect)+" vs. "+wasVisible + " > " + (insight != null ? insight.head : "unknown") );
			if(!wasVisible && viewRect.contains(trackingRect) && insight != null){
				SystemEvent.insightDisplayed(insight, score, daysBack,position).save();
			}

			wasVisible = viewRect.contains(trackingRect);
							
		}

	}

	/**
	 * Handles decline, accept and repeat responses for one pledge. previousStatus is read at
	 * construction, before the request runs, so the response can be compared with the status the
	 * user acted on.
	 */
	private class PledgeRequestHandler extends TaskHandler {
		Pledge pledge;
		String previousStatus;

		public PledgeRequestHandler() {
			super(InsightItemView.this.getContext());
		}

		@Override
		public void handleResult(Object o, ArmstrongTask task) {
			handleResponse((Pledge) o, task);
		}

		public PledgeRequestHandler(Pledge pledge) {
			super(InsightItemView.this.getContext());
			this.pledge = pledge;
			this.previousStatus = pledge.status;
		}

		public void handleResponse(Pledge response,
				ArmstrongTask<Pledge> task) {
			JBLog.debug(TAG, "PledgeRequest : handleRequest()");
			// Success needs a successful request, a token that Utils.handleInvalidToken does not
			// flag, and a non-null response. Otherwise the pledge held since construction is bound
			// again, replacing any view change made when the tap was handled.
			if (((ArmstrongRequest) task).isSuccessful()
					&& !Utils.handleInvalidToken(
							InsightItemView.this.getContext(), task)
					&& response != null) {
				JBLog.debug(TAG, "Pledge previous STATE = "
						+ this.previousStatus);
				JBLog.debug(TAG, "Pledge new STATE = " + response.status);
				// A move from new to in_progress without a decline sends the local
				// "HealthCreditPledgeView" broadcast.
				if (this.previousStatus
						.equals("new")
						&& !response.declined
						&& response.status
								.equals("in_progress")) {
					
					Intent healthCreditBroadCast = new Intent(
							"HealthCreditPledgeView");
					LocalBroadcastManager.getInstance(
							context.getApplicationContext()).sendBroadcast(
							healthCreditBroadCast);
				}

				// Declined responses, responses now pending data, and pledges that were
				// incomplete_expired or completed before the request are not rebound. That
				// includes the repeat responses from those states' buttons, which keep the
				// ready-for-tomorrow view they already set.
				if (response.declined
						|| response.status
								.equals("incomplete_pending_data")
						|| this.previousStatus
								.equals("incomplete_expired")
						|| this.previousStatus
								.equals("completed_active")
						|| this.previousStatus
								.equals("completed_expired")) {
					if (response.declined && score != null) {
						// drop the declined pledge's insight from the score
						ArrayList<Score.InsightItem> list = new ArrayList<Score.InsightItem>();
						for (int i = 0; i < score.insights.items.length; i++) {
							Score.InsightItem item = score.insights.items[i];
							if (item == null
									|| item.pledge == null
									|| !item.pledge.xid
											.equals(response.xid)) {
								list.add(item);
							}
						}
						score.insights.items = list
								.toArray(new Score.InsightItem[list
										.size()]);
						score.save();
					}
				} else {
					// Other responses repaint the card and replace the pledge with the same xid in
					// the score's items, saving the score after each replacement.
					bindPledge(response);
					for (int i = 0; score != null && i < score.insights.items.length; i++) {
						Pledge pledge = score.insights.items[i].pledge;
						if (pledge != null
								&& pledge.xid.equals(response.xid)) {
							score.insights.items[i].pledge = response;
							score.save();
						}
					}
				}
			} else {
				bindPledge(this.pledge);
			}
		}
	}
}
