/*
 * Lists the items that match a search pattern, reusing GenericListActivity for display and running
 * the query in a background DbListTask.
 */
package com.fenlara.lib.app;

import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.NubesITA.R;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;

public class SearchActivity extends GenericListActivity {

    public static final String EXTRA_SEARCH = "com.fenlara.extra.search";
    private static final String TAG = "Search";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The starting intent must carry extras with EXTRA_SEARCH; the pattern is shown after the
        // search title prefix and passed to the task.
        String pattern = intent.getExtras().getString(SearchActivity.EXTRA_SEARCH);
        topBar.setTitle(this.getContext().getResources().getString(R.string.search_title_prefix) + pattern);
        Log.d(TAG, "Searching: " + pattern);
        new SearchTask().execute(pattern);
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

    public class SearchTask extends DbListTask {
        /**
         * Obtained when the task is created, on the UI thread, before doInBackground runs.
         */
        DataAdapter dataAdapter = DataAdapter.getInstance(getContext());
        
        @Override
        protected BaseItemList doInBackground(Object... params) {
            // The pattern passed to execute in onCreate arrives as the only parameter.
            String searchArg = (String) params[0];
            return dataAdapter.search(searchArg);
        }
    }

}
