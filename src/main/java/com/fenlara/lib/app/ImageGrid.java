/*
 * Shows the image thumbnails of one object in a grid. onCreate looks the object up by EXTRA_KEY
 * and asks DataAdapter for its media of type "image". A BaseAdapter over that list gives the grid
 * one ImageView per entry, which AssetHelper.fetchBitmapOnThread fills from the entry's thumb
 * path.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.map2app.NubesITA.R;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.util.AssetHelper;

import java.util.List;

/**
 * A grid of the thumbnails of the images of an object (EXTRA_KEY).
 */
public class ImageGrid extends Activity {

    private Item item;
    private List<Media> images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_grid);
        DataAdapter dataAdapter = DataAdapter.getInstance(this);
        item = dataAdapter.getItem(getIntent().getStringExtra(MainActivity.EXTRA_KEY));
        // Read once at creation, so the grid does not follow later changes to the media table.
        images = dataAdapter.getMedia(item.key, "image");
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return images.size();
            }

            public Object getItem(int position) {
                return images.get(position);
            }

            public long getItemId(int position) {
                // The list position serves as the id.
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A new ImageView on every call, even when convertView could be reused, so each
                // view receives only the bitmap fetched for its own position.
                ImageView imageView = new ImageView(ImageGrid.this);
                AssetHelper.fetchBitmapOnThread(ImageGrid.this, images.get(position).thumb, imageView);
                return imageView;
            }
        });
    }

    /**
     * Null until onCreate has run.
     */
    public Item getItem() {
        return item;
    }
}
