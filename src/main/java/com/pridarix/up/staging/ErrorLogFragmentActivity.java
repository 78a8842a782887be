/*
 * Hosts a single BandEventsFragment in the layout container and tracks which fragment is visible.
 * onCreate first looks for a fragment the fragment manager restored under one of the known tags,
 * and only creates and adds a new one when none exists, so recreation does not add a second copy.
 * The visible tag is saved in onSaveInstanceState and read back at the start of onCreate. Between
 * onResume and onPause the activity is registered as a BandManager listener.
 */
package com.pridarix.up.staging;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

public class ErrorLogFragmentActivity extends UpActivity implements BandManager.OnBandEventListener {

	private static final String LOG_TAG = "ErrorLogFragmentActivity";
	
	private static final String BAND_EVENTS_TAG = "band_events";
	
	private String[] fragmentTags   = {BAND_EVENTS_TAG};

	private Fragment visibleFragment;

    private Fragment bandEventsFragment = null;

	private String visibleTag;
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
        JBLog.debug(LOG_TAG, "onCreate");
        visibleTag = null;
        // The saved tag is read before super.onCreate, which is where the framework restores the
        // previous fragments that findExistingFragment then finds.
        if (savedInstanceState != null) {
        	visibleTag = savedInstanceState.getString("visible", null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cJ);
        visibleFragment = findExistingFragment();
        if (visibleFragment == null) {
      	  bandEventsFragment = new BandEventsFragment();
	      showFragment(null, bandEventsFragment, BAND_EVENTS_TAG);
	      visibleFragment = bandEventsFragment;
        } else {
      	  restoreFragment(visibleFragment, savedInstanceState);
        }
    }
	
    
    @Override
	public void onBackPressed() {
    	// Back finishes the activity only while the band events fragment is visible; otherwise the
    	// press is consumed and nothing happens, since the default handling is not called.
    	if (visibleFragment == bandEventsFragment) {
    		finish();
    	}
    }
    
    
    
    @Override
    public void onResume() {
    	JBLog.debug(LOG_TAG, "#LOGEVENT# ErrorFragmentActivity: setting listeners");
        // Registered here and removed in onPause, so band events reach this activity only while it
        // is resumed.
        BandManager.getInstance().addBandListener((BandManager.OnBandEventListener) this);
        super.onResume();   
    }
    
    @Override
	public void onPause() {
    	super.onPause();
        BandManager.getInstance().removeBandListener(this);
	}

    
	@Override
	public void onContentChanged() {
		// Runs after setContentView and applies the default typeface to the whole view tree under
		// the content root.
		WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}
	
	private Fragment findExistingFragment() {
		FragmentManager fm = getFragmentManager();
		Fragment fragment = null;
	    // Tags are checked in array order and the first fragment found is returned; null means
	    // none was restored.
	    for (int i = 0; i < fragmentTags.length; i++) {
	        String tag = fragmentTags[i];
	      	fragment = fm.findFragmentByTag(tag);
	      	if (fragment != null) {
	      		return fragment;
	      	}
	    }
		return fragment;
		
	}
	
	protected void showFragment(Fragment oldFragment, Fragment newFragment, String tag) {
		// The remove and add go in one transaction; commit applies it later, but visibleFragment
		// and visibleTag are updated at once.
		FragmentTransaction transaction = beginTransaction();
		if (oldFragment != null) {
			transaction.remove(oldFragment);
		}
		transaction.add(R.id.mM, newFragment,tag);
		transaction.commit(); 
		visibleFragment = newFragment;
		visibleTag = tag;
	}
	
	private void restoreFragment(Fragment retrieved, Bundle savedInstanceState) {
		String tag = retrieved.getTag();
		// Only the band events tag is recognised; a fragment under any other tag stays
		// visibleFragment without being assigned to bandEventsFragment.
		if (tag.equals(BAND_EVENTS_TAG)) {
			bandEventsFragment = retrieved;
		} 
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	   super.onSaveInstanceState(savedInstanceState);
	   if (visibleFragment != null) {
		   JBLog.debug(LOG_TAG, "onSaveInstanceState >>> visible fragment is " + visibleTag);
		   // Read back in onCreate under the same "visible" key.
		   savedInstanceState.putString("visible", visibleTag);
	   }
	   
	}
	
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        JBLog.debug(LOG_TAG,"onCreateOptionsMenu");
        // Returning true lets the menu show even though no items are added here.
        return true;
    }
	
	 @Override
	    public boolean onOptionsItemSelected (MenuItem item) {
	        return super.onOptionsItemSelected(item);
	 }
	 
	 

	@Override
	protected void onActivityResult( int requestCode, int resultCode,Intent data ) {
	

	}

	

	@Override
	public void onBandEvent(BandManager.BandEvent bandEvent, JBand band) {
		
		
	}
	
    public FragmentTransaction beginTransaction() {
        return getFragmentManager().beginTransaction();
    }

    public FragmentManager fragmentManager() {
        return getFragmentManager();
    }
	
	
	
	
	
}
