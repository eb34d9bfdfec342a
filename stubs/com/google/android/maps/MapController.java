/*
 * Stand-in for the Google Maps add-on (a device library that no registry serves): keeps the
 * centre and zoom and shows them on its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView view;
    private GeoPoint center;
    private int zoom;

    MapController(MapView view) {
        this.view = view;
    }

    public void setCenter(GeoPoint point) {
        center = point;
        view.setText("Map centre: " + center + " (zoom " + zoom + ")");
    }

    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        view.setText("Map centre: " + center + " (zoom " + zoom + ")");
        return zoom;
    }
}
