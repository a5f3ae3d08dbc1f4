/*
 * A single JUnit test that walks a user's path: start StubServer, launch and capture the splash,
 * hand over to MainActivity, apply at most one of the search, item or tab properties, wait, then
 * capture the main screen. The properties are checked in that order, so only the first one set
 * takes effect.
 */
package com.fenlara.host;

import android.app.Activity;
import android.content.Intent;
import android.app.SearchManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.fenlara.lib.MainActivity;
import com.fenlara.lib.SplashScreen;
import com.fenlara.lib.data.MainProvider;
import com.fenlara.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run example: starts the stand-in server, launches the app on a phone-sized screen and saves
 * the splash and the main screen as PNGs under target/screens. -Dtab=N shows tab N, -Dsearch=WORD
 * searches, -Ditem=KEY opens an item as a search suggestion does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws IOException {
        StubServer.start();
        SplashScreen splash = Host.launchSplash();
        save(splash, "splash");
        MainActivity main = Host.start(splash);
        if (System.getProperty("search") != null) {
            // Delivered through onNewIntent, the way a search reaches an already running
            // MainActivity.
            main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, System.getProperty("search")));
        } else if (System.getProperty("item") != null) {
            // As a search suggestion opens an item: content://<provider>/item/<key>
            String uri = MainProvider.getContentUri(main) + "item/" + System.getProperty("item");
            main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else if (System.getProperty("tab") != null) {
            // A non-numeric tab value makes parseInt throw and ends the run.
            main.showTab(Integer.parseInt(System.getProperty("tab")));
        }
        // Lets background loads (lists, weather, images) finish before the picture is taken.
        long end = System.currentTimeMillis() + 2000;
        // A fixed two-second wait with the looper kept running, since no single condition marks
        // every load as done.
        Host.waitFor(() -> System.currentTimeMillis() > end);
        save(main, "main");
    }

    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // 720 × 1280 px is the 360 × 640 dp screen at xhdpi's 2 px per dp. Measuring and laying
        // out by hand gives the decor view that size before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }
}
