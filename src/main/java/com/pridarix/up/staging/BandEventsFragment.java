/*
 * Shows stored band events in a paged, filterable list. The Spinner's selected position picks a
 * row of EVENT_FILTERS, and each selection resets the page offset and calls loadEvents. loadEvents
 * fetches one page through BandEvent.getBandEvents and passes it to updateAdapter, where
 * checkFilter keeps and labels the matching events and a fresh EventAdapter is installed on the
 * list. The scroll listener moves offset one page forward when the last row comes into view, and
 * one page back when the list scrolls from its second row to its first. offset, filterIndex and
 * events are shared by these steps, and both views are looked up in the host activity, so
 * onActivityCreated must run before any load.
 */
package com.pridarix.up.staging;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.BandEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class BandEventsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	protected static final String LOG_TAG = "BandEventsFragment";
	private static final String FRAGMENT_TAG = "BandEventsFragment";


	/**
	 * Each row is the filter for the spinner entry at the same position, so the spinner's string
	 * array must have no more than these ten entries. An entry is either an ABBandEventCode,
	 * matched on the event code alone, or a Pair of code and recording type, matched on code plus
	 * param1; checkFilter casts any other entry to ABBandEventCode, so another type would throw.
	 * Row 0 holds exactly the union of rows 1 to 9, so a code added to a category row must also be
	 * added to row 0 to show under position 0.
	 */
	private static final Object[][] EVENT_FILTERS = {
		// POSITION 0
		{
			ABDefs.ABBandEventCode.BUTTON_PRESS,
			ABDefs.ABBandEventCode.BATTERY_STATE,
			ABDefs.ABBandEventCode.SYNC_DISABLED,
			ABDefs.ABBandEventCode.SYNC_ENABLED,
			ABDefs.ABBandEventCode.SYNC_END_FAIL,
			ABDefs.ABBandEventCode.SYNC_END_OK,
			ABDefs.ABBandEventCode.SYNC_START,
			ABDefs.ABBandEventCode.SYNC_PROGRESS,
			ABDefs.ABBandEventCode.ABDF_CANCELED,
			ABDefs.ABBandEventCode.ABDF_CONNECTING,
			ABDefs.ABBandEventCode.ABDF_PAIRING_FAILED,
			ABDefs.ABBandEventCode.ABDF_PAIRING_START,
			ABDefs.ABBandEventCode.ABDF_PAIRING_SUCCESSFUL,
			ABDefs.ABBandEventCode.ABDF_STATE_CHANGE,
			ABDefs.ABBandEventCode.PAIR_BAND_AGAIN,
			ABDefs.ABBandEventCode.CONNECTED,
			ABDefs.ABBandEventCode.CONNECTING,
			ABDefs.ABBandEventCode.DISCONNECTED,
			ABDefs.ABBandEventCode.LIVE_STEP_DATA,
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.POWER_NAP),
			ABDefs.ABBandEventCode.ALARM_DISMISSED,
			ABDefs.ABBandEventCode.NAP_ALARM_FIRED,
			ABDefs.ABBandEventCode.SMART_ALARM_FIRED,
			ABDefs.ABBandEventCode.SNOOZE_ALARM_FIRED,
			ABDefs.ABBandEventCode.GET_ACTIVE_ALERT_FIRED,
			ABDefs.ABBandEventCode.BAND_FATAL_FAULT,
			ABDefs.ABBandEventCode.BAND_RESET_FAIL,
			ABDefs.ABBandEventCode.BAND_RESET_OK,
			ABDefs.ABBandEventCode.BAND_DELETE_COMPLETE,
			ABDefs.ABBandEventCode.UNRECOVERABLE_CONNECT_ERROR
		},
		// POSITION 1
		{
			ABDefs.ABBandEventCode.BUTTON_PRESS
		},
		// POSITION 2
		{
			ABDefs.ABBandEventCode.BATTERY_STATE
		},
		// POSITION 3
		{
			ABDefs.ABBandEventCode.SYNC_DISABLED,
			ABDefs.ABBandEventCode.SYNC_ENABLED,
			ABDefs.ABBandEventCode.SYNC_END_FAIL,
			ABDefs.ABBandEventCode.SYNC_END_OK,
			ABDefs.ABBandEventCode.SYNC_START,
			ABDefs.ABBandEventCode.SYNC_PROGRESS
		},
		// POSITION 4
		{
			ABDefs.ABBandEventCode.ABDF_CANCELED,
			ABDefs.ABBandEventCode.ABDF_CONNECTING,
			ABDefs.ABBandEventCode.ABDF_PAIRING_FAILED,
			ABDefs.ABBandEventCode.ABDF_PAIRING_START,
			ABDefs.ABBandEventCode.ABDF_PAIRING_SUCCESSFUL,
			ABDefs.ABBandEventCode.ABDF_STATE_CHANGE,
			ABDefs.ABBandEventCode.PAIR_BAND_AGAIN,
			ABDefs.ABBandEventCode.CONNECTED,
			ABDefs.ABBandEventCode.CONNECTING,
			ABDefs.ABBandEventCode.DISCONNECTED
		},
		// POSITION 5
		{
			ABDefs.ABBandEventCode.LIVE_STEP_DATA,
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.WORKOUT),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.WORKOUT)
		},
		// POSITION 6
		{
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.SLEEP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_BAND, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_BAND, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_START_SEEN_BY_HOST, ABDefs.ABRecordingType.POWER_NAP),
			new Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>(ABDefs.ABBandEventCode.RECORDING_STOP_SEEN_BY_HOST, ABDefs.ABRecordingType.POWER_NAP),
		},
		// POSITION 7
		{
			ABDefs.ABBandEventCode.ALARM_DISMISSED,
			ABDefs.ABBandEventCode.NAP_ALARM_FIRED,
			ABDefs.ABBandEventCode.SMART_ALARM_FIRED,
			ABDefs.ABBandEventCode.SNOOZE_ALARM_FIRED,
		},
		// POSITION 8
		{
			ABDefs.ABBandEventCode.GET_ACTIVE_ALERT_FIRED
		},
		// POSITION 9
		{
			ABDefs.ABBandEventCode.BAND_FATAL_FAULT,
			ABDefs.ABBandEventCode.BAND_RESET_FAIL,
			ABDefs.ABBandEventCode.BAND_RESET_OK,
			ABDefs.ABBandEventCode.BAND_DELETE_COMPLETE,
			ABDefs.ABBandEventCode.UNRECOVERABLE_CONNECT_ERROR
		}
		
		
	};
	
	/**
	 * The page most recently returned by BandEvent.getBandEvents, kept in the order returned;
	 * updateAdapter reads it in reverse.
	 */
	BandEvent[] events;
	
    private ListView listView;
    private ABDevice device;
    private String serial;
    
	
	private EventAdapter adapter;
	
	/**
	 * Spinner position stored by onItemSelected and used by checkFilter as the row index into
	 * EVENT_FILTERS.
	 */
	private int filterIndex;
    
	final int PAGE_SIZE = 100;

	/**
	 * Refreshed from BandEvent.getLastRowId() at the start of every load and sent with the page
	 * request.
	 */
	int lastRowId = 0;

	/**
	 * Paging offset passed to getBandEvents. onItemSelected sets it to PAGE_SIZE, scrolling adds
	 * or subtracts PAGE_SIZE, and a null page resets it to 0. For example, it is 100 after a
	 * selection, 200 after reaching the end, and 100 again after scrolling back to the top; a
	 * backward step only happens while it exceeds 100.
	 */
	int offset = 0;

	boolean pending = false;

	/**
	 * First visible row from the previous onScroll call; the backward page step needs it to be 1
	 * while the current one is 0.
	 */
	int lastFirstVisible = 0;

	/**
	 * Built once per fragment in the constructor, with a short date and medium time style for the
	 * default locale; EventAdapter formats every row with it.
	 */
	private DateFormat dateFormat;

    public BandEventsFragment() {
        super();
        dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.MEDIUM);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        JBand band  = BandManager.getInstance().getCurrentBand();
        // The device is looked up only for bands of type Pottier, and only while device is still
        // null.
        if (band!=null && band.getBandType()== BandManager.BandType.Pottier) {
			if (device == null) {
				serial = band.getBid();
				device = ABDatabase.database().deviceForSerial(serial);
			}
		}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and spinner are not read from this inflated view; onActivityCreated and
        // buildSpinner look them up in the activity.
        return inflater.inflate(R.layout.al, container, false);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);

        
        // Looked up through the activity, so it resolves only once the activity's content,
        // including this fragment's layout, is in place.
        listView = (ListView) getActivity().findViewById(R.id.xC);
        
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        
        JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent onActivityCreated");
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					
				JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent firstVisibleItem="+firstVisibleItem);
				JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent visibleItemCount="+visibleItemCount);
				JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent totalItemCount="+totalItemCount);

				// A list whose rows all fit on screen, including an empty list, never loads the
				// next page from here, so the reloaded adapter cannot retrigger this.
				if (visibleItemCount < totalItemCount && (firstVisibleItem + visibleItemCount) == totalItemCount) {
					// Example: 20 rows with 8 visible and the first visible at 12 gives 12 + 8 =
					// 20, so the next page is requested.
					JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# firstVisibleItem + visibleItemCount == totalItemCount");
					
					// reached the end of the list: load the next page
					offset += PAGE_SIZE;
					// When a page arrives, loadEvents installs a new adapter, so the notify below
					// reaches that new one; when the page is null, the old adapter and its rows
					// stay.
					loadEvents();	
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {// scrolled back to the top: load the previous page
					JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent firstVisibleItem2="+firstVisibleItem);
					JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent visibleItemCount2="+visibleItemCount);
					JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent totalItemCount2="+totalItemCount);
					JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent n2="+offset);
					// Only a move from row 1 to row 0 between two consecutive callbacks counts as
					// reaching the top; a fling that jumps from row 5 straight to row 0 does not
					// step back.
					if (lastFirstVisible == 1 && firstVisibleItem == 0) {
							
						if (visibleItemCount > 0) {// check for valid list content
								// Stepping back requires offset above PAGE_SIZE, so on the first
								// page after a selection (offset 100) nothing happens.
								if (offset > PAGE_SIZE) {
									offset -= PAGE_SIZE;
									loadEvents();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					}
					// Recorded on every callback, in both branches, so the next call can detect
					// the row 1 to row 0 move.
					lastFirstVisible = firstVisibleItem;
				}
				

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
		});
        
        // Once the spinner has its adapter, it reports its initial selection through
        // onItemSelected, and that call performs the first load.
        buildSpinner();
    }
    
    private void loadEvents() {
    	// The last row id is re-read for every page, so each request carries the current value.
    	lastRowId = BandEvent.getLastRowId();
    	JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent db last row id="+lastRowId);
    	JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# BandEvent n ="+offset);
		// only using global filtering
		events = BandEvent.getBandEvents("", offset, PAGE_SIZE, lastRowId);
		// A null page resets offset to 0 and leaves the current adapter and list untouched; the
		// next end-of-list scroll then asks for offset 100.
		if (events == null) {
			offset = 0;
			JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# bandEvents == null");
		} else {
			updateAdapter();
		}

    }
    
    private void processMessages(Vector<String> messages) {
    	
    	
    }
    
    
    private void updateAdapter() {
    	// keep only the events that pass the current filter, in reverse order

		ArrayList<BandEvent> eventList = new ArrayList<BandEvent>();
		
		// Copying into a list leaves the events array unchanged, but the BandEvent objects are
		// shared, so the eventText written below also changes the entries of events.
		ArrayList<BandEvent> allEvents = new ArrayList<BandEvent>(Arrays.asList(events));
		JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# allEvents size="+allEvents.size());
		synchronized (allEvents) {
			// Walking from the last index down reverses the page: events [A, B, C] with B failing
			// the filter become the rows [C, A].
			for (int i=allEvents.size()-1;i>=0;i--) {
				
				BandEvent event = allEvents.get(i);
				String matched = checkFilter(event);
				if (matched != null) {
					// The label from checkFilter is stored on the event so getView can show it
					// without repeating the match.
					event.eventText = matched;
					eventList.add(event);
				}
			}
			// A fresh adapter is built on every load instead of refilling the old one, so the list
			// shows exactly this page's matches.
			adapter = new EventAdapter(getActivity(), eventList);
		}

		JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# list.setAdapter");
		
        listView.setAdapter(adapter);
	}
    
    private void buildSpinner() {
    	JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# buildSpinner");
    	Activity activity = getActivity();
  		// The spinner is found in the activity; its entries come from the string array resource,
  		// and their positions double as EVENT_FILTERS indices.
  		Spinner spinner = (Spinner)activity.findViewById(R.id.lg);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.a, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResume() {
    	super.onResume();
		JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# onResume");
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
		
		// Every selection, including the initial one, restarts paging at offset PAGE_SIZE (100)
		// and reloads with the new filter.
		filterIndex = position;
		offset = PAGE_SIZE;
		loadEvents();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Having no spinner selection is treated as impossible; if it happens, the AssertionError
		// is thrown and nothing here catches it.
		throw new AssertionError();
		
	}
	
	
	
	/**
	 * Returns the display label for an event that passes the current filter row, or null when it
	 * does not. The row is scanned in order and the first matching entry wins. A Pair entry needs
	 * eventCode equal to the pair's code value and param1 equal to its recording type value, and
	 * is labelled as recording type, colon, code, each by its toString. A plain code entry needs
	 * only eventCode and is labelled with the code's toString. A recording event whose param1
	 * matches none of the listed types is therefore dropped, even under position 0.
	 */
	private String checkFilter(BandEvent event) {
		
		JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# checkFilter");
		Object[] filter = EVENT_FILTERS[filterIndex];
		// An empty row would accept every event and label it Event# followed by the numeric code.
		boolean emptyFilter = filter.length == 0;
		boolean eventTypeOK = emptyFilter;
		
		String matched = emptyFilter?"Event#"+event.eventCode:null;
		
    	for (int t = 0; t<filter.length; t++) {
        	if (filter[t] instanceof Pair) {
        		@SuppressWarnings("unchecked")
				Pair<ABDefs.ABBandEventCode,ABDefs.ABRecordingType> filterEvent = (Pair<ABDefs.ABBandEventCode, ABDefs.ABRecordingType>) filter[t];
        		if (event.eventCode == filterEvent.first.value()  && event.param1 == filterEvent.second.value()) {
        			eventTypeOK = true;
        			JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# eventTypeOK="+eventTypeOK);
        			matched = filterEvent.second.toString()+":"+filterEvent.first.toString();
        			break;
            	}
        	} else if (event.eventCode == ((ABDefs.ABBandEventCode)filter[t]).value()) {
        		eventTypeOK = true;
        		JBLog.debug(FRAGMENT_TAG,"#LOGEVENT# eventTypeOK="+eventTypeOK);
        		matched = ((ABDefs.ABBandEventCode)filter[t]).toString();
        		break;
        	}
        }
    	return matched;
		
	}

    private class EventAdapter extends ArrayAdapter<BandEvent> {

        /**
         * Resource id 0 is passed because getView inflates its own row layout and never uses the
         * ArrayAdapter default.
         */
        public EventAdapter( Context context, ArrayList<BandEvent> users) {
            super(context, 0, users);
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Get the data item for this position
            BandEvent bandEvent = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered, so the listener
                // clearing below runs once per new row view.
                convertView = inflater.inflate(R.layout.ak, parent, false);
                // clear out click callbacks and set non-clickable to avoid bad interaction
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
                convertView.setLongClickable(false);
            }
            // Lookup view for data population

            TextView textViewEvent = (TextView) convertView.findViewById(R.id.xJ);
            TextView textViewEventDescription = (TextView) convertView.findViewById(R.id.xL);
            TextView textViewEventDate = (TextView) convertView.findViewById(R.id.xM);

            // The title shows the raw numeric code; the description is the label that checkFilter
            // stored in updateAdapter.
            textViewEvent.setText("Band Event : "+bandEvent.eventCode);
            textViewEventDescription.setText(bandEvent.eventText);
            // timestamp is taken as seconds and multiplied by 1000 to give the milliseconds Date
            // expects; for example, 90 becomes 90000 ms, 90 seconds after the epoch.
            textViewEventDate.setText(dateFormat.format(new Date((long) (1000l*bandEvent.timestamp))));

            // Return the completed view to render on screen
            return convertView;



        }
    }

}
