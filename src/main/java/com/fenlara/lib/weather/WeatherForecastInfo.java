/*
 * Set only from the city element under forecast_information.
 */
package com.fenlara.lib.weather;

/**
 * The place the forecast is for.
 */
public class WeatherForecastInfo {
    public String city;
}
