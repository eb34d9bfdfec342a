/*
 * Shows a position on a map, centred on the gpslat and gpslong extras (decimal degrees, south and
 * west negative). It is a MapActivity of the Google Maps add-on, which BelbeNor probes for.
 */
package com.BelbeNor;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

public class myMapView extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapView mapView = new MapView(this, "");
		setContentView(mapView);
		double lat = getIntent().getDoubleExtra("gpslat", 0);
		double lng = getIntent().getDoubleExtra("gpslong", 0);
		mapView.getController().setCenter(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
		mapView.getController().setZoom(12);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
