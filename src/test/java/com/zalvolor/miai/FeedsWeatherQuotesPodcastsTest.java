package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.StandInServer;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.media.MediaURLPlayer;
import com.zalvolor.miai.media.VideoViewActivity;
import com.zalvolor.miai.pojo.MiAIDataItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Feeds, weather, earthquakes, stock quotes and podcasts, typed into the text-input
 * dialog at Times Square against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsWeatherQuotesPodcastsTest {
    /**
     * Started fresh for each test and stopped in stop(), so no test sees another's server.
     */
    StandInServer server;
    Host host;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036").config(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Every test calls this first; assertNotNull fails early if the card screen never opened.
     */
    void home() {
        host.launch();
        assertNotNull(host.home());
    }

    @Test
    public void headlinesOneCardEach() {
        home();
        // Counting cards before the command lets subList keep only the cards this one command
        // added, for example 0 before and 4 after gives the four headline cards.
        int before = host.cards().size();
        String reply = host.type("news");
        List<MiAIDataItem> cards = host.cards().subList(before, host.cards().size());
        assertEquals(reply, 4, cards.size());
        assertTrue(reply, cards.get(0).response.contains("City council approves the new library budget . <a href='"
                + server.base() + "/files/articles/news.html#library'>"));
        assertTrue(reply, cards.get(3).response.contains("School robotics team heads to the finals . <a href='"
                + server.base() + "/files/articles/news.html#robotics'>"));
        // Unlike news, these replies are checked as text only, not card by card.
        reply = host.type("trending");
        assertTrue(reply, reply.contains("Tide tables this weekend . <a href='" + server.base() + "/files/articles/trending.html#tides'>"));
        reply = host.type("nature audio");
        assertTrue(reply, reply.contains("Rain on the creek . <a href='" + server.base() + "/files/articles/nature.html#creek'>"));
    }

    @Test
    public void weatherAndForecastOfNearestStation() {
        home();
        String reply = host.type("weather");
        assertTrue(reply, reply.contains("The weather at Central Park is broken clouds, 64 degrees, humidity 55 percent, wind 8 miles per hour"));
        reply = host.type("forecast");
        assertTrue(reply, reply.contains("5-day forecast for Central Park"));
        // Counts occurrences of degrees: n occurrences split the text into n+1 pieces, so five
        // daily lines give 6 - 1 = 5, as long as the reply does not end exactly on that word.
        assertEquals(reply, 5, reply.split("degrees").length - 1);
        // tomorrow and the day after, whole days of the station's figures (also across New Year)
        assertTrue(reply, reply.contains(", clear sky, low 59, high 73 degrees.\n") && reply.contains(", clear sky, low 61, high 75 degrees.\n"));
    }

    @Test
    public void latestEarthquake() {
        home();
        String reply = host.type("get earthquakes");
        assertTrue(reply, reply.contains("magnitude 4.6, 40 km S of Isla Verde, Chile"));
    }

    @Test
    public void stockQuoteWithChartLink() {
        home();
        String reply = host.type("stock quote apple");
        assertTrue(reply, reply.contains("AAPL is at 189.84, a change of 1.92 (1.0217%) on 2024-05-03"));
        assertTrue(reply, reply.contains("<a href='" + RecyclerViewActivity.niceChart1 + "AAPL" + RecyclerViewActivity.niceChart2 + "'>"));
    }

    @Test
    public void podcastEpisodes() {
        home();
        String reply = host.type("podcast nature");
        assertTrue(reply, reply.contains("1. Dawn chorus in the oak wood.\n2. Rain on the creek.\n3. Heron at the pond, on video."));
    }

    @Test
    public void reciteAudioQuietUntilTheEndThenVideo() {
        home();
        // Loads the episode list that recite numbers refer to, so recite must come after it.
        host.type("podcast nature");
        String reply = host.type("recite two");
        assertTrue(reply, reply.contains("Playing episode 2: Rain on the creek"));
        assertTrue(TIIProxy.isPlayingPodcast);
        assertEquals(server.base() + "/files/media/rain_creek.mp3", MediaURLPlayer.mediaStreamURL);
        // Reads MediaURLPlayer's private mediaPlayer field by reflection and keeps polling until
        // it reports playing.
        assertNotNull(host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((MediaPlayer) ReflectionHelpers.getField(TIIProxy.mplayer, "mediaPlayer")).isPlaying();
            }
        }));
        // Advancing the main looper's clock by three seconds lets playback reach its end; settle
        // then runs the resulting callbacks before the flag is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.settle();
        assertFalse(TIIProxy.isPlayingPodcast);

        // Episode 3 is the video one, so instead of the audio player it opens VideoViewActivity
        // with the media URL in the url extra.
        host.type("recite 3");
        VideoViewActivity video = (VideoViewActivity) host.top(VideoViewActivity.class);
        assertNotNull(video);
        assertEquals(server.base() + "/files/media/heron_pond.mp4", video.getIntent().getStringExtra("url"));
    }

    @Test
    public void identifyPodcastFromDirectory() {
        home();
        String reply = host.type("identify podcast science");
        assertTrue(reply, reply.contains("1. Nature Sounds Weekly, feed: " + server.base() + "/files/feeds/nature_podcast.rss"));
        assertTrue(reply, reply.contains("3. Stars Over the Prairie"));
    }

    @Test
    public void unknownNamesAndFailures() throws Exception {
        // the user's config has no trending feed and a feed whose file is gone
        File file = new File(Environment.getExternalStorageDirectory(), "MiAI/miai_resources.json");
        // The file must be edited before home(), since the app reads it when it starts.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray feeds = config.getJSONArray("rss_feeds");
        feeds.remove(2);
        // A new feed name with category news, answered by "local news" below.
        feeds.put(new JSONObject().put("name", "local").put("category", "news").put("url", server.base() + "/files/feeds/gone.rss"));
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        home();

        assertTrue(host.type("trending").contains("There is no feed with the name trending"));
        assertTrue(host.type("podcast martians").contains("There is no podcast with the name martians"));
        assertTrue(host.type("local news").contains("I could not load the feed local"));
        assertTrue(host.type("stock quote zzzz").contains("I found no stock quote for zzzz"));
        host.type("podcast nature");
        // With three episodes listed, 7 falls outside 1 to 3, so the reply names the range and no
        // playback starts.
        assertTrue(host.type("recite 7").contains("There is no episode 7. Please say a number from 1 to 3"));
        assertFalse(TIIProxy.isPlayingPodcast);
    }
}
