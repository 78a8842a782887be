/*
 * Hosts the place picker: it builds an EatLocationView in onCreate, returns that same view from
 * onCreateView, and starts and stops its map and location updates in onResume and onPause. A
 * search action view feeds typed text through a delayed runnable, or submitted text straight away,
 * into the view's loadPlaces. The fields queryText and pendingQuery are shared between typing and
 * submitting so the same text is not loaded twice. When a row is tapped, clickListener passes the
 * selected place and the fix accuracy to the hosting activity, which must implement
 * FoodItemListener, and then pops this fragment off the back stack.
 */
package com.pridarix.up.eat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Place;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.utils.WidgetUtil;

public class EatLocationFragment extends UpFragment 
                                   implements SearchView.OnQueryTextListener {

    private static final String TAG = "armstrong.eat.EatLocationFragment";
    /**
     * Hosting activity, cast in onAttach; onResume uses it to register this fragment as the
     * current one.
     */
    private FoodItemListener foodItemListener;

    private EatLocationView locationView;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Text most recently passed to loadPlaces, either by the delayed runnable or by submit; submit
     * compares against it to skip reloading the same text.
     */
    private String queryText;
    /**
     * Latest scheduled delayed search, kept so the next keystroke or a submit can remove it before
     * it runs.
     */
    private DelayedGetPlaces pendingQuery;
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		JBLog.debug(TAG, "onAttach");
		try {
			if (activity == null) JBLog.debug(TAG, "activity in null"); 
			// The cast fails for an activity that does not implement FoodItemListener, and the
			// catch rethrows it with the activity named in the message.
			foodItemListener = (FoodItemListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FoodItemListener");
		}
	}

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        // Built once and reused as the action view each time the options menu is created.
        searchView = new SearchView(getActivity());
        searchView.setQueryHint(getString(R.string.cx));
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        
        setHasOptionsMenu(true);

        // The view is created here rather than in onCreateView because createMap needs the saved
        // state, and onCreateView just returns this instance.
        locationView = new EatLocationView(getActivity(), clickListener);
        locationView.createMap(state);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        getUpActivity().setActionBarTitleRes(R.string.cD);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Only a missing Play services install shows the error dialog; other statuses go straight
        // on to map initialisation.
        if (status == ConnectionResult.SERVICE_MISSING) {
            GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0).show();
        }
        
        // Start up the maps package
        MapsInitializer.initialize(getActivity());
        
        // Counterpart of stopLocating in onPause; it resumes the MapView and requests fresh fixes
        // on every resume.
        locationView.startLocating();

        foodItemListener.setCurrentFragment(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        locationView.stopLocating();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	JBLog.debug(TAG, "onDestroy()");

    	// release destroys the MapView and drops the view's location manager, so the view cannot
    	// be restarted after this.
    	locationView.release();
    	locationView = null;
        searchView = null;
        searchMenuItem = null;
    	
        foodItemListener = null;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	JBLog.debug(TAG, "onDestroyView()");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return locationView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        
        searchMenuItem = menu.add(getString(R.string.cC));
        searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
        searchMenuItem.setActionView(searchView);
        
        /* SHOW_AS_ACTION_ALWAYS(2) + SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW(8) */
        searchMenuItem.setShowAsAction(2 + 8);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Delay search until the user has stopped typing for 2 seconds
        
        if (pendingQuery != null) {
            UpHandler.removeCallbacks(this, pendingQuery);
        }
        
        // Lengths 1 to 3 schedule nothing, and the earlier search was already removed above. For
        // example, "piz" leaves no search pending, "pizz" schedules one, and clearing the box
        // schedules a reload of the default home and work rows.
        if (newText.length() > 3 || newText.length() == 0) {
            pendingQuery = new DelayedGetPlaces();
            pendingQuery.query = newText;
            UpHandler.postDelayed(this, pendingQuery, 2000);
        }
        
        return true;
    }
    
    private class DelayedGetPlaces implements Runnable {
        String query;

        @Override
        public void run() {
            // Recording the text lets a later submit of the same text skip a second request.
            queryText = query;
            locationView.loadPlaces(query);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        
        searchMenuItem.collapseActionView();

        // If the delayed search already loaded this exact text, nothing reloads; otherwise the
        // pending search is removed so it cannot fire a second load after this immediate one.
        if (!query.equals(queryText)) {
            if (pendingQuery != null) {
                UpHandler.removeCallbacks(this, pendingQuery);
            }
            queryText = query;
            locationView.loadPlaces(query);
        }

        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            JBLog.debug(TAG, "back UP actionbar clicked");
            // The up button recycles the view and pops the back stack, but the superclass still
            // supplies the return value.
            WidgetUtil.recycleView(getView());
            getUpActivity().getFragmentManager().popBackStackImmediate();
            break;

        }

        return super.onOptionsItemSelected(item);
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Update the selected place with the activity (it should be an instance of our Activity).
            if (getActivity() instanceof FoodItemListener) {
                // The view's item click listener sets this selection just before it calls this
                // listener.
                Place place = locationView.getSelectedPlace();
                if (place != null) {
                    ((FoodItemListener)getActivity()).setPlace(place);
                    
                    JBLog.debugToLogcat(TAG, "latitude = " + place.lat);
                    JBLog.debugToLogcat(TAG, "longitude = " + place.lon);
                    JBLog.debugToLogcat(TAG, "distance = " + place.distance);
                    // getAccuracy gives the last fix's accuracy truncated to an int, or 0 without
                    // a fix, and that number is what setMealType receives.
                    int accuracy = locationView.getAccuracy();
                    JBLog.debugToLogcat(TAG, "accuracy = " + accuracy);
                    ((FoodItemListener)getActivity()).setMealType(accuracy);
                }
            }
            
            // The fragment is popped whether or not a place was handed over.
            WidgetUtil.recycleView(getView());
            
            // Pop ourself off the activity back stack.
            getUpActivity().getFragmentManager().popBackStackImmediate();
        }
        
    };
    
}
