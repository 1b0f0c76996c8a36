package com.zalvolor.miai.location.places;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.PlacePhotoMetadata;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;

/**
 * Representation of an Async Task used to fetch a photo (and its attribution)
 * for a place.
 */
public abstract class PhotoTask extends AsyncTask<String, Void, PhotoTask.AttributedPhoto> {
    public static final String TAG = "PhotoTask";

    private int mHeight;

    private int mWidth;

    public static PhotoTask.AttributedPhoto myAttributedPhoto;

    GoogleApiClient mGoogleApiClient;

    public PhotoTask(GoogleApiClient theClient, int width, int height) {
        mHeight = height;
        mWidth = width;
        mGoogleApiClient = theClient;
    }

    /**
     * Loads the first photo for a place id from the Geo Data API.
     * The place id must be the first (and only) parameter.
     */
    @Override
    public PhotoTask.AttributedPhoto doInBackground(String... params) {
        // Any call with zero or several place ids returns null at once, without touching the
        // shared static photo.
        if (params.length != 1) {
            return null;
        }
        final String placeId = params[0];
        // Cleared before the lookup, so a failed status, an empty buffer or a cancel all leave
        // null in the static field and in the return value.
        myAttributedPhoto = null;

        // await() blocks this background thread until the metadata arrives, and the bitmap fetch
        // below blocks again.
        PlacePhotoMetadataResult result = Places.GeoDataApi
                .getPlacePhotos(mGoogleApiClient, placeId).await();

        if (result.getStatus().isSuccess()) {
            PlacePhotoMetadataBuffer photoMetadataBuffer = result.getPhotoMetadata();
            // Cancel is checked before the second blocking fetch, so a cancelled task skips
            // loading the bitmap.
            if (photoMetadataBuffer.getCount() > 0 && !isCancelled()) {
                // Get the first bitmap and its attributions.
                PlacePhotoMetadata photo = photoMetadataBuffer.get(0);
                CharSequence attribution = photo.getAttributions();
                // Load a scaled bitmap for this photo.
                Bitmap image = photo.getScaledPhoto(mGoogleApiClient, mWidth, mHeight).await()
                        .getBitmap();

                myAttributedPhoto = new PhotoTask.AttributedPhoto(attribution, image);
            }
            // Release the PlacePhotoMetadataBuffer.
            photoMetadataBuffer.release();
        }
        // The static field is shared by every PhotoTask, so whichever task finished last decides
        // what getResult sees.
        return myAttributedPhoto;
    }

    /**
     * Precondition: a task has finished with a photo; otherwise the static field is null.
     */
    public static Bitmap getResult() {
        return myAttributedPhoto.bitmap;
    }

    /**
     * Holder for an image and its attribution.
     */
    public class AttributedPhoto {

        /**
         * The attribution text.
         */
        public final CharSequence attribution;

        /**
         * The photo.
         */
        public final Bitmap bitmap;

        public AttributedPhoto(CharSequence attribution, Bitmap bitmap) {
            this.attribution = attribution;
            this.bitmap = bitmap;
        }
    }
}
