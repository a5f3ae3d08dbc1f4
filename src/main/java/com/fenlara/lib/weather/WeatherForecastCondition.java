/*
 * Each instance copies the unit flag that was current when GoogleWeatherHandler created it.
 */
package com.fenlara.lib.weather;

/**
 * One forecast day; low and high are in Celsius when celsius is set, else in Fahrenheit.
 */
public class WeatherForecastCondition {
    public String dayOfWeek, condition, iconURL;
    public int low, high;
    public boolean celsius;
}
