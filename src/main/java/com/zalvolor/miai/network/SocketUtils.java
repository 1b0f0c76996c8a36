package com.zalvolor.miai.network;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens a URL stream, trying several connection setups in turn.
 */
public class SocketUtils {
    // Tag constants for logging:
    public static final String TAG = "SocketUtils";
    static boolean debugIt = true;
    /**
     * Length from the last successful connection, or -1 when the server gives none; it is shared
     * by all callers.
     */
    public static int contentLength;

    public SocketUtils() {
        if (debugIt) {
            Log.i(TAG, "SocketUtils created.");
        }
    }

    public static int getContentLength() {
        return contentLength;
    }

    /**
     * Tries plain HTTP first, then HTTPS with a TLSSocketFactory, then HTTP with a longer connect
     * timeout. A later attempt runs only if the one before it failed.
     */
    public static InputStream getIS(URL requestUrl) {

        InputStream is = null;

        boolean isError = false;

        // try plain HttpURLConnection
        try {
            if (debugIt) {
                Log.i(TAG, "HttpURLConnection");
            }
            HttpURLConnection urlConnection = (HttpURLConnection)requestUrl.openConnection();
            is = urlConnection.getInputStream();
            contentLength = urlConnection.getContentLength();
            isError = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            isError = true;
            Log.e(TAG, "error: " + ex.getMessage());
        }

        // must be error above, try SSL HTTPS
        if (isError) {
            try {
                if (debugIt) {
                    Log.i(TAG, "HttpsURLConnection with TLSSocketFactory socket");
                }
                // For an http URL this cast throws, which is caught and leads to the third
                // attempt.
                HttpsURLConnection urlConnection = (HttpsURLConnection)requestUrl.openConnection();
                urlConnection.setSSLSocketFactory(new TLSSocketFactory());
                is = urlConnection.getInputStream();
                contentLength = urlConnection.getContentLength();
                isError = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                isError = true;
                Log.e(TAG, "error: " + ex.getMessage());
            }
        } // isError

        // retry HttpURLConnection with longer connect timeout
        if (isError) {
            try {
                if (debugIt) {
                    Log.i(TAG, "HttpURLConnection-->with longer timeout..");
                }
                HttpURLConnection urlConnection = (HttpURLConnection)requestUrl.openConnection();
                // 50000 ms, which is 50 seconds.
                urlConnection.setConnectTimeout(50000);
                is = urlConnection.getInputStream();
                contentLength = urlConnection.getContentLength();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "error: " + ex.getMessage());
            }
        } // isError

        // Null when all three attempts fail, so the caller must check for it.
        return(is);

    }
}
