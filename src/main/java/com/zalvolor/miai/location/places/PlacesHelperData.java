/*
 * Maps place-type names to integer codes and back, where a code is the name's index in one fixed
 * array. typeForString normalizes spoken text (trim, lower case, spaces to underscores) and then
 * searches the array linearly. stringForType falls back to "generic_business" for any code outside
 * the array. getPlaceIconFromType builds an icon address from the first type of a place.
 */
package com.zalvolor.miai.location.places;

import com.google.android.gms.location.places.Place;

/**
 * The place types a "find a {place_type}" search knows. A type's code is its index in
 * PLACE_TYPES.
 */
public class PlacesHelperData {
    public static final String[] PLACE_TYPES = {
            "airport", "amusement_park", "aquarium", "art_gallery", "atm", "bakery", "bank", "bar",
            "beauty_salon", "bicycle_store", "book_store", "bowling_alley", "bus_station", "cafe",
            "campground", "car_dealer", "car_rental", "car_repair", "car_wash", "casino", "cemetery",
            "church", "city_hall", "clothing_store", "convenience_store", "courthouse", "dentist",
            "department_store", "doctor", "electrician", "electronics_store", "embassy",
            "fire_station", "florist", "funeral_home", "furniture_store", "gas_station", "gym",
            "hair_care", "hardware_store", "hospital", "insurance_agency", "jewelry_store",
            "laundry", "lawyer", "library", "liquor_store", "locksmith", "lodging", "meal_delivery",
            "meal_takeaway", "movie_theater", "museum", "night_club", "park", "parking", "pet_store",
            "pharmacy", "plumber", "police", "post_office", "real_estate_agency", "restaurant",
            "school", "shoe_store", "shopping_mall", "spa", "stadium", "store", "subway_station",
            "supermarket", "taxi_stand", "train_station", "travel_agency", "veterinary_care", "zoo"
    };

    /**
     * A code outside the list gives "generic_business".
     */
    public static String stringForType(int type) {
        // The bounds check also covers negative codes, such as the -1 that typeForString returns
        // for an unknown name.
        if (type >= 0 && type < PLACE_TYPES.length) {
            return PLACE_TYPES[type];
        }
        return "generic_business";
    }

    /**
     * Returns the index of the type name, spaces read as underscores, or -1.
     */
    public static int typeForString(String name) {
        // Example: " Gas Station " becomes "gas_station", which matches index 36. A word such as
        // "pizza" matches nothing and gives -1.
        String type = name.trim().toLowerCase().replace(' ', '_');
        for (int i = 0; i < PLACE_TYPES.length; i++) {
            if (PLACE_TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    public static String getPlaceIconFromType(Place p) {
        // Only the first of the place's types chooses the icon. A type code outside PLACE_TYPES
        // gives the generic_business icon.
        return "https://maps.gstatic.com/mapfiles/place_api/icons/"
                + stringForType(p.getPlaceTypes().get(0)) + "-71.png";
    }
}
