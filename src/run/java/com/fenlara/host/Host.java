/*
 * Drives app startup in two steps that callers may split. launchSplash resets process-wide state
 * and creates the splash. start pumps the main looper until the splash finishes, then builds
 * MainActivity from the intent the splash started. Splitting the steps lets a caller inspect the
 * splash in between. waitFor is the shared polling loop that lets posted work and background
 * results run.
 */
package com.fenlara.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.SplashScreen;
import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.LocationHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric as a device would: the splash builds the database, then
 * MainActivity. Used by the run example and the tests.
 */
public class Host {

    /**
     * Launches SplashScreen and returns the MainActivity it hands over to; process-wide state from
     * an earlier run in this JVM is cleared first, as a new process would have it.
     */
    public static MainActivity startApp() {
        return start(launchSplash());
    }

    public static MainActivity start(SplashScreen splash) {
        waitFor(splash::isFinishing);
        // The intent the splash started, with whatever extras it set for MainActivity; this is
        // null if the splash finished without starting one.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    public static SplashScreen launchSplash() {
        // Embedded activities fail on the SDK-sandbox check under Robolectric unless its flags are off.
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flag) -> false));
        ReflectionHelpers.setStaticField(DataAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "lastGood", null);
        ConfigManager.getInstance().updatesAvailable = false;
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    /**
     * Runs the main looper until done holds, for up to 10 seconds.
     */
    public static void waitFor(BooleanSupplier done) {
        // The limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Each pass runs everything posted to the main looper so far, then sleeps briefly so
            // worker threads can post results for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
