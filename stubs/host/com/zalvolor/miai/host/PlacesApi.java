/*
 * Answers place searches and place details from the data folder's places.json, which is read again
 * on every request. handle checks the key and picks nearby or details by the path's ending. Both
 * build each place through result and openNow, and details also uses clock for the opening hours.
 */
package com.zalvolor.miai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the places web service (JSON output): nearbysearch/json (location, radius in
 * meters, type or keyword, ranked by prominence, here the rating) and details/json (place_id,
 * fields) over places.json of the server's data folder. A place there holds its weekly hours as
 * seven "HHMM-HHMM" entries from Sunday ("" = closed), from which the answer's periods,
 * weekday_text and open_now (at this machine's time) are made. Requests without a key are denied.
 */
public class PlacesApi implements HttpHandler {
    static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    final StandInServer server;

    public PlacesApi(StandInServer server) {
        this.server = server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandInServer.query(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            answer.put("html_attributions", new JSONArray());
            JSONArray places = new JSONArray(server.read("places.json"));
            if (q.get("key") == null || q.get("key").length() == 0) {
                answer.put("status", "REQUEST_DENIED");
                answer.put("error_message", "You must use an API key to authenticate each request.");
            } else if (path.endsWith("/nearbysearch/json")) {
                nearby(q, places, answer);
            } else if (path.endsWith("/details/json")) {
                details(q, places, answer);
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StandInServer.send(exchange, 200, "application/json", answer.toString());
    }

    void nearby(Map<String, String> q, JSONArray places, JSONObject answer) throws JSONException {
        String[] at = q.containsKey("location") ? q.get("location").split(",") : new String[0];
        if (at.length != 2 || !q.containsKey("radius")) {
            answer.put("status", "INVALID_REQUEST");
            return;
        }
        double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
        double radius = Double.parseDouble(q.get("radius"));
        String type = q.get("type");
        String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : null;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            String types = p.getJSONArray("types").join(" ");
            String text = (p.getString("name") + " " + types.replace('_', ' ') + " " + p.getString("vicinity")).toLowerCase();
            if (meters(lat, lon, p.getDouble("lat"), p.getDouble("lng")) <= radius
                    && (type == null || types.contains("\"" + type + "\""))
                    && (keyword == null || text.contains(keyword))) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble("rating"), a.optDouble("rating"));
            }
        });
        // Every match comes back in this one answer, with no next_page_token, unlike the service,
        // which pages nearby results twenty at a time; the radius is also not capped at the
        // service's 50000 meters.
        JSONArray results = new JSONArray();
        for (JSONObject p : found) {
            JSONObject r = result(p);
            r.put("opening_hours", new JSONObject().put("open_now", openNow(p)));
            for (String key : new String[]{"formatted_address", "formatted_phone_number", "website"}) {
                r.remove(key);
            }
            results.put(r);
        }
        answer.put("results", results);
        answer.put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    void details(Map<String, String> q, JSONArray places, JSONObject answer) throws JSONException {
        if (!q.containsKey("place_id")) {
            answer.put("status", "INVALID_REQUEST");
            return;
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (p.getString("place_id").equals(q.get("place_id"))) {
                JSONObject r = result(p);
                JSONArray periods = new JSONArray();
                String[] weekdays = new String[7];
                for (int day = 0; day < 7; day++) {
                    String hours = p.getJSONArray("hours").getString(day);
                    weekdays[day] = DAYS[day] + ": " + (hours.isEmpty() ? "Closed"
                            : clock(hours.substring(0, 4)) + " \u2013 " + clock(hours.substring(5)));
                    // Each period closes on the day it opens, unlike the service, which gives the
                    // next day as the close day for hours past midnight.
                    if (!hours.isEmpty()) {
                        periods.put(new JSONObject()
                                .put("open", new JSONObject().put("day", day).put("time", hours.substring(0, 4)))
                                .put("close", new JSONObject().put("day", day).put("time", hours.substring(5))));
                    }
                }
                JSONArray weekdayText = new JSONArray();
                for (int day = 1; day <= 7; day++) {
                    weekdayText.put(weekdays[day % 7]);
                }
                r.put("opening_hours", new JSONObject().put("open_now", openNow(p))
                        .put("periods", periods).put("weekday_text", weekdayText));
                // Only top-level names are kept here; the service also accepts paths such as
                // opening_hours/open_now, which here remove the whole opening_hours object.
                if (q.containsKey("fields")) {
                    List<String> fields = Arrays.asList(q.get("fields").split(","));
                    JSONArray keys = r.names();
                    for (int k = 0; k < keys.length(); k++) {
                        if (!fields.contains(keys.getString(k))) {
                            r.remove(keys.getString(k));
                        }
                    }
                }
                answer.put("result", r);
                answer.put("status", "OK");
                return;
            }
        }
        answer.put("status", "NOT_FOUND");
    }

    /** A place as the service gives it. */
    static JSONObject result(JSONObject p) throws JSONException {
        return new JSONObject()
                .put("place_id", p.getString("place_id"))
                .put("name", p.getString("name"))
                .put("types", p.getJSONArray("types"))
                .put("vicinity", p.getString("vicinity"))
                .put("formatted_address", p.getString("formatted_address"))
                .put("formatted_phone_number", p.getString("formatted_phone_number"))
                .put("website", p.getString("website"))
                .put("rating", p.getDouble("rating"))
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))));
    }

    static boolean openNow(JSONObject p) throws JSONException {
        Calendar now = Calendar.getInstance();
        String hours = p.getJSONArray("hours").getString(now.get(Calendar.DAY_OF_WEEK) - 1);
        String time = String.format("%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        return !hours.isEmpty() && time.compareTo(hours.substring(0, 4)) >= 0 && time.compareTo(hours.substring(5)) < 0;
    }

    /** "1730" as "5:30 PM". */
    static String clock(String hhmm) {
        int h = Integer.parseInt(hhmm.substring(0, 2)) % 24;
        return (h % 12 == 0 ? 12 : h % 12) + ":" + hhmm.substring(2) + (h < 12 ? " AM" : " PM");
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
