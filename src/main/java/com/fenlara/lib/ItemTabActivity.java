/*
 * Builds the detail screen of one object inside the tab host. onCreate looks the object up by the
 * key in the launching intent, then fills the title, summary and description views. It folds the
 * address fields and the contact fields into one text each through lines(). When the object has
 * images, the images button asks the hosting MainActivity to swap in the image grid for the same
 * key; otherwise the button is removed from the layout.
 */
package com.fenlara.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.map2app.NubesITA.R;
import com.fenlara.lib.app.ImageGrid;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.util.Log;

/**
 * Shows an object (EXTRA_KEY): its texts, the address and contact lines it has, and a button to
 * its images when it has some.
 */
public class ItemTabActivity extends Activity {

    private static final String TAG = "ItemTab";

    private Item item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item);
        // The key is the EXTRA_KEY put on the intent by whoever started this screen, for example
        // MainActivity.showItem.
        item = DataAdapter.getInstance(this).getItem(getIntent().getStringExtra(MainActivity.EXTRA_KEY));
        Log.d(TAG, "Showing item: " + item.key);
        ((TextView) findViewById(R.id.title)).setText(item.title);
        ((TextView) findViewById(R.id.summary)).setText(item.summary);
        ((TextView) findViewById(R.id.description)).setText(item.description);
        ((TextView) findViewById(R.id.address)).setText(lines(item.street, item.zip, item.city, item.country));
        ((TextView) findViewById(R.id.contact)).setText(lines(item.telephone, item.email, item.url, item.hours, item.price));
        // Address and contact are combined by lines(), so a field that is null or empty adds no
        // blank line.
        Button images = (Button) findViewById(R.id.images);
        if (item.nimages > 0) {
            images.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(ItemTabActivity.this, ImageGrid.class);
                    intent.putExtra(MainActivity.EXTRA_KEY, item.key);
                    ((MainActivity) getParent()).showActivity("grid", intent);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the button takes no space when there is nothing to
            // open.
            images.setVisibility(View.GONE);
        }
    }

    /**
     * Null until onCreate has run.
     */
    public Item getItem() {
        return item;
    }

    /**
     * The values that are set, one a line.
     */
    private static String lines(String... values) {
        // Null and empty values are skipped, and a newline goes only between kept values:
        // lines("a", null, "", "b") gives "a\nb". All values empty gives "", which leaves the
        // TextView blank.
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }
}
