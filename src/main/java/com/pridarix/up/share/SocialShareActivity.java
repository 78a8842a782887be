/*
 * Shows a share screen for one event, where the user picks Facebook and/or WeChat and posts a
 * typed message with the event photo. The activity builds one fragment and forwards activity
 * results to it. The fragment reads the launch extras, keeps a Facebook session in step with its
 * lifecycle through a UiLifecycleHelper, and records the picked targets in a ShareNetwork
 * instance. Each selection change redraws the icons and invalidates the options menu, so the share
 * item appears only while something is picked. Choosing that item enqueues one share request;
 * onShareResult then either marks the event shared and finishes the activity, or reports the
 * failure.
 */
package com.pridarix.up.share;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.api.SocialShareRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Hosts a single SocialShareFragment in R.id.fragment_container and passes Facebook login results
 * on to it.
 */
public class SocialShareActivity extends UpActivity {

	/**
	 * Set in onCreate and kept so onActivityResult can forward results; the null check covers a
	 * result arriving before onCreate has run.
	 */
	SocialShareFragment shareFragment;

	/**
	 * Intent extra keys written by startSocialShare and startSocialShareWithPhoto and read back by
	 * the fragment's onCreate.
	 */
	public final static String EXTRA_EVENT_XID = "event_xid";
	public final static String EXTRA_EVENT_TYPE = "event_type";
	public static final String EXTRA_EVENT_PHOTO = "event_photo";
	public static final String EXTRA_SHARING_TITLE = "sharing_title";

	/**
	 * Target codes handed to onShareResult together with each share outcome.
	 */
	public static final int SHARE_FACEBOOK = 0;
	public static final int SHARE_NONE = 1;
	public static final int SHARE_WECHAT = 2;

	private final String TAG = "SocialShareActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_share);

		shareFragment = new SocialShareFragment();
		// The fragment receives the extras as arguments too, but its onCreate reads them from the
		// activity's intent.
		shareFragment.setArguments(getIntent().getExtras());
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, shareFragment);
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the Facebook login result reach the fragment's UiLifecycleHelper, which
		// completes opening the session.
		if (shareFragment != null) {
			shareFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static class SocialShareFragment extends Fragment {

		public static final String TAG = "SocialShareFragment";

		View rootView;
		String eventXid;
		String eventType;
		String eventPhoto;
		String sharingTitle;
		Session session;
		String accessToken;
		UiLifecycleHelper uiHelper;
		/**
		 * Every target starts off, so the share menu item stays hidden until the user picks one.
		 */
		ShareNetwork shareNetwork = new ShareNetwork();
		ImageView photoToggleView;
		ImageView photoPreview;
		IWXAPI wxApi;



		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			JBLog.debug(TAG, "onCreate");
			// The helper is fed every lifecycle call below (resume, pause, destroy, activity
			// result, save state), so the Facebook session follows the fragment; sessionCallback
			// receives its state changes.
			uiHelper = new UiLifecycleHelper(getActivity(), sessionCallback);

			Intent intent = getActivity().getIntent();
			// A missing extra leaves its field null; onCreateView then keeps the layout's own
			// title and clears the photo preview.
			if (intent != null) {
				eventXid = intent.getStringExtra(EXTRA_EVENT_XID);
				eventType = intent.getStringExtra(EXTRA_EVENT_TYPE);
				eventPhoto = intent.getStringExtra(EXTRA_EVENT_PHOTO);
				sharingTitle = intent.getStringExtra(EXTRA_SHARING_TITLE);
			}

			// Register this app with WeChat.
			wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", true);
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}

		private View.OnClickListener facebookClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A session that is neither open nor closed is opened for read. Otherwise it is
				// closed and replaced by a fresh active session, which is opened at once only when
				// it already holds a cached token (CREATED_TOKEN_LOADED).
				session = Session.getActiveSession();
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(getActivity()).setCallback(sessionCallback));
				} else {
					session.close();
					session = new Session.Builder(getActivity()).build();
					Session.setActiveSession(session);
					if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
						session.openForRead(new Session.OpenRequest(getActivity()).setCallback(sessionCallback));
					}
				}

				// The selection flips whatever the login outcome; sessionCallback later deselects
				// Facebook if no token has ever arrived.
				if (!shareNetwork.facebook) {
					selectFacebook();
				} else {
					deselectFacebook();
				}
			}
		};

		private View.OnClickListener photoToggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the flag and then redrawing keeps the icon and the menu item's
				// visibility in step.
				shareNetwork.includePhoto = !shareNetwork.includePhoto;
				updateShareIcons();
			}
		};

		private View.OnClickListener wechatClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!shareNetwork.wechat) {
					selectWechat();
				} else {
					deselectWechat();
				}
			}
		};

		private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				JBLog.debug(TAG, "The session status callback");
				if (session.isOpened()) {
					accessToken = session.getAccessToken();
					JBLog.debug(TAG, "Facebook session opened");
					FriendsRequest.UpdateFacebookToken updateFacebookToken = new FriendsRequest.UpdateFacebookToken(getActivity(), accessToken, true);
					updateFacebookToken.setListener(null);
					updateFacebookToken.enqueue();
				}

				// accessToken is assigned only in the branch above, so Facebook is deselected only
				// while no token has been received during this fragment's life.
				if (accessToken == null) {
					deselectFacebook();
				}
			}
		};

		@Override
		public void onResume() {
			super.onResume();
			JBLog.debug(TAG, "onResume");
			uiHelper.onResume();
			// The photo toggle is hidden again on every resume.
			photoToggleView.setVisibility(View.GONE);
		}

		@Override
		public void onPause() {
			super.onPause();
			JBLog.debug(TAG, "onPause");
			uiHelper.onPause();
			// Hides the keyboard from the title field so it does not stay on screen once the
			// fragment leaves the foreground.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.findViewById(R.id.sharing_title).getWindowToken(), 0);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			JBLog.debug(TAG, "onDestroy");
			uiHelper.onDestroy();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			JBLog.debug(TAG, "onActivityResult");
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			JBLog.debug(TAG, "onSaveInstanceState");
			uiHelper.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// setHasOptionsMenu makes the framework call onCreateOptionsMenu and
			// onPrepareOptionsMenu for this fragment.
			rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.fragment_social_share, null);
			setHasOptionsMenu(true);

			if (sharingTitle != null) {
				((TextView) rootView.findViewById(R.id.sharing_title)).setText(sharingTitle);
			}

			rootView.findViewById(R.id.share_facebook).setOnClickListener(facebookClickListener);
			rootView.findViewById(R.id.share_wechat).setOnClickListener(wechatClickListener);
			photoToggleView = (ImageView) rootView.findViewById(R.id.share_photo_toggle);

			photoPreview = (ImageView) rootView.findViewById(R.id.share_photo);
			if (eventPhoto != null) {
				// eventPhoto is treated as a file path; if it cannot be decoded, createFromPath
				// yields null and the preview is left empty.
				photoPreview.setImageDrawable(Drawable.createFromPath(eventPhoto));
			} else {
				photoPreview.setImageDrawable(null);
			}

			// Runs only when no active session exists. It restores the session from saved state,
			// or else builds a new one, makes it active, and opens it only when a cached token is
			// present, so no login screen appears just from showing this screen.
			session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(getActivity(), null, sessionCallback, savedInstanceState);
				}

				if (session == null) {
					session = new Session.Builder(getActivity()).build();
				}

				Session.setActiveSession(session);
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(getActivity()).setCallback(sessionCallback));
				}
			}

			return rootView;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.social_share, menu);
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			super.onPrepareOptionsMenu(menu);
			// For example, facebook false, wechat true and includePhoto false shows the item; all
			// three false hides it.
			if (shareNetwork.facebook || shareNetwork.wechat || shareNetwork.includePhoto) {
				menu.findItem(R.id.menu_share).setVisible(true);
			} else {
				menu.findItem(R.id.menu_share).setVisible(false);
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean isHandled = false;
			// The message is read before the switch, so it is fetched for any menu item, not only
			// share.
			final String message = ((TextView) rootView.findViewById(R.id.share_message)).getText().toString();
			switch (item.getItemId()) {
			case R.id.menu_share:
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.findViewById(R.id.sharing_title).getWindowToken(), 0);
				// Facebook takes priority: with both targets picked, only the Facebook request is
				// enqueued. With only includePhoto set, neither request runs, but the item still
				// counts as handled.
				if (shareNetwork.facebook) {
					JBLog.debug(TAG, "Sharing it to facebook");
					// The TaskHandler receives the Boolean outcome of the request and passes it to
					// onShareResult along with the target code.
					new SocialShareRequest.SharePhotoToFacebookOG(eventPhoto, message, new TaskHandler<Boolean>(getActivity()) {

						@Override
						public void handleResult(final Boolean result, final ArmstrongTask<Boolean> task) {
							onShareResult(result, SHARE_FACEBOOK);
						}
					}).enqueue();
				} else if (shareNetwork.wechat) {
					new SocialShareRequest.SharePhotoToWechat(wxApi, eventPhoto, message, new TaskHandler<Boolean>(getActivity()) {

						@Override
						public void handleResult(final Boolean result, final ArmstrongTask<Boolean> task) {
							onShareResult(result, SHARE_WECHAT);
						}
					}).enqueue();
				}
				isHandled = true;
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
			}
			return isHandled;
		}

		private void onShareResult(final boolean result, final int shareType) {
			// On success the event is marked shared without a listener and the activity is
			// finished. The toast is shown after finish() is called.
			if (result) {
				new SocialShareRequest.MarkEventShared(getActivity(), eventXid, eventType, null).enqueue();
				getActivity().finish();
				Toast.makeText(getActivity(), getString(R.string.share_success), Toast.LENGTH_SHORT).show();
			} else {
				// On failure the screen stays open with its selections kept, so the user can share
				// again. The network check runs before the long failure toast.
				Utils.checkNetworkConnection(getActivity());
				Toast.makeText(getActivity(), getString(R.string.share_failed), Toast.LENGTH_LONG).show();
			}
		}

		private void selectFacebook() {
			shareNetwork.facebook = true;
			updateShareIcons();
		}

		private void deselectFacebook() {
			shareNetwork.facebook = false;
			updateShareIcons();
		}

		private void selectWechat() {
			shareNetwork.wechat = true;
			updateShareIcons();
		}

		private void deselectWechat() {
			shareNetwork.wechat = false;
			updateShareIcons();
		}

		/**
		 * Redraws all three icons from shareNetwork rather than only the one that changed, so any
		 * caller can use it after any flag change.
		 */
		private void updateShareIcons() {
			if (shareNetwork.facebook) {
				((ImageView) rootView.findViewById(R.id.share_facebook)).setImageResource(R.drawable.share_facebook_on);
			} else {
				((ImageView) rootView.findViewById(R.id.share_facebook)).setImageResource(R.drawable.share_facebook_off);
			}
			if (shareNetwork.wechat) {
				((ImageView) rootView.findViewById(R.id.share_wechat)).setImageResource(R.drawable.share_wechat_on);
			} else {
				((ImageView) rootView.findViewById(R.id.share_wechat)).setImageResource(R.drawable.share_wechat_off);
			}
			if (shareNetwork.includePhoto) {
				photoToggleView.setImageResource(R.drawable.share_photo_on);
			} else {
				photoToggleView.setImageResource(R.drawable.share_photo_off);
			}

			// Invalidating the menu makes onPrepareOptionsMenu run again and recompute the share
			// item's visibility.
			getActivity().invalidateOptionsMenu();
		}
	}

	// Share targets currently selected by the user.
	private static class ShareNetwork {
		/**
		 * All flags start false and are changed only by the select and deselect methods and the
		 * photo toggle.
		 */
		boolean facebook = false;
		boolean wechat = false;
		boolean includePhoto = false;
	}

	/**
	 * Launches by an action string equal to the class's full name. The photo and title extras are
	 * left out, so the preview is cleared and the layout's default title stays.
	 */
	public static void startSocialShare(final Context context, final String eventXid, final String eventType) {
		Intent socialShareIntent = new Intent(SocialShareActivity.class.getName());
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_EVENT_XID, eventXid);
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_EVENT_TYPE, eventType);
		context.startActivity(socialShareIntent);
	}

	/**
	 * Same launch as startSocialShare, but adds a photo file path for the preview and share, and a
	 * title for the sharing_title view.
	 */
	public static void startSocialShareWithPhoto(final Context context, final String eventXid, final String eventType, final String eventPhoto,
			final String sharingTitle) {
		Intent socialShareIntent = new Intent(SocialShareActivity.class.getName());
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_EVENT_XID, eventXid);
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_EVENT_TYPE, eventType);
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_EVENT_PHOTO, eventPhoto);
		socialShareIntent.putExtra(SocialShareActivity.EXTRA_SHARING_TITLE, sharingTitle);
		context.startActivity(socialShareIntent);
	}
}
