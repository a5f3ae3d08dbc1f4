/*
 * GoogleWeatherHandler fills these public fields directly; temperatures never set stay 0.
 */
package com.fenlara.lib.weather;

/**
 * Today's conditions; the reply gives the temperature in both units.
 */
public class WeatherCurrentCondition {
    public String condition, iconURL;
    public int tempCelsius, tempFahrenheit;
}
