/*
 * An activity that reads a "url" extra from the intent that started it, downloads that URL on a
 * background AsyncTask while a horizontal progress dialog is shown, then finishes with RESULT_OK
 * or RESULT_CANCELED and hands the same URL back. The field byteReturn picks one of two modes:
 * collect the whole body into the static returnData array, or stream it to the file named by
 * outputfilePath. Both modes publish progress as strings, which onProgressUpdate parses into the
 * dialog. Every caught failure sets gotError, and onPostExecute reads it to choose the result
 * code. onCreate starts byte-array mode with an empty output path.
 */
package com.zalvolor.miai.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class DownloadFileAsync extends Activity {

    /**
     * Top of the dialog's bar. In byte mode the progress value is the running byte count, so the
     * bar reaches its end once 1,000,000 bytes have been read.
     */
    static final int PROG_MAX = 1000000;
    /**
     * Static, so the downloaded bytes can still be read as DownloadFileAsync.returnData after
     * finish(). doInBackground writes it in byte mode, and it is null when reading failed.
     */
    public static byte[] returnData;
    public boolean byteReturn=false;
    String outputfilePath="";
    String inputURL="";
    /**
     * Set from the worker thread on any caught failure and read in onPostExecute. Nothing resets
     * it, so one failure marks the whole run as cancelled.
     */
    boolean gotError=false;

    // progress dialog box to download the file
    private ProgressDialog mProgressDialog;

    // progress type
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request != null) {
            // The URL comes only from the "url" extra. If there is no intent, inputURL stays
            // empty.
            inputURL= request.getStringExtra("url");
        }
        // Passing true sends the body to returnData, so the empty output path is never opened.
        startDownload(inputURL,"",true);
    }

    /**
     * Stores the mode and paths in fields before execute, because doInBackground and onPostExecute
     * read these fields and not parameters.
     */
    private void startDownload(String url, String outputfile,boolean byteArrayReturn) {
        inputURL=url;
        outputfilePath=outputfile;
        byteReturn=byteArrayReturn;
        // execute this when the downloader must be fired
        final DownloadAsync downloadTask = new DownloadAsync();
        downloadTask.execute(inputURL);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        // if we get a progress dialog then just create one immediately, all else do nothing
        switch (dialogType) {
            case DIALOG_DOWNLOAD_PROGRESS:
                // onProgressUpdate dereferences mProgressDialog, so this dialog must exist before
                // any progress is published; showDialog in onPreExecute creates it first.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file..");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(PROG_MAX);
                mProgressDialog.setProgress(10);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    public class DownloadAsync extends AsyncTask<String, String, String> {

        /**
         * Sends a GET with identity encoding so that Content-Length counts raw bytes, prints every
         * header, and returns the length. That is -1 when the server gives none, or 0 after an
         * IOException. A non-2xx status sets gotError, yet the length is still returned; for
         * example, 404 / 100 = 4.
         */
        public int getContentLength(URL url) {

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Encoding", "identity");
                int statusClass = conn.getResponseCode() / 100;
                if (statusClass != 2) {
                    gotError=true;
                }
                // getResponseCode above has already connected, so this call has no further effect.
                conn.connect();

                Map<String, List<String>> map = conn.getHeaderFields();

                for (String key : map.keySet()) {
                    System.out.println(key + ":" + conn.getHeaderField(key));
                }

                return conn.getContentLength();
            } catch (IOException ex) {
                System.err.printf("Failed getting content length from %s: %s",
                        url.toExternalForm(), ex.getMessage());
                ex.printStackTrace();
                gotError=true;

            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
            return 0;
        }

        /**
         * Reads the stream into memory in chunks of up to 1024 bytes and publishes the cumulative
         * count after each chunk, e.g. "1024", then "2048". onProgressUpdate uses that count
         * directly as the bar position. Returns null if opening or reading throws.
         */
        public byte[] readDataFromURL(String theURL) {

            URL downloadedURL = null;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            InputStream is = null;
            byte[] data = null;
            try {
                downloadedURL = new URL(theURL);
                is = downloadedURL.openStream();
                byte[] buffer = new byte[1024];
                long totalBytesread=0;
                int bytesRead=0;
                while((bytesRead = is.read(buffer))>0)
                {
                    totalBytesread+=bytesRead;
                    publishProgress(""+totalBytesread);
                    bout.write(buffer, 0, bytesRead);
                }
                data = bout.toByteArray();

            } catch (IOException ex) {
                System.err.printf("Failed while reading bytes from %s: %s",
                        downloadedURL, ex.getMessage());
                ex.printStackTrace();
                gotError=true;

            } finally {
                if (is != null) {
                    try {
                        bout.close();
                        is.close();
                    } catch (Exception ee) {
                        System.err.printf("Failed closing stream %s: %s",
                                downloadedURL, ee.getMessage());
                        ee.printStackTrace();
                        gotError=true;
                    }
                }
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            if (byteReturn){
                returnData=readDataFromURL(aurl[0]);
            } else {
                try {
                    URL url = new URL(aurl[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // getContentLength gives -1 when the length is unknown.
                    int lengthOfFile = connection.getContentLength();
                    Log.d("DownloadFileAsync", "Length of file: " + lengthOfFile);

                    // url.openStream opens a new connection, separate from the one used above to
                    // read the length.
                    InputStream input = new BufferedInputStream(url
                            .openStream());
                    OutputStream output = new FileOutputStream(
                            outputfilePath);

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count=0;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // Progress in this mode is a percentage of the reported length: 512 of
                        // 2048 bytes gives (512 * 100) / 2048 = 25.
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                } catch (Exception e) {
                    gotError = true;
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("DownloadFileAsync", progress[0]);
            // Each published value is integer text, either a byte count or a percentage, so
            // parseInt accepts it.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String unused) {
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (byteReturn && returnData != null) {
                Log.d("DownloadFileAsync", "file downloaded size: " + returnData.length);
            }

            // The result always carries the requested URL, so the caller can match it to its
            // request. The downloaded bytes are not put into the intent; they are read from
            // returnData.
            Intent resultData = new Intent();
            resultData.putExtra("url",inputURL);

            if (!gotError) {
                setResult(RESULT_OK, resultData);
            } else {
                setResult(RESULT_CANCELED, resultData);
            }
            finish();
        }
    }

}
