/*
 * Shows points of interest on a map hosted inside MainActivity, one marker overlay per POI, plus
 * an overlay for the device position. The items come from the host's previous screen in onCreate,
 * else from the EXTRA_MAPCONTENT extra, and later from the category picker's result. They are held
 * in baseItemList and copied into the intent by storeToIntent. onResume rebuilds every overlay
 * from baseItemList, recreates the location overlay and centers on a configured default when there
 * are no item overlays; onPause stops location updates. Nav-bar buttons center on the device or
 * open the picker, and another button toggles map and satellite.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.map2app.NubesITA.R;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.map.GenericItemizedOverlay;
import com.fenlara.lib.map.MainItemizedOverlay;
import com.fenlara.lib.map.MainOverlayItem;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.LocationHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;
import com.fenlara.lib.widget.NavBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMapActivity extends MapActivity {

    private static final String TAG = "Map";
    /**
     * Choice indexes in the map-type dialog; the entries of R.array.map_types must follow this
     * order, so entry 0 is the street map and entry 1 is satellite.
     */
    private static final int STYLE_MAP = 0;
    private static final int STYLE_SATELLITE = 1;

    /**
     * Extra key for a serialized BaseItemList, used both in this activity's own intent and in the
     * result the category picker returns.
     */
    public static final String EXTRA_MAPCONTENT = "com.fenlara.extra.mapcontent";

    /**
     * Items currently shown; it stays null when nothing was found to show, and onResume then adds
     * no item overlays.
     */
    private BaseItemList baseItemList = null;
    private MapView mapView;
    private int requestCode;
    /**
     * Icon of the most recently added marker; addOverlayItem overwrites it for every POI.
     */
    private Drawable drawable;
    /**
     * Recreated in each onResume and switched off in onPause, so the center-on-me button reads the
     * fix of the current overlay.
     */
    private MyLocationOverlay myLocationOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Map onCreate, savedState: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_map);
        NavBar navBar = (NavBar) findViewById(R.id.topbar);
        navBar.setLeftBtnAction(myLocationClickListener);
        navBar.setRightBtnAction(pickCategoryClickListener);

        Button btn = (Button) findViewById(R.id.typebtn);
        btn.setOnClickListener(mapTypeClickListener);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // The cast requires this activity to run inside a MainActivity; the screen shown before
        // the map decides what to plot.
        Activity previous = ((MainActivity) getParent()).getPrevious();
        if (previous != null) {
            Log.d(TAG, "Checking for items in previous: " + previous);
            // isAssignableFrom accepts any GenericListActivity subclass, so list screens hand over
            // their whole list, while the two item screens below must match their class exactly.
            if (GenericListActivity.class.isAssignableFrom(previous.getClass())) {
                baseItemList = ((GenericListActivity) previous).getList();
            } else if (ItemTabActivity.class.equals(previous.getClass()) || ImageGrid.class.equals(previous.getClass())) {
                Item item;
                if (ImageGrid.class.equals(previous.getClass())) {
                    item = ((ImageGrid) previous).getItem();
                } else {
                    item = ((ItemTabActivity) previous).getItem();
                }
                // A single item is plotted only when it is a POI; otherwise baseItemList stays
                // null and the toast tells the user there is nothing to show.
                if (item.isPoi()) {
                    baseItemList = new BaseItemList();
                    baseItemList.add(item);
                } else {
                    Toast msg = Toast.makeText(this, getResources().getString(R.string.map_no_poi), Toast.LENGTH_SHORT);
                    // Keeps the default vertical offset but halves the horizontal one.
                    msg.setGravity(Gravity.BOTTOM, msg.getXOffset() / 2, msg.getYOffset());
                    msg.show();
                }

                // Copies the one-item list into the intent; when the item was not a POI the list
                // is null and nothing is stored.
                this.storeToIntent();
            }
        }

        // fallback check
        if (baseItemList == null && getIntent() != null && getIntent().getExtras() != null) {
            Log.d(TAG, "Loading items from Itent");
            // Reached when the previous screen supplied nothing; an absent key leaves the list
            // null and the map falls back to the default location in onResume.
            baseItemList = (BaseItemList) getIntent().getExtras().getSerializable(EXTRA_MAPCONTENT);
            if (baseItemList != null) {
                // Overlays added here are cleared and rebuilt by onResume, which runs after
                // onCreate.
                addOverlayList(baseItemList);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "OnDestroy");
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops position updates while the map is hidden; onResume enables a fresh overlay.
        myLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "OnResume");
        // Clears every overlay, the old location overlay included, before rebuilding, so repeated
        // resumes do not stack duplicate markers.
        this.clearOverlayList();
        // refresh
        if (baseItemList != null) {
            addOverlayList(baseItemList);
        }

        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);
        myLocationOverlay.enableMyLocation();

        // no items, center on default location
        if (mapView.getOverlays().size() == 1) {
            // Each POI adds its own overlay, so a size of 1 means only the location overlay just
            // added is present.
            centerOnDefaultLocation();
        }

    }

    /**
     * Left nav-bar button; it relies on myLocationOverlay, which onResume creates.
     */
    private View.OnClickListener myLocationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Centering on current location");
            MainMapActivity.this.centerOnMyLocation();
        }

    };

    /**
     * Right nav-bar button; the chosen items come back through onActivityResult.
     */
    private View.OnClickListener pickCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Firing up Category Selection");
            Intent i = new Intent(MainMapActivity.this, CategoryPickerActivity.class);
            MainMapActivity.this.startActivityForResult(i, requestCode);
        }
    };

    /**
     * Moves the map to the latitude and longitude in the JSON options extra, scaled to GeoPoint
     * microdegrees, so 41.9 becomes 41900000. Without options both stay 0. If parsing fails, any
     * value read before the failure is kept and the rest stay 0.
     */
    private void centerOnDefaultLocation() {
        double lat = 0, lon = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
            try {
                JSONObject json = new JSONObject(extras.getString("com.fenlara.extra.options"));
                Log.d(TAG, "Got options: " + json.toString(2));
                lat = json.getDouble("latitude");
                lon = json.getDouble("longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        GeoPoint gp = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
        MapController mc = mapView.getController();
        mc.animateTo(gp);
    }

    /**
     * Prefers the overlay's latest fix and falls back to LocationHelper; when neither has a
     * position the map does not move.
     */
    private void centerOnMyLocation() {
        Log.d(TAG, "Centering on current location");
        MapController mc = mapView.getController();
        if (myLocationOverlay.getMyLocation() != null) {
            mc.animateTo(myLocationOverlay.getMyLocation());
        } else {
            // just a fallback
            Location current = LocationHelper.getLocation(this);
            if (current != null) {
                mc.animateTo(new GeoPoint((int) (current.getLatitude() * 1E6), (int) (current.getLongitude() * 1E6)));
            }
        }
    }

    /**
     * Opens the item through the hosting MainActivity, which must be this activity's parent.
     */
    public void showItem(BaseItem item){
    	((MainActivity) getParent()).showItem(item);
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Only resultCode 1 with a non-null EXTRA_MAPCONTENT is accepted. The new list replaces the
     * old one, is copied into the intent and is redrawn at once. Any other result leaves the map
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult and resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1
                && data.getSerializableExtra(MainMapActivity.EXTRA_MAPCONTENT) != null) {
            this.baseItemList = (BaseItemList) data.getSerializableExtra(MainMapActivity.EXTRA_MAPCONTENT);
            Log.d(TAG, "Data is ok, items: " + this.baseItemList.size());

            this.storeToIntent();
            this.clearOverlayList();
            addOverlayList(this.baseItemList);
        }
    }

    /**
     * Hides each itemized overlay's balloon before removing it, then removes all overlays,
     * including the location overlay.
     */
    private void clearOverlayList() {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof GenericItemizedOverlay) {
                GenericItemizedOverlay gio = (GenericItemizedOverlay) overlay;
                gio.hideBalloon();
            }
        }
        mapView.getOverlays().clear();
    }

    // saves the current content also in the Intent
    private void storeToIntent() {
        if (baseItemList != null && this.getIntent() != null) {
            Intent current = this.getIntent();
            // Replacing the extra means later reads of EXTRA_MAPCONTENT from this intent get the
            // latest list.
            current.putExtra(EXTRA_MAPCONTENT, baseItemList);
            this.setIntent(current);
        }
    }

    /**
     * Adds one marker overlay per POI and tracks the bounding box of their positions in
     * microdegrees; non-POI items are skipped.
     */
    private void addOverlayList(BaseItemList itemList) {
        MapController mc = mapView.getController();
        int minLatitude = Integer.MAX_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        int minLongitude = Integer.MAX_VALUE;
        int maxLongitude = Integer.MIN_VALUE;

        for (int i = 0; i < itemList.size(); i++) {
            BaseItem item = itemList.get(i);
            if (item.isPoi()) {
                Log.d(TAG, "Item: " + item.title + ", " + item.latitude + "/" + item.longitude);
                MainOverlayItem overlay = addOverlayItem(item);
                int lat = overlay.getPoint().getLatitudeE6();
                int lon = overlay.getPoint().getLongitudeE6();

                maxLatitude = Math.max(lat, maxLatitude);
                minLatitude = Math.min(lat, minLatitude);
                maxLongitude = Math.max(lon, maxLongitude);
                minLongitude = Math.min(lon, minLongitude);
            }

        }
        // Zooms to the box plus 10000 microdegrees (0.01 degree) on each axis, so a single point
        // still gets a nonzero span, then centers on the box's middle. For POIs at latitudes
        // 45000000 and 45020000 the latitude span is 30000 and the center latitude is 45010000.
        mc.zoomToSpan(Math.abs(maxLatitude - minLatitude) + 10000, Math.abs(maxLongitude - minLongitude) + 10000);
        mc.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
    }

    /**
     * Builds a separate MainItemizedOverlay per item so each marker carries its own icon from
     * item.iconMap. It returns the overlay item so addOverlayList can read the position built from
     * the item.
     */
    private MainOverlayItem addOverlayItem(BaseItem item) {
        drawable = AssetHelper.fetchBitmap(this, item.iconMap);
        MainOverlayItem overlayItem = new MainOverlayItem(item);

        MainItemizedOverlay itemizedOverlay = new MainItemizedOverlay(drawable, mapView, this);
        itemizedOverlay.addOverlay(overlayItem);
        itemizedOverlay.setBalloonBottomOffset(drawable.getIntrinsicHeight());
        mapView.getOverlays().add(itemizedOverlay);
        return overlayItem;
    }

    private View.OnClickListener mapTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Resources res = getResources();
            // Preselects the dialog row that matches the current mode.
            int current = STYLE_MAP;
            if (mapView.isSatellite()) {
                current = STYLE_SATELLITE;
            }
            String[] items = res.getStringArray(R.array.map_types);

            AlertDialog.Builder builder = new AlertDialog.Builder(MainMapActivity.this);
            builder.setTitle(res.getString(R.string.map_type_select));
            builder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Any other index only dismisses the dialog.
                    if (item == STYLE_MAP) {
                        mapView.setSatellite(false);
                    } else if (item == STYLE_SATELLITE) {
                        mapView.setSatellite(true);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();

        }
    };

}
