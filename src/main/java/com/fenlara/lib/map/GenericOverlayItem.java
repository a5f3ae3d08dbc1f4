/*
 * Map balloon view: a FrameLayout that wraps a LinearLayout inflated from map_overlay and keeps a
 * reference to its inner MainListItem. setData takes the overlay item's BaseItem and hands it to
 * that MainListItem for display.
 */
package com.fenlara.lib.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.map2app.NubesITA.R;
import com.fenlara.lib.data.BaseItem;
import com.fenlara.lib.widget.MainListItem;

public class GenericOverlayItem<Item extends MainOverlayItem> extends FrameLayout {

  private MainListItem balloon;
  private LinearLayout layout;

  public GenericOverlayItem(Context context, int balloonBottomOffset) {
    super(context);

    // Padding is in pixels; the bottom padding of balloonBottomOffset lifts the content by that
    // amount above the frame's bottom edge.
    setPadding(10, 0, 10, balloonBottomOffset);
    layout = new LinearLayout(context);
    layout.setVisibility(View.VISIBLE);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With layout passed as root, the inflated views are attached to layout and layout is
    // returned, so findViewById searches inside it.
    View v = inflater.inflate(R.layout.map_overlay, layout);
    balloon = (MainListItem) v.findViewById(R.id.balloon_inner_layout);

    final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.NO_GRAVITY;
    addView(layout, params);
  }

  public void setData(MainOverlayItem overlayItem) {
    BaseItem item = overlayItem.getBaseItem();
    layout.setVisibility(View.VISIBLE);
    // A null item leaves the balloon showing whatever item it was last given.
    if (item != null) {
      balloon.setItem(item);
    }
  }

}
