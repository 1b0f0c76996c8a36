// Stand-in for Google Play services' PlacePhotoMetadataBuffer: the photos of a place; always
// empty, as the stand-in has no access to Google's servers.
package com.google.android.gms.location.places;

public final class PlacePhotoMetadataBuffer {
    public int getCount() {
        return 0;
    }

    public PlacePhotoMetadata get(int index) {
        throw new IndexOutOfBoundsException("no photos: " + index);
    }

    public void release() {
    }
}
