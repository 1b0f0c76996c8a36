// Stand-in for Google Play services' PlacePhotoResult: a loaded place photo.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.Result;

public interface PlacePhotoResult extends Result {
    Bitmap getBitmap();
}
