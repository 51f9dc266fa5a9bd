// Stand-in for the AMap 3D map SDK (not served here): a marker on the map, with its current icon.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;

public class Marker {
    private final MarkerOptions options;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.options = options;
        this.icon = options.getIcon();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return new ArrayList<>(Collections.singletonList(icon));
    }
}
