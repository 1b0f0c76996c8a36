// Stand-in for Google Play services' PlacePhotoMetadata: describes one photo of a place.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface PlacePhotoMetadata {
    CharSequence getAttributions();

    PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client, int width, int height);
}
