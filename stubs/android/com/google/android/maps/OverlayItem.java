// Stand-in for the Google Maps v1 add-on (not served by any registry): a marked point.
package com.google.android.maps;

public class OverlayItem {
    protected final GeoPoint mPoint;

    /**
     * The add-on keeps title and snippet; this drops them.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
