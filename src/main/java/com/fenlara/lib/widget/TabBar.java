/*
 * Appends tabs in call order, each a FrameLayout with a button and a hidden badge pinned
 * top-right, and all sharing the row's width equally. Badges are found again by tag, so showBadge
 * and hideBadge address a tab by the position it was added at.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tab buttons under MainActivity's content; each tab can show a badge on its corner.
 */
public class TabBar extends LinearLayout {

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTab(String title, View.OnClickListener listener) {
        FrameLayout tab = new FrameLayout(getContext());
        Button button = new Button(getContext());
        button.setText(title);
        button.setOnClickListener(listener);
        tab.addView(button);
        TextView badge = new TextView(getContext());
        badge.setText("!");
        badge.setTextColor(Color.WHITE);
        badge.setBackgroundColor(Color.RED);
        badge.setPadding(8, 0, 8, 0);
        // getChildCount is read before the addView below, so the first tab's badge is badge0, the
        // next badge1, and so on; this holds only while the bar's children are all tabs.
        badge.setTag("badge" + getChildCount());
        badge.setVisibility(View.GONE);
        tab.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void showBadge(int index) {
        setBadgeVisibility(index, View.VISIBLE);
    }

    public void hideBadge(int index) {
        setBadgeVisibility(index, View.GONE);
    }

    private void setBadgeVisibility(int index, int visibility) {
        View badge = findViewWithTag("badge" + index);
        // An index with no tab is ignored rather than failing.
        if (badge != null) {
            badge.setVisibility(visibility);
        }
    }
}
