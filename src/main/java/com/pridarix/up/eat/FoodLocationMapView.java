/*
 * A MapView that drops one marker per Food at its place coordinates, frames the camera around them
 * all, and opens the food's review screen when a marker is tapped. Marker ids are mapped to food
 * xids in markerFoodIds as markers are added, and onMarkerClick looks the xid up there. The
 * GoogleMap arrives asynchronously, so showFoodLocations does nothing until a map has been
 * delivered. refreshMap resumes the view and sets map type, marker listener and controls; each
 * package-private wrapper calls one MapView lifecycle method.
 */
package com.pridarix.up.eat;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Food;

import java.util.ArrayList;
import java.util.HashMap;

public class FoodLocationMapView extends MapView implements GoogleMap.OnMarkerClickListener {

    public static final String TAG = "FoodLocationMapView";

    private GoogleMap map;

    /**
     * Marker id to food xid, filled by showFoodLocations and read by onMarkerClick.
     */
    HashMap<String,String> markerFoodIds;

    public FoodLocationMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    public FoodLocationMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMap();

    }

    /**
     * The host must call this with its saved state before the map is used, as MapView requires
     * onCreate.
     */
    void onCreateMapView(Bundle savedInstanceState){
        onCreate(savedInstanceState);
    }

    private void initMap() {
        // map stays null until play services hand it over. refreshMap fetches it again, and every
        // use checks for null.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        markerFoodIds = new HashMap<>();
    }

    /**
     * Resumes the view before requesting the map, and registers this view as the marker listener
     * only once a map is delivered.
     */
    public void refreshMap(){
        onResume();
        getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            // the user clicks a marker, jump to the food item page
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setOnMarkerClickListener(FoodLocationMapView.this);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
        }
        }
        });
    }

    void onResumeMap(){
        onPause();
    }

    void onPauseMap() {
        onDestroy();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Holding the touch stream while a finger is down lets a drag pan the map instead of
        // scrolling a parent view.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Disallow parent views to intercept touch events.
                requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                // Allow parent views to intercept touch events.
                requestDisallowInterceptTouchEvent(false);
                break;

            default:
                break;
        }

        return super.onTouchEvent(event);

    }

    /**
     * Does nothing when no map has arrived yet or the list is empty. Otherwise the camera fits the
     * bounds of every place, within the given width, the dimension-resource height and a 20-pixel
     * padding.
     */
    public void showFoodLocations(ArrayList<Food> foodItems, int width){

        if (map == null || foodItems.size() == 0) {

            return;
        }

        if (foodItems.size() == 0) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Food food : foodItems) {
            final LatLng latLng = new com.google.android.gms.maps.model.LatLng(food.place_lat, food.place_lon);
            builder.include(latLng);
            final Marker marker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.sH)));
            // Each marker's id is recorded so a later tap can find the food's xid.
            markerFoodIds.put(marker.getId(), food.xid);
        }

        LatLngBounds bounds = builder.build();

        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                width,
                getResources().getDimensionPixelSize(R.dimen.dU),
                20));
    }


    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning true consumes the tap, so the map's default marker behavior of centering and
        // showing an info window does not run.
        FoodReviewActivity.start(getContext(), markerFoodIds.get(marker.getId()));
        return true;
    }
}
