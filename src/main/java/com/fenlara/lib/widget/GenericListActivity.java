/*
 * Shows a list that is loaded off the UI thread. onCreate wires up the views and, when the key
 * extra is present, titles the bar from the category and runs a DbListTask. The task's result is
 * stored in list, and only then is an adapter set, so the view stays empty until loading finishes.
 * Without the extra, nothing loads.
 */
package com.fenlara.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.map2app.NubesITA.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.Log;

/**
 * A list of MainListItem rows, filled by a DbListTask. Started with EXTRA_KEY it lists the
 * children of that category. A row tap shows the item inside the MainActivity.
 */
public class GenericListActivity extends Activity {

    private static final String TAG = "GenericList";

    protected NavBar topBar;
    private ListView listView;
    private BaseItemList list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        topBar = (NavBar) findViewById(R.id.topbar);
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The cast needs the activity to run embedded in a MainActivity. list is non-null here
            // because rows exist only after onPostExecute has set it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getParent()).showItem(list.get(position));
            }
        });
        String key = getIntent().getStringExtra(MainActivity.EXTRA_KEY);
        if (key != null) {
            Log.d(TAG, "Listing category: " + key);
            // getCategory(key) is dereferenced directly, so the key must name an existing
            // category.
            topBar.setTitle(DataAdapter.getInstance(this).getCategory(key).title);
            new DbListTask().execute(key);
        }
    }

    /**
     * Gives the inner task and the adapter the activity as a Context, since this inside them
     * refers to themselves.
     */
    public Context getContext() {
        return this;
    }

    /**
     * The list shown, null until its DbListTask has finished.
     */
    public BaseItemList getList() {
        return list;
    }

    /**
     * Lists the children of the category key in params[0]; subclasses load other lists. The
     * result becomes the list shown.
     */
    public class DbListTask extends AsyncTask<Object, Void, BaseItemList> {

        @Override
        protected BaseItemList doInBackground(Object... params) {
            // Runs on a worker thread; params[0] must be a String, or the cast throws.
            return DataAdapter.getInstance(getContext()).getList((String) params[0]);
        }

        @Override
        protected void onPostExecute(BaseItemList result) {
            // Runs on the UI thread, so list is set before the new adapter, which replaces any
            // earlier one, reads it.
            list = result;
            listView.setAdapter(new BaseAdapter() {
                public int getCount() {
                    return list.size();
                }

                public Object getItem(int position) {
                    return list.get(position);
                }

                public long getItemId(int position) {
                    return position;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled rows are only refilled; the cast holds because this adapter only
                    // ever creates MainListItem rows.
                    MainListItem row = (MainListItem) convertView;
                    if (row == null) {
                        row = new MainListItem(getContext());
                    }
                    row.setItem(list.get(position));
                    return row;
                }
            });
        }
    }
}
