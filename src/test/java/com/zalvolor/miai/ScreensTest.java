/*
 * Robolectric tests that launch the app through Host at a fixed street location and land on the
 * RecyclerViewActivity home screen. From there they drive the feed editor, the share editor, the
 * web view, the video view and the download screen by clicking views. Results are read from the
 * files under RecyclerViewActivity.baseDir, from static fields and from Robolectric shadows. A
 * StandInServer serves the URLs the screens load. Tests that check persistence build a second Host
 * and launch again.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvolor.miai.config.ConfigUtils;
import com.zalvolor.miai.config.EditConfigActivity;
import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.StandInServer;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.media.VideoViewActivity;
import com.zalvolor.miai.utils.DownloadFileAsync;
import com.zalvolor.miai.utils.WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    StandInServer server;
    Host host;
    RecyclerViewActivity screen;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // at sets the device's coordinates and the matching address parts and returns the same
        // Host, so launch can be chained after it.
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036");
        host.launch();
        screen = host.home();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void permissionsAreAskedForAtStart() {
        // All five runtime permissions must be granted once the home screen is up.
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALENDAR}) {
            assertEquals(permission, PackageManager.PERMISSION_GRANTED, ContextCompat.checkSelfPermission(screen, permission));
        }
    }

    @Test
    public void feedEditorAddsAndTheEditSurvivesARestart() throws Exception {
        host.click(R.id.imageButton3_config);
        EditConfigActivity editor = (EditConfigActivity) host.top();
        // The bundled configuration starts with three RSS feeds and two podcasts. Later counts in
        // this class are measured against these numbers.
        assertEquals(3, ((ListView) editor.findViewById(R.id.listView_feeds)).getAdapter().getCount());
        assertEquals(2, ((ListView) editor.findViewById(R.id.listView_podcasts)).getAdapter().getCount());
        ((EditText) editor.findViewById(R.id.et_feed_name)).setText("local");
        ((EditText) editor.findViewById(R.id.et_feed_category)).setText("news");
        ((EditText) editor.findViewById(R.id.et_feed_url)).setText(server.base() + "/files/feeds/news.rss");
        // Adding a feed closes the editor and writes the edited config to miai_resources.json in
        // baseDir.
        host.click(R.id.btn_config_add_new);
        assertTrue(editor.isDestroyed());
        File config = new File(RecyclerViewActivity.baseDir, "miai_resources.json");
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("\"local\""));
        // the bundled internal config goes to its own file, not over the edited one
        new ConfigUtils(RecyclerViewActivity.baseDir, true, screen).readAndWriteResourcefile();
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("\"local\""));
        assertTrue(new File(RecyclerViewActivity.baseDir, "miai_resources_internal.json").exists());

        // a new start keeps the edited file, and the new feed answers
        host = new Host();
        host.launch();
        host.home();
        // Four feeds after the restart is the three bundled ones plus "local", which shows the new
        // start read the edited file instead of the bundled one.
        assertEquals(4, RecyclerViewActivity.configJSON.getJSONArray("rss_feeds").length());
        assertTrue(host.type("local news").contains("goto article"));
    }

    @Test
    public void feedEditorDeletesAndCancels() throws Exception {
        host.click(R.id.imageButton3_config);
        EditConfigActivity editor = (EditConfigActivity) host.top();
        ListView feeds = editor.findViewById(R.id.listView_feeds);
        // Clicking position 2 selects the third feed, and deleting it takes rss_feeds from 3 down
        // to 2.
        feeds.performItemClick(null, 2, 2);
        host.click(R.id.btn_config_del_entry);
        assertEquals(2, RecyclerViewActivity.configJSON.getJSONArray("rss_feeds").length());

        host.click(R.id.imageButton3_config);
        ((EditText) host.top().findViewById(R.id.et_feed_name)).setText("other");
        host.click(R.id.btn_config_cancel_edits);
        assertEquals(2, RecyclerViewActivity.configJSON.getJSONArray("rss_feeds").length());
        assertTrue(host.type("hello").contains("Hello"));
    }

    @Test
    public void shareEditorKeepsPasswordsPrivateAndAVideoShareAlone() throws Exception {
        screen.findViewById(R.id.imageButton3_config).performLongClick();
        // The long click posts the share editor's start, and settle runs it so host.top() is the
        // editor.
        host.settle();
        int[] fields = {R.id.et_video_host, R.id.et_video_path, R.id.et_video_un, R.id.et_video_pw};
        String[] values = {"127.0.0.1", "video", "miai", "secret-pw"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) host.top().findViewById(fields[i])).setText(values[i]);
        }
        host.click(R.id.btn_share_save);
        File shared = new File(RecyclerViewActivity.baseDir, "miai_share_resources.json");
        // The saved share file must not contain the password.
        assertFalse(new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8).contains("secret-pw"));

        screen.findViewById(R.id.imageButton3_config).performLongClick();
        host.settle();
        // The reopened editor still shows the password, so it is kept somewhere other than
        // miai_share_resources.json.
        assertEquals("secret-pw", ((EditText) host.top().findViewById(R.id.et_video_pw)).getText().toString());

        host = new Host();
        host.launch();
        host.home();
        // A fresh start loads the share's address and password into MainActivity's static fields.
        assertEquals("127.0.0.1", MainActivity.SMBShareVideoIP);
        assertEquals("secret-pw", MainActivity.SMBShareVideoPassword);
    }

    @Test
    public void webViewLoadsAUrl() {
        RecyclerViewActivity.bringUpHTMLFromURL(server.base() + "/files/feeds/news.rss");
        host.settle();
        assertTrue(host.top() instanceof WebViewActivity);
        // WebViewActivity.webView is static, and its shadow records the last URL loaded.
        assertEquals(server.base() + "/files/feeds/news.rss", shadowOf(WebViewActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void videoViewPlaysAUrlUnderItsTitle() {
        RecyclerViewActivity.startVideoViewActivity(server.base() + "/files/media/heron_pond.mp4", "nature", "video");
        host.settle();
        VideoViewActivity video = (VideoViewActivity) host.top();
        // The title is built as category, then " podcast: ", then the name. Here "nature" and
        // "video" give "nature podcast: video".
        assertEquals("nature podcast: video", ((TextView) video.findViewById(R.id.video_title)).getText().toString());
        VideoView view = video.findViewById(R.id.video_view);
        assertEquals(server.base() + "/files/media/heron_pond.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }

    @Test
    public void downloadReturnsTheUrlAndItsResult() {
        String url = server.base() + "/files/feeds/news.rss";
        // The download runs as an activity for result. waitFor returns once it has finished and
        // the home screen is back on top, and the screen's field myDataURL then holds the
        // requested URL.
        screen.startActivityForResult(new Intent(screen, DownloadFileAsync.class).putExtra("url", url), RecyclerViewActivity.ASYNC_DOWNLOAD_MESSAGE);
        host.waitFor(() -> host.top() == screen);
        assertEquals(url, ReflectionHelpers.getField(screen, "myDataURL"));
        assertTrue(new String(DownloadFileAsync.returnData, StandardCharsets.UTF_8).contains("<rss"));

        screen.startActivityForResult(new Intent(screen, DownloadFileAsync.class).putExtra("url", server.base() + "/files/none"), RecyclerViewActivity.ASYNC_DOWNLOAD_MESSAGE);
        host.waitFor(() -> host.top() == screen);
        // A path the server lacks ends the download with this toast instead of a result.
        assertEquals("Open Async Download cancelled.", ShadowToast.getTextOfLatestToast());

        // the device turns while it downloads: one download, one result
        List<Runnable> downloads = new ArrayList<Runnable>();
        // AsyncTask runnables are collected here instead of being run, so the test can count how
        // many downloads the activity starts.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ActivityController<DownloadFileAsync> turned = Robolectric.buildActivity(DownloadFileAsync.class, new Intent().putExtra("url", url)).setup();
        Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the orientation change, whether or not the activity is recreated, only one
        // download may have been queued.
        turned.configurationChange(landscape);
        assertEquals(1, downloads.size());
        // The queued task is run by hand, then settle delivers its completion on the main looper.
        // The activity must be finishing with RESULT_OK.
        downloads.get(0).run();
        host.settle();
        assertTrue(turned.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(turned.get()).getResultCode());
    }
}
