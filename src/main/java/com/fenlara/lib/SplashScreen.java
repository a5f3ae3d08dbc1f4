/*
 * Runs as the first screen while the data layer is prepared. onCreate publishes itself in the
 * static current field, asks LocationHelper for one fix and starts SetupTask. SetupTask's
 * background step calls DataAdapter.getInstance, and the static update methods let that work post
 * messages and progress here from its worker thread. When the task ends, current is cleared so
 * later updates are dropped, MainActivity is started and the splash finishes.
 */
package com.fenlara.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.map2app.NubesITA.R;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.LocationHelper;
import com.fenlara.lib.util.Log;

/**
 * Launcher screen: builds the content database in the background, asks for one location fix, then
 * hands over to MainActivity.
 */
public class SplashScreen extends Activity {
    private static final String TAG = "Splash";
    /**
     * The splash that update() reaches; it is null before onCreate and after setup, when calls do
     * nothing.
     */
    private static SplashScreen current;
    private TextView message;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        message = (TextView) findViewById(R.id.splash_text);
        progress = (ProgressBar) findViewById(R.id.splash_progress);
        current = this;
        LocationHelper.requestLocationOnce(this);
        new SetupTask().execute();
    }

    /**
     * Shows a message; safe to call from any thread.
     */
    public static void update(int resId) {
        // A max of -1 changes only the text and leaves the progress bar as it is.
        show(resId, -1, 0);
    }

    /**
     * Shows a message and the bar at progress out of max; safe to call from any thread.
     */
    public static void update(int resId, int max, int progress) {
        show(resId, max, progress);
    }

    private static void show(final int resId, final int max, final int value) {
        // current is read once into a local, so clearing it on another thread between the check
        // and the post cannot cause a null access.
        final SplashScreen splash = current;
        if (splash != null) {
            splash.runOnUiThread(new Runnable() {
                public void run() {
                    splash.message.setText(resId);
                    // Once a max is given, the bar turns determinate and stays so: update(id, 200,
                    // 50) shows it a quarter full.
                    if (max >= 0) {
                        splash.progress.setIndeterminate(false);
                        splash.progress.setMax(max);
                        splash.progress.setProgress(value);
                    }
                }
            });
        }
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The splash itself is the context, so the generator's progress reaches this screen.
            DataAdapter.getInstance(SplashScreen.this);
            // Only the side effect of creating the singleton matters here.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "Database ready");
            // Cleared before the switch, so late progress calls do not post to a finishing
            // activity.
            current = null;
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
            // finish() takes the splash off the back stack, so going back from MainActivity does
            // not return here.
            finish();
        }
    }
}
