/*
 * Stand-in for the Google Maps add-on (a device library that no registry serves): a position in
 * micro-degrees, as myMapView builds it.
 */
package com.google.android.maps;

public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 / 1E6 + ", " + longitudeE6 / 1E6;
    }
}
