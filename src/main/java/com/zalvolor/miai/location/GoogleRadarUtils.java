package com.zalvolor.miai.location;

import android.app.Activity;
import android.os.Bundle;

import com.zalvolor.miai.location.places.PlacesHelperData;
import com.zalvolor.miai.pojo.MyPlace;

import java.util.List;

/**
 * Started for a result by the main screen to search places near the device. The results are left
 * in the static lists, which RecyclerViewActivity.onActivityResult reads.
 */
public class GoogleRadarUtils extends Activity {
    public static List<MyPlace> mTmpPlaceList = null;

    public static List<MyPlace> mTmpDetailsPlaceList = null;

    public static String serviceError = "";

    public static String commandTypeReceived = "";

    static boolean keywordSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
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
