/*
 * Stand-in for the Google Maps add-on (a device library that no registry serves). It draws no map:
 * it shows, as text, the centre and zoom that its controller was given.
 */
package com.google.android.maps;

import android.content.Context;
import android.widget.TextView;

public class MapView extends TextView {

    private final MapController controller = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapController getController() {
        return controller;
    }
}
