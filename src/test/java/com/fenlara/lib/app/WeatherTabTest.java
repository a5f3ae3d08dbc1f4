/*
 * Drives the weather tab under Robolectric against the local stub server: each test starts the
 * app, shows WeatherActivity in the "tab1" slot, waits for loading to end and asserts on the text
 * of its view tree. The expected temperatures and day names follow from the stub server's table of
 * cities.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlara.host.Host;
import com.fenlara.lib.MainActivity;
import com.fenlara.stub.StubServer;
import com.map2app.NubesITA.R;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WeatherTabTest {

    // options null: the tab's own
    private static WeatherActivity show(MainActivity main, String options) {
        // Either branch leaves the screen under "tab1", and the lookup below relies on that.
        if (options == null) {
            main.showTab(1);
        } else {
            main.showActivity("tab1", new Intent(main, WeatherActivity.class).putExtra(MainActivity.EXTRA_OPTIONS, options));
        }
        WeatherActivity weather = (WeatherActivity) main.getLocalActivityManager().getActivity("tab1");
        // Waits until the progress view is GONE; the error test relies on this also happening when
        // the request fails.
        Host.waitFor(() -> weather.findViewById(R.id.weather_progress).getVisibility() == View.GONE);
        return weather;
    }

    private static String text(View view) {
        // Each TextView's text plus a newline, then the children's texts in order: a group holding
        // "Milano" and "18°C" gives "Milano\n18°C\n".
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static String params(String where, String system) {
        // The system fragment goes in raw, so passing "" leaves system with no value, as in the
        // London case.
        return "{\"basePath\":\"http://localhost:8765/weather\",\"params\":{\"where\":{\"@name\":\"where\",\"@text\":\"" + where
            + "\"},\"system\":{\"@name\":\"system\"" + system + "},\"lang\":{\"@name\":\"lang\"}}}";
    }

    @Test
    public void citiesForecastInTheUnitAsked() {
        StubServer.start();
        MainActivity main = Host.startApp();
        WeatherActivity milano = show(main, null);
        String today = text(milano.findViewById(R.id.weather_today));
        assertTrue(today, today.contains("Milano") && today.contains("18°C"));
        ViewGroup days = (ViewGroup) milano.findViewById(R.id.container);
        assertEquals(4, days.getChildCount());
        assertTrue(text(days), text(days).contains("°C") && !text(days).contains("°F"));

        WeatherActivity roma = show(main, params("Roma+Italy", ",\"@text\":\"imperial\""));
        String all = text(roma.getWindow().getDecorView());
        // Roma is 24°C in the stub: 24 * 9 / 5 + 32 = 75.2, shown as 75°F.
        assertTrue(all, all.contains("Roma") && all.contains("75°F") && !all.contains("°C"));

        // no system given: Celsius is shown, while the reply comes in Fahrenheit
        WeatherActivity london = show(main, params("London", ""));
        assertTrue(text(london.findViewById(R.id.weather_today)).contains("12°C"));
        String first = text(((ViewGroup) london.findViewById(R.id.container)).getChildAt(0));
        // Here the stub sends 41 and 57°F (5 and 14°C), so this checks that the app converts back:
        // (57 - 32) * 5 / 9 = 13.9, which must round to 14.
        assertTrue(first, first.contains("5°C / 14°C"));

        // a two-word place in the plain options
        WeatherActivity newYork = show(main, "{\"basePath\":\"http://localhost:8765/weather\",\"city\":\"New York\",\"country\":\"United States\"}");
        String forecast = text(newYork.findViewById(R.id.weather_today));
        // The stub finds a city only by the start of the where value, so the space in "New York"
        // must survive the request; 59°F is the stub's 15°C converted.
        assertTrue(forecast, forecast.contains("New York") && forecast.contains("59°F"));
    }

    @Test
    @Config(qualifiers = "nl")
    public void theForecastIsAskedInTheDeviceLanguage() {
        StubServer.start();
        WeatherActivity weather = show(Host.startApp(), null);
        String first = text(((ViewGroup) weather.findViewById(R.id.container)).getChildAt(0));
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, new Locale("nl"));
        // The stub names days in the lang it is sent and in English otherwise.
        assertTrue(first, first.startsWith(today + " "));
    }

    @Test
    public void unknownCityAndStoppedServerShowError() {
        MainActivity main = Host.startApp();
        String atlantis = "{\"basePath\":\"http://localhost:8765/weather\",\"city\":\"Atlantis\"}";
        StubServer.start();
        assertEquals(View.VISIBLE, show(main, atlantis).findViewById(R.id.weather_error).getVisibility());
        // Stops the shared running server, so the next request cannot connect.
        StubServer.start().stop();
        assertEquals(View.VISIBLE, show(main, null).findViewById(R.id.weather_error).getVisibility());
        StubServer.start();
    }
}
