package com.zalvolor.miai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.zalvolor.miai.host.Host;
import com.zalvolor.miai.materialdesign.MainActivity;
import com.zalvolor.miai.materialdesign.RecyclerViewActivity;
import com.zalvolor.miai.speech.GoogleSrListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasicCommandsTest {
    Host host;
    MainActivity main;

    @Before
    public void start() {
        host = new Host().at(40.758, -73.9855, "1560 Broadway", "New York", "New York", "10036");
        main = host.launch();
        assertNotNull(host.home());
    }

    @Test
    public void helloDateAndTime() {
        assertTrue(host.type("Hello").contains("Hello, I am MiAI"));
        Date now = new Date();
        assertTrue(host.type("date").contains(new SimpleDateFormat("EEEE MMMM d, yyyy", Locale.US).format(now)));
        assertTrue(host.type("TIME").contains("The time is " + new SimpleDateFormat("HH", Locale.US).format(now)));
    }

    @Test
    public void calculateWithDigitsAndWords() {
        assertEquals(". 12 times 4 is 48. ", host.type("calculate twelve times 4"));
        assertEquals(". 10 divided by 3 is 3.33. ", host.type("calculate 10 divided by three"));
        assertTrue(host.type("calculate 20 percent of 50").contains(" is 10."));
        assertTrue(host.type("calculate ninety nine thousand nine hundred ninety nine minus 1").contains(" is 99,998."));
    }

    @Test
    public void calculateErrorsAreSaid() {
        assertEquals(". I can not divide by zero. ", host.type("calculate 7 divided by 0"));
        assertTrue(host.type("calculate 7 plus").contains("I need two numbers"));
        assertTrue(host.type("calculate apples plus 2").contains("I need two numbers"));
        assertTrue(host.type("calculate 7 and 2").contains("Please say calculate"));
    }

    @Test
    public void stopListening() {
        assertTrue(host.type("stop listening").contains("I will stop listening now"));
        assertFalse(GoogleSrListener.isListening);
        assertEquals("Not Listening...", ((android.widget.TextView) host.top().findViewById(R.id.listening_status)).getText().toString());
    }

    @Test
    public void exitClosesTheAppAndTheLauncher() {
        assertTrue(host.type("exit").contains("Goodbye"));
        host.settle();
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void pluralGivesFiveDifferentPhrases() {
        String jokes = host.type("jokes");
        assertEquals(RecyclerViewActivity.REPEAT_PHRASE_MAX, new HashSet<String>(Arrays.asList(jokes.trim().split("\n"))).size());
        for (String kind : new String[]{"joke", "riddle", "tongue twister", "famous quote"}) {
            assertEquals(1, host.type(kind).trim().split("\n").length);
        }
    }

    @Test
    public void quoteTopicFindsQuotesHoldingTheTerm() {
        String quotes = host.type("quote topic life");
        String[] lines = quotes.split("\n");
        assertTrue(lines.length > 2);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i].toLowerCase(Locale.US).contains("life"));
        }
        assertEquals(". I have no famous quotes about zebras. ", host.type("quote topic zebras"));
    }

    @Test
    public void unknownAndEmptyInputAreSaid() {
        assertTrue(host.type("blorf").contains("I do not know the command: blorf"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("")));
        shadowOf(GoogleSrListener.mGoogleSr).triggerOnResults(results);
        host.waitFor(() -> host.cards().size() == 2);
        assertTrue(host.cards().get(1).response.contains("I did not get a command"));
    }
}
