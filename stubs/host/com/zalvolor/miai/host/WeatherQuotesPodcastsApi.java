/*
 * Answers from fixed text files in the server's data folder, re-read on each request, not from
 * live data: weather comes from the nearest listed station, and quotes stay the same between
 * calls.
 */
package com.zalvolor.miai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the weather service (current weather and 5-day / 3-hour forecast of the 2.5 API
 * at /data/2.5/weather and /data/2.5/forecast, from the station of weather_stations.txt nearest
 * lat/lon), the stock quote service (/query?function=GLOBAL_QUOTE&symbol=, from
 * stock_quotes.txt), the podcast directory search (/search?media=podcast&term=, over
 * podcast_catalogue.txt) and the news, earthquake and podcast feeds (/files/feeds/, the files of
 * feeds/ with BASE replaced by this server's address, as in the config templates).
 */
public class WeatherQuotesPodcastsApi implements HttpHandler {
    final StandInServer server;

    public WeatherQuotesPodcastsApi(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(exchange);
        try {
            if (path.startsWith("/files/feeds/")) {
                File file = new File(server.data, path.substring("/files/".length()));
                if (!file.isFile()) {
                    StandInServer.send(exchange, 404, "text/plain", "not found");
                    return;
                }
                StandInServer.send(exchange, 200, StandInServer.contentType(file.getName()),
                        server.read(path.substring("/files/".length())).replace("BASE", server.base()));
            } else if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast")) {
                String[] station = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                JSONObject answer = path.endsWith("weather") ? current(station) : forecast(station);
                StandInServer.send(exchange, 200, "application/json", answer.toString());
            } else if (path.equals("/query") && "GLOBAL_QUOTE".equals(q.get("function"))) {
                StandInServer.send(exchange, 200, "application/json", quote(q.get("symbol")).toString());
            } else if (path.equals("/search")) {
                StandInServer.send(exchange, 200, "application/json", search(q.get("term")).toString());
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            StandInServer.send(exchange, 400, "text/plain", "" + e);
        }
    }

    /** The data lines of a file, split at "|", without the "#" comment lines. */
    List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : server.read(name).split("\n")) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                rows.add(line.trim().split("\\|"));
            }
        }
        return rows;
    }

    String[] nearest(double lat, double lon) throws IOException {
        String[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (String[] station : rows("weather_stations.txt")) {
            double km = km(lat, lon, Double.parseDouble(station[1]), Double.parseDouble(station[2]));
            if (km < bestKm) {
                bestKm = km;
                best = station;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JSONObject sky(String main, String description) throws Exception {
        return new JSONObject().put("main", main).put("description", description);
    }

    JSONObject current(String[] s) throws Exception {
        double temp = Double.parseDouble(s[3]);
        return new JSONObject()
                .put("coord", new JSONObject().put("lon", Double.parseDouble(s[2])).put("lat", Double.parseDouble(s[1])))
                .put("weather", new JSONArray().put(sky(s[6], s[7])))
                .put("main", new JSONObject().put("temp", temp).put("temp_min", temp).put("temp_max", temp)
                        .put("humidity", Integer.parseInt(s[4])))
                .put("wind", new JSONObject().put("speed", Double.parseDouble(s[5])))
                .put("dt", System.currentTimeMillis() / 1000)
                .put("name", s[0])
                .put("cod", 200);
    }

    static final long DAY = 24 * 3600 * 1000L;

    /**
     * 40 entries 3 hours apart from the next 3-hour mark (UTC), the temperature rising from the
     * day's low at midnight to its high at 15:00.
     */
    JSONObject forecast(String[] s) throws Exception {
        String[] days = s[8].split(";");
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long today = at.getTimeInMillis() / DAY;
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY) / 3 * 3 + 3);
        SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        text.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < 40; i++, at.add(Calendar.HOUR_OF_DAY, 3)) {
            int day = (int) (at.getTimeInMillis() / DAY - today); // days since today (UTC)
            // Entries that fall past the last listed day reuse that day's values, and day 0 is the
            // current UTC day.
            String[] d = days[Math.min(day, days.length - 1)].split("/");
            double low = Double.parseDouble(d[0]);
            double high = Double.parseDouble(d[1]);
            int hour = at.get(Calendar.HOUR_OF_DAY);
            // The temperatures come from a made-up daily curve rounded to whole degrees, not from
            // a model: with low 10 and high 16, 09:00 gives 10 + 6 × 9/15 = 13.6, rounded to 14,
            // and 21:00 gives 10 + 6 × 3/9 = 12.
            double temp = Math.round(low + (high - low) * (hour <= 15 ? hour / 15.0 : (24 - hour) / 9.0));
            // Humidity and wind speed stay at the station's single values in all 40 entries.
            list.put(new JSONObject()
                    .put("dt", at.getTimeInMillis() / 1000)
                    .put("main", new JSONObject().put("temp", temp).put("temp_min", temp).put("temp_max", temp)
                            .put("humidity", Integer.parseInt(s[4])))
                    .put("weather", new JSONArray().put(sky(d[2], d[3])))
                    .put("wind", new JSONObject().put("speed", Double.parseDouble(s[5])))
                    .put("dt_txt", text.format(at.getTime())));
        }
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list)
                .put("city", new JSONObject().put("name", s[0])
                        .put("coord", new JSONObject().put("lat", Double.parseDouble(s[1])).put("lon", Double.parseDouble(s[2]))));
    }

    /** The quote of the symbol, or an empty "Global Quote" for a symbol it has not. */
    JSONObject quote(String symbol) throws Exception {
        JSONObject quote = new JSONObject();
        for (String[] r : rows("stock_quotes.txt")) {
            if (r[0].equalsIgnoreCase(symbol)) {
                double change = Double.parseDouble(r[4]) - Double.parseDouble(r[7]);
                quote.put("01. symbol", r[0]).put("02. open", r[1]).put("03. high", r[2]).put("04. low", r[3])
                        .put("05. price", r[4]).put("06. volume", r[5]).put("07. latest trading day", r[6])
                        .put("08. previous close", r[7])
                        .put("09. change", String.format(Locale.US, "%.4f", change))
                        .put("10. change percent", String.format(Locale.US, "%.4f%%", change * 100 / Double.parseDouble(r[7])));
            }
        }
        return new JSONObject().put("Global Quote", quote);
    }

    /** The podcasts whose name, artist or genre hold every word of the term. */
    JSONObject search(String term) throws Exception {
        JSONArray results = new JSONArray();
        for (String[] r : rows("podcast_catalogue.txt")) {
            String text = (r[0] + " " + r[1] + " " + r[2]).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : term.toLowerCase(Locale.US).trim().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                results.put(new JSONObject().put("wrapperType", "track").put("kind", "podcast")
                        .put("collectionName", r[0]).put("artistName", r[1]).put("primaryGenreName", r[2])
                        .put("feedUrl", r[3].replace("BASE", server.base())));
            }
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }
}
