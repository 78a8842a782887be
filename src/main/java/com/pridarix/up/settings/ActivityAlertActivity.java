/*
 * Hosts the activity alert settings screen: the activity places an ActivityAlertFragment, built
 * from the intent extras, into its container and routes Back to that fragment. The fragment shows
 * an ActivityAlertView, plus a save action while mode is nonzero. Saving loads the current user,
 * keeps it as pendingUser and feeds a sync result to onActivityResult. That call writes the alert
 * settings, queues a settings upload and leaves through goBack. goBack finishes the activity when
 * mode is zero and otherwise asks for confirmation with BandSyncDialog.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.WidgetUtil;

public class ActivityAlertActivity extends UpActivity{

	public static String TAG = "armstrong.settings.ActivityAlertActivity";
	protected Fragment currentFragment;
	public static final String SETTINGS_URI = "settings://com.pridarix.up/";
	public  int state;
	private ActivityAlertFragment alertFragment;
	private static final int REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
		setStatusBarColor(getResources().getColor( R.color.I ));
		setContentView(R.layout.cK);
		// FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE );
		
		// Ensure settings fragment is created
		alertFragment = new ActivityAlertFragment();
		Bundle alertArgs = getIntent().getExtras();
		alertFragment.setArguments(alertArgs);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// replace swaps out whatever fragment already sits in mM, so only this new instance stays
		// there.
		ft.replace( R.id.mM, alertFragment );
		ft.commit();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		JBLog.debug(TAG, "onAttachFragment()");
		// Tracks the most recently attached fragment; setCurrentFragment sets the same field
		// directly.
		this.currentFragment = fragment;
		JBLog.debug(TAG, "CURRENT running fragment = " + this.currentFragment);
	}

	protected void setCurrentFragment(Fragment frag)
	{
		JBLog.debug(TAG, "setCurrentFragment()");
		this.currentFragment = frag;
	}

	public static class ActivityAlertFragment extends UpFragment{
		AbstractSettingsView settingsView = null;
		private static final int MENU_SAVE_ID = 1;
		private User pendingUser;
		/**
		 * A nonzero mode adds the save item and makes goBack show BandSyncDialog instead of
		 * finishing.
		 */
		private int mode;
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item ) {

			SQLiteDatabase db = ArmstrongProvider.getDatabase();

			AbstractSettingsView currentView = settingsView;
			// Save re-reads the current user from the database; if none is found, the item is
			// reported as unhandled.
			if ( item.getItemId() == MENU_SAVE_ID) {
				try{	
					User user = null;
					user = User.builder.query( db, User.getCurrent().xid);
					if (user == null) {
						return false;
					}

					currentView.getItemCount( user );
					pendingUser = user;
					// Calls onActivityResult directly with the sync request code and result 0, so
					// saving takes the same path as a sync result of 0.
					onActivityResult( BandSyncActivity.REQUEST_CODE_SYNC, 0, null );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onActivityResult( int requestCode, int resultCode, Intent data )
		{
			// Result code 0 clears mode, writes pendingUser locally and queues a settings upload
			// for the current user. Every 8883 result then leaves through goBack.
			if (requestCode == BandSyncActivity.REQUEST_CODE_SYNC) {
				if (resultCode == 0) {
					mode = 0;
					if (pendingUser != null) {
						persistPendingUser();
						SettingsRequest.UpdateSettings task = new SettingsRequest
								.UpdateSettings(getActivity(), User.getCurrent().xid, null);
						task.enqueue();
					}
				} 
				if( goBack() == false )
					getFragmentManager().popBackStackImmediate();
			} 
		}
		
		/**
		 * Copy changed values (if any) from pendingUser and save to database
		 */
		private void persistPendingUser() {
			// Nothing is written unless pendingUser has bit 0x10 set in sync_state.
			if ((pendingUser != null) && ((pendingUser.sync_state & 0x10) != 0)) {
				SQLiteDatabase db = ArmstrongProvider.getDatabase();
				db.beginTransaction();
				try {
					// The user is read again inside the transaction and only activity_alerts is
					// copied over, so the other columns keep their stored values.
					User user = User.builder.query( db, User.getCurrent().xid);
					if (user == null) {
						// Returning here still runs the finally block, which ends the transaction
						// without marking it successful and clears pendingUser.
						return;
					}
					user.activity_alerts = pendingUser.activity_alerts;
					if (User.builder.updateWhereEquals(db, user, "xid")) {
						User.setCurrent(user);
						// If updateWhereEquals returns false, the transaction is not marked
						// successful, so endTransaction rolls it back and the current user stays
						// as before.
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
					// pendingUser is cleared on every path that enters the try, so each save
					// writes at most once.
					pendingUser = null;
				}
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		
		@Override
		public void onResume() {
			
			// settingsView is created in onCreateView, which runs before the first onResume.
			settingsView.refresh();
			super.onResume();
		}
		
		@Override
		public void onAttach( Activity activity ) {
			super.onAttach( activity );
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate( savedInstanceState );
		}
		
		@Override
		public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
			super.onCreateOptionsMenu( menu, inflater );
			// Clearing first leaves at most the save item in the menu, and that item is added only
			// while mode is nonzero.
			menu.clear();

			if (mode != 0) {
				MenuItem item = menu.add(Menu.NONE, MENU_SAVE_ID, Menu.NONE, getResources().getString( R.string.Iq ));
				item.setIcon(R.drawable.lE).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			this.setHasOptionsMenu(true);
			return createSettingsView();
		}
		
		private View createSettingsView() {

			getUpActivity().getSupportActionBar().setTitle( R.string.ST );

			settingsView = new ActivityAlertView(this);
			settingsView.refresh();

			return settingsView;
		}
		
		public boolean goBack()
		{
			JBLog.debug( TAG, "goBack()" );
				
			// With a nonzero mode, the dialog targets this fragment so that its buttons can reset
			// mode and call goBack again.
			if (mode != 0) {
				BandSyncDialog dialog = new BandSyncDialog();
				dialog.setTargetFragment(this, 0);
				dialog.show(getFragmentManager(), null);
			} else
				if( getActivity() != null ) {
					getActivity().finish();
				}
			return true;
		}

		/**
		 * The menu is invalidated through a posted Runnable, so it is rebuilt after the current
		 * call returns; the activity is fetched again at run time because the fragment may have
		 * been detached by then.
		 */
		void setMode(int newMode) {
			this.mode = newMode;
			Activity activity = getActivity();
			Handler handler = new Handler();

			Runnable updateMenu = new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (activity != null) {
						activity.invalidateOptionsMenu();
					}
				}
			};
			handler.post(updateMenu);
		}

		public static class BandSyncDialog extends DialogFragment {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// The target fragment set in goBack supplies the mode to reset.
				final ActivityAlertFragment fragment = (ActivityAlertFragment) getTargetFragment();

				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

				builder.setMessage(getResources().getString(R.string.aw))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Clearing mode first makes the second goBack finish the activity
								// instead of showing the dialog again.
								fragment.mode = 0;
								if (fragment.goBack() == false) {
									getFragmentManager().popBackStackImmediate();
								}
							}
						})
						.setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel only closes the dialog, leaving mode and the screen
								// unchanged.
								dialog.cancel();
							}
						});
				return builder.create();
			}

		}
	}
		
	@Override
	public void onBackPressed() {
		// Back goes through goBack, so a nonzero mode shows the dialog instead of closing.
		if(alertFragment != null) {
			alertFragment.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		View androidView = this.findViewById(R.id.Iy);
			
		WidgetUtil.recycleView(androidView);
	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
