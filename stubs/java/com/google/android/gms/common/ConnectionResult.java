// Stand-in for Google Play services' ConnectionResult: the outcome of connecting to Play
// services; the stand-in client never fails, so it only ever describes success.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    public int getErrorCode() {
        return SUCCESS;
    }

    public String getErrorMessage() {
        return null;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
