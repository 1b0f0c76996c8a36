/*
 * Holds one place's details (name, address, phone, coordinates, icon, rating, price, hours) and
 * converts it to and from JSON objects and Google Places results. Great-circle distances come from
 * computeDistanceFromPoints, which getDistanceBetweenPoints wraps. setYourLatLng uses that path to
 * cache the user's distance to the place. Static state (myPoints, distanceMiles, ratingImageId) is
 * shared by every instance and rewritten on each distance or star lookup. getRatingsStars reads
 * its drawables through the static RecyclerViewActivity.mContext, so that context must be set
 * before it is called.
 */
package com.zalvolor.miai.pojo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.zalvolor.miai.R;
import com.zalvolor.miai.location.places.PlacesHelperData;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPlace {
    final static String TAG = "MyPlace";
    /**
     * Shared across all instances; getDistanceBetweenPoints replaces it on every call, so
     * concurrent callers see each other's points.
     */
    static List<LatLng> myPoints = new ArrayList<>();
    static double distanceMiles;
    static double distanceKM;
    /**
     * Miles per foot (1 / 5280), applied to the feet result of computeDistanceFromPoints.
     */
    static final double toMiles = 0.000189394;  //miles
    /**
     * Static, so it holds the drawable chosen by the most recent getRatingsStars call on any
     * instance.
     */
    public static int ratingImageId = 0;

    String name;
    String address;
    String phone;
    double lat;
    /**
     * Written only by setLatLng; getLatLng ignores it and rebuilds from lat and lon, so later
     * setLat or setLon calls take precedence.
     */
    LatLng latLng = null;
    double lon = 0;
    String iconurl;
    String type = "";
    String snip = "";
    JSONObject jsonObj = null;
    MyPlace place   = null;
    Map<String, String> periods = new LinkedHashMap<>();
    String hours_of_operation = "";
    String open_now = "";
    String id = "";
    String website = "";
    String icon_type;
    int priceLevel = 0;
    float ratingLevel = 0;
    public LatLng yourLatLng = null;
    public double ylat;
    public double ylon;
    public double yourDistanceToPlace = 0;
    /**
     * Filled only from the "hours_array" key in toMyPlaceFromJson; serialization writes that key
     * from periods instead, so a JSON round trip does not carry this array back out.
     */
    public JSONArray period_json = new JSONArray();

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sums haversine arc lengths in kilometres over each consecutive pair, with Earth radius 6371
     * km, so fewer than two points gives 0. With feet set, kilometres are multiplied by 3280.84.
     * Otherwise they are multiplied by 1609 and cut to float precision before being widened back
     * to double.
     */
    public static double computeDistanceFromPoints(List<LatLng> myPoints, boolean feet) {
        double R = 6371; // km
        double distance = 0;

        if (myPoints.size() >= 2) {

            for (int z = 0; z<myPoints.size()-1; z++) {
                LatLng p1 = myPoints.get(z);
                LatLng p2 = myPoints.get(z + 1);

                double lat1 = p1.latitude;
                double lon1 = p1.longitude;
                double lat2 = p2.latitude;
                double lon2 = p2.longitude;
                double dLon = deg2rad(lon2 - lon1);
                double dLat = deg2rad(lat2 - lat1);

                // a is the squared half-chord between the two points and c the central angle in
                // radians, so R * c is the arc length in km.
                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                distance += (R * c);
            }
        }

        if (feet) {
            return (distance * 3280.84);
        } else {
            return (float) (distance * 1609);
        }
    }

    /**
     * Replaces the shared static myPoints and distanceMiles on every call. It scales the feet
     * result by toMiles, so points 1 km apart give 3280.84 * 0.000189394, about 0.621 miles.
     */
    public static double getDistanceBetweenPoints(LatLng start, LatLng end) {
        myPoints = new ArrayList<>();
        myPoints.add(start);
        myPoints.add(end);
        double feet = MyPlace.computeDistanceFromPoints(myPoints, true);
        distanceMiles = toMiles*(feet);
        return distanceMiles ;
    }

    /**
     * Measures to getLatLng, built from lat and lon, and rewrites the static myPoints and
     * distanceMiles as a side effect; returns 0 until yourLatLng is set.
     */
    public double getYourDistanceToPlace() {
        if (yourLatLng != null) {
            return getDistanceBetweenPoints(yourLatLng, getLatLng());
        }
        return 0;
    }

    public LatLng getYourLatLng() {
        return yourLatLng;
    }

    /**
     * Parses the user's coordinates, so a non-numeric string throws NumberFormatException and null
     * throws NullPointerException. The distance is computed against the current lat and lon, so
     * set the place's coordinates first or the cached distance is measured from 0,0.
     */
    public void setYourLatLng(String ylat, String ylon) {
        this.ylat = Double.parseDouble(ylat);
        this.ylon = Double.parseDouble(ylon);
        yourLatLng = new LatLng(this.ylat, this.ylon);
        yourDistanceToPlace = getYourDistanceToPlace();
    }

    /**
     * Builds the HTML snippet shown for the place. Only a non-empty address replaces snip;
     * otherwise the phone and website parts are appended to whatever snip already held. The
     * website part reads the field, so setWebsite must run before this to get the link, and the
     * literal text "null" is skipped.
     */
    public void setSnip(String address, String phone) {
        if (address != null && address.length() > 0) {
            snip = "<b>Address:</b> " + address;
        }

        if (phone != null && phone.length() > 0) {
            snip += "<br/><b>Phone:</b>"
                    + "<a href=\"tel:" + phone + "\">" + phone + "</a>";
        }

        if (website != null && website.length() > 0 && !website.equals("null")) {
            snip += "<br/>WebSite: <a href=\"" + website + "\">"
                    + website + "</a>";
        }
    }

    public void setType(String t) {
        type = t;
    }

    public void setIconURL(String iconurl) {
        this.iconurl = iconurl;
    }

    public void setIconType(String icon_type) {
        this.icon_type = icon_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Copies the coordinates into lat and lon as well, so getLatLng and the distance methods see
     * them.
     */
    public void setLatLng(LatLng latLng) {

        this.lat = latLng.latitude;
        this.lon = latLng.longitude;
        this.latLng = latLng;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setRating(float rating) {
        this.ratingLevel = rating;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public void setHoursOfOperation(String hours_of_operation) {
        this.hours_of_operation = hours_of_operation;
    }

    public void setOpenNow(String open_now) {
        this.open_now = open_now;
    }

    public void setPeriods(Map<String, String> periods) {
        this.periods = periods;
    }

    /**
     * Null and empty input both store "", so getWebsite never returns null after this call.
     */
    public void setWebsite (String website) {
        if (website != null) {
            if (website.length() > 0) {
                this.website = website;
            } else {
                this.website = "";
            }
        } else {
            this.website = "";
        }
    }

    public String getType() {
        return this.type;
    }

    public String getId() {
        return this.id;
    }

    public String getSnip() {
        return this.snip;
    }

    public String getIconURL() {
        return this.iconurl;
    }

    public String getIconType() {
        return this.icon_type;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getPhone() {
        return this.phone;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLon() {
        return this.lon;
    }

    public LatLng getLatLng() {
        return new LatLng(this.lat, this.lon);
    }

    public float getRating() {
        return this.ratingLevel;
    }

    public int getPriceLevel() {
        return this.priceLevel;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getHoursOfOperation() {
        return this.hours_of_operation;
    }

    /**
     * Parses whatever text website holds; with the default "" the Uri is empty.
     */
    public Uri getWebSiteURI() {
        return (Uri.parse(this.website));
    }

    public String getOpenNow() {
        return this.open_now;
    }

    public Map<String, String> getPeriods() {
        return this.periods;
    }

    /**
     * Looks periods up by the string keys "0", "1", … up to size minus one. A map of three entries
     * keyed "0", "1", "2" yields a three-element array in that order, and keys outside that
     * pattern are not read.
     */
    public JSONArray convertHoursOfOperationToJson() {
        JSONArray mJson = new JSONArray();

        if (periods.size() > 0) {
            for (int ii = 0; ii < periods.size(); ii++) {
                mJson.put(periods.get("" + ii));
            }
        }
        return mJson;
    }

    /**
     * Opens a blocking HTTP connection on the calling thread, so on Android it must not run on the
     * main thread. It returns null if the URL is malformed, the request fails or BitmapFactory
     * cannot decode the stream.
     */
    public static Bitmap getBitmapFromURL(String path)  {
        Bitmap image = null;

        try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            image = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
            // malformed URLs and failed requests both end up here
        }
        return image;
    }

    public Bitmap getPlaceIcon() {
        return getBitmapFromURL(iconurl);
    }

    /**
     * An optional argument overwrites ratingLevel first. Each star band is the half-open range [n,
     * n+1), so 3.7 picks threestar, 0.5 picks zerostar and anything from 5 up picks fivestar. Only
     * NaN fails every comparison and reaches the final else, which keeps the zerostar id set
     * above.
     */
    public Bitmap getRatingsStars(float... r) {
        Bitmap mBmp = null;

        if (r.length > 0) {
            this.ratingLevel = r[0];
        }

        ratingImageId = R.drawable.zerostar;
        Resources mRes = RecyclerViewActivity.mContext.getResources();

        if (ratingLevel < 1) {
            ratingImageId = R.drawable.zerostar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else if (ratingLevel < 2) {
            ratingImageId = R.drawable.onestar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else if (ratingLevel < 3) {
            ratingImageId = R.drawable.twostar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else if (ratingLevel < 4) {
            ratingImageId = R.drawable.threestar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else if (ratingLevel < 5) {
            ratingImageId = R.drawable.fourstar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else if (ratingLevel >= 5) {
            ratingImageId = R.drawable.fivestar;
            mBmp = BitmapFactory.decodeResource(mRes, ratingImageId);
        } else {
            mBmp = BitmapFactory.decodeResource(mRes, R.drawable.zerostar);
        }

        return mBmp;
    }

    /**
     * An optional argument overwrites priceLevel first. Level 0 returns "(free)", level 3 returns
     * "$$$", and a negative level skips the loop and returns "".
     */
    public String getPriceDollarString(int... pl) {
        String ps = "";

        if (pl.length > 0) {
            this.priceLevel = pl[0];
        }

        if (priceLevel == 0) {
            return "(free)";
        }

        // one "$" per price level
        for (int ii=1;ii<=priceLevel;ii++) {
            ps+="$";
        }

        return ps;
    }

    /**
     * Builds a new place and never reads or changes this one. A missing or empty name returns
     * null. If a later lookup throws, such as a missing "lat" or "lng", the error is logged and
     * the partly filled place is still returned.
     */
    public MyPlace toMyPlaceFromJson(JSONObject j) {
        MyPlace place   = null;

        try {
            if (j != null && j.getString("name") != null && !j.getString("name").equals("")) {
                place = new MyPlace();
                place.lat = j.getDouble("lat");
                place.lon = j.getDouble("lng");
                place.name = j.getString("name");
                if (j.has("formatted_address")) {
                    place.address = j.getString("formatted_address");
                }

                if (j.has("formatted_phone_number")) {
                    place.phone = j.getString("formatted_phone_number");
                }

                // Without a stored "snip", the snippet is rebuilt from address and phone only,
                // because website has not been read yet at this point.
                if (j.has("snip")) {
                    place.snip = j.getString("snip");
                } else {
                    place.setSnip(place.address, place.phone);
                }

                if (j.has("id")) {
                    place.id = j.getString("id");
                }

                if (j.has("icon_type")) {
                    place.icon_type = j.getString("icon_type");
                }

                if (j.has("website")) {
                    String website = j.getString("website");
                    place.website = (website != null ? j.getString("website") : "");
                }

                if (j.has("rating")) {
                    place.ratingLevel = (float) j.getDouble("rating");
                }

                if (j.has("price")) {
                    place.priceLevel = j.getInt("price");
                }

                if (j.has("icon")) {
                    place.iconurl = j.getString("icon");
                }

                // Serialization writes icon_type under "type", so after a round trip type equals
                // icon_type.
                if (j.has("type")) {
                    place.type = j.getString("type");
                }

                if (j.has("hours")) {
                    place.hours_of_operation = j.getString("hours");
                }

                if (j.has("open_now")) {
                    place.open_now = j.getString("open_now");
                }

                if (j.has("hours_array")) {
                    place.period_json = j.getJSONArray("hours_array");
                }

                if (j.has("your_distance_to_place")) {
                    place.yourDistanceToPlace = j.getDouble("your_distance_to_place");
                }

                // Only the raw user coordinates are restored; yourLatLng stays null, so
                // getYourDistanceToPlace returns 0 until setYourLatLng is called. The cached
                // yourDistanceToPlace field is kept as read.
                if (j.has("ylat")) {
                    place.ylat = j.getDouble("ylat");
                }

                if (j.has("ylng")) {
                    place.ylon = j.getDouble("ylng");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "got error: " + e.getMessage());
        }

        return place;
    }

    /**
     * Builds a new place from a Places result, leaving this one unchanged. String concatenation
     * turns a null name, address, phone or id into the text "null". That text is not empty, so a
     * null phone still yields a phone link in the snippet.
     */
    public MyPlace toMyPlaceFromGooglePlace(Place p) {
        MyPlace place = new MyPlace();
        String iconUrl = "https://maps.gstatic.com/mapfiles/place_api/icons/generic_business-71.png";
        String placeIconType = "generic_business";

        place.setName("" + p.getName());
        place.setAddress("" + p.getAddress());
        place.setPhone("" + p.getPhoneNumber());
        try {
            place.setLatLng(p.getLatLng());
            place.setLat(p.getLatLng().latitude);
            place.setLon(p.getLatLng().longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

        place.setId("" + p.getId());

        // An empty type list throws here and is caught, leaving the generic business icon type and
        // icon URL in place.
        try {
            if (p.getPlaceTypes().get(0) != null) {
                placeIconType = PlacesHelperData.stringForType(p.getPlaceTypes().get(0));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        place.setIconType(placeIconType);
        try {
            if (!TextUtils.isEmpty(String.valueOf(p.getPlaceTypes().get(0)))) {
                iconUrl = PlacesHelperData.getPlaceIconFromType(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        place.setIconURL(iconUrl);

        // Website is set before setSnip below, so the snippet includes the website link when one
        // exists.
        if (p.getWebsiteUri() != null ) {
            place.setWebsite(p.getWebsiteUri().toString().length() > 0 ? p.getWebsiteUri().toString() : "");
        }
        place.setSnip("" + p.getAddress(), "" + p.getPhoneNumber());

        // Ratings of 0 or below are stored as 0, and negative price levels as 0, so
        // getRatingsStars and getPriceDollarString see non-negative values.
        if (p.getRating() > 0) {
            place.setRating(p.getRating());
        } else {
            place.setRating(0);
        }

        if (p.getPriceLevel() >= 0) {
            place.setPriceLevel(p.getPriceLevel());
        } else {
            place.setPriceLevel(0);
        }

        place.setType(placeIconType);
        return place;
    }

    /**
     * Returns the JSON text, which needs toJsonFromMyPlace to return an object; that happens only
     * when name is non-null and non-empty.
     */
    public String toString() {
        return toJsonFromMyPlace(this).toString();
    }

    /**
     * A null name throws inside the try and is logged, and an empty name skips the build; both
     * return null. setSnip runs on this, using this.website, while "snip" is read from place, so
     * the snippet is regenerated only when place is this, as in toString. The "hours_array" value
     * likewise comes from this object's periods.
     */
    public JSONObject toJsonFromMyPlace(MyPlace place) {
        JSONObject j = null;

        try {
            if (!place.name.equals("")) {
                j = new JSONObject();
                j.put("name", place.name);
                j.put("formatted_address", place.address);
                j.put("formatted_phone_number", place.phone);
                j.put("lat", place.lat);
                j.put("lng", place.lon);
                setSnip(place.address, place.phone);
                j.put("snip", place.snip);
                j.put("id", place.id);
                j.put("icon_type", place.icon_type);
                j.put("icon", place.iconurl);
                j.put("website", place.website);
                j.put("rating", place.ratingLevel);
                j.put("price", place.priceLevel);
                j.put("type", place.icon_type);
                j.put("hours", place.hours_of_operation);
                j.put("open_now", place.open_now);
                j.put("ylat", place.ylat);
                j.put("ylng", place.ylon);
                j.put("your_distance_to_place", place.yourDistanceToPlace);
                j.put("hours_array", convertHoursOfOperationToJson());
            }
        } catch (Exception e) {
            Log.e(TAG, "got error: " + e.getMessage());
        }

        return j;
    }

    /**
     * Caches its result in jsonObj. When name is empty the previous cached object, or null, is
     * returned unchanged. Unlike toJsonFromMyPlace it writes snip as stored, without rebuilding
     * it.
     */
    public JSONObject toJson() {
        try {
            if (!name.equals("")) {
                jsonObj = new JSONObject();
                jsonObj.put("name", name);
                jsonObj.put("formatted_address", address);
                jsonObj.put("formatted_phone_number", phone);
                jsonObj.put("lat", lat);
                jsonObj.put("lng", lon);
                jsonObj.put("snip", snip);
                jsonObj.put("id", id);
                jsonObj.put("icon_type", icon_type);
                jsonObj.put("icon", iconurl);
                jsonObj.put("website", website);
                jsonObj.put("rating", ratingLevel);
                jsonObj.put("price", priceLevel);
                jsonObj.put("type", icon_type);
                jsonObj.put("hours", hours_of_operation);
                jsonObj.put("open_now", open_now);
                jsonObj.put("ylat", ylat);
                jsonObj.put("ylng", ylon);
                jsonObj.put("your_distance_to_place", yourDistanceToPlace);
                jsonObj.put("hours_array", convertHoursOfOperationToJson());
            }
        } catch (Exception e) {
            Log.e(TAG, "got error: " + e.getMessage());
        }

        return jsonObj;
    }

    //simple compare by name
    public boolean simpleCompare(MyPlace p1, MyPlace p2) {
        // Matches on name alone, ignoring case; any null place or name gives false. Neither
        // argument needs to be this.
        if (p1 != null && p2 != null && p1.name != null && p2.name != null && p1.name.equalsIgnoreCase(p2 .name)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean compare(MyPlace p1, MyPlace p2) {
        // Both name and address must match, ignoring case; a null address on either side gives
        // false.
        if (p1 != null && p2 != null && p1.name != null && p2.name != null && p1.address != null && p2.address != null && p1.name.equalsIgnoreCase(p2 .name) && p1.address.equalsIgnoreCase(p2.address)) {
            return true;
        } else {
            return false;
        }
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
}
