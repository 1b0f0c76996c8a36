// Stand-in for Google Play services' PlacePhotoMetadataResult: the answer to a photo lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Holds a photo lookup's status and buffer and hands both back unchanged.
 */
public final class PlacePhotoMetadataResult implements Result {
    private final Status status;
    private final PlacePhotoMetadataBuffer photoMetadata;

    public PlacePhotoMetadataResult(Status status, PlacePhotoMetadataBuffer photoMetadata) {
        this.status = status;
        this.photoMetadata = photoMetadata;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public PlacePhotoMetadataBuffer getPhotoMetadata() {
        return photoMetadata;
    }
}
