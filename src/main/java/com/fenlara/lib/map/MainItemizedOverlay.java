/*
 * Backs the map overlay with an ArrayList of markers. A balloon tap is forwarded to
 * MainMapActivity.showItem with the marker's BaseItem.
 */
package com.fenlara.lib.map;

import android.graphics.drawable.Drawable;

import com.fenlara.lib.app.MainMapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;

/**
 * The map tab's markers: a balloon tap shows the item through the map activity.
 */
public class MainItemizedOverlay extends GenericItemizedOverlay<MainOverlayItem> {

    private final ArrayList<MainOverlayItem> overlays = new ArrayList<MainOverlayItem>();
    private final MainMapActivity activity;

    public MainItemizedOverlay(Drawable defaultMarker, MapView mapView, MainMapActivity activity) {
        super(defaultMarker, mapView);
        this.activity = activity;
    }

    public void addOverlay(MainOverlayItem overlay) {
        overlays.add(overlay);
        // ItemizedOverlay re-reads size() and createItem only when populate runs, so it must
        // follow each change; calling it per marker repeats that work on every add.
        populate();
    }

    @Override
    protected MainOverlayItem createItem(int i) {
        return overlays.get(i);
    }

    @Override
    public int size() {
        // Must match the list that createItem indexes.
        return overlays.size();
    }

    @Override
    protected boolean onBalloonTap(int index, MainOverlayItem item) {
        activity.showItem(item.getBaseItem());
        return true;
    }
}
