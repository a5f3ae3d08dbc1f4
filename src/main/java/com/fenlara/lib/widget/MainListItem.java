/*
 * Builds its views in code: a square icon, then a vertical column holding title and summary.
 * setItem refills these same views, so one row can be recycled for another item, and the icon is
 * fetched off the UI thread.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.util.AssetHelper;

/**
 * A row for one BaseItem: its square icon, title and summary.
 */
public class MainListItem extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView summary;

    public MainListItem(Context context) {
        this(context, null);
    }

    public MainListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48 dp in pixels; at density 2.0 the side is 96 px and the text padding below is 96 / 4 =
        // 24 px.
        int side = (int) (48 * getResources().getDisplayMetrics().density);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(icon, new LayoutParams(side, side));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(side / 4, 0, 0, 0);
        title = new TextView(context);
        title.setTextSize(18);
        summary = new TextView(context);
        texts.addView(title);
        texts.addView(summary);
        addView(texts);
    }

    public void setItem(BaseItem item) {
        title.setText(item.title);
        summary.setText(item.summary);
        // Runs on every rebind, so a recycled row requests the new item's iconSquare each time.
        AssetHelper.fetchBitmapOnThread(getContext(), item.iconSquare, icon);
    }
}
