/*
 * Wraps a BaseItem as a map marker with the item's title and summary.
 */
package com.fenlara.lib.map;

import com.fenlara.lib.data.BaseItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A marker for one BaseItem, placed at its coordinates in microdegrees.
 */
public class MainOverlayItem extends OverlayItem {

    private final BaseItem baseItem;

    public MainOverlayItem(BaseItem item) {
        // Degrees go back to microdegrees, truncated by the int cast: 45.4642 gives 45464200, or
        // one less through float rounding.
        super(new GeoPoint((int) (item.latitude * 1E6), (int) (item.longitude * 1E6)), item.title, item.summary);
        baseItem = item;
    }

    public BaseItem getBaseItem() {
        return baseItem;
    }
}
