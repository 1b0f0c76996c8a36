/*
 * Runs as a started service that connects a Google API client for location and places, subscribes
 * to fused location updates once connected, and rebroadcasts each fix as string extras through the
 * local broadcast manager. The latest fix, the connection-failure text and the client sit in
 * static fields so other code can read them without binding. Control flows from onCreate, which
 * builds the request and client, to onStartCommand, which resets state and connects, then
 * onConnected, which subscribes, and onLocationChanged, which stores and sends each fix. The
 * client is copied to theClient only inside sendLocation, so fetchClient and getPlacePhotoFromId
 * see null until the first fix has been broadcast. Photo loading chains two asynchronous
 * callbacks, metadata first and then a scaled bitmap, and leaves the result in a static field.
 */
package com.zalvolor.miai.location.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlacePhotoMetadata;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.Locale;

public class BasicLocationService extends Service implements
GoogleApiClient.ConnectionCallbacks, LocationListener,  GoogleApiClient.OnConnectionFailedListener
{

    public static final double MIN_ACCEPTABLE_ACCURACY_METERS = 300.00;
    public static final double MAX_ACCEPTABLE_ACCURACY_METERS = 3.0;
    public static final double EXE_ACCEPTABLE_ACCURACY_METERS = 38.0;
    public static final double VGD_ACCEPTABLE_ACCURACY_METERS = 150.0;
    public static final double AVG_ACCEPTABLE_ACCURACY_METERS = 45.0;
    public static final double FIN_ACCEPTABLE_ACCURACY_METERS = 90.0;

    private static final String TAG = BasicLocationService.class.getSimpleName();

    public GoogleApiClient mGoogleApiClient;

    LocationRequest mLocationRequest;

    public static double mElev = 0;
    public static float mSpeed = 0;
    public static double mLon;
    public static double mLat;
    public static Location mLocation;
    static LatLng lastKnownLoc;
    static Context mContext;
    private static final int POLL_DELAY_MILLIS = 30000;

    /**
     * Updates are requested about every 60 s, but fixes may be delivered as often as every 15 s
     * when other clients of the fused provider receive them.
     */
    private static final long FASTEST_INTERVAL = 15000; /* 15 secs */
    private static final long INTERVAL = 15000 * 4; /* 60 secs */
    private static final float MIN_ACCURACY = 25.0f;
    private static final float MIN_LAST_READ_ACCURACY = 500.0f;

    /**
     * Set by the first fix and cleared only in onCreate, so it stays true for the life of the
     * service once any location has arrived.
     */
    static boolean haveChanged = false;
    boolean uniquePoint = false;
    boolean firstTime = false;

    static int RETRY_MAX = 5;
    static int BIG_RETRY_MAX = 8;
    static double acc_addon = 15.24;
    static double small_acc_addon = 7.62;
    static int retryCount = 0;
    static double retry_addon = 0;
    double mLocAccuracy = 0;


    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 11;
    /**
     * An empty string means no failure; it is cleared on each start, filled in onConnectionFailed
     * and sent with every location broadcast.
     */
    public static String conFailed = "";
    public static ConnectionResult myConResult;



    /**
     * Stays null until sendLocation runs, so the photo lookup below cannot use it before the first
     * fix.
     */
    public static GoogleApiClient theClient = null;

    @Override
    public void onCreate()
    {
        mContext = this;
        // The request must exist before connecting, because onConnected passes mLocationRequest
        // straight to the fused provider.
        createLocationRequest("high");
        haveChanged = false;


        // Building does not connect; the connection starts only in onStartCommand.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    public static GoogleApiClient fetchClient()
    {
        return theClient;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // State is reset on every start command, including a restart after the system kills the
        // sticky service.
        lastKnownLoc = new LatLng(0,0);
        uniquePoint = false;
        conFailed = "";
        firstTime = true;


        // connect is asynchronous, and its outcome arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
        return START_STICKY;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Both branches record a readable message in conFailed before the service stops itself.
        if (connectionResult.hasResolution())
        {

            myConResult = connectionResult;
            conFailed = myConResult.getErrorMessage() + " has resolution. Error Code: (" + myConResult.getErrorCode() + ")";
            if (myConResult.getResolution() != null)
            {
                Log.e(TAG, "LocationService-->onConnectionFailed->Location services has resolution: " + myConResult.getErrorMessage() + " " + myConResult.getErrorCode() + " " + myConResult.getResolution().toString());
            }
            else
                Log.e(TAG,"LocationService-->onConnectionFailed->Location services has resolution: " + myConResult.getErrorMessage() + " " + myConResult.getErrorCode());

        }
        else
        {
            Log.e(TAG,"LocationService-->onConnectionFailed->Location services connection failed and has no resolution. code: " + connectionResult.getErrorCode());
            conFailed = connectionResult.getErrorMessage() + " has no resolution. Error Code: (" + connectionResult.getErrorCode() + ")";
        }

        // Stopping leads to onDestroy, which disconnects the client.
        this.stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        stopLocationUpdates();
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(Bundle connectionHint)
    {

        // Only coarse permission is checked; without it no updates are requested, so no location
        // broadcasts are ever sent.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this);
        }

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused, so callers must use startService and listen for the local
        // broadcasts.
        throw new UnsupportedOperationException("LocationService-->Not yet implemented");
    }

    @Override
    public void onLocationChanged(Location location)
    {

        // Accuracy is the radius in meters of the fix's estimated error.
        mLocAccuracy = location.getAccuracy();
        haveChanged = true;

        // Speed falls back to 0 so a fix without speed never reports the previous fix's value.
        if (location.hasSpeed())
            mSpeed = location.getSpeed();
        else
            mSpeed = 0;

        mLat = location.getLatitude();
        mLon = location.getLongitude();


        mLocation = location;
        sendLocation();
    }

    public static AttributedPhoto myAttributedPhoto = null;

    /**
     * Reads the bitmap of the last photo loaded by getPlacePhotoFromId; the field is null until
     * one load has succeeded.
     */
    public static Bitmap getPlacePhotoBitmapData()
    {
        return myAttributedPhoto.bitmap;
    }

    /**
     * Returns at once; the photo lands in myAttributedPhoto later, or the field keeps its old
     * value on any failure or when the place has no photos.
     */
    public static void getPlacePhotoFromId(String placeId, int width, int height)
    {
        Places.GeoDataApi.getPlacePhotos(theClient, placeId).setResultCallback(new ResultCallback<PlacePhotoMetadataResult>() {
            @Override
            public void onResult(PlacePhotoMetadataResult photos) {
                if (photos.getStatus().isSuccess()) {
                    PlacePhotoMetadataBuffer photoMetadataBuffer = photos.getPhotoMetadata();
                    // A place without photos has nothing to load
                    if (photoMetadataBuffer.getCount() > 0) {
                        PlacePhotoMetadata photoMetadata = photoMetadataBuffer.get(0);
                        CharSequence attribution = photoMetadata.getAttributions();
                        // The metadata text is captured now, while the buffer is still open,
                        // because the inner callback runs after the release below.
                        String photoDetail = photoMetadata.toString();
                        // width and height are the maximum pixel dimensions; the service scales
                        // the image to fit within them.
                        photoMetadata.getScaledPhoto(theClient, width, height)
                                .setResultCallback(new ResultCallback<PlacePhotoResult>() {
                                    @Override
                                    public void onResult(PlacePhotoResult photo) {
                                        if (photo.getStatus().isSuccess()) {
                                            Log.i(TAG, "fetchPhoto " + photoDetail + " loaded");

                                            myAttributedPhoto = new AttributedPhoto(attribution, photo.getBitmap());
                                        } else {
                                            Log.e(TAG, "fetchPhoto " + photoDetail + " failed to load");
                                        }
                                    }
                                });
                    }
                    // The buffer is released whether or not it held photos, after the scaled-photo
                    // request has already been issued.
                    photoMetadataBuffer.release();
                } else {
                    Log.e(TAG, "fetchPhoto No photos returned");
                }
            }
        });

    }

    /**
     * Declared static so the static photo callbacks can create it without a service instance.
     */
    public static class AttributedPhoto {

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







    private void sendLocation()
    {

        // Publishes the connected client for the static photo methods and fetchClient.
        theClient = mGoogleApiClient;

        // The action "message" must match the filter the receiving component registered with.
        Intent intent = new Intent("message"); //put the same message as in the filter you used in the activity when registering the receiver

        // Every value is sent as a string, so receivers must parse numbers back themselves.
        intent.putExtra("lat", ""+mLat);
        intent.putExtra("lon", ""+mLon);
        intent.putExtra("ele", ""+mElev);
        intent.putExtra("time", ""+new Date());
        intent.putExtra("speed", ""+mSpeed);
        intent.putExtra("type", "location_request");
        intent.putExtra("connection_failed", conFailed);
        // Locale.US keeps a dot as the decimal separator, so an accuracy of 12.345 m is sent as
        // "12.3" on any device.
        intent.putExtra("accuracy", String.format(Locale.US,"%.1f", mLocAccuracy));



        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy(){
        mGoogleApiClient.disconnect();
    }

    // The requested accuracy is ignored; high accuracy is always used
    public void createLocationRequest(String accuracy) {
        // Each call replaces the request object; a new one affects updates only when onConnected
        // subscribes again.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    public void stopLocationUpdates() {

        // removeLocationUpdates needs a connected client, so nothing is done once the connection
        // is gone.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

}
