/*
 * Adds one shared balloon to an ItemizedOverlay. onTap creates the balloon on first use, adds it
 * to the MapView, fills it with the tapped marker and shows it. A click on the balloon then calls
 * onBalloonTap for that marker. Subclasses supply the markers and override onBalloonTap;
 * hideBalloon only hides the view, which is kept for the next tap.
 */
package com.fenlara.lib.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenlara.lib.util.Log;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

/**
 * Markers that show a balloon (GenericOverlayItem) on the map when tapped; a tap on the balloon
 * goes to onBalloonTap.
 */
public abstract class GenericItemizedOverlay<Item extends MainOverlayItem> extends ItemizedOverlay<Item> {

    private static final String TAG = "Balloon";
    private final MapView mapView;
    private GenericOverlayItem<Item> balloonView;
    private int balloonBottomOffset;

    public GenericItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public void setBalloonBottomOffset(int pixels) {
        balloonBottomOffset = pixels;
    }

    /**
     * Does nothing by default; onTap ignores the return value.
     */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    @Override
    protected final boolean onTap(final int index) {
        final Item item = getItem(index);
        Log.d(TAG, "Tapped marker " + index);
        if (balloonView == null) {
            // Built once with the offset set at that moment, so setBalloonBottomOffset must be
            // called before the first tap.
            balloonView = new GenericOverlayItem<Item>(mapView.getContext(), balloonBottomOffset);
            mapView.addView(balloonView);
        }
        balloonView.setData(item);
        // A new listener on each tap binds the index and item of the latest marker.
        balloonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        balloonView.setVisibility(View.VISIBLE);
        return true;
    }

    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }
}
