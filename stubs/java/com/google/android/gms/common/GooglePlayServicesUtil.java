// Stand-in for Google Play services' GooglePlayServicesUtil: names a status code for logs.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "ERROR " + errorCode;
    }
}
