/*
 * Checks AssetHelper's image cache against the stub server, and LocationHelper's choice of
 * location against Robolectric's LocationManager shadow. Bitmap widths tell the sources apart: 96
 * for a downloaded or cached photo, 48 for the placeholder.
 */
package com.fenlara.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenlara.host.Host;
import com.fenlara.lib.MainActivity;
import com.fenlara.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AssetAndLocationTest {
    private static final String IMAGES = "http://localhost:8765/images/";

    @Test
    public void theFirstStartCachesTheContentImages() {
        StubServer.start();
        MainActivity main = Host.startApp();
        // The first start has already stored these, with no fetch in this test.
        assertTrue(AssetHelper.cacheExists(main, IMAGES + "photo2.png"));
        assertTrue(AssetHelper.cacheExists(main, IMAGES + "marker.png"));
    }

    @Test
    public void bitmapsComeFromTheCacheElseTheNetworkElseThePlaceholder() {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        AssetHelper.cacheMedia(context, IMAGES + "missing.png");
        // Neither a 404 nor broken.png may leave a cache entry that cacheExists would report.
        assertFalse(AssetHelper.cacheExists(context, IMAGES + "missing.png"));
        AssetHelper.cacheMedia(context, IMAGES + "broken.png");
        assertFalse(AssetHelper.cacheExists(context, IMAGES + "broken.png"));

        assertEquals(96, AssetHelper.fetchBitmap(context, IMAGES + "photo1.png").getIntrinsicWidth());
        AssetHelper.cacheMedia(context, IMAGES + "photo2.png");
        server.stop();
        // The server is down, so this 96 can only come from the copy cached just before; photo1
        // was fetched but not cached, hence the 48 placeholder next.
        assertEquals(96, AssetHelper.fetchBitmap(context, IMAGES + "photo2.png").getIntrinsicWidth());
        assertEquals(48, AssetHelper.fetchBitmap(context, IMAGES + "photo1.png").getIntrinsicWidth());
        // a cache hit leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            AssetHelper.fetchBitmap(context, IMAGES + "photo2.png");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        assertTrue(AssetHelper.assetToString(context, "tabs.json").contains("MainMapActivity"));
    }

    @Test
    public void theFirstNetworkFixGivesDistanceAndBearing() {
        // lastGood is static and may still hold a location from an earlier test in this JVM.
        ReflectionHelpers.setStaticField(LocationHelper.class, "lastGood", null);
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // before a fix of its own, the system's last one
        Location system = at(44.0, 9.0);
        // A Location built here has time 0 until set, so it is dated now.
        system.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, system);
        assertEquals(44.0, LocationHelper.getLocation(context).getLatitude(), 1e-9);

        LocationHelper.requestLocationOnce(context);
        shadowOf(manager).simulateLocation(at(45.0, 9.0));
        // Idling the main looper delivers the simulated location to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(at(46.0, 9.0));
        shadowOf(Looper.getMainLooper()).idle();

        Location east = at(45.0, 9.01);
        // The second location came after a single request, so 45 must still be the answer.
        assertEquals(45.0, LocationHelper.getLocation(context).getLatitude(), 1e-9);
        // 0.01° of longitude at 45° north is about 788 m, and due east is a bearing of 90.
        assertEquals("788m", LocationHelper.distanceToString(LocationHelper.getDistance(context, east)));
        assertEquals(90, LocationHelper.getBearing(context, east));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
