/*
 * Hosts every screen of the app. onCreate reads the tab list from the tabs.json asset, keeps one
 * Intent per tab and wires each TabBar button to showTab, then shows the saved or first tab and
 * handles the launching intent. Every screen (tab, search result, item or list) is started through
 * showActivity. showActivity runs it in the LocalActivityManager under a string id and puts its
 * window into the content frame. currentId and previousId track the last two ids, so getPrevious()
 * can hand back the screen shown before. Search and suggestion intents arrive through onCreate and
 * onNewIntent, and both go to handleIntent.
 */
package com.fenlara.lib;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.map2app.NubesITA.R;
import com.fenlara.lib.app.SearchActivity;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;
import com.fenlara.lib.widget.TabBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the tabs named in the asset tabs.json and the screens they open, one at a time in the
 * content area. It is also the searchable activity.
 */
public class MainActivity extends ActivityGroup {
    private static final String TAG = "Main";
    /**
     * Carries a tab's "options" object from tabs.json as JSON text.
     */
    public static final String EXTRA_OPTIONS = "com.fenlara.extra.options";
    /**
     * Carries the key of the category or object a screen shows.
     */
    public static final String EXTRA_KEY = "com.fenlara.extra.key";

    // One Intent per tab, kept so that what a tab stores in it is found when it is shown again.
    private final List<Intent> tabIntents = new ArrayList<Intent>();
    private FrameLayout content;
    /**
     * Id of the screen now in the content frame, such as "tab2", "search", "item" or "list". It is
     * saved as "shown" when the group is recreated.
     */
    private String currentId;
    /**
     * Id shown just before currentId; it equals currentId when the same id was shown twice in a
     * row.
     */
    private String previousId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        content = (FrameLayout) findViewById(R.id.content);
        TabBar tabBar = (TabBar) findViewById(R.id.tabbar);
        try {
            // Each entry needs "activity" (a full class name), "title" and an "options" object. A
            // missing key throws JSONException and ends the loop, so the tabs read before the bad
            // entry are kept.
            JSONArray tabs = new JSONArray(AssetHelper.assetToString(this, "tabs.json"));
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                Intent intent = new Intent().setClassName(this, tab.getString("activity"));
                intent.putExtra(EXTRA_OPTIONS, tab.getJSONObject("options").toString());
                tabIntents.add(intent);
                // Copied to a final local so each listener keeps its own tab number.
                final int index = i;
                tabBar.addTab(tab.getString("title"), new View.OnClickListener() {
                    public void onClick(View v) {
                        showTab(index);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable tabs: " + e.getMessage());
        }
        // A recreated group shows the tab it showed, so that tab gets back what it retained.
        String shown = savedInstanceState == null ? null : savedInstanceState.getString("shown");
        // Only ids of the form "tabN" are restored: "tab3" gives index 3, while "item", "search"
        // or no saved state fall back to tab 0.
        showTab(shown != null && shown.startsWith("tab") ? Integer.parseInt(shown.substring(3)) : 0);
        // Runs after a tab is shown, so a search or item screen from the launch intent replaces
        // that tab in the content area.
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("shown", currentId);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A search shows its results; a suggestion's content://.../item/<key> shows that item.
     */
    private void handleIntent(Intent intent) {
        // ACTION_SEARCH carries the typed text in SearchManager.QUERY, which is passed on as
        // SearchActivity's EXTRA_SEARCH.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Intent search = new Intent(this, SearchActivity.class);
            search.putExtra(SearchActivity.EXTRA_SEARCH, intent.getStringExtra(SearchManager.QUERY));
            showActivity("search", search);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // The suggestion's URI is queried through the content resolver. A row is read into a
            // BaseItem and showItem chooses the item or list screen for it; an empty cursor shows
            // nothing.
            Cursor c = getContentResolver().query(intent.getData(), null, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    showItem(new BaseItem(c));
                }
                c.close();
            }
        }
    }

    /**
     * Tab ids are "tab" plus the index, the form onCreate parses back from the saved state.
     */
    public void showTab(int index) {
        showActivity("tab" + index, tabIntents.get(index));
    }

    /**
     * Restarts the activity under id in the content area; the one shown before stays alive as
     * getPrevious() until another is shown.
     */
    public void showActivity(String id, Intent intent) {
        Log.d(TAG, "Showing " + id);
        previousId = currentId;
        currentId = id;
        // With FLAG_ACTIVITY_CLEAR_TOP, the LocalActivityManager destroys the activity already
        // under this id and starts a new one. Showing "item" for a new key therefore does not
        // bring back the old item screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = getLocalActivityManager().startActivity(id, intent);
        // The frame holds one window at a time; the previous activity stays alive in the manager
        // and only its view is detached.
        content.removeAllViews();
        content.addView(window.getDecorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Activity getPrevious() {
        // Null when nothing was shown before, or when the same id was shown twice, since that
        // activity is the one just restarted.
        if (previousId == null || previousId.equals(currentId)) {
            return null;
        }
        return getLocalActivityManager().getActivity(previousId);
    }

    /**
     * An object opens its item screen, a category the list of its children.
     */
    public void showItem(BaseItem item) {
        // Only an object has an item-table row, so getItem finds it; a category gives null and
        // opens as a list of its children.
        if (DataAdapter.getInstance(this).getItem(item.key) != null) {
            showActivity("item", new Intent(this, ItemTabActivity.class).putExtra(EXTRA_KEY, item.key));
        } else {
            showActivity("list", new Intent(this, GenericListActivity.class).putExtra(EXTRA_KEY, item.key));
        }
    }
}
