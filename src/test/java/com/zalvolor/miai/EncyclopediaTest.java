/*
 * Exercises the app's encyclopedia commands end to end: each test types a command through the Host
 * harness and checks the reply text of the new cards, and some also check the intent sent to
 * another app or the HTML loaded into a WebView. Before each test a copy of the stubs/data tree
 * gets one on-this-day entry for today, a StandInServer serves that copy, and the Host points the
 * app's config at it, launches and goes home. After each test the server stops.
 */
package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.StandInServer;
import com.zalvolor.miai.utils.WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncyclopediaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInServer server;

    Host host;

    @Before
    public void start() throws Exception {
        // the stand-in's data, with one event on today's date
        File data = tmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/data"), data);
        // Appends today's month and day, a tab, the year and the text, so thisDayInHistory always
        // finds one known event whatever day the tests run.
        Files.write(new File(data, "encyclopedia/onthisday.txt").toPath(),
                (new SimpleDateFormat("MM-dd", Locale.US).format(new Date()) + "\t1888\tA test event happens.\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        server = new StandInServer(0, data);
        // Config comes before launch so the files exist when the app starts.
        host = new Host().config(server);
        host.launch();
        // Home waits for the main screen's speaker and recognizer, which type needs.
        host.home();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void searchPageNextAndResultDetails() {
        String first = host.type("search for river");
        // Results come five to a page: page one holds 1 to 5 and offers page next.
        assertTrue(first, first.contains("1. River: A river is") && first.contains("2. Amazon River:") && first.contains("5. ")
                && !first.contains("6. ") && first.contains("page next"));
        String second = host.type("page next");
        assertTrue(second, second.contains("6. ") && second.contains("10. Thames:") && !second.contains("11. "));
        // The third page call finds the list used up after ten results.
        assertTrue(host.type("page next").contains("There are no more results for river"));
        assertTrue(host.type("result details 2").contains("Amazon River"));
        // Takes the newest external intent, as earlier ones may already be stored.
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.base() + "/wiki/Amazon_River", browser.getDataString());
    }

    @Test
    public void introOfWordNameAndTerm() {
        assertTrue(host.type("definition of tides").contains("A tide is the regular rise and fall"));
        assertTrue(host.type("who was madame curie").contains("Marie Curie (1867 to 1934)"));
        assertTrue(host.type("what is black hole").contains("A black hole is a region of space"));
    }

    @Test
    public void myIp() {
        assertTrue(host.type("what is my ip").contains("Your IP address is 127.0.0.1"));
    }

    @Test
    public void thisDayInHistory() {
        String reply = host.type("this day in history");
        assertTrue(reply, reply.contains("On this day, " + new SimpleDateFormat("MMMM d", Locale.US).format(new Date()))
                && reply.contains("In 1888: A test event happens."));
    }

    @Test
    public void pictureThumbnails() {
        assertTrue(host.type("get picture of marie curie").contains("Here are 2 pictures of marie curie"));
        WebViewActivity view = (WebViewActivity) host.top(WebViewActivity.class);
        // The shadow keeps the last HTML passed to loadDataWithBaseURL; the Nile check shows only
        // matching pictures are listed.
        String html = shadowOf(view.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='" + server.base() + "/files/encyclopedia/media/Marie_Curie_1903.png'/>")
                && html.contains("Marie_Curie_laboratory.png") && !html.contains("Nile"));
    }

    @Test
    public void errors() {
        // Page next with no search yet.
        assertTrue(host.type("page next").contains("Please search for something first"));
        host.type("search for delta");
        // Kept so that the final assert proves neither failing command opened a browser.
        int intents = host.external.size();
        // The delta search gave two results, so 7 is out of range.
        assertTrue(host.type("result details 7").contains("There is no result 7. Please say result details and a number from 1 to 2"));
        assertTrue(host.type("what is nonexistentthing").contains("I found nothing about nonexistentthing"));
        assertEquals(intents, host.external.size());
    }
}
