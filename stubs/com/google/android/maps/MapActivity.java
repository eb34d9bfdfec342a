/*
 * Stand-in for the Google Maps add-on (a device library that no registry serves): only the
 * members that myMapView calls. It draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
