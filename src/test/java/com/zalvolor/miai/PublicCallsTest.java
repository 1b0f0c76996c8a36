/*
 * Robolectric tests that call SongsManager, SpeechListener, RSSFeedParser, SocketUtils and
 * MediaURLPlayer directly rather than through spoken commands. Before each test, start writes the
 * garden.rss feed into a fresh temporary folder and starts a StandInServer that serves that folder
 * under /files. After each test, stop shuts the server down. Playback is observed through the
 * Robolectric shadow of each object's private MediaPlayer field, read by reflection. Time is
 * advanced on the main looper's clock. Where work finishes off the test thread, the test asserts
 * that host.waitFor returns non-null.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;

import com.sun.net.httpserver.HttpHandler;
import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.StandInServer;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.media.SongsManager;
import com.zalvolor.miai.network.SocketUtils;
import com.zalvolor.miai.rss.Feed;
import com.zalvolor.miai.rss.RSSFeedParser;
import com.zalvolor.miai.speech.SpeechListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The public calls no command runs, each through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * The feed has two items, and the second one has no link and puts its description ahead of its
     * title. The parser test expects both titles either way.
     */
    static final String RSS = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Garden news</title>"
            + "<item><title>Beans are up</title><link>http://127.0.0.1/beans</link></item>\n"
            + "<item><description>Cold</description><title>Frost tonight</title></item></channel></rss>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Host host;

    StandInServer server;

    @Before
    public void start() throws IOException {
        host = new Host();
        touch(folder.getRoot(), "garden.rss", RSS);
        // The server serves the temporary folder's files under /files, which is why the test URLs
        // end in /files/garden.rss.
        server = new StandInServer(0, folder.getRoot());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Creates any missing parent directories, then writes the text as UTF-8, replacing an existing
     * file of that name, and returns the written file.
     */
    static File touch(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * Reads the named private MediaPlayer field of owner by reflection and returns its shadow, so
     * tests can check its state and data source. The cast fails if the field holds anything else.
     */
    static ShadowMediaPlayer player(Object owner, String field) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(owner, field));
    }

    @Test
    public void songsManagerPlaysTheMp3FilesOfTheStorageRootInTurn() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        File a = touch(root, "first.mp3", "a");
        // This setup pins four rules for the playlist. The upper-case .MP3 extension still counts.
        // The .txt file and Music/deeper.mp3 must be left out, so only top-level mp3 files are
        // listed. Each title is the file name without its extension.
        File b = touch(root, "second.MP3", "b");
        touch(root, "notes.txt", "c");
        touch(new File(root, "Music"), "deeper.mp3", "d");

        SongsManager songs = new SongsManager();
        HashSet<String> titles = new HashSet<String>();
        for (HashMap<String, String> song : songs.getPlayList()) {
            titles.add(song.get("songTitle"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("first", "second")), titles);
        ShadowMediaPlayer mp = player(songs, "mp");
        assertEquals(State.STARTED, mp.getState());
        DataSource first = mp.getDataSource();
        assertTrue(first.equals(DataSource.toDataSource(a.getPath())) || first.equals(DataSource.toDataSource(b.getPath())));
        // each plays 2 s: then the other one, then nothing more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2100 ms runs 100 ms past the first 2 s track, which lets its completion callback run on
        // the main looper and start the other song.
        assertEquals(State.STARTED, mp.getState());
        assertNotEquals(first, mp.getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The second track ends and nothing follows, because only two files matched.
        assertEquals(State.PLAYBACK_COMPLETED, mp.getState());

        // a root that can not be listed: no songs
        ShadowEnvironment.setExternalStorageDirectory(new File(root, "unmounted").toPath());
        // The new storage root does not exist, so listing it yields no files, and the playlist is
        // empty rather than the call failing.
        assertEquals(0, new SongsManager().getPlayList().size());
    }

    @Test
    public void speechListenerAnswersItsFourPhrases() {
        SpeechListener listener = new SpeechListener();
        String dave = "I'm sorry, Dave. I'm afraid I can't do that.";
        // Each row pairs a spoken phrase with the reply the listener must store in responseText.
        String[][] cases = {
                {"best website for android", "MADEINANDROID.NET"},
                {"what day is it", " Today is " + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date())},
                {"who are yu", "Answering Machine"}, // 1 edit: under a third of the phrase
                {"sing a song", dave},
                {"exits", dave}, // "exit" is too short for any edit
                {"exit", "I'm sorry, Not Possible for me"},
        };
        for (String[] c : cases) {
            Bundle results = new Bundle();
            // The recognizer results put the nonsense candidate "zzz" first, so the listener must
            // find the phrase further down the candidate list.
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("zzz", c[0])));
            listener.onResults(results);
            // Idling the main looper runs any reply work the listener posted, before responseText
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], c[1], ReflectionHelpers.getField(listener, "responseText"));
            // Only the exact word "exit" may set killCommanded. The near miss "exits" must leave
            // it false.
            assertEquals(c[0].equals("exit"), ReflectionHelpers.getField(listener, "killCommanded"));
        }
    }

    @Test
    public void rssFeedParserPutsTheItemTitlesIntoFeeds() {
        // The parser fetches from the URL given to its constructor, and feedList fills off the
        // test thread. The test therefore waits until both items are present.
        final RSSFeedParser parser = new RSSFeedParser(server.base() + "/files/garden.rss");
        assertNotNull(host.waitFor(() -> parser.getFeedList().size() == 2));
        assertEquals("Beans are up", parser.getFeedList().get(0).getTitle());
        assertEquals("Frost tonight", parser.getFeedList().get(1).getTitle());
        // readFeed gives back a Feed with only one message, the first item, even though feedList
        // holds both.
        Feed feed = parser.readFeed();
        assertEquals(1, feed.getMessages().size());
        assertEquals("Beans are up", feed.getMessages().get(0).getTitle());
        // no feed (yet): none to read
        assertNull(new RSSFeedParser("").readFeed());
    }

    /** Answers 503 to the first `failures` requests, then 200. */
    static HttpHandler busy(int failures, AtomicInteger hits) {
        // Every request increments hits first. With failures = 1, hit 1 gets 503 and hit 2 gets
        // 200. With failures = 9, both hits the client makes get 503.
        return exchange -> StandInServer.send(exchange, hits.incrementAndGet() > failures ? 200 : 503, "text/plain", "at last");
    }

    @Test
    public void socketUtilsGetISTriesItsAttemptsInTurn() throws IOException {
        // The RSS text is all ASCII, so its character count equals the byte count that
        // getContentLength must report for the last read.
        assertEquals(RSS, new String(SocketUtils.getIS(new URL(server.base() + "/files/garden.rss")).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(RSS.length(), SocketUtils.getContentLength());
        // the plain attempt fails, the HTTPS one does not apply to an http URL, the longer timeout reads it
        AtomicInteger hits = new AtomicInteger();
        // server.server is the underlying HTTP server, and contexts added here take effect for the
        // following requests.
        server.server.createContext("/busy", busy(1, hits));
        assertEquals("at last", new String(SocketUtils.getIS(new URL(server.base() + "/busy")).readAllBytes(), StandardCharsets.UTF_8));
        // Exactly two requests reach the server: the plain attempt and the longer-timeout one. The
        // HTTPS attempt never connects for an http URL.
        assertEquals(2, hits.get());
        // every attempt fails
        AtomicInteger down = new AtomicInteger();
        server.server.createContext("/down", busy(9, down));
        assertNull(SocketUtils.getIS(new URL(server.base() + "/down")));
        assertEquals(2, down.get());
    }

    @Test
    public void mediaURLPlayerPlaysAFileARawResourceAndAResourceIdPlaylist() throws IOException {
        // playMediaFile resolves its folder and file name under the external storage root, which
        // is where this file is created.
        File song = touch(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3", "a");
        MediaURLPlayer player = new MediaURLPlayer(host.app, "");
        player.playMediaFile("Music", "song.mp3");
        assertEquals(State.STARTED, player(player, "mediaPlayer").getState());
        // The expected data source is a Uri parsed from the plain file path, opened with the app
        // context, not a file-path data source.
        assertEquals(DataSource.toDataSource(host.app, Uri.parse(song.getPath())), player(player, "mediaPlayer").getDataSource());
        // the stand-in player plays any data, so the app's raw files serve as media here
        player.playRawResource("miai_share_resources");
        // Playing a raw resource reuses the same mediaPlayer field, which is again STARTED.
        assertEquals(State.STARTED, player(player, "mediaPlayer").getState());

        // resource ids of 100 ms each: one after another to the last
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        final MediaURLPlayer list = new MediaURLPlayer(host.app, "");
        // The list holds three resource ids, so the position runs 0, 1, 2. After the explicit
        // playNext to position 1, the 100 ms duration lets completion carry playback on to
        // position 2.
        list.playFromPlayList(new ArrayList<Integer>(Arrays.asList(R.raw.miai_resources, R.raw.miai_share_resources,
                R.raw.miai_resources_internal)), host.app);
        ShadowMediaPlayer first = player(list, "mediaPlayer");
        assertEquals(State.STARTED, first.getState());
        list.playNext();
        assertNotNull(host.waitFor(() -> (Integer) ReflectionHelpers.getField(list, "playListPosition") == 2
                && player(list, "mediaPlayer").getState() == State.STARTED));
        // each player done with is released, the last one by destroy
        assertEquals(State.END, first.getState());
        ShadowMediaPlayer last = player(list, "mediaPlayer");
        // destroy releases the player still held at the end of the list.
        list.destroy();
        assertEquals(State.END, last.getState());
    }

    @Test
    public void mediaURLPlayerPlaysEachNewUrlPlaylistInPlaceOfTheLast() {
        // Each media item lasts 60 s, so no item completes during the test, and each new playlist
        // has to replace the one still playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaURLPlayer player = new MediaURLPlayer(host.app, "");
        // The shadow is fetched once, before the loop. The checks inside the loop can only pass if
        // the player keeps this one MediaPlayer and resets it with each new URL.
        ShadowMediaPlayer shadow = player(player, "mediaPlayer");
        for (String url : new String[]{"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"}) {
            HashMap<Integer, String> list = new HashMap<Integer, String>();
            list.put(0, url);
            // The second URL goes through playMediaFromHttpUrlPlaylist and the other two through
            // playStreamFromHttpUrlPlayList. This alternates the two entry points over the same
            // player.
            if (url.contains("two")) {
                player.playMediaFromHttpUrlPlaylist(list);
            } else {
                player.playStreamFromHttpUrlPlayList(list);
            }
            assertNotNull(url, host.waitFor(() -> shadow.getState() == State.STARTED
                    && DataSource.toDataSource(url).equals(shadow.getDataSource())));
        }
    }

    @Test
    public void mediaURLPlayerKeepsOneMediaStorePlaylistOfAName() {
        MediaURLPlayer player = new MediaURLPlayer(host.app, "");
        assertTrue(player.addPlaylist("Summer"));
        assertTrue(player.addPlaylist("Walks"));
        long summer = playlists().get("Summer");
        // the same name in any case: the old one goes, a new one comes
        assertTrue(player.addPlaylist("summer"));
        // Names are compared without regard to case. "summer" replaces "Summer", keeps the new
        // spelling, and leaves "Walks" untouched.
        assertEquals(new HashSet<String>(Arrays.asList("summer", "Walks")), playlists().keySet());
        // The re-added playlist is a new provider row, so its _id comes after the one the removed
        // "Summer" had.
        assertTrue(playlists().get("summer") > summer);
        player.checkForPlaylists(host.app);
        // checkForPlaylists reports success only through this log line under the tag
        // MediaURLPlayer.
        assertTrue(ShadowLog.getLogsForTag("MediaURLPlayer").stream().anyMatch(item -> item.msg.equals("Found playlists.")));
    }

    /** The media provider's playlists: name to _id. */
    Map<String, Long> playlists() {
        // Maps each playlist name to its _id. If two rows shared a name, the later row would win.
        // The cursor is closed before the map is returned.
        Map<String, Long> names = new HashMap<String, Long>();
        Cursor cursor = host.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)),
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
        }
        cursor.close();
        return names;
    }
}
