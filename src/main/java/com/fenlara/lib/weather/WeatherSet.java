/*
 * Each part is created with the set and never replaced. The getters hand out these same mutable
 * objects, which GoogleWeatherHandler fills in place, appending forecast days in reply order.
 */
package com.fenlara.lib.weather;

import java.util.ArrayList;

/**
 * A parsed forecast: place, current conditions and the forecast days.
 */
public class WeatherSet {
    private final WeatherForecastInfo info = new WeatherForecastInfo();
    private final WeatherCurrentCondition current = new WeatherCurrentCondition();
    private final ArrayList<WeatherForecastCondition> days = new ArrayList<WeatherForecastCondition>();

    public WeatherForecastInfo getWeatherForecastInfo() {
        return info;
    }

    public WeatherCurrentCondition getWeatherCurrentCondition() {
        return current;
    }

    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {
        return days;
    }
}
