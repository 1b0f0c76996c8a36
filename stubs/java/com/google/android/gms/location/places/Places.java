// Stand-in for Google Play services' Places: the Places API needs Google's servers (not
// reachable from these machines), so photo lookups succeed with no photos.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Places {
    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final GeoData GeoDataApi = new GeoData();

    private Places() {
    }

    public static final class GeoData {
        private GeoData() {
        }

        public PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client,
                String placeId) {
            return new PendingResult<>(new PlacePhotoMetadataResult(new Status(0),
                    new PlacePhotoMetadataBuffer()));
        }
    }
}
