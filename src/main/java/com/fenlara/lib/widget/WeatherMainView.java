/*
 * Shows current conditions as one text block beside an icon. No conversion is needed, because the
 * reply carries both temperatures and the requested unit just selects one.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.weather.WeatherCurrentCondition;
import com.fenlara.lib.weather.WeatherForecastInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Today's weather: icon, then place, condition and temperature.
 */
public class WeatherMainView extends LinearLayout {
    private final ImageView icon;
    private final TextView text;

    public WeatherMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = new ImageView(context);
        text = new TextView(context);
        addView(icon, 96, 96);
        addView(text);
    }

    public void setData(WeatherForecastInfo info, WeatherCurrentCondition current, boolean useCelsius)
            throws MalformedURLException {
        int temp = useCelsius ? current.tempCelsius : current.tempFahrenheit;
        text.setText(info.city + "\n" + current.condition + "\n"
                + WeatherDetailView.degrees(getContext(), temp, useCelsius));
        // Wrapping the icon string in URL makes an address that is not a valid URL throw
        // MalformedURLException to the caller, after the text is set but before any fetch starts.
        AssetHelper.fetchBitmapOnThread(getContext(), new URL(current.iconURL).toString(), icon);
    }
}
