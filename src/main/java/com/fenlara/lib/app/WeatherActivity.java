/*
 * Fetches a weather forecast as XML over HTTP and shows today's conditions plus four daily
 * forecasts. onCreate shows a progress bar and starts WeatherLoader. Its background step calls
 * getWeather, which builds the request URL from the JSON options extra and parses the reply with
 * GoogleWeatherHandler. onPostExecute receives the result on the UI thread, hides the progress
 * bar, and either fills the views or shows the error layout. useCelsius is set while the URL is
 * built and then passed to the views to choose the temperature unit.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.NubesITA.R;
import com.fenlara.lib.weather.GoogleWeatherHandler;
import com.fenlara.lib.weather.WeatherSet;
import com.fenlara.lib.widget.WeatherDetailView;
import com.fenlara.lib.widget.WeatherMainView;

import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherActivity extends Activity {

    private final String TAG = "Weather";
    private String city = "";
    private String country = "";
    private ProgressBar progBar;
    private LinearLayout errorView;
    /**
     * Written on the background thread in getWeather and read afterwards in onPostExecute.
     */
    private boolean useCelsius = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weather);

        progBar = (ProgressBar) findViewById(R.id.weather_progress);
        progBar.setVisibility(View.VISIBLE);

        errorView = (LinearLayout) findViewById(R.id.weather_error);
        errorView.setVisibility(View.GONE);

        new WeatherLoader().execute();
    }

    /**
     * Returns null on any failure, which the loader shows as the error view. Without the options
     * extra the builder stays empty, new URL fails, and the result is null.
     */
    private WeatherSet getWeather() {
        WeatherSet weatherSet = null;
        // The default locale's language code, so English gives "en".
        String lang = Locale.getDefault().getLanguage();
        StringBuilder urlBuilder = new StringBuilder(64);
        URL url;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
            try {
                JSONObject json = new JSONObject(extras.getString("com.fenlara.extra.options"));
                Log.d(TAG, "Got options: " + json.toString(2));
                this.city = json.optString("city", "");
                this.country = json.optString("country", "");
                // basePath has a built-in default, so options without it still produce a URL.
                urlBuilder.append(json.optString("basePath", "http://cdn-proxy.example/weather"));
                urlBuilder.append("?");   
                JSONObject params = json.optJSONObject("params");
                // Two option formats are accepted: a params object with where, lang and system
                // entries, each holding @name and @text, or flat city, country and useCelsius
                // keys.
                if(params != null){
                    // A missing where, lang or system object throws JSONException. The catch only
                    // prints it, and the request still goes out with the query built so far.
                    JSONObject whereJsonObject = params.getJSONObject("where");
                    String where = whereJsonObject.getString("@text");
                    // Turns plus signs into spaces before encoding, so a plus in the setting acts
                    // as a separator: Rome+Italy becomes Rome Italy and encodes back to Rome+Italy
                    // instead of Rome%2BItaly.
                    whereJsonObject.put("@text", URLEncoder.encode(where.replace("+", " ")));
                    JSONObject langJsonObject = params.getJSONObject("lang");
                    JSONObject systemJsonObject = params.getJSONObject("system");
                    // A system value of metric, which is also the default when @text is absent,
                    // turns useCelsius on; any other value leaves it false.
                    this.useCelsius = "metric".equalsIgnoreCase(systemJsonObject.optString("@text", "metric"));
                    urlBuilder.append(createQueryParam(whereJsonObject));
                    urlBuilder.append("&");
                    urlBuilder.append(createQueryParam(systemJsonObject));
                    urlBuilder.append("&");
                    // The lang entry falls back to the device language when it has no @text.
                    urlBuilder.append(createQueryParam(langJsonObject, lang));
                }else{
                    // Only the string true, in any letter case, turns Celsius on.
                    this.useCelsius = "true".equalsIgnoreCase(json.optString("useCelsius", ""));
                    // Builds, for example, where=Rome+Italy&system=metric&lang=en. City and
                    // country are URL-encoded.
                    urlBuilder.append("where=");
                    urlBuilder.append(URLEncoder.encode(this.city));
                    urlBuilder.append("+");
                    urlBuilder.append(URLEncoder.encode(this.country));
                    urlBuilder.append("&");
                    if (this.useCelsius) {
                        urlBuilder.append("system=metric");
                    } else {
                        urlBuilder.append("system=imperial");
                    }
                    urlBuilder.append("&");
                    urlBuilder.append("lang=");
                    urlBuilder.append(lang);                    
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } 
        }
        try {
            url = new URL(urlBuilder.toString());
            Log.d(TAG, "HTTP GET " + url.toString());
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities from the remote document
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                
            GoogleWeatherHandler gwh = new GoogleWeatherHandler();
            xr.setContentHandler(gwh);
            // try-with-resources closes the reader and the network stream even when parsing fails.
            try (InputStreamReader reader = new InputStreamReader(url.openStream(),"UTF-8")) {
                xr.parse(new InputSource(reader));
            }
            // A failure in opening, reading or parsing is logged and leaves weatherSet null.
            weatherSet = gwh.getWeatherSet();
         } catch (Exception e) {
            Log.e(TAG, "WeatherQueryError", e);
         }
         return weatherSet;
    }
    
    private String createQueryParam(JSONObject param) throws JSONException{
        return createQueryParam(param, "");
    }
    
    private String createQueryParam(JSONObject param, String defaultValue) throws JSONException{
        return param.getString("@name") + "=" + param.optString("@text", defaultValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private class WeatherLoader extends AsyncTask<Void, Void, WeatherSet> {

        @Override
        protected WeatherSet doInBackground(Void... params) {
            return getWeather();
        }

        protected void onPostExecute(WeatherSet ws) {
            progBar.setVisibility(View.GONE);
            
            if (ws == null) {
                errorView.setVisibility(View.VISIBLE);
            } else {                   
                try {
                    ((WeatherMainView) findViewById(R.id.weather_today)).setData(ws.getWeatherForecastInfo(),ws.getWeatherCurrentCondition(), WeatherActivity.this.useCelsius);
                    // The set must hold at least four forecast conditions for this loop.
                    int days = 4;
                    for (int i = 0; i < days; i++) {
                        WeatherDetailView dayView = new WeatherDetailView(WeatherActivity.this);
                        dayView.setData(ws.getWeatherForecastConditions().get(i), WeatherActivity.this.useCelsius);
                        ((LinearLayout) findViewById(R.id.container)).addView(dayView);
                    }
                } catch (MalformedURLException e) {
                    // One of the setData calls declares this checked exception; it is only
                    // printed, leaving the views filled so far as they are.
                    e.printStackTrace();
                }

            }
        }        
    }
}
