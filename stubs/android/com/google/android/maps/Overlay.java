// Stand-in for the Google Maps v1 add-on (not served by any registry): something drawn over a MapView.
package com.google.android.maps;

public abstract class Overlay {
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
