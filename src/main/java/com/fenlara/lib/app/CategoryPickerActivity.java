/*
 * Lists the children of the "root" key and returns the chosen category's contents to the caller.
 * onCreate loads the sorted list once, and an ArrayAdapter draws each row as a MainListItem.
 * onListItemClick looks the row up by position in the same list, fetches that key's children and
 * finishes with them as the result.
 */
package com.fenlara.lib.app;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.MainListItem;

/**
 * Lists the top-level categories; a pick answers the map with that category's children.
 */
public class CategoryPickerActivity extends ListActivity {

    private static final String TAG = "CategoryPicker";
    private BaseItemList categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = DataAdapter.getInstance(this).getList("root");
        // Resource id 0 is never inflated, because getView is overridden and builds or reuses a
        // MainListItem itself.
        setListAdapter(new ArrayAdapter<BaseItem>(this, 0, categories) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only rebound to the item at this position.
                MainListItem row = convertView != null ? (MainListItem) convertView : new MainListItem(getContext());
                row.setItem(getItem(position));
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String key = categories.get(position).key;
        Log.d(TAG, "Picked category " + key);
        Intent data = new Intent();
        // The children come sorted by position and travel as a Serializable extra, since
        // BaseItemList is an ArrayList of Serializable BaseItems.
        data.putExtra(MainMapActivity.EXTRA_MAPCONTENT, DataAdapter.getInstance(this).getList(key));
        // Result code 1 reaches the caller's onActivityResult together with data.
        setResult(1, data);
        finish();
    }
}
