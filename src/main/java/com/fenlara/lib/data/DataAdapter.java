/*
 * Wraps DbAdapter as a lazily created singleton and adds versions of its search and list queries
 * sorted by position.
 */
package com.fenlara.lib.data;

import android.content.Context;

import java.util.Collections;

/**
 * The app's one DbAdapter. The first call builds or updates the database, so make it off the UI
 * thread (the splash does).
 */
public class DataAdapter extends DbAdapter {
    private static DataAdapter instance;

    private DataAdapter(Context context) {
        super(context);
    }

    /**
     * synchronized so two first calls on different threads cannot build two adapters. Later
     * contexts are ignored and the first one stays in use.
     */
    public static synchronized DataAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DataAdapter(context);
        }
        return instance;
    }

    public BaseItemList search(String query) {
        BaseItemList list = unsortedSearch(query);
        // Sorts the freshly built list in place by BaseItem.position.
        Collections.sort(list);
        return list;
    }

    public BaseItemList getList(String key) {
        BaseItemList list = getUnsortedList(key);
        Collections.sort(list);
        return list;
    }
}
