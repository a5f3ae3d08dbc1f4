package com.fenlara.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the app talks to (the weather service, the update service and the
 * image host): one small HTTP server on localhost:8765 for the tests and the run example. The
 * forecast is worked out from a small table of cities.
 */
public class StubServer {
    private static final String BASE = "http://localhost:8765";
    // city, country, temperature today in Celsius, conditions of today and the next three days
    private static final Object[][] CITIES = {
        {"Milano", "Italy", 18, new String[] {"Partly Cloudy", "Rain", "Cloudy", "Sunny"}},
        {"Roma", "Italy", 24, new String[] {"Sunny", "Sunny", "Partly Cloudy", "Sunny"}},
        {"London", "United Kingdom", 12, new String[] {"Rain", "Cloudy", "Rain", "Partly Cloudy"}},
        {"New York", "United States", 15, new String[] {"Sunny", "Cloudy", "Sunny", "Rain"}},
    };
    // Robolectric may load this class once per sandbox in one JVM, so the running server and its
    // newest build are kept JVM-wide in the system properties.
    private static final Properties SHARED = System.getProperties();
    private final HttpServer server;
    private final AtomicInteger newestBuild;

    private StubServer(HttpServer server, AtomicInteger newestBuild) {
        this.server = server;
        this.newestBuild = newestBuild;
    }

    public static StubServer start() {
        synchronized (SHARED) {
            if (SHARED.get("stub.server") == null) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
                    AtomicInteger build = new AtomicInteger(1);
                    server.createContext("/weather", StubServer::weather);
                    server.createContext("/update", exchange -> reply(exchange, 200, "text/plain", ("" + build).getBytes()));
                    server.createContext("/images/", StubServer::image);
                    server.start();
                    SHARED.put("stub.server", server);
                    SHARED.put("stub.build", build);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new StubServer((HttpServer) SHARED.get("stub.server"), (AtomicInteger) SHARED.get("stub.build"));
        }
    }

    public void setNewestBuild(int build) {
        newestBuild.set(build);
    }

    public void stop() {
        synchronized (SHARED) {
            server.stop(0);
            SHARED.remove("stub.server", server);
        }
    }

    private static void weather(HttpExchange exchange) throws IOException {
        String where = "";
        boolean si = false;
        Locale lang = Locale.ENGLISH;
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
            if (pair.startsWith("where=")) {
                where = value.toLowerCase();
            } else if (pair.startsWith("system=")) {
                si = value.equals("metric");
            } else if (pair.startsWith("lang=")) {
                lang = Locale.forLanguageTag(value);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        Object[] city = null;
        for (Object[] row : CITIES) {
            if (where.startsWith(((String) row[0]).toLowerCase())) {
                city = row;
            }
        }
        if (city == null) {
            xml.append("<problem_cause data=\"\"/>");
        } else {
            int base = (Integer) city[2];
            String[] conditions = (String[]) city[3];
            LocalDate today = LocalDate.now();
            xml.append("<forecast_information>");
            data(xml, "city", city[0] + ", " + city[1]);
            data(xml, "postal_code", city[0]);
            data(xml, "forecast_date", today);
            data(xml, "unit_system", si ? "SI" : "US");
            xml.append("</forecast_information><current_conditions>");
            data(xml, "condition", conditions[0]);
            data(xml, "temp_f", temperature(base, false));
            data(xml, "temp_c", base);
            data(xml, "humidity", "Humidity: " + (50 + base) + "%");
            data(xml, "icon", icon(conditions[0]));
            data(xml, "wind_condition", "Wind: N at " + base / 2 + " km/h");
            xml.append("</current_conditions>");
            for (int i = 0; i < 4; i++) {
                xml.append("<forecast_conditions>");
                data(xml, "day_of_week", today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, lang));
                data(xml, "low", temperature(base - 7 + i, si));
                data(xml, "high", temperature(base + 2 + i, si));
                data(xml, "icon", icon(conditions[i]));
                data(xml, "condition", conditions[i]);
                xml.append("</forecast_conditions>");
            }
        }
        xml.append("</weather></xml_api_reply>");
        reply(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/server/images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            reply(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes());
        }
    }

    private static void data(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append(" data=\"").append(value).append("\"/>");
    }

    private static int temperature(int celsius, boolean si) {
        return si ? celsius : Math.round(celsius * 9 / 5f + 32);
    }

    private static String icon(String condition) {
        return BASE + "/images/" + condition.toLowerCase().replace(' ', '_') + ".png";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
