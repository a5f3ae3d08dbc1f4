/*
 * Lays out a left button, the title and a right button in one row. The title gets all leftover
 * width (zero base width, weight 1), so it sits between the buttons. Both buttons start INVISIBLE
 * rather than GONE, so they keep their place in the row while hidden.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.NubesITA.R;

/**
 * Top bar: a title between a left and a right button. A button shows, with its word, once its
 * action is set.
 */
public class NavBar extends LinearLayout {

    private final TextView title;
    private final Button leftBtn;
    private final Button rightBtn;

    public NavBar(Context context) {
        this(context, null);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        leftBtn = new Button(context);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        rightBtn = new Button(context);
        leftBtn.setVisibility(View.INVISIBLE);
        rightBtn.setVisibility(View.INVISIBLE);
        addView(leftBtn);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightBtn);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLeftBtnAction(View.OnClickListener action) {
        show(leftBtn, R.string.navbar_left, action);
    }

    public void setRightBtnAction(View.OnClickListener action) {
        show(rightBtn, R.string.navbar_right, action);
    }

    /**
     * Each call replaces the button's word and listener. Nothing in this class hides a button
     * again once it has been shown.
     */
    private void show(Button button, int word, View.OnClickListener action) {
        button.setText(word);
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }
}
