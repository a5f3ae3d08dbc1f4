/*
 * setData writes one forecast day as two text lines and starts its icon load. Low and high are
 * first converted into the requested unit, then formatted by degrees, which WeatherMainView also
 * uses, so both views share the same format strings.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.weather.WeatherForecastCondition;
import com.map2app.NubesITA.R;

/**
 * One forecast day: icon, day, condition and low / high in the unit asked.
 */
public class WeatherDetailView extends LinearLayout {
    private final ImageView icon;
    private final TextView text;

    public WeatherDetailView(Context context) {
        super(context);
        icon = new ImageView(context);
        text = new TextView(context);
        addView(icon, 64, 64);
        addView(text);
    }

    public void setData(WeatherForecastCondition day, boolean useCelsius) {
        text.setText(day.dayOfWeek + "  " + day.condition + "\n"
                + degrees(getContext(), convert(day.low, day.celsius, useCelsius), useCelsius) + " / "
                + degrees(getContext(), convert(day.high, day.celsius, useCelsius), useCelsius));
        AssetHelper.fetchBitmapOnThread(getContext(), day.iconURL, icon);
    }

    /**
     * Picks the format resource by unit and passes temp as its format argument.
     */
    static String degrees(Context context, int temp, boolean celsius) {
        return context.getString(celsius ? R.string.weather_celsius : R.string.weather_fahrenheit, temp);
    }

    // The reply gives low and high in its own unit system, which may not be the one asked.
    private static int convert(int temp, boolean fromCelsius, boolean toCelsius) {
        if (fromCelsius == toCelsius) {
            return temp;
        }
        // Rounds to the nearest degree: 50°F gives (50 − 32) × 5 / 9 = 10°C, and 10°C gives 10 × 9
        // / 5 + 32 = 50°F. The float divisor keeps the fraction until Math.round.
        return toCelsius ? Math.round((temp - 32) * 5 / 9f) : Math.round(temp * 9 / 5f + 32);
    }
}
