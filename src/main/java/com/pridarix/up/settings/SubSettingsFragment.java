/*
 * Hosts one settings or help screen, chosen by a "settings" URI passed in the fragment arguments.
 * It builds the matching AbstractSettingsView inside an inflated LinearLayout and sets the action
 * bar title, the status bar colour and the up indicator for it. An integer dirtyState, mirrored
 * into a saved Bundle, controls which action bar items appear and whether leaving asks to discard
 * changes. Done saves per screen: some screens write the current user to the database, while
 * others first make sure a band is ready or start a band sync, whose result comes back through
 * onActivityResult to saveSettingsAndClose. Cancel, up and back go either to a static
 * AlarmChangeListener or to goBack.
 */
package com.pridarix.up.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.help.HelpTroubleShootingSubView;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.settings.SettingsUtils.Links;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import junit.framework.Assert;

/**
 * Fragment per View for Sub Settings Objects 
 */

public class SubSettingsFragment extends UpFragment {
	
	private static final String TAG = "armstrong.settings.SubSettingsFragment";
	
	static final int DEFAULT_ROOT_TYPE = 1;
	
	/**
	 * Item ids passed to menu.add. The Done item uses the literal id 1, which handleBackPressed
	 * also looks up. MENU_ID_CLOSE is used by the Help item, not by a close item.
	 */
	private static final int MENU_ID_CLEAR = 2;
	private static final int MENU_ID_CLOSE = 3;	
	private static final int MENU_ID_ACTION = 4;	
	/**
	 * These bits sit at 1024 and above, clear of the action bar display options packed into the
	 * low bits of the same int, so applyUriFlags can mask them out. No case in getFlagsForUri sets
	 * FLAG_CLOSE_ICON.
	 */
	private static final int FLAG_CLOSE_ICON = 1<<10;
	private static final int FLAG_ADD_ICON = 1<<11;
	private static final int FLAG_HELP_ICON = 1<<12;
	private static final int FLAG_MORE_ICON = 1<<13;
	
	/**
	 * Set to true only by the right-rail screens in createSettingsView. It then selects the
	 * alternate up indicator in applyUriFlags and the alternate Done icon in onCreateOptionsMenu.
	 */
	boolean useRightRail;
	
	
	/**
	 * 0 means nothing to save. onOptionsItemSelected also tests for 80 and 512. Change it through
	 * setDirty so the saved bundle and the menu follow.
	 */
	private int dirtyState;
	/**
	 * Holds the "dirty" value across restarts. Created lazily by getSavedState and replaced by the
	 * restored bundle in onActivityCreated.
	 */
	private Bundle savedState;
	/**
	 * The single view built by createSettingsView. It stays null if the URI scheme is not
	 * "settings".
	 */
	protected AbstractSettingsView currentView = null;
	/**
	 * The attached activity, which goBack finishes when nothing is dirty.
	 */
	Activity activity;
	
	private View rootView;
	private Bundle arguments;
	/**
	 * The "index" argument. It is passed as the last argument of every onSettingsChanged call.
	 */
	private int indexUri;

	/**
	 * Static, so every instance shares one listener. onDestroy of any instance clears it.
	 */
	private static AlarmChangeListener alarmChangeListener = null;
	/**
	 * Captured in onPrepareOptionsMenu. handleBackPressed dereferences it, so back must not be
	 * handled before the menu has been prepared once.
	 */
	Menu menu;
	/**
	 * The user snapshot filled in by the Done handling. savePendingUser consumes it and clears it.
	 */
	private User pendingUser;
	private boolean isFreshAlarm;
	
	/**
	 * Creates the bundle on first use, so callers such as setDirty can put values without a null
	 * check.
	 */
	public Bundle getSavedState() {
		if(savedState == null)
			savedState = new Bundle();
		return savedState;
	}

	public void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Adopts the restored bundle so onStart reads the "dirty" value from before recreation.
		this.savedState = savedInstanceState;
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JBLog.debug(TAG, "onAttach()");
		
		try {
			this.activity = activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JBLog.debug(TAG, "onCreate()");
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		JBLog.debug(TAG, "onCreateView");
		Uri uri = null;
		// Expected keys are "data" (a settings URI string), "index" (int) and "IS_FRESH_ALARM"
		// (boolean). The bundle is kept in a field because the reminders view receives it.
		arguments = getArguments();
		if(arguments != null)
		{
			uri = Uri.parse( arguments.getString( "data" ) );
			indexUri= arguments.getInt( "index");
			isFreshAlarm = arguments.getBoolean("IS_FRESH_ALARM");
		}
		
		// Runs before the options menu is requested, because onCreateOptionsMenu reads currentView
		// and useRightRail, and both are set here.
		rootView = createSettingsView( uri, savedInstanceState );
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		WidgetUtil.recycleView( rootView );
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Kept so handleBackPressed can check whether the Done item is visible.
		this.menu= menu;
	}

	//build settings view
	private View createSettingsView( Uri uri, Bundle savedInstanceState )
	{
		// Each matched link creates a view, sets the title, adds the view to the container and
		// colours the status bar. A URI with another scheme returns the empty container.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE );
		LinearLayout rootView = (LinearLayout) inflater.inflate( R.layout.gi, null );
		if ( uri.getScheme().equals( "settings" ) )
		{
			uri.getLastPathSegment();
			
			useRightRail= false;
			// URI_MATCHER turns the URI path into a Links id, and the same matcher is used by the
			// flag and menu code.
			switch (SettingsUtils.URI_MATCHER.match( uri ))
			{
			case Links.SETTINGS_NOTIFICATIONS_ID:
				JBLog.debug(TAG, "create notification settings");
				currentView = new NotificationSettingsView( this );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
			    
				// Has an effect only when the host is SubSettingsFragmentActivity.
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
				
			case Links.SETTINGS_PRIVACY_ID:
				currentView = new PrivacyView( this );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.HELP_ID:
				currentView = new HelpView( getActivity() );
				getUpActivity().setActionBarTitleRes(R.string.ar);
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.HELP_ABOUT_ID:
				currentView = new AboutView( getActivity() );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.HELP_RESET_ID:
				getUpActivity().setActionBarTitleRes(R.string.ar);
				currentView= new SoftResetView( getActivity() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			// Opening the debug link throws, so no view is ever built for it here.
			case Links.SETTINGS_DEBUG_ID:
				// Debug settings
				throw new RuntimeException("Debug settings shouldn't be accessible on external release!");
				
			case Links.SETTINGS_USERS_ID:
				currentView = new UserSettingsView( this );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;			
				
			case Links.IDLE_ALERTS_ID:
				// Right-rail screens share the du background and set useRightRail before the view
				// is created.
				rootView.setBackgroundResource(R.drawable.du);
				useRightRail= true;
				currentView= new ActivityReminderView( this );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.I));
				break;				
			case Links.REMINDERS_ID:
				rootView.setBackgroundResource(R.drawable.du);
				useRightRail= true;
				currentView = new RemindeInfoView(this);
				((RemindeInfoView)currentView).setArguments(arguments);
				getUpActivity().setActionBarTitle(currentView.getTitle());
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.fE));
				break;
				
			// The smart alarm info screen sets no action bar title, so whatever title was shown
			// before stays.
			case Links.SMART_ALARM_INFO_ID:
				rootView.setBackgroundResource(R.drawable.du);
				useRightRail= true;
				currentView= new SmartAlarmInfoView(this);
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.fE));
				break;
			case Links.HELP_TROUBLESHOOTING_SUBMENU_ID:
				currentView = new HelpTroubleShootingSubView( getActivity() );
				getUpActivity().setActionBarTitleRes(R.string.Tu);
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.CALIBRATION_ID:
				currentView = new CalibrationView( getActivity() );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.CALIBRATION_CALIBRATE_ID:
				// The "index" argument is read a second time here and passed to CalibrateView as
				// router_type.
				int router_type = getArguments().getInt( "index" );
				// The view gets a Holo Light themed context, while the fragment itself is passed
				// as a separate argument.
				currentView = new CalibrateView( new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light), this, router_type);
				getUpActivity().setActionBarTitleWithColor( currentView.getTitle() ,true);
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.CALIBRATION_HELP_ID:
				currentView = new CalibrationHelpView(getActivity() );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			// No status bar colour is applied for this screen, so the previous colour remains.
			case Links.CALIBRATION_RECORD_ID:
				currentView = new CalibrationRecordView(getActivity() );
				getUpActivity().setActionBarTitle( currentView.getTitle() );
				rootView.addView( currentView );
				break;
			case Links.GETTING_STARTED_ID:
				currentView = new GettingStartedView( getActivity() );
				getUpActivity().setActionBarTitleRes(R.string.ls);
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			
			case Links.REGULATORY_ID:
				getUpActivity().setActionBarTitleRes(R.string.fr);
				currentView= new RegulatoryView(getActivity());
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
				
			case Links.POWERNAP_ID:
				JBLog.debug(TAG, "Power Nap Right Rail View");
				currentView = new PowerNapRightRailView(this);
				useRightRail = true;
				getUpActivity().setActionBarTitle(currentView.getTitle());
				rootView.addView( currentView );				
				applyStatusBarColor(getResources().getColor(R.color.fE));
				break;
				
			case Links.POWER_NAP_ID:
				JBLog.debug(TAG, "Power Nap View");
				currentView = new PowerNapView(this);
				getUpActivity().setActionBarTitle(currentView.getTitle());
				applyStatusBarColor(getResources().getColor(R.color.fE));
				rootView.addView( currentView );
				break;
			case Links.STOPWATCH_ID:
				JBLog.debug(TAG, "Stop Watch Right Rail View");
				currentView = new StopwatchView(this);
				useRightRail= true;				
				getUpActivity().setActionBarTitle(currentView.getTitle());
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.hR));
				break;
			// The title depends on the current band: R.string.CA for a Pele band, R.string.PI for
			// any other type or for no band.
			case Links.FIND_BAND_ID:
				JBand info = BandManager.getInstance().getCurrentBand();
				if( info != null && info.getBandType() == BandManager.BandType.Pele )
				{
					getUpActivity().setActionBarTitleRes( R.string.CA );		
				}
				else
				{
					getUpActivity().setActionBarTitleRes( R.string.PI );
				}
				FindBandView findBandView = new FindBandView( getActivity() );
				// The map is built from the saved state here, and onDestroy tears it down with
				// destroyMap.
				findBandView.createMap( savedInstanceState );
				rootView.addView( findBandView );
				currentView = findBandView;

				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			case Links.SLEEP_MODE_RIGHT_RAIL_ID:
			{
				JBLog.debug(TAG, "Sleep Mode Right Rail View");
				currentView = new SleepModeRightRailView(this);
				useRightRail = true;
				
				getUpActivity().setActionBarTitle(currentView.getTitle());
				rootView.addView( currentView );
				
				applyStatusBarColor(getResources().getColor(R.color.fE));
				break;
			}
			case Links.SETTINGS_APPLICATION_ID:
				JBLog.debug(TAG, "Create application settings");
				currentView = new ApplicationSettingsView(this);
				getUpActivity().setActionBarTitle(currentView.getTitle());
				rootView.addView( currentView );
				applyStatusBarColor(getResources().getColor(R.color.P));
				break;
			default:
				// assertTrue with false throws AssertionFailedError, so an unknown link never
				// reaches the refresh below.
				Assert.assertTrue("Unknown setting link - " + uri.toString(), false);
				break;
			}
			// applyUriFlags must follow the switch, because the up indicator it picks depends on
			// useRightRail set above.
			currentView.refresh();
			applyUriFlags( uri );
		}
		return rootView;
	}
	
	private void applyStatusBarColor(final int color )
	{
		// Under any other host activity the colour is ignored.
		if(getActivity() instanceof SubSettingsFragmentActivity ) ((SubSettingsFragmentActivity)getActivity()).setStatusBarColor( color );		
	}
	
	/**
	 * Stores the value in both the field and the bundle, then posts invalidateOptionsMenu so the
	 * Done item reflects the new state. The Handler binds to the calling thread's Looper, so this
	 * must be called from a Looper thread such as the main thread. The null check covers the
	 * fragment being detached before the post runs.
	 */
	void setDirty( int dirty )
	{
		dirtyState = dirty;
		getSavedState(); 
		savedState.putInt( "dirty", dirty );
		new Handler().post( new Runnable(){
			@Override
			public void run()
			{
				Activity activity = getActivity();
				if ( activity != null)
				{
					activity.invalidateOptionsMenu();
				}
			}});
	}
	
	@Override
	public void onStart() {
		JBLog.debug(TAG, "onStart()");
		super.onStart();
		// Every start restores dirtyState from the stored value, so the Done button and discard
		// prompt carry over from an earlier visit.
		setDirty( getSavedState().getInt( "dirty", 0 ) );
	}

	@Override 
	public void onDestroy()
	{
		// Clearing the static listener here affects every instance, not just this one.
		super.onDestroy();
		
		JBLog.debug(TAG, "onDestroy()");
		alarmChangeListener = null;
	
		if ( currentView != null && currentView instanceof FindBandView )
		{
			((FindBandView)currentView).destroyMap();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		JBLog.debug(TAG, "onResume()");

		currentView.refresh();
		
		if ( currentView != null && currentView instanceof FindBandView )
		{
			// Only SERVICE_MISSING shows the Play Services error dialog. Any other status goes
			// straight on to initialising maps.
			int status=  GooglePlayServicesUtil.isGooglePlayServicesAvailable( getActivity() );
	        if(status == ConnectionResult.SERVICE_MISSING) {
	        	int requestCode = 0;
	            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
	                    getActivity(), requestCode);
	            dialog.show();
	        }
	        
			MapsInitializer.initialize(getActivity());
		}
		
		currentView.onHide();
		
	}


	@Override
	public void onPause(){
		super.onPause();

		JBLog.debug(TAG, "onPause()");
		currentView.onReload();
	}
	
	int getFlagsForView( AbstractSettingsView view )
	{
		String path= view.getHelpId();

		Uri.Builder builder = new Uri.Builder();
		builder.scheme( "settings" );
		builder.authority( "com.pridarix.up" );
		builder.path( path );
		Uri uri = builder.build();
		
		return getFlagsForUri( uri );
	}
	
	/**
	 * The flags depend on dirtyState. For SETTINGS_USERS_ID with dirtyState 0 the result is 12 and no Done
	 * button is shown. After setDirty(80) it becomes FLAG_ADD_ICON | 12 = 2060, and Done appears
	 * on the next menu rebuild.
	 */
	private int getFlagsForUri( Uri uri )
	{
		// Low bits are action bar display options, the FLAG_* bits select the menu items
		int props = 12;
		
		// The listed settings screens show Done only while dirtyState is non-zero. The goal
		// screens always show it, calibration gets Help and POWERNAP_ID gets More. Every other
		// link keeps 12.
		switch ( SettingsUtils.URI_MATCHER.match( uri ))
		{
		case Links.SMARTALARM_ID:
		case Links.IDLE_ALERTS_ID:
		case Links.SETTINGS_PRIVACY_ID:
		case Links.POWER_NAP_ID:
		case Links.SETTINGS_NOTIFICATIONS_ID:
		case Links.SETTINGS_APPLICATION_ID:
		case Links.SETTINGS_DEBUG_ID:
			if (dirtyState != 0) 
				props = FLAG_ADD_ICON | 12;
			break;
			
		case Links.SETTINGS_USERS_ID:			
			if (dirtyState != 0) 
				props = FLAG_ADD_ICON | 12;
			break;
				
		// These links add Done regardless of dirtyState.
		case Links.SLEEP_GOAL_ID:
		case Links.LINK_ID_10:
		case Links.MEAL_GOAL_ID:
			props = FLAG_ADD_ICON | 12;
			break;
			
		case Links.CALIBRATION_ID:
			props = FLAG_HELP_ICON | 12;
			break;

		case Links.POWERNAP_ID:
			props = FLAG_MORE_ICON | 12;
			break;

		}
		return props;
	}
	
	//manages icons seen in actionbar
	private void applyUriFlags( Uri uri )
	{
		// For example, a dirty users screen gives 2060. The mask below reduces it to 12 before it
		// is handed to the action bar.
		int flags= getFlagsForUri( uri );
		
		// Up stays enabled unless FLAG_CLOSE_ICON is set, which getFlagsForUri never does, so the
		// up indicator below is always applied.
		boolean showHome = (flags & FLAG_CLOSE_ICON) == 0;
		flags &= ~(FLAG_CLOSE_ICON | FLAG_ADD_ICON);

		getUpActivity().getSupportActionBar().setDisplayOptions( flags );
		getUpActivity().getSupportActionBar().setDisplayHomeAsUpEnabled( showHome );

		if (showHome){
			getUpActivity().getSupportActionBar().setHomeAsUpIndicator( useRightRail? R.drawable.cY: R.drawable.cX );
		}
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first stops each rebuild triggered by setDirty from adding duplicate items.
		menu.clear();
		
		/* Icon of the Done button */
		int keyId = useRightRail ? R.drawable.lE: R.drawable.lC;
		// Computed at every rebuild, so the Done item follows the current dirtyState.
		int flags= getFlagsForView( currentView );
		
		/* Create Done Button */
		if ( (flags & FLAG_ADD_ICON) != 0L )
		{
			// Id 1 is matched by "case 1" in onOptionsItemSelected and by findItem(1) in
			// handleBackPressed.
			MenuItem item = menu.add(0, 1, Menu.NONE, getResources().
					getString(R.string.Iq));
			item.setIcon(keyId);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		/* Create Cancel button */
		if ( (flags & FLAG_CLOSE_ICON) != 0L )
		{
			MenuItem item = menu.add(0, MENU_ID_CLEAR, Menu.NONE, getResources().
					getString(R.string.Il));
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		/* Create Help Button */
		if ( (flags & FLAG_HELP_ICON) != 0L )
		{
			MenuItem item = menu.add(0, MENU_ID_CLOSE, Menu.NONE, getResources().
					getString(R.string.Im));
			item.setIcon(R.drawable.kO);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		/* Create Action Button */
		if ( (flags & FLAG_MORE_ICON) != 0L )
		{
			MenuItem item = menu.add(0, MENU_ID_ACTION, Menu.NONE, getResources().getString(R.string.Ir));
			item.setIcon(R.drawable.jV);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// A local copy shadows the field for the rest of the method.
		AbstractSettingsView currentView = SubSettingsFragment.this.currentView;
		Uri.Builder builder = new Uri.Builder();
		builder.scheme( "settings" );
		builder.authority( "com.pridarix.up" );
		builder.path( currentView.getHelpId() );
		Uri uri = builder.build();
		// The Links id of the current screen. It selects the save branch for Done and the target
		// for Help and More.
		int id = SettingsUtils.URI_MATCHER.match(uri);

		boolean stopProcessing = false;
		switch ( item.getItemId() )
		{
		//Done button
		case 1:
		{
			// Inside the labelled block, some cases return early, "break saveChanges" skips the
			// transaction, and a plain break runs it.
			SQLiteDatabase db= ArmstrongProvider.getDatabase();
			// "break saveChanges" skips the transaction below. A plain "break" (privacy and activity alert)
			// runs it. Both then reset dirtyState and fall through to the cancel path.
			saveChanges:
			{
				switch ( id )
				{
				case Links.IDLE_ALERTS_ID:
					try
					{
						User userAuthed = User.builder.query( db, User.getCurrent().xid );
						// Band work runs only when getItemCount for the queried user returns 16.
						// Any other value simply returns true.
						if ( currentView.getItemCount( userAuthed ) == 16 )
						{
							pendingUser= userAuthed;
							JBand band = BandManager.getInstance().getBand( userAuthed );
							if (band != null && !band.isLegacy())
							{
								// If ensureBandReady reports true, nothing else happens and the
								// view is not registered as a band listener.
								if ( BandUtils.ensureBandReady( band, (FragmentActivity)getActivity() ))
								{
									return true;
								}
								// The view is registered so it receives band events. Unregistering
								// is left to the caller of removeBandEventListener.
								if ( currentView instanceof BandManager.OnBandEventListener )
									BandManager.getInstance().addBandListener(( BandManager.OnBandEventListener )currentView);
							}
							else
							{
								// With no band or a legacy band, a sync is started. Its result
								// comes back through onActivityResult.
								BandSyncActivity.launchSyncFromFragment( this, false );
							}
							userAuthed.setBandActiveAlert();
						}
					}
					catch( Exception ex )
					{
						// Any exception is only logged, and the item still counts as handled.
						JBLog.error(TAG, "Exception: " + ex.getMessage()  );
					}
					// The idle alerts case always returns here, so it never reaches the transaction or the
					// cancel path.
					return true;
					
				case Links.SETTINGS_USERS_ID:
				{
					User userAuthed = User.builder.query( db, User.getCurrent().xid );
					currentView.getItemCount( userAuthed );
					pendingUser= userAuthed;
					
					// With 80, the user is saved and the screen closed directly, without checking
					// any band. Any other value goes through band readiness.
					if( dirtyState == 80)
					{
						saveSettingsAndClose();
					}
					else
					{
						JBand band = BandManager.getInstance().getBand( userAuthed );
						if (band != null && !band.isLegacy())
						{
							if ( BandUtils.ensureBandReady( band, (FragmentActivity)getActivity() ))
							{
								return true;
							}
							else if ( band.isWearableType() )
							{	
								// For a wearable band, this calls the sync result handler directly
								// with resultCode 0, which saves and closes. A ready band that is
								// not wearable leaves the screen open with nothing saved.
								onActivityResult( BandSyncActivity.REQUEST_CODE_SYNC, 0, null );
							}
						}
						else
						{
							BandSyncActivity.launchSyncFromFragment( this, false );
						}
					}
					return true;
				}
				// The plain break falls out of the switch into the database transaction below.
				case Links.SETTINGS_PRIVACY_ID:
					break;
				// Uses the same band flow as the users screen, but with no shortcut for dirtyState
				// 80.
				case Links.POWER_NAP_ID:
					try
					{
						User userAuthed = User.builder.query( db, User.getCurrent().xid );
						currentView.getItemCount( userAuthed );
						pendingUser= userAuthed;
						
						JBand band = BandManager.getInstance().getBand( userAuthed );
						if (band != null && !band.isLegacy())
						{
							if ( BandUtils.ensureBandReady( band, (FragmentActivity)getActivity() ))
							{
								return true;
							}
							else if ( band.isWearableType() )
							{	
								onActivityResult( BandSyncActivity.REQUEST_CODE_SYNC, 0, null );
							}
						}
						else
						{
							BandSyncActivity.launchSyncFromFragment( this, false );
						}
					}
					catch( Exception e )
					{
						JBLog.error(TAG, "Exception: " + e.getMessage() );
					}
					return true;
				case Links.SETTINGS_NOTIFICATIONS_ID:
				{
					// Only dirtyState 512 hands the current user to the view. The transaction is
					// always skipped, and the screen then leaves through the cancel path.
					if( dirtyState == 512)
					{
						dirtyState = 0;
						JBLog.debug(TAG, "SEND POST NOTIFICATION REQUEST");
						currentView.getItemCount( User.getCurrent() );
					}
					break saveChanges;
				}
				case Links.SETTINGS_APPLICATION_ID:
				{
					User current = User.getCurrent();
					currentView.getItemCount( current );
					pendingUser= current;
					// If the value is not 80, nothing is saved and the screen still leaves through
					// the cancel path.
					if( dirtyState == 80 )
					{
						saveSettingsAndClose();
					}			
					break saveChanges;
				}
				case Links.ACTIVITY_ALERT_ID:
					try
					{
						User userAuthed = User.builder.query( db, User.getCurrent().xid );
						// If no user row exists, false reports the item as unhandled and nothing
						// is saved.
						if( userAuthed == null )
						{
							return false;
						}
						currentView.getItemCount( userAuthed );
						pendingUser= userAuthed;
						// saveSettingsAndClose runs from this call first. The plain break then
						// also runs the transaction below.
						onActivityResult( BandSyncActivity.REQUEST_CODE_SYNC, 0, null );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
					break;
				case Links.SETTINGS_DEBUG_ID:
				{
					User current = User.getCurrent();
					currentView.getItemCount( current );
					pendingUser= current;
					if(dirtyState == 80){
						saveSettingsAndClose();
					}			
					break saveChanges;
				}
				// Screens without a save branch just reset dirtyState and leave.
				default:
					break saveChanges;
				}
				
				// Store the edited user and push the sharing settings
				db.beginTransaction();
				try
				{
					// The row is re-read inside the transaction, filled by the view and written
					// back by "xid". The new user is marked current only if that update succeeds.
					User userAuthed = User.builder.query(db,  User.getCurrent().xid );
					currentView.getItemCount( userAuthed );
								
					if( User.builder.updateWhereEquals(db, userAuthed, "xid"))
					{
						User.setCurrent(userAuthed);
						db.setTransactionSuccessful();
						
						// An UpdateSharing request is queued only when bit 1 of sync_state is set
						// on the updated user.
						if( 0 != ( userAuthed.sync_state & 1 ) )
						{
							new SettingsRequest.UpdateSharing(getActivity(),
									Utils.getUserXid((Context) getActivity()),
									null).enqueue();
						}
						
					}

				}
				catch( Exception e )
				{
					JBLog.error(TAG, "Exception: " + e.getMessage() );
				}
				finally
				{
					// SQLite commits here only if setTransactionSuccessful was reached. Otherwise
					// the update is rolled back.
					db.endTransaction();
				}
			}
			// Cleared before falling through, so goBack() finishes the activity instead of asking
			// to discard changes.
			dirtyState = 0;
		}
		// fall through: leave the screen like the cancel button does
		//Cancel button
		case MENU_ID_CLEAR:
		// Up behaves exactly like Cancel.
		case android.R.id.home:
			// With an alarm listener, index 0, null data and indexUri are reported, and the event
			// then goes to the superclass. Without one, goBack() decides.
			if (alarmChangeListener != null)
			{
				// The listener path does not call goBack, so the discard dialog never appears
				// while a listener is set.
				alarmChangeListener.onSettingsChanged(0, null, indexUri);
				stopProcessing = super.onOptionsItemSelected(item);
			}
			else stopProcessing = goBack();
			break;
			
		//Help button
		case MENU_ID_CLOSE:
			
			// Help opens the band overview flow for the stopwatch and sleep mode screens, and the
			// calibration help for every other screen.
			switch ( id )
			{
				case Links.STOPWATCH_ID:
				case Links.SLEEP_MODE_RIGHT_RAIL_ID:
				{	
					JBLog.debug(TAG, "Show Band At A Glance Flow");
					// An implicit intent by action string. If no activity handles it,
					// startActivity throws ActivityNotFoundException.
					Intent intent = new Intent("com.pridarix.up.help.BandAtAGlanceActivity");
					getActivity().startActivity(intent);
					break;
				}

				default:  
					SubSettingsFragmentActivity.showCalibrationHelp(getActivity());
			}
			stopProcessing = true;
			break;	
			
		case MENU_ID_ACTION:

			// More acts only on POWERNAP_ID. It is reported as handled on any screen.
			if( id == Links.POWERNAP_ID )
			{
				SubSettingsFragmentActivity.showPowerNap(getActivity());
			}
			stopProcessing = true;
			break;		
			
		default:
			stopProcessing = super.onOptionsItemSelected(item);
		}
		return stopProcessing;
	}

	/**
	 * Forwards to the shared BandManager. Pair each add with removeBandEventListener.
	 */
	public void addBandEventListener( final BandManager.OnBandEventListener listener )
	{
		BandManager.getInstance().addBandListener(listener);
	}

	public void removeBandEventListener( final BandManager.OnBandEventListener listener )
	{
		BandManager.getInstance().removeBandListener(listener);
	}

	/**
	 * Saves pendingUser when one is set. The UpdateSettings request uses the current user's xid,
	 * which savePendingUser may have just replaced.
	 */
	private void saveSettingsAndClose()
	{
		// Reset first, so the goBack() call below finishes the activity instead of opening the
		// discard dialog.
		dirtyState= 0;
		if( pendingUser != null )
		{
			savePendingUser();
			new SettingsRequest.UpdateSettings(
					getActivity(), User.getCurrent().xid, null).enqueue();
		}
		// goBack() always returns true, so the back stack pop is never reached.
		if (!goBack())
		{
			getFragmentManager().popBackStackImmediate();
		}
	}

	private void savePendingUser()
	{
		// Works only when pendingUser has bit 0x10 of sync_state set. In that case pendingUser is
		// cleared in the finally block even if the update throws. Otherwise it is kept.
		if ( pendingUser != null &&  0 != ( pendingUser.sync_state & 0x10 ) )
		{			
			SQLiteDatabase db= ArmstrongProvider.getDatabase();
			db.beginTransaction();
			try
			{
				User userAuthed = User.builder.query( db, User.getCurrent().xid );
				if( userAuthed != null )
				{
					// The copied fields are written onto a freshly queried row, so columns not
					// copied keep their stored values.
					userAuthed.sync_state |= 0x10;

					userAuthed.basic_info= pendingUser.basic_info();
					userAuthed.power_nap= pendingUser.power_nap();
					userAuthed.active_alert= pendingUser.active_alert();					
					userAuthed.power_nap= pendingUser.power_nap();
					userAuthed.enable_bandless= pendingUser.enable_bandless;
					
					if(  User.builder.updateWhereEquals( db, userAuthed, "xid" ))
					{
						User.setCurrent( userAuthed );
						db.setTransactionSuccessful();
					}
				}
			}
			finally
			{	
				db.endTransaction();
				pendingUser= null;
			}
		}
	}
	
	/**
	 * While dirty, this shows BandSyncDialog aimed at this fragment. When clean, it finishes the
	 * activity, and with no attached activity it does nothing.
	 */
	public boolean goBack()
	{
		JBLog.debug(TAG, "goBack()");
		
		if ( dirtyState != 0 )
		{	
			final BandSyncDialog bandSyncDialog = new BandSyncDialog();
			bandSyncDialog.setTargetFragment(this, 0);
			bandSyncDialog.show(getFragmentManager(), null);
		}
		else if(activity != null)
		{
			activity.finish();
		}

		return true;
	}
	
	/**
	 * With a listener, only the listener is told. Otherwise a visible Done item means unsaved
	 * changes, so the exit dialog is shown. Without one, goBack decides.
	 */
	public void handleBackPressed()
	{
		JBLog.debug(TAG, "onBackPressed" );
		
		if (alarmChangeListener != null) alarmChangeListener.onSettingsChanged(0, null, indexUri);
		else
		{
			MenuItem doneMenuItem = menu.findItem(1);
			if ( doneMenuItem !=null && 
					doneMenuItem.isVisible() )
			{
				showExitDialog();
			}
			else goBack();
		}
	}

	/**
	 * The positive button finishes the activity without saving and without resetting dirtyState.
	 * The negative button only logs, and the dialog closes on its own.
	 */
	protected void showExitDialog()
	{
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());

		builder.setTitle(getString(R.string.Vq));
		builder.setMessage(getString(R.string.mG)); 

		builder.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				JBLog.debug(TAG, "dismiss dialog");
				dialog.dismiss();

				getActivity().finish();
			}
		});
		builder.setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				JBLog.debug(TAG, "Stay Here");
			}
		});
		builder.show();
	}

	/**
	 * Only REQUEST_CODE_SYNC results are handled. Code 0 saves and closes. Any other code pushes
	 * alarm, smart alarm, profile and power nap settings for the current user and stays on the
	 * screen.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		JBLog.debug( TAG, "BEVENT onActivityResult activity = "+ getActivity().getClass().getName());

		if( requestCode == BandSyncActivity.REQUEST_CODE_SYNC )
		{
			if( resultCode == 0 )
			{
				saveSettingsAndClose();
			}
			else
			{			
				User current = User.getCurrent(); 					
				current.setBandActiveAlert();
				current.setBandSmartAlarm();
				current.setBandUserProfile();
				current.setBandPowerNap();
			}
		}
	}
	
	/**
	 * Because the field is static, this replaces the listener for every instance.
	 */
	public void setAlarmChangeListener(AlarmChangeListener listener)
	{
		JBLog.debug(TAG, "setAlarmChangeListener()");
		alarmChangeListener = listener;
	}
	
	/**
	 * The buttons reach the fragment's dirtyState and goBack() through the target fragment.
	 */
	public static class BandSyncDialog extends DialogFragment 
	{
		@Override
		public Dialog onCreateDialog( Bundle BundleInstanceState )
		{
			// Requires setTargetFragment with a SubSettingsFragment, as goBack does. Any other
			// target fails this cast.
			final SubSettingsFragment fragment = (SubSettingsFragment) getTargetFragment();
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder( getActivity() );
			builder.setMessage( getResources().getString( R.string.aw ))
				   .setCancelable( false )
			       .setPositiveButton( getString( R.string.aZ ), new DialogInterface.OnClickListener(){
			           @Override
			           public void onClick( DialogInterface dialog, int id )
			           {
			        	   //Yes, leave without saving changes. Clear out changes and continue.
			        	   fragment.dirtyState= 0;
			        	   // dirtyState was cleared just above, so goBack() finishes the activity
			        	   // rather than opening this dialog again.
			        	   if ( !fragment.goBack() )
			        	   {
			        		   getFragmentManager().popBackStackImmediate();
			        	   }
			           }
			       })
			       .setNegativeButton( getString( R.string.bb ),new DialogInterface.OnClickListener()
			       {
			           // Leaves dirtyState unchanged, so the discard prompt appears again on the
			           // next attempt to leave.
			           @Override
			           public void onClick(DialogInterface dialog, int id)
			           {
			        	   //No, stay here.
			        	   dialog.cancel();
			           }
			       } );
			return builder.create();	      
		}
	}
	
	/**
	 * This fragment always calls onSettingsChanged with index 0, null alarm data and its indexUri.
	 */
	public interface AlarmChangeListener
	{
		void onSettingsChanged(final int index, final SubSettingsFragmentActivity.UpdatedAlarmData alarmData, int newAlarmIndex);
	}
}
