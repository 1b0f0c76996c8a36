package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.host.StandInServer;
import com.zalvolor.miai.location.GoogleRadarUtils;
import com.zalvolor.miai.logic.TIIProxy;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.pojo.MiAIDataItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Location and places at Times Square, over the stand-in's stubs/data/places.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    StandInServer server;
    Host host;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // Coordinates and address of 1560 Broadway; whereAmI expects the address parts back in
        // this order.
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036").config(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    void launch() {
        host.launch();
        assertNotNull(host.home());
    }

    @Test
    public void whereAmI() {
        launch();
        String reply = host.type("Where am I");
        assertTrue(reply, reply.contains("You are located at 1560 Broadway New York New York 10036 United States"));
    }

    @Test
    public void findPlace() {
        launch();
        String reply = host.type("find a restaurant");
        // the nearest of four within 15 miles, not the best rated one 20.6 miles away
        assertTrue(reply, reply.contains("I found a restaurant named Broadway Noodle Bar approximately 0.14 miles away"));
        assertTrue(reply, reply.contains("located at 1601 Broadway, New York."));
        // The newest card records the typed command as its request.
        assertEquals("find a restaurant", host.cards().get(host.cards().size() - 1).request);
    }

    @Test
    public void nextPlaceUpToTheLast() {
        launch();
        host.type("find a restaurant");
        // Each next place returns the next nearest result: 0.14, then 0.44, 1.44 and 2.47 miles.
        assertTrue(host.type("next place").contains("Clinton Street Pizza approximately 0.44 miles away"));
        assertTrue(host.type("next place").contains("Gramercy Table approximately 1.44 miles away"));
        assertTrue(host.type("next place").contains("Hudson Pier Grill approximately 2.47 miles away"));
        // After the four results within 15 miles, a fifth request has none left.
        String reply = host.type("next place");
        assertTrue(reply, reply.contains("There are no more places of type restaurant within 15 miles"));
    }

    @Test
    public void gotoPlace() {
        launch();
        host.type("find a cafe");
        String reply = host.type("goto place");
        assertTrue(reply, reply.contains("Starting the navigator to Midtown Coffee Roasters"));
        // The last intent sent outside the app is the navigation request, using the place's
        // address.
        Intent nav = host.external.get(host.external.size() - 1);
        assertEquals("google.navigation:q=150 West 44th Street, New York", nav.getDataString());
        assertTrue(TIIProxy.isNavigating);
    }

    @Test
    public void getDetails() {
        launch();
        host.type("find a restaurant");
        String reply = host.type("get details");
        assertTrue(reply, reply.contains("Here are the details for Broadway Noodle Bar. They are located at "
                + "1601 Broadway, New York, NY 10019, USA"));
        assertTrue(reply, reply.contains("their phone number is (212) 555-0141"));
        assertTrue(reply, reply.contains("user rating of 4.1 stars out of 5"));
        // The weekday name is formatted in the US locale to match the reply's English day name.
        String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        assertTrue(reply, reply.contains("hours of operation for " + today + ": 11:00 AM \u2013 10:00 PM"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Open from hour 11 through 21: at 21 the expected text is currently followed by two
        // spaces and open, at 22 by two spaces and closed, since the added word carries its own
        // leading space.
        assertTrue(reply, reply.contains("currently " + (hour >= 11 && hour < 22 ? " open" : " closed")));
        MiAIDataItem card = host.cards().get(host.cards().size() - 1);
        assertEquals("get details", card.request);
        // A rating image is attached to the details card.
        assertNotNull(card.ratingImage);
    }

    @Test
    public void callPlace() {
        launch();
        host.type("find a museum");
        // Call place uses the phone number fetched by get details.
        host.type("get details");
        String reply = host.type("call place");
        assertTrue(reply, reply.contains("Calling Gallery of City Lights at (212) 555-0190"));
        Intent call = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(212) 555-0190", call.getDataString());
        assertTrue(TIIProxy.isCallingSomeone);

        // without the phone permission the call waits for the user's Allow
        shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
        // Setting makingCall before the check marks a call as pending.
        RecyclerViewActivity.makingCall = true;
        RecyclerViewActivity.checkMakePhoneCallPermission();
        // Drains every activity started so far, checking that none is a call while the permission
        // is denied.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CALL.equals(started.getAction()));
        }
        // The size before settling is the index where the call, started after settling, must
        // appear.
        int calls = host.external.size();
        host.settle();
        assertEquals(Intent.ACTION_CALL, host.external.get(calls).getAction());
    }

    @Test
    public void nothingWithin15MilesAndKeywords() {
        launch();
        String reply = host.type("find a zoo");
        assertTrue(reply, reply.contains("I found nothing of type zoo from within 15 miles your location"));
        reply = host.type("find a pizza");
        assertTrue(reply, reply.contains("I found a pizza named Clinton Street Pizza approximately 0.44 miles away"));
        // Pizza is not a place type, so the search went by keyword, and the cafe-only results
        // still include Clinton Street Pizza.
        assertTrue(GoogleRadarUtils.wasItKeywordSearch());
    }

    @Test
    public void detailsBeforeAnyFind() {
        launch();
        String reply = host.type("get details");
        assertTrue(reply, reply.contains("First find a place to get its details."));
    }

    @Test
    public void serviceErrors() throws Exception {
        // a config without the places key
        File config = new File(Environment.getExternalStorageDirectory(), "MiAI/miai_resources.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("services").getJSONObject("places").put("key", "");
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        launch();
        String reply = host.type("find a restaurant");
        assertTrue(reply, reply.contains("the places service answered REQUEST_DENIED"));
        // Stopping the server mid-test makes the next request fail to connect.
        server.stop();
        reply = host.type("find a cafe");
        assertTrue(reply, reply.contains("I could not reach the places service"));
    }
}
