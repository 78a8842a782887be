/*
 * Shows a map above a list of nearby places and reports the row the user picks. The fragment
 * drives it in order: createMap, startLocating and stopLocating in pairs, then release; these
 * forward to the MapView's own lifecycle. startLocating waits for the map, centres it on the last
 * known GPS fix, fills the default rows, and asks both GPS and network for one fix each.
 * onLocationChanged moves the camera and reloads the list after a move of more than 500 m.
 * loadPlaces rebuilds the shared places list and sends a server request, and placesHandler swaps
 * the searching row for the results and adds their markers. ViewAdapter and PlaceView render that
 * list plus a trailing status row.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.datamodel.Place;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EatLocationView extends LinearLayout implements LocationListener {

    protected static final String TAG = "armstrong.ui.LocationView";

    private LocationManager locationManager;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Most recent fix: seeded from the last known GPS location when the map is ready and replaced
     * on every update; requests and marker bounds use it.
     */
    private Location lastLocation;
    private final Place homePlace,
                        workPlace,
                        searchingPlace;
    /**
     * Row for the last non-empty query. An empty query does not clear it, so a reload after moving
     * repeats that query.
     */
    private Place specifiedPlace;
    private List<Place> places = new ArrayList<Place>();
    private final View.OnClickListener clickListener;
    private Place selectedPlace = null;
    private ViewAdapter adapter = new ViewAdapter();
    /**
     * Set only in onMapReady when a last known fix exists; onLocationChanged measures its 1.5 s
     * window from this moment.
     */
    private long lastFixTime = 0;
    /**
     * In-flight server request: cancelled when a newer loadPlaces starts, and cleared when its
     * result arrives.
     */
    private MealRequest.GetPlacesFromServer placesRequest;

    public EatLocationView(Context context, OnClickListener clickListener) {
        super(context);
        
        this.clickListener = clickListener;
        this.locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        
        // Special place objects that act as line items rather than be actual places coming
        // from the API. These are homePlace, workPlace, searchingPlace, specifiedPlace.
        homePlace = new Place(context.getString(R.string.cy), "home");
        workPlace = new Place(context.getString(R.string.cB), "work");
        searchingPlace = new Place(context.getString(R.string.cz), "searching");
        
        WidgetUtil.inflateWithFont(context, R.layout.bW, this);
        
        mapView = (MapView)findViewById(R.id.yJ);
        ListView placesList = (ListView)findViewById(R.id.xF);
        placesList.setOnItemClickListener(itemClickListener);
        // A zero colour for both background and cache hint keeps the list transparent over the
        // layout, including while scrolling.
        placesList.setBackgroundColor(0);
        placesList.setCacheColorHint(0);
        placesList.setAdapter(adapter);
    }
    
    void createMap(Bundle state) {
        // Must run with the saved state before startLocating, since the MapView needs onCreate
        // before onResume.
        mapView.onCreate(state);
    }
    
    void startLocating() {
        
        mapView.onResume();

        // Play services hand the map over asynchronously; it is kept in map for the location
        // and places callbacks.
        mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
        // map is stored even when null; every later reader checks it before use.
        map = googleMap;
        if(googleMap!=null){
        	googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        	googleMap.setMyLocationEnabled(true);
        	googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);

			// Zoom in on the last known location
			lastLocation = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
			if(lastLocation != null)
			{
				lastFixTime = System.currentTimeMillis();
				LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, 15);
				googleMap.animateCamera(camera);
			}
					
			// Shows the home and work rows at once; without a fix, loadPlaces makes no server
			// request.
			loadPlaces((String)null);
			
			try
			{
				// Start updating location
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, EatLocationView.this, null);
			}
			catch (Exception why) 
			{
				why.printStackTrace();
			}
			
			try
			{
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, EatLocationView.this, null);
			}
			catch (Exception why) 
			{
				why.printStackTrace();
			}
        }
        }
        });
    }
    
    void stopLocating() {
        
        // release sets locationManager to null, so this check keeps stopLocating usable after
        // release.
        if (locationManager != null) {
            // Stop receiving updates
            locationManager.removeUpdates(this);
        }
        
        mapView.onPause();
    }
    
    void release() {
        locationManager = null;
        // After this, late location callbacks return early in onLocationChanged because
        // locationManager is null.
        mapView.onDestroy();
        mapView = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationManager == null || location == null) return;
        
        GoogleMap googleMap = map;
        if (googleMap != null) {
            // Example: a last known fix at map ready and an update 3000 ms later gives 3000 >
            // 1500, so the camera only pans. An update within 1500 ms, or with no last known fix
            // (lastFixTime 0), zooms to 15.
            if (lastFixTime != 0 && System.currentTimeMillis() - lastFixTime > 1500) {
                // More than 1.5 s after the last known fix: keep the zoom level and only move
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate camera = CameraUpdateFactory.newLatLng(latLng);
                googleMap.animateCamera(camera);
            }
            else {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                googleMap.animateCamera(camera);
            }
        }
        // Without a previous fix distance keeps its initial value, so the list is reloaded
        float distance = 501f;
        if(lastLocation!=null){
            // Example: an update 300 m from the previous fix keeps the list, while one 800 m away
            // reloads it.
            distance = lastLocation.distanceTo(location);
        }
        lastLocation = location;
        
        if (distance > 500f)
        {
            // Reload the list of places for the new position
            
            if (specifiedPlace != null) {
                loadPlaces(specifiedPlace.name);
            }
            else {
                loadPlaces((String)null);
            }

        }
        
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    
    public int getAccuracy() {
        // Accuracy of the last fix in metres, truncated to an int; 0 when there is no fix.
        return (lastLocation != null ? (int)lastLocation.getAccuracy() : 0);
    }
    
    public Place getSelectedPlace() {
        return selectedPlace;
    }
    
    // Fill the list
    
    synchronized void loadPlaces(String query) {
        // Markers of the old rows are removed from the map before the list is emptied, so stale
        // results vanish from the map too.
        clearPlaces();
        
        // A null or empty query gives the home and work rows; any other text gives a single row
        // for that query.
        if (query == null || query.length()<=0) {
            places.add(homePlace);
            places.add(workPlace);
        }
        else {
            specifiedPlace = new Place(query, "specify");
            places.add(specifiedPlace);
        }
        
        // Without a fix no request is made, and the list shows only the fixed rows plus the status
        // row.
        if (lastLocation != null) {
            places.add(searchingPlace);
            adapter.notifyDataSetChanged();
            
            if (placesRequest != null) {
                // Cancelling the old request makes its handler ignore the result, so a slow
                // earlier search cannot append after a newer one.
                placesRequest.cancel();
            }
            placesRequest = new MealRequest.GetPlacesFromServer(getContext(), lastLocation.getLatitude(), 
                    lastLocation.getLongitude(), lastLocation.getAccuracy(), query, placesHandler);
            placesRequest.enqueue();
        } else {
            JBLog.error(TAG, "EatLocationView >>> Location is null");
            adapter.notifyDataSetChanged();
        }
    }
    
    private void clearPlaces() {
        if (places != null) {
            for (Place place : places) {
                if (place.marker != null) {
                    place.marker.remove();
                }
            }
            places.clear();
        }
    }
    
    
    /**
     * Field initialisers run after the LinearLayout constructor, so getContext() already returns
     * the context here.
     */
    private TaskHandler<Place[]> placesHandler = new TaskHandler<Place[]>(this.getContext()) {

        @Override
        public void handleResult(Place[] result, ArmstrongTask<Place[]> task) {
            if (!task.isCancelled()) {
                placesRequest = null;
                // Drops the searching row that loadPlaces appended last; results then follow the
                // fixed rows.
                if (places.size() > 0 && places.get(places.size()-1).category == "searching") {
                    places.remove(places.size()-1);
                }

                if (result != null && result.length != 0){
                    places.addAll(Arrays.asList(result));
                    adapter.notifyDataSetChanged();

                    // Add markers for each item
                    if (mapView != null) {
                        GoogleMap googleMap = map;
                        if (googleMap != null) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            // The bounds include the user's position and every result, so the
                            // camera fits all of them with 20 px of padding.
                            builder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                            for (Place p : result) {
                                LatLng latLng = new LatLng(p.lat, p.lon);
                                builder.include(latLng);

                                p.marker = googleMap.addMarker(new MarkerOptions().position(latLng).title(p.name));
                                // The marker is stored on the place so that clearPlaces can remove
                                // it on the next load.
                                p.marker.setDraggable(false);
                            }

                            LatLngBounds bounds = builder.build();
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 20);
                            googleMap.animateCamera(cu);
                        }
                    }

                } else {
                    // With no results the list is still refreshed, so the removed searching row
                    // disappears.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    private class ViewAdapter extends BaseAdapter implements ListAdapter {

        @Override
        public int getCount() {
            return places.size()+1; // +1 for the trailing status row
        }

        @Override
        public Object getItem(int position) {
            // The click listener reads the place back from the PlaceView, so no item object is
            // needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaceView placeView;
            
            // Rows are recycled only when the old view is a PlaceView; otherwise a new one is
            // inflated.
            if (convertView instanceof PlaceView) {
                placeView = ((PlaceView)convertView);
            }
            else {
                placeView = new PlaceView(getContext());
            }
            
            // Example: three places give a count of four; positions 0 to 2 bind places and
            // position 3 becomes the status row.
            if (position < places.size()) {
                placeView.bindPlace(places.get(position));
            }
            else {
                placeView.clearPlace();
            }
            
            return placeView;
        }
        
    }
    
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view instanceof PlaceView) {
                
                Place place = ((PlaceView)view).getPlace();

                // The status row, which has a null place, and the searching row are ignored.
                if (place != null && place.category != "searching") {
                    // Set before the listener runs because the fragment reads it through
                    // getSelectedPlace.
                    selectedPlace = place;

                    if (lastLocation != null) {
                        JBLog.debugToLogcat(TAG, "latitude = " + lastLocation.getLatitude());
                        JBLog.debugToLogcat(TAG, "longitude = " + lastLocation.getLongitude());
                        JBLog.debug(TAG, "accuracy = " + lastLocation.getAccuracy());
                    }

                    if (clickListener != null) {
                        clickListener.onClick(EatLocationView.this);
                    }
                }
            }
        }
        
    };
    
    // Each line item in the list
    
    private class PlaceView extends LinearLayout {

        Place place;
        
        public PlaceView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.dS, this);
        }
        
        public Place getPlace() {
            return place;
        }
        
        public void bindPlace(Place place) {

            if (place == null) {
                JBLog.warn(TAG, "Place is null");
                return;
            }

            // Visibility is reset on every bind because a recycled view may come from the status
            // row or the searching row, both of which hide some of these views.
            findViewById(R.id.sz).setVisibility(View.VISIBLE);
            findViewById(R.id.EV).setVisibility(View.VISIBLE);
            findViewById(R.id.mK).setVisibility(View.GONE);

            this.place = place;

            TextView nameText = (TextView)findViewById(R.id.UL);
            nameText.setText(place.name);

            TextView addressText = (TextView)findViewById(R.id.Tp);
            addressText.setText(place.address);

            ImageView iconImage = (ImageView)findViewById(R.id.sz);

            // Show a different place image or different image. Most of the home, work and special place
            // objects are just hard wired line items with a local icon.
            if (place.icon != null && place.icon.length() > 0) {
                ImageRequest.setImage(place.icon, iconImage, R.drawable.pk);
            } else if (place.category != null) {
                if ( place.category.equals("home") ) {
                    iconImage.setImageResource(R.drawable.pi);
                }
                else if ( place.category.equals("work") ) {
                    iconImage.setImageResource(R.drawable.pl);
                }
                else if (place.category.equals("searching")) {
                    findViewById(R.id.sz).setVisibility(View.GONE);
                } 
                else if (place.category.equals("specify")) {
                    TextView nameTextA = (TextView)findViewById(R.id.UL);
                    // The specify row shows its query inside a formatted string instead of the
                    // bare name.
                    nameTextA.setText(getContext().getString(R.string.cA, place.name));
                }
                else {
                    iconImage.setImageResource(R.drawable.ph);    
                }
            } else {
                iconImage.setImageResource(R.drawable.pk);
            }
        }
        
        public void clearPlace() {
            // A null place makes itemClickListener ignore clicks on this row.
            place = null;
            
            findViewById(R.id.sz).setVisibility(View.GONE);
            findViewById(R.id.EV).setVisibility(View.GONE);
            findViewById(R.id.mK).setVisibility(View.VISIBLE);
        }
    }
}
