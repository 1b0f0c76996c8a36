// Stand-in for Google Play services' Place: the details of a place found by the Places API.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    CharSequence getPhoneNumber();

    LatLng getLatLng();

    List<Integer> getPlaceTypes();

    Uri getWebsiteUri();

    float getRating();

    int getPriceLevel();
}
