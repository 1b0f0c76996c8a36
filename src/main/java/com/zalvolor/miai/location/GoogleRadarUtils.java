package com.zalvolor.miai.location;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalvolor.miai.location.places.PlacesHelperData;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.network.SocketUtils;
import com.zalvolor.miai.pojo.MyPlace;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Started for a result by the main screen to search places near the device. The results are left
 * in the static lists, which RecyclerViewActivity.onActivityResult reads.
 */
public class GoogleRadarUtils extends Activity {
    static final String TAG = "GoogleRadarUtils";

    /**
     * The search radius: 15 miles in meters.
     */
    static final int RADIUS_METERS = 24140;

    static final String DETAILS_FIELDS = "place_id,name,formatted_address,formatted_phone_number,website,rating,opening_hours,geometry";

    public static List<MyPlace> mTmpPlaceList = null;

    public static List<MyPlace> mTmpDetailsPlaceList = null;

    public static String serviceError = "";

    /**
     * The command of the search, shown as the request of the reply card; set by the interpreter.
     */
    public static String commandTypeReceived = "";

    static boolean keywordSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serviceError = "";
        new PlacesSearch().execute(intent.getStringExtra("type"), intent.getStringExtra("lat"),
                intent.getStringExtra("lon"), intent.getStringExtra("details"), intent.getStringExtra("id"));
    }

    /**
     * Asks the places web service off the main thread, then finishes with its result. A failure
     * leaves the list null and the reason in serviceError.
     */
    class PlacesSearch extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            boolean details = "true".equals(params[3]);
            try {
                if (details) {
                    mTmpDetailsPlaceList = null;
                    if (params[4] != null && params[4].length() > 0) {
                        mTmpDetailsPlaceList = searchDetails(params[4]);
                    }
                } else {
                    mTmpPlaceList = null;
                    mTmpPlaceList = searchNearby(params[0].trim(), params[1], params[2]);
                }
            } catch (Exception e) {
                Log.e(TAG, "places search error: " + e.getMessage());
                if (serviceError.length() == 0) {
                    serviceError = ". Sorry, I could not reach the places service. ";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The places of the type (or, for a word that is no place type, matching the keyword) within
     * 15 miles of lat, lon, nearest first.
     */
    static List<MyPlace> searchNearby(String type, String lat, String lon) throws Exception {
        int code = PlacesHelperData.typeForString(type);
        keywordSearch = code < 0;
        String query = keywordSearch ? "keyword=" + URLEncoder.encode(type, "UTF-8")
                : "type=" + PlacesHelperData.stringForType(code);
        JSONObject answer = ask("/nearbysearch/json?location=" + lat + "," + lon + "&radius=" + RADIUS_METERS + "&" + query);
        List<MyPlace> places = new ArrayList<MyPlace>();
        JSONArray results = answer.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            MyPlace place = toMyPlace(results.getJSONObject(i));
            place.setAddress(results.getJSONObject(i).optString("vicinity", ""));
            place.setYourLatLng(lat, lon);
            places.add(place);
        }
        // the service ranks by prominence; nearest first here
        Collections.sort(places, new Comparator<MyPlace>() {
            public int compare(MyPlace a, MyPlace b) {
                return Double.compare(a.yourDistanceToPlace, b.yourDistanceToPlace);
            }
        });
        return places;
    }

    /**
     * The place with its phone, address, website, rating, open now and the weekday lines of its
     * hours, keyed "0".."6" from Monday.
     */
    static List<MyPlace> searchDetails(String placeId) throws Exception {
        JSONObject result = ask("/details/json?place_id=" + URLEncoder.encode(placeId, "UTF-8")
                + "&fields=" + DETAILS_FIELDS).getJSONObject("result");
        MyPlace place = toMyPlace(result);
        place.setAddress(result.optString("formatted_address", ""));
        place.setPhone(result.optString("formatted_phone_number", ""));
        place.setWebsite(result.optString("website", ""));
        place.setSnip(place.getAddress(), place.getPhone());
        JSONObject hours = result.optJSONObject("opening_hours");
        if (hours != null) {
            place.setOpenNow("" + hours.optBoolean("open_now"));
            Map<String, String> periods = new LinkedHashMap<String, String>();
            JSONArray weekdays = hours.optJSONArray("weekday_text");
            for (int i = 0; weekdays != null && i < weekdays.length(); i++) {
                periods.put("" + i, weekdays.getString(i));
            }
            place.setPeriods(periods);
        }
        List<MyPlace> places = new ArrayList<MyPlace>();
        places.add(place);
        return places;
    }

    static MyPlace toMyPlace(JSONObject result) throws Exception {
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        MyPlace place = new MyPlace();
        place.setName(result.getString("name"));
        place.setId(result.getString("place_id"));
        place.setLatLng(new LatLng(location.getDouble("lat"), location.getDouble("lng")));
        place.setRating((float) result.optDouble("rating", 0));
        return place;
    }

    /**
     * Sends the request with the configured service URL and key. An answer whose status is
     * neither OK nor ZERO_RESULTS is told in serviceError and thrown.
     */
    static JSONObject ask(String request) throws Exception {
        JSONObject services = RecyclerViewActivity.configJSON.getJSONObject("services");
        String url = RecyclerViewActivity.getJSONValue("url", "places", services) + request
                + "&key=" + URLEncoder.encode(RecyclerViewActivity.getJSONValue("key", "places", services), "UTF-8");
        JSONObject answer = new JSONObject(RecyclerViewActivity.convertStreamToString(SocketUtils.getIS(new URL(url))));
        String status = answer.getString("status");
        if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
            serviceError = ". Sorry, the places service answered " + status + ". "
                    + answer.optString("error_message", "") + " ";
            throw new Exception(status);
        }
        return answer;
    }

    /**
     * True when the last search was for a word that is no place type.
     */
    public static boolean wasItKeywordSearch() {
        return keywordSearch;
    }

    /**
     * The place type names, with spaces for underscores, one comma-separated line.
     */
    public static String listPlaceTypes() {
        StringBuilder sb = new StringBuilder();
        for (String type : PlacesHelperData.PLACE_TYPES) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(type.replace('_', ' '));
        }
        return sb.toString();
    }
}
