/*
 * Runs the index, music and video commands against a local Samba server from the host package,
 * with shares set through host.shares. Indexing writes a list file under MiAI whose name comes
 * from the server address and share path; list() builds that name and indexed() waits for the file
 * to have content. Playback is checked through player(), which polls the MediaPlayer wrapped by
 * TIIProxy.mplayer, and through MediaURLPlayer's playlist and stream URL. One test makes a second
 * Host to check that saved lists and shares are loaded at the next start.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.VideoView;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.Samba;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.media.VideoViewActivity;
import com.zalvolor.miai.network.SMBUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * index music / index video, music / video {keywords} and the share editor, over
 * the Samba server of stubs/smb.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSharesTest {
    Host host;
    /**
     * Server address from Samba.start(), passed to host.shares and used in list file names.
     */
    String smb;

    @Before
    public void start() throws Exception {
        smb = Samba.start();
        host = new Host();
        host.launch();
        assertNotNull(host.home());
    }

    /**
     * Dots in the address become underscores; for example address x.y and path music give
     * MiAI/x_y_music.json.
     */
    File list(String path) {
        return new File(Environment.getExternalStorageDirectory(), "MiAI/" + smb.replace(".", "_") + "_" + path + ".json");
    }

    void indexed(final String path) {
        assertNotNull(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // File.length() is 0 for a missing file as well as an empty one, so this covers
                // both not yet created and not yet written.
                return list(path).length() > 0;
            }
        }));
    }

    MediaPlayer player() {
        return host.waitFor(new Callable<MediaPlayer>() {
            public MediaPlayer call() {
                // Gives null until TIIProxy.mplayer exists and its wrapped player, read by
                // reflection, is playing.
                MediaPlayer player = TIIProxy.mplayer == null ? null : (MediaPlayer) ReflectionHelpers.getField(TIIProxy.mplayer, "mediaPlayer");
                return player != null && player.isPlaying() ? player : null;
            }
        });
    }

    @Test
    public void musicAndVideoFromTheShareEditor() {
        // Arguments are server, music share, video share, user and password; the same order shows
        // in the later call where video is used for music.
        host.shares(smb, "music", "video", Samba.USER, Samba.PASSWORD);
        String reply = host.type("index music");
        assertTrue(reply, reply.contains("indexing the music share"));
        indexed("music");

        reply = host.type("music blue river");
        assertTrue(reply, reply.contains("Morning Walk/Blue River Waltz.mp3"));
        // Blue Moon contains blue but not river, so its absence shows that every keyword must
        // match.
        assertFalse(reply, reply.contains("Blue Moon"));
        assertNotNull(player());
        assertTrue(MediaURLPlayer.mediaStreamURL, MediaURLPlayer.mediaStreamURL.endsWith("Blue River Waltz.mp3"));
        // A share command leaves http URLs to the runtime's own handler, so the web still works.
        assertFalse(String.valueOf(System.getProperty("java.protocol.handler.pkgs")).contains("jcifs"));

        assertTrue(host.type("index video").contains("indexing the video share"));
        reply = host.type("video tomato");
        assertTrue(reply, reply.contains("Garden/Tomato Planting Guide.mp4") && reply.contains("Kitchen/Tomato Soup Recipe.mp4"));
        VideoViewActivity video = (VideoViewActivity) host.top(VideoViewActivity.class);
        assertNotNull(video);
        VideoView view = video.findViewById(R.id.video_view);
        // The view plays the first of the two matched videos in the playlist.
        assertEquals(MediaURLPlayer.mediaPlaylist.get(0), shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        assertEquals(2, MediaURLPlayer.mediaPlaylist.size());
    }

    @Test
    public void aChangedShareIsIndexedAnewAndMatchedWithinItself() {
        host.shares(smb, "music", "video", Samba.USER, Samba.PASSWORD);
        host.type("index music");
        indexed("music");
        // The word smb appears in no indexed file path, so the empty answer shows keywords are not
        // matched against the share's address.
        assertTrue(host.type("music smb").contains("I found no music with smb"));

        int before = host.cards().size();
        // Changing the shares adds a card saying the audio list config is not found, since the new
        // music share has not been indexed.
        host.shares(smb, "video", "video", Samba.USER, Samba.PASSWORD);
        assertTrue(host.cards().get(before).response.contains("Can not find audio share list config"));
        String reply = host.type("index music");
        assertTrue(reply, reply.contains("indexing the music share video"));
        reply = host.type("music soup");
        // The music command now searches the video share's files, so the soup recipe video is
        // found.
        assertTrue(reply, reply.contains("1. Kitchen/Tomato Soup Recipe.mp4"));
        assertNotNull(player());
    }

    @Test
    public void savedListAndSharesAtTheNextStart() {
        host.shares(smb, "music", "video", Samba.USER, Samba.PASSWORD);
        host.type("index music");
        indexed("music");

        // A second Host stands for the next app start; the asserts show the share address and the
        // four-file list being loaded again.
        host = new Host();
        host.launch();
        assertNotNull(host.home());
        assertEquals(smb, MainActivity.SMBShareIP);
        assertTrue(MainActivity.haveAudioPlaylist);
        assertEquals(4, SMBUtils.fileAudioPathList.size());
        String reply = host.type("index music");
        assertTrue(reply, reply.contains("indexed already, with 4 files"));
        // The recreate word forces a new index even though a list exists.
        assertTrue(host.type("index music recreate").contains("indexing the music share"));
        reply = host.type("music blue");
        assertTrue(reply, reply.contains("Blue River Waltz.mp3") && reply.contains("Blue Moon Drive.mp3"));
        assertNotNull(player());
        assertEquals(2, MediaURLPlayer.mediaPlaylist.size());
        reply = host.type("music nothing-like-this");
        assertTrue(reply, reply.contains("I found no music with nothing-like-this"));
    }

    @Test
    public void noShareNoListAndRefusedLogin() {
        // Runs right after setup with no shares set, so neither command has a share or list to
        // use.
        String reply = host.type("index music");
        assertTrue(reply, reply.contains("No music share is set"));
        reply = host.type("video tomato");
        assertTrue(reply, reply.contains("There is no video list yet"));

        host.shares(smb, "music", "video", Samba.USER, "not-the-password");
        reply = host.type("index video");
        assertTrue(reply, reply.contains("I can not reach the video share video on " + smb + ": Logon failure"));
        // A refused login leaves no list file behind.
        assertFalse(list("video").exists());
    }
}
