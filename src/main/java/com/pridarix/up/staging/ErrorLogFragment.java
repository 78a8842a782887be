/*
 * Lists a band's error-log entries, newest first. onCreate resolves the device for the current
 * band's id, onActivityCreated finds the list in the host activity, and each onResume reloads
 * every entry from the device into a new EventAdapter. Nothing is loaded while the device is null.
 * EventAdapter reverses positions when binding rows, so the stored order is kept and only the
 * display order changes.
 */
package com.pridarix.up.staging;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABErrorLogEvent;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorLogFragment extends Fragment {

	private static final String LOG_TAG = "ErrorLogFragment";

	private static final String ERROR_LOG_TAG = "ErrorLogFragment";
	
    private ListView listView;
    private ABDevice device;
	
	private EventAdapter adapter;
    
	
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.MEDIUM);
    
    
	
    public ErrorLogFragment() {
        super();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Unlike the band events screen, any band type is accepted here; the lookup runs only
        // while device is null.
        if (device == null) {
        	JBand band  = BandManager.getInstance().getCurrentBand();
        	if (band!=null) {
        		device = ABDatabase.database().deviceForSerial(band.getBid());
        	}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ai, container, false);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
        
        // Found through the activity rather than the fragment's own view, so it resolves only
        // after that view is attached.
        listView = (ListView) getActivity().findViewById(R.id.xC);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
    }
    
    private void loadErrorLog() {
    	if (device != null) {
    		// The bounds 0 and Integer.MAX_VALUE span every non-negative int value.
    		ArrayList<ABErrorLogEvent> eventList = 	device.getErrorLogEventsFromTime(0, Integer.MAX_VALUE);
    		adapter = new EventAdapter(getActivity(), eventList);
    		listView.setAdapter(adapter);
    	}
		
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The adapter is rebuilt on each resume, so the list reflects the device's log as of each
    	// return to the screen.
    	loadErrorLog();
    }
    
    private class EventAdapter extends ArrayAdapter<ABErrorLogEvent> {

        public EventAdapter( Context context, ArrayList<ABErrorLogEvent> users) {
            super(context, 0, users);
        }

        /**
         * Binds the row at position to the entry counted from the end of the list: with 5 entries,
         * position 0 shows index 4 and position 4 shows index 0.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Get the data item for this position, newest first
            ABErrorLogEvent errorLogEvent = getItem(getCount() - position - 1);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.aj, parent, false);
                // clear out click callbacks and set non-clickable to avoid bad interaction
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
            }
            
            TextView textViewCode = (TextView) convertView.findViewById(R.id.xJ);
            TextView textViewTimeStamp = (TextView) convertView.findViewById(R.id.xM);
            
            textViewCode.setText("Code: "+errorLogEvent.code);
            // The product is computed in long, so large values stay exact: a timestamp of
            // 3,000,000 seconds gives 3,000,000,000 ms, which is above the int maximum of
            // 2,147,483,647.
            textViewTimeStamp.setText(dateFormat.format(new Date(1000l*(long)errorLogEvent.timestamp)));
            

            // Return the completed view to render on screen
            return convertView;



        }
    }
    
   
}
