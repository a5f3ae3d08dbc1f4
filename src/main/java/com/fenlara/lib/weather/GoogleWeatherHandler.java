/*
 * Builds a WeatherSet from SAX start-element events alone. An element with no data attribute, or a
 * forecast_conditions element, becomes the current section. Each element that has data is stored
 * into the object that belongs to that section. Across calls the handler keeps the section name,
 * the unit flag read from unit_system, and the day being filled. unit_system must come before the
 * forecast days, because each new day copies celsius when it is created. Once problem_cause
 * appears, getWeatherSet returns null, whatever else was read.
 */
package com.fenlara.lib.weather;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the Google weather reply: every value sits in a "data" attribute, and the element it
 * belongs to depends on the section (forecast_information, current_conditions,
 * forecast_conditions) it is in. A problem_cause element means there is no forecast.
 */
public class GoogleWeatherHandler extends DefaultHandler {
    private final WeatherSet weatherSet = new WeatherSet();
    private boolean problem = false;
    private boolean celsius = false;
    private String section = "";
    /**
     * The day opened by the last forecast_conditions element; it is non-null whenever section is
     * forecast_conditions, so the data branch below can write to it.
     */
    private WeatherForecastCondition day;

    public WeatherSet getWeatherSet() {
        return problem ? null : weatherSet;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        String data = attributes.getValue("data");
        WeatherCurrentCondition current = weatherSet.getWeatherCurrentCondition();
        if (name.equals("problem_cause")) {
            problem = true;
        } else if (name.equals("forecast_conditions")) {
            day = new WeatherForecastCondition();
            day.celsius = celsius;
            weatherSet.getWeatherForecastConditions().add(day);
            section = name;
        } else if (data == null) {
            section = name;
        } else if (section.equals("forecast_information")) {
            if (name.equals("city")) {
                weatherSet.getWeatherForecastInfo().city = data;
            } else if (name.equals("unit_system")) {
                celsius = data.equals("SI");
            }
        } else if (section.equals("current_conditions")) {
            if (name.equals("condition")) {
                current.condition = data;
            } else if (name.equals("temp_c")) {
                current.tempCelsius = Integer.parseInt(data);
            } else if (name.equals("temp_f")) {
                current.tempFahrenheit = Integer.parseInt(data);
            } else if (name.equals("icon")) {
                current.iconURL = data;
            }
        } else if (section.equals("forecast_conditions")) {
            if (name.equals("day_of_week")) {
                day.dayOfWeek = data;
            } else if (name.equals("condition")) {
                day.condition = data;
            } else if (name.equals("low")) {
                day.low = Integer.parseInt(data);
            } else if (name.equals("high")) {
                day.high = Integer.parseInt(data);
            } else if (name.equals("icon")) {
                day.iconURL = data;
            }
        }
    }
}
