/*
 * Checks in the background whether a newer build exists. doInBackground reads the first line at
 * the address in the "updateUrl" option as an integer. onPostExecute compares it with
 * R.integer.tsamp_build on the UI thread. A larger number sets ConfigManager.updatesAvailable and
 * calls onUpdate, and anything else calls onNoUpdate. setContext lets a new activity take over a
 * running task, so the result is delivered to the current one.
 */
package com.fenlara.lib.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenlara.lib.data.ConfigManager;
import com.map2app.NubesITA.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the update service named by the "updateUrl" option for the newest build (plain text) and
 * compares it with this build. The activity can be swapped while the task runs, so the result
 * reaches the current one.
 */
public abstract class UpdateCheckTask<T extends Activity> extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "UpdateCheck";
    private final JSONObject json;
    private T context;

    public UpdateCheckTask(JSONObject json, T context) {
        this.json = json;
        this.context = context;
    }

    public JSONObject getJson() {
        return json;
    }

    public T getContext() {
        return context;
    }

    public void setContext(T context) {
        this.context = context;
    }

    protected abstract void onUpdate();

    protected abstract void onNoUpdate();

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            URL url = new URL(json.getString("updateUrl"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            // Only the first line counts, with surrounding spaces trimmed, so " 42 " reads as 42.
            int newest = Integer.parseInt(reader.readLine().trim());
            reader.close();
            Log.d(TAG, "Newest build: " + newest);
            return newest;
        } catch (Exception e) {
            Log.w(TAG, "Update check failed", e);
            // Any failure returns 0: a bad URL, no network, a missing option, an empty body or a
            // non-number. With a positive build number, 0 ends as no update.
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer newest) {
        // With a build number of 41, a reply of 42 reports an update, while 41 or less does not.
        if (newest > getContext().getResources().getInteger(R.integer.tsamp_build)) {
            ConfigManager.getInstance().updatesAvailable = true;
            onUpdate();
        } else {
            onNoUpdate();
        }
    }
}
