/*
 * Drives the map tab under Robolectric with the stubbed Maps classes, which keep the centre,
 * spans, satellite flag and overlays set on them instead of drawing a map. Each test starts the
 * app, moves between screens through MainActivity and clicks by visible text. It then reads that
 * state from the MapView of the current tab activity, one marker per MainItemizedOverlay.
 */
package com.fenlara.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.fenlara.host.Host;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.app.CategoryPickerActivity;
import com.fenlara.lib.app.SearchActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.LocationHelper;
import com.fenlara.lib.widget.GenericListActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.map2app.NubesITA.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {

    private MainActivity main;

    @Before
    public void start() {
        main = Host.startApp();
    }

    // Robolectric shadows getCurrentActivity() with a field of its own
    private Activity shown() {
        return main.getLocalActivityManager().getCurrentActivity();
    }

    private MapView mapView() {
        return (MapView) (Object) shown().findViewById(R.id.mapview);
    }

    private List<MainOverlayItem> markers() {
        // Only item 0 of each MainItemizedOverlay is read, so the checks assume one marker per
        // overlay; MyLocationOverlay and any other overlays are skipped.
        List<MainOverlayItem> found = new ArrayList<>();
        for (Overlay overlay : mapView().getOverlays()) {
            if (overlay instanceof MainItemizedOverlay) {
                found.add(((MainItemizedOverlay) overlay).getItem(0));
            }
        }
        return found;
    }

    private String keys() {
        return markers().stream().map(marker -> marker.getBaseItem().key).collect(Collectors.joining(" "));
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Takes the first view whose text contains the string, which Android matches ignoring
        // case; with no match, get(0) throws.
        shown().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // Climbs to the nearest clickable ancestor, since a label often sits inside a clickable
        // row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs what the click posted to the main looper before the result is checked.
        ShadowLooper.idleMainLooper();
    }

    private void showItemThenMap(String key) {
        main.showItem(DataAdapter.getInstance(main).getItem(key));
        main.showTab(0);
    }

    @Test
    public void aloneCentresOnTheOptionsPoint() {
        assertEquals(new GeoPoint(45464200, 9190000), mapView().getMapCenter());
    }

    @Test
    public void afterASearchListEveryPoiFitted() {
        main.showActivity("search", new Intent(main, SearchActivity.class).putExtra(SearchActivity.EXTRA_SEARCH, "castle"));
        // The results load after the list screen appears; switching to the map before they exist
        // would leave it nothing to fit.
        Host.waitFor(() -> ((GenericListActivity) shown()).getList() != null);
        main.showTab(0);
        assertEquals("o1 o2", keys());
        GeoPoint a = markers().get(0).getPoint(), b = markers().get(1).getPoint();
        int lat = a.getLatitudeE6() - b.getLatitudeE6(), lon = a.getLongitudeE6() - b.getLongitudeE6();
        // Fitted means centred on the midpoint and spanning the distance plus 10000 microdegrees:
        // two markers 8000 apart give a centre of b + 4000 and a span of 18000. lat / 2 truncates,
        // and starting from b keeps the result right whichever marker comes first.
        assertEquals(new GeoPoint(b.getLatitudeE6() + lat / 2, b.getLongitudeE6() + lon / 2), mapView().getMapCenter());
        assertEquals(Math.abs(lat) + 10000, mapView().getLatitudeSpan());
        assertEquals(Math.abs(lon) + 10000, mapView().getLongitudeSpan());
    }

    @Test
    public void afterAnItemScreenItsMarkerOrNoPoiToast() {
        showItemThenMap("o1");
        assertEquals("o1", keys());
        showItemThenMap("o4");
        // o4 is not a POI, so the map answers with the no-POI toast.
        assertEquals(main.getString(R.string.map_no_poi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedCategoryReplacesMarkersAndStays() {
        showItemThenMap("o1");
        click(main.getString(R.string.navbar_right));
        // Robolectric only records the started picker, so the test builds it from the recorded
        // intent and clicks Parks itself.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ListActivity picker = Robolectric.buildActivity(CategoryPickerActivity.class, started).setup().get();
        shadowOf(picker.getListView()).clickFirstItemContainingText("Parks");
        assertTrue(picker.isFinishing());
        // as the group does on a device (Robolectric records no child to answer)
        callInstanceMethod(shown(), "onActivityResult", from(int.class, 0),
                from(int.class, shadowOf(picker).getResultCode()), from(Intent.class, shadowOf(picker).getResultIntent()));
        assertEquals("o2 o3", keys());
        main.showTab(0);
        // Coming back to the map tab keeps the picked category rather than the item's marker.
        assertEquals("o2 o3", keys());
    }

    @Test
    public void markerTapShowsBalloonThatOpensTheItem() {
        showItemThenMap("o1");
        MainItemizedOverlay marker = (MainItemizedOverlay) mapView().getOverlays().get(0);
        // Overlay 0 is taken to be the marker; the tap lands on its exact point, the only place
        // the stubbed overlay accepts.
        marker.onTap(marker.getItem(0).getPoint(), mapView());
        click("Castle Museum");
        assertEquals("o1", ((ItemTabActivity) shown()).getItem().key);
    }

    @Test
    public void mapTypeDialogSwitchesSatellite() {
        // Dialog item 1 turns satellite on and item 0 turns it off; doing 1 first makes the second
        // pass check switching back.
        for (int type : new int[] {1, 0}) {
            shown().findViewById(R.id.typebtn).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
            assertEquals(type == 1, mapView().isSatellite());
        }
    }

    @Test
    public void myLocationCentresOnDeviceFixElseHelpersElseStays() {
        // With no location anywhere the map stays at the options point; a location held by
        // LocationHelper is used next, and the device's own (the network's last known here) wins
        // over it. fix(45) gives 45 * 1E6 = 45000000 microdegrees on both axes.
        assertEquals(new GeoPoint(45464200, 9190000), myLocation());
        LocationHelper.setLocation(fix(45));
        assertEquals(new GeoPoint(45000000, 45000000), myLocation());
        shadowOf(shown().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(46));
        assertEquals(new GeoPoint(46000000, 46000000), myLocation());

        // another tab turns the location off
        List<Overlay> overlays = mapView().getOverlays();
        // The location overlay is taken to be the last one added.
        MyLocationOverlay overlay = (MyLocationOverlay) overlays.get(overlays.size() - 1);
        main.showTab(2);
        // The stub answers null only while disabled, so this shows that leaving the tab turned
        // location off.
        assertNull(overlay.getMyLocation());
    }

    private GeoPoint myLocation() {
        click(main.getString(R.string.navbar_left));
        return mapView().getMapCenter();
    }

    private static Location fix(double degrees) {
        Location location = new Location("test");
        location.setLatitude(degrees);
        location.setLongitude(degrees);
        return location;
    }
}
