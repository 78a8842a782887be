/*
 * Settings page that shows the current band's name, its ready state with the time since its last
 * sync, and a map marking where it last synced. The host must call createMap with its saved state
 * before the map is used. onHide resumes the map and, once the map is ready, centers on the last
 * sync location and buzzes a reachable band. onReload pauses the map, and destroyMap releases it.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

public class FindBandView extends AbstractSettingsView {
    private MapView mapView;
    /**
     * The band is captured once at construction; later band changes are not picked up by this
     * view.
     */
    private JBand band;

    public FindBandView(Context context) {
        super(context);
        WidgetUtil.inflateWithFont(context, R.layout.co, this);

        mapView = (MapView)findViewById(R.id.yJ);

        BandManager bandManager = BandManager.getInstance();
        band = bandManager.getCurrentBand();
        if(band != null) {
            // Add a timestamp to see how long since the last sync
            if (band.getLastEventSyncTime() > 0) {
                String bandStatus = band.isReady() ? getContext().getString(R.string.dJ) : getContext().getString(R.string.dK);
                String relativeTimeString = ActivityUtil.getRelativeTimeString(getContext(), band.getLastEventSyncTime(), null);
                String syncStatus = getContext().getString(R.string.dL, bandStatus, relativeTimeString);
                ((TextView) this.findViewById(R.id.Yu)).setText(syncStatus);
            } else {
                // Hide the time
                ((TextView)this.findViewById(R.id.Yu)).setVisibility(View.INVISIBLE);
            }
            ((TextView)this.findViewById(R.id.Xv)).setText(band.getName());
        }
    }


    public void createMap(Bundle bundle){
        mapView.onCreate(bundle);
    }

    /**
     * Nulls mapView, so onHide and onReload must not be called afterwards.
     */
    public void destroyMap(){
        mapView.onDestroy();
        mapView = null;
    }

    @Override
    public String getHelpId() {
        return null;
    }

    @Override
    public void onHide() {
        mapView.onResume();
        // The map arrives asynchronously, so the camera move and the buzz happen after onHide has
        // returned.
        mapView.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            googleMap.setMapType(1);
            // Showing the device's own location needs location permission to have been granted
            // already.
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Location location;
            location = band != null ? band.getLastSyncLocation() : null;
            if (location != null) {
                JBLog.info( "FindBand BandLoc :-",String.valueOf(location.getLatitude()) + String.valueOf(location.getLongitude()));
                LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                builder.include(latlng);
                googleMap.addMarker(new MarkerOptions().position(latlng));
                builder.build();
                // Zooms to level 15 around the band's last sync point; with no stored location,
                // the map is shown without a marker and no buzz is sent.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(location.getLatitude(), location.getLongitude()), 15));
                // Buzz only when Band is reachable
                if(band != null && band.isReady()) {
                    band.buzz(JBand.BuzzDuration.LONG);
                }

            }
        }
        }
        });
    }
    @Override
    public void onReload() {
        mapView.onPause();
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.dI);
    }
}
